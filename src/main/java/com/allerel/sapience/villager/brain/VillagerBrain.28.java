package com.allerel.sapience.villager.brain;
import com.allerel.sapience.villager.combat.CombatSystem;
import com.allerel.sapience.villager.diagnostics.Diagnostics;
import com.allerel.sapience.villager.emotion.Emotion;
import com.allerel.sapience.villager.emotion.EmotionState;
import com.allerel.sapience.villager.gathering.GatheringSystem;
import com.allerel.sapience.villager.goals.Goal;
import com.allerel.sapience.villager.memory.MemoryBank;
import com.allerel.sapience.villager.needs.NeedSystem;
import com.allerel.sapience.villager.needs.NeedType;
import com.allerel.sapience.villager.perception.Stimulus;
import com.allerel.sapience.villager.psychology.PsychologySystem;
import com.allerel.sapience.villager.spatial.RouteSafety;
import com.allerel.sapience.villager.village.VillageManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_11;
import net.minecraft.class_1309;
import net.minecraft.class_1646;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2382;
import net.minecraft.class_243;
import net.minecraft.class_3218;

public class VillagerBrain {
    final class_1646 villager;
    final EmotionState emotionState;
    final MemoryBank memoryBank;
    final NeedSystem needSystem;
    final CombatSystem combatSystem;
    private final GatheringSystem gatheringSystem;
    final PsychologySystem psychologySystem;
    /**
     * Starting with an empty list lets the stimulus check run before any perception has been
     * stored.
     */
    private List<Stimulus> lastStimuli = Collections.emptyList();
    private class_11 combatNavigationPath;
    private UUID combatNavigationTargetId;
    private long panicUntil = Long.MIN_VALUE;
    /** Exclusive end of the live-threat escape commitment. */
    private long threatenedUntil = Long.MIN_VALUE;
    /** Elevation floor remembered for the current flee episode. */
    private int fleeEpisodeElevationFloor = Integer.MIN_VALUE;
    /** Exclusive end of the post-fight recovery window. */
    private long combatRecoveryUntil = Long.MIN_VALUE;
    /** Exclusive deadline for the post-defense return toward home. */
    private long defenseReturnUntil = Long.MIN_VALUE;
    /** UUID of the entity who last threatened this villager. */
    private UUID lastThreatEntityId;
    /** Last known threat position used when fleeing. */
    private class_2338 lastThreatPos;
    private class_11 fleeNavigationPath;
    private class_2338 committedFleeDirectStepTarget;

    /** Break off into flee immediately. */
    public void breakAndFlee(class_2338 threatPos) {
        long now = villager.method_37908().method_8510();
        fleeEpisodeElevationFloor = recordFleeEpisodeElevationFloor(
                fleeEpisodeElevationFloor, villager.method_31478());
        if (combatSystem.isInCombat()) {
            combatSystem.exitCombat();
        }
        // stableFleeThreat is handed the previous threatenedUntil, before line 70 extends it. It
        // therefore sees whether an earlier escape window is still open. Extending first would
        // make every call look like a continuation of a live episode.
        lastThreatPos = stableFleeThreat(
                lastThreatPos, threatPos, now, threatenedUntil);
        // Math.max never shortens an existing commitment. For example, at now=1000 a window ending
        // at 1150 stays at 1150, while an expired one becomes 1100.
        threatenedUntil = Math.max(threatenedUntil, now + 100L);
        // Unlike threatenedUntil, the panic deadline is overwritten rather than maxed. Each
        // breakoff resets it to exactly 20 ticks from now.
        panicUntil = now + 20;
        gatheringSystem.stopTask();
        gatheringSystem.pauseBackfill("combat breakoff took movement ownership", true);
        brakeAbandonedRoute();
        clearFleeRoute();
        emotionState.trigger(Emotion.FEAR, 0.6f);
        // The goal is set last, after combat, gathering and routes have all been cleared.
        setGoal(Goal.Type.FLEE_DANGER, 1.4f);
    }

