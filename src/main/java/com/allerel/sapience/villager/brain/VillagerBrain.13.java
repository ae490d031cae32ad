package com.allerel.sapience.villager.brain;
import com.allerel.sapience.config.SapienceConfig;
import com.allerel.sapience.villager.building.BuildingSystem;
import com.allerel.sapience.villager.combat.CombatSystem;
import com.allerel.sapience.villager.coordination.TaskClaimRegistry;
import com.allerel.sapience.villager.gathering.GatheringSystem;
import com.allerel.sapience.villager.goals.Goal;
import com.allerel.sapience.villager.goals.GoalPlanner;
import com.allerel.sapience.villager.memory.MemoryBank;
import com.allerel.sapience.villager.psychology.PsychologySystem;
import com.allerel.sapience.villager.spatial.RouteSafety;
import com.allerel.sapience.villager.village.VillageManager;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_11;
import net.minecraft.class_1268;
import net.minecraft.class_1646;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2902;
import net.minecraft.class_3218;

/**
 * The villager's "brain" - manages goal selection and execution.
 */
public class VillagerBrain {
    final class_1646 villager;
    final MemoryBank memoryBank;
    private final GoalPlanner goalPlanner;
    private final BuildingSystem buildingSystem;
    final CombatSystem combatSystem;
    private final GatheringSystem gatheringSystem;
    final PsychologySystem psychologySystem;
    Goal currentGoal;
    private String currentState = "idle";
    int stuckTicks;
    private boolean displacedEscapeCommitted;
    private boolean actuallyEngaged;
    int eatingTicks;

    private final Map<Goal.Type, Long> recentStuckGoals = new EnumMap<>(Goal.Type.class);

    private int climbableNaturalLedgeColumns(class_3218 world, class_2338 feet) {
        int columns = 0;
        for (class_2350 side : class_2350.class_2353.field_11062) {
            class_2338 wall = feet.method_10093(side);
            int topY = world.method_8624(class_2902.class_2903.field_13203, wall.method_10263(), wall.method_10260());
            // A column counts only when its wall cell passes the natural-exit check and its top
            // reaches at least two above the feet. Feet at Y 64 need a top of 66 or more.
            if (naturalSurfaceExitWallCell(world, wall) && topY >= feet.method_10264() + 2) columns++;
        }
        return columns;
    }

    private boolean naturalSurfaceExitWallCell(class_3218 world, class_2338 pos) {
        return world.method_8320(pos).method_26212(world, pos)
            && gatheringSystem.isDigOutSafe(world, pos);
    }

    private boolean legitimateSubsurfaceWork() {
        // Digging down or backfilling counts regardless of the current goal. Otherwise a MINE goal
        // counts only while working and still making progress, and a BUILD goal only while
        // building.
        if (gatheringSystem.isDiggingDown() || gatheringSystem.isBackfilling()) return true;
        if (currentGoal == null || !permitsDeepWork(currentGoal.getType())) return false;
        return (currentGoal.getType() == Goal.Type.MINE && gatheringSystem.isWorking()
                && gatheringSystem.isMakingProgress())
            || (currentGoal.getType() == Goal.Type.BUILD && buildingSystem.isBuilding());
    }

    private void beginDisplacedEscape() {
        displacedEscapeCommitted = true;
        // Drops the task and every claim, and stops navigation before the goal is cleared, so
        // nothing from the abandoned work keeps steering the villager.
        if (gatheringSystem.isWorking()) gatheringSystem.stopTask();
        TaskClaimRegistry.get().releaseAll(villager.method_5667());
        villager.method_5942().method_6340();
        currentGoal = null;
        currentState = "climbing back to the surface";
        actuallyEngaged = true;
    }

    private boolean displacedEscapeOwnsMovement(long now) {
        // The escape drives movement only while no combat, escape commitment, eating or sleep
        // takes precedence.
        return displacedEscapeCommitted && !combatSystem.isInCombat()
            && !hasEscapeCommitment(now) && eatingTicks <= 0 && !isAsleepForBehavior();
    }

    /**
     * Only mining and building goals may legitimately work below the surface.
     */
    public static boolean permitsDeepWork(Goal.Type type) {
        return type == Goal.Type.MINE || type == Goal.Type.BUILD;
    }

    /**
     * True once the displaced escape has stalled for four or more actions.
     */
    public static boolean shouldBackOffDisplacedEscape(int stalledActions) {
        // Three stalled actions still return false; four or more return true.
        return stalledActions >= 4;
    }

