package com.allerel.sapience.villager.brain;
import com.allerel.sapience.villager.combat.CombatSystem;
import com.allerel.sapience.villager.diagnostics.Diagnostics;
import com.allerel.sapience.villager.goals.Goal;
import com.allerel.sapience.villager.goals.GoalPlanner;
import com.allerel.sapience.villager.inventory.VillagerInventory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1588;
import net.minecraft.class_1646;
import net.minecraft.class_1743;
import net.minecraft.class_1829;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;

public class VillagerBrain {

    final class_1646 villager;
    private final GoalPlanner goalPlanner;
    final VillagerInventory inventory;
    final CombatSystem combatSystem;

    Goal currentGoal;

    /** Panic window end tick. */
    private long panicUntil = Long.MIN_VALUE;
    /** Heightened-alert window end tick. */
    private long threatenedUntil = Long.MIN_VALUE;
    private int fleeEpisodeElevationFloor = Integer.MIN_VALUE;
    private int woundedFlightElevationFloor = Integer.MIN_VALUE;
    private boolean fleeContourReliefUsed;
    private UUID lastThreatEntityId;
    private class_2338 lastThreatPos;
    private int fleeNoRouteRefreshes;
    private int contactFleeCivicCeiling;
    /** Direct flee steps that stalled, remembered only for one origin at a time. */
    private class_2338 failedDirectFleeOrigin;
    private final Set<class_2338> failedDirectFleeTargets = new HashSet<>();
    private class_2338 failedFleeClimbOrigin;
    private final Set<class_2338> failedFleeClimbTargets = new HashSet<>();
    /**
     * Support cells already used by edge-perch recovery, with the tick of use,
     * oldest first; bounded to a handful of entries.
     */
    private final LinkedHashMap<class_2338, Long> edgePerchRecoveryReceipts = new LinkedHashMap<>();
    private long lastEdgePerchRecoveryTick = Long.MIN_VALUE;
    /** Most recent direct melee attacker and how often it has hit in a row. */
    private UUID repeatContactPursuerId;
    private int repeatContactPursuerHits;
    private long repeatContactPursuerHitTick = Long.MIN_VALUE;
    private int fleeEpisodeMeleeContactHits;
    private long fleeEpisodeMeleeContactTick = Long.MIN_VALUE;
    private class_2338 fleeEpisodeMeleeContactPos;
    private long repeatContactShoveTick = Long.MIN_VALUE;
    private long corneredDefensiveStrikeTick = Long.MIN_VALUE;
    private long directMeleeRoutePriorityUntil = Long.MIN_VALUE;
    private UUID fleePursuitThreatId;
    private double fleePursuitBestSeparation = -1.0D;
    private int fleePursuitNoGainTicks;
    private long fleePursuitReplanAfter = Long.MIN_VALUE;
    private static final long DIRECT_MELEE_ROUTE_PRIORITY_TICKS = 40L;
    private static final double CLOSE_MELEE_CONTACT_DISTANCE_SQ = 9.0D;

    /**
     * 0.4 is above the 0.3 completion threshold in executeFleeOutsideGoalExecutor.
     */
    static float fleeOutcomeReward(boolean escaped) {
        return escaped ? 0.4f : 0.0f;
    }

    /**
     * A grounded villager whose centre column is not standable should be
     * recovered, unless an acute movement is already installed.
     */
    static boolean shouldRecoverUnsupportedGroundedEdge(boolean onGround,
            boolean centreColumnStandable,
            boolean acuteMovementInstalled) {
        return onGround && !centreColumnStandable && !acuteMovementInstalled;
    }

    static boolean edgePerchRecoveryAvailable(class_2338 candidate,
            Map<class_2338, Long> receipts,
            long now,
            long previousTick) {
        if (candidate == null) {
            return false;
        }
        // A global 10-tick cooldown applies first. A tick earlier than the last recovery means the
        // clock went backwards, so the cooldown is waived instead of blocking until the old tick
        // comes round again.
        if (previousTick != Long.MIN_VALUE) {
            if (now < previousTick) {
                return true;
            }
            // Example: last recovery at 100 means ticks 100 to 109 are refused, and tick 110 goes
            // on to the per-cell check.
            if (now - previousTick < 10L) {
                return false;
            }
        }
        Long candidateTick = receipts == null ? null : receipts.get(candidate);
        // Each support cell then has its own 40-tick cooldown. Example: a cell used at 80 is
        // refused at 110 (30 ticks) and allowed again at 120. A receipt dated after now is
        // ignored.
        return candidateTick == null || now < candidateTick || now - candidateTick >= 40L;
    }

