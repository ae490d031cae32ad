package com.allerel.sapience.villager.brain;
import com.allerel.sapience.mixin.EntityNavigationAccessor;
import com.allerel.sapience.villager.goals.Goal;
import com.allerel.sapience.villager.spatial.RouteSafety;
import java.util.Objects;

import net.minecraft.class_11;
import net.minecraft.class_14;
import net.minecraft.class_1408;
import net.minecraft.class_1409;
import net.minecraft.class_1646;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_8;

public class VillagerBrain {
    final class_1646 villager;
    private class_2338 fleeDestination;
    private class_11 fleeNavigationPath;
    private class_2338 committedFleeDirectStepTarget;
    private class_2338 deferredFleeDirectStepTarget;
    /**
     * Long.MIN_VALUE marks each deadline field as unset; readers test for it before any
     * arithmetic.
     */
    private long deferredFleeDirectStepUntil = Long.MIN_VALUE;
    private boolean fleeDestinationSheltered;
    private boolean fleeDestinationNaturalRefuge;
    private boolean fleeDestinationRangedScreened;
    private boolean fleeDestinationDirectStep;
    private long fleeRepathAfter = Long.MIN_VALUE;
    private int fleeCandidateCursor;
    private boolean fleeDestinationSurfaceExit;
    private boolean fleeDestinationContactCorridor;
    private long fleeSurfaceExitCommitUntil = Long.MIN_VALUE;
    private boolean surfaceExitReplanAfterLanding;
    private class_2338 fleeProgressDestination;
    private double fleeProgressBestDistanceSq = Double.MAX_VALUE;
    private int fleeProgressBestPathNode = -1;
    private int fleeProgressStalledTicks;
    private class_2338 shelteredDoorHandoffDoor;
    private class_2338 shelteredDoorHandoffTarget;
    private long shelteredDoorTopologyGraceUntil = Long.MIN_VALUE;
    private int fleeNoRouteRefreshes;

    /**
     * A recent departure from a surface is remembered only briefly: up to 80 ticks after
     * the recorded surface-exit tick.
     */
    public static boolean recentSurfaceExitCanCauseFall(long now, long lastSurfaceExitTick) {
        // Long.MIN_VALUE means no exit was recorded. It is checked first because subtracting it
        // from now would wrap.
        if (lastSurfaceExitTick == Long.MIN_VALUE) return false;
        long ageTicks = now - lastSurfaceExitTick;
        // With now 1000, an exit at 950 (age 50) counts and one at 919 (age 81) does not. An exit
        // tick after now gives a negative age and is rejected.
        return ageTicks >= 0L && ageTicks <= 80L;
    }

    /**
     * True when no path node lies below the live feet and no node descends from the one
     * before it.
     */
    static boolean surfaceExitPathPreservesOriginElevation(class_2338 liveFeet, class_11 path) {
        if (liveFeet == null || path == null || path.method_38() == 0) return false;
        int floorIndex = liveFeet.method_10264();
        for (int i = 0; i < path.method_38(); i++) {
            int nodeFloor = path.method_40(i).field_39;
            // floorIndex never falls, so every node must be at or above both the feet and the node
            // before it. Floors 64,65,65 pass; 64,65,64 fail at the third node, even though it is
            // back at the starting level.
            if (nodeFloor < liveFeet.method_10264() || nodeFloor < floorIndex) return false;
            floorIndex = nodeFloor;
        }
        return true;
    }

    /**
     * Accepts a surface-exit path only if it never descends and, when the villager starts beside a
     * damaging drop, the first distinct nodes from the current one reach ground away from the drop
     * within the allowed exposed prefix.
     */
    private boolean surfaceExitClearsDropExposurePromptly(class_2338 liveFeet, class_11 path) {
        if (liveFeet == null || path == null || path.method_38() == 0) return false;

        if (!surfaceExitPathPreservesOriginElevation(liveFeet, path)) return false;

        class_1937 world = villager.method_37908();
        // Without a damaging drop beside the start, the elevation check alone decides.
        if (!RouteSafety.bordersDamagingDrop(world, liveFeet)) return true;
        // Clamped into the path's range, so an index past the end still reads the last node.
        int current = Math.max(0, Math.min(path.method_39(), path.method_38() - 1));
        class_2338 prior = liveFeet;
        int exposedProgressNodes = 0;
        boolean reachedBufferedGround = false;
        for (int i = current; i < path.method_38(); i++) {
            class_2338 landing = path.method_40(i).method_22879();
            // Several nodes in the same block count as one step. Only a move into a new block adds
            // to the exposed count.
            if (landing.equals(prior)) continue;
            prior = landing;
            if (!RouteSafety.bordersDamagingDrop(world, landing)) {
                reachedBufferedGround = true;
                break;
            }
            // Counting stops once a second distinct node is still beside the drop, so the exposure
            // count passed on is at most 2.
            if (++exposedProgressNodes > 1) break;
        }
        return surfaceExitExposurePrefixIsSafe(exposedProgressNodes, reachedBufferedGround);
    }

