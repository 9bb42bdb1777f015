package com.hp.sdn.app.sentinel.collections;

import com.google.common.collect.Iterables;
import com.hp.sdn.app.sentinel.data.Func1NE;

import java.util.Iterator;

/**
 * A lazy view of an iterable that further views are built on.
 */
public final class FuncIterator<T> implements Iterable<T> {

    private final Iterable<T> source;

    private FuncIterator(Iterable<T> source) {
        this.source = source;
    }

    public static <T> FuncIterator<T> create(Iterable<T> source) {
        return new FuncIterator<>(source);
    }

    /** The elements passed through the function, each as it is reached. */
    public <R> FuncIterator<R> map(Func1NE<? super T, ? extends R> f) {
        return new FuncIterator<R>(Iterables.transform(source, f::apply));
    }

    /** The first n elements at most. */
    public FuncIterator<T> take(int n) {
        return new FuncIterator<>(Iterables.limit(source, n));
    }

    @Override
    public Iterator<T> iterator() {
        return source.iterator();
    }
}
