package com.allerel.sapience.villager.brain;
import com.allerel.sapience.villager.combat.CombatSystem;
import com.allerel.sapience.villager.coordination.TaskClaimRegistry;
import com.allerel.sapience.villager.diagnostics.Diagnostics;
import com.allerel.sapience.villager.gathering.GatheringSystem;
import com.allerel.sapience.villager.spatial.RouteSafety;
import com.allerel.sapience.villager.village.VillageManager;

import net.minecraft.class_11;
import net.minecraft.class_1409;
import net.minecraft.class_1646;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_2902;
import net.minecraft.class_3218;
import net.minecraft.class_3481;
import net.minecraft.class_3486;

public class VillagerBrain {
    final class_1646 villager;
    final CombatSystem combatSystem;
    private final GatheringSystem gatheringSystem;
    private String currentState = "idle";

    private class_2338 exposedLedgeStallOrigin;
    private int exposedLedgeStallTicks;
    private long exposedLedgeMovementIntentUntil = Long.MIN_VALUE;
    private class_2338 exposedLedgeRecoveryDestination;
    private class_11 exposedLedgeRecoveryPath;
    private class_2338 exposedLedgeRecoveryProgressOrigin;
    private int exposedLedgeRecoveryStalledTicks;
    private long exposedLedgeRecoveryUntil = Long.MIN_VALUE;
    private class_2338 exposedLedgeRecoverySearchOrigin;
    private int exposedLedgeRecoveryColumnCursor;
    private boolean displacedEscapeCommitted;
    private boolean actuallyEngaged;
    boolean intentionalStillness;
    int eatingTicks;