    /**
     * Picks the path node to hand movement to. The current node is used while it is adjacent to the
     * live feet and not yet reached; once the feet stand in it, the next distinct node is used if it
     * is adjacent. Returns -1 when the villager is off-route and the caller has to repair it.
     */
    public static int surfaceExitHandoffNodeIndex(class_2338 liveFeet, class_243 livePosition,
                                                  double entityWidth, class_11 path) {
        if (liveFeet == null || livePosition == null || !Double.isFinite(entityWidth)
                || entityWidth <= 0.0 || path == null || path.method_38() == 0) return -1;

        int current = Math.max(0, Math.min(path.method_39(), path.method_38() - 1));
        class_2338 currentNode = path.method_40(current).method_22879();
        if (!surfaceExitNodeIsAdjacent(liveFeet, currentNode)) return -1;

        // Advance by at most one adjacent block past the node that contains the feet.
        if (currentNode.equals(liveFeet) && surfaceExitNodeReached(livePosition, currentNode, entityWidth)) {
            for (int i = current + 1; i < path.method_38(); i++) {
                class_2338 candidate = path.method_40(i).method_22879();
                if (candidate.equals(liveFeet)) continue;
                // Only the first node outside the feet block is considered. If it is not adjacent,
                // the result is -1 and no later node is tried.
                return surfaceExitNodeIsAdjacent(liveFeet, candidate) ? i : -1;
            }
            // Every remaining node is in the feet block, so no next node exists.
            return -1;
        }
        return current;
    }

    private static boolean surfaceExitNodeReached(class_243 livePosition, class_2338 node, double entityWidth) {
        // Horizontal tolerance depends on the entity width; vertical tolerance is under one block.
        double reach = entityWidth > 0.75 ? entityWidth / 2.0 : 0.75 - entityWidth / 2.0;
        return Math.abs(livePosition.field_1352 - (node.method_10263() + 0.5)) < reach
                && Math.abs(livePosition.field_1350 - (node.method_10260() + 0.5)) < reach
                && Math.abs(livePosition.field_1351 - node.method_10264()) < 1.0;
    }

    /** True when the node lies within one block of the feet on every axis. */
    private static boolean surfaceExitNodeIsAdjacent(class_2338 liveFeet, class_2338 node) {
        return Math.abs(node.method_10263() - liveFeet.method_10263()) <= 1
                && Math.abs(node.method_10264() - liveFeet.method_10264()) <= 1
                && Math.abs(node.method_10260() - liveFeet.method_10260()) <= 1;
    }

    /**
     * Candidate searches must use the same entity-relative capability as the live owner, so the
     * detached navigator copies the live node settings and range multiplier.
     */
    private class_1409 detachedPathProbe() {
        class_1409 probe = new class_1409(villager, villager.method_37908());
        class_1408 live = villager.method_5942();
        class_8 liveNodes = live.method_6342();
        probe.method_6363(liveNodes.method_24());
        probe.method_35139(liveNodes.method_23());
        probe.method_6354(liveNodes.method_22());
        probe.method_46645(liveNodes.method_46738());
        // The range multiplier is read through the accessor because the other settings are copied
        // from the live node settings.
        probe.method_23964(((EntityNavigationAccessor) live).sapiencelv$getRangeMultiplier());
        return probe;
    }

    private boolean exactSafePathTo(class_2338 target, class_11 path) {
        // Null and empty checks come first, so the later calls never see a null path or target.
        return target != null && path != null && path.method_38() != 0
                && target.equals(path.method_48()) && path.method_21655()
                && RouteSafety.isSafeReachable(villager.method_37908(), path)
                && path.method_40(path.method_38() - 1).method_22879().equals(target);
    }

