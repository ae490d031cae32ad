package com.allerel.sapience.villager.brain;
import com.allerel.sapience.config.SapienceConfig;
import com.allerel.sapience.villager.combat.CombatSystem;
import com.allerel.sapience.villager.communication.VillagerSpeech;
import com.allerel.sapience.villager.culture.FoodCulture;
import com.allerel.sapience.villager.diagnostics.Diagnostics;
import com.allerel.sapience.villager.emotion.Emotion;
import com.allerel.sapience.villager.emotion.EmotionState;
import com.allerel.sapience.villager.gathering.GatheringSystem;
import com.allerel.sapience.villager.goals.Goal;
import com.allerel.sapience.villager.goals.GoalPlanner;
import com.allerel.sapience.villager.inventory.VillagerInventory;
import com.allerel.sapience.villager.math.DeterministicRandom;
import com.allerel.sapience.villager.memory.Memory;
import com.allerel.sapience.villager.memory.MemoryBank;
import com.allerel.sapience.villager.needs.NeedSystem;
import com.allerel.sapience.villager.needs.NeedType;
import com.allerel.sapience.villager.perception.PerceptionSystem;
import com.allerel.sapience.villager.spatial.RouteSafety;
import com.allerel.sapience.villager.village.VillageManager;
import java.util.ArrayDeque;
import java.util.UUID;

import net.minecraft.class_11;
import net.minecraft.class_1268;
import net.minecraft.class_1304;
import net.minecraft.class_1646;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2392;
import net.minecraft.class_2398;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_4050;
import net.minecraft.class_4174;
import net.minecraft.class_7923;
import net.minecraft.class_9334;

/**
 * Cognitive state and behaviour of a single villager.
 */
public class VillagerBrain {

    final class_1646 villager;
    final EmotionState emotionState;
    final MemoryBank memoryBank;
    final NeedSystem needSystem;
    final PerceptionSystem perception;
    private final GoalPlanner goalPlanner;
    final VillagerInventory inventory;
    final CombatSystem combatSystem;
    private final GatheringSystem gatheringSystem;
    private final VillagerForaging foraging;
    final VillagerSpeech speech;

    private int tickCounter = 0;
    Goal currentGoal;
    private String currentState = "idle";
    private final DeterministicRandom rng;

    /**
     * Set once the surface-exit diagnostic has been emitted for this villager, so it is
     * logged only once even though startUrgentSurfaceExit() may run repeatedly.
     * Observability only; it never affects routing.
     */
    private boolean urgentShelterExitAnnounced;

    /** Watchdog for an engaged route to a shelter target. It observes horizontal
     *  headway only; it never selects a target or an alternate route. */
    private class_2338 shelterProgressTarget;
    private class_2338 shelterProgressOrigin;
    private int shelterNoHorizontalProgressTicks;

    /** Shelter recovery lease: binds recovery to the exact navigation path it started,
     *  tracks horizontal progress and expires after 160 ticks. */
    private class_11 shelterRecoveryPath;
    private class_2338 shelterRecoveryTarget;
    private class_2338 shelterRecoveryProgressOrigin;
    private int shelterRecoveryNoHorizontalProgressTicks;
    private long shelterRecoveryUntil = Long.MIN_VALUE;
    private long shelterRecoveryRetryAfter = Long.MIN_VALUE;
    /** Earliest tick at which a paused shelter route may be retried. */
    private long shelterRouteRetryAfter = Long.MIN_VALUE;
    private boolean shelterRecoverySurfaceExit;
    boolean intentionalStillness;

    /** Remaining ticks of an in-progress meal. 0 = not eating. */
    int eatingTicks;
    /** Chewing phase offset derived from the UUID hash; -1 until first computed. */
    private int eatPhase = -1;

    /** Per-villager pause before a meal starts; -1 when not yet rolled. */
    private int mealStartDelay = -1;

    public static boolean shelterRouteHasHorizontalHeadway(class_2338 origin, class_2338 current) {
        if (origin == null || current == null) return false;
        long dx = (long) current.method_10263() - origin.method_10263();
        long dz = (long) current.method_10260() - origin.method_10260();
        // Squared horizontal distance of at least 4 means two blocks on one axis; a one-block
        // diagonal gives 2 and does not count. Height is ignored, and the long cast keeps the
        // squares from overflowing int.
        return dx * dx + dz * dz >= 4L;
    }

