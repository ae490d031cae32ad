package com.allerel.sapience.villager.gathering;

/**
 * Pure scheduling boundary for prospecting. Forming camps and established
 * villages use different exclusion radii around their centre, inside which
 * autonomous digging is not allowed.
 */
public final class ProspectSitePolicy {
	/** Exclusion radius around a forming camp. */
	public static final int FORMING_CAMP_CLEARANCE = 24;

	/** Exclusion radius around an established village. */
	public static final int ESTABLISHED_VILLAGE_CLEARANCE = 48;

	private ProspectSitePolicy() {}

	public static int civicDigExclusionRadius(boolean establishedVillage) {
		return establishedVillage ? ESTABLISHED_VILLAGE_CLEARANCE
				: FORMING_CAMP_CLEARANCE;
	}

	public static boolean insideCivicDigExclusion(boolean force, boolean hasCentre,
			boolean establishedVillage, double centreDistSq) {
		// Forced digs, a missing centre and a NaN or infinite distance are never excluded.
		if (force || !hasCentre || !Double.isFinite(centreDistSq)) return false;
		int r = civicDigExclusionRadius(establishedVillage);
		// The test is inclusive and squared: an established village excludes squared distances up
		// to 2304 (48 * 48).
		return centreDistSq <= (double) r * r;
	}

	/** The crowd rule applies only to autonomous, not deliberately forced, digs. */
	public static boolean crowdBlocksProspecting(boolean force, int livingVillagers) {
		// One living villager is enough to block an autonomous dig.
		return !force && livingVillagers > 0;
	}

	/**
	 * Index of the smallest non-negative outcome, the earliest on ties;
	 * negative outcomes are ineligible. Returns -1 if none qualifies.
	 */
	public static int bestDirectionIndex(int... outcomes) {
		if (outcomes == null) return -1;
		int best = -1;
		int bestPriority = Integer.MAX_VALUE;
		for (int i = 0; i < outcomes.length; i++) {
			int priority = outcomes[i];
			// Strict less-than keeps the earliest index on ties. Outcomes (3, -1, 1, 1) give 2.
			if (priority >= 0 && priority < bestPriority) {
				best = i;
				bestPriority = priority;
			}
		}
		return best;
	}
}