    /** Log the combat gaze skip only once while danger is active. */
    public static boolean shouldLogCombatGazeSkip(boolean dangerActive, boolean alreadyLogged) {
        return dangerActive && !alreadyLogged;
    }

    private boolean inPit() {
        if (!(villager.method_37908() instanceof class_3218 sw)) return false;
        class_2338 feet = villager.method_24515();
        // Start at the extremes so the first neighbour sets both bounds.
        int minSurround = Integer.MAX_VALUE, maxSurround = Integer.MIN_VALUE;
        for (class_2350 d : new class_2350[]{
                class_2350.field_11043, class_2350.field_11034,
                class_2350.field_11035, class_2350.field_11039}) {
            class_2338 n = feet.method_10093(d);
            int top = sw.method_8624(class_2902.class_2903.field_13203, n.method_10263(), n.method_10260());
            minSurround = Math.min(minSurround, top);
            maxSurround = Math.max(maxSurround, top);
        }
        // Feet must sit below the lowest neighbouring column top minus one, and no more than 64
        // below the highest. Example: tops 70, 70, 71 and 72 with feet at 68 give 68 < 69 and 68
        // >= 8, so this is a pit; feet at 69 is not.
        return feet.method_10264() < minSurround - 1 && feet.method_10264() >= maxSurround - 64;
    }

    private static boolean isUndergroundWorkGoal(Goal.Type type) {
        return switch (type) {
            case FARM, MINE, CHOP_WOOD, BUILD, GATHER_RESOURCES, WORK -> true;
            default -> false;
        };
    }

    private void breakEnclosingFoliage() {
        if (!SapienceConfig.get().allowTerrainModification) return;
        if (!(villager.method_37908() instanceof class_3218 sw)) return;
        class_2338 feet = villager.method_24515();
        // Checked in order: feet, the cell above, then the four sides at feet level, then the four
        // sides one level up.
        class_2338[] targets = {feet, feet.method_10084(),
            feet.method_10095(), feet.method_10072(), feet.method_10078(), feet.method_10067(),
            feet.method_10084().method_10095(), feet.method_10084().method_10072(),
            feet.method_10084().method_10078(), feet.method_10084().method_10067()};
        for (class_2338 t : targets) {
            var state = sw.method_8320(t);
            if (!GatheringSystem.isNaturalGrowth(state.method_26204())) continue;
            // Growth that is part of, or touches, a constructed structure is left alone.
            if (VillageManager.getInstance().isInOrUnderStructure(t, 1)
                    || GatheringSystem.touchesConstructed(sw, t)) continue;
            sw.method_22352(t, false);
            villager.method_6104(class_1268.field_5808);
            // At most one growth block is removed per call.
            return;
        }
    }

    private boolean pinnedByCrowd() {
        // Any other living villager within 1.2 horizontally and 0.5 vertically of the box counts
        // as pinning.
        net.minecraft.class_238 box = villager.method_5829().method_1009(1.2, 0.5, 1.2);
        return !villager.method_37908().method_8390(class_1646.class, box,
                e -> e != villager && e.method_5805()).isEmpty();
    }

    private boolean digOutOfStuck() {
        if (!SapienceConfig.get().allowTerrainModification) return false;
        if (combatSystem.isInCombat()) return false;
        if (pinnedByCrowd()) return false;
        if (!(villager.method_37908() instanceof class_3218 sw)) return false;
        class_2338 feet = villager.method_24515();
        class_2350 facing = villager.method_5735();
        class_2338 ahead = feet.method_10093(facing);
        // Tried in order: ahead, above ahead, above the feet, then the two sides. The first safely
        // diggable cell is broken and the call stops.
        class_2338[] targets = {ahead, ahead.method_10084(), feet.method_10084(),
            feet.method_10093(facing.method_10170()), feet.method_10093(facing.method_10160())};
        for (class_2338 t : targets) {
            if (!gatheringSystem.isDigOutSafe(sw, t)) continue;
            sw.method_22352(t, false);
            villager.method_6104(class_1268.field_5808);
            psychologySystem.addStress(0.01f);
            return true;
        }
        return false;
    }