    /**
     * Watches for a grounded villager with recent movement intent that stays on the
     * same horizontal footprint beside a damaging drop on open natural ground. After
     * 200 stalled ticks it tries to start an exact recovery route to buffered footing.
     */
    private boolean updateExposedLedgeStallWatch(boolean movementIntent) {
        // Returns false when the watch does not claim this tick: off the server world, or while a
        // recovery already owns movement.
        if (!(villager.method_37908() instanceof class_3218 world) || ledgeRecoveryOwnsMovement()) return false;
        long now = world.method_8510();
        boolean sleeping = isAsleepForBehavior();
        boolean combatOrEscape = combatSystem.isInCombat() || hasEscapeCommitment(now);
        boolean concreteMovementIntent = movementIntent
                && !actuallyEngaged
                && !intentionalStillness
                && eatingTicks == 0
                && !sleeping
                && !combatOrEscape;
        if (concreteMovementIntent) exposedLedgeMovementIntentUntil = now + 40L;
        // The lease lasts 40 ticks from the last tick with concrete intent. If set at now = 1000,
        // the deadline is 1040; it is recent through tick 1040 and stale at 1041.
        boolean recentMovementIntent = exposedLedgeMovementIntentIsRecent(
                now, exposedLedgeMovementIntentUntil);
        boolean otherRecovery = combatOrEscape || displacedEscapeCommitted
                || gatheringSystem.isDiggingDown() || gatheringSystem.isBackfilling();
        boolean cheapEligible = cheapExposedLedgeWatchEligibility(recentMovementIntent,
                villager.method_24828(), villager.method_5942().method_6357(), actuallyEngaged,
                intentionalStillness, otherRecovery, sleeping, villager.method_5799(),
                villager.method_5809());
        if (!cheapEligible) {
            exposedLedgeStallOrigin = null;
            exposedLedgeStallTicks = 0;
            // The intent lease survives a failure that is only about ground contact or busy
            // navigation. It is dropped when the villager is engaged, still, sleeping, wet,
            // burning or in another recovery.
            if (!recentMovementIntent || actuallyEngaged || intentionalStillness || otherRecovery || sleeping
                    || villager.method_5799() || villager.method_5809()) {
                exposedLedgeMovementIntentUntil = Long.MIN_VALUE;
            }
            return false;
        }

        class_2338 here = villager.method_24515();
        // Moving one or more blocks horizontally re-anchors the origin and restarts the count. On
        // the first tick the origin is null, so it is set further down.
        boolean horizontalHeadway = exposedLedgeStallOrigin != null
                && horizontalDistanceSquared(exposedLedgeStallOrigin, here) >= 1L;
        if (horizontalHeadway) {
            exposedLedgeStallOrigin = here.method_10062();
            exposedLedgeStallTicks = 0;
            return false;
        }

        boolean bordersDamagingDrop = RouteSafety.bordersDamagingDrop(world, here);
        if (!bordersDamagingDrop) {
            clearExposedLedgeStallWatch();
            return false;
        }
        int openSurfaceY = world.method_8624(
                class_2902.class_2903.field_13203, here.method_10263(), here.method_10260());
        boolean atGradeOpenSurface = Math.abs(here.method_10264() - openSurfaceY) <= 1
                && world.method_8311(here)
                && !VillageManager.getInstance().isInOrUnderStructure(here, 2)
                // Requires a deep natural column beneath the feet.
                && groundedNaturalTerrainSupport(world, here);
        boolean coveredHold = atGradeOpenSurface && isHoldingVerifiedCoveredFleeShelter();
        boolean contactHazard = atGradeOpenSurface && !coveredHold
                && RouteSafety.bordersContactHazard(world, here);
        // onGround, navigationIdle and bordersDamagingDrop are passed as true because the cheap
        // check and the drop test above already required them. A bordering contact hazard goes
        // into the other-recovery slot, so it resets the counter.
        boolean eligible = canAccumulateExposedLedgeStall(recentMovementIntent, true, true,
                true, atGradeOpenSurface, false, false, contactHazard,
                false, false, false, coveredHold);
        // Headway and buffered footing are passed as false because headway has already returned
        // above and the drop test has just passed.
        int nextTicks = nextExposedLedgeStallTicks(exposedLedgeStallTicks,
                eligible, false, false);
        // Returning true even on reset keeps this tick claimed by the watch. A contact hazard or
        // covered hold also drops the intent lease, so counting needs fresh intent.
        if (nextTicks == 0) {
            exposedLedgeStallOrigin = null;
            exposedLedgeStallTicks = 0;
            if (contactHazard || coveredHold) {
                exposedLedgeMovementIntentUntil = Long.MIN_VALUE;
            }
            return true;
        }
        if (exposedLedgeStallOrigin == null) exposedLedgeStallOrigin = here.method_10062();
        exposedLedgeStallTicks = nextTicks;
        // Recovery is attempted only after 200 consecutive stalled ticks at the same footprint,
        // about ten seconds at 20 ticks per second.
        if (exposedLedgeStallTicks < 200) return true;

        // On failure the counter restarts, so the next search waits another 200 ticks. It resumes
        // at the saved column cursor if the villager has not moved.
        if (!beginExposedLedgeRecovery(world, here)) {
            Diagnostics.get().event("EXPOSED_LEDGE_RECOVERY_UNAVAILABLE", villager,
                    "grounded movement intent remained stalled for " + exposedLedgeStallTicks
                            + " ticks, but no exact buffered route was safe");
            clearExposedLedgeStallWatch();
        }
        return true;
    }

    /**
     * Cheap preconditions for watching a ledge stall, checked before any world reads.
     */
    static boolean cheapExposedLedgeWatchEligibility(boolean recentMovementIntent, boolean onGround,
            boolean navigationIdle, boolean engaged, boolean intentionalStillness,
            boolean acuteOrOtherRecovery, boolean sleeping, boolean touchingWater,
            boolean onFire) {
        return recentMovementIntent && onGround && navigationIdle && !engaged
                && !intentionalStillness && !acuteOrOtherRecovery && !sleeping
                && !touchingWater && !onFire;
    }

    /**
     * Full condition under which a stalled tick counts toward ledge recovery.
     */
    static boolean canAccumulateExposedLedgeStall(boolean recentMovementIntent, boolean onGround,
            boolean navigationIdle, boolean bordersDamagingDrop, boolean atGradeOpenSurface, boolean engaged,
            boolean intentionalStillness, boolean acuteOrOtherRecovery, boolean sleeping,
            boolean touchingWater, boolean onFire, boolean coveredHold) {
        return recentMovementIntent && onGround && navigationIdle && bordersDamagingDrop
                && atGradeOpenSurface && !engaged && !intentionalStillness
                && !acuteOrOtherRecovery && !sleeping && !touchingWater && !onFire
                && !coveredHold;
    }

