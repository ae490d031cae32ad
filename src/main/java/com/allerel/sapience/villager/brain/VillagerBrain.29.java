package com.allerel.sapience.villager.brain;
import com.allerel.sapience.villager.building.Blueprint;
import com.allerel.sapience.villager.combat.CombatSystem;
import com.allerel.sapience.villager.diagnostics.Diagnostics;
import com.allerel.sapience.villager.gathering.GatherThrottle;
import com.allerel.sapience.villager.goals.Goal;
import com.allerel.sapience.villager.memory.MemoryBank;
import com.allerel.sapience.villager.needs.NeedSystem;
import com.allerel.sapience.villager.needs.NeedType;
import com.allerel.sapience.villager.psychology.PsychologySystem;
import com.allerel.sapience.villager.spatial.RouteSafety;
import com.allerel.sapience.villager.village.VillageManager;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.class_11;
import net.minecraft.class_1309;
import net.minecraft.class_1646;
import net.minecraft.class_2338;
import net.minecraft.class_3218;

public class VillagerBrain {
    final class_1646 villager;
    final MemoryBank memoryBank;
    final NeedSystem needSystem;
    final CombatSystem combatSystem;
    final PsychologySystem psychologySystem;
    Goal currentGoal;
    private class_2338 emergencyShelter;
    private int urgentShelterPathFailures;
    private class_2338 shelterReachTarget;
    private boolean urgentShelterExitAnnounced;
    /**
     * Long.MIN_VALUE is the no-wait value that both retry fields are reset to after arrival or
     * after a route starts.
     */
    private long shelterRecoveryRetryAfter = Long.MIN_VALUE;
    private long shelterRouteRetryAfter = Long.MIN_VALUE;
    private class_2338 shelterDirectRecoveryOrigin;
    private class_2338 shelterDirectRecoveryTarget;
    private long shelterDirectRecoveryStarted = Long.MIN_VALUE;
    private long shelterDirectRecoveryUntil = Long.MIN_VALUE;
    private class_2338 failedShelterDirectRecoveryOrigin;
    /**
     * These failed targets are only valid for failedShelterDirectRecoveryOrigin. They are cleared
     * whenever a direct step is tried from a different block, and at most four are kept.
     */
    private final Set<class_2338> failedShelterDirectRecoveryTargets = new HashSet<class_2338>();
    private class_11 fleeNavigationPath;
    boolean intentionalStillness;

    private boolean fixedPathRefreshReady(int interval) {
        long now = villager.method_37908() != null
                ? villager.method_37908().method_8510()
                : 0L;
        return GatherThrottle.fixedPathRefreshReady(villager.method_5942().method_6357(), now,
                villager.method_5667().hashCode(), interval);
    }

    /**
     * No fallback is used here: a null origin, or no completed home type for this villager, gives
     * null.
     */
    private class_2338 strictCompletedHomeInterior(class_2338 origin) {
        if (origin == null) {
            return null;
        }
        Blueprint.Type type = VillageManager.getInstance().completedHomeType(this.villager.method_5667(), origin);
        if (type == null) {
            return null;
        }
        return SurvivalReflexes.completedHomeInteriorLanding(this.villager.method_37908(), type, origin);
    }

    private class_2338 completedHomeLanding(class_2338 origin) {
        class_2338 interior = this.strictCompletedHomeInterior(origin);
        return interior != null ? interior : SurvivalReflexes.nearestRefugeLanding(this.villager.method_37908(), origin, 10);
    }

    /**
     * A threat that already exists is kept while its lease is strictly in the future. After that,
     * the incoming threat wins if there is one. For example, with existing A, incoming B and
     * activeUntil 120, the result is A at now 100 and B at now 120. A null incoming value keeps
     * the existing one even after expiry.
     */
    public static class_2338 stableFleeThreat(class_2338 existing, class_2338 incoming, long now, long activeUntil) {
        if (existing != null && activeUntil > now) {
            return existing;
        }
        return incoming != null ? incoming : existing;
    }

