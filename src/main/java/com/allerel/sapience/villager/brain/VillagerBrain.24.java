package com.allerel.sapience.villager.brain;
import com.allerel.sapience.config.SapienceConfig;
import com.allerel.sapience.villager.combat.CombatSystem;
import com.allerel.sapience.villager.diagnostics.Diagnostics;
import com.allerel.sapience.villager.goals.Goal;
import com.allerel.sapience.villager.needs.NeedSystem;
import com.allerel.sapience.villager.needs.NeedType;
import com.allerel.sapience.villager.spatial.RouteSafety;
import com.allerel.sapience.villager.village.VillageManager;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_11;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1409;
import net.minecraft.class_1588;
import net.minecraft.class_1646;
import net.minecraft.class_2338;
import net.minecraft.class_3218;

public class VillagerBrain {
    final class_1646 villager;
    final NeedSystem needSystem;
    final CombatSystem combatSystem;
    Goal currentGoal;
    /**
     * Long.MIN_VALUE means no deadline is set: any "now < woundedShelterUntil" test is false.
     */
    private long woundedShelterUntil = Long.MIN_VALUE;
    private UUID lastThreatEntityId;
    private int fleeNoRouteRefreshes;
    private UUID repeatContactPursuerId;
    private int   repeatContactPursuerHits;
    private long  repeatContactPursuerHitTick = Long.MIN_VALUE;
    private int fleeEpisodeMeleeContactHits;
    private long fleeEpisodeMeleeContactTick = Long.MIN_VALUE;
    private class_2338 fleeEpisodeMeleeContactPos;
    private long repeatContactShoveTick = Long.MIN_VALUE;
    private UUID bracedContactBodyId;
    private class_2338 bracedContactVillagerAnchor;
    private int bracedContactNoEscapeBeats;
    private long corneredDefensiveStrikeTick = Long.MIN_VALUE;
    private long directMeleeRoutePriorityUntil = Long.MIN_VALUE;
    private UUID fleePursuitThreatId;
    /**
     * -1 marks that no pursuit baseline has been taken yet. shouldReplanLosingMeleeFlight treats a
     * negative best as "never replan".
     */
    private double fleePursuitBestSeparation = -1.0D;
    private int fleePursuitNoGainTicks;
    private long fleePursuitReplanAfter = Long.MIN_VALUE;

    // A fleeing adult may strike back once the same pursuer has landed at
    // least two hits and is within three blocks.
    public static boolean corneredSelfDefenseCommitEligible(boolean combatEnabled,
            boolean baby,
            boolean fleeing,
            boolean bodyStepStarted,
            int samePursuerHits,
            double distanceSq) {
        // 9.0 is three blocks squared. NaN or negative distances are rejected, and a body step
        // already under way blocks the counter-strike.
        return combatEnabled && !baby && fleeing && !bodyStepStarted
                && samePursuerHits >= 2 && Double.isFinite(distanceSq)
                && distanceSq >= 0.0D && distanceSq <= 9.0D;
    }

    public static boolean corneredHomeIntruderDefenseEligible(
            boolean combatEnabled,
            boolean baby,
            boolean submerged,
            float healthRatio,
            boolean sameCompletedHome,
            boolean liveHostile,
            boolean ranged,
            boolean visible,
            boolean movementInstalled,
            int failedRouteRefreshes,
            double distanceSq) {
        // Health must be strictly above 0.60 and at most 1.0. A ratio of exactly 0.60 does not
        // qualify, and a NaN ratio fails the finite check. Four failed route refreshes and a
        // distance of three blocks or less are also required.
        return combatEnabled && !baby && !submerged
                && Float.isFinite(healthRatio) && healthRatio > 0.60f && healthRatio <= 1.0f
                && sameCompletedHome && liveHostile && !ranged && visible
                && !movementInstalled && failedRouteRefreshes >= 4
                && Double.isFinite(distanceSq)
                && distanceSq >= 0.0D && distanceSq <= 9.0D;
    }