    /** Remembers the threatening entity and flees from its current block position. */
    public void breakAndFlee(class_1309 threat) {
        if (threat == null) return;
        // The entity id is recorded before delegating, because the position-only overload neither
        // sets nor clears it.
        lastThreatEntityId = threat.method_5667();
        breakAndFlee(threat.method_24515());
    }

    /** Drops current work and heads home after a defense, arming the return window. */
    public void returnToVillageAfterDefense() {
        gatheringSystem.stopTask();
        brakeAbandonedRoute();
        armDefenseReturn();
        setGoal(Goal.Type.GO_HOME, 1.1f);
    }

    private void armDefenseReturn() {
        long now = villager.method_37908().method_8510();
        // A later deadline already armed is kept. For example, at now=5000 the window ends at 6200
        // unless it already ends later.
        defenseReturnUntil = Math.max(defenseReturnUntil,
                now + 1200L);
    }

    /** Stops navigation, clears all route state and bleeds off horizontal momentum. */
    private void brakeAbandonedRoute() {
        villager.method_5942().method_6340();
        clearNavigationRouteMetadata();
        dropShelterRecoveryReceipt();
        dropShelterDirectRecoveryReceipt();
        fleeNavigationPath = null;
        committedFleeDirectStepTarget = null;
        clearDeferredFleeDirectStepReceipt();
        combatNavigationPath = null;
        combatNavigationTargetId = null;
        // This replaces the movement target with the villager's own position at speed 0.0, so the
        // mover has nothing left to steer toward.
        villager.method_5962().method_6239(villager.method_23317(), villager.method_23318(), villager.method_23321(), 0.0);
        class_243 velocity = villager.method_18798();
        // Only the two horizontal components are scaled by 0.25; the vertical one is untouched, so
        // falls and jumps continue. For example, 0.4 becomes 0.1.
        villager.method_18800(velocity.field_1352 * 0.25, velocity.field_1351, velocity.field_1350 * 0.25);
        villager.method_5930(0.0F);
        villager.method_5938(0.0F);
    }

    /**
     * Where this villager should stand to defend home. A household only counts
     * while it is a completed home.
     */
    public class_2338 getDefenseAnchor() {
        VillageManager villages = VillageManager.getInstance();
        class_2338 household = villages.householdOf(villager.method_5667());
        // A household that is not a completed home is ignored here, so the remembered home and the
        // other fallbacks apply instead.
        class_2338 resolved = household != null
                && villages.completedHomeType(villager.method_5667(), household) != null
                ? household : null;
        int localPop = villages.getLocalPopulation(villager.method_5667());
        class_2338 localCenter = villages.hasVillage(villager.method_5667())
                ? villages.getVillageCenter(villager.method_5667()) : null;
        class_2338 remembered = memoryBank.recallLocation("home");
        class_2338 birthplace = memoryBank.recallLocation("birthplace");
        return chooseDefenseAnchor(localCenter, localPop, resolved, remembered, birthplace, villager.method_24515());
    }

    /** Priority: completed household, remembered home, center of a populated
     *  settlement, birthplace, any settlement center, then the current position. */
    public static class_2338 chooseDefenseAnchor(class_2338 localCenter, int localPopulation,
            class_2338 resolvedHome, class_2338 rememberedHome, class_2338 birthplace, class_2338 current) {
        // A remembered home outranks the village center. The center beats the birthplace only when
        // the local population is above 1; otherwise it is used only when no birthplace is known.
        if (resolvedHome != null) return resolvedHome;
        if (rememberedHome != null) return rememberedHome;
        if (localPopulation > 1 && localCenter != null)
            return localCenter;
        if (birthplace != null) return birthplace;
        return localCenter != null ? localCenter : current;
    }

