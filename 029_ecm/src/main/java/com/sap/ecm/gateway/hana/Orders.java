/*
 * Builds sort terms as text: toString gives the expression, a space and the direction, so
 * ascending("NAME") yields "NAME ASC". The expression is used exactly as passed.
 */
package com.sap.ecm.gateway.hana;

public class Orders {

	public static Order ascending(String expression) {
		return new Order(expression, "ASC");
	}

	public static Order descending(String expression) {
		return new Order(expression, "DESC");
	}

	public static class Order {

		private String order;

		private Order(String expression, String direction) {
			this.order = expression + " " + direction;
		}

		@Override
		public String toString() {
			return order;
		}
	}
}
