// Stand-in for Minecraft 1.21.1 client/render/entity/feature/FeatureRenderer (intermediary class_3887): one extra layer of an entity renderer.
package net.minecraft;

/** A layer drawn after the entity's body, with the same pose (armor, held items...). */
public abstract class class_3887<T extends class_1297, M extends class_583<T>> {
    private final class_3883<T, M> context;

    public class_3887(class_3883<T, M> context) {
        this.context = context;
    }

    /** getContextModel(): the renderer's model, already posed for this frame. */
    public M method_17165() {
        return context.method_4038();
    }

    /**
     * render(matrices, vertexConsumers, light, entity, limbAngle, limbDistance, tickDelta,
     * animationProgress, headYaw, headPitch)
     */
    public abstract void method_4199(class_4587 matrices, class_4597 vertexConsumers, int light, T entity,
                                     float limbAngle, float limbDistance, float tickDelta, float animationProgress,
                                     float headYaw, float headPitch);
}
