package com.allerel.sapience.villager.brain;

import com.allerel.sapience.villager.combat.CombatSystem;
import java.util.Set;

import net.minecraft.class_11;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1646;
import net.minecraft.class_2323;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2756;
import net.minecraft.class_3959;
import net.minecraft.class_3965;

/**
 * Flee-route decision helpers for one villager. Most methods are static predicates on their
 * arguments; the instance state is the emergency shelter, the current flee destination and the
 * contact civic ceiling.
 */
public class VillagerBrain {

    private static final int DIRECT_MELEE_CONTACT_PRIORITY_TICKS = 40;

    private static final int CONTACT_FLEE_CIVIC_PADDING = 12;

    private static final int PRESSED_FLEE_OUTER_TURN_MARGIN = 4;

    private static final double FLEE_PATH_MAX_SEPARATION_REGRESSION = 1.5;

    private static final int MAX_WOUNDED_ELEVATION_RELIEF = 6;

    private static final int FLEE_SURFACE_EXIT_RETRY_TICKS = 80;

    final class_1646 villager;
    final CombatSystem combatSystem;

    private static final int FAILED_FLEE_RETRY_MIN_TICKS = 1;
    private static final int FAILED_FLEE_RETRY_MAX_TICKS = 4;
    private static final double FLIGHT_HUNGER_HEALTH_RATIO = 0.25;
    private static final long RECENT_DIRECT_MELEE_FLEE_PRIORITY_TICKS = 40;

    private static final int ONE_BLOCK_FLEE_CONTOUR_MAX_DROP = 1;
    private static final int ONE_BLOCK_RANGED_WOUND_CONTOUR_MIN_HORIZONTAL_DISTANCE_SQUARED = 36;
    private static final double ONE_BLOCK_RANGED_WOUND_CONTOUR_EPSILON = 1.0E-6;

    private class_2338 emergencyShelter;
    private class_2338 fleeDestination;

    /**
     * Zero means no contact corridor is active. Once positive, nextContactFleeCivicCeiling keeps
     * it as is, so it stays latched until it is set back to zero. It is always kept within 0 to
     * 256.
     */
    private int contactFleeCivicCeiling;

    /**
     * Both sample points, 0.75 and 1.5 above the shelter's base, must be blocked from the threat's
     * eye. One open ray leaves the villager exposed.
     */
    private boolean completedShelterScreensRangedThreat(class_2338 shelter, class_1309 target) {
        if (shelter == null || target == null || villager.method_37908() == null) {
            return false;
        }
        class_243 threatEye = target.method_33571();
        class_243 feet = class_243.method_24955(shelter);
        return worldRayIsBlocked(threatEye, feet.method_1031(0, 0.75, 0), target)
                && worldRayIsBlocked(threatEye, feet.method_1031(0, 1.5, 0), target);
    }

    /**
     * Every guard must pass. A squared distance of 9.0 or less is the same three-block radius that
     * directMeleeContact treats as contact. Such a threat, near either the villager or the route,
     * voids the screened door route.
     */
    boolean screenedRangedDoorRouteActive(class_2338 route, class_1309 target, class_2338 door) {
        if (route == null || target == null || door == null
                || !shelteredFleeDoorIntentActive()
                || !route.equals(fleeDestination)
                || !combatSystem.isRecoveringFromRangedAttack()
                || !combatSystem.isRangedRecoveryThreat(target)
                || !hasCompletedRecoveryShelter()
                || !route.equals(strictCompletedHomeInterior(emergencyShelter))
                || villager.method_5858(target) <= 9.0
                || target.method_5649(route.method_10263() + 0.5, route.method_10264(),
                        route.method_10260() + 0.5) <= 9.0) {
            return false;
        }
        class_243 threatEye = target.method_33571();
        class_243 routeFeet = class_243.method_24955(route);
        // A hit on the given door does not count as cover, so the door itself never screens the
        // route.
        return worldRayIsBlockedOutsideDoor(threatEye, routeFeet.method_1031(0, 0.75, 0), target, door)
                && worldRayIsBlockedOutsideDoor(threatEye, routeFeet.method_1031(0, 1.5, 0), target, door);
    }

