// Stand-in for Minecraft 1.21.1 client/render/entity/model/EntityModelLayer (intermediary class_5601): names one model definition.
package net.minecraft;

import java.util.Objects;

/** A model definition's key: the entity model id and a layer name ("main", "inner_armor"...). */
public final class class_5601 {
    private final class_2960 id;
    private final String name;

    public class_5601(class_2960 id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof class_5601 other && id.equals(other.id) && name.equals(other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name);
    }

    @Override
    public String toString() {
        return id + "#" + name;
    }
}