    /**
     * Advances the stall counter by one, capped at 200, or resets it to zero.
     */
    static int nextExposedLedgeStallTicks(int currentTicks, boolean eligible,
            boolean horizontalHeadway, boolean bufferedFooting) {
        if (!eligible || horizontalHeadway || bufferedFooting) return 0;
        // A negative stored count is treated as zero before adding one.
        return Math.min(200, Math.max(0, currentTicks) + 1);
    }

    /**
     * Unset (Long.MIN_VALUE), past, or more than 40 ticks ahead all count as not recent.
     */
    static boolean exposedLedgeMovementIntentIsRecent(long now, long intentUntil) {
        if (intentUntil == Long.MIN_VALUE) return false;
        long remaining = intentUntil - now;
        return remaining >= 0L && remaining <= 40L;
    }

    /**
     * Whether the block state carries one of the natural surface tags.
     */
    static boolean isExposedLedgeNaturalSurface(class_2680 state) {
        if (state == null) return false;
        return exposedLedgeNaturalSurfacePolicy(
                state.method_26164(class_3481.field_29822),
                state.method_26164(class_3481.field_15466),
                state.method_26164(class_3481.field_25806));
    }

    static boolean exposedLedgeNaturalSurfacePolicy(boolean dirt,
            boolean sand, boolean baseStone) {
        return dirt || sand || baseStone;
    }

    /**
     * Natural surface blocks and a few sedimentary blocks count toward the natural
     * column under a ledge.
     */
    static boolean isExposedLedgeNaturalColumnBlock(class_2680 state) {
        boolean sedimentaryBacking = state != null
                && (state.method_27852(class_2246.field_9979)
                || state.method_27852(class_2246.field_10344)
                || state.method_27852(class_2246.field_10255)
                || state.method_27852(class_2246.field_10460));
        return exposedLedgeNaturalColumnPolicy(isExposedLedgeNaturalSurface(state), sedimentaryBacking);
    }

    static boolean exposedLedgeNaturalColumnPolicy(boolean naturalSurface,
            boolean sedimentaryBacking) {
        return naturalSurface || sedimentaryBacking;
    }

    static boolean exposedLedgeNaturalSupportQualifies(boolean naturalSurface,
            int naturalColumnDepth, boolean touchesConstructed) {
        return naturalSurface && naturalColumnDepth >= 8 && !touchesConstructed;
    }

    /**
     * True when the block under the feet is a natural surface backed by a natural
     * column at least eight blocks deep that touches nothing constructed.
     */
    private boolean groundedNaturalTerrainSupport(class_3218 world, class_2338 feet) {
        if (world == null || feet == null) return false;
        class_2338 support = feet.method_10074();
        class_2680 surface = world.method_8320(support);
        int depth = 0;
        boolean touchesConstructed = false;
        // Depth 0 is the block under the feet. The scan stops at the first non-natural block, so
        // only eight natural blocks in a row reach depth 8. Any of them touching constructed
        // blocks disqualifies the column.
        while (depth < 8 && isExposedLedgeNaturalColumnBlock(
                world.method_8320(support.method_10087(depth)))) {
            if (GatheringSystem.touchesConstructed(world, support.method_10087(depth))) {
                touchesConstructed = true;
            }
            ++depth;
        }
        // The top block must itself carry a natural surface tag. The sedimentary blocks qualify
        // only as backing.
        return exposedLedgeNaturalSupportQualifies(isExposedLedgeNaturalSurface(surface),
                depth, touchesConstructed);
    }

    private record ExposedLedgeRecoveryRoute(class_2338 destination, class_11 path) {}

