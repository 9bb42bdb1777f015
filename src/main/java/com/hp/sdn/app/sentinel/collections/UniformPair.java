/*
 * Holds two values and compares pairs by their parts, so pairs with equal parts are equal and hash
 * alike.
 */
package com.hp.sdn.app.sentinel.collections;

import java.util.Objects;

/**
 * An immutable pair, usable as a map key.
 */
public final class UniformPair<A, B> {

    private final A first;
    private final B second;

    public UniformPair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof is false for null, so equals(null) returns false; erased type arguments play
        // no part, and either part may be null.
        if (!(o instanceof UniformPair)) {
            return false;
        }
        UniformPair<?, ?> p = (UniformPair<?, ?>) o;
        return Objects.equals(first, p.first) && Objects.equals(second, p.second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second);
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
