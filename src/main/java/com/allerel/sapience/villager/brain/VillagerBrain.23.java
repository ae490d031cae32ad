package com.allerel.sapience.villager.brain;
import com.allerel.sapience.config.SapienceConfig;
import com.allerel.sapience.villager.combat.CombatSystem;
import com.allerel.sapience.villager.diagnostics.Diagnostics;
import com.allerel.sapience.villager.emotion.Emotion;
import com.allerel.sapience.villager.emotion.EmotionState;
import com.allerel.sapience.villager.goals.Goal;
import com.allerel.sapience.villager.inventory.VillagerInventory;
import com.allerel.sapience.villager.spatial.RouteSafety;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_11;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1646;
import net.minecraft.class_1743;
import net.minecraft.class_1829;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_3218;

public class VillagerBrain {

    final class_1646 villager;
    final EmotionState emotionState;
    final VillagerInventory inventory;
    final CombatSystem combatSystem;
    Goal currentGoal;

    private int fleeEpisodeElevationFloor = Integer.MIN_VALUE;
    private int woundedFlightElevationFloor = Integer.MIN_VALUE;

    private class_2338 fleeDestination;
    private class_11 fleeNavigationPath;
    private class_2338 committedFleeDirectStepTarget;
    private boolean fleeDestinationSheltered;
    private boolean fleeDestinationNaturalRefuge;
    private boolean fleeDestinationRangedScreened;
    private boolean fleeDestinationDirectStep;
    private long fleeRepathAfter = Long.MIN_VALUE;
    private boolean fleeDestinationSurfaceExit;
    private boolean fleeDestinationContactCorridor;
    private long fleeSurfaceExitCommitUntil = Long.MIN_VALUE;
    private int contactFleeCivicCeiling;
    private int repeatContactPursuerHits;
    private int fleeEpisodeMeleeContactHits;
    private int unresolvedFleeAttritionHits;
    private long repeatContactShoveTick = Long.MIN_VALUE;
    /** Body pushed away by the latest keepaway shove and where the villager stood at that moment. */
    private UUID bracedContactBodyId;
    private class_2338 bracedContactVillagerAnchor;
    private int bracedContactNoEscapeBeats;
    /**
     * Long.MIN_VALUE marks that no cornered strike has been made.
     */
    private long corneredDefensiveStrikeTick = Long.MIN_VALUE;

    /**
     * Accepts a one-block climb only when the path ends on the candidate, every node stays within
     * one sideways step and the height range, and the nearest attacker ends up strictly farther
     * away than at the start.
     */
    static boolean localMeleePressureUphillPathUsable(
            class_2338 origin,
            class_2338 candidate,
            class_11 path,
            List<class_243> pressurePositions) {
        if (origin == null || candidate == null || path == null
                || path.method_38() <= 0 || pressurePositions == null || pressurePositions.isEmpty()
                || !candidate.equals(path.method_48()) || !path.method_21655()) {
            return false;
        }
        int horizontal = Math.abs(candidate.method_10263() - origin.method_10263())
                + Math.abs(candidate.method_10260() - origin.method_10260());
        // The candidate must be exactly one cell in a straight sideways direction and exactly one
        // higher. An offset of one sideways on each axis sums to 2 and is refused.
        if (horizontal != 1 || candidate.method_10264() != origin.method_10264() + 1) {
            return false;
        }
        double before = minimumLocalMeleeDistanceSquared(origin, pressurePositions);
        double after = minimumLocalMeleeDistanceSquared(candidate, pressurePositions);
        // A non-finite minimum is rejected, and so is a gain of 1.0e-9 or less, so an
        // equal-distance climb never qualifies.
        if (!Double.isFinite(before) || !Double.isFinite(after)
                || after <= before + 1.0e-9) {
            return false;
        }
        // Every node must stay beside the origin, between its height and the candidate's,
        // and never bring the villager closer to the attackers than it started.
        for (int i = 0; i < path.method_38(); i++) {
            class_2338 node = path.method_40(i).method_22879();
            int nodeHorizontal = Math.abs(node.method_10263() - origin.method_10263())
                    + Math.abs(node.method_10260() - origin.method_10260());
            if (nodeHorizontal > 1 || node.method_10264() < origin.method_10264()
                    || node.method_10264() > candidate.method_10264()
                    || minimumLocalMeleeDistanceSquared(node, pressurePositions) + 1.0e-9 < before) {
                return false;
            }
        }
        // Each node is already bounded above, but the path must also end on the candidate itself.
        return path.method_40(path.method_38() - 1).method_22879().equals(candidate);
    }