    /** The own completed household unless it is currently compromised, otherwise
     *  the nearest completed home that is not excluded. */
    private class_2338 emergencyShelterOrigin() {
        // Without a world, Long.MIN_VALUE is passed as the time, which precedes every deadline.
        long now = villager.method_37908() == null ? Long.MIN_VALUE : villager.method_37908().method_8510();
        Set<class_2338> excludedOrigins = activeCompromisedShelterOrigins(now);
        VillageManager villages = VillageManager.getInstance();
        class_2338 household = villages.householdOf(villager.method_5667());
        if (household != null && !excludedOrigins.contains(household)
                && villages.completedHomeType(villager.method_5667(), household) != null) return household;
        return villages.nearestCompletedHomeExcluding(villager.method_5667(), villager.method_24515(),
                4096.0, excludedOrigins);
    }

    boolean isUnderRecentThreat() {
        // The comparison is strict because the deadline is exclusive. The initial Long.MIN_VALUE
        // therefore never counts as a threat.
        return threatenedUntil > villager.method_37908().method_8510();
    }

    /** True while in combat, committed to escaping, or perceiving a threatening stimulus. */
    boolean hasLiveOrRecentHostilePressure() {
        long now = villager.method_37908().method_8510();
        return combatSystem.isInCombat()
                || hasEscapeCommitment(now)
                || lastStimuli.stream()
                        .anyMatch(Stimulus::isThreatening);
    }

    /**
     * True only while this villager is still physically and emotionally prepared
     * to stand and fight the given target.
     */
    private boolean canStandAndFight(class_1309 intendedTarget) {
        // The cheap local gates come first, so the combat system is asked about the target only
        // when recovery, body and nerve all allow it.
        return !combatRecoveryActive(villager.method_37908().method_8510(), combatRecoveryUntil)
                && bodilyReadyForCombat(
                        needSystem.getSatisfaction(NeedType.HUNGER),
                        needSystem.getSatisfaction(NeedType.REST))
                && combatNerveReady(
                        psychologySystem.getCombatMotivation(),
                        emotionState.getIntensity(Emotion.FEAR),
                        emotionState.getIntensity(Emotion.ANGER))
                && combatSystem.shouldFight(intendedTarget);
    }

    /**
     * Same recovery, body and nerve gates as {@link #canStandAndFight}, with the
     * final check delegated to the proven-defense variant of the combat system.
     */
    private boolean canStandAndFightWithinProvenDefenseBounds(class_1309 intendedTarget) {
        return !combatRecoveryActive(villager.method_37908().method_8510(), combatRecoveryUntil)
                && bodilyReadyForCombat(
                        needSystem.getSatisfaction(NeedType.HUNGER),
                        needSystem.getSatisfaction(NeedType.REST))
                && combatNerveReady(
                        psychologySystem.getCombatMotivation(),
                        emotionState.getIntensity(Emotion.FEAR),
                        emotionState.getIntensity(Emotion.ANGER))
                && combatSystem.shouldFightWithinProvenDefenseBounds(intendedTarget);
    }

    /** Motivation raised by anger and lowered by fear (both clamped to 0..1)
     *  must exceed 0.3; non-finite input never passes. */
    public static boolean combatNerveReady(float combatMotivation, float fear, float anger) {
        // Rejecting non-finite values up front stops an infinite motivation from passing the
        // comparison at line 216.
        if (!Float.isFinite(combatMotivation) || !Float.isFinite(fear) || !Float.isFinite(anger)) {
            return false;
        }
        float validFear = Math.max(0f, Math.min(1f, fear));
        float validAnger = Math.max(0f, Math.min(1f, anger));
        // Anger and fear each move the score by at most 0.15, and motivation itself is not
        // clamped. For example, motivation 0.25 with anger 1 and fear 0 gives 0.40 and passes,
        // while the same motivation with fear 1 gives 0.10 and fails.
        float effectiveAuthority = combatMotivation + validAnger * 0.15f - validFear * 0.15f;
        return effectiveAuthority > 0.3f;
    }

