package com.allerel.sapience.villager.brain;
import com.allerel.sapience.villager.combat.CombatSystem;
import com.allerel.sapience.villager.diagnostics.Diagnostics;
import com.allerel.sapience.villager.gathering.GatheringSystem;
import com.allerel.sapience.villager.goals.Goal;
import com.allerel.sapience.villager.spatial.RouteSafety;
import com.allerel.sapience.villager.village.VillageManager;
import java.util.Objects;
import java.util.UUID;
import net.minecraft.class_1309;
import net.minecraft.class_1646;
import net.minecraft.class_1657;
import net.minecraft.class_2338;

public class VillagerBrain {

    final class_1646 villager;
    final CombatSystem combatSystem;

    private final GatheringSystem gatheringSystem;

    /** Current active goal. */
    Goal currentGoal;

    /** Game ticks when the panic response expires; Long.MIN_VALUE = inactive. */
    private long panicUntil = Long.MIN_VALUE;
    /** Game ticks when lingering under observed danger expires. */
    private long threatenedUntil = Long.MIN_VALUE;
    /** Nearby finished shelter anchor. */
    private class_2338 emergencyShelter;

    /** UUID of the currently tracked threat. */
    private java.util.UUID lastThreatEntityId;

    /** Position of the last known threat. */
    private class_2338 lastThreatPos;
    private class_2338 fleeDestination;
    private boolean fleeDestinationSheltered;
    private boolean fleeDestinationNaturalRefuge;
    private boolean fleeDestinationSurfaceExit;
    /**
     * MIN_VALUE means no hit has been recorded; the ownership rules reject it.
     */
    private long repeatContactPursuerHitTick = Long.MIN_VALUE;
    private long lastRangedThreatHitTick = Long.MIN_VALUE;
    /**
     * Raised to at least each target veto's expiry.
     */
    private long criticalCoverRerouteAfter = Long.MIN_VALUE;
    private class_2338 compromisedShelterTarget;
    private long compromisedShelterTargetUntil = Long.MIN_VALUE;
    /**
     * Bounded by recordCompromisedShelterOrigin, which is called here with a capacity of 8.
     */
    private final java.util.Map<class_2338, Long> compromisedShelterOrigins =
            new java.util.HashMap<>();

    /**
     * The low bit of the hash picks which side is tried first, so villagers split their escapes
     * between the two sides. Pairs go ±60°, ±45°, ±75° in radians; an even hash gives +π/3 first
     * and an odd hash gives -π/3 first.
     */
    public static double[] rangedEscapeAngles(int uuidHash) {
        double sign = (uuidHash & 1) == 0 ? 1.0 : -1.0;
        return new double[]{
                sign * Math.PI / 3.0, -sign * Math.PI / 3.0,
                sign * Math.PI / 4.0, -sign * Math.PI / 4.0,
                sign * Math.PI * 5.0 / 12.0, -sign * Math.PI * 5.0 / 12.0
        };
    }

    /**
     * Forced terrain recovery, or no candidates, tries none. Otherwise up to 6 are tried for
     * ranged recovery and 3 otherwise: ranged recovery with 4 candidates tries 4, and a non-ranged
     * flee with 10 tries 3.
     */
    static int fleeCandidateBatchSize(
            boolean forceTerrainRecovery,
            boolean rangedRecovery,
            int candidateCount
    ) {
        if (forceTerrainRecovery || candidateCount <= 0) return 0;
        int bounded = rangedRecovery ? 6 : 3;
        return Math.min(bounded, candidateCount);
    }

