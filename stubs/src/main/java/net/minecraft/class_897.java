// Stand-in for Minecraft 1.21.1 client/render/entity/EntityRenderer (intermediary class_897): draws an entity's name label.
package net.minecraft;

import java.util.Locale;

import org.joml.Vector3f;

/** The base entity renderer: decides whether the name label shows and records it when it does. */
public abstract class class_897<T extends class_1297> {
    protected class_897(class_5617.class_5618 context) {
    }

    /** getTexture(entity) */
    public abstract class_2960 method_3931(T entity);

    /** hasLabel(entity): a name that always shows, or a custom name under the crosshair. */
    protected boolean method_3921(T entity) {
        return entity.method_5733() || entity.method_16914() && entity == class_310.method_1551().field_1692;
    }

    /** render(entity, yaw, tickDelta, matrices, vertexConsumers, light): the label, when it shows. */
    public void method_3936(T entity, float yaw, float tickDelta, class_4587 matrices, class_4597 vertexConsumers,
                            int light) {
        if (method_3921(entity)) {
            method_3926(entity, entity.method_5477(), matrices, vertexConsumers, light, tickDelta);
        }
    }

    /** renderLabelIfPresent(entity, text, matrices, vertexConsumers, light, tickDelta): above the head. */
    protected void method_3926(T entity, class_2561 text, class_4587 matrices, class_4597 vertexConsumers,
                               int light, float tickDelta) {
        matrices.method_22903();
        matrices.method_46416(0.0F, entity.method_17682() + 0.5F, 0.0F);
        Vector3f at = matrices.position();
        vertexConsumers.getBuffer(class_1921.text()).drawn(String.format(Locale.ROOT,
                "label \"%s\" at %.2f/%.2f/%.2f", text.getString(), at.x, at.y, at.z));
        matrices.method_22909();
    }
}