    private boolean enterCorneredCompletedHomeIntruderDefense(
            class_1309 trackedThreat,
            boolean movementInstalled,
            boolean trackedThreatPressing) {
        if (trackedThreat == null || !trackedThreatPressing) return false;
        VillageManager villages = VillageManager.getInstance();
        VillageManager.StructureRecord defended =
                villages.completedHomeContaining(villager.method_24515());
        VillageManager.StructureRecord occupied =
                villages.completedHomeContaining(trackedThreat.method_24515());
        // A null defended home never matches, so both positions must resolve to the same completed
        // home record.
        boolean sameCompletedHome = defended != null && defended.equals(occupied);
        float maxHealth = villager.method_6063();
        // A non-positive max health yields NaN, so the eligibility check rejects it rather than
        // dividing by zero.
        float ratio = maxHealth > 0.0f ? villager.method_6032() / maxHealth : Float.NaN;
        boolean eligible = corneredHomeIntruderDefenseEligible(
                SapienceConfig.get().enableCombat,
                villager.method_6109(), villager.method_5869(),
                ratio, sameCompletedHome,
                trackedThreat instanceof class_1588 && trackedThreat.method_5805()
                        && !trackedThreat.method_31481(),
                combatSystem.isRangedRecoveryThreat(trackedThreat),
                villager.method_6057(trackedThreat), movementInstalled,
                fleeNoRouteRefreshes, villager.method_5858(trackedThreat));
        // Eligibility is checked first, so the combat system is entered only for a qualifying
        // intruder. On refusal the flee state is left untouched.
        if (!eligible || !combatSystem.enterCorneredHomeIntruderDefense(
                trackedThreat, 0.60f)) return false;
        // The escape route is braked and cleared before the goal switches, so the FIGHT goal does
        // not start on a stale flee path.
        brakeAbandonedRoute();
        clearFleeRoute();
        currentGoal = new Goal(Goal.Type.FIGHT).withPriority(1.5f);
        Diagnostics.get().fleeInterruptedByCorneredSelfDefense(villager);
        Diagnostics.get().event("HOME_INTRUDER_CORNERED_DEFENSE",
                villager, "same completed home, direct melee contact, and "
                        + fleeNoRouteRefreshes + " failed escape bearings; turned on the intruder");
        return true;
    }

    /**
     * Resets the whole contact episode together. Long.MIN_VALUE means no tick recorded, so any
     * "now minus tick" window reads as expired.
     */
    private void clearRepeatContactShoveReceipt() {
        repeatContactPursuerId = null;
        repeatContactPursuerHits = 0;
        repeatContactPursuerHitTick = Long.MIN_VALUE;
        fleeEpisodeMeleeContactHits = 0;
        fleeEpisodeMeleeContactTick = Long.MIN_VALUE;
        fleeEpisodeMeleeContactPos = null;
        repeatContactShoveTick = Long.MIN_VALUE;
        bracedContactBodyId = null;
        bracedContactVillagerAnchor = null;
        bracedContactNoEscapeBeats = 0;
        corneredDefensiveStrikeTick = Long.MIN_VALUE;
        directMeleeRoutePriorityUntil = Long.MIN_VALUE;
    }

    /**
     * A tracked threat that has vanished counts as safe only once the recent
     * hit window has also expired.
     */
    static boolean vanishedTrackedThreatCanQualifyAsSafe(boolean hadTrackedIdentity,
            boolean trackedEntityMissing,
            boolean recentHitWindowActive) {
        // Without a remembered identity a missing entity proves nothing, so this is false.
        return hadTrackedIdentity && trackedEntityMissing && !recentHitWindowActive;
    }

    /**
     * A remembered threat that still exists counts as safe once it has stopped
     * pressing and the recent hit window has expired.
     */
    static boolean liveTrackedThreatNoLongerPressingCanQualifyAsSafe(
            boolean trackedEntityAvailable,
            boolean persistentThreatIdentity,
            boolean trackedThreatPressing,
            boolean recentHitWindowActive) {
        return trackedEntityAvailable && persistentThreatIdentity
                && !trackedThreatPressing && !recentHitWindowActive;
    }