    public static boolean bodilyReadyForCombat(float hungerSatisfaction, float restSatisfaction) {
        // Both thresholds are inclusive, so a satisfaction of exactly 0.20 still counts as ready.
        return hungerSatisfaction >= 0.20f && restSatisfaction >= 0.20f;
    }

    /** Exclusive deadline for active recovery. A deadline more than 1200 ticks
     *  ahead is treated as invalid and means no active recovery. */
    public static boolean combatRecoveryActive(long gameTime, long combatRecoveryUntil) {
        // The sentinel test comes first, so an unset deadline is never compared or subtracted. For
        // example, at gameTime 1000 a deadline of 2000 is active, while 2300 is 1300 ticks ahead
        // and counts as no recovery.
        return combatRecoveryUntil != Long.MIN_VALUE
                && gameTime < combatRecoveryUntil
                && combatRecoveryUntil - gameTime <= 1200L;
    }

    public static boolean militaryDutyReady(float healthRatio, float reengageHealthFloor,
            float hungerSatisfaction, float restSatisfaction) {
        // The health ratio must be strictly above the floor; equal health does not re-engage.
        return healthRatio > reengageHealthFloor
                && bodilyReadyForCombat(hungerSatisfaction, restSatisfaction);
    }

    private boolean readyForMilitaryDuty() {
        return !combatRecoveryActive(villager.method_37908().method_8510(), combatRecoveryUntil)
                && !combatSystem.isRecoveringFromRangedAttack()
                && militaryDutyReady(
                villager.method_6032() / villager.method_6063(),
                CombatSystem.reengageHealthFloor(
                        combatSystem.getRole().courage),
                needSystem.getSatisfaction(NeedType.HUNGER),
                needSystem.getSatisfaction(NeedType.REST));
    }

    /** Only village warriors with a non-civilian combat role take proactive defense duty. */
    public static boolean proactiveDefenseDuty(
            VillageManager.VillageRole civicRole, CombatSystem.CombatRole combatRole) {
        return civicRole == VillageManager.VillageRole.WARRIOR
                && combatRole != null
                && combatRole != CombatSystem.CombatRole.CIVILIAN;
    }

    private boolean hasProactiveDefenseDuty() {
        return proactiveDefenseDuty(
                VillageManager.getInstance().getRole(villager.method_5667()),
                combatSystem.getRole());
    }

    private boolean canCallDefenseMuster() {
        return hasProactiveDefenseDuty() && readyForMilitaryDuty();
    }

    /**
     * Whether this villager may join someone else's fight: awake, not escaping
     * or retreating, not a civilian, with enough nerve and a body ready for duty.
     */
    public boolean canOfferCombatSupport() {
        long now = villager.method_37908().method_8510();
        // Sleep, escape and retreat are checked first. A villager in any of those states never
        // reaches the nerve or body checks.
        return !isAsleepForBehavior()
                && !hasEscapeCommitment(now)
                && !combatSystem.isRetreating()
                && combatSystem.getRole() != CombatSystem.CombatRole.CIVILIAN
                && combatNerveReady(
                        psychologySystem.getCombatMotivation(),
                        emotionState.getIntensity(Emotion.FEAR),
                        emotionState.getIntensity(Emotion.ANGER))
                && militaryDutyReady(
                        villager.method_6032() / villager.method_6063(),
                        CombatSystem.reengageHealthFloor(combatSystem.getRole().courage),
                        needSystem.getSatisfaction(NeedType.HUNGER),
                        needSystem.getSatisfaction(NeedType.REST));
    }

    /**
     * While already in combat, support is only offered against the current
     * target; otherwise the general support gate and a fresh-target check apply.
     */
    public boolean canOfferCombatSupportAgainst(class_1309 witness) {
        if (witness == null) {
            return false;
        }
        if (combatSystem.isInCombat()) {
            // This is an identity comparison, so support is offered only against the very entity
            // being fought.
            return combatSystem.getCurrentTarget() == witness;
        }
        return canOfferCombatSupport()
                && combatSystem.canAcceptFreshCombatTarget(witness);
    }

