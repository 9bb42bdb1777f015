// Stand-in for the controller's coordination service (com.hp.util.dcord): the name of a
// distributed map.
package com.hp.util.dcord;

public final class Namespace {

    private final String name;

    private Namespace(String name) {
        this.name = name;
    }

    public static Namespace valueOf(String name) {
        return new Namespace(name);
    }

    /** The namespace of a process (a class) replicated on every node. */
    public static Namespace forReplicatedProcess(Class<?> process) {
        return new Namespace(process.getName());
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Namespace && ((Namespace) o).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
