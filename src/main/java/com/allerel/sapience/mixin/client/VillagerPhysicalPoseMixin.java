package com.allerel.sapience.mixin.client;

import com.allerel.sapience.client.VillagerEquipmentPose;
import com.allerel.sapience.client.VillagerHeldItemFeatureRenderer;
import com.allerel.sapience.client.VillagerModelCompatibility;
import com.allerel.sapience.client.VillagerPhysicalPose;
import com.allerel.sapience.config.SapienceConfig;

import net.minecraft.class_1297;
import net.minecraft.class_1646;
import net.minecraft.class_4050;
import net.minecraft.class_620;
import net.minecraft.class_630;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Villager arm posing, applied AFTER the vanilla model has set its angles. Poses the
 * model's arm part (and body lean) from the held item's kind and the villager's motion
 * so a carried item looks held.
 *
 *  SCOPE / GUARDS
 *  Villagers only; only when held items are enabled; never while sleeping; skipped
 *  when a compatible custom model owns the body.
 */
@Mixin(class_620.class)
public abstract class VillagerPhysicalPoseMixin<T extends class_1297> {

    /**
     * TAIL runs after vanilla has set every angle, so the writes below replace vanilla's values
     * instead of being overwritten by them.
     */
    @Inject(method = "setAngles(Lnet/minecraft/entity/Entity;FFFFF)V", at = @At("TAIL"))
    private void sapience$poseRealSleeves(T entity,
                                          float limbAngle,
                                          float limbDistance,
                                          float animationProgress,
                                          float headYaw,
                                          float headPitch,
                                          CallbackInfo ci) {
        // Any early return leaves the pose exactly as vanilla set it.
        if (!(entity instanceof class_1646 villager)) return;

        // The cast goes through Object because the mixin class is not a class_620 at compile time;
        // at runtime this is the model instance.
        class_620<T> model = (class_620<T>) (Object) this;
        // Compatible custom bodies own their arms; leave be.
        if (VillagerModelCompatibility.customModelOwnsBody(model)) return;

        class_630 root =  model.method_32008();
        // These part names must match the parts of the model this runs on.
        class_630 arms = root.method_32086("arms");
        class_630 body = root.method_32086("body");
        // Vanilla's setAngles never resets these parts and every villager shares the model, so an
        // unposed villager gets their defined pose, not the pose of the villager drawn before it.
        if (!SapienceConfig.get().enableHeldItems || villager.method_18376() == class_4050.field_18078) {
            arms.method_41923();
            body.method_41923();
            return;
        }

        VillagerEquipmentPose.Kind kind =
                VillagerHeldItemFeatureRenderer.kind(villager.method_6047());

        // The partial tick passed here is fixed at 1.0f, not the frame's value.
        VillagerPhysicalPose.Transform pose = VillagerPhysicalPose.resolve(
                kind,
                villager.method_6055(1.0f),
                limbAngle,
                limbDistance,
                villager.method_6115(),
                villager.method_5624(),
                villager.method_5715()
        );

        // Five arms fields and one body field are overwritten, including both pivot offsets; every
        // other field keeps vanilla's value.
        arms.field_3654 = pose.sleevePitch();
        arms.field_3675 = pose.sleeveYaw();
        arms.field_3674 = pose.sleeveRoll();
        arms.field_3656 = pose.sleevePivotY();
        arms.field_3655 = pose.sleevePivotZ();

        body.field_3654 = pose.bodyPitch();
    }
}