    private void rememberEdgePerchRecovery(class_2338 support, long now) {
        // Receipts recorded before a backwards clock jump would carry ages from another timeline,
        // so they are all dropped.
        if (lastEdgePerchRecoveryTick != Long.MIN_VALUE && now < lastEdgePerchRecoveryTick) {
            edgePerchRecoveryReceipts.clear();
        }
        class_2338 exact = support.method_10062();
        // Removing before putting moves a reused cell to the end. A plain put on an existing key
        // keeps its old insertion position, which would break the oldest-first order the eviction
        // below relies on.
        edgePerchRecoveryReceipts.remove(exact);
        edgePerchRecoveryReceipts.put(exact, now);
        // Evicts from the front of insertion order until at most 8 cells remain.
        while (edgePerchRecoveryReceipts.size() > 8) {
            Iterator<class_2338> oldest = edgePerchRecoveryReceipts.keySet().iterator();
            if (!oldest.hasNext()) {
                break;
            }
            oldest.next();
            oldest.remove();
        }
        lastEdgePerchRecoveryTick = now;
    }

    /** Damps horizontal velocity to a quarter, keeping vertical velocity. */
    static class_243 edgePerchRecoveryVelocity(class_243 velocity) {
        if (velocity == null) {
            return class_243.field_1353;
        }
        return new class_243(
                velocity.field_1352 * 0.25D,
                velocity.field_1351,
                velocity.field_1350 * 0.25D);
    }

    private void brakeEdgePerchCarry() {
        villager.method_18799(edgePerchRecoveryVelocity(villager.method_18798()));
        villager.method_5930(0.0F);
        villager.method_5938(0.0F);
    }

    /**
     * Runs flight outside the goal executor and, on a good enough result,
     * completes the flee goal if the executor still owns it.
     */
    private float executeFleeOutsideGoalExecutor() {
        // The goal is captured before flight runs so that completion applies only to the goal that
        // was active when flight started, even if currentGoal differs afterwards.
        Goal executedGoal = currentGoal;
        float reward = executeFlee();
        // Only a reward above 0.3 completes the goal. A lower reward leaves the goal and the
        // navigation untouched.
        if (reward > 0.3F
                && executedGoal != null
                && executedGoal.getType() == Goal.Type.FLEE_DANGER
                && executorStillOwnsGoal(executedGoal, currentGoal)) {
            goalPlanner.onGoalCompleted(executedGoal);
            villager.method_5942().method_6340();
            currentGoal = null;
            handOffAfterFlee(Goal.Type.FLEE_DANGER);
        }
        return reward;
    }

    /** The physical flight resolution currently owns ordinary locomotion. */
    static boolean fleeOwnsPhysicalResolution(Goal.Type activeGoal) {
        return activeGoal == Goal.Type.FLEE_DANGER;
    }


    /** Movement belongs to combat or flight while any of them is active. */
    static boolean acuteCombatOrFlightOwnsMovement(boolean inCombat,
                                                   boolean escapeCommitment,
                                                   boolean activeFleeResolution) {
        return inCombat || escapeCommitment || activeFleeResolution;
    }

    private boolean acuteCombatOrFlightOwnsMovement(long now) {
        return acuteCombatOrFlightOwnsMovement(
                combatSystem.isInCombat(),
                hasEscapeCommitment(now),
                activeFleeOwnsPhysicalResolution());
    }

    private boolean activeFleeOwnsPhysicalResolution() {
        return currentGoal != null && fleeOwnsPhysicalResolution(currentGoal.getType());
    }

