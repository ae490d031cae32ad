// Stand-in for Minecraft 1.21.1 client/render/entity/model/BipedEntityModel (intermediary class_572): the humanoid (and armor) model.
package net.minecraft;

import java.util.List;

/** A humanoid model: head, hat, body, two arms, two legs; armor layers use it. */
public class class_572<T extends class_1309> extends class_583<T> implements class_3881 {
    /** head */
    public final class_630 field_3398;
    /** hat */
    public final class_630 field_3394;
    /** body */
    public final class_630 field_3391;
    /** rightArm */
    public final class_630 field_3401;
    /** leftArm */
    public final class_630 field_27433;
    /** rightLeg */
    public final class_630 field_3392;
    /** leftLeg */
    public final class_630 field_3397;

    public class_572(class_630 root) {
        this.field_3398 = root.method_32086("head");
        this.field_3394 = root.method_32086("hat");
        this.field_3391 = root.method_32086("body");
        this.field_3401 = root.method_32086("right_arm");
        this.field_27433 = root.method_32086("left_arm");
        this.field_3392 = root.method_32086("right_leg");
        this.field_3397 = root.method_32086("left_leg");
    }

    /** getModelData(dilation, pivotOffsetY): the humanoid parts, inflated by {@code dilation}. */
    public static class_5609 method_32011(class_5605 dilation, float pivotOffsetY) {
        class_5609 data = new class_5609();
        class_5610 root = data.method_32111();
        root.method_32117("head", class_5606.method_32108()
                .method_32101(0, 0).method_32098(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F, dilation),
                class_5603.method_32091(0.0F, pivotOffsetY, 0.0F, 0.0F, 0.0F, 0.0F));
        root.method_32117("hat", class_5606.method_32108()
                .method_32101(32, 0).method_32098(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F,
                        new class_5605(dilation.radiusX + 0.5F, dilation.radiusY + 0.5F, dilation.radiusZ + 0.5F)),
                class_5603.method_32091(0.0F, pivotOffsetY, 0.0F, 0.0F, 0.0F, 0.0F));
        root.method_32117("body", class_5606.method_32108()
                .method_32101(16, 16).method_32098(-4.0F, 0.0F, -2.0F, 8.0F, 12.0F, 4.0F, dilation),
                class_5603.method_32091(0.0F, pivotOffsetY, 0.0F, 0.0F, 0.0F, 0.0F));
        root.method_32117("right_arm", class_5606.method_32108()
                .method_32101(40, 16).method_32098(-3.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F, dilation),
                class_5603.method_32091(-5.0F, 2.0F + pivotOffsetY, 0.0F, 0.0F, 0.0F, 0.0F));
        root.method_32117("left_arm", class_5606.method_32108()
                .method_32101(40, 16).method_32096().method_32098(-1.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F, dilation),
                class_5603.method_32091(5.0F, 2.0F + pivotOffsetY, 0.0F, 0.0F, 0.0F, 0.0F));
        root.method_32117("right_leg", class_5606.method_32108()
                .method_32101(0, 16).method_32098(-1.9F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, dilation),
                class_5603.method_32091(-1.9F, 12.0F + pivotOffsetY, 0.0F, 0.0F, 0.0F, 0.0F));
        root.method_32117("left_leg", class_5606.method_32108()
                .method_32101(0, 16).method_32096().method_32098(-1.9F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, dilation),
                class_5603.method_32091(1.9F, 12.0F + pivotOffsetY, 0.0F, 0.0F, 0.0F, 0.0F));
        return data;
    }

    /** setVisible(visible): shows or hides every part. */
    public void method_2805(boolean visible) {
        for (class_630 part : parts()) {
            part.field_3665 = visible;
        }
    }

    @Override
    public class_630 method_2838() {
        return field_3398;
    }

    /** render: the head parts, then the body parts. */
    @Override
    public void method_2828(class_4587 matrices, class_4588 vertices, int light, int overlay, int color) {
        // Unlike the game, which scales the head parts and body parts separately for a baby
        // entity, this stub draws every part the same way whatever the entity's age.
        for (class_630 part : parts()) {
            part.method_22699(matrices, vertices, light, overlay, color);
        }
    }

    /** setAngles: head follows the look angles; arms and legs swing with the walk. */
    @Override
    public void method_2819(T entity, float limbAngle, float limbDistance, float animationProgress,
                            float headYaw, float headPitch) {
        // Unlike the game's setAngles, which also handles riding, sneaking, swimming, held-item
        // arm poses and attack swings, this stub only turns the head and swings the arms and legs,
        // leaving the other parts' angles untouched.
        field_3398.field_3675 = headYaw * ((float) Math.PI / 180.0F);
        field_3398.field_3654 = headPitch * ((float) Math.PI / 180.0F);
        field_3394.method_17138(field_3398);
        float swing = (float) Math.cos(limbAngle * 0.6662F);
        float counter = (float) Math.cos(limbAngle * 0.6662F + (float) Math.PI);
        field_3401.field_3654 = counter * 2.0F * limbDistance * 0.5F;
        field_27433.field_3654 = swing * 2.0F * limbDistance * 0.5F;
        field_3392.field_3654 = swing * 1.4F * limbDistance;
        field_3397.field_3654 = counter * 1.4F * limbDistance;
    }

    private List<class_630> parts() {
        return List.of(field_3398, field_3394, field_3391, field_3401, field_27433, field_3392, field_3397);
    }
}
