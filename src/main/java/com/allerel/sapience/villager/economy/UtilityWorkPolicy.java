package com.allerel.sapience.villager.economy;

/** Pure rules for villager work at utility stations. */
final class UtilityWorkPolicy {
	private UtilityWorkPolicy() {}

	/**
	 * Whether a villager is close enough to use a station.
	 * The horizontal values are squared distances; the vertical value is a signed offset.
	 */
	static boolean withinUseReach(
		double approachDistanceSq,
		double stationHorizontalDistanceSq,
		double stationVerticalDistance
	) {
		// Non-finite or negative inputs never reach. Horizontal reach of 4.0 squared is 2 blocks,
		// and the station may be at most 1 block above or below.
		return Double.isFinite(approachDistanceSq) && Double.isFinite(stationHorizontalDistanceSq)
			&& Double.isFinite(stationVerticalDistance) && approachDistanceSq >= 0.0
			&& stationHorizontalDistanceSq >= 0.0
			&& approachDistanceSq <= 1.5 && stationHorizontalDistanceSq <= 4.0
			&& Math.abs(stationVerticalDistance) <= 1.0;
	}

	/** Work duration in ticks, scaled by skill shortfall, efficiency and speed. */
	static int requiredTicks(int baseTicks, float speed, float skillLevel, float skillRequired, float utilityEfficiency) {
		int safeBase = Math.max(1, baseTicks);
		// Speed is floored at 0.10, which caps the slowdown at tenfold. A non-finite speed counts
		// as 0.50, which doubles the time.
		float safeSpeed = Float.isFinite(speed) ? Math.max(0.10f, speed) : 0.50f;
		float safeLevel = Float.isFinite(skillLevel) ? clamp01(skillLevel) : 0.0f;
		float safeRequired = Float.isFinite(skillRequired) ? clamp01(skillRequired) : 0.0f;
		// Efficiency multiplies the ticks, so values above 1.0 lengthen the work. It is held to
		// the range 0.25 to 2.0.
		float safeEfficiency = Float.isFinite(utilityEfficiency) ? Math.max(0.25f, Math.min(2.0f, utilityEfficiency)) : 1.0f;
		float skillGap = Math.max(0.0f, safeRequired - safeLevel);
		// Example: base 20, speed 1, level 0.2, required 0.7 and efficiency 1 give a gap of 0.5
		// and 30 ticks. A float above Integer.MAX_VALUE saturates on the int cast.
		int ticks = (int) Math.ceil(safeBase * (1.0f + skillGap) * safeEfficiency / safeSpeed);
		return Math.max(1, ticks);
	}

	private static float clamp01(float value) {
		return Math.max(0.0f, Math.min(1.0f, value));
	}
}