    /** Resets all flee-episode state once the flight is resolved. */
    private void clearResolvedFleeState(long now) {
            brakeAbandonedRoute();
            clearFleeRoute();
        // A weapon drawn during flight is put away only when no fight continues.
        if (!combatSystem.isInCombat() && inventory.hasDrawnWeapon()) {
            inventory.unequipWeapon();
        }
        Diagnostics.get().fleeResolved(villager);
        fleeNoRouteRefreshes = 0;
        // The alert and panic windows end at the current tick, which makes them expire
        // immediately.
        threatenedUntil = now;
        panicUntil = now;
        lastThreatPos = null;
            lastThreatEntityId = null;
        fleeEpisodeElevationFloor = Integer.MIN_VALUE;
        woundedFlightElevationFloor = Integer.MIN_VALUE;
        fleeContourReliefUsed = false;
        contactFleeCivicCeiling = 0;
        clearFleePursuitWatch();
        clearRepeatContactShoveReceipt();
        clearFailedDirectFleeSteps();
        clearFailedFleeClimbs();
        villager.method_5728(false);
    }

    static boolean shouldRememberStalledDirectFleeStep(boolean committedRouteStalled,
                                                      boolean directStep,
                                                      class_2338 origin,
                                                      class_2338 target) {
        return committedRouteStalled
                && directStep
                && origin != null
                && target != null
                && !origin.equals(target);
    }

    private void rememberStalledDirectFleeStep(class_2338 origin, class_2338 target) {
        // Both flags are passed as true, so only the null and same-cell checks of the rule apply
        // here.
        if (!shouldRememberStalledDirectFleeStep(true, true, origin, target)) {
            return;
        }
        // A new origin discards the targets of the previous one, so the set only ever describes a
        // single origin.
        if (!origin.equals(failedDirectFleeOrigin)) {
            failedDirectFleeOrigin = origin.method_10062();
            failedDirectFleeTargets.clear();
        }
        // At most 12 targets are kept. Later ones are dropped rather than evicting older ones, and
        // a duplicate does not count twice.
        if (failedDirectFleeTargets.size() < 12) {
            failedDirectFleeTargets.add(target.method_10062());
        }
    }

    private Set<class_2338> failedDirectFleeTargetsAt(class_2338 origin) {
        // The live field set is returned, so it changes with later records and clears. The empty
        // case is immutable.
        if (origin == null || !origin.equals(failedDirectFleeOrigin)) {
            return Collections.emptySet();
        }
        return failedDirectFleeTargets;
    }

    private void clearFailedDirectFleeSteps() {
        failedDirectFleeOrigin = null;
        failedDirectFleeTargets.clear();
    }

    private void rememberRejectedFleeClimb(class_2338 origin, class_2338 target) {
        if (origin == null || target == null || origin.equals(target)) {
            return;
        }
        if (!origin.equals(failedFleeClimbOrigin)) {
            failedFleeClimbOrigin = origin.method_10062();
            failedFleeClimbTargets.clear();
        }
        // The climb memory holds at most 4 targets, and extra ones are dropped.
        if (failedFleeClimbTargets.size() < 4) {
            failedFleeClimbTargets.add(target.method_10062());
        }
    }

    private Set<class_2338> failedFleeClimbTargetsAt(class_2338 origin) {
        if (origin == null || !origin.equals(failedFleeClimbOrigin)) {
            return Collections.emptySet();
        }
        return failedFleeClimbTargets;
    }

    private void clearFailedFleeClimbs() {
        failedFleeClimbOrigin = null;
        failedFleeClimbTargets.clear();
    }

