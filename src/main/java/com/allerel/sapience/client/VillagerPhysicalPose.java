/*
 * Computes the sleeve and body pose from the item kind, swing progress, walking motion and the
 * use, sprint and sneak states. The swing becomes an arc, scaled by a per-kind constant in each
 * output.
 */
package com.allerel.sapience.client;

public final class VillagerPhysicalPose {
	private VillagerPhysicalPose() {
	}

	public record Transform(float sleevePitch, float sleeveYaw, float sleeveRoll,
			float sleevePivotY, float sleevePivotZ, float bodyPitch) {
	}

	public static Transform resolve(VillagerEquipmentPose.Kind kind, float swingProgress, float limbFrequency,
			float limbAmplitude, boolean usingItem, boolean sprinting, boolean sneaking) {
		float swing = clamp(swingProgress, 0.0f, 1.0f);
		// Zero at both ends and peaking at swing 0.25, where sqrt gives 0.5 and sin(π/2) = 1.
		float arc = swing <= 0.0f || swing >= 1.0f ? 0.0f : (float) Math.sin(Math.sqrt(swing) * Math.PI);
		float stride = (float) Math.sin(limbFrequency * 0.6662f) * clamp(limbAmplitude, 0.0f, 1.0f);
		float lift = switch (kind) {
			case BLADE -> 0.72f;
			case TOOL -> 0.56f;
			case GENERIC -> 0.30f;
		};
		float reach = switch (kind) {
			case BLADE -> 0.46f;
			case TOOL -> 0.36f;
			case GENERIC -> 0.20f;
		};
		float useLift = usingItem ? 0.20f : 0.0f;
		float sprintLean = sprinting ? 0.10f : 0.0f;
		float cautiousLean = sneaking ? 0.08f : 0.0f;
		// Rests at -0.75; a BLADE at full arc with no other state gives -0.75 - 0.72 = -1.47.
		float pitch = -0.75f + stride * 0.035f - arc * lift - useLift - sprintLean;
		float yaw = arc * switch (kind) {
			case BLADE -> -0.10f;
			case TOOL -> -0.06f;
			case GENERIC -> 0.04f;
		};
		float roll = arc * switch (kind) {
			case BLADE -> 0.12f;
			case TOOL -> 0.08f;
			case GENERIC -> 0.05f;
		};
		// Rest pivot 3.0; a BLADE at full arc lowers it to 2.45.
		float pivotY = 3.0f - arc * (kind == VillagerEquipmentPose.Kind.BLADE ? 0.55f
				: kind == VillagerEquipmentPose.Kind.TOOL ? 0.42f : 0.22f);
		float pivotZ = -1.0f - arc * reach - (usingItem ? 0.10f : 0.0f) - (sprinting ? 0.10f : 0.0f);
		// Lean only, independent of the swing arc.
		float bodyPitch = sprintLean + cautiousLean + (usingItem ? 0.03f : 0.0f);
		return new Transform(pitch, yaw, roll, pivotY, pivotZ, bodyPitch);
	}

	private static float clamp(float value, float min, float max) {
		return Math.max(min, Math.min(max, value));
	}
}
