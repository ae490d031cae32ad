// Stand-in for Minecraft 1.21.1 particle/ParticleType (intermediary class_2396): only the members the mod uses.
package net.minecraft;

/** A kind of particle, known by its id. */
public class class_2396<T extends class_2394> {
    private final class_2960 id;

    protected class_2396(class_2960 id) {
        this.id = id;
    }

    /** The id of the particle kind. */
    public class_2960 id() { return id; }

    @Override
    public String toString() { return id.toString(); }
}