    /**
     * Records a direct hostile melee hit, updates the pursuer and episode
     * counters and the pursuit watch, and reports whether a shove is due.
     */
    private boolean noteRepeatContactForShove(class_1309 attacker,
                                              boolean directHostileMelee,
                                              boolean fleeingBefore,
                                              long now) {
        if (!directHostileMelee || attacker == null) {
            return false;
        }
        // The route priority window is renewed on every direct hit, whether or not a shove
        // follows.
        directMeleeRoutePriorityUntil = now + DIRECT_MELEE_ROUTE_PRIORITY_TICKS;
        UUID attackerId = attacker.method_5667();
        // On the first recorded hit the stored id is null, so the hit never counts as the same
        // pursuer.
        boolean samePursuer = attackerId.equals(repeatContactPursuerId);
        // A contact continues the episode when it comes within 100 ticks of the last one while
        // fleeing, and is either from the same attacker or within six blocks of the previous
        // contact cell.
        boolean continuingEpisodeContact = continuousFleeMeleeContactEpisode(
                fleeingBefore,
                now,
                fleeEpisodeMeleeContactTick)
                && (samePursuer
                        || localFleeMeleeContactContinuation(
                                fleeEpisodeMeleeContactPos,
                                villager.method_24515()));
        // The prior episode count is read before it is updated below. A different attacker counts
        // as the same pursuer only if the episode continues and already had a hit.
        int priorEpisodeHits = fleeEpisodeMeleeContactHits;
        // Eligibility uses the previous hit and shove ticks, so it must run before those fields
        // are overwritten.
        boolean shove = repeatContactShoveEligible(
                directHostileMelee,
                fleeingBefore,
                samePursuer || (continuingEpisodeContact && priorEpisodeHits > 0),
                now,
                repeatContactPursuerHitTick,
                repeatContactShoveTick,
                villager.method_5858(attacker));
        repeatContactPursuerHits = nextRepeatContactHitCount(repeatContactPursuerHits, samePursuer);
        fleeEpisodeMeleeContactHits = nextFleeEpisodeMeleeContactHitCount(
                fleeEpisodeMeleeContactHits, continuingEpisodeContact);
        fleeEpisodeMeleeContactTick = now;
        fleeEpisodeMeleeContactPos = villager.method_24515().method_10062();
        repeatContactPursuerId = attackerId;
        repeatContactPursuerHitTick = now;
        fleePursuitThreatId = attackerId;
        // Each hit restarts the pursuit watch from the current separation with no stalled ticks
        // and no pending replan.
        fleePursuitBestSeparation = villager.method_5739(attacker);
        fleePursuitNoGainTicks = 0;
        fleePursuitReplanAfter = Long.MIN_VALUE;
        if (shove) {
            repeatContactShoveTick = now;
        }
        return shove;
    }

    /** A contact continues the flee episode if it follows the previous one within 100 ticks. */
    static boolean continuousFleeMeleeContactEpisode(boolean fleeingBefore,
                                                     long now,
                                                     long previousContactTick) {
        // Example: a previous contact at 200 continues the episode up to tick 300, and not at 301.
        // A tick before the previous contact never continues it.
        return fleeingBefore
                && previousContactTick != Long.MIN_VALUE
                && now >= previousContactTick
                && now - previousContactTick <= 100L;
    }

    /** Counts continuing episode contacts, capped at three. */
    static int nextFleeEpisodeMeleeContactHitCount(int currentHits, boolean continuingEpisode) {
        // Example: a continuing contact turns 0 or 1 into 2, then 3, and stays at 3. Any break
        // resets the count to 1.
        return continuingEpisode ? Math.min(3, Math.max(1, currentHits) + 1) : 1;
    }

    /** Two contacts belong to the same episode if they are within six blocks of each other. */
    public static boolean localFleeMeleeContactContinuation(class_2338 previousContact,
                                                            class_2338 currentContact) {
        if (previousContact == null || currentContact == null) {
            return false;
        }
        // The differences are widened to long so that squaring far-apart coordinates cannot
        // overflow int.
        long dx = (long) currentContact.method_10263() - previousContact.method_10263();
        long dy = (long) currentContact.method_10264() - previousContact.method_10264();
        long dz = (long) currentContact.method_10260() - previousContact.method_10260();
        // Example: offsets 4, 2 and 4 give exactly 36 and still continue the episode.
        return dx * dx + dy * dy + dz * dz <= 36L;
    }

    /** The stronger of the two counters, never negative; the hits are not summed. */
    static int contactPressureHitCount(int samePursuerHits, int episodeHits) {
        return Math.max(Math.max(0, samePursuerHits), Math.max(0, episodeHits));
    }

    /** Counts beats where the same body made no horizontal headway, capped at three. */
    public static int nextBracedContactNoEscapeBeats(int currentBeats,
                                                     boolean sameBody,
                                                     boolean madeHorizontalHeadway) {
        if (sameBody && !madeHorizontalHeadway) {
            // Same progression as the contact counts: 1 to 2 to 3, with a reset to 1 on headway or
            // a different body.
            return Math.min(3, Math.max(1, currentBeats) + 1);
        }
        return 1;
    }

        public static boolean repeatedKeepawayProvesNoEscape(int noEscapeBeats, int contactBodies) {
            // Because beats start at 1, two beats means at least one repeat without headway.
            return noEscapeBeats >= 2 && contactBodies > 0;
        }