    /**
     * Non-finite health or safety always counts as urgent. GO_HOME is urgent at health 25% or
     * below, or at 50% or below with safety 0.05 or below. SEEK_SHELTER is urgent at health 50% or
     * below, or safety 0.25 or below. Any other type, including null, is never urgent.
     */
    public static boolean urgentRecoveryTravel(Goal.Type type, float healthRatio, float safety) {
        if (type == Goal.Type.GO_HOME) {
            return !Float.isFinite(healthRatio) || !Float.isFinite(safety)
                    || healthRatio <= 0.25f
                    || healthRatio <= 0.5f && safety <= 0.05f;
        }
        if (type != Goal.Type.SEEK_SHELTER) {
            return false;
        }
        return !Float.isFinite(healthRatio) || !Float.isFinite(safety)
                || healthRatio <= 0.5f || safety <= 0.25f;
    }

    /**
     * The SEEK_SHELTER threshold here is 0.6, not the 0.5 used for urgency. At health 0.55 a
     * shelter trip gets limit 1. At health 0.65 with safety 0.2 it is urgent but gets limit 8.
     */
    public static int urgentRecoveryPathFailureLimit(Goal.Type type, float healthRatio, float safety) {
        if (!Float.isFinite(healthRatio) || !Float.isFinite(safety)) {
            return 1;
        }
        if (type == Goal.Type.GO_HOME && VillagerBrain.urgentRecoveryTravel(type, healthRatio, safety)) {
            return 1;
        }
        if (type == Goal.Type.SEEK_SHELTER && healthRatio <= 0.6f) {
            return 1;
        }
        return 8;
    }

    /**
     * A limit of zero or less never rotates, and rotation only applies to SEEK_SHELTER with a
     * completed shelter.
     */
    public static boolean shouldRotateUnreachableShelter(Goal.Type type, boolean hasCompletedShelter,
                                                         int failures, int failureLimit) {
        return type == Goal.Type.SEEK_SHELTER
                && hasCompletedShelter
                && failureLimit > 0
                && failures >= failureLimit;
    }

