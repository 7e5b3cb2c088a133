package com.sap.ecm.gateway.cmis.queries;

/** Column reference to the owner property
 *  <pre>
 *  (sap:owner)
 *  </pre>
 *
 */
class PreparsedOwnerText extends PreparsedTree {

  @Override
  public String getText() {
    // Fixed column text; callers read it through getText rather than a token.
    return "sap:owner";
  }

  @Override
  public int getType() {
    return 64;
  }

}