    /** Counts direct melee hits taken while still fleeing, capped at three. */
    static int nextUnresolvedFleeAttritionHitCount(int currentHits,
                                                   boolean fleeingAfter,
                                                   boolean directHostileMelee) {
        if (directHostileMelee && fleeingAfter) {
            // Unlike the other counters this one starts from 0 (0, 1, 2, 3) and is never reset
            // here. A non-qualifying hit only clamps it to be non-negative.
            return Math.min(3, Math.max(0, currentHits) + 1);
        }
        return Math.max(0, currentHits);
    }

    /**
     * Recovery is complete once health is above 60%, or once the villager has
     * no recovery intent, is out of combat and feels safe enough.
     */
    static boolean fleeAttritionRecoveryComplete(float healthRatio,
                                                 float safetySatisfaction,
                                                 boolean recoveryIntent,
                                                 boolean inCombat) {
        // NaN or infinite inputs never count as recovered.
        if (!Float.isFinite(healthRatio) || !Float.isFinite(safetySatisfaction)) {
            return false;
        }
        return healthRatio > 0.6f
                || (!recoveryIntent
                        && !inCombat
                        && safetySatisfaction >= 0.35F);
    }

    static boolean fleeAttritionRecoveryIntent(Goal.Type goalType,
                                               float healthRatio,
                                               float safetySatisfaction,
                                               long now,
                                               long shelterUntil,
                                               long combatRecoveryUntil) {
        return goalType == Goal.Type.FLEE_DANGER
                || goalType == Goal.Type.SEEK_SHELTER
                || goalType == Goal.Type.GO_HOME
                || woundedRecoveryWindowActive(healthRatio, safetySatisfaction, now, shelterUntil)
                || combatRecoveryActive(now, combatRecoveryUntil);
    }

    /** True exactly when the attrition count reaches two while local pressure is still below two. */
    static boolean strategicFleeAttritionBreakContactEligible(int previousHits,
                                                              int currentHits,
                                                              int localPressureHits,
                                                              boolean fleeingAfter,
                                                              boolean directHostileMelee,
                                                              float health,
                                                              float maxHealth) {
        // Fires only on the crossing from below 2 to 2 or more, so repeated calls at a steady
        // count do not trigger it again. Non-finite or non-positive health values are rejected.
        return fleeingAfter
                && directHostileMelee
                && previousHits < 2
                && currentHits >= 2
                && localPressureHits < 2
                && Float.isFinite(health)
                && Float.isFinite(maxHealth)
                && health > 0f
                && maxHealth > 0f;
    }

    /**
     * Pushes nearby melee bodies away and, if the villager has defence duty
     * and a melee weapon, strikes the attacker once while keeping the flight.
     */
    private void breakStrategicFleeAttritionContact(class_1309 attacker, long now) {
        // Only living, non-ranged hostiles of type class_1588 are answered. Other attackers leave
        // this method with no effect.
        if (!(attacker instanceof class_1588) || !attacker.method_5805()
                || CombatSystem.isRangedFoe(attacker)) {
            return;
        }
        int separatedBodies = pushBracedRetreatContactBodies(attacker);
        // If nothing was pushed, the shove tick is left unchanged and no strike is attempted.
        if (separatedBodies <= 0) {
            return;
        }
        // This shares the shove tick with repeat-contact shoves, so both obey the same 10-tick
        // spacing.
        repeatContactShoveTick = now;
        // Draw the best weapon first if none is in hand.
        boolean armed = villager.method_6047().method_7909() instanceof class_1829
                || villager.method_6047().method_7909() instanceof class_1743;
        if (!villager.method_6109() && hasProactiveDefenseDuty() && !armed
                && !inventory.getBestWeapon().method_7960()) {
            inventory.equipBestWeapon();
            // The check is repeated after equipping because the best weapon need not be a
            // class_1829 or class_1743.
            armed = villager.method_6047().method_7909() instanceof class_1829
                    || villager.method_6047().method_7909() instanceof class_1743;
        }
        boolean rearGuardStrike = !villager.method_6109()
                && hasProactiveDefenseDuty()
                && armed
                && combatSystem.performDefensiveFleeStrike(attacker, false);
        if (rearGuardStrike) {
            corneredDefensiveStrikeTick = now;
        }
        Diagnostics.get().event("FLEE_ATTRITION_BREAK_CONTACT", villager,
                rearGuardStrike
                        ? "second spaced melee interception before recovery; separated "
                                + separatedBodies + " contact bodies and struck the exact attacker while retaining flight"
                        : "second spaced melee interception before recovery; separated "
                                + separatedBodies + " contact bodies while retaining flight");
    }