    private boolean digFleeDoorway(class_2338 feet, class_243 threat,
                                   class_2338 anchor, int radius, boolean routesWithinRadius) {
        if (!SapienceConfig.get().allowTerrainModification) return false;
        if (combatSystem.isInCombat() || pinnedByCrowd()) return false;
        if (!(villager.method_37908() instanceof class_3218 sw) || feet == null || threat == null) return false;
        class_243 feetPos = villager.method_19538();
        double currentDistanceSq = feetPos.method_1025(threat);
        // A non-finite distance to the threat makes every later distance comparison meaningless,
        // so the doorway search stops.
        if (!Double.isFinite(currentDistanceSq)) return false;
        // The doorway must not carry the villager away from its flight anchor.
        long currentAnchorDistanceSq = anchor == null ? Long.MAX_VALUE : horizontalDistanceSquared(feet, anchor);
        class_2338 bestBarrier = null;
        double bestExitDistanceSq = -1.0;
        for (class_2350 d : new class_2350[]{class_2350.field_11043, class_2350.field_11035,
                class_2350.field_11039, class_2350.field_11034}) {
            class_2338 wall = feet.method_10093(d);
            class_2338 beyond = wall.method_10093(d);
            if (!SurvivalReflexes.fleeStepPreservesLiveBearing(feetPos, threat, beyond)) continue;
            double beyondDistanceSq = SurvivalReflexes.fleeStepDistanceSquared(beyond, threat);
            if (!SurvivalReflexes.mayUseBufferedFleeFallback(
                    false, true, currentDistanceSq, beyondDistanceSq)) continue;
            // With routesWithinRadius set, the cell beyond may not end up horizontally farther
            // from the anchor than the feet are, and a null anchor rejects every direction.
            // Otherwise the cell beyond must lie within the radius of the anchor.
            if (routesWithinRadius ? anchor == null
                    || horizontalDistanceSquared(beyond, anchor) > currentAnchorDistanceSq
                    : outsideHorizontalRadius(anchor, beyond, radius)) continue;
            class_2338 floor = wall.method_10074();
            var floorState = sw.method_8320(floor);
            // The floor counts as solid when it has a sturdy face or is one of two specific
            // blocks. It must also hold no fluid.
            boolean solidFloor = floorState.method_26212(sw, floor)
                || floorState.method_27852(class_2246.field_10362)
                || floorState.method_27852(class_2246.field_10194);
            if (!solidFloor || !floorState.method_26227().method_15769()) continue;
            // Reject doorway cells next to contact hazards or damaging drops.
            if (RouteSafety.bordersContactHazard(sw, wall)
                    || RouteSafety.bordersDamagingDrop(sw, wall)) continue;
            class_2338 upper = wall.method_10084();
            var wallState = sw.method_8320(wall);
            var upperState = sw.method_8320(upper);
            boolean wallClear = wallState.method_26220(sw, wall).method_1110()
                && wallState.method_26227().method_15769();
            boolean upperClear = upperState.method_26220(sw, upper).method_1110()
                && upperState.method_26227().method_15769();
            boolean wallDiggable = !wallClear && gatheringSystem.isDigOutSafe(sw, wall);
            boolean upperDiggable = !upperClear && gatheringSystem.isDigOutSafe(sw, upper);
            // Each of the two doorway cells must be either clear or safely diggable, and the next
            // line requires at least one of them to need digging.
            if (!(wallClear || wallDiggable) || !(upperClear || upperDiggable)) continue;
            // Cells that are already clear are handled by ordinary movement, so no doorway is dug
            // there.
            if (wallClear && upperClear) continue; // already body-clear: never dig air

            var beyondState = sw.method_8320(beyond);
            var beyondUpperState = sw.method_8320(beyond.method_10084());
            boolean beyondBodyClear = beyondState.method_26220(sw, beyond).method_1110()
                    && beyondState.method_26227().method_15769();
            boolean beyondUpperClear = beyondUpperState.method_26220(sw, beyond.method_10084()).method_1110()
                    && beyondUpperState.method_26227().method_15769();
            boolean hazardBeyond = RouteSafety.bordersContactHazard(sw, beyond)
                    || RouteSafety.bordersDamagingDrop(sw, beyond)
                    || RouteSafety.bordersDeepWater(sw, beyond);
            // The cell beyond the doorway must offer a dry, clear place to stand.
            if (!fleeDoorwayHasOpenExit(
                    SurvivalReflexes.isExactStandableDryLanding(sw, beyond),
                    beyondBodyClear, beyondUpperClear, hazardBeyond)) continue;
            // The villager's body must fit when moved to the opening beyond.
            double openingCenterX = beyond.method_10263() + 0.5;
            double openingCenterY = beyond.method_10264();
            double openingCenterZ = beyond.method_10260() + 0.5;
            double movementDeltaX = openingCenterX - villager.method_23317();
            double movementDeltaY = openingCenterY - villager.method_23318();
            double movementDeltaZ = openingCenterZ - villager.method_23321();
            // Tests the villager's own box shifted so its feet land centred on the cell beyond, at
            // that cell's Y, for a collision-free fit.
            if (!sw.method_8587(villager, villager.method_5829().method_989(
                    movementDeltaX, movementDeltaY, movementDeltaZ))) continue;
            // The winner is kept from the previous candidates by preferBufferedEscapeStep.
            // bestExitDistanceSq starts at -1 and bestBarrier at null, so the first candidate is
            // compared with nothing set.
            if (SurvivalReflexes.preferBufferedEscapeStep(beyondDistanceSq,
                    wall.method_10063(), bestExitDistanceSq,
                    bestBarrier == null ? Long.MAX_VALUE : bestBarrier.method_10063(),
                    bestBarrier != null)) {
                bestBarrier = wall.method_10062();
                bestExitDistanceSq = beyondDistanceSq;
            }
        }
        if (bestBarrier == null) return false;
        class_2338 upper = bestBarrier.method_10084();
        // The upper cell is dug first and the lower only when the upper cannot be. Only one block
        // is broken per call; the next call re-runs the whole search.
        class_2338 target = gatheringSystem.isDigOutSafe(sw, upper) ? upper
            : gatheringSystem.isDigOutSafe(sw, bestBarrier) ? bestBarrier : null;
        if (target == null) return false;
        // The villager looks at the block before breaking it.
        villager.method_5988().method_6230(
            target.method_10263() + 0.5, target.method_10264() + 0.5, target.method_10260() + 0.5,
            10.0f, 20.0f);
        sw.method_22352(target, false);
        villager.method_6104(class_1268.field_5808);
        psychologySystem.addStress(0.01f);
        return true;
    }