    private class_1309 liveRepeatContactPursuer() {
        // Yields null when no pursuer is recorded or the level is not a class_3218. Only a living,
        // not-removed class_1588 that is not a ranged foe is returned.
        if (repeatContactPursuerId == null
                || !(villager.method_37908() instanceof net.minecraft.class_3218 server)) {
            return null;
        }
        net.minecraft.class_1297 entity = server.method_14190(repeatContactPursuerId);
        return entity instanceof class_1588 hostile && hostile.method_5805()
                && !hostile.method_31481() && !CombatSystem.isRangedFoe(hostile)
                ? hostile : null;
    }

    /** Ticks without separation gain tolerated before a melee flight is
     *  replanned; unlimited beyond eight blocks. */
    public static int meleePursuitNoGainLimit(double separation, float healthRatio) {
        return meleePursuitNoGainLimit(separation, healthRatio, false);
    }

    /** Repeated direct contact caps the patience at eight ticks. */
    public static int meleePursuitNoGainLimit(double separation, float healthRatio,
                                              boolean repeatedDirectContact) {
        // Beyond eight blocks, or with a non-finite or negative separation, the pursuit is not
        // watched at all.
        if (!Double.isFinite(separation) || separation < 0.0D || separation > 8.0D) {
            return Integer.MAX_VALUE;
        }
        int ordinaryLimit;
        // Low health is tested first, so a villager at or below a quarter health gets the shortest
        // patience even seven blocks away.
        if (healthRatio <= 0.25f) {
            ordinaryLimit = 12;
        } else if (separation <= 3.0D) {
            ordinaryLimit = 12;
        } else if (separation <= 5.0D) {
            ordinaryLimit = 20;
        } else {
            ordinaryLimit = 30;
        }
        // Example: separation 6.0 at full health gives 30 ticks, or 8 with repeated contact.
        // Separation 2.0 gives 12, or 8.
        return repeatedDirectContact ? Math.min(8, ordinaryLimit) : ordinaryLimit;
    }

    public static boolean shouldReplanLosingMeleeFlight(
            double separation, double bestSeparation,
            int noGainTicks, float healthRatio) {
        return shouldReplanLosingMeleeFlight(separation, bestSeparation, noGainTicks, healthRatio,
                false);
    }

    public static boolean shouldReplanLosingMeleeFlight(
            double separation, double bestSeparation,
            int noGainTicks, float healthRatio,
            boolean repeatedDirectContact) {
        int noGainLimit = meleePursuitNoGainLimit(separation, healthRatio, repeatedDirectContact);
        // A negative best separation marks an unset watch. An unlimited limit, meaning beyond
        // eight blocks or non-finite, never triggers a replan.
        if (noGainLimit == Integer.MAX_VALUE || bestSeparation < 0.0D) return false;
        // Example: best 6.0, now 4.4, so 1.6 blocks lost, which is at least 1.5 and replans at
        // once whatever the tick count. Best 6.0, now 5.0 waits for the tick limit instead.
        return bestSeparation - separation >= 1.5D || noGainTicks >= noGainLimit;
    }