    /**
     * True while a recent hit, a pressing tracked threat, or a wounded escape
     * that has not been handed off to a completed shelter keeps the villager fleeing.
     */
    private boolean hasEscapeCommitment(long now) {
        float maxHealth = villager.method_6063();
        // A maximum health of zero or less gives a ratio of 0, which avoids dividing by zero and
        // treats the villager as most wounded.
        float healthRatio = maxHealth > 0 ? villager.method_6032() / maxHealth : 0;
        class_1309 trackedThreat = liveRememberedThreat();
        boolean trackedThreatPressing = trackedThreatStillPressing(trackedThreat);
        boolean recentHitWindowActive = threatenedUntil > now;
        boolean staleAnchorCommitment = shouldContinueWoundedEscape(
                healthRatio,
                villager.method_24515(),
                lastThreatPos
        );
        // A shelter hand-off is weighed only for a stale wounded escape.
        boolean shelterHandOff = staleAnchorCommitment && shouldHandOffCriticalEscapeToShelter(
                healthRatio,
                recentHitWindowActive,
                trackedThreatPressing,
                hasCompletedRecoveryShelter()
        );
        // A hand-off cancels only the wounded-escape part; a recent hit or a pressing threat still
        // keeps the flight.
        return recentHitWindowActive || trackedThreatPressing
                || (staleAnchorCommitment && !shelterHandOff);
    }

    /**
     * A flee is still unresolved at expiry if a commitment holds or any actionable stimulus
     * remains.
     */
    private boolean unresolvedFleeThreatAtExpiry(long now) {
        return hasEscapeCommitment(now) || strongestActionableFleeStimulus(now).isPresent();
    }

    /**
     * True only when the shelter is a completed home for this villager's method_5667 in
     * VillageManager.
     */
    private boolean hasCompletedRecoveryShelter() {
        return emergencyShelter != null
                && VillageManager.getInstance().completedHomeType(
                        villager.method_5667(),
                        emergencyShelter
                ) != null;
    }

    /**
     * The veto needs the exact same position and lapses at now == vetoUntil.
     */
    static boolean shelterEntryVetoActive(class_2338 vetoedTarget,
                                          class_2338 candidate,
                                          long now,
                                          long vetoUntil) {
        return vetoedTarget != null
                && candidate != null
                && vetoedTarget.equals(candidate)
                && now < vetoUntil;
    }

    static void recordCompromisedShelterOrigin(
            java.util.Map<class_2338, Long> vetoes,
            class_2338 origin,
            long until,
            long now,
            int capacity
    ) {
        // A null map or origin, a capacity of zero or less, or an expiry already at or before now
        // records nothing.
        if (vetoes == null || origin == null || capacity <= 0 || until <= now) return;
        // Expired or null-valued entries are pruned first so they never count toward capacity or
        // block eviction of live ones.
        vetoes.entrySet().removeIf(entry -> entry.getValue() == null
                || entry.getValue() <= now);
        class_2338 key = origin.method_10062();
        Long existing = vetoes.get(key);
        // A duplicate origin only ever extends its veto: an existing expiry of 150 with a new one
        // of 120 stays 150.
        if (existing != null) {
            vetoes.put(key, Math.max(existing, until));
            return;
        }
        // At capacity one entry is evicted before inserting: the earliest expiry goes, and ties go
        // to the smaller method_10063 value, so the choice does not depend on HashMap iteration
        // order.
        if (vetoes.size() >= capacity) {
            var oldest = vetoes.entrySet().stream()
                    .min(java.util.Comparator
                            .comparingLong((java.util.Map.Entry<class_2338, Long> entry) -> entry.getValue())
                            .thenComparingLong(entry -> entry.getKey().method_10063()))
                    .orElse(null);
            if (oldest != null) vetoes.remove(oldest.getKey());
        }
        vetoes.put(key, until);
    }

    /**
     * A lookup also prunes expired entries, so querying mutates the map.
     */
    static boolean compromisedShelterOriginActive(
            java.util.Map<class_2338, Long> vetoes,
            class_2338 origin,
            long now
    ) {
        if (vetoes == null || origin == null) return false;
        vetoes.entrySet().removeIf(entry -> entry.getValue() == null
                || entry.getValue() <= now);
        Long until = vetoes.get(origin);
        return until != null && now < until;
    }

    private java.util.Set<class_2338> activeCompromisedShelterOrigins(long now) {
        compromisedShelterOrigins.entrySet().removeIf(entry -> entry.getValue() == null
                || entry.getValue() <= now);
        // A snapshot: later changes to the map do not affect the returned set.
        return java.util.Set.copyOf(compromisedShelterOrigins.keySet());
    }

