/*
 * Mutable pair of two values of any type. toString prints "(a, b)", and equality is object
 * identity because equals is not overridden.
 */
package com.sap.ecm.gateway.commons.util;

public class EcmPair<A, B> {

	private A first;
	private B second;

	public EcmPair(A first, B second) {
		this.first = first;
		this.second = second;
	}

	public A getFirst() {
		return first;
	}

	public void setFirst(A first) {
		this.first = first;
	}

	public B getSecond() {
		return second;
	}

	public void setSecond(B second) {
		this.second = second;
	}

	@Override
	public String toString() {
		return "(" + first + ", " + second + ")";
	}
}