    /**
     * Returns 0.3 once the destination is reached, otherwise 0.0.
     */
    private float executeGoHome() {
        class_2338 home = this.memoryBank.recallLocation("home");
        // With no remembered home, it falls back to the village centre, or else the current
        // position. That choice is stored with confidence 1.0, so later calls reuse it.
        if (home == null) {
            home = VillageManager.getInstance().hasVillage(this.villager.method_5667())
                    ? VillageManager.getInstance().getVillageCenter(this.villager.method_5667())
                    : this.villager.method_24515();
            if (home == null) {
                home = this.villager.method_24515();
            }
            this.memoryBank.rememberLocation("home", home, this.villager.method_37908(), "firsthand", 1.0f);
        }
        class_2338 household = VillageManager.getInstance().householdOf(this.villager.method_5667());
        boolean shelterGoal = this.currentGoal != null && this.currentGoal.getType() == Goal.Type.SEEK_SHELTER;
        float maxHealth = this.villager.method_6063();
        // A non-positive maximum gives a ratio of 0, which counts as urgent for both recovery goal
        // types.
        float healthRatio = maxHealth > 0.0f ? this.villager.method_6032() / maxHealth : 0.0f;
        float safety = this.needSystem.getSatisfaction(NeedType.SAFETY);
        Goal.Type travelType = this.currentGoal == null ? null : this.currentGoal.getType();
        class_2338 recoveryCivicAnchor = travelType == Goal.Type.GO_HOME || shelterGoal
                ? this.getDefenseAnchor()
                : null;
        boolean displacedHomeRecovery = VillagerBrain.requiresDisplacedHomeRecovery(
                travelType, recoveryCivicAnchor, this.villager.method_24515());
        boolean criticalHomeRecovery = travelType == Goal.Type.GO_HOME
                && (VillagerBrain.urgentRecoveryTravel(travelType, healthRatio, safety) || displacedHomeRecovery);
        boolean recoveryTravelGoal = shelterGoal || criticalHomeRecovery;
        boolean urgentRecoveryRoute = displacedHomeRecovery
                || VillagerBrain.urgentRecoveryTravel(travelType, healthRatio, safety);
        // A displaced home trip always uses a failure limit of 1.
        int recoveryPathFailureLimit = displacedHomeRecovery
                ? 1
                : VillagerBrain.urgentRecoveryPathFailureLimit(travelType, healthRatio, safety);
        // During a shelter goal the emergency shelter is re-evaluated on every call.
        if (shelterGoal) {
            this.emergencyShelter = this.emergencyShelterOrigin();
        }
        class_2338 shelter = shelterGoal ? this.emergencyShelter : household;
        // Search radius is 64 blocks, passed as the squared value 4096.
        class_2338 nearestCompletedRecoveryShelter = shelterGoal
                ? VillageManager.getInstance()
                .nearestCompletedHome(this.villager.method_5667(), this.villager.method_24515(), 64.0 * 64.0)
                : null;
        class_2338 recoveryStepAnchor = VillagerBrain.recoveryStepAnchor(
                travelType, shelter, nearestCompletedRecoveryShelter, recoveryCivicAnchor);
        // With a shelter, it lands on its interior or the nearest refuge within 10. Without one,
        // it lands on dry surface within 10 of home. If no landing is found, the raw home position
        // is kept.
        class_2338 routeHome = shelter != null
                ? this.completedHomeLanding(shelter)
                : SurvivalReflexes.nearestSurfaceDryLandingNear(this.villager.method_37908(), home, 10);
        if (routeHome != null) {
            home = routeHome;
        }
        this.shelterReachTarget = recoveryTravelGoal && shelter != null ? home : null;
        boolean skyVisibleAtBody = this.villager.method_37908().method_8311(this.villager.method_24515());
        // On arrival, the failure count, progress watch and both retry timers are reset, so a
        // later trip starts fresh.
        if (VillagerBrain.hasReachedRecoveryDestination(this.villager.method_24515(), home,
                shelter != null, recoveryTravelGoal, skyVisibleAtBody)) {
            this.brakeAbandonedRoute();
            this.intentionalStillness = true;
            this.urgentShelterPathFailures = 0;
            this.urgentShelterExitAnnounced = false;
            this.clearShelterProgressWatch();
            this.shelterRouteRetryAfter = Long.MIN_VALUE;
            this.shelterRecoveryRetryAfter = Long.MIN_VALUE;
            this.needSystem.satisfy(NeedType.COMFORT, 0.01f);
            if (shelterGoal) {
                this.needSystem.satisfy(NeedType.SAFETY, 0.01f);
            }
            this.psychologySystem.relieveStress(0.005f);
            return 0.3f;
        }
        long shelterNow = this.villager.method_37908().method_8510();
        // A direct step that is still running takes precedence over every path attempt, so nothing
        // re-paths while it is leased.
        if (this.maintainShelterDirectRecoveryStep(shelterNow)) {
            return 0.0f;
        }
        // Surface-exit authority needs an urgent route, a class_3218 world, and a position that
        // genuineSurfaceExitPocket accepts.
        boolean physicalSurfaceAuthority = urgentRecoveryRoute
                && this.villager.method_37908() instanceof class_3218 shelterWorld
                && genuineSurfaceExitPocket(shelterWorld, this.villager.method_24515());
        if (this.maintainShelterRecoveryLease(shelterNow, urgentRecoveryRoute, physicalSurfaceAuthority)) {
            return 0.0f;
        }
        // Escalation for a stalled urgent route runs in this order: a bounded civic step, then
        // rotating an unreachable shelter, then a surface exit. A non-urgent stall, or one still
        // inside its retry window, just pauses.
        if (recoveryTravelGoal && this.shelterRouteStalled(home, this.villager.method_24515())) {
            if (urgentRecoveryRoute && VillagerBrain.shelterRecoveryRetryReady(shelterNow, this.shelterRecoveryRetryAfter)) {
                // A stall on an urgent route counts as reaching the failure limit at once. This
                // lets the rotation and surface-exit checks below act on the same call instead of
                // waiting for more failed starts.
                this.urgentShelterPathFailures = Math.max(this.urgentShelterPathFailures, recoveryPathFailureLimit);
                if (VillagerBrain.shouldTryBoundedCivicRecoveryStep(
                        urgentRecoveryRoute, displacedHomeRecovery, shelter != null)
                        && this.startBoundedCivicRecoveryStep(recoveryStepAnchor)) {
                    this.clearShelterProgressWatch();
                    return 0.0f;
                }
                if (VillagerBrain.shouldRotateUnreachableShelter(travelType, shelter != null,
                        this.urgentShelterPathFailures, recoveryPathFailureLimit)) {
                    this.markShelterRouteUnavailable(home, shelterNow);
                    this.urgentShelterPathFailures = 0;
                    this.shelterReachTarget = null;
                    // This tests this.emergencyShelter, not the local shelter. So after a
                    // rotation, the civic step is only tried if emergencyShelter is null at this
                    // point.
                    if (VillagerBrain.shouldTryBoundedCivicRecoveryStep(
                            urgentRecoveryRoute, displacedHomeRecovery, this.emergencyShelter != null)
                            && this.startBoundedCivicRecoveryStep(recoveryStepAnchor)) {
                        this.clearShelterProgressWatch();
                        return 0.0f;
                    }
                    this.pauseShelterRouteForRetry(shelterNow);
                    return 0.0f;
                }
                if (physicalSurfaceAuthority && this.startUrgentSurfaceExit()) {
                    this.clearShelterProgressWatch();
                    return 0.0f;
                }
            }
            this.pauseShelterRouteForRetry(shelterNow);
            return 0.0f;
        }
        if (!recoveryTravelGoal) {
            this.clearShelterProgressWatch();
        }
        boolean routeReady = VillagerBrain.shelterRecoveryRetryReady(shelterNow, this.shelterRouteRetryAfter);
        // Taken together with routeReady below, a path only starts when the retry window has
        // passed and the 40-interval refresh is ready.
        boolean routePaced = !routeReady || this.fixedPathRefreshReady(40);
        if (routeReady && routePaced) {
            // Completion distance is 0 so the path ends on the shelter tile itself; other trips
            // stop within 1.
            int recoveryCompletionDistance = recoveryTravelGoal && shelter != null ? 0 : 1;
            // The civic-anchor constraint only applies beyond 24 blocks horizontally from the
            // anchor.
            boolean outsideCivicRecovery = recoveryTravelGoal
                    && VillagerBrain.outsideHorizontalRadius(recoveryCivicAnchor, this.villager.method_24515(), 24);
            boolean routeStarted = recoveryTravelGoal
                    ? this.startSafeShelterPathToward(
                            home, recoveryCompletionDistance, 0.6,
                            outsideCivicRecovery ? recoveryCivicAnchor : null)
                    : this.startSafePathTo(home, 1, 0.6);
            if (routeStarted) {
                this.urgentShelterPathFailures = 0;
                this.urgentShelterExitAnnounced = false;
                this.shelterRouteRetryAfter = Long.MIN_VALUE;
                this.shelterRecoveryRetryAfter = Long.MIN_VALUE;
            } else {
                if (urgentRecoveryRoute) {
                    ++this.urgentShelterPathFailures;
                    if (VillagerBrain.shouldTryBoundedCivicRecoveryStep(
                            urgentRecoveryRoute, displacedHomeRecovery, shelter != null)
                            && this.startBoundedCivicRecoveryStep(recoveryStepAnchor)) {
                        return 0.0f;
                    }
                    if (VillagerBrain.shouldRotateUnreachableShelter(travelType, shelter != null,
                            this.urgentShelterPathFailures, recoveryPathFailureLimit)) {
                        this.markShelterRouteUnavailable(home, shelterNow);
                        this.urgentShelterPathFailures = 0;
                        this.shelterReachTarget = null;
                        if (VillagerBrain.shouldTryBoundedCivicRecoveryStep(
                                urgentRecoveryRoute, displacedHomeRecovery, this.emergencyShelter != null)
                                && this.startBoundedCivicRecoveryStep(recoveryStepAnchor)) {
                            return 0.0f;
                        }
                        this.pauseShelterRouteForRetry(shelterNow);
                        return 0.0f;
                    }
                    // A surface exit only happens once failures have reached the limit.
                    if (this.urgentShelterPathFailures >= recoveryPathFailureLimit
                            && physicalSurfaceAuthority && this.startUrgentSurfaceExit()) {
                        return 0.0f;
                    }
                } else {
                    // Non-urgent failures do not build up toward rotation.
                    this.urgentShelterPathFailures = 0;
                    this.urgentShelterExitAnnounced = false;
                }
                this.pauseShelterRouteForRetry(shelterNow);
            }
        }
        return 0.0f;
    }