    private void markShelterRouteUnavailable(class_2338 shelterTarget, long now) {
        markShelterRouteUnavailable(shelterTarget, now, null);
    }

    private void markShelterRouteUnavailable(
            class_2338 shelterTarget,
            long now,
            class_2338 provedShelterOrigin
    ) {
        if (shelterTarget == null) return;
        class_2338 rejectedOrigin = provedShelterOrigin;
        // Origin resolution order: the proved origin, then the emergency shelter if the target is
        // its landing, then the household if the target is its landing; otherwise only the target
        // itself is vetoed.
        if (rejectedOrigin == null
                && emergencyShelter != null
                && shelterTarget.equals(completedHomeLanding(emergencyShelter))) {
            rejectedOrigin = emergencyShelter;
        } else if (rejectedOrigin == null) {
            class_2338 household = VillageManager.getInstance()
                    .householdOf(villager.method_5667());
            if (household != null
                    && shelterTarget.equals(completedHomeLanding(household))) {
                rejectedOrigin = household;
            }
        }
        compromisedShelterTarget = shelterTarget.method_10062();
        compromisedShelterTargetUntil = now + 80;
        // With a null origin this records nothing, and the 80-tick target veto still applies. The
        // origin map holds at most 8 entries.
        recordCompromisedShelterOrigin(
                compromisedShelterOrigins, rejectedOrigin,
                compromisedShelterTargetUntil, now, 8);
        // Max keeps a reroute time already set later from being pulled earlier.
        criticalCoverRerouteAfter = Math.max(criticalCoverRerouteAfter,
                compromisedShelterTargetUntil);
        // The emergency shelter is re-chosen only when a home origin was rejected, and the event
        // fires only when the choice actually changes.
        if (rejectedOrigin != null) {
            class_2338 alternative = emergencyShelterOrigin();
            if (!Objects.equals(emergencyShelter, alternative)) {
                emergencyShelter = alternative;
                Diagnostics.get().event(
                        alternative == null
                                ? "SHELTER_ALTERNATIVE_UNAVAILABLE"
                                : "SHELTER_ALTERNATIVE_SELECTED",
                        villager,
                        alternative == null
                                ? "the unavailable completed-home route has no other finished refuge in range"
                                : "completed-home route unavailable; rotating to finished home at "
                                + alternative.method_23854());
            }
        }
    }

    /**
     * Keeps an entrance shut when a pursuer could beat the close: the shelter
     * route is marked unavailable and the villager restarts fleeing.
     */
    void rejectCompromisedDoorRoute(class_2338 routeTarget,
                                    class_1309 threat,
                                    class_2338 door) {
        long now = villager.method_37908().method_8510();
        VillageManager villages = VillageManager.getInstance();
        class_2338 doorHome = villages.completedHomeForDoor(
                villager.method_5667(), door);
        // An origin counts as proved only if the route target is the door home's strict interior
        // or landing. A door with no completed home yields null.
        class_2338 provedShelterOrigin = exactCompromisedShelterOrigin(
                routeTarget, doorHome,
                doorHome == null ? null : strictCompletedHomeInterior(doorHome),
                doorHome == null ? null : completedHomeLanding(doorHome));
        markShelterRouteUnavailable(routeTarget, now, provedShelterOrigin);
        if (threat != null) {
            lastThreatEntityId = threat.method_5667();
            // This runs before threatenedUntil is extended below, so stableFleeThreat sees the
            // window as it stood before this rejection.
            lastThreatPos = stableFleeThreat(
                    lastThreatPos, threat.method_24515(), now, threatenedUntil);
            threatenedUntil = Math.max(threatenedUntil, now + 100);
        }
        panicUntil = Math.max(panicUntil, now + 20);
        // The old task and route are dropped before the flee goal is set at speed 1.4, so fleeing
        // restarts from a fresh plan.
        gatheringSystem.stopTask();
        brakeAbandonedRoute();
        clearFleeRoute();
        setGoal(Goal.Type.FLEE_DANGER, 1.4F);
        Diagnostics.get().event("DOOR_ENTRY_COMPROMISED", villager,
                "kept the entrance shut at "
                        + (door == null ? "unknown" : door.method_23854())
                        + "; pursuer could beat the close");
    }