    /**
     * Stores the target and completion distance on the navigator beside the owned path and resets
     * its node timeout.
     */
    private void bindNavigationRouteMetadata(class_2338 target, int completionDistance) {
        EntityNavigationAccessor navigation = (EntityNavigationAccessor) villager.method_5942();
        navigation.sapiencelv$setCurrentTarget(target == null ? null : target.method_10062());
        // A negative completion distance is stored as 0.
        navigation.sapiencelv$setCurrentDistance(Math.max(0, completionDistance));
        navigation.sapiencelv$resetNodeTimeout();
    }

    private void clearNavigationRouteMetadata() {
        bindNavigationRouteMetadata(null, 0);
    }

    /** Completion distance currently recorded on the navigator. */
    private int currentNavigationCompletionDistance() {
        return ((EntityNavigationAccessor) villager.method_5942()).sapiencelv$getCurrentDistance();
    }

    /**
     * Starts the path on the live navigator and keeps it only if the navigator retains it with the
     * requested target; optionally hands movement to the adjacent node at once. On any failure the
     * navigation is stopped and its metadata cleared.
     */
    private boolean startOwnedNavigationPath(class_11 path, class_2338 requestedTarget, int completionDistance,
                                             double speed, boolean handoffNow) {
        // These early returns leave the live navigator and its metadata untouched.
        if (path == null || requestedTarget == null || path.method_48() == null
                || !requestedTarget.equals(path.method_48())) return false;

        class_11 prior = villager.method_5942().method_6345();
        // method_41 is the same match used below to judge retention. A different prior path that
        // matches but has another target or method_21655 flag is stopped first, so retention is
        // judged against the new path and not the old one.
        if (prior != null && prior != path && prior.method_41(path)
                && (!Objects.equals(prior.method_48(), path.method_48()) || prior.method_21655() != path.method_21655())) {
            villager.method_5942().method_6340();
        }
        if (!villager.method_5942().method_6334(path, speed)) {
            villager.method_5942().method_6340();
            clearNavigationRouteMetadata();
            return false;
        }
        class_11 activePath = villager.method_5942().method_6345();
        // The navigator may refuse the path or hold another. Only the same object, or one
        // method_41 matches, counts as retained, and only while method_6357 is false.
        boolean retained = activePath != null && !villager.method_5942().method_6357()
                && (activePath == path || activePath.method_41(path));
        if (!retained) {
            villager.method_5942().method_6340();
            clearNavigationRouteMetadata();
            return false;
        }
        // Retention can pass through an equivalent path object, so the target is checked again on
        // the path actually active.
        if (!requestedTarget.equals(activePath.method_48())) {
            villager.method_5942().method_6340();
            clearNavigationRouteMetadata();
            return false;
        }

        // Metadata is bound only after retention and target checks pass, so every failed start
        // leaves it cleared.
        bindNavigationRouteMetadata(activePath.method_48(), completionDistance);
        // A failed handoff undoes the whole start rather than leaving a path without seeded
        // movement.
        if (handoffNow && !seedAdjacentNavigationNode(activePath, speed)) {
            villager.method_5942().method_6340();
            clearNavigationRouteMetadata();
            return false;
        }
        return true;
    }

    /** Like startOwnedNavigationPath, but also requires a safe path ending exactly at its target. */
    private boolean startExactOwnedNavigationPath(class_11 path, class_2338 requestedTarget, int completionDistance,
                                                  double speed, boolean handoffNow) {
        // The inner start runs without handoff so movement is seeded only after the exactness
        // check passes, never toward a path about to be dropped.
        if (!startOwnedNavigationPath(path, requestedTarget, completionDistance, speed, false)) return false;
        class_11 activePath = villager.method_5942().method_6345();
        if (!exactSafePathTo(requestedTarget, activePath)
                || (handoffNow && !seedAdjacentNavigationNode(activePath, speed))) {
            villager.method_5942().method_6340();
            clearNavigationRouteMetadata();
            return false;
        }
        return true;
    }

    private boolean seedAdjacentNavigationNode(class_11 activePath, double speed) {
        int handoffNode = surfaceExitHandoffNodeIndex(
                villager.method_24515(), villager.method_19538(), villager.method_17681(), activePath);
        if (handoffNode < 0) return false;
        // The handoff index is applied to the path before the move control is seeded from it.
        activePath.method_42(handoffNode);
        return seedCurrentNavigationNode(activePath, speed);
    }

