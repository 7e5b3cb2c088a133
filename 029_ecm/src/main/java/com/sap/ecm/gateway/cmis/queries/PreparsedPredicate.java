package com.sap.ecm.gateway.cmis.queries;

import java.util.List;

import org.antlr.runtime.tree.Tree;

/**
 * Predefined predicates (two child nodes; left and right)
 *<pre>
 *     TYPE
 *     / \
 *  LEFT  RIGHT
 *</pre>
 * <pre>or, when the right hand side is missing,
 *     TYPE
 *     /
 *  LEFT
 *</pre>
 */
class PreparsedPredicate extends PreparsedTree {

  private int type;
  protected Tree leftChild;
  protected Tree rightChild;

  /**
   * Combines the given condition with a visibility restriction for the given principals:
   * 
   * <pre>
   * condition (4)
   *   (
   *     ( (sap:owner) (27) ('p1','p2') )
   *     (52)
   *     ( ('p1','p2') (29) )
   *   )
   *   (52)
   *   ( (sap:owner) (36) )
   * </pre>
   */
  public static Tree andIsVisible(Tree condition, List<String> principals) {
    // The original condition becomes the left child of node type 4, so it is kept and the
    // visibility check is added beside it.
    return new PreparsedPredicate(condition, 4, isVisible(principals));
  }

  private PreparsedPredicate(Tree leftChild, int type, Tree rightChild) {

    this.type = type;
    this.leftChild = leftChild;
    this.rightChild = rightChild;
  }

  private static Tree isVisible(List<String> principals) {
    Tree isVisible = new PreparsedPredicate(isVisibleViaOwner(principals), 52,
        isVisibleViaAcl(principals));
    // Wraps the owner-or-ACL check with a third alternative, so the tree nests left-deep as in the
    // diagram above.
    return new PreparsedPredicate(isVisible, 52, isPreAclObject());
  }

  private static Tree isVisibleViaOwner(List<String> principals) {
    return new PreparsedPredicate(ownerProp(), 27, new PreparsedList(principals));
  }

  private static Tree ownerProp() {
    // Uses the one-child constructor, so this node reports a child count of 1.
    return new PreparsedPredicate(new PreparsedOwnerText(), 12);
  }

  /**
   * Predicate with a left child only.
   */
  private PreparsedPredicate(Tree leftChild, int type) {
    this.type = type;
    this.leftChild = leftChild;
  }

  private static Tree isVisibleViaAcl(List<String> principals) {
    // Builds a separate list node from the same principals; the owner branch gets its own list
    // node.
    return new PreparsedPredicate(new PreparsedList(principals), 29);
  }

  private static Tree isPreAclObject() {
    return new PreparsedPredicate(ownerProp(), 36);
  }

  @Override
  public Tree getChild(int i) {
    // Indexes above 1 give null rather than throwing; index 1 is also null for one-child
    // predicates.
    switch (i) {
    case 0:
      return leftChild;
    case 1:
      return rightChild;
    default:
      return null;
    }
  }

  @Override
  public int getChildCount() {
    // Child count comes only from whether a right child is present, matching the two constructors.
    if (rightChild == null) {
      return 1;
    } else {
      return 2;
    }
  }

  @Override
  public int getType() {
    return this.type;
  }
}
