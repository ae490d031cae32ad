package com.allerel.sapience.villager.economy;

/** Small deterministic ordering rules for utility-site selection. */
final class UtilityStationPolicy {
	private UtilityStationPolicy() {}

	/** Compares exact squared distances, then a stable rank, then packed block position. */
	static boolean betterCandidate(
		double candidateDistanceSq,
		int candidatePreference,
		long candidatePosition,
		double bestDistanceSq,
		int bestPreference,
		long bestPosition
	) {
		// Lower wins at each step. Double.compare sorts NaN above every number, so a NaN distance
		// loses to a finite one.
		int distanceOrder = Double.compare(candidateDistanceSq, bestDistanceSq);
		if (distanceOrder != 0) return distanceOrder < 0;
		int preferenceOrder = Integer.compare(candidatePreference, bestPreference);
		if (preferenceOrder != 0) return preferenceOrder < 0;
		// An exact tie returns false, so the current best is kept.
		return Long.compare(candidatePosition, bestPosition) < 0;
	}
}