    /**
     * Points the move control at the path's current node, taking the floor height of the node's
     * block unless the block below it is air.
     */
    private boolean seedCurrentNavigationNode(class_11 activePath, double speed) {
        if (activePath == null || activePath.method_38() == 0 || activePath.method_46()) return false;
        int node = Math.max(0, Math.min(activePath.method_39(), activePath.method_38() - 1));
        class_243 target = activePath.method_47(villager, node);
        class_2338 targetBlock = class_2338.method_49638(target);
        double targetY = villager.method_37908().method_8320(targetBlock.method_10074()).method_26215()
                ? target.field_1351
                : class_14.method_60(villager.method_37908(), targetBlock);
        villager.method_5962().method_6239(target.field_1352, targetY, target.field_1350, speed);
        return true;
    }

    /** Drops any navigation path and moves straight toward the target block's center. */
    private void commandDirectFleeStep(class_2338 target, double speed) {
        // A direct step owns no path, so the navigator, its metadata and fleeNavigationPath are
        // all cleared first.
        villager.method_5942().method_6340();
        clearNavigationRouteMetadata();
        fleeNavigationPath = null;
        // Block (10, 64, -3) is approached at (10.5, 64, -2.5), the center of its floor.
        villager.method_5962().method_6239(target.method_10263() + 0.5, target.method_10264(),
                target.method_10260() + 0.5, speed);
    }

    /**
     * Keeps or restarts the prior flee path, or re-issues the prior direct step while it has not
     * been reached. Returns false when neither movement could be kept.
     */
    private boolean retainOrRestorePriorFleeMovement(class_11 priorPath, class_2338 priorDirectStep,
                                                     class_2338 priorNavigationTarget,
                                                     int priorCompletionDistance, double speed) {
        // A prior path takes precedence; when one is given, the prior direct step is not
        // considered.
        if (priorPath != null) {
            class_11 active = villager.method_5942().method_6345();
            if (active == null || villager.method_5942().method_6357()
                    || (active != priorPath && !active.method_41(priorPath))) {
                // Without a recorded navigator target, the path's own target is requested.
                class_2338 target = priorNavigationTarget != null
                        ? priorNavigationTarget : priorPath.method_48();
                if (!startOwnedNavigationPath(priorPath, target, priorCompletionDistance, speed, false)) return false;
                active = villager.method_5942().method_6345();
            }
            boolean retained = active != null && !villager.method_5942().method_6357()
                    && (active == priorPath || active.method_41(priorPath));
            // A seeding failure also counts as not retained. fleeNavigationPath changes only on
            // success.
            if (retained && seedCurrentNavigationNode(active, speed)) {
                fleeNavigationPath = active;
            } else {
                retained = false;
            }
            return retained;
        }
        // A direct step already reached is not re-issued.
        if (priorDirectStep == null
                || hasReachedFleeDestination(villager.method_24515(), priorDirectStep, false, true)) return false;
        commandDirectFleeStep(priorDirectStep, speed);
        committedFleeDirectStepTarget = priorDirectStep;
        return true;
    }

    /**
     * Stops the abandoned route and horizontal velocity, then starts the path with an immediate
     * handoff to the adjacent node.
     */
    private boolean startSurfaceExitPath(class_11 path, class_2338 requestedTarget, int completionDistance,
                                         double speed) {
        brakeAbandonedRoute();
        // Horizontal velocity is zeroed and vertical kept, so the abandoned route's sideways
        // momentum ends while a fall or jump continues.
        class_243 velocity = villager.method_18798();
        villager.method_18800(0.0, velocity.field_1351, 0.0);
        return startOwnedNavigationPath(path, requestedTarget, completionDistance, speed, true);
    }

    /** Same as startSurfaceExitPath, but requires a safe path ending exactly at the target. */
    private boolean startExactSurfaceExitPath(class_11 path, class_2338 requestedTarget, int completionDistance,
                                              double speed) {
        brakeAbandonedRoute();
        class_243 velocity = villager.method_18798();
        villager.method_18800(0.0, velocity.field_1351, 0.0);
        return startExactOwnedNavigationPath(path, requestedTarget, completionDistance, speed, true);
    }