    /** Watches the separation from a close melee pursuer; true when the flight
     *  is losing ground and the route should be replanned. */
    private boolean meleePursuerCompromisedRoute(class_1309 threat, float healthRatio) {
        if (threat == null || combatSystem.isRangedRecoveryThreat(threat)) {
            clearFleePursuitWatch();
            return false;
        }
        double separation = villager.method_5739(threat);
        if (!Double.isFinite(separation) || separation > 8.0D) {
            clearFleePursuitWatch();
            return false;
        }
        UUID threatId = threat.method_5667();
        // A new pursuer, or the first tick after a clear, only sets the baseline and never replans
        // on that tick.
        if (!threatId.equals(fleePursuitThreatId)) {
            fleePursuitThreatId = threatId;
            fleePursuitBestSeparation = separation;
            fleePursuitNoGainTicks = 0;
            return false;
        }
        // A gain counts only when separation beats the best so far by at least half a block.
        // Smaller gains and any losses leave the best untouched and fall through to the no-gain
        // count, so slow creeping away does not reset patience.
        if (separation >= fleePursuitBestSeparation + 0.5D) {
            fleePursuitBestSeparation = separation;
            fleePursuitNoGainTicks = 0;
            return false;
        }
        long now = villager.method_37908().method_8510();
        // For 40 ticks after a replan the no-gain counter is frozen, so a new route gets time to
        // open distance before it can be judged as losing again.
        if (now < fleePursuitReplanAfter) return false;
        fleePursuitNoGainTicks++;
        boolean repeatedDirectContact =
                contactPressureHitCount(repeatContactPursuerHits, fleeEpisodeMeleeContactHits) >= 2
                        && threatId.equals(repeatContactPursuerId)
                        && recentDirectMeleeContactActive(now, repeatContactPursuerHitTick);
        if (!shouldReplanLosingMeleeFlight(separation,
                fleePursuitBestSeparation, fleePursuitNoGainTicks, healthRatio,
                repeatedDirectContact)) return false;
        // After a replan the baseline restarts at the current separation, so another replan needs
        // a fresh loss or a fresh run of no-gain ticks.
        fleePursuitBestSeparation = separation;
        fleePursuitNoGainTicks = 0;
        fleePursuitReplanAfter = now + 40L;
        return true;
    }

    private void clearFleePursuitWatch() {
        fleePursuitThreatId = null;
        fleePursuitBestSeparation = -1.0D;
        fleePursuitNoGainTicks = 0;
        fleePursuitReplanAfter = Long.MIN_VALUE;
    }

    /** Sleep resumes after a completed danger escape in the dark. */
    static boolean shouldResumeSleepAfterEscape(boolean dark, Goal.Type completedGoal) {
        return dark && completedGoal == Goal.Type.FLEE_DANGER;
    }

    /** Picks the goal that follows a completed danger escape: shelter or home
     *  outside the inner defense ring, otherwise sleep in the dark. */
    static Goal.Type postEscapeRecoveryGoal(boolean dark, Goal.Type completedGoal,
                                            boolean outsideInnerDefense,
                                            boolean hasCompletedShelter) {
        return postEscapeRecoveryGoal(dark, completedGoal, outsideInnerDefense,
                hasCompletedShelter, false);
    }

    /** Wounded recovery takes priority and sends the villager to a completed
     *  shelter regardless of darkness; it never implies sleep. */
    static Goal.Type postEscapeRecoveryGoal(boolean dark, Goal.Type completedGoal,
                                            boolean outsideInnerDefense,
                                            boolean hasCompletedShelter,
                                            boolean woundedRecoveryNeedsShelter) {
        // Only a completed FLEE_DANGER hands off; any other goal yields null and nothing is set.
        if (completedGoal != Goal.Type.FLEE_DANGER) return null;
        // Wounded shelter is checked before the ring test, so a wounded villager inside the ring
        // still goes to shelter rather than sleeping.
        if (woundedRecoveryNeedsShelter && hasCompletedShelter) {
            return Goal.Type.SEEK_SHELTER;
        }
        if (outsideInnerDefense) {
            return dark && hasCompletedShelter ? Goal.Type.SEEK_SHELTER : Goal.Type.GO_HOME;
        }
        // Inside the ring by day the result is null and no follow-up goal is set.
        return shouldResumeSleepAfterEscape(dark, completedGoal) ? Goal.Type.SLEEP : null;
    }

