package com.allerel.sapience.villager.gathering;

/**
 * Pure expensive-work gates kept inspectable apart from Minecraft's tick and
 * registry state. Callers decide whether a ready window justifies the actual
 * scan or probe.
 */
public final class GatherThrottle {

	private GatherThrottle() {}

	public static boolean wideSweepReady(long now, long mark, long window) {
		// Ready from mark + window onward. Mark 100 with window 40 is ready at tick 140.
		return now >= mark + window;
	}

	public static boolean affordanceProbeFresh(long now, long mark, long window) {
		// A non-positive window, the unset mark Long.MIN_VALUE or a mark in the future is never
		// fresh.
		if (window <= 0L || mark == Long.MIN_VALUE || now < mark) return false;
		// Mark 100 with window 40 stays fresh through tick 139.
		return now - mark < window;
	}

	/** 160 to 320 ticks, deterministic for one villager's UUID hash. */
	public static int fishingDelayTicks(int uuidHash) {
		// floorMod keeps the offset in 0..160 even for a negative hash, so 320 is inclusive.
		return 160 + Math.floorMod(uuidHash, 161);
	}

	/** Enough feed for two animals. */
	public static boolean hasFeedForBreedingPair(int feedCount) {
		return feedCount >= 2;
	}

	/** True after a horizontal move of at least two blocks. */
	public static boolean hasNetHorizontalHeadway(int originX, int originZ,
			int currentX, int currentZ) {
		// The coordinates are widened to long before subtracting, so the differences and squares
		// are not computed in int.
		long dx = (long) currentX - originX;
		long dz = (long) currentZ - originZ;
		// Compares the squared distance with 2 * 2 and needs no square root. A diagonal step of
		// (1, 1) gives 2, which does not count.
		return dx * dx + dz * dz >= 4L;
	}

	/** {@code Long.MIN_VALUE} means no retry is pending. */
	public static boolean routeRetryReady(long now, long retryTick) {
		return retryTick == Long.MIN_VALUE || now >= retryTick;
	}

	/**
	 * A changed target or target cell repaths at once; otherwise only an idle
	 * navigation repaths, once the retry time has passed.
	 */
	public static boolean movingTargetRouteReady(boolean navigationIdle,
			boolean targetChanged, boolean targetCellChanged,
			long now, long retryTick) {
		return targetChanged || targetCellChanged
				|| (navigationIdle && routeRetryReady(now, retryTick));
	}

	/**
	 * An idle navigation refreshes at once; otherwise refresh on the tick
	 * whose phase within the interval matches the hash.
	 */
	public static boolean fixedPathRefreshReady(boolean navigationIdle,
			long now, int uuidHash, int intervalTicks) {
		if (navigationIdle) return true;
		if (intervalTicks <= 0) return false;
		// floorMod keeps both phases in 0..intervalTicks-1 for negative ticks or hashes. This
		// spreads villagers across different ticks.
		return Math.floorMod(now, intervalTicks)
				== Math.floorMod(uuidHash, intervalTicks);
	}

	/**
	 * Persisted timestamp sanitised against corruption. Negative or future
	 * values are replaced as though only the recent window had elapsed.
	 */
	public static long sanitizePastTick(long saved, long currentTick,
			long recentFailureWindow) {
		// A saved tick of 5000 at current tick 1000 with a window of 200 becomes 800.
		return saved < 0L || saved > currentTick
				? currentTick - recentFailureWindow : saved;
	}

	/**
	 * Rectangular occupancy from a prepared 2D prefix matrix. {@code prefix}
	 * must be at least {@code (maxX + 2) x (maxZ + 2)} with a zero border.
	 */
	public static boolean prefixRectHasAny(int[][] prefix,
			int minX, int minZ, int maxX, int maxZ) {
		// Inclusion-exclusion over the prefix sums covers minX..maxX by minZ..maxZ inclusive. The
		// caller must pass min <= max.
		int occupied = prefix[maxX + 1][maxZ + 1]
				- prefix[minX][maxZ + 1]
				- prefix[maxX + 1][minZ]
				+ prefix[minX][minZ];
		return occupied > 0;
	}
}
