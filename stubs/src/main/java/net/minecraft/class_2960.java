// Stand-in for Minecraft 1.21.1 util/Identifier (intermediary class_2960): only the members the mod uses.
package net.minecraft;

/** A namespaced id, "namespace:path"; the namespace defaults to "minecraft". */
public final class class_2960 implements Comparable<class_2960> {
    private final String namespace;
    private final String path;

    private class_2960(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    /** of(String): parses "namespace:path" or "path". */
    public static class_2960 method_60654(String id) {
        // Unlike Minecraft, which throws InvalidIdentifierException for characters not allowed in
        // a namespace or path, this stub checks nothing, so uppercase letters or spaces pass.
        int colon = id.indexOf(':');
        if (colon < 0) return new class_2960("minecraft", id);
        String ns = colon == 0 ? "minecraft" : id.substring(0, colon);
        return new class_2960(ns, id.substring(colon + 1));
    }

    /** of(String, String) */
    public static class_2960 method_60655(String namespace, String path) {
        return new class_2960(namespace, path);
    }

    /** ofVanilla(String) */
    public static class_2960 method_60656(String path) {
        return new class_2960("minecraft", path);
    }

    /** getPath */
    public String method_12832() { return path; }

    /** getNamespace */
    public String method_12836() { return namespace; }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof class_2960 id && namespace.equals(id.namespace) && path.equals(id.path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }

    @Override
    public int compareTo(class_2960 o) {
        int c = path.compareTo(o.path);
        return c != 0 ? c : namespace.compareTo(o.namespace);
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