    private void handOffAfterFlee(Goal.Type completedGoal) {
        boolean dark = villager.method_37908() != null
                && !villager.method_37908().method_8530();
        boolean outsideInnerRing = outsideHorizontalRadius(
                getDefenseAnchor(), villager.method_24515(), 12);
        boolean hasCompletedShelter = hasCompletedRecoveryShelter();
        // Unlike the cornered check, a non-positive max health gives 0 here, which counts as
        // critically wounded and keeps the recovery window open.
        float woundedRatio = villager.method_6063() > 0.0f
                ? villager.method_6032() / villager.method_6063() : 0.0f;
        // The wounded test is skipped without a completed shelter. A villager already asleep in a
        // completed home away from open sky does not need to move.
        boolean woundedRecoveryNeedsShelter = hasCompletedShelter
                && woundedRecoveryWindowActive(woundedRatio,
                needSystem.getSatisfaction(NeedType.SAFETY),
                villager.method_37908().method_8510(), woundedShelterUntil)
                && !woundedRecoveryAlreadySheltered(
                isAsleepForBehavior(),
                VillageManager.getInstance().isInCompletedHome(villager.method_24515()),
                villager.method_37908().method_8311(villager.method_24515()));
        Goal.Type recoveryGoal = postEscapeRecoveryGoal(dark, completedGoal,
                outsideInnerRing, hasCompletedShelter, woundedRecoveryNeedsShelter);
        // The defense return is armed only when some recovery goal was actually chosen outside the
        // 12-block ring.
        if (outsideInnerRing && recoveryGoal != null) armDefenseReturn();
        if (recoveryGoal == Goal.Type.GO_HOME) {
            setGoal(Goal.Type.GO_HOME, 1.0f);
        } else if (recoveryGoal == Goal.Type.SEEK_SHELTER) {
            setGoal(Goal.Type.SEEK_SHELTER, 1.0f);
        } else if (recoveryGoal == Goal.Type.SLEEP) {
            setGoal(Goal.Type.SLEEP, 0.85f);
        }
    }

    /** A defense return continues while the villager is outside the inner
     *  ring and the return deadline has not passed. */
    public static boolean shouldContinueDefenseReturn(long now, long returnUntil,
                                                      boolean outsideInnerDefense) {
        // Strict comparison: on the deadline tick itself the return stops.
        return outsideInnerDefense && now < returnUntil;
    }

    /** Flight ends only when far from the threat anchor, with no nearby
     *  threats and no recent hit. */
    static boolean canFinishFlee(boolean farFromThreatAnchor,
                                        int nearbyThreats,
                                        boolean recentHitWindowActive) {
        // All three must hold. A single nearby threat or an active hit window keeps the flight
        // going.
        return farFromThreatAnchor && nearbyThreats == 0 && !recentHitWindowActive;
    }

    /** The body is stable when it stands on the ground, has not fallen, is not
     *  sinking faster than a small margin and does not border a damaging drop. */
    public static boolean fleeBodyPhysicallyStable(boolean onGround, float fallDistance,
                                                   double verticalVelocity,
                                                   boolean bordersDamagingDrop) {
        // Fall distance must be zero or less, and downward speed may not exceed 0.08. Any NaN
        // input makes the body unstable.
        return onGround
                && Float.isFinite(fallDistance) && fallDistance <= 0.0f
                && Double.isFinite(verticalVelocity)
                && verticalVelocity >= -0.08D
                && !bordersDamagingDrop;
    }

    /**
     * During ranged recovery, a sheltered destination that does not screen the
     * threat still has to be entered before it gives cover.
     */
    static boolean committedRangedCoverStillRequiresEntry(boolean rangedRecovery,
                                                                 boolean destinationIsSheltered,
                                                                 boolean screenedByShelter) {
        return rangedRecovery && destinationIsSheltered && !screenedByShelter;
    }

    private class_1309 liveRememberedThreat() {
        if (lastThreatEntityId == null
                || !(villager.method_37908() instanceof class_3218 server)) {
            return null;
        }
        class_1297 entity = server.method_14190(lastThreatEntityId);
        return entity instanceof class_1309 living && living.method_5805()
                && !living.method_31481()
                ? living : null;
    }