    private boolean startSafePathTo(class_2338 target, int completionDistance, double speed) {
        if (target == null) return false;
        class_11 path = villager.method_5942().method_6348(target, completionDistance);
        if (RouteSafety.isSafeReachable(villager.method_37908(), path)) {
            villager.method_5942().method_6334(path, speed);
            return true;
        }
        // Navigation is stopped on rejection so that an earlier route does not keep running after
        // this request failed.
        villager.method_5942().method_6340();
        return false;
    }

    /**
     * Approach to an alarm point. A safe reachable route is taken directly. An
     * assigned defender may also take an incomplete route that avoids deep water,
     * damaging drops, contact hazards and unstable canopy, stays within the
     * defense leash and brings it usefully closer to the target.
     *
     * @return true only when navigation actually started
     */
    private boolean startSafeAlarmApproach(class_2338 target, int completionDistance, double speed,
            boolean assignedDefender) {
        if (target == null) return false;
        class_11 path = villager.method_5942().method_6348(target, completionDistance);
        if (RouteSafety.isSafeReachable(villager.method_37908(), path)) {
            villager.method_5942().method_6334(path, speed);
            return true;
        }
        if (assignedDefender) {
            // On this branch the route is taken only when method_21655 is false and every hazard
            // and leash check passes. A fully safe route was already accepted above.
            if (path == null
                    || path.method_38() == 0
                    || path.method_21655()
                    || RouteSafety.crossesDeepWater(villager.method_37908(), path)
                    || RouteSafety.containsDamagingDrop(path)
                    || RouteSafety.entersOrBordersContactHazard(villager.method_37908(), path)
                    || RouteSafety.entersUnstableCanopy(villager.method_37908(), path)
                    || !CombatSystem.combatPathStaysWithinDefenseLeash(
                            getDefenseAnchor(), path, CombatSystem.villageDefenderMusterLeash())) {
                villager.method_5942().method_6340();
                return false;
            }
            // This is safe only because line 331 rejected empty paths. A size of 0 would index -1
            // here.
            class_2338 endpoint = path.method_40(path.method_38() - 1).method_22879();
            if (!usefulAlarmApproach(villager.method_24515(), target, endpoint)) {
                villager.method_5942().method_6340();
                return false;
            }
            villager.method_5942().method_6334(path, speed);
            return true;
        }
        villager.method_5942().method_6340();
        return false;
    }

    /**
     * An approach is useful when its endpoint moves at least two blocks
     * horizontally away from the start and ends at least two blocks nearer
     * to the destination.
     */
    public static boolean usefulAlarmApproach(class_2338 self, class_2338 destination, class_2338 endpoint) {
        if (self == null || destination == null || endpoint == null) return false;
        long horizontalX = (long) endpoint.method_10263() - self.method_10263();
        long horizontalZ = (long) endpoint.method_10260() - self.method_10260();
        // The squared horizontal distance is compared with 4, so the endpoint must be at least 2
        // blocks away; vertical movement alone never counts. The long casts keep the squares from
        // overflowing int. For example, a move of (1, 1) gives 2 and is rejected.
        if (horizontalX * horizontalX + horizontalZ * horizontalZ < 4L) return false;
        double current = Math.sqrt(self.method_10262(destination));
        double next = Math.sqrt(endpoint.method_10262(destination));
        // For example, being 10 blocks from the destination requires an endpoint at most 8 blocks
        // away; 8.5 fails.
        return next <= current - 2.0D;
    }

    private boolean startBufferedLeisurePathTo(class_2338 target, int completionDistance, double speed) {
        if (target == null) return false;
        class_11 path = villager.method_5942().method_6348(target, completionDistance);
        // Besides tactical safety, avoid routes passing near environmental hazards
        // this villager has recently remembered.
        if (RouteSafety.isSafeTacticalReachable(villager.method_37908(), path)
                && !learnedEnvironmentalHazardAlong(path, villager.method_37908().method_8510())) {
            villager.method_5942().method_6334(path, speed);
            return true;
        }
        villager.method_5942().method_6340();
        return false;
    }