    /** Bind a generic shelter veto to the exact home only when an endpoint proves that origin. */
    static class_2338 exactCompromisedShelterOrigin(
            class_2338 routeTarget,
            class_2338 doorHome,
            class_2338 strictInterior,
            class_2338 homeLanding
    ) {
        if (routeTarget == null || doorHome == null) return null;
        return routeTarget.equals(strictInterior)
                || routeTarget.equals(homeLanding)
                ? doorHome : null;
    }

    /**
     * Keeps an entrance shut when it could not be proved as a completed
     * home's door, and restarts fleeing.
     */
    void rejectUntrackedFleeDoor(class_1309 threat, class_2338 door) {
        long now = villager.method_37908().method_8510();
        if (threat != null) {
            lastThreatEntityId = threat.method_5667();
            lastThreatPos = stableFleeThreat(lastThreatPos, threat.method_24515(),
                    now, threatenedUntil);
            threatenedUntil = Math.max(threatenedUntil, now + 100);
        }
        panicUntil = Math.max(panicUntil, now + 20);
        gatheringSystem.stopTask();
        brakeAbandonedRoute();
        clearFleeRoute();
        setGoal(Goal.Type.FLEE_DANGER, 1.4F);
        Diagnostics.get().event("FLEE_DOOR_REFUSED", villager,
                "kept unproved entrance shut at "
                        + (door == null ? "unknown" : door.method_23854()));
    }

    /**
     * A threat keeps pressing within 8 blocks, or within 24 blocks while it
     * has line of sight.
     */
    public static boolean threatStillPressing(double squaredDistance,
                                              boolean hasLineOfSight) {
        // NaN, infinite or negative distances never press. 64 is 8 squared and 576 is 24 squared.
        if (!Double.isFinite(squaredDistance) || squaredDistance < 0) return false;
        return squaredDistance <= 64.0
                || (squaredDistance <= 576.0 && hasLineOfSight);
    }

    /**
     * A ranged threat keeps pressing only while it has line of sight and the
     * villager is within its attack reach.
     */
    public static boolean rangedThreatStillPressing(double squaredDistance,
                                                    boolean hasLineOfSight,
                                                    double rangedAttackReachSquared) {
        // Invalid distance or reach never presses. The reach is compared as a squared value.
        if (!Double.isFinite(squaredDistance) || squaredDistance < 0
                || !Double.isFinite(rangedAttackReachSquared) || rangedAttackReachSquared < 0) {
            return false;
        }
        return hasLineOfSight && squaredDistance <= rangedAttackReachSquared;
    }

    /**
     * A ranged shooter that hit within the last 40 ticks and still sees the
     * villager keeps the flight against a replacement farther than 8 blocks away.
     */
    public static boolean recentDirectRangedPursuerStillOwnsFlight(
            long now,
            long previousHitTick,
            boolean exactRangedShooterAvailable,
            boolean shooterHasLineOfSight,
            double replacementSquaredDistance) {
        // MIN_VALUE means no hit was recorded, and a hit tick after now never counts. A hit at 100
        // still owns the flight at 140 but not at 141. A replacement within exactly 8 blocks can
        // still take over.
        return exactRangedShooterAvailable
                && shooterHasLineOfSight
                && previousHitTick != Long.MIN_VALUE
                && now >= previousHitTick
                && now - previousHitTick <= 40
                && Double.isFinite(replacementSquaredDistance)
                && replacementSquaredDistance > 8 * 8;
    }

    /**
     * Melee threats press only within 4 blocks of height difference; ranged
     * threats press at any height difference.
     */
    public static boolean threatCanPressAcrossLevels(int verticalDistance,
                                                     boolean rangedFoe) {
        // Negative distances never press; callers pass Math.abs of the height difference.
        return verticalDistance >= 0 && (verticalDistance <= 4 || rangedFoe);
    }

