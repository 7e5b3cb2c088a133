/*
 * A single-entry Document mapping a field name to "asc" or "desc", used as a sort clause. The
 * byProperty variants first convert a CMIS query name with Utils.nameFor, and byScore sorts by
 * "_score" descending.
 */
package com.sap.ecm.gateway.elastic;

import java.util.Arrays;
import java.util.List;

public class Order extends Document {
	private static final long serialVersionUID = 6915769547654138352L;
	
	private Order(String column, String order) {
		put(column, order);
	}
	
	public static Order byAscending(String property) {
		return new Order(property, "asc");
	}
	
	public static Order byPropertyAscending(String cmisProperty) {
		return byAscending(Utils.nameFor(cmisProperty));
	}
	
	public static Order byDescending(String property) {
		return new Order(property, "desc");
	}
	
	public static Order byPropertyDescending(String cmisProperty) {
		return byDescending(Utils.nameFor(cmisProperty));
	}
	
	public static Order byTimestamp() {
		return Order.byAscending(Utils.timestamp());
	}
	
	public static Order byScore() {
		return Order.byDescending("_score");
	}
	
	public static List<Order> sort(Order... orders) {
		// Arrays.asList returns a fixed-size list backed by the given array.
		return (List<Order>) Arrays.asList(orders);
	}
	
}