    /** Whether any node after the next one lies near an environmental hazard
     *  remembered in the current dimension within the last 48000 ticks. */
    private boolean learnedEnvironmentalHazardAlong(class_11 path, long now) {
        if (path == null || path.method_38() == 0) return false;
        String dimension = villager.method_37908().method_27983().method_29177().toString();
        // Starting one node past method_39 skips the node being walked now. The clamp to the path
        // size means an index past the end checks nothing and returns false.
        int start = Math.max(0, Math.min(path.method_39() + 1, path.method_38()));
        for (int i = start; i < path.method_38(); i++) {
            if (memoryBank.hasRecentEnvironmentalHazardNear(
                    dimension, path.method_40(i).method_22879(), 1.1D,
                    now, 48000L)) {
                return true;
            }
        }
        return false;
    }

    /** Path for an action on a block: the route must avoid hazards, and its
     *  endpoint must lie within the action's squared reach of the target. */
    private boolean startSafeActionPathTo(class_2338 target, int completionDistance, double speed,
            double actionReachSquared) {
        if (target == null) return false;
        class_11 path = villager.method_5942().method_6348(target, completionDistance);
        // The size-0 guard protects the last-node lookup at line 413.
        if (path == null || path.method_38() == 0
                || RouteSafety.crossesDeepWater(villager.method_37908(), path)
                || RouteSafety.containsDamagingDrop(path)
                || RouteSafety.entersOrBordersContactHazard(villager.method_37908(), path)
                || RouteSafety.entersUnstableCanopy(villager.method_37908(), path)) {
            villager.method_5942().method_6340();
            return false;
        }
        class_2338 endpoint = path.method_40(path.method_38() - 1).method_22879();
        // Both sides are squared distances. For example, a reach of 3 blocks is passed as 9.
        if (endpoint.method_10262(target) > actionReachSquared) {
            villager.method_5942().method_6340();
            return false;
        }
        villager.method_5942().method_6334(path, speed);
        return true;
    }

    /** Picks the shortest safe path to any horizontal neighbour of either chest
     *  half (excluding the chest itself) that ends exactly on that cell. */
    private boolean startSafeDoubleChestPathTo(class_2338 chestHalf, double speed) {
        class_11 best = null;
        int bestLength = Integer.MAX_VALUE;
        class_2338 otherHalf = chestHalf.method_10078();
        class_2338[] nodes = {chestHalf, otherHalf};
        for (class_2338 node : nodes) {
            for (class_2350 direction : new class_2350[]{
                    class_2350.field_11043, class_2350.field_11034, class_2350.field_11035, class_2350.field_11039}) {
                class_2338 candidate = node.method_10093(direction);
                // Neighbours that are themselves chest cells are skipped, because a route ending
                // inside the chest is useless.
                if (candidate.equals(chestHalf) || candidate.equals(otherHalf)) continue;
                class_11 path = villager.method_5942().method_6348(candidate, 0);
                if (!RouteSafety.isSafeReachable(villager.method_37908(), path)) continue;
                class_2338 endpoint = path.method_40(path.method_38() - 1).method_22879();
                if (!endpoint.equals(candidate)
                        || endpoint.method_10262(node) > 4.0D) {
                    continue;
                }
                // The strict comparison keeps the first path found among equal lengths. The given
                // half and the direction order therefore decide ties.
                if (path.method_38() < bestLength) {
                    best = path;
                    bestLength = path.method_38();
                }
            }
        }
        if (best == null) {
            villager.method_5942().method_6340();
            return false;
        }
        villager.method_5942().method_6334(best, speed);
        return true;
    }

