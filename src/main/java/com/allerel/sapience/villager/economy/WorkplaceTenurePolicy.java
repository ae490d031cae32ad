package com.allerel.sapience.villager.economy;

/** Decides when a villager has earned tenure at a workplace. */
public final class WorkplaceTenurePolicy {
	private WorkplaceTenurePolicy() {}

	/** Tenure is earned after three successful crafts at the site. */
	public static boolean earned(int successfulCraftsAtSite) {
		// The third success earns tenure; zero or negative counts never do.
		return successfulCraftsAtSite >= 3;
	}
}
