// Stand-in for Minecraft 1.21.1 world/RaycastContext (intermediary class_3959): only the members the mod uses.
package net.minecraft;

/** A ray from start to end, what block shapes it stops at, and which fluids. */
public class class_3959 {
    private final class_243 start;
    private final class_243 end;
    private final class_3960 shapeType;
    private final class_242 fluid;
    private final class_1297 entity;

    public class_3959(class_243 start, class_243 end, class_3960 shapeType, class_242 fluidHandling, class_1297 entity) {
        this.start = start;
        this.end = end;
        this.shapeType = shapeType;
        this.fluid = fluidHandling;
        this.entity = entity;
    }

    /** getStart */
    public class_243 method_17750() { return start; }

    /** getEnd */
    public class_243 method_17747() { return end; }

    /** getBlockShape: the collision shape; OUTLINE and VISUAL also stop at shapes without collision. */
    public class_265 method_17748(class_2680 state, class_1922 world, class_2338 pos) {
        class_265 collision = state.method_26220(world, pos);
        if (shapeType == class_3960.field_17558 || !collision.method_1110() || state.method_26215()
                || !state.method_26227().method_15769()) {
            return collision;
        }
        return class_265.FULL_CUBE;
    }

    /** Whether the ray stops at the fluid. */
    public boolean method_17749(class_3610 fluidState) {
        return switch (fluid) {
            case field_1348 -> false;
            case field_1345, field_1347 -> !fluidState.method_15769();
            case field_36338 -> fluidState.method_15767(class_3486.field_15517);
        };
    }

    /** RaycastContext.ShapeType */
    public enum class_3960 {
        /** COLLIDER */
        field_17558,
        /** OUTLINE */
        field_17559,
        /** VISUAL */
        field_23142
    }

    /** RaycastContext.FluidHandling */
    public enum class_242 {
        /** NONE */
        field_1348,
        /** SOURCE_ONLY */
        field_1345,
        /** ANY */
        field_1347,
        /** WATER */
        field_36338
    }
}