    /** The first chest half within reach that the villager can also see. */
    private class_2338 chestHalfInReachWithSightline(class_3218 level, class_2338 chestHalf) {
        for (class_2338 half : new class_2338[]{
                chestHalf, chestHalf.method_10078()}) {
            // The bound 4.0 is a squared distance, so a half counts only within 2 blocks. The
            // given half is tried before its neighbour.
            if (villager.method_24515().method_10262(half) <= 4.0D
                    && hasChestSightline(level, half)) return half;
        }
        return null;
    }

    /** The chest half nearer to the villager; ties keep the given half. */
    private class_2338 closerDoubleChestHalf(class_2338 chestHalf) {
        class_2338 other = chestHalf.method_10078();
        return villager.method_24515().method_10262(chestHalf)
                <= villager.method_24515().method_10262(other)
                ? chestHalf : other;
    }

    private boolean startDryPathToward(class_2338 target, int completionDistance, double speed) {
        if (target == null) return false;
        class_11 path = villager.method_5942().method_6348(target, completionDistance);
        if (path == null
                || RouteSafety.crossesDeepWater(villager.method_37908(), path)
                || RouteSafety.containsDamagingDrop(path)
                || RouteSafety.entersOrBordersContactHazard(villager.method_37908(), path)
                || RouteSafety.entersUnstableCanopy(villager.method_37908(), path)) {
            villager.method_5942().method_6340();
            return false;
        }
        villager.method_5942().method_6334(path, speed);
        return true;
    }

    /** Rest-specific variant that also rejects routes entering or bordering a
     *  damaging drop; an incomplete route must still be a useful shelter approach. */
    private boolean startBufferedRestPathToward(class_2338 target, int completionDistance, double speed) {
        if (target == null) return false;
        class_2338 origin = villager.method_24515();
        class_11 path = villager.method_5942().method_6348(target, completionDistance);
        if (path == null || path.method_38() == 0
                || RouteSafety.crossesDeepWater(villager.method_37908(), path)
                || RouteSafety.containsDamagingDrop(path)
                || RouteSafety.entersOrBordersDamagingDrop(villager.method_37908(), path)
                || RouteSafety.entersOrBordersContactHazard(villager.method_37908(), path)
                || RouteSafety.entersUnstableCanopy(villager.method_37908(), path)) {
            villager.method_5942().method_6340();
            return false;
        }
        class_2338 endpoint = path.method_40(path.method_38() - 1).method_22879();
        // A route flagged by method_21655 is accepted as it is. Any other route must bring the
        // villager usefully closer to shelter.
        if (!path.method_21655() && !usefulShelterApproach(origin, target, endpoint)) {
            villager.method_5942().method_6340();
            return false;
        }
        villager.method_5942().method_6334(path, speed);
        return true;
    }

