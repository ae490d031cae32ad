// Stand-in for Minecraft 1.21.1 world/Heightmap (intermediary class_2902): only the members the mod uses.
package net.minecraft;

/** Heightmaps: the highest block of a column that a kind of heightmap counts. */
public class class_2902 {
    /** Heightmap.Type */
    public enum class_2903 {
        /** WORLD_SURFACE: any block but air */
        field_13202,
        /** OCEAN_FLOOR: blocks with collision */
        field_13200,
        /** MOTION_BLOCKING: blocks with collision, or holding fluid */
        field_13203,
        /** MOTION_BLOCKING_NO_LEAVES: as MOTION_BLOCKING, leaves not counted */
        field_13197;

        /** Whether the heightmap counts the state. */
        boolean counts(class_2680 state) {
            if (state.method_26215()) return false;
            boolean blocksMotion = !state.method_26204().collisionShape(state).method_1110();
            boolean fluid = !state.method_26227().method_15769();
            return switch (this) {
                case field_13202 -> true;
                case field_13200 -> blocksMotion;
                case field_13203 -> blocksMotion || fluid;
                case field_13197 -> (blocksMotion || fluid) && !(state.method_26204() instanceof class_2397);
            };
        }
    }
}
