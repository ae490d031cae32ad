// Stand-in for Minecraft 1.21.1 entity/data/TrackedData (intermediary class_2940): only the members the mod uses.
package net.minecraft;

/** A key of a value an entity's data tracker holds. */
public final class class_2940<T> {
    private final int id;
    private final class_2941<T> dataType;

    public class_2940(int id, class_2941<T> dataType) {
        this.id = id;
        this.dataType = dataType;
    }

    @Override
    public boolean equals(Object o) { return o instanceof class_2940<?> d && d.id == id; }

    @Override
    public int hashCode() { return id; }

    @Override
    public String toString() { return "<entity data: " + id + ">"; }
}
