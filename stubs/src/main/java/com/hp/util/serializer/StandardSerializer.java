// Stand-in for the controller's utility library (com.hp.util.serializer): a serializer over Java
// object serialization, reading back through a given strategy.
package com.hp.util.serializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;

public final class StandardSerializer<T> implements Serializer<T> {

    /** Reads one object of the type back from the stream. */
    public interface ReadStrategy<T> {
        T read(ObjectInputStream in) throws ClassNotFoundException, IOException;
    }

    private final ReadStrategy<T> strategy;

    private StandardSerializer(ReadStrategy<T> strategy) {
        this.strategy = strategy;
    }

    public static <T> Serializer<T> getInstance(ReadStrategy<T> strategy) {
        return new StandardSerializer<>(strategy);
    }

    @Override
    public byte[] encode(T object) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    @Override
    public T decode(byte[] bytes) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return strategy.read(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
