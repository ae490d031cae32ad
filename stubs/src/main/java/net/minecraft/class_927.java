// Stand-in for Minecraft 1.21.1 client/render/entity/MobEntityRenderer (intermediary class_927): the mob renderer whose hasLabel mixins target.
package net.minecraft;

/** The renderer of mobs. {@code hasLabel} is declared here so a mixin can target it. */
public abstract class class_927<T extends class_1308, M extends class_583<T>> extends class_922<T, M> {
    public class_927(class_5617.class_5618 context, M model, float shadowRadius) {
        super(context, model, shadowRadius);
    }

    /** hasLabel(mob): the living-entity checks, and a name that always shows or is under the crosshair. */
    @Override
    protected boolean method_3921(T entity) {
        return super.method_3921(entity)
                && (entity.method_5733() || entity.method_16914() && entity == class_310.method_1551().field_1692);
    }
}