    /**
     * For SEEK_SHELTER, the usable shelter is preferred, then the nearest completed one. The civic
     * anchor is the fallback, and may be null.
     */
    public static class_2338 recoveryStepAnchor(Goal.Type travelType, class_2338 usableCompletedShelter,
                                                class_2338 nearestCompletedShelter,
                                                class_2338 civicAnchor) {
        if (travelType == Goal.Type.SEEK_SHELTER) {
            if (usableCompletedShelter != null) {
                return usableCompletedShelter;
            }
            if (nearestCompletedShelter != null) {
                return nearestCompletedShelter;
            }
        }
        return civicAnchor;
    }

    /**
     * Candidates are collected at radii 10, 6 and 3. The LinkedHashSet drops duplicate landings
     * and keeps the order they were found in. The first one that is a useful homeward endpoint and
     * gets a safe path wins. If none does, a single adjacent direct step is tried.
     */
    private boolean startBoundedCivicRecoveryStep(class_2338 civicAnchor) {
        class_2338 here = this.villager.method_24515();
        if (civicAnchor == null || here == null) {
            return false;
        }
        net.minecraft.class_243 civicward = new net.minecraft.class_243(
                civicAnchor.method_10263() - here.method_10263(),
                0.0,
                civicAnchor.method_10260() - here.method_10260());
        // A squared horizontal length under 1.0E-6 means the villager stands in the anchor's
        // column, so there is no direction to step in.
        if (civicward.method_1027() < 1.0E-6) {
            return false;
        }
        // Collect dry landings toward the anchor at shrinking radii, straight
        // ahead and at shoulder angles, in the order they should be tried.
        LinkedHashSet<class_2338> candidates = new LinkedHashSet<class_2338>();
        for (int radius : new int[] {10, 6, 3}) {
            class_2338 direct = SurvivalReflexes.dryLandAlongEscape(
                    this.villager.method_37908(), here, civicward, radius);
            if (direct != null) {
                candidates.add(direct);
            }
            // The shoulder angle set is derived from the hash of method_5667.
            for (double angle : woundedCivicReturnAngles(this.villager.method_5667().hashCode())) {
                class_2338 shoulder = SurvivalReflexes.dryLandAtEscapeAngle(
                        this.villager.method_37908(), here, civicward, radius, angle);
                if (shoulder != null) {
                    candidates.add(shoulder);
                }
            }
        }
        for (class_2338 candidate : candidates) {
            if (!usefulHomewardFleeEndpoint(civicAnchor, here, candidate)
                    || !this.startSafeShelterPathToward(candidate, 1, 0.6, civicAnchor)) {
                continue;
            }
            // The leg is bound as a recovery lease, so later calls keep following it instead of
            // re-planning.
            this.bindShelterRecoveryLease(candidate, false, this.villager.method_37908().method_8510());
            Diagnostics.get().event("CIVIC_RECOVERY_STEP", this.villager,
                    "full home route blocked; taking safe recovery-anchor leg to " + candidate.method_23854());
            return true;
        }
        return this.startDirectCivicRecoveryStep(civicAnchor);
    }

