package com.allerel.sapience.villager.gathering;

/** A no-op unless Sapience's field protection is enabled. */
public final class FieldProtection {
	private FieldProtection() {}

	/** Preserve farmland only when a villager lands on it. */
	public static boolean shouldPreserveFarmland(boolean enabled, boolean villagerLanding) {
		// While protection is disabled, farmland is never preserved, whoever lands on it.
		return enabled && villagerLanding;
	}
}
