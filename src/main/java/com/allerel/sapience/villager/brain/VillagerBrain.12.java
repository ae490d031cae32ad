package com.allerel.sapience.villager.brain;
import com.allerel.sapience.config.SapienceConfig;
import com.allerel.sapience.villager.combat.CombatSystem;
import com.allerel.sapience.villager.communication.ConversationEngine;
import com.allerel.sapience.villager.diagnostics.Diagnostics;
import com.allerel.sapience.villager.gathering.GatheringSystem;
import com.allerel.sapience.villager.spatial.RouteSafety;
import com.allerel.sapience.villager.village.VillageManager;
import java.util.Arrays;
import java.util.UUID;

import net.minecraft.class_11;
import net.minecraft.class_1309;
import net.minecraft.class_1646;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2902;
import net.minecraft.class_3218;

public class VillagerBrain {
    final class_1646 villager;
    final CombatSystem combatSystem;
    private final GatheringSystem gatheringSystem;
    private final SurvivalReflexes survival;
    private String currentState = "idle";

    private class_2338 exposedLedgeStallOrigin;
    private int exposedLedgeStallTicks;
    private long exposedLedgeMovementIntentUntil = Long.MIN_VALUE;
    private class_2338 exposedLedgeRecoveryDestination;
    private class_11 exposedLedgeRecoveryPath;
    private class_2338 exposedLedgeRecoveryProgressOrigin;
    private int exposedLedgeRecoveryStalledTicks;
    private long exposedLedgeRecoveryUntil = Long.MIN_VALUE;

    private int displacedTicks;

    /**
     * Set once a displaced escape begins, so legitimate subsurface work no
     * longer cancels it.
     */
    private boolean displacedEscapeCommitted;
    private long displacedEscapeRetryAfter = Long.MIN_VALUE;
    private int displacedEscapeHighestY = Integer.MIN_VALUE;
    private int displacedEscapeLastActionY = Integer.MIN_VALUE;
    private int displacedEscapeLastReportedY = Integer.MIN_VALUE;
    private int displacedEscapeStalledActions;
    private boolean displacedWalkoutAnnounced;
    private boolean displacedEscapePauseAnnounced;

    private boolean actuallyEngaged;

    private class_11 combatNavigationPath;
    private UUID combatNavigationTargetId;

    /** Game tick until which the villager counts as recently hit. */
    private long threatenedUntil = Long.MIN_VALUE;

    /** Last position a threat was detected at. */
    private class_2338 lastThreatPos;
    private class_2338 fleeDestination;
    private class_11 fleeNavigationPath;
    private class_2338 committedFleeDirectStepTarget;

    /** Direct flee step kept until deferredFleeDirectStepUntil. */
    private class_2338 deferredFleeDirectStepTarget;
    private long deferredFleeDirectStepUntil = Long.MIN_VALUE;

    private boolean fleeDestinationSheltered;
    private boolean fleeDestinationNaturalRefuge;
    private boolean fleeDestinationRangedScreened;
    private boolean fleeDestinationDirectStep;
    private long fleeRepathAfter = Long.MIN_VALUE;

    private int fleeCandidateCursor;
    private boolean fleeDestinationSurfaceExit;
    private boolean fleeDestinationContactCorridor;
    private class_2338 fleeProgressDestination;
    private int fleeProgressStalledTicks;

    private int fleeNoRouteRefreshes;
    boolean intentionalStillness;
    int eatingTicks;

    private ConversationEngine.Activity recentConversationActivity = ConversationEngine.Activity.NONE;
    private long recentConversationActivityTick = Long.MIN_VALUE;

    /**
     * The path is compared by identity, so only the exact path object recorded for ledge recovery
     * counts, and only while method_6357 is false.
     */
    private boolean ledgeRecoveryOwnsCurrentNavigation() {
        return exposedLedgeRecoveryPath != null
                && exposedLedgeRecoveryPath == villager.method_5942().method_6345()
                && !villager.method_5942().method_6357();
    }

