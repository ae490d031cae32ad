package com.allerel.sapience.villager.gathering;

import net.minecraft.class_1792;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2248;

/**
 * Pure prospect demand policy kept apart from block and item registry access.
 * A building shortfall or low stone stock makes stone the need; otherwise the
 * priority is fuel, then iron, then copper. A near-full pack needs nothing.
 */
public final class MiningDemandPolicy {
	public static final int STONE_RESERVE = 64;
	public static final int FUEL_RESERVE = 16;
	public static final int IRON_RESERVE = 12;
	public static final int COPPER_RESERVE = 8;

	private MiningDemandPolicy() {}

	public enum Need { STONE, FUEL, IRON, COPPER, NONE }

	public static Need choose(int committedShortfall, int stone, int fuel,
			int iron, int copper, boolean packNearFull) {
		if (packNearFull) return Need.NONE;
		// A committed shortfall overrides every stock level. Each need is tested only when all
		// earlier ones are met.
		if (committedShortfall > 0 || stone < STONE_RESERVE) return Need.STONE;
		if (fuel < FUEL_RESERVE) return Need.FUEL;
		if (iron < IRON_RESERVE) return Need.IRON;
		if (copper < COPPER_RESERVE) return Need.COPPER;
		return Need.NONE;
	}

	/** Maps a requested item to the need it satisfies. */
	public static Need requestedNeed(class_1792 requested) {
		// Never returns COPPER. Unlisted items, and null, map to NONE.
		if (requested == class_1802.field_20412
				|| requested == class_1802.field_20391) return Need.STONE;
		if (requested == class_1802.field_8713
				|| requested == class_1802.field_8665) return Need.FUEL;
		if (requested == class_1802.field_33400
				|| requested == class_1802.field_8620) return Need.IRON;
		return Need.NONE;
	}

	/** Lower value wins. */
	public static int priority(Need need, class_2248 block) {
		// Integer.MAX_VALUE ranks a block after every recognised candidate.
		if (need == null || need == Need.NONE || block == null) return Integer.MAX_VALUE;
		boolean stone = isStone(block);
		boolean coal = block == class_2246.field_10418
				|| block == class_2246.field_29219;
		boolean iron = block == class_2246.field_10212
				|| block == class_2246.field_29027;
		boolean copper = block == class_2246.field_27120
				|| block == class_2246.field_29221;
		return switch (need) {
			// The needed resource ranks 0, the other recognised blocks 1 to 3, and any other block
			// 4.
			case STONE -> stone ? 0 : coal ? 1 : iron ? 2 : copper ? 3 : 4;
			case FUEL -> coal ? 0 : stone ? 1 : iron ? 2 : copper ? 3 : 4;
			case IRON -> iron ? 0 : stone ? 1 : coal ? 2 : copper ? 3 : 4;
			case COPPER -> copper ? 0 : stone ? 1 : coal ? 2 : iron ? 3 : 4;
			// Unreachable after the early return, but a switch expression must cover every
			// constant.
			case NONE -> Integer.MAX_VALUE;
		};
	}

	public static boolean isStone(class_2248 block) {
		return block == class_2246.field_10340
				|| block == class_2246.field_10115
				|| block == class_2246.field_10508
				|| block == class_2246.field_10474
				|| block == class_2246.field_28888
				|| block == class_2246.field_27165;
	}
}