    static boolean repeatContactRecoveryThresholdCrossed(int priorPressureHits, int currentPressureHits) {
        // Negative counts are treated as 0 before the crossing test.
        return Math.max(0, priorPressureHits) < 2 && Math.max(0, currentPressureHits) >= 2;
    }

    /** Counts hits by the same pursuer, capped at three. */
    static int nextRepeatContactHitCount(int currentHits, boolean samePursuer) {
        // Example: same pursuer 0 or 1 gives 2, then 3, capped there. A new pursuer resets the
        // count to 1.
        return samePursuer ? Math.min(3, Math.max(1, currentHits) + 1) : 1;
    }

    /**
     * A shove is due for a repeated direct melee hit by the same pursuer
     * within three blocks, at most once every ten ticks.
     */
    static boolean repeatContactShoveEligible(boolean directHostileMelee,
                                              boolean fleeingBefore,
                                              boolean samePursuer,
                                              long now,
                                              long previousHitTick,
                                              long previousShoveTick,
                                              double distanceSq) {
        // 9.0 squared is three blocks. A first hit never qualifies because a previous hit tick is
        // required. A shove tick in the future blocks the shove until the clock passes it.
        return directHostileMelee
                && fleeingBefore
                && samePursuer
                && Double.isFinite(distanceSq)
                && distanceSq <= CLOSE_MELEE_CONTACT_DISTANCE_SQ
                && previousHitTick != Long.MIN_VALUE
                && now >= previousHitTick
                && (previousShoveTick == Long.MIN_VALUE
                        || (now >= previousShoveTick
                                && now - previousShoveTick >= 10L));
    }

    static boolean bracedRetreatKeepawayEligible(boolean withdrawalIntent,
                                                 int localPressureHits,
                                                 int unresolvedAttritionHits,
                                                 int contactBodyCount,
                                                 long now,
                                                 long previousShoveTick) {
        // Either pressure count reaching 2 qualifies, but only with a body present and the same
        // 10-tick shove spacing.
        return withdrawalIntent
                && (localPressureHits >= 2 || unresolvedAttritionHits >= 2)
                && contactBodyCount > 0
                && (previousShoveTick == Long.MIN_VALUE
                        || (now >= previousShoveTick
                                && now - previousShoveTick >= 10L));
    }

    static boolean immediateRepeatContactRecoveryEligible(boolean fleeing,
                                                          boolean inCombat,
                                                          boolean directHostileMelee,
                                                          boolean onGround,
                                                          int contactPressureHits,
                                                          double distanceSq) {
        // A NaN or negative distance fails these checks, so bad geometry never triggers recovery.
        return fleeing
                && !inCombat
                && directHostileMelee
                && onGround
                && contactPressureHits >= 2
                && Double.isFinite(distanceSq)
                && distanceSq >= 0.0D
                && distanceSq <= CLOSE_MELEE_CONTACT_DISTANCE_SQ;
    }

    public static boolean repeatContactBodyStepEligible(boolean fleeing,
                                                       int samePursuerHits,
                                                       boolean onGround,
                                                       boolean installedAcuteMovement,
                                                       double distanceSq) {
        return fleeing
                && samePursuerHits >= 2
                && onGround
                && !installedAcuteMovement
                && Double.isFinite(distanceSq)
                && distanceSq >= 0.0D
                && distanceSq <= CLOSE_MELEE_CONTACT_DISTANCE_SQ;
    }

    /** Living non-ranged hostiles within six blocks that pursue or threaten the villager, sorted by UUID. */
    private List<class_1309> localMeleePressureBodies(class_1309 exactPursuer) {
        List<class_1309> bodies = new ArrayList<>();
        class_238 pressureBox = villager.method_5829().method_1014(6.0D);
        // The box reaches six blocks on each axis. The 36.0 check below trims it to a sphere of
        // radius six.
        for (class_1297 entity : villager.method_37908().method_8335(villager, pressureBox)) {
            if (!(entity instanceof class_1588 hostile)
                    || !hostile.method_5805()
                    || CombatSystem.isRangedFoe(hostile)
                    || villager.method_5858(hostile) > 36.0D) {
                continue;
            }
            if (hostile.equals(exactPursuer)
                    || CombatSystem.isProactiveVillagerThreat(hostile, villager)) {
                bodies.add(hostile);
            }
        }
        // The exact pursuer is added even when it is not a proactive threat or not a class_1588,
        // as long as it is living, non-ranged and within range. The UUID check keeps it from
        // appearing twice.
        if (exactPursuer != null
                && exactPursuer.method_5805()
                && !CombatSystem.isRangedFoe(exactPursuer)
                && villager.method_5858(exactPursuer) <= 36.0D
                && bodies.stream().noneMatch(body -> body.method_5667()
                        .equals(exactPursuer.method_5667()))) {
            bodies.add(exactPursuer);
        }
        // Sorting by UUID makes the order independent of the world query order.
        bodies.sort(Comparator.comparing(class_1297::method_5667));
        return bodies;
    }

