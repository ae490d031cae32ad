// Stand-in for Minecraft 1.21.1 client/render/entity/model/VillagerResemblingModel (intermediary class_620): the villager body model.
package net.minecraft;

/**
 * The villager model: head (with hat, hat rim and nose), body (with jacket), folded arms and two
 * legs, defined as in the game. {@code setAngles} is declared here so mixins can target it.
 */
public class class_620<T extends class_1297> extends class_5597<T> implements class_3881 {
    private final class_630 root;
    private final class_630 head;
    private final class_630 rightLeg;
    private final class_630 leftLeg;

    public class_620(class_630 root) {
        this.root = root;
        this.head = root.method_32086("head");
        this.rightLeg = root.method_32086("right_leg");
        this.leftLeg = root.method_32086("left_leg");
    }

    /** getModelData(): the villager's parts, 64 x 64 texture. */
    public static class_5609 method_32064() {
        class_5609 data = new class_5609();
        class_5610 root = data.method_32111();
        class_5610 head = root.method_32117("head", class_5606.method_32108()
                .method_32101(0, 0).method_32097(-4.0F, -10.0F, -4.0F, 8.0F, 10.0F, 8.0F), class_5603.field_27701);
        class_5610 hat = head.method_32117("hat", class_5606.method_32108()
                .method_32101(32, 0).method_32098(-4.0F, -10.0F, -4.0F, 8.0F, 10.0F, 8.0F, new class_5605(0.51F)),
                class_5603.field_27701);
        hat.method_32117("hat_rim", class_5606.method_32108()
                .method_32101(30, 47).method_32097(-8.0F, -8.0F, -6.0F, 16.0F, 16.0F, 1.0F),
                class_5603.method_32091(0.0F, 0.0F, 0.0F, (float) (-Math.PI / 2), 0.0F, 0.0F));
        head.method_32117("nose", class_5606.method_32108()
                .method_32101(24, 0).method_32097(-1.0F, -1.0F, -6.0F, 2.0F, 4.0F, 2.0F),
                class_5603.method_32091(0.0F, -2.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        class_5610 body = root.method_32117("body", class_5606.method_32108()
                .method_32101(16, 20).method_32097(-4.0F, 0.0F, -3.0F, 8.0F, 12.0F, 6.0F), class_5603.field_27701);
        body.method_32117("jacket", class_5606.method_32108()
                .method_32101(0, 38).method_32098(-4.0F, 0.0F, -3.0F, 8.0F, 20.0F, 6.0F, new class_5605(0.5F)),
                class_5603.field_27701);
        root.method_32117("arms", class_5606.method_32108()
                .method_32101(44, 22).method_32097(-8.0F, -2.0F, -2.0F, 4.0F, 8.0F, 4.0F)
                .method_32101(44, 22).method_32096().method_32097(4.0F, -2.0F, -2.0F, 4.0F, 8.0F, 4.0F)
                .method_32101(40, 38).method_32097(-4.0F, 2.0F, -2.0F, 8.0F, 4.0F, 4.0F),
                class_5603.method_32091(0.0F, 3.0F, -1.0F, -0.75F, 0.0F, 0.0F));
        root.method_32117("right_leg", class_5606.method_32108()
                .method_32101(0, 22).method_32097(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F),
                class_5603.method_32091(-2.0F, 12.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        root.method_32117("left_leg", class_5606.method_32108()
                .method_32101(0, 22).method_32096().method_32097(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F),
                class_5603.method_32091(2.0F, 12.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        return data;
    }

    @Override
    public class_630 method_32008() {
        return root;
    }

    @Override
    public class_630 method_2838() {
        return head;
    }

    /** setAngles: the head follows the look angles, the legs swing with the walk. */
    @Override
    public void method_2819(T entity, float limbAngle, float limbDistance, float animationProgress,
                            float headYaw, float headPitch) {
        // Unlike the game, which tilts and rolls the head while a merchant's head-shake timer
        // runs, this stub always sets the roll to zero and takes the pitch straight from the look
        // angle.
        head.field_3675 = headYaw * ((float) Math.PI / 180.0F);
        head.field_3654 = headPitch * ((float) Math.PI / 180.0F);
        head.field_3674 = 0.0F;
        rightLeg.field_3654 = (float) Math.cos(limbAngle * 0.6662F) * 1.4F * limbDistance * 0.5F;
        leftLeg.field_3654 = (float) Math.cos(limbAngle * 0.6662F + (float) Math.PI) * 1.4F * limbDistance * 0.5F;
        rightLeg.field_3675 = 0.0F;
        leftLeg.field_3675 = 0.0F;
    }
}
