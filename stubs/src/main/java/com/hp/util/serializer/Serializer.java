// Stand-in for the controller's utility library (com.hp.util.serializer): turns objects of one
// type into bytes and back.
package com.hp.util.serializer;

public interface Serializer<T> {

    byte[] encode(T object);

    T decode(byte[] bytes);
}