    /**
     * Drops the current task and claims, then starts navigation along the nearest safe
     * recovery route and takes movement ownership for a bounded lease.
     */
    private boolean beginExposedLedgeRecovery(class_3218 world, class_2338 origin) {
        ExposedLedgeRecoveryRoute route = nearestSafeExposedLedgeRecoveryRoute(world, origin);
        if (route == null) return false;

        // The task and claims are dropped and the old route is braked before navigation gets the
        // new path. A stale route therefore cannot run alongside the recovery route.
        gatheringSystem.stopTask();
        TaskClaimRegistry.get().releaseAll(villager.method_5667());
        brakeAbandonedRoute();
        // The route is handed to navigation immediately and must still be the exact safe route once started.
        if (!startExactOwnedNavigationPath(route.path(), route.destination(), 0, 0.58, true)) return false;
        // The path navigation actually holds is read back and validated again from the origin.
        // That object is stored because later ticks compare against it by identity.
        class_11 started = villager.method_5942().method_6345();
        if (started == null || villager.method_5942().method_6357()
                || !safeExactExposedLedgeRecoveryPath(world, origin, route.destination(), started)) {
            brakeAbandonedRoute();
            return false;
        }
        // A non-null destination is what marks the ledge recovery as owning movement.
        exposedLedgeRecoveryDestination = route.destination().method_10062();
        exposedLedgeRecoveryPath = started;
        exposedLedgeRecoveryProgressOrigin = origin.method_10062();
        exposedLedgeRecoveryStalledTicks = 0;
        // Movement ownership is leased for 160 ticks from now.
        exposedLedgeRecoveryUntil = world.method_8510() + 160L;
        currentState = "stepping back from an exposed ledge";
        actuallyEngaged = true;
        clearExposedLedgeStallWatch();
        Diagnostics.get().event("EXPOSED_LEDGE_RECOVERY", villager,
                "sustained grounded stall at " + origin.method_23854()
                        + "; walking exact safe route to " + route.destination().method_23854());
        return true;
    }

    /**
     * Scans columns within radius six in order of distance for a buffered dry landing
     * with a safe exact path. At most twelve paths are probed per call; the column
     * cursor lets the next call resume where this one stopped.
     */
    private ExposedLedgeRecoveryRoute nearestSafeExposedLedgeRecoveryRoute(class_3218 world, class_2338 origin) {
        if (world == null || origin == null) return null;
        class_1409 probe = detachedPathProbe();
        int pathProbes = 0;
        // The 6 * 6 + 6 * 6 = 72 reaches the corner columns. Columns are visited by rising squared
        // distance, then dx, then dz, and columnIndex numbers them in that order from 0 to 167.
        int maximumSquaredDistance = 6 * 6 + 6 * 6;
        int columnBudget = exposedLedgeRecoveryColumnBudget(6);

        // A cursor saved at another footprint is discarded once the villager is a block or more
        // away horizontally.
        if (exposedLedgeRecoverySearchOrigin == null
                || horizontalDistanceSquared(exposedLedgeRecoverySearchOrigin, origin) >= 1L) {
            exposedLedgeRecoveryColumnCursor = 0;
        }
        exposedLedgeRecoverySearchOrigin = origin.method_10062();
        // floorMod maps any stored cursor into [0, 168) for radius six.
        int startColumn = normalizeExposedLedgeRecoveryColumnCursor(exposedLedgeRecoveryColumnCursor, columnBudget);
        // Pass zero scans [cursor, end); pass one covers the remaining
        // [0, cursor) and selects nothing for a zero cursor.
        for (int pass = 0; pass < 2; pass++) {
        // The index restarts each pass so both passes number every column the same way and the
        // cursor split stays consistent.
        int columnIndex = 0;
        for (int distanceSquared = 1; distanceSquared <= maximumSquaredDistance; distanceSquared++) {
            for (int dx = -6; dx <= 6; dx++) {
                for (int dz = -6; dz <= 6; dz++) {
                    if (dx * dx + dz * dz != distanceSquared) continue;
                    int thisColumn = columnIndex++;
                    boolean belongsToPass = pass == 0 ? thisColumn >= startColumn : thisColumn < startColumn;
                    if (!belongsToPass) continue;
                    class_2338 column = origin.method_10069(dx, 0, dz);
                    class_2338 destination = SurvivalReflexes.nearestBufferedSurfaceDryLandingNear(
                            world, column, 0);
                    if (destination == null) continue;
                    // The probe budget is charged only for columns that yield a landing. The
                    // unprobed column's index is saved so the next call resumes there instead of
                    // re-probing the nearest twelve.
                    if (pathProbes >= 12) {
                        exposedLedgeRecoveryColumnCursor = thisColumn;
                        return null;
                    }
                    pathProbes++;
                    class_11 path = probe.method_6348(destination, 0);
                    // Success resets the cursor and origin so the next search starts from the
                    // nearest column.
                    if (safeExactExposedLedgeRecoveryPath(world, origin, destination, path)) {
                        exposedLedgeRecoveryColumnCursor = 0;
                        exposedLedgeRecoverySearchOrigin = null;
                        return new ExposedLedgeRecoveryRoute(destination.method_10062(), path);
                    }
                }
            }
        }
    }
        // A full sweep with no safe route restarts the next search at the nearest column.
        exposedLedgeRecoveryColumnCursor = 0;
        return null;
    }