    private boolean shelterRouteStalled(class_2338 target, class_2338 current) {
        if (target == null || current == null) {
            clearShelterProgressWatch();
            return false;
        }
        // A new target, or no origin yet, starts a fresh baseline at the current position.
        if (!target.equals(shelterProgressTarget) || shelterProgressOrigin == null) {
            shelterProgressTarget = target;
            shelterProgressOrigin = current;
            shelterNoHorizontalProgressTicks = 0;
            return false;
        }
        if (shelterRouteHasHorizontalHeadway(shelterProgressOrigin, current)) {
            shelterProgressOrigin = current;
            shelterNoHorizontalProgressTicks = 0;
            return false;
        }
        // Returns true from the 60th consecutive call without two-block headway, and again on
        // every later call until headway or a new target resets the count.
        return ++shelterNoHorizontalProgressTicks >= 60;
    }

    private void clearShelterProgressWatch() {
        shelterProgressTarget = null;
        shelterProgressOrigin = null;
        shelterNoHorizontalProgressTicks = 0;
    }

    /** Start a climb only from a genuine enclosed pocket, and only toward a dry higher
     *  surface landing reached by a safe route that leaves drop exposure promptly. */
    private boolean startUrgentSurfaceExit() {
        if (!(villager.method_37908() instanceof class_3218 sw)) return false;
        class_2338 me = villager.method_24515();
        if (!genuineSurfaceExitPocket(sw, me)) return false;
        class_2338 top = SurvivalReflexes.nearestHigherSurfaceDryLandingNear(sw, me, 12, 3);
        if (top == null) return false;
        class_11 path = detachedPathProbe().method_6348(top, 1);
        if (!RouteSafety.isSafeTacticalReachable(sw, path)) return false;
        if (!surfaceExitClearsDropExposurePromptly(me, path)) return false;
        /* Far from the civic anchor, the climb must also keep to a route back toward it. */
        class_2338 anchor = getDefenseAnchor();
        if (outsideHorizontalRadius(anchor, me, 24)
                && !recoveryPathRespectsCivicReturn(anchor, me, path)) return false;
        // Navigation must start before the lease is bound, since bindShelterRecoveryLease reads
        // the active path and drops the lease if its target is not top.
        if (!startOwnedNavigationPath(path, top, 1, 0.65, true)) return false;
        bindShelterRecoveryLease(top, true, sw.method_8510());
        if (!urgentShelterExitAnnounced) {
            Diagnostics.get().event("SHELTER_SURFACE_EXIT", villager,
                    "home route blocked at y=" + me.method_10264()
                            + "; climbing toward open surface at " + top.method_23854());
            urgentShelterExitAnnounced = true;
        }
        return true;
    }

    /** True while the navigation's active, unfinished path is the one bound by the
     *  shelter recovery lease. */
    private boolean shelterRecoveryOwnsCurrentNavigation() {
        // Compared by identity, not equals: a freshly computed path to the same target does not
        // count as the leased one.
        return shelterRecoveryPath != null
                && villager.method_5942().method_6345() == shelterRecoveryPath
                && !villager.method_5942().method_6357();
    }

