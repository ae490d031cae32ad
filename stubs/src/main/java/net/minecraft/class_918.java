// Stand-in for Minecraft 1.21.1 client/render/item/ItemRenderer (intermediary class_918): records the items it draws.
package net.minecraft;

import java.util.Locale;

import org.joml.Vector3f;

/** Draws item stacks; the stand-in records the stack, its display mode and where it went. */
public class class_918 {
    /**
     * renderItem(stack, mode, light, overlay, matrices, vertexConsumers, world, seed): nothing for
     * an empty stack.
     */
    public void method_23178(class_1799 stack, class_811 mode, int light, int overlay, class_4587 matrices,
                             class_4597 vertexConsumers, class_1937 world, int seed) {
        if (stack.method_7960()) {
            return;
        }
        Vector3f at = matrices.position();
        vertexConsumers.getBuffer(class_1921.itemEntityTranslucentCull()).drawn(String.format(Locale.ROOT,
                "item %s x%d mode %s at %.2f/%.2f/%.2f light %d overlay %d%s",
                stack.method_7909(), stack.method_7947(), mode, at.x, at.y, at.z, light, overlay,
                stack.method_7958() ? " glint" : ""));
    }
}