    /** Number of columns within the given radius around the origin, excluding the origin itself. */
    static int exposedLedgeRecoveryColumnBudget(int radius) {
        int bounded = Math.max(0, radius);
        int side = bounded * 2 + 1;
        return side * side - 1;
    }

    /**
     * A zero budget always yields cursor 0.
     */
    static int normalizeExposedLedgeRecoveryColumnCursor(int cursor, int columnBudget) {
        return columnBudget <= 0 ? 0 : Math.floorMod(cursor, columnBudget);
    }

    private boolean safeExactExposedLedgeRecoveryPath(class_3218 world, class_2338 origin,
            class_2338 destination, class_11 path) {
        if (world == null || origin == null || destination == null || path == null
                || path.method_38() == 0 || !path.method_21655()) return false;
        // Both the path target and its last node must equal the destination, which rejects paths
        // that stop short of it.
        class_2338 endpoint = path.method_40(path.method_38() - 1).method_22879();
        return destination.equals(path.method_48())
                && destination.equals(endpoint)
                && RouteSafety.isSafeReachable(world, path)
                && !RouteSafety.crossesDeepWater(world, path)
                && !RouteSafety.entersOrEndsInWater(world, path)
                && !RouteSafety.entersOrBordersDeepWater(world, path)
                && !RouteSafety.containsDamagingDrop(path)
                && !RouteSafety.entersOrBordersDamagingDrop(world, path)
                && !RouteSafety.entersOrBordersContactHazard(world, path)
                && !RouteSafety.entersUnstableCanopy(world, path)
                && !RouteSafety.entersDeepSubsurface(world, path, 6)
                && surfaceExitClearsDropExposurePromptly(origin, path)
                && exposedLedgeRecoveryDescentIsBounded(origin, path);
    }

    /**
     * Accepts a path from the live feet whose descent is at most one block per step,
     * or two for the first displacement, and which moves at least once. Repeated
     * nodes are skipped.
     */
    public static boolean exposedLedgeRecoveryDescentIsBounded(class_2338 liveFeet, class_11 path) {
        if (liveFeet == null || path == null || path.method_38() == 0) return false;
        // Only nodes from the path's current index onward are walked, starting from the live feet.
        // The index is clamped into the path.
        int first = Math.max(0, Math.min(path.method_39(), path.method_38() - 1));
        class_2338 previous = liveFeet;
        boolean firstDisplacement = true;
        for (int i = first; i < path.method_38(); ++i) {
            class_2338 node = path.method_40(i).method_22879();
            if (node.equals(previous)) continue;
            int drop = previous.method_10264() - node.method_10264();
            int allowed = firstDisplacement ? 2 : 1;
            // With feet at y = 64, a first node at 62 (drop 2) passes, but a later node dropping
            // from 62 to 60 fails. Climbs give a negative drop and always pass.
            if (drop > 1 && drop > allowed) return false;
            previous = node;
            firstDisplacement = false;
        }
        // A path whose nodes all equal the feet never moves and is rejected.
        return !firstDisplacement;
    }