    /** From four failed refreshes on, a terrain escape is tried on every even count. */
    public static boolean shouldAttemptNoRouteTerrainEscape(int failedRefreshes) {
        // 4, 6 and 8 attempt; 2, 5 and 7 do not.
        return failedRefreshes >= 4 && (failedRefreshes & 1) == 0;
    }

    /** Increments a failure count, treating negatives as zero and saturating at Integer.MAX_VALUE. */
    public static int nextFleeRouteFailureCount(int current) {
        // Checked before adding so the count cannot wrap negative. A negative input such as -3
        // yields 1.
        if (current >= Integer.MAX_VALUE) return Integer.MAX_VALUE;
        return Math.max(0, current) + 1;
    }

    /** Counts a failure only when a terrain attempt was made. */
    static int fleeFailuresAfterTerrainAttempt(int current, boolean attempted) {
        return attempted ? nextFleeRouteFailureCount(current) : current;
    }

    public static boolean shouldCountRejectedFleePathHandoff(boolean transactionalReplan,
                                                             boolean preparedTerrainPath) {
        // Only an ordinary handoff rejection is counted, never one from a transactional replan or
        // a prepared terrain path.
        return !transactionalReplan && !preparedTerrainPath;
    }

    public static boolean shouldAttemptGroundedNoRouteTerrainEscape(boolean onGround, int failedRefreshes) {
        return onGround && shouldAttemptNoRouteTerrainEscape(failedRefreshes);
    }

    /**
     * An urgent melee corner may try a terrain escape after the first failed refresh; otherwise the
     * ordinary schedule applies. Never while off the ground.
     */
    public static boolean shouldAttemptGroundedNoRouteTerrainEscape(
            boolean onGround, int failedRefreshes, boolean urgentMeleeCorner) {
        if (!onGround) return false;
        // With an urgent corner, counts 1, 4, 6 and so on attempt; 2, 3 and 5 do not.
        return (urgentMeleeCorner && failedRefreshes == 1)
                || shouldAttemptNoRouteTerrainEscape(failedRefreshes);
    }

    /**
     * A surface exit continues only after its prior endpoint was reached while the villager is
     * still below the remembered wound floor.
     */
    public static boolean shouldContinueFleeSurfaceExit(boolean priorRouteWasSurfaceExit,
                                                        boolean reachedPriorEndpoint,
                                                        int currentY, int rememberedWoundFloor) {
        // Integer.MIN_VALUE marks that no wound floor is remembered.
        return priorRouteWasSurfaceExit && reachedPriorEndpoint
                && rememberedWoundFloor != Integer.MIN_VALUE
                && currentY < rememberedWoundFloor;
    }

    /**
     * A surface-exit commitment is honored only while route progress is live and its deadline lies
     * between now and 80 ticks ahead.
     */
    public static boolean shouldHonorProgressingSurfaceExit(boolean surfaceExit,
                                                            boolean routeProgressProofLive,
                                                            long now,
                                                            long commitUntil) {
        // An unset deadline, or no live progress, never honors the commitment.
        if (!surfaceExit || !routeProgressProofLive || commitUntil == Long.MIN_VALUE) return false;
        long remaining = commitUntil - now;
        // commitUntil = now + 80 is honored; now + 81 and any deadline already past are not.
        return remaining >= 0L && remaining <= 80L;
    }

    static boolean fleeRouteMadeProgress(
            double currentDistanceSq,
            double bestDistanceSq,
            int currentPathNode,
            int bestPathNode) {
        return fleeRouteMadeProgress(currentDistanceSq, bestDistanceSq, currentPathNode, bestPathNode, false);
    }

    /**
     * A path route progresses by getting closer to the destination or advancing its path node.
     * A direct move order has no path node, so only approach to the step target counts.
     */
    static boolean fleeRouteMadeProgress(
            double currentDistanceSq,
            double bestDistanceSq,
            int currentPathNode,
            int bestPathNode,
            boolean directStep) {
        if (!directStep) {
            // The squared distance must fall by more than 0.5: from a best of 10.0, a value below
            // 9.5 counts. Any rise in the path node counts as well.
            return currentDistanceSq < bestDistanceSq - 0.5
                    || currentPathNode > bestPathNode;
        }

        // NaN, infinite or negative values are rejected before the square root.
        if (!Double.isFinite(currentDistanceSq) || !Double.isFinite(bestDistanceSq)
                || currentDistanceSq < 0.0 || bestDistanceSq < 0.0) {
            return false;
        }
        // Compares real distances. With a best of 4.0 squared (2 blocks), progress needs under 1.9
        // blocks, i.e. squared below 3.61.
        return directFleeStepMadeProgress(Math.sqrt(currentDistanceSq), Math.sqrt(bestDistanceSq));
    }

