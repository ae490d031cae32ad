// Stand-in for Minecraft 1.21.1 component/ComponentType (intermediary class_9331): only the members the mod uses.
package net.minecraft;

/** The type of a data component of item stacks. */
public final class class_9331<T> {
    private final String id;

    class_9331(String id) {
        this.id = id;
    }

    @Override
    public String toString() { return "minecraft:" + id; }
}