    private void reconcileBackfillMovementPolicy(
            SimulationBand.Tier tier,
            long now) {
        boolean gatheringEnabled = SapienceConfig.get().enableGathering;
        boolean terrainAllowed = SapienceConfig.get().allowTerrainModification;
        // A running task is stopped outright when gathering is disabled, or when terrain
        // modification is disallowed for a terrain-modifying task. This happens before any
        // backfill handling.
        if (gatheringSystem.isWorking()
                && (!gatheringEnabled
                || (!terrainAllowed && gatheringSystem.isTerrainModifyingTask()))) {
            gatheringSystem.stopTask();
        }
        if (!gatheringSystem.isBackfilling()) {
            return;
        }
        // installedAcuteRoute is only evaluated when combat or flight owns movement; otherwise it
        // stays false.
        boolean combatOrFlight =
                acuteCombatOrFlightOwnsMovement(now);
        boolean installedAcuteRoute =
                combatOrFlight
                        && installedAcuteRouteOwnsMovement(now);
        if (backfillMustPause(
                gatheringEnabled,
                terrainAllowed,
                tier == SimulationBand.Tier.DORMANT,
                isAsleepForBehavior())) {
            // The checks run in the same order as backfillMustPause, so the first failing
            // condition is the one reported. "villager asleep" is reached only because the pause
            // was already confirmed.
            String reason = !gatheringEnabled
                    ? "gathering disabled"
                    : !terrainAllowed
                            ? "terrain modification disabled"
                            : tier == SimulationBand.Tier.DORMANT
                                    ? "simulation dormant" : "villager asleep";
            // The second argument is false exactly when combat or flight already has its own
            // installed route.
            gatheringSystem.pauseBackfill(
                    reason, !installedAcuteRoute);
        } else if (combatOrFlight) {
            gatheringSystem.pauseBackfill(
                    "acute bodily movement took ownership",
                    !installedAcuteRoute);
        }
    }

    /**
     * Returns true only when backfill debt and an immediate body hazard coincide. In that case the
     * backfill is interrupted as a side effect.
     */
    private boolean immediateBodyHazardBlocksBackfill(long now) {
        if (!gatheringSystem.hasBackfillDebt()
                || !survival.hasImmediateBodyHazard()) {
            return false;
        }
        gatheringSystem.interruptForBodyHazard(
                "immediate bodily hazard preempted trench cleanup",
                !installedAcuteRouteOwnsMovement(now));
        return true;
    }

    /** An installed route counts only when it matches the intent that owns it. */
    static boolean installedAcuteRouteOwnsMovement(
            boolean combatIntent,
            boolean combatRouteMatches,
            boolean fleeIntent,
            boolean fleeRouteMatches) {
        return (combatIntent && combatRouteMatches)
                || (fleeIntent && fleeRouteMatches);
    }

    boolean installedAcuteRouteOwnsMovement(long now) {
        return installedAcuteMovementToken(now) != null;
    }

    /**
     * Returns false when there is no world, rather than reading a tick from it.
     */
    public boolean hasInstalledAcuteMovement() {
        return villager.method_37908() != null
                && installedAcuteRouteOwnsMovement(
                villager.method_37908().method_8510());
    }