    private boolean startDirectCivicRecoveryStep(class_2338 civicAnchor) {
        class_2338 here = this.villager.method_24515();
        if (civicAnchor == null || here == null) {
            return false;
        }
        net.minecraft.class_243 herePosition = this.villager.method_19538();
        net.minecraft.class_243 civicDelta = net.minecraft.class_243.method_24955(civicAnchor)
                .method_1020(net.minecraft.class_243.method_24955(here));
        if (civicDelta.field_1352 * civicDelta.field_1352 + civicDelta.field_1350 * civicDelta.field_1350 < 1.0E-6) {
            return false;
        }
        // Failed targets only apply to the block they were recorded from, so moving to a new block
        // starts a fresh list.
        if (!here.equals(this.failedShelterDirectRecoveryOrigin)) {
            this.failedShelterDirectRecoveryOrigin = here.method_10062();
            this.failedShelterDirectRecoveryTargets.clear();
        }

        net.minecraft.class_243 oppositeCivic = herePosition.method_1020(civicDelta);
        // Prefer an adjacent step that moves away from the point mirrored
        // opposite the anchor; otherwise accept one that at least does not
        // move toward it. Targets that already failed from here are skipped.
        class_2338 step = SurvivalReflexes.safestUnoccupiedDryStepFurtherFromWithinCivicRadius(
                this.villager.method_37908(), here, oppositeCivic, civicAnchor, this.villager,
                this.failedShelterDirectRecoveryTargets);
        if (step == null) {
            step = SurvivalReflexes.safestUnoccupiedDryStepNotTowardWithinCivicRadius(
                    this.villager.method_37908(), here, oppositeCivic, civicAnchor, this.villager,
                    this.failedShelterDirectRecoveryTargets);
        }
        // Even a step that was found is dropped if directFleeStepFitsMoveControl rejects it, so no
        // direct move is commanded.
        if (step == null || !SurvivalReflexes.directFleeStepFitsMoveControl(here, step)) {
            return false;
        }
        this.brakeAbandonedRoute();
        long now = this.villager.method_37908().method_8510();
        this.shelterDirectRecoveryOrigin = here.method_10062();
        this.shelterDirectRecoveryTarget = step.method_10062();
        this.shelterDirectRecoveryStarted = now;
        // The lease runs for 40 units of the method_8510 clock, counted from now.
        this.shelterDirectRecoveryUntil = now + 40L;
        this.commandDirectShelterRecoveryStep(step);
        this.intentionalStillness = false;
        Diagnostics.get().event("CIVIC_RECOVERY_DIRECT_STEP", this.villager,
                "no safe A* recovery leg; taking checked adjacent civicward step to " + step.method_23854());
        return true;
    }