    private boolean worldRayIsBlocked(class_243 eye, class_243 feet, class_1297 threat) {
        return worldRayIsBlockedOutsideDoor(eye, feet, threat, null);
    }

    /**
     * The ray is blocked only if it stops on a block. A hit on supportedDoor is compared through
     * canonicalDoorFoot, so hitting either half of that door does not count as blocked.
     */
    private boolean worldRayIsBlockedOutsideDoor(class_243 eye, class_243 feet, class_1297 threat, class_2338 supportedDoor) {
        class_3965 result = villager.method_37908().method_17742(new class_3959(
                eye,
                feet,
                class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348,
                threat));
        boolean blocked = result.method_17783() == class_239.class_240.field_1332;
        boolean throughSupportedDoor = blocked
                && supportedDoor != null
                && samePhysicalDoor(result.method_17777(), supportedDoor);
        return stableRangedCoverRayHit(blocked, throughSupportedDoor);
    }

    static boolean stableRangedCoverRayHit(boolean terrainHit, boolean throughSupportedDoor) {
        return terrainHit && !throughSupportedDoor;
    }

    private boolean samePhysicalDoor(class_2338 first, class_2338 second) {
        if (first == null || second == null) {
            return false;
        }
        return canonicalDoorFoot(first).equals(canonicalDoorFoot(second));
    }

    /**
     * A door in the field_12609 half is replaced by its method_10074 neighbour, so both halves of
     * one door give the same key. A non-door block is returned unchanged.
     */
    private class_2338 canonicalDoorFoot(class_2338 door) {
        class_2680 state = villager.method_37908().method_8320(door);
        if (!(state.method_26204() instanceof class_2323)) {
            return door;
        }
        return state.method_11654(class_2323.field_10946) == class_2756.field_12609
                ? door.method_10074()
                : door;
    }

    /**
     * The candidate must be at least 2 blocks from the villager (squared 4) and at least 1 block
     * farther from the target. At 5 blocks from the target, a candidate needs 6 or more.
     */
    static boolean usefulEmergencyFleeEndpoint(class_2338 villagerPos, class_2338 targetPos, class_2338 candidate) {
        if (villagerPos == null || targetPos == null || candidate == null) {
            return false;
        }
        if (villagerPos.method_10262(candidate) < 2 * 2) {
            return false;
        }
        double currentDistance = Math.sqrt(villagerPos.method_10262(targetPos));
        double candidateDistance = Math.sqrt(candidate.method_10262(targetPos));
        return candidateDistance >= currentDistance + 1.0;
    }

    /**
     * Long arithmetic keeps the squared sum from overflowing on far coordinates. A point exactly
     * on the radius counts as inside. Null input or a negative radius yields false.
     */
    static boolean outsideHorizontalRadius(class_2338 civicAnchor, class_2338 position, int radius) {
        if (civicAnchor == null || position == null || radius < 0) {
            return false;
        }
        long deltaX = (long) position.method_10263() - civicAnchor.method_10263();
        long deltaZ = (long) position.method_10260() - civicAnchor.method_10260();
        return deltaX * deltaX + deltaZ * deltaZ > (long) radius * radius;
    }

    public static int fleeCivicRadius(boolean threatSpecific) {
        return threatSpecific ? 32 : 24;
    }

    /**
     * The ceiling starts only on direct contact at 28 or more horizontal blocks from the anchor.
     * At 30 blocks: ceil(30) + 12 = 42, and max(32, 42) = 42. At 28: 40. Any value already above
     * zero is returned unchanged.
     */
    public static int nextContactFleeCivicCeiling(int previousCeiling, boolean directContact, class_2338 civicAnchor, class_2338 villagerPos) {
        int bounded = Math.max(0, Math.min(256, previousCeiling));
        if (bounded > 0 || !directContact || civicAnchor == null || villagerPos == null) {
            return bounded;
        }
        double currentDistance = Math.sqrt(horizontalDistanceSquared(civicAnchor, villagerPos));
        if (currentDistance < 28.0) {
            return 0;
        }
        int currentRequirement = (int) Math.min(256.0, Math.ceil(currentDistance) + CONTACT_FLEE_CIVIC_PADDING);
        return Math.max(fleeCivicRadius(true), currentRequirement);
    }

