// Stand-in for Minecraft 1.21.1 block/AbstractBlock (intermediary class_4970): only the members the mod uses.
package net.minecraft;

/** The base of blocks: the settings every block is made with. */
public abstract class class_4970 {
    protected final class_2251 settings;

    protected class_4970(class_2251 settings) {
        this.settings = settings;
    }

    /**
     * AbstractBlock.Settings: how a block collides, whether it is air or replaceable, its fluid, sounds and
     * collision shape.
     */
    public static class class_2251 {
        boolean collidable = true;
        boolean air;
        boolean replaceable;
        boolean opaque = true;
        boolean randomTicks;
        class_3611 fluid = class_3611.EMPTY;
        class_2498 sounds = class_2498.field_11544;
        class_265 shape = class_265.FULL_CUBE;
        java.util.function.Function<class_2680, java.util.List<class_1799>> drops;
        java.util.function.ToIntFunction<class_2680> luminance = state -> 0;

        /** create */
        public static class_2251 method_9637() {
            return new class_2251();
        }

        /** noCollision: no collision shape, and not a full opaque cube. */
        public class_2251 method_9634() {
            collidable = false;
            opaque = false;
            shape = class_265.EMPTY;
            return this;
        }

        /** nonOpaque: collides, but light and sight pass (glass, leaves, doors). */
        public class_2251 method_22488() {
            opaque = false;
            return this;
        }

        /** air */
        public class_2251 method_26250() {
            air = true;
            replaceable = true;
            return method_9634();
        }

        /** replaceable */
        public class_2251 method_51371() {
            replaceable = true;
            return this;
        }

        /** ticksRandomly */
        public class_2251 method_9640() {
            randomTicks = true;
            return this;
        }

        /** sounds */
        public class_2251 method_9626(class_2498 group) {
            sounds = group;
            return this;
        }

        /** luminance: the block light a state gives off. */
        public class_2251 method_9631(java.util.function.ToIntFunction<class_2680> luminance) {
            this.luminance = luminance;
            return this;
        }

        /** dropsNothing */
        public class_2251 method_42327() {
            drops = state -> java.util.List.of();
            return this;
        }

        /** What breaking the block drops, in place of the block's own item. */
        public class_2251 drops(java.util.function.Function<class_2680, java.util.List<class_1799>> drops) {
            this.drops = drops;
            return this;
        }

        /** A liquid block: no collision, replaceable, holding the fluid. */
        public class_2251 liquid(class_3611 fluid) {
            this.fluid = fluid;
            replaceable = true;
            return method_9634();
        }

        /** A collision box smaller than the full cube, in 0..1 block coordinates; not a full opaque cube. */
        public class_2251 shape(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
            shape = class_265.cuboid(minX, minY, minZ, maxX, maxY, maxZ);
            opaque = false;
            return this;
        }
    }
}
