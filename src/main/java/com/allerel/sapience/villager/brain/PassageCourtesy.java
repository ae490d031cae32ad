/*
 * Pure static rules for villagers passing in tight spaces: headOnConflict compares each walker's
 * feet block and next block to spot opposing steps onto colliding tiles, and shouldYield ranks two
 * Priority snapshots so that, for two distinct non-null ids, exactly one of the two calls yields.
 * isOneWide, leaseActive and cooldownActive check the shape of a passage and bounded deadlines.
 * Nothing is stored between calls.
 */
package com.allerel.sapience.villager.brain;

import java.util.UUID;

import net.minecraft.class_2338;

/** Pure decisions for villagers passing one another in tight spaces. */
final class PassageCourtesy {
    /** Longest remaining time a passage lease may have and still count as active. */
    static final long MAX_LEASE_TICKS = 20L;

    private PassageCourtesy() {
    }

    record RouteIntent(class_2338 feet, class_2338 next) {
    }

    record Priority(
            boolean acuteSurvival,
            boolean ownsShelterDoor,
            boolean seriouslyWounded,
            boolean carryingCommittedLoad,
            double distanceToConflictSq,
            UUID villagerId
    ) {
    }

    /** Whether two villagers step in opposing directions into each other's path. */
    static boolean headOnConflict(RouteIntent self, RouteIntent other) {
        if (self == null || other == null || self.feet() == null || self.next() == null
                || other.feet() == null || other.next() == null) {
            return false;
        }
        // Only the sign of each horizontal step is kept, so every move reads as one of eight
        // directions, and height is ignored.
        int selfX = Integer.signum(self.next().method_10263() - self.feet().method_10263());
        int selfZ = Integer.signum(self.next().method_10260() - self.feet().method_10260());
        int otherX = Integer.signum(other.next().method_10263() - other.feet().method_10263());
        int otherZ = Integer.signum(other.next().method_10260() - other.feet().method_10260());
        // A walker with no horizontal step, for example one only climbing, never counts as being
        // in conflict.
        if ((selfX == 0 && selfZ == 0) || (otherX == 0 && otherZ == 0)) {
            return false;
        }
        // A negative dot product means the headings are more than 90 degrees apart: (1,0) against
        // (-1,1) gives -1 and counts, while (1,0) against (0,1) gives 0 and does not.
        boolean opposing = selfX * otherX + selfZ * otherZ < 0;
        if (!opposing) {
            return false;
        }
        // A conflict needs a swap of tiles, the same target tile, or one walker stepping onto the
        // other's feet.
        return (self.next().equals(other.feet()) && other.next().equals(self.feet()))
                || self.next().equals(other.next())
                || self.next().equals(other.feet())
                || other.next().equals(self.feet());
    }

    /**
     * Returns true when self should give way. Any null input returns false, so neither side
     * yields.
     */
    static boolean shouldYield(Priority self, Priority other) {
        if (self == null || other == null || self.villagerId() == null || other.villagerId() == null) {
            return false;
        }
        int selfRank = rank(self);
        int otherRank = rank(other);
        if (selfRank != otherRank) {
            // The lower rank yields. For example, a villager carrying a load (rank 1) gives way to
            // a seriously wounded one (rank 2).
            return selfRank < otherRank;
        }
        double selfDistance = finiteDistance(self.distanceToConflictSq());
        double otherDistance = finiteDistance(other.distanceToConflictSq());
        int distanceOrder = Double.compare(selfDistance, otherDistance);
        if (distanceOrder != 0) {
            // At equal rank, the villager farther from the conflict yields.
            return distanceOrder > 0;
        }
        // The final tie-break is by UUID: the larger id yields, so two distinct villagers never
        // both yield.
        return self.villagerId().compareTo(other.villagerId()) > 0;
    }

    /**
     * Only the highest flag that is set counts. The flags are not added together.
     */
    private static int rank(Priority priority) {
        if (priority.acuteSurvival()) {
            return 4;
        }
        if (priority.ownsShelterDoor()) {
            return 3;
        }
        if (priority.seriouslyWounded()) {
            return 2;
        }
        if (priority.carryingCommittedLoad()) {
            return 1;
        }
        return 0;
    }

    private static double finiteDistance(double distance) {
        // NaN, infinite or negative distances count as infinitely far, so that villager loses the
        // distance tie-break.
        return Double.isFinite(distance) && distance >= 0.0 ? distance : Double.POSITIVE_INFINITY;
    }

    /** A passage is one wide when both sides are enclosed and neither offers a safe bay. */
    static boolean isOneWide(boolean safeLeftBay, boolean safeRightBay, boolean leftEnclosed, boolean rightEnclosed) {
        return leftEnclosed && rightEnclosed && !safeLeftBay && !safeRightBay;
    }

    /** Whether a lease deadline is still ahead and within the maximum lease length. */
    static boolean leaseActive(long now, long until) {
        // Long.MIN_VALUE marks that no lease is set.
        if (until == Long.MIN_VALUE || now > until) {
            return false;
        }
        long remaining = until - now;
        // A deadline more than 20 ticks ahead counts as inactive: with now = 100, an until of 120
        // is active but an until of 130 is not.
        return remaining >= 0L && remaining <= MAX_LEASE_TICKS;
    }

    /** Cooldown is a bounded definite deadline, not an unbounded backward-jump void. */
    static boolean cooldownActive(long now, long until, long maximumTicks) {
        // A negative maximum means no cooldown is ever active.
        if (until == Long.MIN_VALUE || maximumTicks < 0L || now > until) {
            return false;
        }
        long remaining = until - now;
        return remaining >= 0L && remaining <= maximumTicks;
    }
}
