package com.allerel.sapience.villager.gathering;

/**
 * Rules for torch placement at the corners of a completed farm.
 */
public final class FarmStewardshipPolicy {
	private FarmStewardshipPolicy() {}

	/** Torch offsets at the four corners of the plot, one block up. */
	private static final int[][] TORCH_CORNERS = {
			{0, 1, 0},
			{6, 1, 0},
			{0, 1, 6},
			{6, 1, 6}
	};

	public static int cornerCount() { return TORCH_CORNERS.length; }

	public static int[] cornerOffset(int index) {
		// Valid indexes run from 0 to cornerCount() - 1.
		if (index < 0 || index >= TORCH_CORNERS.length)
			throw new IndexOutOfBoundsException(index);
		// The result is a copy, so callers cannot change the shared offset table.
		return TORCH_CORNERS[index].clone();
	}

	public static boolean eligible(boolean completedFullFarm,
			boolean primaryWorkExhausted, boolean targetReplaceable,
			boolean hasExactMaterial) {
		// Every condition must hold; any single false skips torch placement.
		return completedFullFarm && primaryWorkExhausted
				&& targetReplaceable && hasExactMaterial;
	}
}