    public static boolean admissibleRangedScreenFragment(boolean partialFragment,
                                                          boolean preservesCivicPolicy) {
        return partialFragment && preservesCivicPolicy;
    }

    /**
     * With neither contact nor a specific threat, the plain 24 applies. Otherwise the clamped
     * ceiling can only widen the base. A specific threat with ceiling 0 gives 32.
     */
    public static int fleeCivicRadius(boolean threatSpecific, boolean directContact, int contactCeiling) {
        int base = fleeCivicRadius(threatSpecific);
        if (!directContact && !threatSpecific) {
            return base;
        }
        return Math.max(base, Math.max(0, Math.min(256, contactCeiling)));
    }

    public static boolean directMeleeContact(double squaredDistance) {
        return Double.isFinite(squaredDistance)
                && squaredDistance >= 0.0
                && squaredDistance <= 9.0;
    }

    /**
     * The corridor is in use only while a ceiling is latched and the destination lies beyond the
     * normal radius for this threat kind.
     */
    public static boolean routeUsesContactFleeCorridor(int contactCeiling, boolean directContact,
                                                       boolean threatSpecific, class_2338 civicAnchor,
                                                       class_2338 destination) {
        return contactCeiling > 0
                && (directContact || threatSpecific)
                && outsideHorizontalRadius(civicAnchor, destination, fleeCivicRadius(threatSpecific));
    }

    /**
     * Collapse once contact has ended and the threat is no longer specific, while the destination
     * still lies beyond the plain 24-block radius.
     */
    public static boolean shouldCollapseContactFleeRoute(boolean usedContactCorridor, int contactCeiling,
                                                         boolean directContact, boolean threatSpecific,
                                                         class_2338 civicAnchor, class_2338 destination) {
        return usedContactCorridor
                && contactCeiling > 0
                && !directContact
                && !threatSpecific
                && outsideHorizontalRadius(civicAnchor, destination, fleeCivicRadius(threatSpecific));
    }

    /**
     * This updates contactFleeCivicCeiling before computing the radius, so each call can latch the
     * ceiling.
     */
    private int activeFleeCivicRadius(boolean threatSpecific, boolean directContact,
                                      class_2338 civicAnchor, class_2338 villagerPos) {
        contactFleeCivicCeiling = nextContactFleeCivicCeiling(contactFleeCivicCeiling, directContact,
                civicAnchor, villagerPos);
        return fleeCivicRadius(threatSpecific, directContact, contactFleeCivicCeiling);
    }

    /**
     * Example: civicRadius 42 gives min(32, 38) = 32, so the outer leg is used while within 32
     * blocks. civicRadius 26 gives min(32, 22) = 22, raised to 24. A radius of 24 or less never
     * uses the leg.
     */
    public static boolean shouldUsePressedOuterFleeLeg(class_2338 civicAnchor, class_2338 villagerPos, int civicRadius) {
        if (civicAnchor == null || villagerPos == null || civicRadius <= 24) {
            return false;
        }
        int pressedCeiling = fleeCivicRadius(true);
        int turnRadius = Math.max(24, Math.min(pressedCeiling, civicRadius - PRESSED_FLEE_OUTER_TURN_MARGIN));
        return horizontalDistanceSquared(civicAnchor, villagerPos) < (long) turnRadius * turnRadius;
    }

    /**
     * Ties, and a missing anchor, fall back to the packed position, so the choice does not depend
     * on evaluation order.
     */
    static boolean preferHomewardFleeEndpoint(class_2338 civicAnchor, class_2338 candidate, class_2338 current) {
        if (candidate == null) {
            return false;
        }
        if (current == null) {
            return true;
        }
        if (civicAnchor == null) {
            return candidate.method_10063() < current.method_10063();
        }
        long candidateDistance = horizontalDistanceSquared(civicAnchor, candidate);
        long currentDistance = horizontalDistanceSquared(civicAnchor, current);
        return candidateDistance < currentDistance
                || candidateDistance == currentDistance && candidate.method_10063() < current.method_10063();
    }

