package com.allerel.sapience.villager.brain;
import com.allerel.sapience.villager.building.Blueprint;
import com.allerel.sapience.villager.combat.CombatSystem;
import com.allerel.sapience.villager.diagnostics.Diagnostics;
import com.allerel.sapience.villager.goals.Goal;
import com.allerel.sapience.villager.perception.Stimulus;
import com.allerel.sapience.villager.psychology.PsychologySystem;
import com.allerel.sapience.villager.spatial.RouteSafety;
import com.allerel.sapience.villager.village.VillageManager;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_11;
import net.minecraft.class_1309;
import net.minecraft.class_1409;
import net.minecraft.class_1588;
import net.minecraft.class_1646;
import net.minecraft.class_1657;
import net.minecraft.class_2323;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2902;
import net.minecraft.class_3218;

/**
 * Per-villager decision-making component.
 */
public class VillagerBrain {

    final class_1646 villager;
    final CombatSystem combatSystem;
    final PsychologySystem psychologySystem;
    private final SurvivalReflexes survival;
    private int tickCounter = 0;
    Goal currentGoal;
    private String currentState = "idle";
    private boolean actuallyEngaged;

    /**
     * Every ...Until and ...After deadline starts at Long.MIN_VALUE, so "now < deadline" is false
     * and "now >= deadline" is true from the first tick.
     */
    private long panicUntil = Long.MIN_VALUE;
    private long threatenedUntil = Long.MIN_VALUE;
    /**
     * Integer.MIN_VALUE means no elevation floor has been recorded for these fields.
     */
    private int fleeEpisodeElevationFloor = Integer.MIN_VALUE;
    private int woundedFlightElevationFloor = Integer.MIN_VALUE;
    private boolean fleeContourReliefUsed;
    private long exposedNightShelterUntil = Long.MIN_VALUE;
    private class_2338 emergencyShelter;
    private long nightFleeShelterLookupAfter = Long.MIN_VALUE;
    private UUID lastThreatEntityId;
    private class_2338 lastThreatPos;
    private class_2338 fleeDestination;
    private class_11 fleeNavigationPath;
    private class_2338 committedFleeDirectStepTarget;
    private class_2338 deferredFleeDirectStepTarget;
    private long deferredFleeDirectStepUntil = Long.MIN_VALUE;
    private boolean fleeDestinationSheltered;
    private boolean fleeDestinationNaturalRefuge;
    private boolean fleeDestinationRangedScreened;
    private boolean fleeDestinationDirectStep;
    private long fleeRepathAfter = Long.MIN_VALUE;
    private int fleeCandidateCursor;
    private long lastFleeSurfaceExitTick = Long.MIN_VALUE;
    private boolean fleeDestinationSurfaceExit;
    private boolean fleeDestinationContactCorridor;
    private long fleeSurfaceExitCommitUntil = Long.MIN_VALUE;
    private boolean surfaceExitReplanAfterLanding;
    /**
     * Edge-perch recoveries keyed by support position with the tick they happened; insertion order
     * is kept.
     */
    private final LinkedHashMap<class_2338, Long> edgePerchRecoveryReceipts = new LinkedHashMap<>();
    private long lastEdgePerchRecoveryTick = Long.MIN_VALUE;
    private class_2338 shelteredDoorHandoffDoor;
    private class_2338 shelteredDoorHandoffTarget;
    private long shelteredDoorTopologyGraceUntil = Long.MIN_VALUE;
    private int fleeNoRouteRefreshes;
    private int contactFleeCivicCeiling;
    private long repeatContactPursuerHitTick = Long.MIN_VALUE;
    private long directMeleeRoutePriorityUntil = Long.MIN_VALUE;
    private long fleePursuitReplanAfter = Long.MIN_VALUE;
    private long criticalCoverRerouteAfter = Long.MIN_VALUE;
    private class_2338 compromisedShelterTarget;
    private long compromisedShelterTargetUntil = Long.MIN_VALUE;
    private class_243 transientGazePoint;
    private int transientGazeTicks;

    /**
     * blockCleared means a block was removed and counts as a physical escape. Otherwise a non-null
     * routeTarget is probed as an exact climb. A null record means nothing was prepared.
     */
    private record PitClimbPreparation(boolean blockCleared, class_2338 routeTarget) {}