    /**
     * A tangent step must also clear contact, while a gaining step only needs to be eligible.
     */
    static boolean localMeleePressureStepUsable(
            class_2338 origin,
            class_2338 candidate,
            List<class_243> pressurePositions,
            boolean allowTangent) {
        if (!localMeleePressureStepEligible(origin, candidate, pressurePositions, allowTangent)) {
            return false;
        }
        return !allowTangent || localMeleePressureStepClearsContact(candidate, pressurePositions);
    }

    /**
     * For each pressure body this asks for one step away from that body, then keeps the usable
     * step whose nearest attacker is farthest. It returns null when there are no bodies or no step
     * passes.
     */
    private class_2338 safestCivicLocalPressureStep(
            class_2338 here,
            class_2338 flightAnchor,
            int civicRadius,
            boolean curveHomeward,
            List<class_1309> pressureBodies,
            boolean allowTangent) {
        if (pressureBodies == null || pressureBodies.isEmpty()) {
            return null;
        }
        List<class_243> pressurePositions = pressureBodies.stream()
                .map(class_1297::method_19538)
                .toList();
        class_2338 best = null;
        double bestMinimum = -1.0;
        for (class_1309 pressureBody : pressureBodies) {
            class_2338 candidate = allowTangent
                    ? safestCivicFleeSidestep(
                            here, pressureBody.method_19538(), flightAnchor, civicRadius, curveHomeward)
                    : safestCivicFleeScramble(
                            here, pressureBody.method_19538(), flightAnchor, civicRadius, curveHomeward);
            if (!localMeleePressureStepUsable(here, candidate, pressurePositions, allowTangent)) {
                continue;
            }
            double candidateMinimum = minimumLocalMeleeDistanceSquared(candidate, pressurePositions);
            // Minima within 1.0e-9 count as equal. The smaller method_10063 value then wins, so a
            // tie does not depend on the order of pressureBodies.
            if (best == null || candidateMinimum > bestMinimum + 1.0e-9
                    || (Math.abs(candidateMinimum - bestMinimum) <= 1.0e-9
                        && candidate.method_10063() < best.method_10063())) {
                best = candidate;
                bestMinimum = candidateMinimum;
            }
        }
        return best;
    }