    /**
     * A visible replacement takes over the flight only when the tracked
     * threat is gone or no longer pressing.
     */
    public static boolean shouldRefreshActiveFleeThreat(boolean trackedThreatAvailable,
                                                        boolean trackedThreatPressing) {
        return !trackedThreatAvailable || !trackedThreatPressing;
    }

    /** A recent real melee blow, not highest banked threat, owns its narrow follow-up window. */
    public static boolean recentDirectMeleePursuerStillOwnsFlight(
            long now,
            long previousHitTick,
            boolean pursuerAvailable,
            int verticalDistance,
            double squaredDistance) {
        // A hit at 100 owns the flight through tick 200, within 4 blocks of height and 16 blocks
        // of distance (256 squared).
        return pursuerAvailable
                && previousHitTick != Long.MIN_VALUE
                && now >= previousHitTick
                && now - previousHitTick <= 100
                && verticalDistance >= 0
                && verticalDistance <= 4
                && Double.isFinite(squaredDistance)
                && squaredDistance <= 16.0 * 16.0;
    }

    private boolean refreshActiveFleeThreat(net.minecraft.class_1588 observedThreat,
                                            long now) {
        if (observedThreat == null || !observedThreat.method_5805()
                || observedThreat.method_31481()) return false;
        class_1309 trackedThreat = liveRememberedThreat();
        // Ownership checks run in order: a recent ranged shooter, then a recent melee pursuer,
        // then the general refresh rule. Any refusal returns false and changes no state.
        if (trackedThreat != null
                && !trackedThreat.method_5667().equals(observedThreat.method_5667())
                && recentDirectRangedPursuerStillOwnsFlight(now,
                lastRangedThreatHitTick,
                combatSystem.isRangedRecoveryThreat(trackedThreat),
                trackedThreat.method_6057(villager),
                villager.method_5858(observedThreat))) {
            return false;
        }
        class_1309 directPursuer = liveRepeatContactPursuer();
        if (directPursuer != null
                && !directPursuer.method_5667().equals(observedThreat.method_5667())
                && recentDirectMeleePursuerStillOwnsFlight(now,
                repeatContactPursuerHitTick,
                true,
                Math.abs(directPursuer.method_31478() - villager.method_31478()),
                villager.method_5858(directPursuer))) {
            return false;
        }
        if (!shouldRefreshActiveFleeThreat(
                trackedThreat != null, trackedThreatStillPressing(trackedThreat))) {
            return false;
        }
        UUID priorThreat = lastThreatEntityId;
        lastThreatEntityId = observedThreat.method_5667();
        // The observed position is taken directly here, unlike the door-rejection paths, which
        // pass it through stableFleeThreat.
        lastThreatPos = observedThreat.method_24515();
        threatenedUntil = Math.max(threatenedUntil, now + 100);
        // Re-observing the same threat only refreshes the window; the handoff event fires only on
        // a change of identity.
        if (!Objects.equals(priorThreat, lastThreatEntityId)) {
            Diagnostics.get().event("FLEE_THREAT_HANDOFF", villager,
                    "visible replacement became the tracked pursuer at "
                            + lastThreatPos.method_23854());
        }
        return true;
    }

    private boolean trackedThreatStillPressing(class_1309 trackedThreat) {
        if (trackedThreat == null) return false;
        // Only hostile mobs or known killers keep the flight pressing; a
        // neutral remembered entity does not.
        boolean persistentlyHostile = trackedThreat instanceof net.minecraft.class_1588
                || (trackedThreat instanceof class_1657
                && VillageManager.getInstance().isKnownKiller(
                trackedThreat.method_5667(), villager.method_37908().method_8510()));
        boolean rangedFoe = combatSystem.isRangedRecoveryThreat(trackedThreat);
        // The height rule applies only to class_1588 threats; a known-killer player presses at any
        // height difference.
        boolean levelCanPress = !(trackedThreat instanceof net.minecraft.class_1588)
                || threatCanPressAcrossLevels(
                Math.abs(trackedThreat.method_31478() - villager.method_31478()),
                rangedFoe);
        double squaredDistance = villager.method_5858(trackedThreat);
        boolean bodilyPressure = rangedFoe
                ? rangedThreatStillPressing(squaredDistance,
                trackedThreat.method_6057(villager),
                combatSystem.rangedRecoveryReachSquared(trackedThreat))
                : threatStillPressing(squaredDistance,
                trackedThreat.method_6057(villager));
        return persistentlyHostile && levelCanPress && bodilyPressure;
    }