    private record PitClimbPreparation(boolean blockCleared, class_2338 routeTarget) {}

    private PitClimbPreparation preparePressedLedgeClimb(class_2338 feet, class_243 threat,
                                                         class_2338 anchor, int radius,
                                                         boolean routesWithinRadius, int failedBatches,
                                                         boolean urgentMelee, boolean liveThreat,
                                                         Set<class_2338> excludedTargets) {
        if (!SapienceConfig.get().allowTerrainModification || combatSystem.isInCombat()) return null;
        // When crowded, only the owner of the shared upward escape digs.
        if (pinnedByCrowd() && !ownsSharedUpwardEscape()) return null;
        if (!(villager.method_37908() instanceof class_3218 sw) || feet == null || threat == null) return null;
        int climbableWalls = climbableNaturalLedgeColumns(sw, feet);
        boolean exposedToSky = surfacePocketExposed(
            sw.method_8311(feet), feet.method_10264(), localSurfaceReference(sw, feet),
            VillageManager.getInstance().isInOrUnderStructure(feet, 1));
        if (!shouldPreparePressedLedgeClimb(exposedToSky, climbableWalls, failedBatches,
                urgentMelee, liveThreat)) return null;

        long currentAnchorDistanceSq = anchor == null ? Long.MAX_VALUE : horizontalDistanceSquared(feet, anchor);
        class_2338 bestWall = null;
        class_2338 bestTarget = null;
        double bestThreatDistanceSq = -1.0;
        class_2350[] directions = {class_2350.field_11043, class_2350.field_11034,
            class_2350.field_11035, class_2350.field_11039};
        // The starting side is rotated by the UUID hash so crowded villagers scan from different
        // sides. floorMod keeps the index non-negative, so a hash of -5 starts at index 3.
        int offset = Math.floorMod(villager.method_5667().hashCode(), directions.length);
        for (int index = 0; index < directions.length; index++) {
            class_2350 direction = directions[(offset + index) % directions.length];
            class_2338 wall = feet.method_10093(direction);
            if (!naturalSurfaceExitWallCell(sw, wall)) continue;
            if (!(sw.method_8624(class_2902.class_2903.field_13203,
                    wall.method_10263(), wall.method_10260()) >= feet.method_10264() + 2)) continue;
            class_2338 target = wall.method_10084();
            if (excludedTargets != null && excludedTargets.contains(target)) continue;
            if (routesWithinRadius ? anchor == null
                    || horizontalDistanceSquared(target, anchor) > currentAnchorDistanceSq
                    : outsideHorizontalRadius(anchor, target, radius)) continue;
            class_2338 body = target;
            class_2338 head = target.method_10084();
            var bodyState = sw.method_8320(body);
            var headState = sw.method_8320(head);
            boolean bodyClear = bodyState.method_26220(sw, body).method_1110() && bodyState.method_26227().method_15769();
            boolean headClear = headState.method_26220(sw, head).method_1110() && headState.method_26227().method_15769();
            if (!(bodyClear || gatheringSystem.isDigOutSafe(sw, body))
                    || !(headClear || gatheringSystem.isDigOutSafe(sw, head))) continue;
            double distanceSq = SurvivalReflexes.fleeStepDistanceSquared(target, threat);
            // Keeps the candidate farthest from the threat. Distances within 1e-06 count as equal
            // and go to the smaller packed position, so the choice does not depend on scan order.
            if (bestTarget == null || distanceSq > bestThreatDistanceSq + 1e-06
                    || Math.abs(distanceSq - bestThreatDistanceSq) <= 1e-06
                    && target.method_10063() < bestTarget.method_10063()) {
                bestWall = wall.method_10062();
                bestTarget = target.method_10062();
                bestThreatDistanceSq = distanceSq;
            }
        }
        if (bestWall == null || bestTarget == null) return null;
        // Body before head, and at most one block is broken per call. A route target is returned
        // only once both cells are already clear.
        for (class_2338 mutation : new class_2338[]{bestTarget, bestTarget.method_10084()}) {
            var state = sw.method_8320(mutation);
            boolean clear = state.method_26220(sw, mutation).method_1110() && state.method_26227().method_15769();
            if (clear) continue;
            if (!gatheringSystem.isDigOutSafe(sw, mutation)) return null;
            villager.method_5988().method_6230(mutation.method_10263() + 0.5, mutation.method_10264() + 0.5,
                mutation.method_10260() + 0.5, 10.0f, 20.0f);
            sw.method_22352(mutation, false);
            villager.method_6104(class_1268.field_5808);
            psychologySystem.addStress(0.01f);
            return new PitClimbPreparation(true, null);
        }
        // The route target is one above the wall, the same cell as bestTarget.
        return new PitClimbPreparation(false, bestWall.method_10084().method_10062());
    }