    /**
     * Keeps an active ledge recovery going while its lease, exact route, live safety
     * and progress all hold. It is revoked when acute bodily recovery must take over,
     * and cleared on arrival, stall, invalid route or lease expiry.
     */
    private boolean maintainExposedLedgeRecovery(long now) {
        if (!ledgeRecoveryOwnsMovement()) return false;
        boolean combatOrEscape = combatSystem.isInCombat() || hasEscapeCommitment(now);
        boolean eating = eatingTicks > 0;
        boolean sleeping = isAsleepForBehavior();
        boolean touchingWater = villager.method_5799();
        boolean onFire = villager.method_5809();
        boolean displacedRecovery = displacedEscapeCommitted;
        boolean insideWall = villager.method_5757();
        // Being within two blocks of the world's minimum height counts as an acute reason to
        // yield.
        boolean belowVoidFloor = villager.method_37908() != null
                && villager.method_23318() < villager.method_37908().method_31607() + 2;
        boolean cheapAcute = combatOrEscape || eating || sleeping || touchingWater || onFire
                || displacedRecovery || insideWall || belowVoidFloor;
        // The contact hazard check is only made when no cheaper reason already applies.
        boolean contactHazard = !cheapAcute && RouteSafety.bordersContactHazard(
                villager.method_37908(), villager.method_24515());
        if (exposedLedgeRecoveryMustYield(combatOrEscape, eating, sleeping, touchingWater,
                onFire, displacedRecovery, insideWall, belowVoidFloor, contactHazard)) {
            // Leave navigation running when an installed acute route already owns it.
            boolean preserveInstalledAcuteMovement = preserveInstalledAcuteMovementOnLedgeYield(
                    combatOrEscape, installedAcuteRouteOwnsMovement(now));
            revokeExposedLedgeRecovery("acute bodily recovery took movement ownership",
                    !preserveInstalledAcuteMovement);
            return false;
        }
        // The lease is checked from both sides. Negative means expired, and more than 160 ticks
        // left means the stored deadline cannot come from the lease set at start. An unset
        // Long.MIN_VALUE deadline wraps to a large positive remainder and so also ends the
        // recovery.
        long remaining = exposedLedgeRecoveryUntil - now;
        if (remaining < 0L || remaining > 160L) {
            Diagnostics.get().event("EXPOSED_LEDGE_RECOVERY_STALLED", villager,
                    "bounded route lease expired before buffered arrival");
            clearExposedLedgeRecovery(true);
            return false;
        }
        class_2338 here = villager.method_24515();
        boolean bufferedFooting = villager.method_37908() != null
                && !RouteSafety.bordersDamagingDrop(villager.method_37908(), here)
                && !RouteSafety.bordersDeepWater(villager.method_37908(), here);
        // Arrival needs ground contact, the exact destination block, and footing bordering neither
        // a drop nor deep water.
        if (villager.method_24828() && bufferedFooting
                && here.equals(exposedLedgeRecoveryDestination)) {
            Diagnostics.get().event("EXPOSED_LEDGE_RECOVERY_ARRIVAL", villager,
                    "reached buffered surface landing " + exposedLedgeRecoveryDestination.method_23854());
            clearExposedLedgeRecovery(true);
            return false;
        }
        class_11 activePath = villager.method_5942().method_6345();
        // This compares object identity, so any newly installed navigation path ends the recovery,
        // even one with the same nodes.
        if (activePath != exposedLedgeRecoveryPath
                || !liveExposedLedgeRecoveryPathStillSafe(villager.method_37908(), here,
                exposedLedgeRecoveryDestination, activePath, villager.method_5942().method_6357())) {
            Diagnostics.get().event("EXPOSED_LEDGE_RECOVERY_ROUTE_INVALID", villager,
                    "live navigation no longer exactly owns a safe route to "
                            + exposedLedgeRecoveryDestination.method_23854());
            clearExposedLedgeRecovery(true);
            return false;
        }
        // Airborne ticks neither count as a stall nor move the progress origin.
        if (!villager.method_24828()) return true;
        if (exposedLedgeRecoveryProgressOrigin != null
                && horizontalDistanceSquared(exposedLedgeRecoveryProgressOrigin, here) < 1L) {
            exposedLedgeRecoveryStalledTicks++;
        } else {
            exposedLedgeRecoveryProgressOrigin = here.method_10062();
            exposedLedgeRecoveryStalledTicks = 0;
        }
        // 40 grounded ticks without a block of horizontal progress count as a stall.
        if (exposedLedgeRecoveryStalledTicks >= 40) {
            Diagnostics.get().event("EXPOSED_LEDGE_RECOVERY_STALLED", villager,
                    "exact route made no horizontal headway for "
                            + exposedLedgeRecoveryStalledTicks + " ticks");
            clearExposedLedgeRecovery(true);
            return false;
        }
        // Stillness is cleared on every ticked step so the recovery walk is not treated as
        // intentional standing.
        intentionalStillness = false;
        currentState = "stepping back from an exposed ledge";
        actuallyEngaged = true;
        return true;
    }

