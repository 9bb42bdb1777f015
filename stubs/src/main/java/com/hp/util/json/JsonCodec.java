// Stand-in for the controller's JSON library (com.hp.util.json.JsonCodec): turns objects of one
// type into JSON text and back.
package com.hp.util.json;

public interface JsonCodec<T> {

    String encode(T object);

    T decode(String json);
}