    private void bindShelterRecoveryLease(class_2338 target, boolean surfaceExit, long now) {
        // If there is no unfinished active path ending at target, any older lease is dropped
        // rather than kept stale.
        class_11 active = villager.method_5942().method_6345();
        if (active == null || villager.method_5942().method_6357()
                || target == null || !target.equals(active.method_48())) {
            dropShelterRecoveryReceipt();
            return;
        }
        shelterRecoveryPath = active;
        shelterRecoveryTarget = target.method_10062();
        shelterRecoveryProgressOrigin = villager.method_24515().method_10062();
        shelterRecoveryNoHorizontalProgressTicks = 0;
        // The lease lasts 160 ticks from binding. Any pending lease retry wait is cleared.
        shelterRecoveryUntil = now + 160L;
        shelterRecoverySurfaceExit = surfaceExit;
        shelterRecoveryRetryAfter = Long.MIN_VALUE;
    }
    /**
     * Returns false when there is no lease or it was dropped because navigation moved to another
     * path or finished. Returns true when a lease was live on entry, even if it was revoked this
     * tick.
     */
    private boolean maintainShelterRecoveryLease(long now, boolean urgentRecovery,
                                                 boolean physicalSurfaceAuthority) {
        if (shelterRecoveryPath == null) return false;
        class_11 current = villager.method_5942().method_6345();
        boolean exactPath = current == shelterRecoveryPath;
        // exactPath is tested first so current.method_48() is never called on a null navigation
        // path.
        boolean exactTarget = exactPath && shelterRecoveryTarget != null
                && shelterRecoveryTarget.equals(current.method_48());
        if (!exactPath || !exactTarget) {
            dropShelterRecoveryReceipt();
            return false;
        }
        if (villager.method_5942().method_6357()) {
            dropShelterRecoveryReceipt();
            return false;
        }
        boolean deadlineActive = shelterRecoveryDeadlineActive(now, shelterRecoveryUntil);
        /* A surface-exit lease additionally needs physical surface authority. */
        boolean authorityActive = urgentRecovery
                && (!shelterRecoverySurfaceExit || physicalSurfaceAuthority);
        // Expiry, or loss of urgency or surface authority, revokes the lease, which sets an
        // 80-tick retry wait and brakes the route if the lease still owns it.
        if (!deadlineActive || !authorityActive) {
            revokeShelterRecoveryLease(now);
            return true;
        }
        class_2338 here = villager.method_24515();
        boolean horizontalHeadway = oneBlockHorizontalHeadway(
                shelterRecoveryProgressOrigin, here);
        // The counter is advanced before the airborne return below, so a jump or fall freezes the
        // count instead of resetting it. ownsRoute is passed as true because path identity was
        // checked above.
        shelterRecoveryNoHorizontalProgressTicks = nextShelterRecoveryNoHeadwayTicks(
                shelterRecoveryNoHorizontalProgressTicks, true,
                villager.method_24828(), horizontalHeadway);
        // Airborne ticks neither rebase the origin nor count toward a stall.
        if (!villager.method_24828()) return true;
        if (horizontalHeadway) {
            shelterRecoveryProgressOrigin = here.method_10062();
            return true;
        }
        // The count is capped at 40, so it settles at 40 once a stall is reached and the stall
        // fires on every grounded tick until the lease is revoked.
        if (shelterRecoveryNoHorizontalProgressTicks < 40) return true;
        Diagnostics.get().event("SHELTER_RECOVERY_STALLED", villager,
                (shelterRecoverySurfaceExit ? "surface" : "civic")
                        + " recovery made no one-block horizontal headway at " + here.method_23854());
        revokeShelterRecoveryLease(now);
        return true;
    }

    /**
     * Active only inside the 160-tick window ending at until. For example, until = 1160 is active
     * for now 1000 to 1160, and a now before 1000 is rejected.
     */
    static boolean shelterRecoveryDeadlineActive(long now, long until) {
        if (until == Long.MIN_VALUE || now > until) return false;
        long startedAt = until - 160L;
        return now >= startedAt;
    }

    /** Retry is ready once retryAfter has passed. A retryAfter more than 80 ticks in the
     *  future is treated as malformed and does not block recovery. */
    static boolean shelterRecoveryRetryReady(long now, long retryAfter) {
        // The retry is blocked only while now is within 80 ticks before retryAfter. For example,
        // retryAfter = 1080 blocks now 1000 to 1079, while now 999 or 1080 is ready.
        if (retryAfter == Long.MIN_VALUE || now >= retryAfter) return true;
        return now < retryAfter - 80L;
    }

    /** Counts grounded ticks without horizontal headway, capped at 40. While airborne the
     *  count is frozen; headway or a route not owned resets it. */
    static int nextShelterRecoveryNoHeadwayTicks(int priorTicks, boolean ownsRoute,
                                                 boolean grounded, boolean horizontalHeadway) {
        if (!ownsRoute || horizontalHeadway) return 0;
        // While airborne the prior count is only clamped into 0 to 40. When grounded a negative
        // count restarts at 1.
        if (!grounded) return Math.max(0, Math.min(priorTicks, 40));
        return priorTicks >= 40 ? 40 : Math.max(0, priorTicks) + 1;
    }

    /**
     * Ownership must be read before the receipt is dropped, because dropping nulls
     * shelterRecoveryPath and the check would then always be false, leaving an abandoned route
     * running.
     */
    private void revokeShelterRecoveryLease(long now) {
        boolean ownsRoute = shelterRecoveryOwnsCurrentNavigation();
        dropShelterRecoveryReceipt();
        shelterRecoveryRetryAfter = now + 80L;
        if (ownsRoute) brakeAbandonedRoute();
    }