    /** Fallback when the home interior is unreachable: walk to a dry landing on
     *  a ring around the anchor, trying at most four of the nearest candidates. */
    private boolean startReachableOpenRestPerimeterPath(class_2338 anchor, int radius, double speed) {
        if (anchor == null || villager.method_37908() == null || radius < 4) return false;
        // The shelf sits 2 blocks inside the radius but never below 4. For example, radius 10
        // gives a shelf of 8, and radius 5 gives 4, which is the same as radius 4.
        int shelf = Math.max(4, radius - 2);
        LinkedHashSet<class_2338> unique = new LinkedHashSet<>();
        for (class_2338 nominal : openRestPerimeterTargets(anchor, shelf)) {
            class_2338 buffered = SurvivalReflexes.nearestBufferedSurfaceDryLandingNear(
                    villager.method_37908(), nominal, 2);
            // A landing may drift up to 2 blocks from its nominal ring point, so it is checked
            // again against the full radius. The LinkedHashSet merges ring points that share a
            // landing and keeps their first-seen order.
            if (buffered != null && !outsideHorizontalRadius(anchor, buffered, radius)) {
                unique.add(buffered);
            }
        }
        List<class_2338> sorted = new ArrayList<>(unique);
        // The x, y and z tie-breakers make the order deterministic. Without them, the rotating
        // start index could land on different cells for the same inputs.
        sorted.sort(Comparator
                .comparingDouble((class_2338 p) -> villager.method_24515().method_10262(p))
                .thenComparingInt(class_2382::method_10263)
                .thenComparingInt(class_2382::method_10264)
                .thenComparingInt(class_2382::method_10260));
        // At most four path computations are made per call, however many landings were found.
        int evaluated = Math.min(4, sorted.size());
        // Rotate the starting candidate over time and per villager so that
        // repeated attempts do not keep retrying the same cells.
        int offset = restPerimeterBatchStart(
                villager.method_37908().method_8510(), villager.method_5667().hashCode(), sorted.size());
        // The loop stops at the first acceptable route, so later candidates in the batch are not
        // computed.
        for (int considered = 0; considered < evaluated; considered++) {
            // The modulo wraps the batch around the sorted list. With 6 candidates and offset 4,
            // the cells tried are indices 4, 5, 0 and 1.
            class_2338 target = sorted.get((offset + considered) % sorted.size());
            class_11 path = villager.method_5942().method_6348(target, 0);
            if (RouteSafety.isSafeReachable(villager.method_37908(), path)
                    && !RouteSafety.entersOrBordersDamagingDrop(villager.method_37908(), path)
                    && path.method_40(path.method_38() - 1).method_22879().equals(target)) {
                villager.method_5942().method_6334(path, speed);
                Diagnostics.get().event("NIGHT_PERIMETER_ROUTE", villager,
                        "exact home interior unreachable; approaching safe perimeter at "
                                + target.method_23854());
                return true;
            }
        }
        villager.method_5942().method_6340();
        return false;
    }

    /** Deterministic start index: changes every 40 ticks and is offset by the
     *  villager's identity hash. */
    static int restPerimeterBatchStart(long gameTime, int identityHash, int candidateCount) {
        if (candidateCount <= 0) return 0;
        // floorDiv and floorMod keep the index in 0..candidateCount-1 even for negative game times
        // or identity hashes. For example, gameTime 85 gives clock 2; with hash -6 and 5
        // candidates, floorMod(-4, 5) is 1.
        long clock = Math.floorDiv(gameTime, 40L);
        return (int) Math.floorMod(clock + identityHash, (long) candidateCount);
    }

    /**
     * Eight points on a horizontal ring around the anchor: four cardinal and four
     * diagonal, all at the anchor's Y.
     */
    static List<class_2338> openRestPerimeterTargets(class_2338 anchor, int radiusBlocks) {
        if (anchor == null || radiusBlocks < 1) return List.of();
        // Diagonal offsets are floor(r/√2), never below 1. For example, r=8 gives 5, so diagonal
        // points sit about 7.07 blocks out while cardinal points sit at 8. With r=1 the floor is 0
        // and is raised to 1.
        int diagonal = Math.max(1, (int) Math.floor(radiusBlocks / Math.sqrt(2.0D)));
        return List.of(
                anchor.method_10069(radiusBlocks, 0, 0),
                anchor.method_10069(-radiusBlocks, 0, 0),
                anchor.method_10069(0, 0, radiusBlocks),
                anchor.method_10069(0, 0, -radiusBlocks),
                anchor.method_10069(diagonal, 0, diagonal),
                anchor.method_10069(diagonal, 0, -diagonal),
                anchor.method_10069(-diagonal, 0, diagonal),
                anchor.method_10069(-diagonal, 0, -diagonal));
    }

    /** A villager already escaping does not enter fresh combat. */
    public static boolean mayEnterFreshCombat(boolean currentlyEscaping) {
        return !currentlyEscaping;
    }

    private boolean startSafePathTo(class_1309 target, int completionDistance, double speed) {
        if (target == null || !target.method_5805()) return false;
        class_11 path = villager.method_5942().method_6349(target, completionDistance);
        if (RouteSafety.isSafeReachable(villager.method_37908(), path)) {
            villager.method_5942().method_6334(path, speed);
            return true;
        }
        villager.method_5942().method_6340();
        return false;
    }
}