    /**
     * Tries the four sideways-and-up cells and skips excluded, unstandable or hazard-bordered
     * ones. It starts navigation to the cell that best increases distance from all pressure
     * bodies.
     */
    private boolean attemptRepeatContactUphillPath(
            class_2338 here,
            class_2338 flightAnchor,
            int civicRadius,
            boolean curveHomeward,
            List<class_1309> pressureBodies,
            long now) {
        if (here == null || pressureBodies == null || pressureBodies.isEmpty()
                || !(villager.method_37908() instanceof class_3218 world)) {
            return false;
        }
        List<class_243> pressurePositions = pressureBodies.stream()
                .map(class_1297::method_19538)
                .toList();
        Set<class_2338> excluded = failedDirectFleeTargetsAt(here);
        int elevationFloor = activeFleeElevationFloor(
                fleeEpisodeElevationFloor, woundedFlightElevationFloor, here.method_10264());
        class_2338 best = null;
        class_11 bestPath = null;
        double bestMinimum = -1.0;
        for (class_2350 direction : new class_2350[] {
                class_2350.field_11043,
                class_2350.field_11034,
                class_2350.field_11035,
                class_2350.field_11039
        }) {
            // One block sideways and one block up.
            class_2338 candidate = here.method_10093(direction).method_10084();
            if (excluded.contains(candidate)
                    || !SurvivalReflexes.isExactStandableDryLanding(world, candidate)
                    || RouteSafety.bordersContactHazard(world, candidate)
                    || RouteSafety.bordersDamagingDrop(world, candidate)
                    || RouteSafety.bordersDeepWater(world, candidate)) {
                continue;
            }
            // These are the offsets from the villager's current position to the candidate cell,
            // centered horizontally and at the cell's floor vertically. With the villager at x
            // 10.3 and the candidate at x 11, ox is 11.5 - 10.3 = 1.2.
            double ox = candidate.method_10263() + 0.5 - villager.method_23317();
            double oy = candidate.method_10264() - villager.method_23318();
            double oz = candidate.method_10260() + 0.5 - villager.method_23321();
            // The moved bounding box must pass method_8587. Homeward flight needs an anchor and
            // must not raise the horizontal distance to it. Otherwise the candidate must stay
            // within civicRadius of the anchor.
            if (!world.method_8587(villager, villager.method_5829().method_989(ox, oy, oz))
                    || (curveHomeward
                        ? flightAnchor == null
                            || horizontalDistanceSquared(candidate, flightAnchor)
                                > horizontalDistanceSquared(here, flightAnchor)
                        : outsideHorizontalRadius(flightAnchor, candidate, civicRadius))) {
                continue;
            }
            class_11 path = detachedPathProbe().method_6348(candidate, 0);
            boolean civicPath = curveHomeward
                    ? fleePathRespectsCivicBoundary(flightAnchor, here, path, 4.0)
                        && !fleeEndpointIncreasesCivicDistance(flightAnchor, here, candidate)
                    : fleePathStaysWithinCivicRing(flightAnchor, path, civicRadius);
            if (!exactSafePathTo(candidate, path)
                    || !localMeleePressureUphillPathUsable(
                            here, candidate, path, pressurePositions)
                    || !fleePathRespectsWoundedElevation(path, elevationFloor)
                    || !civicPath) {
                continue;
            }
            double candidateMinimum = minimumLocalMeleeDistanceSquared(candidate, pressurePositions);
            if (best == null || candidateMinimum > bestMinimum + 1.0e-9
                    || (Math.abs(candidateMinimum - bestMinimum) <= 1.0e-9
                        && candidate.method_10063() < best.method_10063())) {
                best = candidate.method_10062();
                bestPath = path;
                bestMinimum = candidateMinimum;
            }
        }
        if (best == null || bestPath == null
                || !startExactOwnedNavigationPath(
                    bestPath, best, 0, fleeNavigationSpeed(), true)) {
            return false;
        }
        // The path is read back from navigation rather than reusing bestPath. A missing path, or
        // method_6357 being true right after the start, counts as failure.
        class_11 activePath = villager.method_5942().method_6345();
        if (activePath == null || villager.method_5942().method_6357()) {
            return false;
        }
        villager.method_5993().method_6233();
        // Every destination flag is reset so attributes of the previous route do not carry over to
        // this climb.
        fleeNavigationPath = activePath;
        committedFleeDirectStepTarget = null;
        fleeDestination = best;
        fleeDestinationSheltered = false;
        fleeDestinationNaturalRefuge = false;
        fleeDestinationRangedScreened = false;
        fleeDestinationDirectStep = false;
        fleeDestinationSurfaceExit = false;
        fleeDestinationContactCorridor = routeUsesContactFleeCorridor(
                contactFleeCivicCeiling, true, true, flightAnchor, best);
        fleeSurfaceExitCommitUntil = Long.MIN_VALUE;
        armFleeProgressWatch(best, activePath);
        // No repath is attempted for 10 ticks, which gives the climb time to begin.
        fleeRepathAfter = now + 10L;
        Diagnostics.get().event("FLEE_REPEAT_CONTACT_UPHILL_PATH", villager,
                "two catches left no level escape; exact checked path climbed to "
                    + best.method_23854() + " against " + pressureBodies.size()
                    + " local melee " + (pressureBodies.size() == 1 ? "body" : "bodies"));
        return true;
    }