    /** Stop the shelter route and stand still for 80 ticks before retrying. */
    private void pauseShelterRouteForRetry(long now) {
        brakeAbandonedRoute();
        clearShelterProgressWatch();
        shelterRouteRetryAfter = now + 80L;
        intentionalStillness = true;
    }

    /** Clear the shelter recovery lease; the retry time is kept. */
    private void dropShelterRecoveryReceipt() {
        // Retry times are left as they are so that a revoked lease still waits before retrying.
        shelterRecoveryPath = null;
        shelterRecoveryTarget = null;
        shelterRecoveryProgressOrigin = null;
        shelterRecoveryNoHorizontalProgressTicks = 0;
        shelterRecoveryUntil = Long.MIN_VALUE;
        shelterRecoverySurfaceExit = false;
    }

    static boolean shouldApplyGroundSleepPose(boolean wantsGroundSleep, boolean alreadyGroundSleeping,
                                              boolean hasSleepingPose, int settledTicks) {
        // && binds tighter than ||. The pose is applied on entry, or, while already ground
        // sleeping without the pose, once every 20 settled ticks.
        return wantsGroundSleep && (!alreadyGroundSleeping ||
                !hasSleepingPose && settledTicks % GROUND_SLEEP_REASSERT_INTERVAL == 0);
    }

    static boolean holdsNightSleepGoal(boolean dark, Goal.Type currentGoal) {
        return dark && currentGoal == Goal.Type.SLEEP;
    }

    static boolean hasGroundSleepClearance(boolean northClear, boolean southClear,
                                           boolean eastClear, boolean westClear) {
        // Clearance needs both sides of one axis; north plus east alone is not enough.
        return (northClear && southClear) || (eastClear && westClear);
    }

    /**
     * Executes the EAT goal: eat carried food, otherwise forage, draw food from a village
     * chest, fish, or walk toward a remembered food source.
     */
    private float executeEat() {
        if (eatingTicks > 0) return 0.0f; // already mid-meal — keep eating next tick
        if (inventory.hasAnyFood()) {
            gatheringSystem.stopTask();
            /* Deterministic per-villager pause before the meal, skipped when nearly starving. */
            if (mealStartDelay < 0) mealStartDelay = Math.floorMod(villager.method_5667().hashCode(), 50);
            // The pause is skipped once hunger satisfaction is at or below 0.10. Otherwise one
            // tick is counted down per call while standing still.
            if (mealStartDelay > 0 && needSystem.getSatisfaction(NeedType.HUNGER) > 0.10f) {
                mealStartDelay--;
                villager.method_5942().method_6340();
                intentionalStillness = true; // deliberate pause, not a stuck AI
                return 0.0f;
            }
            mealStartDelay = -1;
            // The 50 ticks match the /50f in tickEating, which spreads the nutrition share over
            // the meal.
            eatingTicks = 50; // ~2.5 s to finish
            onMealStart();
            villager.method_5942().method_6340(); // stand still while eating
            return 0.0f;
        }
        if (foraging.forageNearestFood()) {
            return 0.0f; // walking to / picking a wild food item
        }
        if (villager.method_37908() instanceof class_3218 sw) {
            // With a full inventory no chest is looked up, and the code falls through to fishing.
            class_2338 chestSrc = inventory.isFull() ? null
                    : VillageManager.getInstance().firstChestWithFood(sw, villager.method_5667());
            if (chestSrc != null) {
                /* The chest half must be in reach and in line of sight before withdrawing. */
                class_2338 access = chestHalfInReachWithSightline(sw, chestSrc);
                if (access == null) {
                    // && binds before ||. While a path is still running, the current one is kept
                    // on four of every five ticks. Otherwise a new path is tried, and if that
                    // fails a storage access failure is recorded.
                    if (!villager.method_5942().method_6357() && tickCounter % 5 != 0
                            || startSafeDoubleChestPathTo(chestSrc, 0.6)) {
                        class_2338 look = closerDoubleChestHalf(chestSrc);
                        villager.method_5988().method_6230(look.method_10263() + 0.5, look.method_10264() + 0.5,
                                look.method_10260() + 0.5, 30.0f, 30.0f);
                        return 0.0f;
                    }
                    VillageManager.getInstance().noteStorageAccessFailure(villager.method_5667(), sw.method_8510());
                    return 0.0f;
                }
                int got = VillageManager.getInstance().withdrawFood(sw, chestSrc, inventory, 4);
                // Access is recorded only when at least one item was withdrawn.
                if (got > 0) VillageManager.getInstance().noteStorageAccess(villager.method_5667(), sw.method_8510());
                return 0.0f;
            }
        }
        if (SapienceConfig.get().enableGathering
                && gatheringSystem.hasFishingSpot(foodFishingSearchRange(needSystem.isCritical(NeedType.HUNGER)))) {
            gatheringSystem.startFishing();
            // The fishing task is ticked at once so that an attempt that does not start work falls
            // through to remembered food.
            gatheringSystem.tick();
            if (gatheringSystem.isWorking()) return 0.0f;
        }
        /* Walk toward a remembered food source, retargeting when idle or every 5th tick. */
        class_2338 foodLoc = memoryBank.recallLocation("food_source");
        if (foodLoc != null && (villager.method_5942().method_6357() || tickCounter % 5 == 0))
            startDryPathToward(foodLoc, 1, 0.7);
        return needSystem.getSatisfaction(NeedType.HUNGER) > 0.7f ? 0.3f : 0.0f;
    }

