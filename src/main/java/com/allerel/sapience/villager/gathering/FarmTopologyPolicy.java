package com.allerel.sapience.villager.gathering;

import com.allerel.sapience.villager.building.Blueprint;

import net.minecraft.class_2338;

/**
 * Pure farm-plot cell topology and collective-work rules. Cells are ranked
 * from the blueprint origin, advancing X first, then Z.
 */
public final class FarmTopologyPolicy {
	private FarmTopologyPolicy() {}

	/** A settlement of fewer than three villagers may farm without a farmer. */
	public static boolean independentBootstrapAllowed(int localPopulation) {
		return localPopulation < 3;
	}

	/** As above, but the villager must also have lived at least 1200 ticks. */
	public static boolean independentBootstrapAllowed(int localPopulation, int livedTicks) {
		return independentBootstrapAllowed(localPopulation) && livedTicks >= 1200;
	}

	/** Conservative population belief used when persistent topology is stale. */
	public static int observedPopulation(int indexedPopulation, int nearbyLivingVillagers) {
		// Takes the larger count, with negatives as zero, so a stale low index cannot allow
		// bootstrap while more villagers are nearby. Index 1 with 4 nearby gives 4.
		return Math.max(Math.max(0, indexedPopulation), Math.max(0, nearbyLivingVillagers));
	}

	/** Farmers always may; others only while bootstrap is allowed. */
	public static boolean mayWorkCommunityField(boolean primaryFarmer,
			int localPopulation) {
		return primaryFarmer || independentBootstrapAllowed(localPopulation);
	}

	public static boolean expansionCell(Blueprint.Type type, class_2338 origin,
			class_2338 pos) {
		// No other blueprint type and no null position is ever an expansion cell.
		if (type != Blueprint.Type.FARM_PLOT || origin == null || pos == null)
			return false;
		int dx = pos.method_10263() - origin.method_10263();
		int dz = pos.method_10260() - origin.method_10260();
		// Bounds are half-open, so a cell at dx == sizeX lies outside the plot.
		return dx >= 0 && dx < type.sizeX && dz >= 0 && dz < type.sizeZ;
	}

	public static int expansionRank(Blueprint.Type type, class_2338 origin, class_2338 pos) {
		// Cells outside the plot rank after every cell inside it.
		if (!expansionCell(type, origin, pos)) return Integer.MAX_VALUE;
		int dx = pos.method_10263() - origin.method_10263();
		int dz = pos.method_10260() - origin.method_10260();
		// This is a row-major rank. With sizeX 7, dx 2 and dz 1 give rank 9.
		return dz * type.sizeX + dx;
	}
}
