/*
 * Immutable holder of three values of any type, read through getters; equality is object identity.
 */
package com.sap.ecm.gateway.commons.util;

public class EcmTriple<A, B, C> {

	private final A first;
	private final B second;
	private final C third;

	public EcmTriple(A first, B second, C third) {
		this.first = first;
		this.second = second;
		this.third = third;
	}

	public A getFirst() {
		return first;
	}

	public B getSecond() {
		return second;
	}

	public C getThird() {
		return third;
	}
}