    /**
     * Missing input counts as increasing distance.
     */
    public static boolean fleeEndpointIncreasesCivicDistance(class_2338 civicAnchor, class_2338 villagerPos, class_2338 endpoint) {
        if (civicAnchor == null || villagerPos == null || endpoint == null) {
            return true;
        }
        long endpointDistance = horizontalDistanceSquared(civicAnchor, endpoint);
        long villagerDistance = horizontalDistanceSquared(civicAnchor, villagerPos);
        return endpointDistance > villagerDistance;
    }

    public static boolean usefulHomewardFleeEndpoint(class_2338 civicAnchor, class_2338 villagerPos, class_2338 endpoint) {
        return civicAnchor != null
                && villagerPos != null
                && endpoint != null
                && villagerPos.method_10262(endpoint) >= 2 * 2
                && horizontalDistanceSquared(civicAnchor, endpoint)
                < horizontalDistanceSquared(civicAnchor, villagerPos);
    }

    /**
     * Every node must stay within the start distance plus the allowance. Starting at 20 with
     * allowance 3, a node may be at most 23 away (squared 529). An empty path fails.
     */
    static boolean fleePathRespectsCivicBoundary(class_2338 civicAnchor, class_2338 villagerPos, class_11 path, double maximumNodeDistance) {
        if (civicAnchor == null || villagerPos == null || path == null || path.method_38() <= 0 || maximumNodeDistance < 0.0) {
            return false;
        }
        double startDistance = Math.sqrt(horizontalDistanceSquared(civicAnchor, villagerPos));
        double permittedDistance = startDistance + maximumNodeDistance;
        double permittedDistanceSquared = permittedDistance * permittedDistance;
        for (int i = 0; i < path.method_38(); i++) {
            if (horizontalDistanceSquared(civicAnchor, path.method_40(i).method_22879()) > permittedDistanceSquared) {
                return false;
            }
        }
        return true;
    }

