// Stand-in for Minecraft 1.21.1 client/render/entity/model/EntityModel (intermediary class_583): a model posed from an entity.
package net.minecraft;

/** A model whose part angles are set from an entity each frame. */
public abstract class class_583<T extends class_1297> extends class_3879 {
    /** setAngles(entity, limbAngle, limbDistance, animationProgress, headYaw, headPitch) */
    public abstract void method_2819(T entity, float limbAngle, float limbDistance, float animationProgress,
                                     float headYaw, float headPitch);
}
