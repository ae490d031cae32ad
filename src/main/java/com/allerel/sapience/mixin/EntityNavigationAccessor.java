/*
 * Exposes class_1408's current target, current distance and range multiplier fields, and its
 * resetNode method. Mixin generates every body, so each string must match the target member's name
 * exactly or the accessor fails to apply.
 */
package com.allerel.sapience.mixin;

import net.minecraft.class_1408;
import net.minecraft.class_2338;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Accessor for EntityNavigation to query and modify pathfinding state.
 */
@Mixin(class_1408.class)
public interface EntityNavigationAccessor {

    @Accessor("currentTarget")
    void sapiencelv$setCurrentTarget(class_2338 target);

    @Accessor("currentDistance")
    int sapiencelv$getCurrentDistance();

    @Accessor("currentDistance")
    void sapiencelv$setCurrentDistance(int d);

    @Accessor("rangeMultiplier")
    float sapiencelv$getRangeMultiplier();

    // Invokes the navigation's private resetNode() method.
    @Invoker("resetNode")
    void sapiencelv$resetNodeTimeout();
}