    public String acuteMovementDebugState() {
        // Long.MIN_VALUE stands for no world; recent_hit_window is then always false.
        long now = villager.method_37908() == null
                ? Long.MIN_VALUE
                : villager.method_37908().method_8510();
        class_11 path = villager.method_5942().method_6345();
        class_2338 navigationTarget =
                villager.method_5942().method_6355();
        class_1309 liveThreat = liveRememberedThreat();
        class_2338 here = villager.method_24515();
        boolean centreStandable = villager.method_37908() != null
                && SurvivalReflexes.isExactStandableDryLanding(
                villager.method_37908(), here);
        // The live threat's position is preferred, with lastThreatPos as the fallback. Edge
        // support is only computed when one of them exists.
        class_243 threatPosition = liveThreat != null
                ? liveThreat.method_19538()
                : lastThreatPos == null
                        ? null : class_243.method_24955(lastThreatPos);
        class_2338 touchingEdgeSupport =
                villager.method_37908() != null && threatPosition != null
                        ? SurvivalReflexes.touchingDryEdgeSupport(
                        villager.method_37908(),
                        here,
                        threatPosition,
                        villager)
                        : null;
        // -1 marks the no-world case, so it can be told apart from zero pressing threats.
        int localPressingThreats = villager.method_37908() == null
                ? -1
                : (int) combatSystem.detectThreats().stream()
                        .filter(this::trackedThreatStillPressing)
                        .count();
        return "now=" + now
                + ";body_pos=" + villager.method_19538()
                + ";body_velocity=" + villager.method_18798()
                + ";dest=" + debugBlockPos(fleeDestination)
                + ";sheltered=" + fleeDestinationSheltered
                + ";natural_refuge=" + fleeDestinationNaturalRefuge
                + ";direct=" + fleeDestinationDirectStep
                + ";surface=" + fleeDestinationSurfaceExit
                + ";contact_corridor="
                + fleeDestinationContactCorridor
                + ";repath_at=" + fleeRepathAfter
                + ";repath_due=" + (fleeRepathAfter == Long.MIN_VALUE
                        || now >= fleeRepathAfter)
                + ";candidate_cursor=" + fleeCandidateCursor
                + ";no_route_refreshes=" + fleeNoRouteRefreshes
                + ";progress_dest="
                + debugBlockPos(fleeProgressDestination)
                + ";progress_stalled_ticks="
                + fleeProgressStalledTicks
                + ";nav_target=" + debugBlockPos(navigationTarget)
                + ";nav_idle="
                + villager.method_5942().method_6357()
                + ";path_index="
                + (path == null ? -1 : path.method_39())
                + ";path_length="
                + (path == null ? 0 : path.method_38())
                + ";committed_step="
                + debugBlockPos(committedFleeDirectStepTarget)
                + ";deferred_step="
                + debugBlockPos(deferredFleeDirectStepTarget)
                + ";deferred_until="
                + deferredFleeDirectStepUntil
                + ";on_ground=" + villager.method_24828()
                + ";centre_standable=" + centreStandable
                + ";touching_edge_support="
                + debugBlockPos(touchingEdgeSupport)
                + ";recent_hit_window=" + (now != Long.MIN_VALUE
                        && threatenedUntil > now)
                + ";local_pressing_threats=" + localPressingThreats
                + ";last_threat_pos=" + debugBlockPos(lastThreatPos)
                + ";live_threat=" + (liveThreat == null
                        ? "none"
                        : liveThreat.method_5864()
                                + "@"
                                + liveThreat.method_24515()
                                        .method_23854());
    }

    private static String debugBlockPos(class_2338 pos) {
        return pos == null ? "none" : pos.method_23854();
    }

    /**
     * A non-null token is either the installed path or a direct-step target position. The path is
     * checked first, and null means no acute owner.
     */
    Object installedAcuteMovementToken(long now) {
        class_11 route = installedAcuteNavigationRoute(now);
        return route != null
                ? route
                : installedFleeDirectStepTarget(now);
    }

    /**
     * Paths claimed by backfill, ledge recovery or fall retreat are excluded before intent is
     * considered, so those owners never count as acute movement.
     */
    private class_11 installedAcuteNavigationRoute(long now) {
        class_11 path = villager.method_5942().method_6345();
        if (path == null
                || path.method_38() == 0
                || villager.method_5942().method_6357()
                || gatheringSystem.backfillOwnsCurrentNavigation()
                || ledgeRecoveryOwnsCurrentNavigation()
                || survival.fallRetreatOwnsCurrentNavigation()) {
            return null;
        }
        boolean combatIntent = combatSystem.isInCombat();
        boolean fleeIntent = hasEscapeCommitment(now)
                || activeFleeOwnsPhysicalResolution();
        return installedAcuteRouteOwnsMovement(
                combatIntent,
                installedCombatRouteMatches(path),
                fleeIntent,
                installedFleeRouteMatches(path))
                ? path : null;
    }