    /**
     * A flee endpoint is useful only if it lies at least 4 blocks away and
     * gains at least 3 blocks of distance from the known pursuer.
     */
    static boolean usefulFleeEndpoint(class_2338 self, class_2338 threat, class_2338 endpoint) {
        // 16 is 4 squared, the minimum travel.
        if (self == null || threat == null || endpoint == null
                || self.method_10262(endpoint) < 16.0) {
            return false;
        }
        // The 3-block gain is linear, so square roots are needed. A pursuer 5 blocks away needs an
        // endpoint at least 8 blocks from it (squared 25 against 64).
        double before = Math.sqrt(self.method_10262(threat));
        double after = Math.sqrt(endpoint.method_10262(threat));
        return after >= before + 3.0;
    }

    /**
     * A ranged cover fragment must reach its target and move the villager at
     * least 2 blocks; its direction is not judged here.
     */
    static boolean usefulRangedCoverFragment(class_2338 self, class_2338 endpoint,
                                             boolean reachesTarget) {
        return reachesTarget && self != null && endpoint != null
                && self.method_10262(endpoint) >= 4.0;
    }

    /**
     * Prefers shorter travel, then greater separation from the threat, then
     * the lower packed position as a tie-break.
     */
    static boolean preferRangedCoverEndpoint(class_2338 self, class_2338 threat,
                                             class_2338 candidate, class_2338 incumbent) {
        if (self == null || threat == null || candidate == null) return false;
        if (incumbent == null) return true;
        double candidateTravel = self.method_10262(candidate);
        double incumbentTravel = self.method_10262(incumbent);
        // Squared distances keep the ordering, so no roots are taken.
        int travel = Double.compare(candidateTravel, incumbentTravel);
        if (travel != 0) return travel < 0;
        double candidateSeparation = threat.method_10262(candidate);
        double incumbentSeparation = threat.method_10262(incumbent);
        int separation = Double.compare(candidateSeparation, incumbentSeparation);
        if (separation != 0) return separation > 0;
        // The tie-break on the packed value keeps the choice independent of candidate order.
        return candidate.method_10063() < incumbent.method_10063();
    }

    /**
     * Escape may use a sealed shelter, but only when the path reaches it,
     * moves at least 2 blocks, ends within 1.5 blocks of the shelter and
     * loses at most 1.5 blocks of distance to the threat.
     */
    static boolean usefulCoveredFleeEndpoint(class_2338 self, class_2338 threat,
                                             class_2338 shelter, class_2338 endpoint,
                                             boolean reachesTarget) {
        if (!reachesTarget || self == null || threat == null || shelter == null
                || endpoint == null || self.method_10262(endpoint) < 4.0
                || !endpoint.method_19771(shelter, 1.5)) {
            return false;
        }
        double before = Math.sqrt(self.method_10262(threat));
        double after = Math.sqrt(endpoint.method_10262(threat));
        // 1.5 blocks of lost ground are tolerated: at 10 blocks before, an endpoint 8.5 blocks
        // away passes and one 8.4 blocks away fails.
        return after + 1.5 >= before;
    }

    /**
     * Homecoming toward a committed refuge needs no gain in threat distance:
     * the path must reach its target, move at least 2 blocks and end within
     * 1.5 blocks of the shelter.
     */
    static boolean usefulCoveredHomecomingEndpoint(class_2338 self, class_2338 shelter,
                                                   class_2338 endpoint,
                                                   boolean reachesTarget) {
        return reachesTarget && self != null && shelter != null && endpoint != null
                && self.method_10262(endpoint) >= 4.0
                && endpoint.method_19771(shelter, 1.5);
    }