    private boolean attemptRepeatContactBodyStep(class_1309 pressureAnchor, long now) {
        // Unlike the immediate reaction after damage, this path does not count the villager as
        // fleeing while combatSystem reports combat.
        boolean fleeing = currentGoal != null && currentGoal.getType() == Goal.Type.FLEE_DANGER
                && !combatSystem.isInCombat();
        // A null anchor gives an infinite distance, which the eligibility check receives in place
        // of a real range.
        double distanceSq = pressureAnchor == null
                ? Double.POSITIVE_INFINITY : villager.method_5858(pressureAnchor);
        if (!repeatContactBodyStepEligible(
                fleeing,
                contactPressureHitCount(repeatContactPursuerHits, fleeEpisodeMeleeContactHits),
                villager.method_24828(),
                installedAcuteRouteOwnsMovement(now),
                distanceSq)) {
            return false;
        }

        class_2338 here = villager.method_24515();
        class_2338 flightAnchor = getDefenseAnchor();
        int civicRadius = activeFleeCivicRadius(true, true, flightAnchor, here);
        boolean contactOuterFlight = shouldUsePressedOuterFleeLeg(flightAnchor, here, civicRadius);
        // Homeward curving applies only beyond 24 blocks of the anchor, and never when the pressed
        // outer leg is in use.
        boolean curveHomeward = outsideHorizontalRadius(flightAnchor, here, 24)
                && !contactOuterFlight;
        // With several attackers nearby, the step must gain distance from all of them.
        List<class_1309> pressureBodies = localMeleePressureBodies(pressureAnchor);
        class_243 threatPosition = pressureAnchor.method_19538();
        class_2338 step = pressureBodies.size() > 1
                ? safestCivicLocalPressureStep(
                        here, flightAnchor, civicRadius, curveHomeward, pressureBodies, false)
                : safestCivicFleeScramble(
                    here, threatPosition, flightAnchor, civicRadius, curveHomeward);
        boolean tangent = false;
        // Climbing is tried only when no level scramble exists, and before any tangent sidestep.
        if (step == null && attemptRepeatContactUphillPath(
                here, flightAnchor, civicRadius, curveHomeward, pressureBodies, now)) {
            return true;
        }
        if (step == null) {
            step = pressureBodies.size() > 1
                    ? safestCivicLocalPressureStep(
                            here, flightAnchor, civicRadius, curveHomeward, pressureBodies, true)
                    : safestCivicFleeSidestep(
                        here, threatPosition, flightAnchor, civicRadius, curveHomeward);
            // This records only whether the step came from a sidestep, and it is used in the
            // diagnostic text.
            tangent = step != null;
        }
        if (step == null) {
            return false;
        }

        // A homeward step that does not raise civic distance counts as a civic descent in the
        // wounded elevation check.
        boolean civicDescent = curveHomeward && step != null
                && !fleeEndpointIncreasesCivicDistance(flightAnchor, here, step);
        int elevationFloor = activeFleeElevationFloor(
                fleeEpisodeElevationFloor, woundedFlightElevationFloor, here.method_10264());
        if (!woundedStepElevationAllowed(
                civicDescent, true,
                fleeEndpointRespectsWoundedElevation(step, elevationFloor))) {
            return false;
        }
        clearFleeRouteForReplan();
        commandDirectFleeStep(step, fleeNavigationSpeed());
        fleeDestination = step;
        fleeDestinationSheltered = false;
        fleeDestinationNaturalRefuge = false;
        fleeDestinationRangedScreened = false;
        fleeDestinationDirectStep = true;
        fleeDestinationSurfaceExit = false;
        fleeDestinationContactCorridor = routeUsesContactFleeCorridor(
                contactFleeCivicCeiling, true, true, flightAnchor, step);
        fleeSurfaceExitCommitUntil = Long.MIN_VALUE;
        // A direct step has no navigation path, so the progress watch is armed with null.
        armFleeProgressWatch(step, null);
        fleeRepathAfter = now + 10L;
        Diagnostics.get().event("FLEE_REPEAT_CONTACT_BODY_STEP", villager,
                "followed the shove with a checked " + (tangent ? "tangent" : "gaining")
                    + " body step to " + step.method_23854()
                    + (pressureBodies.size() > 1
                        ? " against " + pressureBodies.size() + " local melee bodies" : ""));
        return true;
    }