    /**
     * Runs one tick of flight. It resolves a threat point, keeps or replaces the flee destination
     * under the shared route budget, and decides whether the threat is clear. It returns the flee
     * outcome reward, or executeCombat's result while in combat. It returns 0 when cornered home
     * defence takes over.
     */
    private float executeFlee() {
        // A sleeping villager is woken before any flee movement is issued.
        if (isAsleepForBehavior()) {
            if (villager.method_6113()) villager.method_18400();
            riseFromGroundSleep();
        }
        currentState = "flee_danger";
        actuallyEngaged = true;
        long gameTime = villager.method_37908().method_8510();
        // After a surface-exit landing, navigation and the flee route are dropped for a fresh
        // plan. fleeCandidateCursor is saved and restored around clearFleeRoute, so the landing
        // replan does not restart the candidate rotation.
        if (surfaceExitReplanAfterLanding && villager.method_24828()) {
            int preservedFleeCandidateCursor = fleeCandidateCursor;
            villager.method_5942().method_6340();
            clearFleeRoute();
            fleeCandidateCursor = preservedFleeCandidateCursor;
        }
        class_1309 directPursuer = liveRepeatContactPursuer();
        // With no pursuer, the vertical gap is Integer.MAX_VALUE and the squared distance is
        // positive infinity, the farthest values each type can hold.
        boolean recentDirectPursuer = recentDirectMeleePursuerStillOwnsFlight(gameTime,
                repeatContactPursuerHitTick, directPursuer!=null, directPursuer==null?Integer.MAX_VALUE:Math.abs(directPursuer.method_31478()-villager.method_31478()), directPursuer==null?Double.POSITIVE_INFINITY:villager.method_5858(directPursuer));
        class_1309 trackedThreat = recentDirectPursuer
                ? directPursuer : liveRememberedThreat();
        // This dereferences directPursuer, so it depends on recentDirectPursuer only being true
        // while a pursuer body is live.
        if (recentDirectPursuer) lastThreatEntityId = directPursuer.method_5667();
        if (trackedThreat != null) lastThreatPos = trackedThreat.method_24515();
        // Combat takes over before any flee route is touched, but only after the threat id and
        // position have been refreshed.
        if (combatSystem.isInCombat()) return executeCombat();
        class_2338 tp;
        Optional<Stimulus> threat = strongestActionableFleeStimulus(gameTime);
        // Precedence for the threat point tp: a committed escape vector first, then the strongest
        // actionable stimulus (bound to a pressing hostile when one exists), then the remembered
        // position. Only after those is the nearest visible hostile within 24 blocks used.
        if (lastThreatPos != null && hasEscapeCommitment(gameTime)) {
            // Keep the committed escape vector while the escape commitment holds.
            tp = lastThreatPos;
        } else if (threat.isPresent()) {
            Stimulus evidence = threat.get();
            class_1588 pressing = pressingHostileForFleeStimulus(evidence);
            if (pressing != null) {
                trackedThreat = pressing;
                lastThreatEntityId = pressing.method_5667();
                lastThreatPos = pressing.method_24515();
                // Math.max keeps a longer threatened window already running; otherwise the window
                // reaches 100 ticks ahead.
                threatenedUntil = Math.max(threatenedUntil,
                        gameTime + 100L);
                tp = lastThreatPos;
            } else {
                tp = evidence.getLocation();
            }
        } else if (lastThreatPos != null) {
            tp = lastThreatPos;
        } else {
            class_1588 recoveredThreat = nearestVisibleProactiveThreat(24.0);
            if (recoveredThreat == null) {
                Diagnostics.get().event("FLEE_NO_SPATIAL_THREAT_RESOLVED", villager,
                        "non-spatial danger appraisal had no visible hostile body");
                // With no spatial threat at all, flight resolves at once as a success rather than
                // fleeing from no position.
                clearResolvedFleeState(gameTime);
                return fleeOutcomeReward(true);
            }
            trackedThreat = recoveredThreat;
            lastThreatEntityId = recoveredThreat.method_5667();
            lastThreatPos = recoveredThreat.method_24515();
            threatenedUntil = Math.max(threatenedUntil, gameTime + 100L);
            tp = lastThreatPos;
            Diagnostics.get().event("FLEE_SPATIAL_THREAT_RECOVERED", villager,
                    "bound visible hostile at " + lastThreatPos.method_23854());
        }
        class_243 self = villager.method_19538();
        // A live tracked body gives a precise position; otherwise the flee bearing is taken from
        // the block position tp.
        class_243 fleeThreatPosition = trackedThreat != null
                ? trackedThreat.method_19538() : class_243.method_24955(tp);
        class_243 diff = self.method_1020(fleeThreatPosition);
        class_243 away;
        // A squared length at or below 1e-4 (under 0.01 blocks of separation) gives no usable
        // direction. The bearing then comes from the facing angle instead, so a yaw of 90 degrees
        // gives away = (-1, 0, 0).
        if (diff.method_1027() > 1e-4) away = diff.method_1029();
        else {
            double yr = Math.toRadians(villager.method_36454());
            away = new class_243(-Math.sin(yr), 0.0, Math.cos(yr));
        }
        long now = gameTime;
        class_2338 here = villager.method_24515();
        // The episode elevation floor is updated from the current block height on every flee tick.
        fleeEpisodeElevationFloor = recordFleeEpisodeElevationFloor(
                fleeEpisodeElevationFloor, here.method_10264());
        boolean surfaceExitBodyAirborne = fleeDestinationSurfaceExit && !villager.method_24828();
        float s = fleeNavigationSpeed();
        float fleeHealthRatio = villager.method_6032() / villager.method_6063();
        boolean rangedRecovery = combatSystem.isRecoveringFromRangedAttack();
        boolean exposedNightWithoutCompletedCover = !villager.method_37908().method_8530() && !insideCoveredNightRest();
        // While exposed at night without a destination, look up a shelter at most
        // once every 40 ticks.
        if (exposedNightWithoutCompletedCover && fleeDestination == null && now >= nightFleeShelterLookupAfter
                && !hasCompletedRecoveryShelter()) {
            emergencyShelter = emergencyShelterOrigin();
            nightFleeShelterLookupAfter = now + 40L;
        }
        // Entry needs a completed recovery shelter whose landing is not under the
        // compromised-shelter veto. A null emergencyShelter passes a null landing to the veto
        // check.
        boolean completedRecoveryEntryAvailable = hasCompletedRecoveryShelter()
                && !shelterEntryVetoActive(compromisedShelterTarget,
                        emergencyShelter == null ? null : completedHomeLanding(emergencyShelter),
                        now, compromisedShelterTargetUntil);
        // The exposed-night recovery window counts only while shelter entry is actually available.
        boolean exposedNightRecovery = (now < exposedNightShelterUntil || exposedNightWithoutCompletedCover)
                && completedRecoveryEntryAvailable;
        boolean preferCoveredFleeShelter = shouldPreferCoveredFleeShelter(fleeHealthRatio,
                rangedRecovery, exposedNightRecovery);
        // emergencyShelter is refreshed only under the 40-tick lookup throttle, so this landing
        // may come from an earlier lookup.
        class_2338 occupiedRecoveryInterior = hasCompletedRecoveryShelter()
                ? completedHomeLanding(emergencyShelter) : null;
        boolean physicallyOccupiesScreenedCover = shouldRecognizeOccupiedCompletedCover(
                preferCoveredFleeShelter,
                occupiedRecoveryInterior != null && here.equals(occupiedRecoveryInterior),
                villager.method_37908().method_8311(here),
                trackedThreat != null && trackedThreat.method_6057(villager));
        // Every route replacement below goes through surfaceExitRouteMayBeReplaced together with
        // surfaceExitBodyAirborne.
        if (surfaceExitRouteMayBeReplaced(physicallyOccupiesScreenedCover,
                surfaceExitBodyAirborne)) {
            // Already inside screened cover: commit to holding the interior.
            fleeDestination = occupiedRecoveryInterior;
            fleeDestinationSheltered = true;
            fleeDestinationNaturalRefuge = false;
            fleeDestinationRangedScreened = false;
            fleeDestinationDirectStep = false;
            fleeDestinationSurfaceExit = false;
            fleeDestinationContactCorridor = false;
            fleeSurfaceExitCommitUntil = Long.MIN_VALUE;
            // Holding the interior is watched against whatever path navigation currently has.
            armFleeProgressWatch(fleeDestination, villager.method_5942().method_6345());
        }
        boolean shelteredHandoffDoorOpen = false;
        if (shelteredDoorHandoffDoor != null) {
            class_2680 handoffDoorState = villager.method_37908().method_8320(shelteredDoorHandoffDoor);
            // The handoff door reads as open only while the block there is still a class_2323 and
            // its field_10945 property is true. Any other block counts as closed.
            shelteredHandoffDoorOpen = handoffDoorState.method_26204() instanceof class_2323
                    && (Boolean) handoffDoorState.method_11654(class_2323.field_10945);
        }
        Goal.Type activeFleeGoal = currentGoal != null ? currentGoal.getType() : null;
        boolean shelteredDoorTopologyGrace = shelteredDoorTopologyGraceActive(
                activeFleeGoal, fleeDestinationSheltered, fleeDestination,
                shelteredDoorHandoffDoor, shelteredDoorHandoffTarget,
                survival.ownsOpenedDoor(shelteredDoorHandoffDoor,
                        shelteredDoorHandoffTarget),
                shelteredHandoffDoorOpen, now,
                shelteredDoorTopologyGraceUntil);
        boolean ownedShelteredDoorThreshold = ownedShelteredDoorThresholdTransition(
                shelteredDoorTopologyGrace, here, shelteredDoorHandoffDoor);
        // A grounded body whose centre column has no standable footing is moved
        // onto the dry support it is touching, unless it stands on an owned
        // sheltered-door threshold.
        boolean centreColumnStandable = SurvivalReflexes.isExactStandableDryLanding(villager.method_37908(), here);
        boolean acuteMovementInstalled = installedAcuteRouteOwnsMovement(now);
        class_2338 edgePerchSupport = null;
        // Edge-perch recovery is only considered for a body with method_24828() true whose centre
        // column has no exact standable dry landing.
        if (villager.method_24828() && !centreColumnStandable && !ownedShelteredDoorThreshold)
            edgePerchSupport = SurvivalReflexes.touchingDryEdgeSupport(
                    villager.method_37908(), here, fleeThreatPosition, villager);
        // Recovery is rate-limited by the per-support receipts and the last recovery tick.
        if (edgePerchSupport != null
                && edgePerchRecoveryAvailable(edgePerchSupport, edgePerchRecoveryReceipts,
                        now, lastEdgePerchRecoveryTick)
                && shouldRecoverUnsupportedGroundedEdge(true, false, acuteMovementInstalled)
                // Only take over when the support differs from the current direct step.
                && (!fleeDestinationDirectStep || !edgePerchSupport.equals(fleeDestination))) {
            clearFleeRouteForReplan();
            brakeEdgePerchCarry();
            commandDirectFleeStep(edgePerchSupport, s);
            fleeDestination = edgePerchSupport;
            fleeDestinationSheltered = false;
            fleeDestinationNaturalRefuge = false;
            fleeDestinationRangedScreened = false;
            fleeDestinationDirectStep = true;
            fleeDestinationSurfaceExit = false;
            fleeDestinationContactCorridor = false;
            fleeSurfaceExitCommitUntil = Long.MIN_VALUE;
            // A direct step has no path, so the progress watch is armed with null.
            armFleeProgressWatch(edgePerchSupport, null);
            rememberEdgePerchRecovery(edgePerchSupport, now);
            Diagnostics.get().event("FLEE_EDGE_PERCH_RECOVERY", villager,
                    "centre column had no footing; centring on touched dry support at "
                            + edgePerchSupport.method_23854());
        }
        boolean hasFleeDestination = fleeDestination != null;
        boolean reachedFleeDestination = hasFleeDestination
                && hasReachedFleeDestination(here, fleeDestination,
                        fleeDestinationSheltered || fleeDestinationNaturalRefuge,
                        fleeDestinationDirectStep, fleeDestinationRangedScreened);
        // A surface exit is complete only when the physical inputs agree: reaching the endpoint is
        // just one input, alongside method_24828() and whether the block borders a damaging drop.
        if (fleeDestinationSurfaceExit) {
            reachedFleeDestination = surfaceExitPhysicallyComplete(
                    reachedFleeDestination, villager.method_24828(),
                    RouteSafety.bordersDamagingDrop(villager.method_37908(), here));
        }
        double trackedThreatDistanceSq = trackedThreat == null ? Double.POSITIVE_INFINITY
                : villager.method_5858(trackedThreat);
        boolean trackedThreatHasLine = trackedThreat != null && trackedThreat.method_6057(villager);
        boolean trackedThreatDirectContact = trackedThreat != null && directMeleeContact(trackedThreatDistanceSq);
        boolean trackedThreatPressingNow = trackedThreat != null && trackedThreatStillPressing(trackedThreat);
        class_2338 activeFlightAnchor = getDefenseAnchor();
        // When the contact corridor collapses, both flags are reset so the refresh logic below
        // plans from scratch this tick.
        if (hasFleeDestination && surfaceExitRouteMayBeReplaced(shouldCollapseContactFleeRoute(
                fleeDestinationContactCorridor, contactFleeCivicCeiling,
                trackedThreatDirectContact, trackedThreatPressingNow,
                activeFlightAnchor, fleeDestination), surfaceExitBodyAirborne)) {
            Diagnostics.get().event("CONTACT_CORRIDOR_COLLAPSE", villager,
                    "melee gap opened; discarding outer endpoint "
                            + fleeDestination.method_23854());
            villager.method_5942().method_6340();
            clearFleeRouteForReplan();
            hasFleeDestination = false;
            reachedFleeDestination = false;
        }
        // The remembered floor is the higher of the two. The active floor also takes the current
        // block height into account.
        int rememberedFleeElevationFloor = Math.max(fleeEpisodeElevationFloor,
                woundedFlightElevationFloor);
        int activeFleeElevationFloor = activeFleeElevationFloor(fleeEpisodeElevationFloor,
                woundedFlightElevationFloor, here.method_10264());
        boolean recentDirectMeleeContact = recentDirectMeleeContactActive(now, repeatContactPursuerHitTick);
        // A stall counts only for an unreached destination. Its limit depends on health, the
        // door-threshold grace and recent melee contact.
        boolean committedFleeRouteStalled = !reachedFleeDestination && hasFleeDestination
                && stalledOnCommittedFleeRoute(here, fleeRouteStallLimit(
                        fleeHealthRatio, shelteredDoorTopologyGrace,
                        recentDirectMeleeContact));
        boolean criticalCoverRetry = hasFleeDestination
                && shouldRerouteCriticalFlightToCover(fleeHealthRatio,
                        completedRecoveryEntryAvailable, fleeDestinationSheltered, now,
                        criticalCoverRerouteAfter,
                        rangedRecovery, trackedThreatDistanceSq, trackedThreatHasLine);
        // && binds tighter than || here, so the stall input is "stalled, or reached with idle
        // navigation". A reached destination therefore counts as stalled only once navigation has
        // gone idle.
        boolean stalledNightCoverRetry = hasFleeDestination
                && shouldRerouteStalledNightFlightToCover(exposedNightRecovery,
                        completedRecoveryEntryAvailable, fleeDestinationSheltered,
                        committedFleeRouteStalled
                                || reachedFleeDestination
                                && villager.method_5942().method_6357(),
                        outsideHorizontalRadius(activeFlightAnchor, here, 12), now,
                        criticalCoverRerouteAfter, rangedRecovery,
                        trackedThreatDistanceSq, trackedThreatHasLine);
        if (surfaceExitRouteMayBeReplaced(criticalCoverRetry || stalledNightCoverRetry,
                surfaceExitBodyAirborne)) {
            // The 80-tick throttle is set before the path search. A failed cover attempt waits as
            // long as a successful one before the next try.
            criticalCoverRerouteAfter = now + 80L;
            class_2338 criticalCover = emergencyShelter == null ? null : completedHomeLanding(emergencyShelter);
            // The previous route, direct step, navigation target, completion distance and velocity
            // are captured before the new path is started, so a refused start can put them back.
            class_11 criticalCoverPath = safeCriticalCoverReroutePath(
                    here, tp, criticalCover, rangedRecovery, trackedThreat);
            if (criticalCoverPath != null) {
                class_11 oldCoverRoute = installedAcuteNavigationRoute(now);
                class_2338 oldCoverDirectStep = oldCoverRoute == null
                        ? installedFleeDirectStepTarget(now) : null;
                class_2338 oldCoverNavigationTarget = oldCoverRoute == null
                        ? null : villager.method_5942().method_6355();
                int oldCoverCompletionDistance = oldCoverRoute == null
                        ? 0 : currentNavigationCompletionDistance();
                class_243 oldCoverVelocity = villager.method_18798();
                boolean coverStarted = startExactSurfaceExitPath(
                        criticalCoverPath, criticalCover, 1, s);
                if (coverStarted) {
                    // The progress watch is armed with the path navigation actually holds after
                    // the start.
                    criticalCoverPath = villager.method_5942().method_6345();
                    Diagnostics.get().event(criticalCoverRetry ? "CRITICAL_COVER_REROUTE"
                                    : "NIGHT_COVER_REROUTE", villager,
                            criticalCoverRetry
                                    ? "safe corridor proved; entering completed shelter before continuing open flight"
                                    : "stalled beyond the inner settlement; exact threat-safe corridor proved to completed shelter");
                    // Order matters: clearFleeRoute runs before the cover destination fields are
                    // written.
                    clearFleeRoute();
                    fleeDestination = criticalCover;
                    fleeDestinationSheltered = true;
                    fleeDestinationNaturalRefuge = false;
                    fleeDestinationRangedScreened = false;
                    fleeDestinationDirectStep = false;
                    fleeDestinationSurfaceExit = false;
                    fleeDestinationContactCorridor = false;
                    fleeSurfaceExitCommitUntil = Long.MIN_VALUE;
                    armFleeProgressWatch(fleeDestination, criticalCoverPath);
                    hasFleeDestination = true;
                    // Reached is recomputed for a sheltered, non-direct-step destination.
                    reachedFleeDestination = hasReachedFleeDestination(here, fleeDestination, true, false);
                    committedFleeRouteStalled = false;
                } else if (retainOrRestorePriorFleeMovement(oldCoverRoute, oldCoverDirectStep,
                        oldCoverNavigationTarget, oldCoverCompletionDistance, s)) {
                    // Only the captured first and third velocity components are restored; the
                    // middle component keeps its current value.
                    class_243 velocity = villager.method_18798();
                    villager.method_18800(oldCoverVelocity.field_1352, velocity.field_1351, oldCoverVelocity.field_1350);
                }
            }
        }
        // A surface exit is honoured while its route is not stalled and its 80-tick commit window,
        // set at start, is still open.
        boolean honorProgressingSurfaceExit = shouldHonorProgressingSurfaceExit(
                fleeDestinationSurfaceExit, !committedFleeRouteStalled,
                now, fleeSurfaceExitCommitUntil);
        class_11 priorPursuerFleePath = null;
        class_2338 priorPursuerDirectStep = null;
        class_2338 priorPursuerNavigationTarget = null;
        int priorPursuerCompletionDistance = 0;
        class_243 priorPursuerVelocity = null;
        boolean transactionalPursuerReplan = false;
        // A progressing surface exit is never treated as compromised by a closing melee pursuer.
        boolean meleePursuerCompromisedRoute = hasFleeDestination && !honorProgressingSurfaceExit
                && surfaceExitRouteMayBeReplaced(meleePursuerCompromisedRoute(
                        trackedThreat, fleeHealthRatio), surfaceExitBodyAirborne);
        // When a route or direct step is already installed, this becomes a transactional replan.
        // The installed movement is left running and captured, and it is replaced only if a new
        // path is retained at the handoff. With nothing installed, navigation is stopped and the
        // route cleared at once.
        if (hasFleeDestination && !reachedFleeDestination && meleePursuerCompromisedRoute) {
            Diagnostics.get().event("FLEE_PURSUER_CLOSING", villager,
                    "live melee separation stopped improving; rebuilding the escape bearing from "
                            + here.method_23854());
            priorPursuerFleePath = installedAcuteNavigationRoute(now);
            priorPursuerDirectStep = priorPursuerFleePath == null
                    ? installedFleeDirectStepTarget(now) : null;
            // A transactional replan needs something installed to fall back to, either a path or a
            // direct step.
            transactionalPursuerReplan = priorPursuerFleePath != null || priorPursuerDirectStep != null;
            // Capture the installed movement so a rejected replan can restore it.
            if (priorPursuerFleePath != null) {
                class_2338 liveTarget = villager.method_5942().method_6355();
                priorPursuerNavigationTarget = liveTarget == null ? null : liveTarget.method_10062();
                priorPursuerCompletionDistance = currentNavigationCompletionDistance();
            }
            if (transactionalPursuerReplan) priorPursuerVelocity = villager.method_18798();
            // The shelter route is vetoed even in a transactional replan, so the next search takes
            // another lane first.
            if (fleeDestinationSheltered) {
                markShelterRouteUnavailable(fleeDestination, now);
                Diagnostics.get().event("SHELTER_ROUTE_DEFERRED", villager,
                        "pursuer closed on the completed-home route; taking another checked lane first");
            }
            if (!transactionalPursuerReplan) {
                villager.method_5942().method_6340();
                clearFleeRouteForReplan();
                hasFleeDestination = false;
                reachedFleeDestination = false;
            }
        } else if (surfaceExitRouteMayBeReplaced(committedFleeRouteStalled, surfaceExitBodyAirborne)) {
            // The stalled route's details are captured before clearFleeRouteForReplan resets the
            // destination fields.
            class_2338 stalledDestination = fleeDestination;
            boolean stalledShelterRoute = fleeDestinationSheltered;
            boolean stalledNaturalRefugeRoute = fleeDestinationNaturalRefuge;
            boolean stalledDirectStep = fleeDestinationDirectStep;
            // Each stall counts toward the no-route failure total that later unlocks terrain
            // recovery.
            fleeNoRouteRefreshes = nextFleeRouteFailureCount(fleeNoRouteRefreshes);
            Diagnostics.get().event("FLEE_ROUTE_STALLED", villager,
                    "no route progress toward " + stalledDestination.method_23854()
                            + "; replanning from " + here.method_23854());
            // A rejected direct step is remembered for the rest of this flight episode.
            if (shouldRememberStalledDirectFleeStep(committedFleeRouteStalled,
                    stalledDirectStep, here, stalledDestination)) {
                rememberStalledDirectFleeStep(here, stalledDestination);
                Diagnostics.get().event("FLEE_DIRECT_STEP_REJECTED", villager,
                        "physical watchdog rejected " + stalledDestination.method_23854()
                                + " from " + here.method_23854()
                                + " for this flight episode");
            }
            if (stalledShelterRoute || stalledNaturalRefugeRoute) {
                // A stalled shelter route is vetoed for a while so the fallback lanes get a turn.
                markShelterRouteUnavailable(stalledDestination, now);
                Diagnostics.get().event(stalledNaturalRefugeRoute
                                ? "NATURAL_REFUGE_ROUTE_DEFERRED" : "SHELTER_ROUTE_DEFERRED",
                        villager, stalledNaturalRefugeRoute
                                ? "screened-terrain path made no physical progress; using civic/escape fallback before retry"
                                : "completed-home path made no physical progress; using civic/escape fallback before retry");
            }
            // The abandoned route is braked before it is cleared, so the body does not carry its
            // momentum into the replan.
            brakeAbandonedRoute();
            clearFleeRouteForReplan();
            hasFleeDestination = false;
            reachedFleeDestination = false;
            if (trackedThreat == directPursuer && attemptRepeatContactBodyStep(directPursuer, now)) {
                hasFleeDestination = true;
                // The contact body step is a direct step, so reached uses the direct-step check.
                reachedFleeDestination = hasReachedFleeDestination(
                        here, fleeDestination, false, true);
            }
        }
        // Read after the stops above, so idle reflects any navigation cleared this tick.
        boolean fleeNavigationIdle = villager.method_5942().method_6357();
        // Holding cover needs a reached shelter or refuge destination, together with the sky and
        // line-of-sight inputs.
        boolean screenedByFleeShelter = canHoldCoveredFleeShelter(fleeDestinationSheltered
                        || fleeDestinationNaturalRefuge,
                reachedFleeDestination, villager.method_37908().method_8311(here),
                trackedThreat != null && trackedThreat.method_6057(villager));
        // A transactional replan always wants a refresh, unless the villager is already screened
        // by cover.
        boolean wantsFleeRouteRefresh = !screenedByFleeShelter
                && surfaceExitRouteMayBeReplaced(transactionalPursuerReplan
                || shouldRefreshFleeRoute(hasFleeDestination,
                        reachedFleeDestination, fleeNavigationIdle,
                        fleeDestinationDirectStep, now, fleeRepathAfter),
                surfaceExitBodyAirborne);
        class_2338 urgentFallRoute = survival.urgentFallRouteTarget();
        boolean directMeleeRoutePriority = directMeleeRoutePriorityActive(
                now, directMeleeRoutePriorityUntil);
        // Critical refreshes bypass the shared route budget.
        boolean criticalRoutePriority = transactionalPursuerReplan
                || fleeRouteBudgetPriority(fleeHealthRatio, rangedRecovery,
                        urgentFallRoute != null, directMeleeRoutePriority);
        // The delay is derived from the UUID hash, so it stays the same for one villager from tick
        // to tick.
        int sharedFleeRetryDelay = fleeBudgetRetryDelay(villager.method_5667().hashCode());
        // The shared slot is claimed only when a refresh is wanted and is not critical.
        // Short-circuit evaluation means critical refreshes never consume a shared slot.
        if (wantsFleeRouteRefresh && !criticalRoutePriority
                && !SmartVillagerManager.getInstance().claimFleeRouteRefresh(
                        villager.method_37908(), now, villager.method_5667(),
                        sharedFleeRetryDelay)) {
            // No shared route-refresh slot this tick: take a checked direct step
            // instead and retry the full route search after the shared delay.
            class_2338 deferredFlightAnchor = getDefenseAnchor();
            // A denied refresh is answered with a single checked direct step. It uses the same
            // civic radius, homeward curve and wounded elevation rules as a full refresh.
            boolean deferredThreatPressing = trackedThreat != null
                    && trackedThreatStillPressing(trackedThreat);
            boolean deferredDirectContact = trackedThreat != null
                    && directMeleeContact(villager.method_5858(trackedThreat));
            int deferredCivicRadius = activeFleeCivicRadius(deferredThreatPressing,
                    deferredDirectContact, deferredFlightAnchor, here);
            boolean deferredContactOuterFlight = shouldUsePressedOuterFleeLeg(
                    deferredFlightAnchor, here, deferredCivicRadius);
            boolean deferredCoverDeferredForMelee = shouldDeferCoveredFleeShelterForMelee(
                    completedRecoveryEntryAvailable, rangedRecovery,
                    trackedThreatDistanceSq, trackedThreatHasLine);
            boolean deferredWoundedCivicReturn = shouldPreferWoundedCivicReturn(
                    shouldUseWoundedCivicRegroup(
                            shouldPreferCoveredFleeShelter(fleeHealthRatio, rangedRecovery),
                            completedRecoveryEntryAvailable,
                            deferredCoverDeferredForMelee),
                    deferredFlightAnchor, here);
            boolean deferredPressedCivicReturn = shouldPreferPressedCivicReturn(
                    deferredDirectContact, deferredFlightAnchor, here);
            // The step curves homeward beyond 24 blocks from the anchor. On the pressed outer leg,
            // it curves only when a wounded or pressed civic return is preferred.
            boolean deferredCurveHomeward = outsideHorizontalRadius(
                    deferredFlightAnchor, here, 24)
                    && (!deferredContactOuterFlight || deferredWoundedCivicReturn
                            || deferredPressedCivicReturn);
            class_2338 deferredStep = safestCivicFleeScramble(here, fleeThreatPosition,
                    deferredFlightAnchor, deferredCivicRadius, deferredCurveHomeward);
            // The sidestep result replaces the scramble outright.
            if (shouldAttemptPressureSidestep(deferredThreatPressing, deferredStep != null)) {
                deferredStep = safestCivicFleeSidestep(here, fleeThreatPosition,
                        deferredFlightAnchor, deferredCivicRadius,
                        deferredCurveHomeward);
            }
            boolean deferredCivicDescent = deferredCurveHomeward
                    && deferredStep != null
                    && !fleeEndpointIncreasesCivicDistance(
                            deferredFlightAnchor, here, deferredStep);
            // A step that breaks the wounded elevation floor is dropped rather than taken.
            if (!woundedStepElevationAllowed(deferredCivicDescent,
                    deferredThreatPressing, fleeEndpointRespectsWoundedElevation(
                            deferredStep, activeFleeElevationFloor))) {
                deferredStep = null;
            }
            // Navigation and any committed direct step are released whether or not a deferred step
            // is issued.
            villager.method_5942().method_6340();
            committedFleeDirectStepTarget = null;
            // The step must also fit what move control can carry out from the current block.
            if (deferredStep != null && SurvivalReflexes.directFleeStepFitsMoveControl(here, deferredStep)) {
                commandDirectFleeStep(deferredStep, s);
                // The receipt expires after the shared retry delay, at the same time as the next
                // refresh attempt.
                deferredFleeDirectStepTarget = deferredStep.method_10062();
                deferredFleeDirectStepUntil = now + sharedFleeRetryDelay;
            } else {
                clearDeferredFleeDirectStepReceipt();
            }
            fleeDestination = null;
            fleeNavigationPath = null;
            fleeDestinationSheltered = false;
            fleeDestinationNaturalRefuge = false;
            fleeDestinationRangedScreened = false;
            fleeDestinationDirectStep = false;
            fleeDestinationSurfaceExit = false;
            fleeDestinationContactCorridor = false;
            fleeSurfaceExitCommitUntil = Long.MIN_VALUE;
            // The full route search is not retried until the shared retry delay has passed.
            fleeRepathAfter = now + sharedFleeRetryDelay;
            clearShelteredDoorHandoff();
        } else if (wantsFleeRouteRefresh) {
            // The direct-melee priority window is consumed by the first refresh it grants.
            if (directMeleeRoutePriority) directMeleeRoutePriorityUntil = Long.MIN_VALUE;
            // Candidates are probed on fleePathProbe; only the chosen path reaches live
            // navigation, through the start calls below.
            class_1409 fleePathProbe = detachedPathProbe();
            VillageManager villages = VillageManager.getInstance();
            class_2338 rawHome = villages.householdOf(villager.method_5667());
            Blueprint.Type completedHomeType = rawHome == null ? null : villages.completedHomeType(villager.method_5667(), rawHome);
            // When covered shelter is preferred, the emergency shelter replaces the household
            // home, and its completed type is looked up again.
            if (preferCoveredFleeShelter) {
                emergencyShelter = emergencyShelterOrigin();
                rawHome = emergencyShelter;
                completedHomeType = rawHome == null ? null : villages.completedHomeType(villager.method_5667(), rawHome);
            }
            class_2338 home = completedHomeLanding(rawHome);
            // An urgent covered home needs a completed type, a landing, the shelter preference and
            // no active entry veto.
            boolean urgentCoveredHome = completedHomeType != null && home != null && preferCoveredFleeShelter
                    && !shelterEntryVetoActive(compromisedShelterTarget, home, now,
                            compromisedShelterTargetUntil);
            // The front-approach landing is only used under ranged recovery.
            class_2338 coveredHomeApproach = urgentCoveredHome && rangedRecovery
                    ? SurvivalReflexes.completedHomeFrontApproachLanding(villager.method_37908(), completedHomeType, rawHome) : null;
            boolean deferCoveredHomeForMelee = shouldDeferCoveredFleeShelterForMelee(
                    urgentCoveredHome, rangedRecovery,
                    trackedThreat == null ? Double.POSITIVE_INFINITY : villager.method_5858(trackedThreat),
                    trackedThreat != null && trackedThreat.method_6057(villager));
            class_2338 flightAnchor = getDefenseAnchor();
            class_2338 civicLanding = flightAnchor == null ? null
                    : SurvivalReflexes.nearestSurfaceDryLandingNear(villager.method_37908(), flightAnchor, 10);
            boolean woundedCivicRegroup = shouldUseWoundedCivicRegroup(
                    preferCoveredFleeShelter, urgentCoveredHome, deferCoveredHomeForMelee);
            boolean woundedCivicReturnPriority = shouldPreferWoundedCivicReturn(
                    woundedCivicRegroup, flightAnchor, here);
            boolean pressedCivicReturnPriority = shouldPreferPressedCivicReturn(trackedThreatDirectContact, flightAnchor, here);
            boolean civicReturnPriority = woundedCivicReturnPriority || pressedCivicReturnPriority;
            // Home is left out of the refuge search when it is deferred for melee. The civic
            // landing is only offered during a wounded regroup.
            class_2338 refuge = saferFleeRefuge(here, tp, deferCoveredHomeForMelee ? null : home,
                    woundedCivicRegroup ? civicLanding : null);
            boolean trackedThreatRangedForNaturalRefuge = trackedThreat != null
                    && combatSystem.isRangedRecoveryThreat(trackedThreat);
            // Natural refuge within 12 blocks is searched only in the critical cases the predicate
            // allows, and it is dropped when vetoed as compromised.
            class_2338 naturalRefuge = shouldSearchCriticalNaturalRefuge(
                            fleeHealthRatio, urgentCoveredHome, trackedThreat != null,
                            trackedThreatRangedForNaturalRefuge)
                    ? SurvivalReflexes.nearestDefensibleNaturalRefugeNear(
                            villager.method_37908(), here, 12, villager) : null;
            if (naturalRefuge != null && shelterEntryVetoActive(
                    compromisedShelterTarget, naturalRefuge, now,
                    compromisedShelterTargetUntil)) naturalRefuge = null;
            // Candidate endpoints in priority order: shelter first, then civic
            // return, refuge, ranged turns, escape lanes and fallbacks.
            LinkedHashSet<class_2338> candidates = new LinkedHashSet<>();
            // Insertion order is the probe priority. Adding a position already present leaves it
            // at its earlier, higher-priority slot.
            if (urgentCoveredHome) candidates.add(home);
            if (coveredHomeApproach != null && !coveredHomeApproach.equals(home)) candidates.add(coveredHomeApproach);
            if (naturalRefuge != null) candidates.add(naturalRefuge);
            if (civicReturnPriority && civicLanding != null) {
                candidates.add(civicLanding);
                // Shoulders 8 blocks out at fixed angles around the bearing to the anchor.
                class_243 civicward = new class_243(
                        flightAnchor.method_10263() - here.method_10263(), 0.0,
                        flightAnchor.method_10260() - here.method_10260());
                // The shoulder angles are chosen from the UUID hash.
                for (double angle : woundedCivicReturnAngles(villager.method_5667().hashCode())) {
                    class_2338 shoulder = SurvivalReflexes.dryLandAtEscapeAngle(
                            villager.method_37908(), here, civicward, 8, angle);
                    if (shoulder != null) candidates.add(shoulder);
                }
            }
            if (refuge != null) candidates.add(refuge);
            // Under ranged attack, try turned lanes before the straight escape ray.
            if (rangedRecovery) {
                // Turned lanes are tried at 16, 10 and then 6 blocks.
                for (int r : new int[]{16, 10, 6}) {
                    for (double angle : rangedEscapeAngles(
                            villager.method_5667().hashCode())) {
                        class_2338 turn = SurvivalReflexes.dryLandAtEscapeAngle(
                                villager.method_37908(), here, away, r, angle);
                        if (turn != null) candidates.add(turn);
                    }
                }
            }
            // Straight escape lanes are tried farthest first: 24, 16, 10, 6.
            for (int r : new int[]{24, 16, 10, 6}) {
                class_2338 lane = SurvivalReflexes.dryLandAlongEscape(
                        villager.method_37908(), here, away, r);
                if (lane != null) candidates.add(lane);
            }
            if (!rangedRecovery) {
                // Perpendicular and oblique lanes for when the straight escape ray is blocked.
                for (int r : new int[]{16, 10, 6}) {
                    // Right angles and 120-degree turns either side of the escape bearing.
                    for (double angle : new double[]{Math.PI / 2.0, -Math.PI / 2.0, Math.PI * 2.0 / 3.0, -Math.PI * 2.0 / 3.0}) {
                        class_2338 turn = SurvivalReflexes.dryLandAtEscapeAngle(
                                villager.method_37908(), here, away, r, angle);
                        if (turn != null) candidates.add(turn);
                    }
                }
            }
            // Last candidate: the nearest dry land within 12 blocks that lies further from the
            // threat point.
            class_2338 nearby = SurvivalReflexes.nearestDryLandFurtherFrom(
                    villager.method_37908(), here, tp, 12);
            if (nearby != null) candidates.add(nearby);
            boolean trackedThreatPressing = trackedThreat != null
                    && trackedThreatStillPressing(trackedThreat);
            boolean trackedThreatInDirectContact = trackedThreat != null
                    && directMeleeContact(villager.method_5858(trackedThreat));
            int civicFlightRadius = activeFleeCivicRadius(
                    trackedThreatPressing, trackedThreatInDirectContact,
                    flightAnchor, here);
            boolean contactOuterFlight = shouldUsePressedOuterFleeLeg(
                    flightAnchor, here, civicFlightRadius);
            boolean curveHomeward = outsideHorizontalRadius(flightAnchor, here, 24)
                    && !contactOuterFlight;
            boolean homewardRecoveryPriority = curveHomeward || civicReturnPriority;
            // The civic landing is added this late only if it was not already given an earlier
            // slot.
            if (curveHomeward && civicLanding != null) candidates.add(civicLanding);
            class_2338 contactScramble = null;
            // The contact scramble is computed before the route search, so a fall or surface exit
            // can yield to it.
            if (trackedThreatInDirectContact) {
                contactScramble = safestCivicFleeScramble(here, fleeThreatPosition,
                        flightAnchor, civicFlightRadius, curveHomeward);
                boolean contactCivicDescent = curveHomeward && contactScramble != null
                        && !fleeEndpointIncreasesCivicDistance(
                                flightAnchor, here, contactScramble);
                if (!woundedStepElevationAllowed(contactCivicDescent,
                        trackedThreatPressing, fleeEndpointRespectsWoundedElevation(
                                contactScramble, activeFleeElevationFloor))) {
                    contactScramble = null;
                }
            }

            class_2338 dest = null;
            class_11 chosenPath = null;
            class_2338 chosenPathRequest = null;
            int chosenPathCompletionDistance = 0;
            boolean chosenPathSheltered = false;
            boolean chosenPathNaturalRefuge = false;
            boolean chosenPathCivicReturn = false;
            boolean usedSurfaceExit = false;
            String surfaceExitEvent = null;
            String surfaceExitDetail = null;
            // During a damaging fall, climb out at least two blocks along a safe route.
            if (urgentFallRoute != null
                    && !shouldPreferContactScrambleBeforeSurfaceExit(
                            trackedThreatInDirectContact, contactScramble != null)) {
                class_11 fallPath = fleePathProbe.method_6348(urgentFallRoute, 1);
                if (RouteSafety.isSafeTacticalReachable(villager.method_37908(), fallPath)
                        && surfaceExitClearsDropExposurePromptly(here, fallPath)
                        && fleePathRespectsWoundedElevation(fallPath, activeFleeElevationFloor)) {
                    // The endpoint is the path's last node, which can fall short of the requested
                    // target.
                    class_2338 actualEnd = fallPath.method_40(fallPath.method_38() - 1).method_22879();
                    boolean fallCivicRoute = curveHomeward
                            ? fleePathRespectsCivicBoundary(
                                    flightAnchor, here, fallPath, 4.0)
                                    && !fleeEndpointIncreasesCivicDistance(
                                            flightAnchor, here, actualEnd)
                            : fleePathStaysWithinCivicRing(
                                    flightAnchor, fallPath, civicFlightRadius);
                    // The climb must gain at least two blocks: from y=60 the endpoint must be at
                    // y=62 or higher.
                    if (actualEnd.method_10264() >= here.method_10264() + 2
                            && fallCivicRoute) {
                        dest = actualEnd;
                        chosenPath = fallPath;
                        chosenPathRequest = urgentFallRoute;
                        chosenPathCompletionDistance = 1;
                        usedSurfaceExit = true;
                        surfaceExitEvent = "FLEE_FALL_SURFACE_EXIT";
                        surfaceExitDetail = "damaging fall at y=" + here.method_10264()
                                + "; climbing to " + actualEnd.method_23854();
                    }
                }
            }
            // Only a rotating batch of candidates is path-probed per refresh; the
            // cursor carries on where this batch stopped.
            class_2338 emergencyDest = null;
            class_11 emergencyPath = null;
            class_2338 emergencyPathRequest = null;
            int emergencyPathCompletionDistance = 0;
            List<class_2338> candidateBatchSource = new ArrayList<>(candidates);
            // The batch start comes from the cursor and the index below wraps modulo the list
            // size. For example, with 7 candidates, start 5 and batch size 4, the probed indices
            // are 5, 6, 0, 1.
            int candidateBatchStart = fleeCandidateBatchStart(fleeCandidateCursor, candidateBatchSource.size());
            int candidatesEvaluated = 0;
            boolean urgentMeleeCorner = recentDirectMeleeContact
                    && trackedThreatPressing;
            boolean forceTerrainRecovery =
                    shouldAttemptGroundedNoRouteTerrainEscape(
                            villager.method_24828(), fleeNoRouteRefreshes,
                            urgentMeleeCorner);
            // Forced terrain recovery, ranged recovery and the list size together decide how many
            // candidates one refresh may probe.
            int candidateBatchSize = fleeCandidateBatchSize(forceTerrainRecovery, rangedRecovery, candidateBatchSource.size());
            boolean chosenPathRangedScreened = false;
            // Keep probing while nothing has been chosen. Under ranged recovery, also keep probing
            // until a ranged-screened path is chosen. The batch size is always the upper bound, so
            // one refresh never probes more than candidateBatchSize paths.
            for (int offset = 0; (chosenPath == null
                            || rangedRecovery && !chosenPathRangedScreened)
                    && offset < candidateBatchSize; offset++) {
                class_2338 candidate = candidateBatchSource.get((candidateBatchStart + offset) % candidateBatchSource.size());
                candidatesEvaluated++;
                boolean requestedHomeCandidate = urgentCoveredHome && candidate.equals(home);
                boolean requestedCoveredApproach = coveredHomeApproach != null
                        && candidate.equals(coveredHomeApproach);
                boolean requestedNaturalRefuge =
                        naturalRefuge != null && candidate.equals(naturalRefuge);
                // A home candidate is probed with completion distance 0 when the villager is
                // already committed to a sheltered destination, and 1 otherwise.
                int completionDistance = requestedHomeCandidate && fleeDestinationSheltered ? 0 : 1;
                class_11 path = fleePathProbe.method_6348(candidate, completionDistance);
                class_2338 actualEnd = path != null && path.method_38() > 0
                        ? path.method_40(path.method_38() - 1).method_22879() : null;
                // Home counts only when the probe for it satisfies method_21655().
                boolean exactHomeCandidate = requestedHomeCandidate && path != null && path.method_21655();
                boolean exactCoveredApproachFragment = requestedCoveredApproach
                        && path != null && path.method_21655()
                        && usefulCoveredApproachFragment(here, home, actualEnd, true);
                boolean safeCoveredArc = exactHomeCandidate && !deferCoveredHomeForMelee
                        && fleePathMaintainsStandOff(here, tp, path, 8.0);
                boolean exactNaturalRefuge = requestedNaturalRefuge
                        && path != null && path.method_21655()
                        && naturalRefuge.equals(actualEnd);
                boolean safeNaturalRefugeArc = exactNaturalRefuge && trackedThreat != null
                        && completedShelterScreensRangedThreat(naturalRefuge, trackedThreat)
                        && fleePathMaintainsStandOff(here, tp, path, 8.0);
                boolean registeredCoveredRoute = exactHomeCandidate
                        || exactCoveredApproachFragment;
                boolean shelterScreensRangedThreat = registeredCoveredRoute
                        && trackedThreat != null
                        && completedShelterScreensRangedThreat(home, trackedThreat);
                boolean screenedApproachAvoidsContact = registeredCoveredRoute
                        && fleePathKeepsMinimumDistance(tp, path, 3.0);
                boolean screenedRangedApproach = shouldUseScreenedRangedCover(
                        registeredCoveredRoute, rangedRecovery,
                        shelterScreensRangedThreat, screenedApproachAvoidsContact);
                // Under ranged attack, any reachable endpoint whose terrain blocks
                // the shooter's line also counts as cover.
                boolean screenedRangedFragment = !registeredCoveredRoute
                        && rangedRecovery && trackedThreat != null && path != null
                        && path.method_21655()
                        && usefulRangedCoverFragment(here, actualEnd, true)
                        && completedShelterScreensRangedThreat(actualEnd, trackedThreat)
                        && fleePathMaintainsStandOff(here, tp, path, 8.0);
                boolean civicRoute = curveHomeward
                        ? fleePathRespectsCivicBoundary(flightAnchor, here, path, 4.0)
                                && !fleeEndpointIncreasesCivicDistance(flightAnchor, here, actualEnd)
                        : fleePathStaysWithinCivicRing(flightAnchor, path, civicFlightRadius);
                boolean admissibleRangedScreenedFragment = admissibleRangedScreenFragment(
                        screenedRangedFragment, civicRoute);
                boolean safeCivicArc = curveHomeward && civicRoute
                        && fleePathMaintainsStandOff(here, tp, path, 8.0);
                boolean safePriorityCivicReturn = civicReturnPriority
                        && recoveryPathRespectsCivicReturn(flightAnchor, here, path)
                        && fleePathMaintainsStandOff(here, tp, path, 8.0);
                // Every candidate must avoid water, deep water, deep subsurface, damaging and
                // irreversible drops and contact hazards. Knockback drops are also excluded when
                // the health margin requires it, and the wounded elevation rule must hold. It must
                // keep separation from the threat or qualify through one of the listed cover or
                // civic arcs.
                if (path != null && path.method_38() > 0
                        && !RouteSafety.entersOrEndsInWater(villager.method_37908(), path)
                        && !RouteSafety.entersOrBordersDeepWater(villager.method_37908(), path)
                        && !RouteSafety.entersDeepSubsurface(villager.method_37908(), path, 6)
                        && !RouteSafety.containsDamagingDrop(path)
                        && !RouteSafety.entersOrBordersDamagingDrop(villager.method_37908(), path)
                        && (!requiresMovingKnockbackMargin(fleeHealthRatio)
                        || !RouteSafety.entersOrBordersMovingKnockbackDrop(villager.method_37908(), path))
                        && !RouteSafety.entersOrBordersContactHazard(villager.method_37908(), path)
                        && !RouteSafety.containsIrreversibleTacticalDrop(path)
                        && woundedRouteElevationAllowed(exactHomeCandidate,
                                safeCivicArc, safePriorityCivicReturn, trackedThreatPressing,
                                fleePathRespectsWoundedElevation(path, activeFleeElevationFloor))
                        && (fleePathMaintainsSeparation(here, tp, path)
                        || safeCoveredArc || safeNaturalRefugeArc || screenedRangedApproach
                        || admissibleRangedScreenedFragment
                        || safeCivicArc || safePriorityCivicReturn)) {
                    // Operator precedence matters here: && binds tighter than ||. A
                    // covered-approach fragment counts only when it is also a screened ranged
                    // approach. A home candidate counts when its endpoint is useful, when a safe
                    // or screened arc ends at a useful homecoming, or when it completes an
                    // existing covered commitment.
                    boolean exactCoveredRoute = exactCoveredApproachFragment
                            && screenedRangedApproach
                            || exactHomeCandidate && (usefulCoveredFleeEndpoint(
                                    here, tp, home, actualEnd, true)
                            || (safeCoveredArc || screenedRangedApproach)
                                    && usefulCoveredHomecomingEndpoint(
                                            here, home, actualEnd, true)
                            || completesCoveredFleeCommitment(fleeDestinationSheltered, home, actualEnd, true));
                    boolean exactNaturalRefugeRoute = safeNaturalRefugeArc
                            && usefulCoveredHomecomingEndpoint(
                                    here, naturalRefuge, actualEnd, true);
                    boolean usefulCivicReturn = (safeCivicArc || safePriorityCivicReturn)
                            && usefulHomewardFleeEndpoint(flightAnchor, here, actualEnd);
                    boolean preferThisRangedScreen = admissibleRangedScreenedFragment
                            && (!chosenPathRangedScreened
                            || preferRangedCoverEndpoint(here, tp, actualEnd, dest));
                    if (exactCoveredRoute || exactNaturalRefugeRoute
                            || admissibleRangedScreenedFragment
                            || usefulCivicReturn
                            || civicRoute && usefulFleeEndpoint(here, tp, actualEnd)) {
                        boolean preferThisCivicReturn = homewardRecoveryPriority
                                && usefulCivicReturn
                                && (!chosenPathCivicReturn
                                || preferHomewardFleeEndpoint(flightAnchor, actualEnd, dest));
                        // The first acceptable endpoint is kept unless a later one is a preferred
                        // civic return or a preferred ranged screen.
                        if (dest == null || preferThisCivicReturn || preferThisRangedScreen) {
                            dest = committedFleeDestination(exactCoveredRoute, home, actualEnd);
                            chosenPath = path;
                            chosenPathRequest = candidate;
                            chosenPathCompletionDistance = completionDistance;
                            chosenPathSheltered = exactCoveredRoute;
                            chosenPathNaturalRefuge = exactNaturalRefugeRoute;
                            chosenPathCivicReturn = usefulCivicReturn;
                            chosenPathRangedScreened = admissibleRangedScreenedFragment;
                            if (exactCoveredRoute && screenedRangedApproach) {
                                Diagnostics.get().event("COVER_ROUTE_COMMIT", villager,
                                        "ranged firing line blocked by completed home at "
                                                + home.method_23854());
                            } else if (admissibleRangedScreenedFragment) {
                                Diagnostics.get().event("RANGED_SCREEN_ROUTE_COMMIT", villager,
                                        "reachable terrain blocks the firing line at "
                                                + actualEnd.method_23854());
                            } else if (exactNaturalRefugeRoute) {
                                Diagnostics.get().event("CRITICAL_NATURAL_REFUGE_COMMIT",
                                        villager, "unhoused critical survivor committed to screened terrain at "
                                                + actualEnd.method_23854());
                            }
                        }
                        // Covered and natural-refuge routes end the search at once. Otherwise
                        // searching continues only when homeward or ranged priority could still
                        // find a better endpoint.
                        if (exactCoveredRoute || exactNaturalRefugeRoute
                                || !homewardRecoveryPriority && !rangedRecovery) break;
                    } else if (civicRoute && usefulEmergencyFleeEndpoint(here, tp, actualEnd)
                            && (emergencyDest == null
                            || preferEmergencyFleeEndpoint(flightAnchor,
                                    homewardRecoveryPriority, tp, actualEnd, emergencyDest))) {
                        // A civic emergency endpoint is kept as a fallback, and the best one seen
                        // so far is chosen by preferEmergencyFleeEndpoint.
                        emergencyDest = actualEnd;
                        emergencyPath = path;
                        emergencyPathRequest = candidate;
                        emergencyPathCompletionDistance = completionDistance;
                    }
                }
            }
            // The emergency route is used only when no useful endpoint was found. The cover and
            // screen flags are cleared because it is none of those.
            if (dest == null) {
                dest = emergencyDest;
                chosenPath = emergencyPath;
                chosenPathRequest = emergencyPathRequest;
                chosenPathCompletionDistance = emergencyPathCompletionDistance;
                chosenPathSheltered = false;
                chosenPathNaturalRefuge = false;
                chosenPathRangedScreened = false;
            }

            // With no candidate route, continue a surface climb already under way
            // or, when trapped in a terrain pocket, start one.
            boolean continueProvedSurfaceClimb = shouldContinueFleeSurfaceExit(
                    fleeDestinationSurfaceExit, reachedFleeDestination,
                    here.method_10264(), rememberedFleeElevationFloor);
            // A terrain pocket can only be detected in a class_3218 world.
            boolean trappedInOpenTerrainPocket = villager.method_37908() instanceof class_3218 surfaceWorld
                    && genuineSurfaceExitPocket(surfaceWorld, here);
            boolean ordinarySurfaceExitJustified = continueProvedSurfaceClimb
                    || trappedInOpenTerrainPocket && shouldAttemptFleeSurfaceExit(
                    now, lastFleeSurfaceExitTick, fleeHealthRatio, trackedThreatPressing);
            // A surface climb is tried only when no route was chosen and a preferred contact
            // scramble does not exist.
            if (dest == null && !shouldPreferContactScrambleBeforeSurfaceExit(
                    trackedThreatInDirectContact, contactScramble != null)
                    && ordinarySurfaceExitJustified) {
                class_2338 surface = SurvivalReflexes.nearestHigherSurfaceDryLandingNear(
                        villager.method_37908(), here, 12, 2);
                if (surface != null) {
                    class_11 surfacePath = fleePathProbe.method_6348(surface, 1);
                    if (RouteSafety.isSafeTacticalReachable(villager.method_37908(), surfacePath)
                            && surfaceExitClearsDropExposurePromptly(here, surfacePath)
                            && fleePathRespectsWoundedElevation(
                                    surfacePath, activeFleeElevationFloor)) {
                        class_2338 actualEnd = surfacePath.method_40(surfacePath.method_38() - 1).method_22879();
                        boolean surfaceCivicRoute = curveHomeward
                                ? fleePathRespectsCivicBoundary(flightAnchor, here, surfacePath, 4.0)
                                        && !fleeEndpointIncreasesCivicDistance(flightAnchor, here, actualEnd)
                                : fleePathStaysWithinCivicRing(flightAnchor, surfacePath, civicFlightRadius);
                        // The probed path may stop short of the landing, so the two-block gain is
                        // checked on its actual endpoint.
                        if (actualEnd.method_10264() >= here.method_10264() + 2) {
                            if (surfaceCivicRoute) {
                                dest = actualEnd;
                                chosenPath = surfacePath;
                                chosenPathRequest = surface;
                                chosenPathCompletionDistance = 1;
                                chosenPathSheltered = false;
                                usedSurfaceExit = true;
                                surfaceExitEvent = "FLEE_SURFACE_EXIT";
                                surfaceExitDetail = (continueProvedSurfaceClimb
                                        ? "continuing trapped climb at y=" : "escape lane blocked at y=")
                                        + here.method_10264() + "; climbing to " + actualEnd.method_23854();
                            }
                        }
                    }
                }
            }
            // The cursor advances by the number actually evaluated, not by the batch size. After
            // an early break, the next refresh starts just after the last probed candidate.
            fleeCandidateCursor = nextFleeCandidateCursor(
                    candidateBatchStart, candidatesEvaluated, candidateBatchSource.size());
            boolean directScramble = false;
            boolean physicalTerrainEscape = false;
            class_11 physicalTerrainEscapePath = null;
            // Forced terrain recovery skips the ordinary scramble and pressure sidestep and goes
            // straight to the recovery ladder.
            if (dest == null && !forceTerrainRecovery) {
                // Fall back to a checked direct step away from the threat.
                dest = contactScramble != null ? contactScramble
                        : safestCivicFleeScramble(
                        here, fleeThreatPosition, flightAnchor, civicFlightRadius,
                        curveHomeward);
                // As with the deferred step, a scramble that breaks the wounded elevation floor is
                // discarded.
                boolean directCivicDescent = curveHomeward && dest != null
                        && !fleeEndpointIncreasesCivicDistance(flightAnchor, here, dest);
                if (!woundedStepElevationAllowed(directCivicDescent,
                        trackedThreatPressing, fleeEndpointRespectsWoundedElevation(
                                dest, activeFleeElevationFloor))) {
                    dest = null;
                }
                directScramble = dest != null;
                chosenPathSheltered = false;
            }
            // When this runs it overwrites dest, and a null result leaves no destination.
            if (!forceTerrainRecovery && shouldAttemptPressureSidestep(
                    trackedThreatPressing, dest != null)) {
                dest = safestCivicFleeSidestep(here, fleeThreatPosition,
                        flightAnchor, civicFlightRadius, curveHomeward);
                boolean contactSidestepCivicDescent = curveHomeward && dest != null
                        && !fleeEndpointIncreasesCivicDistance(flightAnchor, here, dest);
                if (!woundedStepElevationAllowed(contactSidestepCivicDescent,
                        trackedThreatPressing, fleeEndpointRespectsWoundedElevation(
                                dest, activeFleeElevationFloor))) {
                    dest = null;
                }
                directScramble = dest != null;
                chosenPathSheltered = false;
                if (directScramble) {
                    Diagnostics.get().event("FLEE_PRESSURE_SIDESTEP", villager,
                            "pressing pursuer left no gaining lane; checked non-threatward step to "
                                    + dest.method_23854());
                }
            }

            boolean terrainRecoveryAttempted = false;
            // Transactional replans never reach terrain recovery; they fall back to restoring the
            // captured movement instead.
            if (dest == null && !transactionalPursuerReplan) {
                // A forced recovery has already met its failure threshold, so it is not counted
                // again.
                if (!forceTerrainRecovery) {
                    fleeNoRouteRefreshes = nextFleeRouteFailureCount(fleeNoRouteRefreshes);
                }
                // The ladder after repeated failures runs as follows: checked sidestep, contour
                // relief, pit or ledge climb, and only then breaking a doorway.
                if (shouldAttemptGroundedNoRouteTerrainEscape(
                        villager.method_24828(), fleeNoRouteRefreshes,
                        urgentMeleeCorner)) {
                    terrainRecoveryAttempted = true;
                    // After repeated route failures try a sidestep first, then a
                    // climb, and only then break blocks.
                    dest = safestCivicFleeSidestep(here, fleeThreatPosition,
                            flightAnchor, civicFlightRadius, curveHomeward);
                    boolean sidestepCivicDescent = curveHomeward
                            && dest != null
                            && !fleeEndpointIncreasesCivicDistance(flightAnchor, here, dest);
                    boolean standardSidestepElevation = woundedStepElevationAllowed(
                            sidestepCivicDescent, trackedThreatPressing,
                            fleeEndpointRespectsWoundedElevation(dest, activeFleeElevationFloor));
                    // Contour relief is allowed at most once per flight episode, through
                    // fleeContourReliefUsed.
                    boolean oneBlockContourRelief = !standardSidestepElevation
                            && oneBlockContourReliefEligible(villager.method_24828(),
                                    fleeNoRouteRefreshes,
                                    fleeContourReliefUsed, here.method_10264(), dest,
                                    fleeEpisodeElevationFloor, woundedFlightElevationFloor);
                    // With no sidestep, the surface height is Integer.MAX_VALUE; the comparison
                    // that uses it is only evaluated when dest is non-null.
                    int sidestepSurfaceY = dest == null ? Integer.MAX_VALUE
                            : villager.method_37908().method_8624(
                                    class_2902.class_2903.field_13203,
                                    dest.method_10263(), dest.method_10260());
                    boolean rangedWoundContourRelief = !standardSidestepElevation
                            && !oneBlockContourRelief
                            && oneBlockRangedWoundContourReliefEligible(
                                    villager.method_24828(), fleeNoRouteRefreshes,
                                    fleeContourReliefUsed,
                                    trackedThreat != null
                                            && combatSystem.isRangedRecoveryThreat(trackedThreat),
                                    dest != null && dest.method_10264()
                                            >= sidestepSurfaceY - 1,
                                    dest != null && !fleeEndpointIncreasesCivicDistance(
                                            flightAnchor, here, dest),
                                    villager.method_19538().method_1025(fleeThreatPosition),
                                    SurvivalReflexes.fleeStepDistanceSquared(dest, fleeThreatPosition),
                                    here.method_10264(), dest, woundedFlightElevationFloor);
                    // The sidestep survives only when one of the three elevation allowances holds.
                    if (!standardSidestepElevation && !oneBlockContourRelief
                            && !rangedWoundContourRelief) {
                        dest = null;
                    }
                    directScramble = dest != null;
                    if (directScramble) {
                        if (oneBlockContourRelief || rangedWoundContourRelief) {
                            fleeContourReliefUsed = true;
                            Diagnostics.get().event(rangedWoundContourRelief
                                            ? "FLEE_RANGED_WOUND_CONTOUR_RELIEF"
                                            : "FLEE_CONTOUR_RELIEF", villager,
                                    rangedWoundContourRelief
                                            ? "four checked route failures left one surface step downhill "
                                            + "which gained ranged separation and returned toward the village at "
                                            + dest.method_23854()
                                            : "four checked route failures proved a dry one-block exit "
                                            + "below the episode contour at " + dest.method_23854());
                        }
                        Diagnostics.get().event("FLEE_TERRAIN_SIDESTEP", villager,
                                "no safe route after " + fleeNoRouteRefreshes
                                        + " bounded refreshes; checked buffered non-threatward step to "
                                        + dest.method_23854());
                    } else {
                        // Climb targets rejected from this block are passed in, so preparation can
                        // rotate to another target.
                        Set<class_2338> rejectedClimbs = failedFleeClimbTargetsAt(here);
                        PitClimbPreparation pitClimb = preparePitClimb(rejectedClimbs);
                        // The pressed ledge climb is tried only when no pit climb was prepared.
                        if (pitClimb == null) pitClimb = preparePressedLedgeClimb(here, fleeThreatPosition, flightAnchor, civicFlightRadius, curveHomeward, fleeNoRouteRefreshes, urgentMeleeCorner, trackedThreatPressing, rejectedClimbs);
                        if (pitClimb == null) {
                            physicalTerrainEscape = digFleeDoorway(here, fleeThreatPosition, flightAnchor, civicFlightRadius, curveHomeward);
                        }
                        else if (pitClimb.blockCleared()) physicalTerrainEscape = true;
                        else if (pitClimb.routeTarget() != null) {
                            // Completion distance 0: the climb must reach its target exactly.
                            physicalTerrainEscapePath = fleePathProbe.method_6348(
                                    pitClimb.routeTarget(), 0);
                            if (physicalTerrainEscapePath != null) {
                                class_2338 terrainEnd = physicalTerrainEscapePath.method_38() > 0
                                        ? physicalTerrainEscapePath.method_40(physicalTerrainEscapePath.method_38() - 1).method_22879()
                                        : null;
                                boolean terrainCivicRoute = terrainEnd != null
                                        && (curveHomeward
                                        ? fleePathRespectsCivicBoundary(flightAnchor, here, physicalTerrainEscapePath, 4.0)
                                        && !fleeEndpointIncreasesCivicDistance(flightAnchor, here, terrainEnd)
                                        : fleePathStaysWithinCivicRing(flightAnchor, physicalTerrainEscapePath, civicFlightRadius));
                                // A terrain path must end exactly on the target and above the
                                // current height, and pass every safety, drop, elevation and civic
                                // check.
                                boolean safeTerrainPath = terrainEnd != null
                                        && terrainEnd.equals(pitClimb.routeTarget())
                                        && terrainEnd.method_10264() > here.method_10264()
                                        && RouteSafety.isSafeTacticalReachable(villager.method_37908(), physicalTerrainEscapePath)
                                        && surfaceExitClearsDropExposurePromptly(here, physicalTerrainEscapePath)
                                        && fleePathRespectsWoundedElevation(
                                                physicalTerrainEscapePath, activeFleeElevationFloor)
                                        && terrainCivicRoute;
                                if (safeTerrainPath) {
                                    dest = terrainEnd;
                                    chosenPath = physicalTerrainEscapePath;
                                    chosenPathRequest = pitClimb.routeTarget();
                                    chosenPathCompletionDistance = 0;
                                    chosenPathSheltered = false;
                                    usedSurfaceExit = true;
                                    surfaceExitEvent = "FLEE_TERRAIN_ESCAPE";
                                    surfaceExitDetail = "no safe route after "
                                            + fleeNoRouteRefreshes
                                            + " bounded refreshes; mode=path target="
                                            + terrainEnd.method_23854();
                                } else {
                                    // The refused target is stored against this block and excluded
                                    // on the next preparation here.
                                    rememberRejectedFleeClimb(here, pitClimb.routeTarget());
                                    Diagnostics.get().event("FLEE_TERRAIN_ESCAPE_REJECTED",
                                            villager, "mode=path_rejected; climb did not satisfy the complete drop/water/elevation/civic proof at "
                                            + here.method_23854() + "; rotating away from target "
                                            + pitClimb.routeTarget().method_23854());
                                    physicalTerrainEscape = digFleeDoorway(here, fleeThreatPosition, flightAnchor, civicFlightRadius, curveHomeward);
                                }
                            } else {
                                rememberRejectedFleeClimb(here, pitClimb.routeTarget());
                                Diagnostics.get().event("FLEE_TERRAIN_ESCAPE_REJECTED",
                                        villager, "mode=path_rejected; prepared climb had no exact reachable path at "
                                        + here.method_23854() + "; rotating away from target "
                                        + pitClimb.routeTarget().method_23854());
                                physicalTerrainEscape = digFleeDoorway(here, fleeThreatPosition, flightAnchor, civicFlightRadius, curveHomeward);
                            }
                        } else {
                            physicalTerrainEscape = digFleeDoorway(here, fleeThreatPosition, flightAnchor, civicFlightRadius, curveHomeward);
                        }
                        if (physicalTerrainEscape) {
                            Diagnostics.get().event("FLEE_TERRAIN_ESCAPE", villager,
                                    "no safe route after " + fleeNoRouteRefreshes
                                            + " bounded refreshes; mode=block_break at "
                                            + here.method_23854());
                            // After a block break, a checked sidestep through the opening is
                            // attempted within the same refresh.
                            class_2338 openedTerrainStep = safestCivicFleeSidestep(
                                    here, fleeThreatPosition, flightAnchor, civicFlightRadius,
                                    curveHomeward);
                            boolean openedStepCivicDescent = curveHomeward
                                    && openedTerrainStep != null
                                    && !fleeEndpointIncreasesCivicDistance(
                                            flightAnchor, here, openedTerrainStep);
                            if (!woundedStepElevationAllowed(openedStepCivicDescent,
                                    trackedThreatPressing, fleeEndpointRespectsWoundedElevation(
                                            openedTerrainStep, activeFleeElevationFloor))) {
                                openedTerrainStep = null;
                            }
                            if (openedTerrainStep != null) {
                                dest = openedTerrainStep;
                                directScramble = true;
                                chosenPathSheltered = false;
                                Diagnostics.get().event("FLEE_TERRAIN_OPENING_STEP", villager,
                                        "the moat-safe break opened a checked body step to "
                                                + openedTerrainStep.method_23854());
                            }
                        }
                    }
                }
            }
            // The failure counter is adjusted according to whether terrain recovery was attempted
            // this refresh.
            fleeNoRouteRefreshes = fleeFailuresAfterTerrainAttempt(
                    fleeNoRouteRefreshes, terrainRecoveryAttempted);

            boolean replacementPathHandoffFailed = false;
            if (dest != null && chosenPath != null) {
                class_11 requestedPath = chosenPath;
                boolean pathStarted;
                if (usedSurfaceExit) {
                    // The terrain-escape path is identified by reference and started through the
                    // exact surface-exit start.
                    pathStarted = requestedPath == physicalTerrainEscapePath
                            ? startExactSurfaceExitPath(requestedPath,
                                    chosenPathRequest, chosenPathCompletionDistance, s)
                            : startSurfaceExitPath(requestedPath,
                                    chosenPathRequest, chosenPathCompletionDistance, s);
                } else {
                    pathStarted = startOwnedNavigationPath(requestedPath,
                            chosenPathRequest, chosenPathCompletionDistance, s,
                            transactionalPursuerReplan);
                }
                // Live navigation can refuse or replace the probed path. Only the same path
                // object, or one that method_41 accepts as equal, counts as kept, and navigation
                // must not be idle.
                class_11 startedPath = pathStarted
                        ? villager.method_5942().method_6345() : null;
                // Only commit to the route if live navigation actually kept the probed path.
                boolean retainedRequestedPath = startedPath != null
                        && !villager.method_5942().method_6357()
                        && (startedPath == requestedPath
                        || startedPath.method_41(requestedPath));
                if (!retainedRequestedPath) {
                    // Only a transactional replan needs to know that its replacement was refused,
                    // so that the captured velocity is restored below.
                    replacementPathHandoffFailed = transactionalPursuerReplan;
                    dest = null;
                    chosenPath = null;
                    chosenPathSheltered = false;
                    chosenPathNaturalRefuge = false;
                    usedSurfaceExit = false;
                    // Refused handoffs add to the no-route failure count only when
                    // shouldCountRejectedFleePathHandoff allows it for this kind of path.
                    if (shouldCountRejectedFleePathHandoff(transactionalPursuerReplan,
                            requestedPath == physicalTerrainEscapePath)) {
                        fleeNoRouteRefreshes =
                                nextFleeRouteFailureCount(fleeNoRouteRefreshes);
                        Diagnostics.get().event("FLEE_ROUTE_HANDOFF_REJECTED", villager,
                                "safe path probe was not retained by live navigation; failures="
                                        + fleeNoRouteRefreshes + " at "
                                        + here.method_23854());
                    }
                    // A refused exact climb is remembered and followed directly by a doorway
                    // break.
                    if (requestedPath == physicalTerrainEscapePath) {
                        rememberRejectedFleeClimb(here, chosenPathRequest);
                        Diagnostics.get().event("FLEE_TERRAIN_ESCAPE_REJECTED",
                                villager, "mode=handoff_rejected; exact climb path was not retained at "
                                        + here.method_23854());
                        physicalTerrainEscape = digFleeDoorway(here, fleeThreatPosition, flightAnchor, civicFlightRadius, curveHomeward);
                    }
                } else {
                    chosenPath = startedPath;
                    if (usedSurfaceExit) {
                        if (requestedPath == physicalTerrainEscapePath) {
                            // Only the exact terrain climb gets the extra method_6233() call when
                            // it starts.
                            villager.method_5993().method_6233();
                        }
                        // This stamp feeds the surface-exit throttle in
                        // shouldAttemptFleeSurfaceExit.
                        lastFleeSurfaceExitTick = now;
                        Diagnostics.get().event(surfaceExitEvent, villager, surfaceExitDetail);
                    }
                }
            } else if (directScramble) commandDirectFleeStep(dest, s);
            boolean retainedPriorPursuerMovement = false;
            if (dest != null) {
                fleeDestination = dest;
                fleeDestinationSheltered = chosenPathSheltered;
                fleeDestinationNaturalRefuge = chosenPathNaturalRefuge;
                fleeDestinationRangedScreened = chosenPathRangedScreened;
                fleeDestinationDirectStep = directScramble;
                fleeDestinationSurfaceExit = usedSurfaceExit;
                // The contact corridor flag is what later lets the route collapse when the melee
                // gap opens.
                fleeDestinationContactCorridor = routeUsesContactFleeCorridor(
                        contactFleeCivicCeiling, trackedThreatInDirectContact,
                        trackedThreatPressing, flightAnchor, dest);
                // Surface exits get an 80-tick commit window, which is honoured while the route
                // keeps progressing.
                fleeSurfaceExitCommitUntil = usedSurfaceExit ? now + 80L : Long.MIN_VALUE;
                armFleeProgressWatch(dest, chosenPath);
            } else if (transactionalPursuerReplan && retainOrRestorePriorFleeMovement(
                    priorPursuerFleePath, priorPursuerDirectStep, priorPursuerNavigationTarget,
                    priorPursuerCompletionDistance, s)) {
                retainedPriorPursuerMovement = true;
                if (replacementPathHandoffFailed && priorPursuerVelocity != null) {
                    // Restore the horizontal velocity captured before the failed replan.
                    class_243 velocity = villager.method_18798();
                    villager.method_18800(priorPursuerVelocity.field_1352,
                            velocity.field_1351, priorPursuerVelocity.field_1350);
                }
                // A kept prior movement is reconsidered for pursuit after 10 ticks.
                fleePursuitReplanAfter = now + 10L;
            }
            else {
                // No route and nothing to restore: release every movement owner together.
                if (enterCorneredCompletedHomeIntruderDefense(trackedThreat,
                        false, trackedThreatPressing)) {
                    // Cornered home defence returns before any flee state is cleared.
                    return 0.0F;
                }
                // All movement owners are released together: the committed step, the deferred
                // receipt, the route, the destination and the door handoff.
                committedFleeDirectStepTarget = null;
                clearDeferredFleeDirectStepReceipt();
                brakeAbandonedRoute();
                fleeNavigationPath = null;
                fleeDestination = null;
                fleeDestinationSheltered = false;
                fleeDestinationNaturalRefuge = false;
                fleeDestinationRangedScreened = false;
                fleeDestinationDirectStep = false;
                fleeDestinationSurfaceExit = false;
                fleeDestinationContactCorridor = false;
                fleeSurfaceExitCommitUntil = Long.MIN_VALUE;
                clearShelteredDoorHandoff();
            }
            // The next refresh comes after 10 ticks when prior movement was kept, 4 after a block
            // break with no destination, 10 with no destination, and 20 once a destination is
            // committed.
            fleeRepathAfter = now + (retainedPriorPursuerMovement ? 10
                    : dest == null ? (physicalTerrainEscape ? 4 : 10) : 20);
        }
        // An unreached direct step is re-commanded every tick and recorded as the committed step
        // target.
        if (fleeDestinationDirectStep && fleeDestination != null
                && !hasReachedFleeDestination(villager.method_24515(),
                fleeDestination, false, true)) {
            commandDirectFleeStep(fleeDestination, s);
            committedFleeDirectStepTarget = fleeDestination;
        }
        // Inside screened cover the villager brakes and calls method_5728(false); in the open it
        // calls method_5728(true) and keeps the panic window alive.
        if (screenedByFleeShelter) {
            brakeAbandonedRoute();
            villager.method_5728(false);
        } else {
            villager.method_5728(true);
            // The panic window is extended 10 ticks on every open-ground flee tick.
            panicUntil = villager.method_37908().method_8510() + 10;
            // Glance back at the threat every 18 ticks.
            if (tickCounter % 18 == 0) {
                // tickCounter is not advanced here, so glance timing follows wherever it is
                // advanced.
                transientGazePoint = class_243.method_24953(tp);
                transientGazeTicks = 8;
            }
        }
        // Stress grows 0.01 per flee tick; 100 ticks of flight add 1.0.
        psychologySystem.addStress(0.01F);

        boolean farFromAnchor = hasSafeFleeSeparation(villager.method_24515(), tp);
        boolean recentHitWindowActive = threatenedUntil > now;
        // A vanished threat can only count as safe once a threat id was recorded and the
        // recent-hit window has closed.
        boolean trackedThreatGone = vanishedTrackedThreatCanQualifyAsSafe(
                lastThreatEntityId != null, trackedThreat == null, recentHitWindowActive);
        // && binds tighter than ||: any class_1588 qualifies, but a class_1657 qualifies only
        // while it is a known killer.
        boolean trackedThreatNoLongerPressing =
                liveTrackedThreatNoLongerPressingCanQualifyAsSafe(
                        trackedThreat != null,
                        trackedThreat instanceof class_1588
                                || trackedThreat instanceof class_1657
                                && VillageManager.getInstance().isKnownKiller(
                                        trackedThreat.method_5667(), now),
                        trackedThreat != null && trackedThreatStillPressing(trackedThreat),
                        recentHitWindowActive);
        boolean committedRangedCoverStillRequiresEntry =
                committedRangedCoverStillRequiresEntry(rangedRecovery,
                        fleeDestinationSheltered || fleeDestinationNaturalRefuge
                                || fleeDestinationRangedScreened,
                        screenedByFleeShelter || fleeDestinationRangedScreened
                                && reachedFleeDestination);
        boolean unresolvedEdgePerch = edgePerchSupport != null;
        // An unresolved edge perch blocks resolution whatever else holds.
        boolean physicallySafe = !unresolvedEdgePerch
                && (farFromAnchor && !committedRangedCoverStillRequiresEntry
                || screenedByFleeShelter
                || trackedThreatGone || trackedThreatNoLongerPressing);
        // nearbyThreats stays 1 unless outside the hit window and physically safe. In cover, only
        // same-level hostiles within 8 blocks are counted; elsewhere, only detected threats still
        // pressing.
        int nearbyThreats = 1;
        if (!recentHitWindowActive && physicallySafe) {
            nearbyThreats = (screenedByFleeShelter
                    ? combatSystem.countImmediateSameLevelHostiles(8.0)
                    : (int) combatSystem.detectThreats().stream()
                    .filter(this::trackedThreatStillPressing).count());
        }
        // Resolution also requires a physically stable body, judged from method_24828(),
        // field_6017, vertical velocity and drop borders.
        boolean stableResolutionBody = fleeBodyPhysicallyStable(villager.method_24828(),
                villager.field_6017, villager.method_18798().field_1351,
                RouteSafety.bordersDamagingDrop(villager.method_37908(), villager.method_24515()));
        boolean escaped = stableResolutionBody
                // Flight cannot resolve while a surface-exit climb still owns the body.
                && !unresolvedSurfaceExitPhysicalCommitment()
                && canFinishFlee(physicallySafe, nearbyThreats,
                        recentHitWindowActive);
        if (escaped) {
            Diagnostics.get().event("THREAT_CLEAR", villager,
                    "verified separation/cover with no local hostile");
            // Clearing the resolved state and returning the success reward end the episode.
            clearResolvedFleeState(now);
            return fleeOutcomeReward(true);
        }
        return fleeOutcomeReward(false);
    }

}
