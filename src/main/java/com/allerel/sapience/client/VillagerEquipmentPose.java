package com.allerel.sapience.client;

/** Pure animation math for villager equipment poses, independent of Minecraft. */
public final class VillagerEquipmentPose {
	private VillagerEquipmentPose() {}

	public enum Kind {
		GENERIC, TOOL, BLADE
	}

	/**
	 * Right-hand item transform: a translation, rotations in degrees applied in X, Y, Z order, and a
	 * uniform scale.
	 */
	public record Transform(float x, float y, float z, float pitch, float yaw, float roll, float scale) {}

	public static Transform main(Kind kind, float swingProgress, float limbFrequency,
		float limbAmplitude, boolean using) {
		float swing = clamp(swingProgress, 0.0F, 1.0F);
		// Rises from 0 to 1 and back over one swing. At swing 0.25, sqrt gives 0.5, and sin(0.5 ×
		// π) gives 1, the peak.
		float attack = (float) Math.sin(Math.sqrt(swing) * Math.PI);
		// The bob never exceeds ±0.025, since amplitude is clamped to [0, 1].
		float walk = (float) Math.sin(limbFrequency * 0.6662F) * clamp(limbAmplitude, 0.0F, 1.0F) * 0.025F;
		// Using an item overrides both kind and swing.
		if (using) {
			return new Transform(0.0F, -0.13F + walk, -0.03F, -32.0F, 0.0F, -8.0F, 1.02F);
		}
		return switch (kind) {
			case GENERIC -> new Transform(0.0F, walk, 0.0F, -12.0F * attack, 0.0F, 10.0F * attack, 1.0F);
			case TOOL -> new Transform(-0.045F + attack * 0.025F, walk, -0.018F,
				-20.0F * attack, 5.0F * attack, -31.0F + attack * 30.0F, 1.12F);
			case BLADE -> new Transform(-0.075F + attack * 0.035F, 0.035F + walk, -0.025F,
				-28.0F * attack, 7.0F * attack, -52.0F + attack * 42.0F, 1.08F);
		};
	}

	private static float clamp(float value, float min, float max) {
		return Math.max(min, Math.min(max, value));
	}
}