    /**
     * Reaching the target, or leaving the origin block, ends the step without counting it as
     * failed. Only a lease that runs out while the villager still stands on the origin records the
     * target as stalled.
     */
    private boolean maintainShelterDirectRecoveryStep(long now) {
        if (this.shelterDirectRecoveryTarget == null || this.shelterDirectRecoveryOrigin == null) {
            return false;
        }
        class_2338 here = this.villager.method_24515();
        if (here == null || here.equals(this.shelterDirectRecoveryTarget)
                || !here.equals(this.shelterDirectRecoveryOrigin)) {
            this.dropShelterDirectRecoveryReceipt();
            return false;
        }
        if (!VillagerBrain.directCivicRecoveryLeaseActive(
                now, this.shelterDirectRecoveryStarted, this.shelterDirectRecoveryUntil)) {
            // Remember at most four stalled targets for this origin.
            if (this.failedShelterDirectRecoveryTargets.size() < 4) {
                this.failedShelterDirectRecoveryTargets.add(this.shelterDirectRecoveryTarget.method_10062());
            }
            Diagnostics.get().event("CIVIC_RECOVERY_DIRECT_STEP_STALLED", this.villager,
                    "checked adjacent step made no block progress from " + here.method_23854());
            this.dropShelterDirectRecoveryReceipt();
            return false;
        }
        // While the lease holds, the move command is issued again on every call.
        this.commandDirectShelterRecoveryStep(this.shelterDirectRecoveryTarget);
        this.intentionalStillness = false;
        return true;
    }