    /**
     * Keeps the EAT goal and the meal going outside the normal goal selection while a meal
     * is under way, or while carried food can satisfy hunger. Returns false when sleep,
     * combat or a threat forbids it.
     */
    private boolean maintainCarriedMealOffTier(long now) {
        boolean threatened = hasEscapeCommitment(now) || activeFleeOwnsPhysicalResolution();
        boolean mayMaintain = shouldMaintainOffTierMeal(eatingTicks > 0, inventory.hasAnyFood(),
                needSystem.getSatisfaction(NeedType.HUNGER), isAsleepForBehavior(),
                combatSystem.isInCombat(), threatened);
        if (!mayMaintain) {
            // tickEating checks combat and threat itself and ends the meal without consuming the
            // item.
            if (eatingTicks > 0 && (combatSystem.isInCombat() || threatened))
                tickEating(); // cancels the started meal under threat
            return false;
        }
        setGoal(Goal.Type.EAT, 0.90f);
        executeEat();
        if (eatingTicks > 0) tickEating();
        // A meal started this tick has already counted down from 50 to 49, so the goal completes
        // only when a running meal ends.
        if (eatingTicks == 0 && currentGoal != null
                && currentGoal.getType() == Goal.Type.EAT) {
            goalPlanner.onGoalCompleted(currentGoal);
            currentGoal = null;
            currentState = "idle";
        }
        return true;
    }

    static boolean shouldMaintainOffTierMeal(boolean eating, boolean carryingFood, float hunger,
            boolean asleep, boolean inCombat, boolean threatened) {
        /* An ongoing meal continues; a new one starts only below half hunger satisfaction. */
        return !asleep && !inCombat && !threatened && (eating || carryingFood && hunger < 0.5f);
    }

    /* ── MEAL CULTURE: a memory of favorite foods ──────────────────────────
     * Each villager keeps a small rolling memory of what it has recently eaten.
     * Sitting down to its favorite food brightens the villager and earns a warm
     * remark; eating the same food over and over earns a weary one.
     */
    private final ArrayDeque<String> recentMeals = new ArrayDeque<>();
    private final FoodCulture foodCulture = new FoodCulture();
    private long lastMealRemarkTick = -100000L;

    /** Called when a meal begins: observe the food and comment on a favorite. */
    private void onMealStart() {
        class_1799 food = inventory.getMealFood();
        if (food.method_7960() || villager.method_6109()) return; // nothing to eat, or a baby
        class_2960 idLoc = class_7923.field_41178.method_10221(food.method_7909());
        String id = idLoc.toString();
        String shortName = idLoc.method_12832();

        // Checked before this meal is added: true only when at least 3 remembered meals are all
        // this same food.
        boolean monotony = recentMeals.size() >= 3 && recentMeals.stream().allMatch(id::equals);
        foodCulture.observeMeal(id);
        boolean isFavorite = id.equals(favoriteFood());
        recentMeals.addLast(id);
        while (recentMeals.size() > 4) recentMeals.removeFirst();

        long now = villager.method_37908().method_8510();
        // Remarks are limited to one per 1200 ticks. The cooldown restarts only when say() returns
        // true, and the large negative start lets the first meal remark.
        if (now - lastMealRemarkTick < 1200L) return;
        if (isFavorite) {
            emotionState.trigger(Emotion.JOY, 0.25f);
            String food2 = shortName.replace('_', ' ');
            // The lowest bit of the UUID hash fixes which favourite line a villager uses.
            String line = ((villager.method_5667().hashCode() & 1) == 0)
                    ? "Ah, " + food2 + ". My favorite." : "Now this is a proper meal.";
            if (SapienceConfig.get().enableSpeech && speech.say(villager, line, emotionState))
                lastMealRemarkTick = now;
        } else if (monotony) {
            emotionState.trigger(Emotion.SADNESS, 0.05f);
            String name = shortName.replace('_', ' ');
            String line = Character.toUpperCase(name.charAt(0)) + name.substring(1) + " again.";
            if (SapienceConfig.get().enableSpeech && speech.say(villager, line, emotionState))
                lastMealRemarkTick = now;
        }
    }