    public static boolean shouldContinueWoundedEscape(float healthRatio, class_2338 self, class_2338 threat) {
        // 576.0 is 24 squared. With a critical ratio this is the exact complement of
        // hasSafeFleeSeparation: exactly 24 blocks still continues. A null position never
        // continues.
        return healthRatio <= 0.25f && self != null && threat != null
                && self.method_10262(threat) <= 576.0D;
    }

    /** Safe separation is more than 24 blocks. */
    public static boolean hasSafeFleeSeparation(class_2338 self, class_2338 threat) {
        return self != null && threat != null && self.method_10262(threat) > 576.0D;
    }

    public static boolean shouldHandOffCriticalEscapeToShelter(float healthRatio,
            boolean recentHitWindowActive, boolean trackedThreatPressing, boolean hasCompletedShelter) {
        return healthRatio <= 0.25f && !recentHitWindowActive && !trackedThreatPressing
                && hasCompletedShelter;
    }

    /** Non-finite inputs keep the recovery window open. */
    public static boolean woundedRecoveryWindowActive(float healthRatio, float safetySatisfaction,
                                                      long now, long shelterUntil) {
        // NaN health or satisfaction keeps the window open.
        if (!Float.isFinite(healthRatio) || !Float.isFinite(safetySatisfaction)) {
            return true;
        }
        // Above 0.60 health the window is always closed, and at or below 0.25 it is always open.
        // In between it stays open only while the shelter deadline runs or safety satisfaction is
        // below 0.35. Example: 0.5 health, 0.4 satisfaction, deadline passed gives false.
        return healthRatio <= 0.60f
                && (healthRatio <= 0.25f || now < shelterUntil || safetySatisfaction < 0.35f);
    }

    public static boolean woundedRecoveryAlreadySheltered(boolean asleep, boolean inCompletedHome,
                                                          boolean skyVisible) {
        return asleep && inCompletedHome && !skyVisible;
    }

    public static boolean shouldShelterWhileWounded(float healthRatio, float safetySatisfaction,
                                                    long now, long shelterUntil,
                                                    boolean hasShelter, boolean asleepInShelter) {
        return hasShelter && !asleepInShelter
                && woundedRecoveryWindowActive(healthRatio, safetySatisfaction, now, shelterUntil);
    }

    public static boolean requiresMovingKnockbackMargin(float healthRatio) {
        // NaN health demands the margin, erring toward caution.
        return !Float.isFinite(healthRatio) || healthRatio <= 0.60f;
    }

    /** Covered shelter is preferred during ranged recovery or when wounded. */
    public static boolean shouldPreferCoveredFleeShelter(float healthRatio, boolean rangedRecovery) {
        // A NaN ratio fails the comparison here, so only ranged recovery makes this true.
        return rangedRecovery || healthRatio <= 0.60f;
    }

    /** A critically wounded villager without a completed home searches for a
     *  natural refuge from a live ranged threat. */
    public static boolean shouldSearchCriticalNaturalRefuge(float healthRatio,
            boolean completedHomeAvailable, boolean liveThreatAvailable, boolean rangedThreat) {
        // Negative or NaN health ratios are excluded, as is any non-ranged threat.
        return Float.isFinite(healthRatio) && healthRatio >= 0.0f && healthRatio <= 0.25f
                && !completedHomeAvailable && liveThreatAvailable && rangedThreat;
    }

    public static boolean shouldPreferCoveredFleeShelter(float healthRatio,
                                                         boolean rangedRecovery,
                                                         boolean exposedNightSleeperWithShelter) {
        // An exposed night sleeper with a shelter prefers cover whatever its health.
        return exposedNightSleeperWithShelter
                || shouldPreferCoveredFleeShelter(healthRatio, rangedRecovery);
    }