    /**
     * The window is inclusive at both ends and inactive while started is unset. For example, with
     * started 100 and until 140 it is active from 100 through 140 and inactive at 141.
     */
    public static boolean directCivicRecoveryLeaseActive(long now, long started, long until) {
        return started != Long.MIN_VALUE && until >= started && now >= started && now <= until;
    }

    /**
     * The target is the block centre (+0.5 on x and z) at the block's own y, moved at speed 0.6.
     */
    private void commandDirectShelterRecoveryStep(class_2338 target) {
        this.villager.method_5942().method_6340();
        this.clearNavigationRouteMetadata();
        this.villager.method_5962().method_6239(
                target.method_10263() + 0.5,
                target.method_10264(),
                target.method_10260() + 0.5,
                0.6);
    }

    private void dropShelterDirectRecoveryReceipt() {
        this.shelterDirectRecoveryOrigin = null;
        this.shelterDirectRecoveryTarget = null;
        this.shelterDirectRecoveryStarted = Long.MIN_VALUE;
        this.shelterDirectRecoveryUntil = Long.MIN_VALUE;
    }

    /** A bounded civic step is tried for a displaced home recovery, or for an
     * urgent route that has no completed shelter to head for. */
    public static boolean shouldTryBoundedCivicRecoveryStep(boolean urgentRecoveryRoute,
                                                            boolean displacedHomeRecovery,
                                                            boolean hasCompletedShelter) {
        return displacedHomeRecovery || urgentRecoveryRoute && !hasCompletedShelter;
    }

    /** A home trip is displaced when the villager is more than 24 blocks
     * horizontally from the civic anchor. */
    public static boolean requiresDisplacedHomeRecovery(Goal.Type type, class_2338 civicAnchor, class_2338 self) {
        return type == Goal.Type.GO_HOME && VillagerBrain.outsideHorizontalRadius(civicAnchor, self, 24);
    }

    /** Recovery travel only arrives under cover, within 1.5 blocks of a
     * completed shelter or 4 blocks otherwise. */
    static boolean hasReachedRecoveryDestination(class_2338 self, class_2338 destination, boolean completedShelter,
                                                 boolean recoveryTravel, boolean skyVisible) {
        if (self == null || destination == null) {
            return false;
        }
        if (!recoveryTravel) {
            return self.method_19771(destination, 4.0);
        }
        double tolerance = completedShelter ? 1.5 : 4.0;
        return !skyVisible && self.method_19771(destination, tolerance);
    }