    private boolean liveExposedLedgeRecoveryPathStillSafe(class_1937 world,
            class_2338 liveFeet, class_2338 exactDestination, class_11 path, boolean navigationIdle) {
        if (!(world instanceof class_3218 serverWorld) || liveFeet == null
                || exactDestination == null || navigationIdle || path == null || path.method_38() == 0) {
            return false;
        }
        int current = path.method_39();
        if (!exposedLedgePathCursorCanContinue(current, path.method_38(), false)
                || !exactDestination.equals(path.method_48())
                || !exactDestination.equals(path.method_40(path.method_38() - 1).method_22879())) {
            return false;
        }
        // Check the node navigation is heading to next.
        if (!liveExposedLedgeCurrentNodeIsSafe(serverWorld, liveFeet, path, current)) return false;
        // Then revalidate the whole route from the live feet.
        return safeExactExposedLedgeRecoveryPath(serverWorld, liveFeet, exactDestination, path);
    }

    /**
     * Checks the path's current node for water, bordering hazards, unstable canopy
     * footing and excessive depth below the surface.
     */
    private boolean liveExposedLedgeCurrentNodeIsSafe(class_3218 world, class_2338 liveFeet,
            class_11 path, int current) {
        class_2338 node = path.method_40(current).method_22879();
        // The node the villager already stands on is accepted without rechecking it.
        if (node.equals(liveFeet)) return true;
        if (world.method_8316(node).method_15767(class_3486.field_15517)
                || RouteSafety.bordersDeepWater(world, node)
                || RouteSafety.bordersDamagingDrop(world, node)
                || RouteSafety.bordersContactHazard(world, node)
                || exposedLedgeUnstableCanopyFooting(world, node)) {
            return false;
        }
        int liveSurface = world.method_8624(class_2902.class_2903.field_13203,
                liveFeet.method_10263(), liveFeet.method_10260());
        // The allowed depth is at least six, or the villager's current depth if larger. With the
        // surface at 70 and feet at 60, nodes may sit up to ten below their own surface.
        int baselineDepth = Math.max(6,
                liveSurface - liveFeet.method_10264());
        int nodeSurface = world.method_8624(class_2902.class_2903.field_13203,
                node.method_10263(), node.method_10260());
        return !RouteSafety.exceedsSubsurfaceBaseline(node.method_10264(), nodeSurface, baselineDepth);
    }

    /** True when the support is canopy material, or a trunk block touching canopy material. */
    private static boolean exposedLedgeUnstableCanopyFooting(class_1937 world, class_2338 feet) {
        class_2338 support = feet.method_10074();
        class_2680 footing = world.method_8320(support);
        if (footing.method_26164(class_3481.field_15503)) return true;
        if (!footing.method_26164(class_3481.field_15475)) return false;
        // A trunk counts as unstable only when canopy touches it on any of the six sides.
        for (class_2350 direction : class_2350.values()) {
            if (world.method_8320(support.method_10093(direction)).method_26164(class_3481.field_15503)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The route can continue on exact buffered arrival, or while the cursor points
     * inside a non-empty path.
     */
    static boolean exposedLedgePathCursorCanContinue(int currentNodeIndex, int pathLength, boolean exactBufferedArrival) {
        // && binds tighter than ||, so exact buffered arrival alone allows the route to continue.
        return exactBufferedArrival || pathLength > 0
                && currentNodeIndex >= 0
                && currentNodeIndex < pathLength;
    }

    private boolean ledgeRecoveryOwnsMovement() {
        return exposedLedgeRecoveryDestination != null;
    }

}