    /** Covered recovery regroups at the civic anchor when no completed home is
     *  available or the home is deferred because of melee. */
    public static boolean shouldUseWoundedCivicRegroup(boolean prefersCoveredRecovery,
            boolean completedHomeAvailable, boolean completedHomeDeferredForMelee) {
        return prefersCoveredRecovery && (!completedHomeAvailable || completedHomeDeferredForMelee);
    }

    /** A civic regroup returns only from outside 24 blocks of the anchor. */
    public static boolean shouldPreferWoundedCivicReturn(boolean woundedCivicRegroup,
                                                         class_2338 civicAnchor,
                                                         class_2338 self) {
        // The 24-block test is horizontal only, so height difference to the anchor is ignored.
        return woundedCivicRegroup && outsideHorizontalRadius(civicAnchor, self, 24);
    }

    /** Direct contact returns to the civic anchor from outside 24 blocks. */
    public static boolean shouldPreferPressedCivicReturn(boolean directContact,
                                                         class_2338 civicAnchor,
                                                         class_2338 self) {
        return directContact && outsideHorizontalRadius(civicAnchor, self, 24);
    }

    /** Two mirrored bearings 75 degrees to either side; the hash parity picks
     *  which side is tried first. */
    public static double[] woundedCivicReturnAngles(int uuidHash) {
        // An even hash tries the positive bearing first, and an odd hash the negative one.
        double sign = (uuidHash & 1) == 0 ? 1.0D : -1.0D;
        // 1.3089969389957472 radians is 5π/12, i.e. 75 degrees.
        double arc = 1.3089969389957472D;
        return new double[]{sign * arc, -sign * arc};
    }

    /** Covered shelter is deferred while a visible melee threat is within
     *  eight blocks. */
    public static boolean shouldDeferCoveredFleeShelterForMelee(boolean hasCompletedShelter,
                                                                boolean rangedRecovery,
                                                                double squaredThreatDistance,
                                                                boolean hasLineOfSight) {
        // 64.0 is eight blocks squared. Both the distance and line of sight are needed to defer.
        return hasCompletedShelter && !rangedRecovery && squaredThreatDistance <= 64.0D && hasLineOfSight;
    }

    /** Ranged or critical flight turns toward a completed shelter once the
     *  retry time has passed, unless a close visible melee threat defers it. */
    public static boolean shouldRerouteCriticalFlightToCover(float healthRatio,
                                                             boolean hasCompletedShelter,
                                                             boolean currentRouteSheltered,
                                                             long now,
                                                             long retryAfter,
                                                             boolean rangedRecovery,
                                                             double squaredThreatDistance,
                                                             boolean hasLineOfSight) {
        return (rangedRecovery || healthRatio <= 0.25f)
                && hasCompletedShelter
                && !currentRouteSheltered
                && now >= retryAfter
                && !shouldDeferCoveredFleeShelterForMelee(true, rangedRecovery,
                squaredThreatDistance, hasLineOfSight);
    }

    /** An exposed night flight that has stalled outside the inner defense ring
     *  turns toward a completed shelter, unless a close visible melee threat
     *  defers it. */
    public static boolean shouldRerouteStalledNightFlightToCover(
            boolean exposedNightRecovery,
            boolean hasCompletedShelter,
            boolean currentRouteSheltered,
            boolean routeStalledOrReachedIdle,
            boolean outsideInnerDefenseRing,
            long now,
            long retryAfter,
            boolean rangedRecovery,
            double squaredThreatDistance,
            boolean hasLineOfSight) {
        return exposedNightRecovery
                && hasCompletedShelter
                && !currentRouteSheltered
                && routeStalledOrReachedIdle
                && outsideInnerDefenseRing
                && now >= retryAfter
                && !shouldDeferCoveredFleeShelterForMelee(true, rangedRecovery,
                squaredThreatDistance, hasLineOfSight);
    }