    /** Up to four pressure bodies within three blocks, the exact pursuer first. */
    private List<class_1309> bracedRetreatContactBodies(class_1309 exactPursuer) {
        UUID exactId = exactPursuer == null ? null : exactPursuer.method_5667();
        // The pursuer is ranked before everyone else, then ties break by UUID, so the limit of 4
        // never drops the pursuer when it is within three blocks.
        return localMeleePressureBodies(exactPursuer).stream()
                .filter(body -> villager.method_5858(body) <= CLOSE_MELEE_CONTACT_DISTANCE_SQ)
                .sorted(Comparator
                        .comparingInt((class_1309 body) ->
                                (exactId != null && exactId.equals(body.method_5667())) ? 0 : 1)
                        .thenComparing(class_1297::method_5667))
                .limit(4L)
                .toList();
    }

    /** Knocks each contact body away from the villager and returns how many were pushed. */
    private int pushBracedRetreatContactBodies(class_1309 exactPursuer) {
        List<class_1309> contactBodies = bracedRetreatContactBodies(exactPursuer);
        for (class_1309 body : contactBodies) {
            body.method_6005(0.75D,
                    villager.method_23317() - body.method_23317(),
                    villager.method_23321() - body.method_23321());
        }
        return contactBodies.size();
    }

    /** Smallest squared distance from the candidate's feet to any pressure position. */
    static double minimumLocalMeleeDistanceSquared(class_2338 candidate,
                                                   List<class_243> pressurePositions) {
        // An empty or missing list yields infinity, which the callers treat as not eligible.
        if (candidate == null || pressurePositions == null || pressurePositions.isEmpty()) {
            return Double.POSITIVE_INFINITY;
        }
        class_243 feet = class_243.method_24955(candidate);
        double minimum = Double.POSITIVE_INFINITY;
        for (class_243 pressure : pressurePositions) {
            // Null entries are skipped. A list of only nulls also yields infinity.
            if (pressure == null) {
                continue;
            }
            minimum = Math.min(minimum, feet.method_1025(pressure));
        }
        return minimum;
    }

    /**
     * A step must increase the distance to the nearest pressure, or with
     * {@code allowTangent} at least not reduce it.
     */
    static boolean localMeleePressureStepEligible(class_2338 origin,
                                                  class_2338 candidate,
                                                  List<class_243> pressurePositions,
                                                  boolean allowTangent) {
        if (origin == null || candidate == null || pressurePositions == null || pressurePositions.isEmpty()) {
            return false;
        }
        double before = minimumLocalMeleeDistanceSquared(origin, pressurePositions);
        double after = minimumLocalMeleeDistanceSquared(candidate, pressurePositions);
        if (!Double.isFinite(before) || !Double.isFinite(after)) {
            return false;
        }
        // The 1e-9 margin absorbs floating-point noise. Example: a step from 4.0 to 4.0 passes
        // only with allowTangent, and a step to 4.1 passes either way.
        return allowTangent ? after + 1.0e-9D >= before : after > before + 1.0e-9D;
    }

    /** A step clears contact only if it ends beyond three blocks of every pressure. */
    static boolean localMeleePressureStepClearsContact(class_2338 candidate,
                                                       List<class_243> pressurePositions) {
        double minimum = minimumLocalMeleeDistanceSquared(candidate, pressurePositions);
        // The limit sits just above 9.0, so a step ending exactly three blocks away still counts
        // as contact. An empty list gives infinity and fails the finite check.
        return Double.isFinite(minimum)
                && minimum > 9.000000001D;
    }

}