    /** Probe a path to the target and start it only if it passes every
     * route-safety check and, when given, respects the civic return anchor. */
    private boolean startSafeShelterPathToward(class_2338 target, int completionDistance, double speed,
                                              class_2338 civicReturnAnchor) {
        if (target == null) {
            return false;
        }
        class_2338 self = this.villager.method_24515();
        class_11 path = this.detachedPathProbe()
                .method_6348(target, completionDistance);
        // An empty path is rejected just like one that fails any route check.
        if (path == null || path.method_38() == 0
                || RouteSafety.crossesDeepWater(this.villager.method_37908(), path)
                || RouteSafety.entersOrEndsInWater(this.villager.method_37908(), path)
                || RouteSafety.entersOrBordersDeepWater(this.villager.method_37908(), path)
                || RouteSafety.containsDamagingDrop(path)
                || RouteSafety.containsIrreversibleTacticalDrop(path)
                || RouteSafety.entersOrBordersDamagingDrop(this.villager.method_37908(), path)
                || RouteSafety.entersOrBordersContactHazard(this.villager.method_37908(), path)
                || RouteSafety.entersDeepSubsurface(this.villager.method_37908(), path, 6)
                || RouteSafety.entersUnstableCanopy(this.villager.method_37908(), path)
                || civicReturnAnchor != null && !recoveryPathRespectsCivicReturn(civicReturnAnchor, self, path)) {
            return false;
        }

        // A path that does not reach the target must at least end a useful
        // distance away and closer to the target.
        class_2338 endpoint = path.method_40(path.method_38() - 1).method_22879();
        if (!path.method_21655() && !VillagerBrain.usefulShelterApproach(self, target, endpoint)) {
            return false;
        }

        return this.startOwnedNavigationPath(path, target, completionDistance, speed, false);
    }

    /** Start an exact path onto the shelter tile, refusing it when a remembered
     * threat comes too close to the route or a ranged threat is not screened. */
    private boolean startExactOpenedShelterHandoff(class_2338 target, double speed) {
        if (target == null) {
            return false;
        }
        class_11 path = this.detachedPathProbe().method_6348(target, 0);
        if (!this.exactSafePathTo(target, path)
                || !RouteSafety.isSafeTacticalReachable(this.villager.method_37908(), path)
                || RouteSafety.entersDeepSubsurface(this.villager.method_37908(), path, 6)
                || RouteSafety.entersUnstableCanopy(this.villager.method_37908(), path)) {
            return false;
        }
        class_1309 threat = this.liveRememberedThreat();
        if (threat != null) {
            if (!VillagerBrain.fleePathKeepsMinimumDistance(threat.method_24515(), path, 3.0)
                    || this.combatSystem.isRangedRecoveryThreat(threat)
                    && !this.completedShelterScreensRangedThreat(target, threat)) {
                return false;
            }
        }
        if (!this.startExactOwnedNavigationPath(path, target, 0, speed, true)) {
            return false;
        }
        // The handoff also fails if the path read back is null, or if method_6357 is true after
        // starting.
        this.fleeNavigationPath = this.villager.method_5942().method_6345();
        return this.fleeNavigationPath != null && !this.villager.method_5942().method_6357();
    }

    /** The path must stay inside the civic boundary margin and must not end
     * farther from the anchor than the villager is now. */
    static boolean recoveryPathRespectsCivicReturn(class_2338 anchor, class_2338 self, class_11 path) {
        if (!VillagerBrain.fleePathRespectsCivicBoundary(anchor, self, path, 4.0)) {
            return false;
        }
        class_2338 endpoint = path.method_40(path.method_38() - 1).method_22879();
        return !VillagerBrain.fleeEndpointIncreasesCivicDistance(anchor, self, endpoint);
    }

    /** An endpoint is useful only if it is at least two blocks from the
     * villager and at least one block closer to the target. */
    static boolean usefulShelterApproach(class_2338 self, class_2338 target, class_2338 endpoint) {
        // The minimum squared distance of 4.0 means at least 2 blocks. For example, if the
        // villager is 10 from the target, an endpoint 9.5 away is rejected and one 9.0 away is
        // accepted.
        if (self == null || target == null || endpoint == null || self.method_10262(endpoint) < 4.0) {
            return false;
        }
        return Math.sqrt(endpoint.method_10262(target)) + 1.0 <= Math.sqrt(self.method_10262(target));
    }
}