    /**
     * A node exactly on the radius stays inside the ring. An empty path fails.
     */
    static boolean fleePathStaysWithinCivicRing(class_2338 civicAnchor, class_11 path, int civicRadius) {
        if (civicAnchor == null || path == null || path.method_38() <= 0 || civicRadius < 0) {
            return false;
        }
        for (int index = 0; index < path.method_38(); index++) {
            if (outsideHorizontalRadius(civicAnchor, path.method_40(index).method_22879(), civicRadius)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A civic-bounded search prefers endpoints nearer home. Otherwise the endpoint farther from
     * the target wins.
     */
    static boolean preferEmergencyFleeEndpoint(class_2338 civicAnchor, boolean civicBounded, class_2338 targetPos, class_2338 candidate, class_2338 current) {
        if (candidate == null) {
            return false;
        }
        if (current == null) {
            return true;
        }
        if (civicBounded) {
            return preferHomewardFleeEndpoint(civicAnchor, candidate, current);
        }
        double candidateDistance = candidate.method_10262(targetPos);
        double currentDistance = current.method_10262(targetPos);
        if (candidateDistance != currentDistance) {
            return candidateDistance > currentDistance;
        }
        // Equal separations fall back to the packed block position.
        return candidate.method_10063() < current.method_10063();
    }

    private static long horizontalDistanceSquared(class_2338 first, class_2338 second) {
        long deltaX = (long) first.method_10263() - second.method_10263();
        long deltaZ = (long) first.method_10260() - second.method_10260();
        return deltaX * deltaX + deltaZ * deltaZ;
    }

    static boolean fleePathMaintainsSeparation(
            class_2338 villagerPos, class_2338 targetPos, class_11 plannedPath) {
        if (villagerPos == null || targetPos == null || plannedPath == null || plannedPath.method_38() <= 0) {
            return false;
        }
        for (int i = 0; i < plannedPath.method_38(); i++) {
            if (!fleeNodeMaintainsSeparation(villagerPos, targetPos, plannedPath.method_40(i).method_22879())) {
                return false;
            }
        }
        return true;
    }

    static boolean fleePathMaintainsStandOff(
            class_2338 villagerPos, class_2338 targetPos, class_11 plannedPath, double minimumNodeDistance) {
        if (villagerPos == null
                || targetPos == null
                || plannedPath == null
                || plannedPath.method_38() <= 0
                || minimumNodeDistance < 0.0) {
            return false;
        }
        for (int i = 0; i < plannedPath.method_38(); i++) {
            if (!fleeNodeMaintainsStandOff(
                    villagerPos, targetPos, plannedPath.method_40(i).method_22879(), minimumNodeDistance)) {
                return false;
            }
        }
        return true;
    }

    static boolean fleePathKeepsMinimumDistance(
            class_2338 targetPos, class_11 plannedPath, double minimumNodeDistance) {
        if (targetPos == null
                || plannedPath == null
                || plannedPath.method_38() <= 0
                || minimumNodeDistance < 0.0) {
            return false;
        }
        double minimumDistanceSquared = minimumNodeDistance * minimumNodeDistance;
        for (int i = 0; i < plannedPath.method_38(); i++) {
            if (plannedPath.method_40(i).method_22879().method_10262(targetPos)
                    <= minimumDistanceSquared) {
                return false;
            }
        }
        return true;
    }

    /**
     * Required distance = max(0, min(minimum, current - 1.5)). At 5 blocks with minimum 8 the node
     * needs 3.5. At 1 block it needs 0.
     */
    static boolean fleeNodeMaintainsStandOff(
            class_2338 villagerPos, class_2338 targetPos, class_2338 node, double minimumNodeDistance) {
        if (villagerPos == null || targetPos == null || node == null || minimumNodeDistance < 0.0) {
            return false;
        }
        double currentDistance = Math.sqrt(villagerPos.method_10262(targetPos));
        double requiredDistance = Math.max(
                0.0,
                Math.min(minimumNodeDistance, currentDistance - FLEE_PATH_MAX_SEPARATION_REGRESSION));
        return Math.sqrt(node.method_10262(targetPos)) >= requiredDistance;
    }

    /**
     * At 6 blocks from the threat, a node must stay at least 4.5 away.
     */
    public static boolean fleeNodeMaintainsSeparation(
            class_2338 villagerPos, class_2338 targetPos, class_2338 node) {
        if (villagerPos == null || targetPos == null || node == null) {
            return false;
        }

        // A node may be at most a small margin closer to the threat than the villager is now.
        double currentDistance = Math.sqrt(villagerPos.method_10262(targetPos));
        double nodeDistance = Math.sqrt(node.method_10262(targetPos));
        return nodeDistance + FLEE_PATH_MAX_SEPARATION_REGRESSION >= currentDistance;
    }

    /**
     * Previously failed targets at this position are excluded. With no anchor, the radius check
     * passes, so the unrestricted step is returned when one exists.
     */
    private class_2338 safestCivicFleeScramble(class_2338 here, class_243 threatPosition, class_2338 civicAnchor,
                                               int civicRadius, boolean curveHomeward) {
        Set<class_2338> excluded = failedDirectFleeTargetsAt(here);
        // Outside a homeward curve, an unrestricted step is taken when it stays inside the civic radius.
        if (!curveHomeward) {
            class_2338 step = SurvivalReflexes.safestUnoccupiedDryStepFurtherFrom(
                    villager.method_37908(), here, threatPosition, villager, excluded);
            if (step != null && !outsideHorizontalRadius(civicAnchor, step, civicRadius)) {
                return step;
            }
        }
        if (civicAnchor == null) {
            return null;
        }
        return SurvivalReflexes.safestUnoccupiedDryStepFurtherFromWithinCivicRadius(
                villager.method_37908(), here, threatPosition, civicAnchor, villager, excluded);
    }

    private class_2338 safestCivicFleeSidestep(class_2338 here, class_243 threatPosition, class_2338 civicAnchor,
                                               int civicRadius, boolean curveHomeward) {
        Set<class_2338> excluded = failedDirectFleeTargetsAt(here);
        // Outside a homeward curve, an unrestricted sidestep is taken when it stays inside the civic radius.
        if (!curveHomeward) {
            class_2338 step = SurvivalReflexes.safestUnoccupiedDryStepNotToward(
                    villager.method_37908(), here, threatPosition, villager, excluded);
            if (step != null && !outsideHorizontalRadius(civicAnchor, step, civicRadius)) {
                return step;
            }
        }
        if (civicAnchor == null) {
            return null;
        }
        return SurvivalReflexes.safestUnoccupiedDryStepNotTowardWithinCivicRadius(
                villager.method_37908(), here, threatPosition, civicAnchor, villager, excluded);
    }

    static boolean shouldAttemptPressureSidestep(boolean playerPressuring, boolean strictEscapeFound) {
        return playerPressuring && !strictEscapeFound;
    }

    static boolean shouldRefreshFleeRoute(
            boolean hasDestination,
            boolean reachedDestination,
            boolean navigationIdle,
            long currentTick,
            long retryAfterTick) {
        // Same as below with no direct local step in progress.
        return shouldRefreshFleeRoute(
                hasDestination, reachedDestination, navigationIdle, false, currentTick, retryAfterTick);
    }

    static boolean shouldRefreshFleeRoute(
            boolean hasDestination,
            boolean reachedDestination,
            boolean navigationIdle,
            boolean executingDirectLocalStep,
            long currentTick,
            long retryAfterTick) {
        // Long.MIN_VALUE means no retry is scheduled, so a route is sought at once.
        if (!hasDestination) {
            return retryAfterTick == Long.MIN_VALUE || currentTick >= retryAfterTick;
        }
        // Arrival forces a refresh even during a direct local step.
        if (reachedDestination) {
            return true;
        }
        if (executingDirectLocalStep) {
            return false;
        }
        return navigationIdle && currentTick >= retryAfterTick;
    }

    /**
     * Spreads retries over 1 to 4 ticks per villager. floorMod keeps negative hashes in range:
     * hash -1 gives 3, so 4 ticks.
     */
    static int fleeBudgetRetryDelay(int villagerIdentityHash) {
        int range = FAILED_FLEE_RETRY_MAX_TICKS - FAILED_FLEE_RETRY_MIN_TICKS + 1;
        return FAILED_FLEE_RETRY_MIN_TICKS + Math.floorMod(villagerIdentityHash, range);
    }

    /**
     * NaN or infinite health never gets priority. Health at a quarter or less does.
     */
    public static boolean criticalFlightGetsRouteBudgetPriority(float healthFraction) {
        return Float.isFinite(healthFraction) && healthFraction <= FLIGHT_HUNGER_HEALTH_RATIO;
    }

    public static boolean fleeRouteBudgetPriority(float healthFraction, boolean strongerRangedThreat) {
        return fleeRouteBudgetPriority(healthFraction, strongerRangedThreat, false);
    }

    public static boolean fleeRouteBudgetPriority(
            float healthFraction, boolean strongerRangedThreat, boolean urgentFallHazard) {
        return fleeRouteBudgetPriority(healthFraction, strongerRangedThreat, urgentFallHazard, false);
    }

    public static boolean fleeRouteBudgetPriority(
            float healthFraction,
            boolean strongerRangedThreat,
            boolean urgentFallHazard,
            boolean directContactWounded) {
        return strongerRangedThreat
                || urgentFallHazard
                || directContactWounded
                || criticalFlightGetsRouteBudgetPriority(healthFraction);
    }

    /**
     * Active only while the deadline lies from now to 40 ticks ahead. A past deadline, or one
     * further out, is inactive.
     */
    static boolean directMeleeRoutePriorityActive(long currentTick, long priorityUntilTick) {
        if (priorityUntilTick == Long.MIN_VALUE) {
            return false;
        }
        long remaining = priorityUntilTick - currentTick;
        return remaining >= 0L && remaining <= DIRECT_MELEE_CONTACT_PRIORITY_TICKS;
    }

    /**
     * Contact counts for 40 ticks inclusive. A tick earlier than the hit counts as inactive.
     */
    static boolean recentDirectMeleeContactActive(long currentTick, long lastMeleeHitTick) {
        if (lastMeleeHitTick == Long.MIN_VALUE || currentTick < lastMeleeHitTick) {
            return false;
        }
        return currentTick - lastMeleeHitTick <= RECENT_DIRECT_MELEE_FLEE_PRIORITY_TICKS;
    }

    /**
     * Integer.MIN_VALUE means no floor, so any endpoint, even null, passes.
     */
    public static boolean fleeEndpointRespectsWoundedElevation(class_2338 endpoint, int minimumVerticalTarget) {
        return minimumVerticalTarget == Integer.MIN_VALUE
                || endpoint != null && endpoint.method_10264() >= minimumVerticalTarget;
    }

    public static boolean woundedRouteElevationAllowed(boolean completedShelterCoversThreat,
                                                      boolean suppliedWalkingArcSearched,
                                                      boolean civicWalkingReturn,
                                                      boolean currentThreatPressing,
                                                      boolean respectsWoundedElevation) {
        return completedShelterCoversThreat
                || respectsWoundedElevation
                || !currentThreatPressing && (suppliedWalkingArcSearched || civicWalkingReturn);
    }

    public static boolean woundedStepElevationAllowed(boolean civicReturnContourStep,
                                                      boolean currentThreatPressing,
                                                      boolean respectsWoundedElevation) {
        return respectsWoundedElevation
                || civicReturnContourStep && !currentThreatPressing;
    }

    /**
     * The floor is never above the current height. A descent lowers it with the villager.
     */
    public static int activeWoundedElevationFloor(int rememberedFloor, int currentY) {
        return rememberedFloor == Integer.MIN_VALUE ? Integer.MIN_VALUE : Math.min(rememberedFloor, currentY);
    }

    /**
     * Each hit sets a floor 6 below the current height and keeps the highest one. Existing 60 at
     * height 70 becomes 64.
     */
    public static int recordFleeEpisodeElevationFloor(int existingEpisodeFloor, int currentY) {
        int freshDamageFloor = currentY - MAX_WOUNDED_ELEVATION_RELIEF;
        return existingEpisodeFloor == Integer.MIN_VALUE
                ? freshDamageFloor
                : Math.max(existingEpisodeFloor, freshDamageFloor);
    }

    /**
     * The higher raw floor wins before capping. It stays Integer.MIN_VALUE only when both raw
     * floors are.
     */
    public static int activeFleeElevationFloor(int rawEpisodeFloor, int rawWoundedFloor, int currentY) {
        return activeWoundedElevationFloor(
                Math.max(rawEpisodeFloor, rawWoundedFloor),
                currentY);
    }

    /**
     * Only after 4 failed refreshes, once per episode, for an endpoint exactly one block lower. At
     * height 64 with floors capped to 64 and 62, endpoint 63 is eligible.
     */
    public static boolean oneBlockContourReliefEligible(boolean grounded, int consecutiveFailedRefreshes,
                                                        boolean reliefAlreadyUsed, int currentY,
                                                        class_2338 endpoint, int rawFleeFloor,
                                                        int rawWoundedFloor) {
        if (!grounded
                || consecutiveFailedRefreshes < 4
                || reliefAlreadyUsed
                || endpoint == null
                || rawFleeFloor == Integer.MIN_VALUE
                || endpoint.method_10264() != currentY - ONE_BLOCK_FLEE_CONTOUR_MAX_DROP) {
            return false;
        }

        int fleeFloor = activeWoundedElevationFloor(rawFleeFloor, currentY);
        boolean endpointGainsEpisodeContour = endpoint.method_10264() >= fleeFloor;
        // An endpoint already on the episode floor needs no relief.
        if (endpointGainsEpisodeContour) {
            return false;
        }

        int woundFloor = activeWoundedElevationFloor(rawWoundedFloor, currentY);
        return woundFloor == Integer.MIN_VALUE || endpoint.method_10264() >= woundFloor;
    }

    /**
     * The threat must be at least 6 blocks off (squared 36), and the endpoint must be strictly
     * farther from it beyond the epsilon.
     */
    public static boolean oneBlockRangedWoundContourReliefEligible(
            boolean grounded,
            int consecutiveFailedRefreshes,
            boolean reliefAlreadyUsed,
            boolean rangedFleeThreat,
            boolean surfaceWalkingStepOnly,
            boolean monotoneCivicDistance,
            double currentThreatDistanceSq,
            double endpointThreatDistanceSq,
            int currentY,
            class_2338 endpoint,
            int rawWoundedFloor) {
        if (!grounded
                || consecutiveFailedRefreshes < 4
                || reliefAlreadyUsed
                || !rangedFleeThreat
                || !surfaceWalkingStepOnly
                || !monotoneCivicDistance
                || endpoint == null
                || endpoint.method_10264() != currentY - ONE_BLOCK_FLEE_CONTOUR_MAX_DROP
                || rawWoundedFloor == Integer.MIN_VALUE
                || !Double.isFinite(currentThreatDistanceSq)
                || !Double.isFinite(endpointThreatDistanceSq)
                || currentThreatDistanceSq
                        < ONE_BLOCK_RANGED_WOUND_CONTOUR_MIN_HORIZONTAL_DISTANCE_SQUARED
                || endpointThreatDistanceSq
                        <= currentThreatDistanceSq
                                + ONE_BLOCK_RANGED_WOUND_CONTOUR_EPSILON) {
            return false;
        }

        // Relief only applies to a one-block drop that falls below the active wound floor.
        int woundedFloor = activeWoundedElevationFloor(rawWoundedFloor, currentY);
        return endpoint.method_10264() < woundedFloor;
    }

    /**
     * The first wounded record fixes the floor 2 below the current height. Later calls keep it.
     */
    public static int recordWoundedFlightFloor(int existingFloor, int currentY) {
        int gatedFallFloor = currentY - 2;
        return existingFloor == Integer.MIN_VALUE ? gatedFallFloor : existingFloor;
    }

    /**
     * Every node's field_39 must reach the floor. An empty path fails unless there is no floor.
     */
    public static boolean fleePathRespectsWoundedElevation(class_11 path, int minimumVerticalTarget) {
        if (minimumVerticalTarget == Integer.MIN_VALUE) {
            return true;
        }
        if (path == null || path.method_38() == 0) {
            return false;
        }
        for (int nodeIndex = 0; nodeIndex < path.method_38(); nodeIndex++) {
            if (path.method_40(nodeIndex).field_39 < minimumVerticalTarget) {
                return false;
            }
        }
        return true;
    }

    /**
     * Round-robin start. floorMod wraps negative or stale cursors: cursor 7 over 5 candidates
     * starts at 2.
     */
    static int fleeCandidateBatchStart(int cursor, int candidateCount) {
        if (candidateCount <= 0) {
            return 0;
        }
        return Math.floorMod(cursor, candidateCount);
    }

    /**
     * Starting at 2 and evaluating 4 of 5 candidates, the next cursor is 1. Negative counts
     * advance nothing.
     */
    static int nextFleeCandidateCursor(int start, int evaluated, int candidateCount) {
        if (candidateCount <= 0) {
            return 0;
        }
        return Math.floorMod(start + Math.max(0, evaluated), candidateCount);
    }

    /**
     * At most one surface exit attempt per 80 ticks. The first attempt is always allowed.
     */
    public static boolean shouldAttemptFleeSurfaceExit(long currentTick,
            long lastAttemptTick, float healthFraction, boolean threatPressing) {
        if (lastAttemptTick == Long.MIN_VALUE) {
            return true;
        }
        if (currentTick < lastAttemptTick) {
            // A clock that went backwards permits an attempt.
            return true;
        }
        return currentTick - lastAttemptTick >= FLEE_SURFACE_EXIT_RETRY_TICKS;
    }

    /**
     * Any nonzero exposure severity rejects the prefix.
     */
    public static boolean surfaceExitExposurePrefixIsSafe(
            int maximumExposureSeverity,
            boolean reachesBufferedDryGround) {
        return maximumExposureSeverity == 0 && reachesBufferedDryGround;
    }

    public static boolean shouldPreferContactScrambleBeforeSurfaceExit(
            boolean directMeleeContact, boolean immediateScrambleExists) {
        return directMeleeContact && immediateScrambleExists;
    }

}