    /**
     * An approach fragment must reach its target, move at least 2 blocks, end
     * within 4 blocks of the shelter and close at least 1 block on it.
     */
    static boolean usefulCoveredApproachFragment(class_2338 self, class_2338 shelter,
                                                 class_2338 endpoint,
                                                 boolean reachesTarget) {
        if (!reachesTarget || self == null || shelter == null || endpoint == null
                || self.method_10262(endpoint) < 4.0
                || endpoint.method_10262(shelter) > 16.0) {
            return false;
        }
        double before = Math.sqrt(self.method_10262(shelter));
        double after = Math.sqrt(endpoint.method_10262(shelter));
        // Starting 4 blocks from the shelter, the endpoint must be within 3. It must also lie
        // within 4 blocks of the shelter (16 squared).
        return after + 1.0 <= before;
    }

    /**
     * A covered flee commitment completes only when the continuing route
     * reaches exactly the selected shelter.
     */
    static boolean completesCoveredFleeCommitment(boolean continuingCoveredRoute,
                                                  class_2338 shelter,
                                                  class_2338 endpoint,
                                                  boolean reachesTarget) {
        return continuingCoveredRoute && reachesTarget
                && shelter != null && shelter.equals(endpoint);
    }

    /**
     * An exact covered route commits to the shelter itself; every other
     * route commits to the path endpoint.
     */
    static class_2338 committedFleeDestination(boolean exactCoveredRoute,
                                               class_2338 shelter,
                                               class_2338 pathEndpoint) {
        // An exact covered route with a null shelter falls back to the path endpoint.
        return exactCoveredRoute && shelter != null ? shelter : pathEndpoint;
    }

    /**
     * The shorter overloads default the missing flags to false.
     */
    static boolean hasReachedFleeDestination(class_2338 self,
                                             class_2338 destination,
                                             boolean shelteredRoute) {
        return hasReachedFleeDestination(self, destination, shelteredRoute, false);
    }

    static boolean hasReachedFleeDestination(class_2338 self,
                                             class_2338 destination,
                                             boolean shelteredRoute,
                                             boolean directStep) {
        return hasReachedFleeDestination(self, destination, shelteredRoute,
                directStep, false);
    }

    static boolean hasReachedFleeDestination(class_2338 self,
                                             class_2338 destination,
                                             boolean shelteredRoute,
                                             boolean directStep,
                                             boolean rangedScreenedRoute) {
        if (self == null || destination == null) return false;
        // Plain routes count as reached within 1.5 blocks; sheltered, direct-step and
        // ranged-screened routes need the exact block.
        if (!shelteredRoute && !directStep && !rangedScreenedRoute) {
            return self.method_19771(destination, 1.5);
        }
        return self.equals(destination);
    }

    /**
     * A surface exit is a physical success only once its endpoint is reached
     * and the body stands on ground away from a damaging drop.
     */
    public static boolean surfaceExitPhysicallyComplete(boolean endpointReached,
                                                        boolean onGround,
                                                        boolean bordersDamagingDrop) {
        return endpointReached && onGround && !bordersDamagingDrop;
    }

    /** A surface-exit route may not be replaced while the body is airborne. */
    public static boolean surfaceExitRouteMayBeReplaced(boolean replacementRequested,
                                                        boolean surfaceExitBodyAirborne) {
        return replacementRequested && !surfaceExitBodyAirborne;
    }

    /**
     * A surface-exit route reset is postponed while the body is off the ground.
     */
    public static boolean shouldDeferSurfaceRouteResetAfterHit(boolean surfaceExitRoute,
                                                               boolean onGround) {
        return surfaceExitRoute && !onGround;
    }

    public static boolean shouldPreserveInstalledFleeMovementAfterHit(boolean fleeGoalAtImpact,
                                                                      boolean installedFleeMovement) {
        return fleeGoalAtImpact && installedFleeMovement;
    }