    /**
     * Direct steps require method_6357 to report idle, while installedAcuteNavigationRoute rejects
     * that case. The route branch and the direct-step branch therefore never both apply.
     */
    private class_2338 installedFleeDirectStepTarget(long now) {
        boolean fleeIntent = hasEscapeCommitment(now)
                || activeFleeOwnsPhysicalResolution();
        boolean navigationIdle =
                villager.method_5942().method_6357();

        // The committed direct step wins first; the deferred one only while its lease lasts.
        boolean committedUnreached = fleeDestinationDirectStep
                && fleeDestination != null
                && committedFleeDirectStepTarget == fleeDestination
                && !hasReachedFleeDestination(
                        villager.method_24515(),
                        fleeDestination,
                        false,
                        true);
        if (installedDirectFleeStepOwnsMovement(
                fleeIntent, navigationIdle, committedUnreached,
                true)) {
            return committedFleeDirectStepTarget;
        }

        // The lease includes the tick equal to deferredFleeDirectStepUntil. The default of
        // Long.MIN_VALUE means there is no lease.
        boolean deferredLeaseActive =
                deferredFleeDirectStepTarget != null
                        && now <= deferredFleeDirectStepUntil;
        boolean deferredUnreached = deferredFleeDirectStepTarget != null
                && !hasReachedFleeDestination(
                        villager.method_24515(),
                        deferredFleeDirectStepTarget,
                        false,
                        true);
        return installedDirectFleeStepOwnsMovement(
                fleeIntent, navigationIdle, deferredUnreached,
                deferredLeaseActive)
                ? deferredFleeDirectStepTarget : null;
    }

    static boolean installedDirectFleeStepOwnsMovement(
            boolean fleeIntent,
            boolean navigationIdle,
            boolean targetUnreached,
            boolean leaseActive) {
        return fleeIntent
                && navigationIdle
                && targetUnreached
                && leaseActive;
    }

    /**
     * The path must be the same object as fleeNavigationPath. With no flee destination the route
     * still matches, but once the destination is reached it stops owning movement.
     */
    private boolean installedFleeRouteMatches(class_11 path) {
        if (path == null
                || path != fleeNavigationPath
                || path.method_38() == 0
                || villager.method_5942().method_6357()) {
            return false;
        }
        return fleeDestination == null
                || !hasReachedFleeDestination(
                villager.method_24515(),
                fleeDestination,
                fleeDestinationSheltered
                        || fleeDestinationNaturalRefuge,
                false,
                fleeDestinationRangedScreened);
    }

    /**
     * The target's UUID must equal the one recorded with the path, so switching to a new target
     * invalidates the old path even if it is still installed.
     */
    private boolean installedCombatRouteMatches(class_11 path) {
        class_1309 target = combatSystem.getCurrentTarget();
        return target != null
                && path != null
                && path == combatNavigationPath
                && target.method_5667().equals(
                        combatNavigationTargetId)
                && path.method_38() > 0
                && !villager.method_5942().method_6357();
    }

    static boolean backfillMustPause(
            boolean gatheringEnabled,
            boolean terrainAllowed,
            boolean dormant,
            boolean asleep) {
        return !gatheringEnabled
                || !terrainAllowed
                || dormant
                || asleep;
    }

    /** Whether ledge recovery, shelter recovery or backfill currently drives movement. */
    private boolean nonAcuteRecoveryOwnsMovement() {
        return ledgeRecoveryOwnsMovement()
                || shelterRecoveryOwnsCurrentNavigation()
                || gatheringSystem.isBackfilling();
    }

    /**
     * The defaults are grounded, dry and free of hazards, so this overload tests only whether the
     * target is recovering.
     */
    static boolean socialShoveAllowed(
            boolean targetRecoveryOwnsMovement) {
        return socialShoveAllowed(
                targetRecoveryOwnsMovement,
                true,
                false,
                false,
                false,
                false);
    }

    /**
     * A shove is allowed only on grounded, dry footing away from drops, deep
     * water and contact hazards, and never while the target is recovering.
     */
    static boolean socialShoveAllowed(
            boolean targetRecoveryOwnsMovement,
            boolean grounded,
            boolean touchingWater,
            boolean bordersDamagingDrop,
            boolean bordersDeepWater,
            boolean bordersContactHazard) {
        return !targetRecoveryOwnsMovement
                && grounded
                && !touchingWater
                && !bordersDamagingDrop
                && !bordersDeepWater
                && !bordersContactHazard;
    }

