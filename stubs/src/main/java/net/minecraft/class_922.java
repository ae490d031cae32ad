// Stand-in for Minecraft 1.21.1 client/render/entity/LivingEntityRenderer (intermediary class_922): poses and draws the model and its layers.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import org.joml.Quaternionf;

/**
 * Renders a living entity as the game does: turns it to its body yaw (or lays a sleeper down
 * toward its sleeping direction), poses the model with {@code setAngles}, draws the body, then
 * every feature layer, then the label. What is drawn is recorded through the vertex consumers.
 */
public abstract class class_922<T extends class_1309, M extends class_583<T>> extends class_897<T>
        implements class_3883<T, M> {
    /** model */
    protected M field_4737;
    /** features */
    protected final List<class_3887<T, M>> field_4738 = new ArrayList<>();

    public class_922(class_5617.class_5618 context, M model, float shadowRadius) {
        super(context);
        this.field_4737 = model;
    }

    /** getModel() */
    @Override
    public M method_4038() {
        return field_4737;
    }

    /**
     * addFeature(feature): protected in the game; public here so the host can carry out Fabric's
     * feature-renderer registration helper.
     */
    public final boolean method_4046(class_3887<T, M> feature) {
        return field_4738.add(feature);
    }

    @Override
    public void method_3936(T entity, float yaw, float tickDelta, class_4587 matrices, class_4597 vertexConsumers,
                            int light) {
        matrices.method_22903();
        float bodyYaw = entity.method_43078();
        float headYaw = entity.method_36454() - bodyYaw;
        float headPitch = entity.method_36455();
        float animationProgress = entity.field_6012 + tickDelta;
        // The walk cycle comes from the horizontal speed, as the limb animator takes it.
        float limbDistance = (float) Math.min(1.0, Math.sqrt(entity.method_18798().method_37268()) * 4.0);
        float limbAngle = animationProgress * limbDistance;

        class_4588 body = vertexConsumers.getBuffer(class_1921.entityCutoutNoCull(method_3931(entity)));
        if (entity.method_41328(class_4050.field_18078)) {
            class_2350 direction = entity.method_18401();
            float lyingYaw = direction != null ? sleepingYaw(direction) : bodyYaw;
            matrices.method_22907(new Quaternionf().rotationY((float) Math.toRadians(lyingYaw)));
            matrices.method_22907(new Quaternionf().rotationZ((float) Math.toRadians(90.0)));
            matrices.method_22907(new Quaternionf().rotationY((float) Math.toRadians(270.0)));
            body.drawn(direction != null
                    ? "pose sleeping, lying toward " + direction.method_10151()
                    : "pose sleeping, no sleeping direction, lying along body yaw " + bodyYaw);
        } else {
            matrices.method_22907(new Quaternionf().rotationY((float) Math.toRadians(180.0F - bodyYaw)));
            body.drawn("pose upright, body yaw " + bodyYaw);
        }
        matrices.method_22905(-1.0F, -1.0F, 1.0F);
        matrices.method_46416(0.0F, -1.501F, 0.0F);

        field_4737.method_2819(entity, limbAngle, limbDistance, animationProgress, headYaw, headPitch);
        // A hurt entity is tinted red: overlay v 3 instead of 10.
        int overlay = entity.field_6235 > 0 ? 3 << 16 : class_4608.field_21444;
        field_4737.method_2828(matrices, body, light, overlay, -1);
        if (!entity.method_7325()) {
            for (class_3887<T, M> feature : field_4738) {
                feature.method_4199(matrices, vertexConsumers, light, entity, limbAngle, limbDistance, tickDelta,
                        animationProgress, headYaw, headPitch);
            }
        }
        matrices.method_22909();
        super.method_3936(entity, yaw, tickDelta, matrices, vertexConsumers, light);
    }

    /** The yaw a sleeper lies at for each bed direction. */
    private static float sleepingYaw(class_2350 direction) {
        switch (direction) {
            case field_11035:
                return 90.0F;
            case field_11039:
                return 0.0F;
            case field_11043:
                return 270.0F;
            case field_11034:
                return 180.0F;
            default:
                return 0.0F;
        }
    }

    /**
     * hasLabel(entity): within 64 blocks of the camera (32 when sneaking), visible to the player,
     * and not the player itself.
     */
    @Override
    protected boolean method_3921(T entity) {
        class_310 client = class_310.method_1551();
        double limit = entity.method_5715() ? 32.0 : 64.0;
        if (client.field_1773 != null
                && entity.method_5707(client.field_1773.method_19418().method_19326()) >= limit * limit) {
            return false;
        }
        if (client.field_1724 != null && (entity == client.field_1724 || entity.method_5756(client.field_1724))) {
            return false;
        }
        return true;
    }
}
