/*
 * Swaps a value's profession for one picked from a numeric role code. The original is returned
 * untouched when it is null, the feature is disabled, or RolePresentationPolicy does not know the
 * code. Otherwise a new value is built from actual's method_16919 result, the profession from
 * professionFor, and the normalized level.
 */
package com.allerel.sapience.client;

import com.allerel.sapience.SapienceMod;
import com.allerel.sapience.villager.village.RolePresentationPolicy;

import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.class_3850;
import net.minecraft.class_3852;

public final class RoleClothingProjection {
	private static final AtomicBoolean ANNOUNCED = new AtomicBoolean();

	private RoleClothingProjection() {}

	public static class_3850 project(class_3850 actual, int roleCode, int roleLevel, boolean enabled) {
		if (actual == null || !enabled || !RolePresentationPolicy.isKnown(roleCode)) return actual;
		class_3852 wardrobe = professionFor(roleCode);
		// compareAndSet lets only the first successful projection in the process log, even across
		// threads.
		if (ANNOUNCED.compareAndSet(false, true)) {
			SapienceMod.LOGGER.info("Sapience: stable role clothing is active through Minecraft's standard villager clothing layer.");
		}
		return new class_3850(actual.method_16919(), wardrobe, RolePresentationPolicy.normalizeLevel(roleLevel));
	}

	public static class_3852 professionFor(int roleCode) {
		return switch (roleCode) {
			case 1 -> class_3852.field_17055;
			case 2 -> class_3852.field_17056;
			case 3 -> class_3852.field_17061;
			case 4 -> class_3852.field_17052;
			case 5 -> class_3852.field_17064;
			case 6 -> class_3852.field_17058;
			case 7 -> class_3852.field_17054;
			// Code 8 and every unlisted code map to the same field_17051.
			case 8 -> class_3852.field_17051;
			default -> class_3852.field_17051;
		};
	}
}
