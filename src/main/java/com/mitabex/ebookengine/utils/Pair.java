/*
 * An immutable pair of two values, equal to another pair when both members are equal (null
 * matching null), with a hash code consistent with that.
 */
package com.mitabex.ebookengine.utils;

import java.io.Serializable;

/**
 * Two values compared by value; serializable when both values are.
 */
public class Pair<F, S> implements Serializable {
	private static final long serialVersionUID = 1L;

	public final F first;
	public final S second;

	public Pair(F first, S second) {
		this.first = first;
		this.second = second;
	}

	@Override
	public boolean equals(Object o) {
		// instanceof also rejects null. Type arguments are not checked at run time, so pairs with
		// different generic types but equal members are equal.
		if (!(o instanceof Pair)) return false;
		Pair<?, ?> p = (Pair<?, ?>) o;
		return equal(first, p.first) && equal(second, p.second);
	}

	private static boolean equal(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int hashCode() {
		// Equal pairs get equal hashes. With XOR, (a, b) and (b, a) hash the same, and a null
		// member counts as 0.
		return (first == null ? 0 : first.hashCode()) ^ (second == null ? 0 : second.hashCode());
	}
}