    /** A direct step counts as progress only when at least a tenth of a block closer. */
    static boolean directFleeStepMadeProgress(double currentDistance, double bestDistance) {
        return Double.isFinite(currentDistance) && Double.isFinite(bestDistance)
                && currentDistance >= 0.0 && bestDistance >= 0.0
                && currentDistance < bestDistance - 0.1;
    }

    /** Full patience for ordinary egress; a badly wounded villager gets a much shorter limit. */
    public static int fleeRouteStallLimit(float healthRatio) {
        return fleeRouteStallLimit(healthRatio, false, false);
    }

    static int fleeRouteStallLimit(float healthRatio, boolean exactShelteredDoorTopologyGrace) {
        return fleeRouteStallLimit(healthRatio, exactShelteredDoorTopologyGrace, false);
    }

    /**
     * 40 ticks normally, 8 at low health or after recent melee contact; an exact sheltered-door
     * grace restores at least the ordinary 40.
     */
    static int fleeRouteStallLimit(float healthRatio,
                                   boolean exactShelteredDoorTopologyGrace,
                                   boolean recentDirectMeleeContact) {
        // The boundary is inclusive: a health ratio of exactly 0.25 gets the short limit of 8.
        int ordinaryLimit = healthRatio <= 0.25F || recentDirectMeleeContact
                ? 8 : 40;
        return exactShelteredDoorTopologyGrace
                ? Math.max(ordinaryLimit, 40) : ordinaryLimit;
    }

    /**
     * The sheltered-door grace applies only while fleeing to a sheltered destination that is the
     * opened door's route target, the door is owned and still open, and the grace expires within
     * the next 40 ticks.
     */
    static boolean shelteredDoorTopologyGraceActive(
            Goal.Type goalType,
            boolean destinationSheltered,
            class_2338 currentDestination,
            class_2338 openedDoor,
            class_2338 openedRouteTarget,
            boolean sameOpenedDoorOwnership,
            boolean openedDoorStillOpen,
            long now,
            long graceUntil) {
        // The 40-tick cap also rejects a grace set further ahead than that, not only an expired
        // one.
        return goalType == Goal.Type.FLEE_DANGER
                && destinationSheltered
                && currentDestination != null
                && currentDestination.equals(openedRouteTarget)
                && openedDoor != null
                && sameOpenedDoorOwnership
                && openedDoorStillOpen
                && graceUntil != Long.MIN_VALUE
                && now <= graceUntil
                && graceUntil - now <= 40L;
    }

    /** Under the door grace, standing in the opened door block is a threshold transition, not a stall. */
    static boolean ownedShelteredDoorThresholdTransition(
            boolean exactTopologyGrace,
            class_2338 current,
            class_2338 openedDoor) {
        return exactTopologyGrace
                && current != null
                && current.equals(openedDoor);
    }

    /**
     * A same-destination commitment is stalled when it has watched this target for the full budget
     * without reducing its direct 3D distance or advancing its committed path node.
     */
    private boolean stalledOnCommittedFleeRoute(class_2338 here, int stallLimit) {
        if (fleeDestination == null || here == null) return false;
        // A new destination re-arms the watch, and that call never counts as a stalled tick.
        if (!fleeDestination.equals(fleeProgressDestination)) {
            armFleeProgressWatch(fleeDestination, villager.method_5942().method_6345());
            return false;
        }
        double distanceSq = villager.method_5649(
                fleeDestination.method_10263() + 0.5, fleeDestination.method_10264(),
                fleeDestination.method_10260() + 0.5);
        class_11 path = villager.method_5942().method_6345();
        int pathNode = path == null ? -1 : path.method_39();
        if (fleeRouteMadeProgress(distanceSq, fleeProgressBestDistanceSq, pathNode,
                fleeProgressBestPathNode, fleeDestinationDirectStep)) {
            // Each best is kept independently, so progress on one measure never loosens the other.
            fleeProgressBestDistanceSq = Math.min(fleeProgressBestDistanceSq, distanceSq);
            fleeProgressBestPathNode = Math.max(fleeProgressBestPathNode, pathNode);
            fleeProgressStalledTicks = 0;
            // Real progress clears the no-route refresh count and restarts the candidate cursor.
            fleeNoRouteRefreshes = 0;
            fleeCandidateCursor = 0;
            return false;
        }
        // stallLimit is raised to at least 1. With a limit of 8, the eighth call in a row without
        // progress reports a stall.
        return ++fleeProgressStalledTicks >= Math.max(1, stallLimit);
    }