    private PitClimbPreparation preparePitClimb() {
        return preparePitClimb(Collections.emptySet());
    }

    private PitClimbPreparation preparePitClimb(Set<class_2338> excludedTargets) {
        if (!SapienceConfig.get().allowTerrainModification) return null;
        if (combatSystem.isInCombat()) return null;
        if (!inPit()) return null;
        // When crowded by other villagers, only the one owning the shared escape digs upward.
        if (pinnedByCrowd() && !ownsSharedUpwardEscape()) return null;
        if (!(villager.method_37908() instanceof class_3218 sw)) return null;
        class_2338 feet = villager.method_24515();
        class_2350[] cardinals = {class_2350.field_11043, class_2350.field_11034,
            class_2350.field_11035, class_2350.field_11039};
        // Same UUID-based rotation as the ledge climb.
        int start = Math.floorMod(villager.method_5667().hashCode(), 4);
        class_2350 dir = null;
        for (int i = 0; i < 4; i++) {
            class_2350 candidate = cardinals[(start + i) % 4];
            class_2338 candidateTread = feet.method_10093(candidate);
            class_2338 candidateStep = candidateTread.method_10084();
            if (excludedTargets != null && excludedTargets.contains(candidateStep)) continue;
            // Only the first non-excluded direction with a sturdy tread is used. If its body or
            // head cannot be dug, the call returns null instead of trying the next direction.
            if (!sw.method_8320(candidateTread).method_26212(sw, candidateTread)) continue;
            dir = candidate;
            break;
        }
        if (dir == null) return null;
        class_2338 tread = feet.method_10093(dir);
        class_2338 body = tread.method_10084();
        class_2338 head = tread.method_10086(2);

        for (class_2338 t : new class_2338[]{body, head}) {
            // Air cells are skipped, and only the first solid cell is dug this call.
            if (sw.method_8320(t).method_26215()) continue;
            if (!gatheringSystem.isDigOutSafe(sw, t)) return null;
            villager.method_5988().method_6230(
                t.method_10263() + 0.5, t.method_10264() + 0.5, t.method_10260() + 0.5,
                10.0f, 20.0f);
            sw.method_22352(t, false);
            villager.method_6104(class_1268.field_5808);
            psychologySystem.addStress(0.01f);
            return new PitClimbPreparation(true, null);
        }
        return new PitClimbPreparation(false, tread.method_10084().method_10062());
    }

