/*
 * Builds a navigation expression string such as "EXPRESSION" => 'SUBTREE("id")' for a folder's
 * subtree. The expression is fixed at construction and returned by toString.
 */
package com.sap.ecm.gateway.hana;

public class Navigations {

	public static Navigation subTreeOf(String folderId) {
		return new Navigation("SUBTREE", folderId);
	}

	public static class Navigation {

		private String navigation;
		
		private Navigation(String function, String argument) {
			
			StringBuffer navigation = new StringBuffer();
			
			navigation.append("\"EXPRESSION\" => '");
			
			navigation.append(function);
			navigation.append("(");
			navigation.append("\"" + argument + "\"");
			navigation.append(")");
			
			navigation.append("'");
			
			this.navigation = navigation.toString();	
		}		
		
		@Override
		public String toString() {
			return navigation;
		}
	}
}