    /**
     * Only villager targets with a brain can block a shove through recovery. Any other target is
     * judged on footing and hazards alone.
     */
    private boolean socialShoveAllowed(class_1309 target) {
        boolean recoveryOwnsMovement = false;
        if (target instanceof class_1646 targetVillager) {
            VillagerBrain targetBrain =
                    SmartVillagerManager.getInstance()
                            .getBrain(targetVillager);
            recoveryOwnsMovement = targetBrain != null
                    && targetBrain.nonAcuteRecoveryOwnsMovement();
        }
        class_2338 feet = target.method_24515();
        class_1937 world = target.method_37908();
        return socialShoveAllowed(
                recoveryOwnsMovement,
                target.method_24828(),
                target.method_5799(),
                RouteSafety.bordersDamagingDrop(
                        world, feet),
                RouteSafety.bordersDeepWater(
                        world, feet),
                RouteSafety.bordersContactHazard(
                        world, feet));
    }

    /** Body conditions that outrank an in-progress ledge recovery. */
    static boolean exposedLedgeRecoveryMustYield(
            boolean combatOrEscape,
            boolean eating,
            boolean sleeping,
            boolean touchingWater,
            boolean onFire,
            boolean displacedRecovery,
            boolean insideWall,
            boolean belowVoidFloor,
            boolean contactHazard) {
        return combatOrEscape || eating || sleeping || touchingWater
                || onFire || displacedRecovery || insideWall
                || belowVoidFloor || contactHazard;
    }

    /** Installed movement is kept on a ledge yield only for combat or escape. */
    static boolean preserveInstalledAcuteMovementOnLedgeYield(
            boolean combatOrEscape,
            boolean installedAcuteMovement) {
        return combatOrEscape && installedAcuteMovement;
    }

    private void revokeExposedLedgeRecovery(String reason) {
        revokeExposedLedgeRecovery(reason, true);
    }

    /**
     * This does nothing unless ledge recovery currently owns movement. A null reason is logged as
     * "higher-priority owner".
     */
    private void revokeExposedLedgeRecovery(String reason, boolean stopNavigation) {
        if (!ledgeRecoveryOwnsMovement()) {
            return;
        }
        Diagnostics.get().event("EXPOSED_LEDGE_RECOVERY_REVOKED", villager,
                reason == null ? "higher-priority owner" : reason);
        clearExposedLedgeRecovery(stopNavigation);
    }

    private void clearExposedLedgeStallWatch() {
        exposedLedgeStallOrigin = null;
        exposedLedgeStallTicks = 0;
        exposedLedgeMovementIntentUntil = Long.MIN_VALUE;
    }

    /**
     * ownedRoute is captured before the fields are cleared. Both the state reset and braking
     * depend on it.
     */
    private void clearExposedLedgeRecovery(boolean stopNavigation) {
        boolean ownedRoute = exposedLedgeRecoveryDestination != null;
        exposedLedgeRecoveryDestination = null;
        exposedLedgeRecoveryPath = null;
        exposedLedgeRecoveryProgressOrigin = null;
        exposedLedgeRecoveryStalledTicks = 0;
        exposedLedgeRecoveryUntil = Long.MIN_VALUE;
        clearExposedLedgeStallWatch();
        // The state is reset only if it still shows the ledge state, so a state set by another
        // owner is left as it is.
        if (ownedRoute && "stepping back from an exposed ledge".equals(currentState)) {
            currentState = "idle";
            actuallyEngaged = false;
        }
        if (stopNavigation && ownedRoute) {
            brakeAbandonedRoute();
        }
    }

    /**
     * Null and NONE are ignored, so the previously remembered activity and its tick stay in place.
     */
    private void rememberConversationActivity(ConversationEngine.Activity activity) {
        if (activity == null || activity == ConversationEngine.Activity.NONE
                || villager.method_37908() == null) {
            return;
        }
        recentConversationActivity = activity;
        recentConversationActivityTick = villager.method_37908().method_8510();
    }