    private String favoriteFood() { return foodCulture.favorite(); }

    public void learnHouseholdFoodFrom(VillagerBrain caregiver) {
        if (caregiver != null)
            foodCulture.observeCaregiverPreference(caregiver.favoriteFood());
    }

    /* ── ANNIVERSARIES OF GRIEF: a witnessed death leaves an intense SADNESS memory;
     * one day, seven days and thirty days later the loss is felt again, once per
     * milestone, with a spoken remark. */
    private String annivName = "";
    private int annivMilestone;

    private void tickAnniversary() {
        long now = villager.method_37908().method_8510();
        // floorMod gives each villager a fixed offset from 0 to 1199, so the check runs once per
        // 1200 ticks on a staggered tick.
        if (now % 1200L != Math.floorMod(villager.method_5667().hashCode(), 1200)) return; // per minute, staggered
        if (villager.method_6109()) return; // babies don't keep anniversaries
        // the strongest intense witnessed-death memory that names someone
        Memory best = null;
        for (Memory m : memoryBank.recallByEmotion(Emotion.SADNESS)) {
            String d = m.getDescription();
            if (d == null || !d.startsWith("witnessed_death")) continue;
            if (deadNameFromDesc(d) == null) continue;
            if (m.getEmotionalIntensity() < 0.5f) continue;
            // Memories are ranked by intensity times strength.
            if (best == null || m.getEmotionalIntensity() * m.getStrength()
                    > best.getEmotionalIntensity() * best.getStrength()) best = m;
        }
        if (best == null) return;
        String name = deadNameFromDesc(best.getDescription());
        // A different strongest loss restarts milestones, so its one-day remark can fire.
        if (!name.equals(annivName)) { annivName = name; annivMilestone = 0; }
        long age = now - best.getTimestamp();
        long days = age / 24000L;
        // One day is 24000 ticks. For example, an age of 200000 ticks is 8 days, giving milestone
        // 7. If several milestones passed between checks, only the highest fires.
        int milestone = days >= 30 ? 30 : days >= 7 ? 7 : days >= 1 ? 1 : 0;
        if (milestone <= annivMilestone) return; // each milestone fires once
        annivMilestone = milestone;
        emotionState.trigger(Emotion.SADNESS, 0.3f);
        String line = milestone == 1 ? "A day already, since we lost " + name + "."
                : milestone == 7 ? "Seven days since we lost " + name + "."
                : "A month now. I still think of " + name + ".";
        if (SapienceConfig.get().enableSpeech) speech.say(villager, line, emotionState);
        Diagnostics.get().event("ANNIVERSARY_GRIEF", villager, milestone + " day(s) since " + name + " was lost");
    }