    /**
     * Reacts right after a melee hit during flight: tries a body step first, then cornered
     * self-defense, and finally a weapon draw and a single paced strike.
     */
    private void resolveImmediateRepeatContactAfterDamage(
            class_1309 pursuer,
            boolean directHostileMelee,
            long now) {
        int contactPressureHits = contactPressureHitCount(
                repeatContactPursuerHits, fleeEpisodeMeleeContactHits);
        boolean fleeing = currentGoal != null
                && currentGoal.getType() == Goal.Type.FLEE_DANGER;
        double distanceSq = pursuer == null
                ? Double.POSITIVE_INFINITY : villager.method_5858(pursuer);
        if (!immediateRepeatContactRecoveryEligible(
                fleeing,
                combatSystem.isInCombat(),
                directHostileMelee,
                villager.method_24828(),
                contactPressureHits,
                distanceSq)) {
            return;
        }

        // The current route is dropped before the body step is tried, whatever the later outcome.
        brakeAbandonedRoute();
        clearFleeRouteForReplan();
        if (attemptRepeatContactBodyStep(pursuer, now)) {
            return;
        }

        boolean corneredDefenseCommitted = corneredSelfDefenseCommitEligible(
                SapienceConfig.get().enableCombat,
                villager.method_6109(),
                true,
                false,
                contactPressureHits,
                distanceSq)
                && (combatSystem.enterCorneredSelfDefense(pursuer, 0.6F)
                    || combatSystem.enterCorneredAttritionDefense(
                            pursuer, contactPressureHits, 0.25F, 0.6F));
        if (corneredDefenseCommitted) {
            currentGoal = new Goal(Goal.Type.FIGHT).withPriority(1.5F);
            Diagnostics.get().fleeInterruptedByCorneredSelfDefense(villager);
            Diagnostics.get().event("CORNERED_SELF_DEFENSE_COMMIT", villager,
                    "second grounded melee catch left no checked body step; turned before a third blow");
            return;
        }
        // Here armed means the main-hand item is a class_1829 or a class_1743.
        boolean armed = villager.method_6047().method_7909() instanceof class_1829
                || villager.method_6047().method_7909() instanceof class_1743;
        if (!armed && !inventory.getBestWeapon().method_7960()) {
            inventory.equipBestWeapon();
            armed = villager.method_6047().method_7909() instanceof class_1829
                    || villager.method_6047().method_7909() instanceof class_1743;
            if (armed) {
                Diagnostics.get().event("FLEE_CORNERED_WEAPON_DRAW", villager,
                        "second grounded catch left no checked body step; "
                            + "drew an owned weapon for one rear-guard blow");
            }
        }
        // The fleeing and bodyStepStarted arguments are fixed at true and false here, so only the
        // hit count, the three-block range and the 20-tick pacing can block this strike. The
        // strike tick is recorded only when performDefensiveFleeStrike reports success, so a
        // failed strike does not start the pacing window.
        if (corneredDefensiveStrikeEligible(true, hasProactiveDefenseDuty(),
                armed, false, contactPressureHits, now,
                corneredDefensiveStrikeTick, distanceSq)
                && combatSystem.performDefensiveFleeStrike(pursuer, !armed)) {
            corneredDefensiveStrikeTick = now;
            Diagnostics.get().event("FLEE_CORNERED_LAST_RESORT_STRIKE", villager,
                    "second grounded melee catch left no checked escape cell; "
                        + "made one paced separation strike");
        }
    }

