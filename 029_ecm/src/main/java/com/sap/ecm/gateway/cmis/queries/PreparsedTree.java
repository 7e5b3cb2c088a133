/*
 * Base for hand-built ANTLR tree nodes that need no token stream; subclasses supply type, text and
 * children, token indexes read as zero and index setters ignore their input.
 */
package com.sap.ecm.gateway.cmis.queries;

import org.antlr.runtime.tree.BaseTree;
import org.antlr.runtime.tree.Tree;

/**
 * Predefined trees that need not be parsed 
 */
abstract class PreparsedTree extends BaseTree {

  @Override
  public Tree dupNode() {
    return null;
  }

  @Override
  public String getText() {
    // Null unless a subclass overrides it, as the owner column node does.
    return null;
  }

  @Override
  public int getTokenStartIndex() {
    return 0;
  }

  @Override
  public int getTokenStopIndex() {
    return 0;
  }

  @Override
  public void setTokenStartIndex(int index) {
  }

  @Override
  public void setTokenStopIndex(int index) {
  }

  @Override
  public String toString() {
    return null;
  }

}
