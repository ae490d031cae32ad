package com.allerel.sapience.villager.gathering;

/**
 * Pure crop-disposition arithmetic kept apart from Minecraft block access.
 */
public final class CompostPolicy {
    public static final int OUTPUT_THRESHOLD = 8;
    public static final int MAX_PENDING_VALUE = OUTPUT_THRESHOLD - 1;

    private CompostPolicy() {}

    /** Amount held above the protected reserve. */
    public static int surplus(int held, int protectedReserve) {
        // A negative reserve counts as zero, so the surplus never exceeds held. Held 10 with
        // reserve 3 gives 7; held 2 gives 0.
        return Math.max(0, held - Math.max(0, protectedReserve));
    }

    /**
     * Allowed at most once per day, with an owned composter and an owned
     * immature crop, while village food is below two meals per villager
     * (at least four).
     */
    public static boolean canRescue(int villageFood, int population,
            boolean hasImmatureOwnedCrop, boolean hasOwnedComposter,
            long currentDay, long lastRescueDay) {
        if (!hasImmatureOwnedCrop || !hasOwnedComposter
                || currentDay < 0L || currentDay == lastRescueDay)
            return false;
        // Four meals is the floor and a population below one counts as one. Population 1 needs 4
        // meals; population 5 needs 10.
        int protectedMeals = Math.max(4,
                Math.max(1, population) * 2);
        return villageFood < protectedMeals;
    }

    /**
     * Units still needed to reach {@code OUTPUT_THRESHOLD}; pending is clamped
     * to {@code [0, MAX_PENDING_VALUE]}, so at least one unit is always needed.
     */
    public static int unitsNeeded(int pending) {
        // Pending 3 needs 5 units; pending 9 clamps to 7 and needs 1; pending -2 counts as 0 and
        // needs 8.
        return OUTPUT_THRESHOLD - Math.max(0, Math.min(MAX_PENDING_VALUE, pending));
    }

}