    /** Ranged pressure always allows a cover probe; melee pressure only with at
     *  most one active threat. */
    public static boolean criticalCoverPressureAllowsRouteProbe(boolean rangedRecovery,
                                                                int visibleActiveThreats) {
        // Ranged pressure ignores the threat count. Under melee, two or more visible threats
        // refuse the probe.
        return rangedRecovery || visibleActiveThreats <= 1;
    }

    /**
     * Probes a path into the completed interior and returns it only when it is
     * free of route hazards and keeps clear of the active threats; otherwise null.
     */
    private class_11 safeCriticalCoverReroutePath(class_2338 here, class_2338 threat,
                                                         class_2338 completedInterior,
                                                         boolean rangedRecovery,
                                                         class_1309 trackedRangedThreat) {
        if (here == null || threat == null || completedInterior == null) return null;
        class_1409 authority = detachedPathProbe();
        class_11 shelterTarget = authority.method_6348(completedInterior, 1);
        if (shelterTarget == null || shelterTarget.method_38() <= 0
                || !shelterTarget.method_21655()) {
            return null;
        }
        class_2338 replacementEntry =
                shelterTarget.method_40(shelterTarget.method_38() - 1).method_22879();
        // Any single hazard rejects the path. These run before the threat scan, so hazardous paths
        // never trigger detectThreats.
        if (!usefulCoveredHomecomingEndpoint(here, completedInterior, replacementEntry, true)
                || RouteSafety.entersOrEndsInWater(villager.method_37908(), shelterTarget)
                || RouteSafety.entersOrBordersDeepWater(villager.method_37908(), shelterTarget)
                || RouteSafety.entersDeepSubsurface(villager.method_37908(), shelterTarget, 6)
                || RouteSafety.containsDamagingDrop(shelterTarget)
                || RouteSafety.entersOrBordersDamagingDrop(villager.method_37908(), shelterTarget)
                || RouteSafety.entersOrBordersContactHazard(villager.method_37908(), shelterTarget)
                || RouteSafety.containsIrreversibleTacticalDrop(shelterTarget)) {
            return null;
        }

        List<class_1309> activeThreats = combatSystem.detectThreats();
        if (!criticalCoverPressureAllowsRouteProbe(rangedRecovery, activeThreats.size())) {
            return null;
        }

        // Under ranged pressure the shelter must screen the tracked source and
        // every active threat, and the path must keep three blocks from each.
        if (rangedRecovery) {
            // The tracked ranged source may be null, and then only active threats are checked.
            // When present it is checked even if it is not among the active threats.
            if (trackedRangedThreat != null
                    && (!completedShelterScreensRangedThreat(completedInterior,
                    trackedRangedThreat)
                    || !fleePathKeepsMinimumDistance(trackedRangedThreat.method_24515(),
                    shelterTarget, 3.0D))) {
                return null;
            }
            for (class_1309 activeThreat : activeThreats) {
                if (!completedShelterScreensRangedThreat(completedInterior, activeThreat)
                        || !fleePathKeepsMinimumDistance(activeThreat.method_24515(), shelterTarget, 3.0D)) {
                    return null;
                }
            }
            return shelterTarget;
        }

        // Melee pressure needs an eight-block stand-off along the path from the given threat
        // position and from every active threat.
        if (!fleePathMaintainsStandOff(here, threat, shelterTarget, 8.0D)) return null;
        for (class_1309 activeThreat : activeThreats) {
            if (!fleePathMaintainsStandOff(here, activeThreat.method_24515(), shelterTarget, 8.0D)) return null;
        }
        return shelterTarget;
    }

    /** A completed home serves as ranged cover only when it screens the threat
     *  and the approach avoids contact. */
    public static boolean shouldUseScreenedRangedCover(boolean exactCompletedHome,
                                                       boolean rangedRecovery,
                                                       boolean shelterScreensThreat,
                                                       boolean approachAvoidsContact) {
        return exactCompletedHome && rangedRecovery && shelterScreensThreat
                && approachAvoidsContact;
    }
}