    /**
     * After a ranged hit, an installed withdrawal is kept only if its route
     * promises a projectile screen or the body is airborne on a surface exit.
     */
    public static boolean shouldPreserveInstalledFleeMovementAfterRangedHit(boolean installedFleeMovement,
                                                                            boolean rangedWithdrawal,
                                                                            boolean routePromisesProjectileScreen,
                                                                            boolean surfaceExitRoute,
                                                                            boolean onGround) {
        if (!installedFleeMovement) return false;
        // A non-ranged withdrawal that is installed is always kept.
        if (!rangedWithdrawal) return true;
        return routePromisesProjectileScreen
                || shouldDeferSurfaceRouteResetAfterHit(surfaceExitRoute, onGround);
    }

    /**
     * The brake is applied only when the villager was not already fleeing at impact.
     */
    public static boolean shouldBrakeBeforeDamageFleeReplan(boolean fleeGoalAtImpact) {
        return !fleeGoalAtImpact;
    }

    private boolean unresolvedSurfaceExitPhysicalCommitment() {
        if (!fleeDestinationSurfaceExit || fleeDestination == null
                || villager.method_37908() == null) {
            return false;
        }
        // Reached uses the plain-route rule, so being within 1.5 blocks of the endpoint is enough
        // here.
        boolean endpointReached = hasReachedFleeDestination(
                villager.method_24515(), fleeDestination, false, false);
        return !surfaceExitPhysicallyComplete(endpointReached,
                villager.method_24828(),
                RouteSafety.bordersDamagingDrop(villager.method_37908(),
                        villager.method_24515()));
    }

    private boolean unresolvedFleePhysicalLanding() {
        if (villager.method_37908() == null) return false;
        long now = villager.method_37908().method_8510();
        // Flight intent comes from an escape commitment or from an active flee goal.
        boolean flightIntent = hasEscapeCommitment(now)
                || (currentGoal != null
                && currentGoal.getType() == Goal.Type.FLEE_DANGER);
        return flightIntent && !fleeBodyPhysicallyStable(villager.method_24828(),
                villager.field_6017,
                villager.method_18798().field_1351,
                RouteSafety.bordersDamagingDrop(villager.method_37908(),
                        villager.method_24515()));
    }

    static boolean canHoldCoveredFleeShelter(boolean shelterRoute,
                                             boolean reachedDestination,
                                             boolean skyVisible,
                                             boolean threatCanSee) {
        return shelterRoute && reachedDestination && !skyVisible && !threatCanSee;
    }

    /**
     * True while fleeing on a shelter route whose destination has been
     * reached, out of the sky's view and out of the tracked threat's sight.
     */
    public boolean isHoldingVerifiedCoveredFleeShelter() {
        if (currentGoal == null || currentGoal.getType() != Goal.Type.FLEE_DANGER
                || villager.method_37908() == null || fleeDestination == null) {
            return false;
        }
        class_1309 trackedThreat = liveRememberedThreat();
        // A natural refuge counts as a shelter route, so the exact-block reach rule applies.
        return canHoldCoveredFleeShelter(
                fleeDestinationSheltered || fleeDestinationNaturalRefuge,
                hasReachedFleeDestination(villager.method_24515(), fleeDestination,
                        fleeDestinationSheltered || fleeDestinationNaturalRefuge),
                villager.method_37908().method_8311(villager.method_24515()),
                trackedThreat != null && trackedThreat.method_6057(villager));
    }

    /**
     * Standing at the exact interior of a completed home counts as held cover
     * when covered recovery is preferred.
     */
    public static boolean shouldRecognizeOccupiedCompletedCover(boolean prefersCoveredRecovery,
                                                                boolean atExactCompletedInterior,
                                                                boolean skyVisible,
                                                                boolean threatCanSee) {
        // shelterRoute is fixed to true; standing at the exact interior stands in for reaching the
        // destination.
        return prefersCoveredRecovery && canHoldCoveredFleeShelter(
                true, atExactCompletedInterior, skyVisible, threatCanSee);
    }

}