    /**
     * Plays out one tick of an in-progress meal: stand still, hold the food, restore a
     * share of its nutrition, show a bite every 6 ticks and consume the item at the end.
     * Combat or a threat cancels the meal.
     */
    private void tickEating() {
        if (eatingTicks <= 0) return;
        if (combatSystem.isInCombat() || hasEscapeCommitment(villager.method_37908().method_8510())
                || activeFleeOwnsPhysicalResolution()) { // panic interrupts eating
            eatingTicks = 0;
            mealStartDelay = -1; // rearm the pre-meal pause for the next meal
            clearHeldVisual();
            return;
        }
        class_1799 food = inventory.getMealFood();
        // If the food is gone the meal ends with no item consumed. Nutrition already granted on
        // earlier ticks is kept.
        if (food.method_7960()) {
            eatingTicks = 0;
            clearHeldVisual();
            return;
        }
        villager.method_5942().method_6340(); // stand still for the whole meal
        class_4174 fc = food.method_57824(class_9334.field_50075);
        // the consumed item is held in the main hand for the duration of the meal
        villager.method_5673(class_1304.field_6173,
                new class_1799(food.method_7909()));
        // The component value times 0.14 is spread over 50 ticks. For example, 6 gives 0.0168 per
        // tick and 0.84 over a full meal.
        if (fc != null) needSystem.satisfy(NeedType.HUNGER, fc.comp_2491() * 0.14f / 50f);

        // The phase (0 to 5) offsets bite timing between villagers; a 50-tick meal shows 8 or 9
        // bites.
        if (eatPhase < 0) eatPhase = Math.floorMod(villager.method_5667().hashCode(), 6);
        if ((eatingTicks + eatPhase) % 6 == 0 && villager.method_37908() instanceof class_3218 sw) {
            // a swing per bite with item crumbs
            villager.method_6104(class_1268.field_5808);
            sw.method_14199(new class_2392(class_2398.field_11218,
                            new class_1799(food.method_7909())),
                    villager.method_23317(), villager.method_23320() - 0.15,
                    villager.method_23321(), 4, 0.1, 0.1, 0.1, 0.04);
            // only the first few nearby eaters make a sound, to keep crowds quiet
            if (eatersAheadOfMe() < 3) sw.method_8396(null, villager.method_24515(),
                    class_3417.field_20614, class_3419.field_15254,
                    0.5f, 0.9f + rng.nextFloat() * 0.2f);
        }

        eatingTicks--;
        if (eatingTicks <= 0) {
            food.method_7934(1); // the meal is consumed NOW
            clearHeldVisual();
            // mealtime is company: eating near others refreshes SOCIAL
            if (!perception.getNearbyVillagers(5.0).isEmpty())
                needSystem.satisfy(NeedType.SOCIAL, 0.05f);
        }
    }

    private void clearHeldVisual() {
        // The main hand is left untouched during combat, or when it is already empty.
        if (combatSystem.isInCombat() || villager.method_6118(
                class_1304.field_6173).method_7960()) return;
        villager.method_5673(class_1304.field_6173,
                class_1799.field_8037);
    }

    public boolean isEating() { return eatingTicks > 0; }

    private int eatersAheadOfMe() {
        /* Nearby eating villagers within 8 blocks whose UUID sorts before ours, counted up to 3. */
        int ahead = 0;
        UUID me = villager.method_5667();
        SmartVillagerManager mgr = SmartVillagerManager.getInstance();
        for (class_1646 v : perception.getCachedNearbyVillagers()) {
            // 64.0 is a squared distance, that is 8 blocks.
            if (v == villager || !v.method_5805() || v.method_5858(villager) > 64.0) continue;
            VillagerBrain b = mgr.getBrain(v);
            if (b != null && b.isEating() && v.method_5667().compareTo(me) < 0
                    && ++ahead >= 3) return ahead;
        }
        return ahead;
    }

    /**
     * Starting at half of Long.MIN_VALUE lets now - lastRestTick be computed without overflow.
     */
    private long lastRestTick = Long.MIN_VALUE / 2;
    private int settledTicks;
    private int groundSleepStirTicks;
    private boolean groundSleeping;
    private int sleepContestCheck;
    private int torchesPlacedTonight;
    private static final int GROUND_SLEEP_REASSERT_INTERVAL = 20;
    private static final int SLEEP_REACH_GIVEUP = 60;
    private static final int SLEEP_ROUTE_RETRY_INTERVAL = 10;
    private static final long UNREACHABLE_BED_TTL = 2400L;
    private static final long SLEEP_SETTLE_HOLD = 200L;
    private static final double SLEEP_PROGRESS_EPS_BLOCKS = 0.25;

    /** Asleep either on the ground or in a bed. */
    private boolean isAsleepForBehavior() { return groundSleeping || villager.method_6113(); }
    public boolean isActuallyAsleep() { return isAsleepForBehavior(); }

    /** End ground sleep and stand up unless the villager is sleeping in a bed. */
    private void riseFromGroundSleep() {
        groundSleeping = false;
        groundSleepStirTicks = 0;
        // A villager sleeping in a bed keeps its bed pose.
        if (!villager.method_6113()) villager.method_18380(class_4050.field_18076);
    }

    /* Current chat partner and the tick of the last chat. */
    private UUID chatPartnerId;
    private long chatLastTick;

}
