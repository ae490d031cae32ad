package com.allerel.sapience.villager.gathering;

/** Decides which fish species a biome yields. */
final class FishingHabitat {
	private FishingHabitat() {}

	/** Rivers and cold or frozen oceans yield salmon. */
	static boolean yieldsSalmon(String biomePath) {
		if (biomePath == null) return false;
		// Paths must match exactly and case-sensitively. Every other path, and null, yields no
		// salmon.
		return biomePath.equals("river")
				|| biomePath.equals("frozen_river")
				|| biomePath.equals("cold_ocean")
				|| biomePath.equals("deep_cold_ocean")
				|| biomePath.equals("frozen_ocean")
				|| biomePath.equals("deep_frozen_ocean");
	}
}