    private void checkDisplacedUnderground() {
        if (!(villager.method_37908() instanceof class_3218 serverWorld)) {
            resetDisplacedEscape();
            return;
        }
        class_2338 feet = villager.method_24515();
        int surface = localSurfaceReference(serverWorld, feet);

        // Topside, or close below the surface: nothing to escape.
        if (feet.method_10264() >= surface - 6) {
            resetDisplacedEscape();
            return;
        }
        // Once the escape is committed, subsurface work no longer resets it; before that, such
        // work clears all escape state.
        if (!displacedEscapeCommitted && legitimateSubsurfaceWork()) {
            resetDisplacedEscape();
            return;
        }
        // These conditions return without resetting anything, so displacedTicks and the commitment
        // keep their values until the condition clears.
        if (eatingTicks > 0 || isAsleepForBehavior()
                || intentionalStillness || combatSystem.isInCombat()
                || hasEscapeCommitment(serverWorld.method_8510())) {
            return;
        }

        // The counter grows by 20 per call, so the 600 threshold is reached on the 30th qualifying
        // call. Because the counter is always a multiple of 20, the walk-home check at % 100 fires
        // every 5th call and escape steps at % 60 fire every 3rd call. On calls where both hold
        // (every 300), the walk-home check runs first.
        displacedTicks += 20;
        if (displacedTicks < 600) {
            return;
        }
        if (!displacedEscapeCommitted) {
            beginDisplacedEscape();
        }

        // A new highest Y clears the stall count, any pending backoff and the pause announcement,
        // so the climb is treated as progressing again.
        if (feet.method_10264() > displacedEscapeHighestY) {
            displacedEscapeHighestY = feet.method_10264();
            displacedEscapeStalledActions = 0;
            displacedEscapeRetryAfter = Long.MIN_VALUE;
            displacedEscapePauseAnnounced = false;
        }
        if (serverWorld.method_8510() < displacedEscapeRetryAfter) {
            return;
        }

        // Every 100 ticks, walk home instead if a safe path exists.
        if (displacedTicks % 100 == 0) {
            class_2338 centre = VillageManager.getInstance()
                    .getVillageCenter(villager.method_5667());
            if (centre != null) {
                class_11 path = villager.method_5942()
                        .method_6348(centre, 1);
                if (RouteSafety.isSafeReachable(
                        villager.method_37908(), path)) {
                    // Returning here skips the escape step on this call, so walking out and
                    // digging never both start in one call.
                    villager.method_5942()
                            .method_6334(path, 0.6);
                    if (!displacedWalkoutAnnounced) {
                        Diagnostics.get().event("DISPLACED_WALKOUT", villager,
                                "path home exists from y=" + feet.method_10264()
                                + " (surface~" + surface + "); walking out");
                        displacedWalkoutAnnounced = true;
                    }
                    return;
                }
            }
        }

        // Escape steps run every 60 ticks.
        if (displacedTicks % 60 != 0) {
            return;
        }

        boolean acted = climbOutOfPit();
        if (!acted) {
            acted = digOutOfStuck();
        }
        // The feet position is read before the action, so the reported Y is the level the step
        // started from. An event is logged only when that level is above the last one reported.
        if (acted && feet.method_10264()
                > displacedEscapeLastReportedY) {
            Diagnostics.get().event("DISPLACED_ESCAPE", villager,
                    "no path home from y=" + feet.method_10264()
                    + " (surface~" + surface
                    + "); started a safe escape step");
            displacedEscapeLastReportedY = feet.method_10264();
        }
        // The stall count restarts at 1 whenever feet are higher than at the previous escape step,
        // and otherwise grows by one. It also grows when neither climbing nor digging acted.
        displacedEscapeStalledActions =
                feet.method_10264() > displacedEscapeLastActionY
                        ? 1 : displacedEscapeStalledActions + 1;
        displacedEscapeLastActionY = feet.method_10264();
        if (shouldBackOffDisplacedEscape(
                displacedEscapeStalledActions)) {
            // The backoff is measured in world time, not displacedTicks, so the pause lasts 600
            // ticks however often this method is called.
            displacedEscapeRetryAfter = serverWorld.method_8510()
                    + 600L;
            if (!displacedEscapePauseAnnounced) {
                Diagnostics.get().event("DISPLACED_ESCAPE_PAUSE",
                        villager,
                        "no upward progress after "
                                + displacedEscapeStalledActions
                                + " safe attempts; pausing before retry");
                displacedEscapePauseAnnounced = true;
            }
        }
    }

