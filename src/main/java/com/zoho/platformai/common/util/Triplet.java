/*
 * Holds three values of independent types, created only through of(); no method reassigns them
 * after construction, and any of them may be null.
 */
package com.zoho.platformai.common.util;

public class Triplet<L, C, R> {
	
	private L first;
	private C second;
	private R third;
	
	private Triplet(L first, C second, R third) {
		this.first = first;
		this.second = second;
		this.third = third;
	}

	public L getFirst() {
		return first;
	}

	public C getSecond() {
		return second;
	}

	public R getThird() {
		return third;
	}
	
	public static <L, C, R> Triplet<L, C, R> of(L first, C second, R third) {
		return new Triplet<>(first, second, third);
	}
}
