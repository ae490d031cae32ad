// Stand-in for Minecraft 1.21.1 world/chunk/WorldChunk (intermediary class_2818): only the members the mod uses.
package net.minecraft;

/** A 16x16 column of a world, loaded by getChunk; its blocks live in the world's block map. */
public class class_2818 {
    private final class_1937 world;

    public class_2818(class_1937 world) {
        this.world = world;
    }

    @Override
    public String toString() { return "WorldChunk[" + world + "]"; }
}