    private void maintainRepeatContactSeparation(long now, boolean recoveryIntent) {
        int contactPressureHits = contactPressureHitCount(
                repeatContactPursuerHits, fleeEpisodeMeleeContactHits);
        // Nothing runs unless the contact hits or the unresolved attrition hits have reached 2.
        if (contactPressureHits < 2 && unresolvedFleeAttritionHits < 2) {
            return;
        }
        class_1309 pursuer = liveRepeatContactPursuer();
        boolean fleeing = currentGoal != null && currentGoal.getType() == Goal.Type.FLEE_DANGER
                && !combatSystem.isInCombat();
        // Without active flight, withdrawal still counts when attrition hits reach 2, recovery is
        // intended and combat is off.
        boolean withdrawalIntent = fleeing
                || unresolvedFleeAttritionHits >= 2 && recoveryIntent && !combatSystem.isInCombat();
        List<class_1309> contactBodies = bracedRetreatContactBodies(pursuer);
        if (!bracedRetreatKeepawayEligible(
                withdrawalIntent,
                contactPressureHits,
                unresolvedFleeAttritionHits,
                contactBodies.size(),
                now,
                repeatContactShoveTick)) {
            return;
        }
        class_1309 pressureAnchor = contactBodies.get(0);
        int separatedBodies = pushBracedRetreatContactBodies(pursuer);
        // A shove that separated no body leaves the shove tick and the stalemate tracking
        // unchanged.
        if (separatedBodies <= 0) {
            return;
        }
        repeatContactShoveTick = now;

        // Track whether repeated shoves against the same body let the villager gain any ground.
        UUID pressureId = pressureAnchor.method_5667();
        class_2338 currentBodyPos = villager.method_24515().method_10062();
        boolean sameContactBody = pressureId.equals(bracedContactBodyId);
        // Headway counts only against the same body as the last shove, measured from where the
        // villager stood then.
        boolean madeHeadway = sameContactBody && bracedContactVillagerAnchor != null
                && oneBlockHorizontalHeadway(bracedContactVillagerAnchor, currentBodyPos);
        bracedContactNoEscapeBeats = nextBracedContactNoEscapeBeats(
                bracedContactNoEscapeBeats, sameContactBody, madeHeadway);
        bracedContactBodyId = pressureId;
        bracedContactVillagerAnchor = currentBodyPos;
        // A proven stalemate is treated like a second contact hit.
        boolean provedStalemate = contactPressureHits < 2
                && repeatedKeepawayProvesNoEscape(bracedContactNoEscapeBeats, contactBodies.size());
        int effectiveContactPressureHits = provedStalemate ? 2 : contactPressureHits;
        Diagnostics.get().event(
                contactPressureHits >= 2 ? "FLEE_REPEAT_CONTACT_KEEP_AWAY" : "FLEE_ATTRITION_CONTACT_KEEP_AWAY",
                villager,
                "braced the retreat and separated " + separatedBodies
                    + " melee bodies already inside the contact envelope");
        // Below two effective hits, the shove is the whole response.
        if (effectiveContactPressureHits < 2) {
            return;
        }

        // A proven stalemate forces bodyStepStarted to false even when the step did start, so the
        // weapon draw, cornered defense and strike checks below still treat the villager as
        // cornered. The step's own eligibility sees only the raw hit counts, not the raised
        // effective count.
        boolean bodyStepStarted = attemptRepeatContactBodyStep(pressureAnchor, now) && !provedStalemate;
        boolean armed = villager.method_6047().method_7909() instanceof class_1829
                || villager.method_6047().method_7909() instanceof class_1743;
        boolean hasStoredWeapon = !inventory.getBestWeapon().method_7960();
        if (corneredFlightWeaponDrawEligible(fleeing, bodyStepStarted, armed, hasStoredWeapon,
                effectiveContactPressureHits, villager.method_5858(pressureAnchor))) {
            inventory.equipBestWeapon();
            armed = villager.method_6047().method_7909() instanceof class_1829
                    || villager.method_6047().method_7909() instanceof class_1743;
            if (armed) {
                Diagnostics.get().event("FLEE_CORNERED_WEAPON_DRAW", villager,
                        "no checked body step remained after repeated contact; "
                            + "drew an owned weapon without entering combat");
            }
        }
        boolean desperateCorneredCivilian = !bodyStepStarted && !armed;
        boolean trainedRearGuard = hasProactiveDefenseDuty() && armed;
        boolean corneredDefenseCommitted = corneredSelfDefenseCommitEligible(
                SapienceConfig.get().enableCombat,
                villager.method_6109(),
                fleeing,
                bodyStepStarted,
                effectiveContactPressureHits,
                villager.method_5858(pressureAnchor))
                && (combatSystem.enterCorneredSelfDefense(pressureAnchor, 0.6F)
                    || combatSystem.enterCorneredAttritionDefense(
                            pressureAnchor, effectiveContactPressureHits, 0.25F, 0.6F));
        if (corneredDefenseCommitted) {
            // Committing to a fight drops the flee route completely rather than only preparing a
            // replan.
            brakeAbandonedRoute();
            clearFleeRoute();
            currentGoal = new Goal(Goal.Type.FIGHT).withPriority(1.5F);
            Diagnostics.get().fleeInterruptedByCorneredSelfDefense(villager);
            Diagnostics.get().event("CORNERED_SELF_DEFENSE_COMMIT", villager,
                    "repeated melee contact left no checked body step; "
                        + "turned on the current pursuer at contact");
            return;
        }
        if (corneredDefensiveStrikeEligible(fleeing, hasProactiveDefenseDuty(), armed, bodyStepStarted,
                effectiveContactPressureHits, now, corneredDefensiveStrikeTick,
                villager.method_5858(pressureAnchor))
                && combatSystem.performDefensiveFleeStrike(pressureAnchor, desperateCorneredCivilian)) {
            corneredDefensiveStrikeTick = now;
            // Anger rises only after a strike that actually landed on this path.
            emotionState.approachToward(Emotion.ANGER, 0.35F, 0.5F);
            Diagnostics.get().event(
                    trainedRearGuard ? "FLEE_CORNERED_COUNTERSTRIKE" : "FLEE_CORNERED_LAST_RESORT_STRIKE",
                    villager,
                    trainedRearGuard
                        ? "armed defender struck the current melee pursuer after repeated failed separation"
                        : "no checked escape cell remained; made one paced defensive strike without leaving flight");
        }
    }

