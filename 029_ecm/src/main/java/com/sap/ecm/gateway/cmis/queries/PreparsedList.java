package com.sap.ecm.gateway.cmis.queries;

import java.util.LinkedList;
import java.util.List;

/**
 * Pre parsed list
 * <pre>
 *  (LIST)
 *   |
 *   'principal1','principal2'
 * </pre>
 *
 */
class PreparsedList extends PreparsedTree {
  /*
   * a list of sql strings
   */
  private List<String> list;

  public PreparsedList(List<String> list) {
    // The quoting happens once at construction, so getList always returns the quoted form, never
    // the raw principals.
    this.list = packSqlStrings(list);
  }

  /*
   * Wraps each non-null string in single quotes; null entries stay null.
   */
  private static List<String> packSqlStrings(List<String> list) {
    List<String> result = new LinkedList<String>();
    for (String string : list) {
      String quotedString = null;
      if (string != null) {
        // The value is wrapped as-is, so an embedded quote is not escaped; "p1" becomes "'p1'".
        quotedString = new StringBuilder("'").append(string).append("'").toString();
      }
      result.add(quotedString);
    }
    return result;
  }

  @Override
  public int getType() {
    // Fixed node type that consumers use to recognise a principal list node.
    return 40;
  }

  public List<String> getList() {
    return list;
  }

}
