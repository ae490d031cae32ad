// Stand-in for Minecraft 1.21.1 client/render/entity/VillagerEntityRenderer (intermediary class_963): the villager renderer.
package net.minecraft;

/** Draws villagers with the villager model and texture; features come from the registration callback. */
public class class_963 extends class_927<class_1646, class_620<class_1646>> {
    private static final class_2960 TEXTURE = class_2960.method_60656("textures/entity/villager/villager.png");

    public class_963(class_5617.class_5618 context) {
        super(context, new class_620<>(context.method_32167(class_5602.VILLAGER)), 0.5F);
    }

    @Override
    public class_2960 method_3931(class_1646 entity) {
        return TEXTURE;
    }
}
