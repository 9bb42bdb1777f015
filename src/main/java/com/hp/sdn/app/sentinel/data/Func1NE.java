package com.hp.sdn.app.sentinel.data;

/**
 * A function of one argument that throws no checked exception.
 */
public interface Func1NE<A, R> {

    R apply(A a);
}