    private void resetDisplacedEscape() {
        displacedTicks = 0;
        displacedEscapeCommitted = false;
        displacedEscapeRetryAfter = Long.MIN_VALUE;
        displacedEscapeHighestY = Integer.MIN_VALUE;
        displacedEscapeLastActionY = Integer.MIN_VALUE;
        displacedEscapeLastReportedY = Integer.MIN_VALUE;
        displacedEscapeStalledActions = 0;
        displacedWalkoutAnnounced = false;
        displacedEscapePauseAnnounced = false;
    }

    /** Surface reference from the heightmap columns on the four horizontal sides. */
    private static int localSurfaceReference(
            class_3218 world, class_2338 feet) {
        int[] tops = new int[4];
        int i = 0;
        for (class_2350 direction
                : class_2350.class_2353.field_11062) {
            class_2338 side = feet.method_10093(direction);
            tops[i++] = world.method_8624(
                    class_2902.class_2903.field_13203,
                    side.method_10263(),
                    side.method_10260());
        }
        return secondHighestSurfaceReference(
                tops[0], tops[1], tops[2], tops[3]);
    }

    /** Second-highest of four heights, so one tall column alone can't set the reference. */
    public static int secondHighestSurfaceReference(
            int first, int second, int third, int fourth) {
        int[] values = {first, second, third, fourth};
        Arrays.sort(values);
        return values[2];
    }

    /** The sky test is necessary but is not itself a natural opening. */
    public static boolean genuineSurfaceExitPocket(
            boolean skyVisible,
            int twoBlockCardinalWalls) {
        return skyVisible
                && twoBlockCardinalWalls >= 2
                && twoBlockCardinalWalls <= 4;
    }

    /**
     * Exposed when the sky is visible, or when outside a registered structure
     * the local surface is at most four blocks above the feet.
     */
    public static boolean surfacePocketExposed(
            boolean skyVisible,
            int feetY,
            int localSurfaceY,
            boolean inRegisteredStructure) {
        // Worked example: with feet at 60, a surface of 64 is exposed while 65 is not. A surface
        // below the feet never counts.
        if (skyVisible) {
            return true;
        }
        return !inRegisteredStructure
                && localSurfaceY >= feetY
                && localSurfaceY - feetY <= 4;
    }

    /**
     * A pressed-ledge climb needs an exposed pocket, a live pressing threat,
     * a climbable wall, and either an urgent melee corner or repeated failed
     * route batches.
     */
    public static boolean shouldPreparePressedLedgeClimb(
            boolean surfaceExposed,
            int climbableCardinalWalls,
            int failedRouteBatches,
            boolean urgentMeleeCorner,
            boolean liveThreatPressing) {
        // This requires 1 to 4 climbable walls. Without an urgent melee corner, at least 4 failed
        // route batches are needed.
        return surfaceExposed
                && liveThreatPressing
                && climbableCardinalWalls >= 1
                && climbableCardinalWalls
                <= 4
                && (urgentMeleeCorner
                || failedRouteBatches >= 4);
    }

    /**
     * A sealed side is not an exit. The cell beyond the doorway must be
     * standable, clear for body and head, and free of hazards.
     */
    public static boolean fleeDoorwayHasOpenExit(
            boolean beyondStandable,
            boolean beyondBodyClear,
            boolean beyondHeadClear,
            boolean beyondHazard) {
        return beyondStandable && beyondBodyClear
                && beyondHeadClear && !beyondHazard;
    }

    /**
     * Sky-visible feet surrounded by two to four natural walls that are two
     * blocks high.
     */
    private boolean genuineSurfaceExitPocket(
            class_3218 world, class_2338 feet) {
        // The sky check runs first, so enclosed feet skip the wall scans. The overload below is
        // passed true for that reason.
        if (!world.method_8311(feet)) {
            return false;
        }
        int twoBlockCardinalWalls = 0;
        for (class_2350 direction
                : class_2350.class_2353.field_11062) {
            class_2338 lower = feet.method_10093(direction);
            class_2338 upper = lower.method_10084();
            // A side counts only when both the lower and upper cells are natural wall cells.
            if (naturalSurfaceExitWallCell(world, lower)
                    && naturalSurfaceExitWallCell(world, upper)) {
                twoBlockCardinalWalls++;
            }
        }
        return genuineSurfaceExitPocket(
                true, twoBlockCardinalWalls);
    }

}