    /**
     * A fleeing villager with empty hands, a stored weapon, no body step and a pursuer within
     * three blocks after two hits may draw the weapon.
     */
    public static boolean corneredFlightWeaponDrawEligible(
            boolean fleeing, boolean bodyStepStarted, boolean handArmed,
            boolean hasStoredWeapon, int samePursuerHits, double distanceSq) {
        // A distanceSq of 9.0 is three blocks squared, so 9.0 is allowed and 9.01 is refused. NaN
        // and infinity are always refused.
        return fleeing && !bodyStepStarted && !handArmed && hasStoredWeapon
                && samePursuerHits >= 2 && Double.isFinite(distanceSq)
                && distanceSq <= 9.0;
    }

    /**
     * Allows one defensive strike during flight after two hits, when the pursuer is within three
     * blocks and either an armed defender is fleeing or no body step was found. Strikes are at
     * least 20 ticks apart.
     */
    public static boolean corneredDefensiveStrikeEligible(
            boolean fleeing, boolean defenseDuty, boolean armed, boolean bodyStepStarted,
            int samePursuerHits, long now, long previousStrikeTick, double distanceSq) {
        boolean trainedRearGuard = defenseDuty && armed;
        boolean physicallyCornered = !bodyStepStarted;
        if (!fleeing || (!trainedRearGuard && !physicallyCornered)
                || samePursuerHits < 2
                || !Double.isFinite(distanceSq) || distanceSq > 9.0) {
            return false;
        }
        // Long.MIN_VALUE means no strike has been made yet. Otherwise at least 20 ticks must have
        // passed: with a previous strike at 100, tick 119 is refused and tick 120 is allowed. A
        // clock earlier than the previous strike is always refused.
        return previousStrikeTick == Long.MIN_VALUE
                || (now >= previousStrikeTick && now - previousStrikeTick >= 20L);
    }
}
