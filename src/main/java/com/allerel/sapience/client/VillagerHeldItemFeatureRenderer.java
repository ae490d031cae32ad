/*
 * Draws the villager's main-hand stack attached to the model's "arms" part. method_4199 picks a
 * pose kind from the item type and gets a transform from VillagerEquipmentPose.main, using swing
 * progress, limb motion and use state. renderMain then chains the arms transform, a fixed hand
 * offset and that pose before drawing the item. The operational flag is static, so a failure in
 * any instance turns the feature off for every instance, and isOperational lets other code check
 * it.
 */
package com.allerel.sapience.client;

import com.allerel.sapience.SapienceMod;
import com.allerel.sapience.config.SapienceConfig;

import net.minecraft.class_1646;
import net.minecraft.class_1743;
import net.minecraft.class_1794;
import net.minecraft.class_1799;
import net.minecraft.class_1810;
import net.minecraft.class_1829;
import net.minecraft.class_310;
import net.minecraft.class_3883;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_620;
import net.minecraft.class_7833;
import net.minecraft.class_811;
import net.minecraft.class_9362;

/** Renders the main-hand item in a pose that follows the villager's folded arms. */
public class VillagerHeldItemFeatureRenderer extends class_3887<class_1646, class_620<class_1646>> {
	/**
	 * Volatile, so a failure on one thread is seen by later reads on any other.
	 */
	private static volatile boolean operational = true;

	public VillagerHeldItemFeatureRenderer(class_3883<class_1646, class_620<class_1646>> context) {
		super(context);
	}

	@Override
	public void method_4199(class_4587 matrices, class_4597 vertices, int light, class_1646 villager,
		float limbAngle, float limbDistance, float tickDelta, float animationProgress, float headYaw, float headPitch) {
		if (!operational || !SapienceConfig.get().enableHeldItems) {
			return;
		}
		if (VillagerModelCompatibility.customModelOwnsBody(this.method_17165())) {
			return;
		}
		// Nothing to draw for an empty main hand.
		class_1799 stack = villager.method_6047();
		if (stack.method_7960()) {
			return;
		}
		try {
			// limbAngle is passed as the walk frequency and limbDistance as its amplitude; the use
			// state overrides the kind-based pose.
			VillagerEquipmentPose.Transform pose = VillagerEquipmentPose.main(kind(stack),
				villager.method_6055(tickDelta), limbAngle, limbDistance, villager.method_6115());
			renderMain(matrices, vertices, light, villager, stack, pose);
		} catch (Throwable failure) {
			operational = false;
			SapienceMod.LOGGER.error("Sapience: posed villager held-item rendering failed; falling back to vanilla for this session.", failure);
		}
	}

	public static boolean isOperational() {
		return operational;
	}

	private void renderMain(class_4587 matrices, class_4597 vertices, int light,
		class_1646 villager, class_1799 stack, VillagerEquipmentPose.Transform pose) {
		// Skips drawing when the client has no world loaded.
		class_310 client = class_310.method_1551();
		if (client.field_1687 == null) {
			return;
		}
		// The pop runs in finally, so an exception still leaves the matrix stack balanced before
		// it reaches the catch in method_4199.
		matrices.method_22903();
		try {
			// Applying the arms transform first makes the item follow the folded-arms pose.
			this.method_17165().method_32008().method_32086("arms").method_22703(matrices);
			// Move from the arms part into the hand attachment space.
			matrices.method_22907(class_7833.field_40714.rotation(0.75F));
			matrices.method_22905(1.07F, 1.07F, 1.07F);
			matrices.method_46416(0.0F, 0.13F, -0.34F);
			matrices.method_22907(class_7833.field_40714.rotation((float) Math.PI));
			// The pose's rotations are applied in X, Y, Z order, then its uniform scale.
			matrices.method_46416(pose.x(), pose.y(), pose.z());
			matrices.method_22907(class_7833.field_40714.rotationDegrees(pose.pitch()));
			matrices.method_22907(class_7833.field_40716.rotationDegrees(pose.yaw()));
			matrices.method_22907(class_7833.field_40718.rotationDegrees(pose.roll()));
			matrices.method_22905(pose.scale(), pose.scale(), pose.scale());
			client.method_1480().method_23178(stack, class_811.field_4318, light,
				class_4608.field_21444, matrices, vertices, villager.method_37908(), 0);
		} finally {
			matrices.method_22909();
		}
	}

	/**
	 * The first two item types map to BLADE, the next three to TOOL, and everything else to
	 * GENERIC.
	 */
	public static VillagerEquipmentPose.Kind kind(class_1799 stack) {
		if (stack.method_7909() instanceof class_1829 || stack.method_7909() instanceof class_9362) {
			return VillagerEquipmentPose.Kind.BLADE;
		}
		if (stack.method_7909() instanceof class_1810 || stack.method_7909() instanceof class_1743
			|| stack.method_7909() instanceof class_1794) {
			return VillagerEquipmentPose.Kind.TOOL;
		}
		return VillagerEquipmentPose.Kind.GENERIC;
	}
}