    /** True when this villager has the smallest UUID among itself and the villagers crowding it. */
    private boolean ownsSharedUpwardEscape() {
        java.util.UUID owner = villager.method_5667();
        net.minecraft.class_238 box = villager.method_5829().method_1009(1.2, 0.5, 1.2);
        for (class_1646 other : villager.method_37908().method_8390(class_1646.class, box,
                e -> e != villager && e.method_5805())) {
            // The smallest UUID among this villager and the crowd owns the escape. This uses the
            // same box as pinnedByCrowd, and a villager with no neighbours always owns it.
            if (other.method_5667().compareTo(owner) < 0) owner = other.method_5667();
        }
        return villager.method_5667().equals(owner);
    }

    boolean climbOutOfPit() {
        PitClimbPreparation preparation = preparePitClimb();
        if (preparation == null) return false;
        // A broken block counts as progress for this call; the path is tried on a later call once
        // both cells are open.
        if (preparation.blockCleared()) return true;
        class_2338 target = preparation.routeTarget();
        if (target == null) return false;
        // Plan on a detached navigator so an unsafe path is never handed to the villager.
        class_11 path = detachedPathProbe().method_6348(target, 0);
        if (!exactSafePathTo(target, path)) return false;
        if (!startExactOwnedNavigationPath(
                path, target, 0, 0.6, true)) return false;
        villager.method_5993().method_6233();
        return true;
    }

    private boolean hasStepUpAhead() {
        if (!(villager.method_37908() instanceof class_3218 sw)) return false;
        class_2350 facing = villager.method_5735();
        class_2338 ahead = villager.method_24515().method_10093(facing);
        return sw.method_8320(ahead).method_26212(sw, ahead)
            && !sw.method_8320(ahead.method_10084()).method_26212(sw, ahead.method_10084())
            && !sw.method_8320(ahead.method_10086(2)).method_26212(sw, ahead.method_10086(2));
    }

    /**
     * Suppresses the failed goal type for 300 ticks by default.
     */
    void abandonStuckGoal() { abandonStuckGoal(300L); }

    void abandonStuckGoal(long suppressTicks) {
        stuckTicks = 0;
        clearStorageTripProgress();
        if (currentGoal != null) {
            switch (currentGoal.getType()) {
                // Forgets the remembered location tied to the failed goal type.
                case EAT, FIND_FOOD -> memoryBank.forgetLocation("food_source");
                case INVESTIGATE -> memoryBank.forgetLocation("alarm");
                default -> {}
            }
            // Regret and planner failure are recorded while currentGoal is still set; it is
            // cleared further down.
            registerRegret(currentGoal.getType());
            goalPlanner.onGoalFailed(currentGoal);
            // The suppression ends at the current time plus suppressTicks. At time 1000 the
            // default gives 1300, and a negative value is clamped to 0.
            recentStuckGoals.put(currentGoal.getType(),
                villager.method_37908().method_8510() + Math.max(0L, suppressTicks));
        }
        // The teardown below runs even when there is no current goal.
        gatheringSystem.stopTask();
        buildingSystem.cancelBuilding();
        TaskClaimRegistry.get().releaseAll(villager.method_5667());
        brakeAbandonedRoute();
        currentGoal = null;
        currentState = "idle";
        actuallyEngaged = false;
        psychologySystem.addStress(0.01f);
    }

    void abandonUnsafeRouteAfterDamagingFall() {
        if (currentGoal != null && currentGoal.getType() == Goal.Type.FLEE_DANGER) {
            // A fleeing villager keeps its flee goal; only the unsafe route is dropped.
            stuckTicks = 0;
            brakeAbandonedRoute();
            clearFleeRoute();
            return;
        }
        // Any goal other than fleeing is abandoned entirely after a damaging fall.
        abandonStuckGoal();
    }
}