    private void armFleeProgressWatch(class_2338 destination, class_11 path) {
        clearDeferredFleeDirectStepReceipt();
        class_11 active = villager.method_5942().method_6345();
        // The given path is kept only if it is the navigator's live path and method_6357 is false.
        fleeNavigationPath = path != null && active == path && !villager.method_5942().method_6357() ? active : null;
        // A committed direct step is recorded only when no path is given and the destination is
        // flagged as a direct step.
        committedFleeDirectStepTarget = path == null && fleeDestinationDirectStep && fleeDestination != null
                ? fleeDestination : null;
        fleeProgressDestination = destination == null ? null : destination.method_10062();
        // The baseline is the distance at arming, so the first check must beat where the villager
        // already stands.
        fleeProgressBestDistanceSq = destination == null ? Double.MAX_VALUE
                : villager.method_5649(
                        destination.method_10263() + 0.5, destination.method_10264(),
                        destination.method_10260() + 0.5);
        fleeProgressBestPathNode = path == null ? -1 : path.method_39();
        fleeProgressStalledTicks = 0;
    }

    private void clearFleeRoute() {
        fleeDestination = null;
        fleeNavigationPath = null;
        committedFleeDirectStepTarget = null;
        clearDeferredFleeDirectStepReceipt();
        fleeDestinationSheltered = false;
        fleeDestinationNaturalRefuge = false;
        fleeDestinationRangedScreened = false;
        fleeDestinationDirectStep = false;
        fleeDestinationSurfaceExit = false;
        fleeDestinationContactCorridor = false;
        fleeSurfaceExitCommitUntil = Long.MIN_VALUE;
        surfaceExitReplanAfterLanding = false;
        fleeRepathAfter = Long.MIN_VALUE;
        fleeCandidateCursor = 0;
        fleeProgressDestination = null;
        fleeProgressBestDistanceSq = Double.MAX_VALUE;
        fleeProgressBestPathNode = -1;
        fleeProgressStalledTicks = 0;
        clearShelteredDoorHandoff();
    }

    private void clearDeferredFleeDirectStepReceipt() {
        deferredFleeDirectStepTarget = null;
        deferredFleeDirectStepUntil = Long.MIN_VALUE;
    }

    private void clearShelteredDoorHandoff() {
        shelteredDoorHandoffDoor = null;
        shelteredDoorHandoffTarget = null;
        shelteredDoorTopologyGraceUntil = Long.MIN_VALUE;
    }

    private void clearFleeRouteForReplan() {
        // Unlike clearFleeRoute, this keeps the candidate cursor across the reset.
        int preservedCandidateCursor = fleeCandidateCursor;
        clearFleeRoute();
        fleeCandidateCursor = preservedCandidateCursor;
    }

    /**
     * Picks the nearer of home and village center that is between 3 and 48 blocks away and clearly
     * farther from the threat than the villager is now.
     */
    static class_2338 saferFleeRefuge(class_2338 self, class_2338 threat, class_2338 home, class_2338 villageCenter) {
        if (self == null || threat == null) return null;
        double currentDistance = self.method_10262(threat);
        class_2338 best = null;
        for (class_2338 candidate : new class_2338[]{home, villageCenter}) {
            if (candidate == null || candidate.method_19771(self, 3.0)
                    || !candidate.method_19771(self, 48.0)) continue;
            // Distances here are squared, so the +16 margin shrinks in block terms as the villager
            // gets farther from the threat. At 10 blocks (100) a candidate needs more than 116,
            // about 10.77 blocks; at 40 blocks (1600) it needs about 40.2.
            if (candidate.method_10262(threat) <= currentDistance + 16.0) continue;
            // Equal distances are broken by method_10063, so the result does not depend on
            // argument order.
            if (best == null || candidate.method_10262(self) < best.method_10262(self)
                    || (candidate.method_10262(self) == best.method_10262(self)
                    && candidate.method_10063() < best.method_10063())) best = candidate;
        }
        return best;
    }

}
