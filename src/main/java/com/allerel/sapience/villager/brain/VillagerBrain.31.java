package com.allerel.sapience.villager.brain;
import com.allerel.sapience.config.SapienceConfig;
import com.allerel.sapience.villager.building.Blueprint;
import com.allerel.sapience.villager.communication.PresentationBudget;
import com.allerel.sapience.villager.diagnostics.Diagnostics;
import com.allerel.sapience.villager.economy.EconomySystem;
import com.allerel.sapience.villager.inventory.VillagerInventory;
import com.allerel.sapience.villager.memory.MemoryBank;
import com.allerel.sapience.villager.needs.NeedSystem;
import com.allerel.sapience.villager.needs.NeedType;
import com.allerel.sapience.villager.perception.PerceptionSystem;
import com.allerel.sapience.villager.psychology.PsychologySystem;
import com.allerel.sapience.villager.schedule.DailySchedule;
import com.allerel.sapience.villager.spatial.RouteSafety;
import com.allerel.sapience.villager.village.VillageManager;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.class_11;
import net.minecraft.class_1268;
import net.minecraft.class_1646;
import net.minecraft.class_1802;
import net.minecraft.class_1944;
import net.minecraft.class_2244;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_239;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_2742;
import net.minecraft.class_2769;
import net.minecraft.class_3218;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_4050;

/**
 * Runs a villager's night: picks a bed or a bedless rest anchor, walks there, lies down in a bed
 * or on the ground, and restores rest, comfort and stress while resting.
 */
public class VillagerBrain {
    final class_1646 villager;
    final MemoryBank memoryBank;
    final NeedSystem needSystem;
    final PerceptionSystem perception;
    final VillagerInventory inventory;
    private final EconomySystem economySystem;
    final PsychologySystem psychologySystem;
    private final DailySchedule schedule;
    boolean intentionalStillness;
    /** Bed currently chosen for sleep; null when bedless. */
    private class_2338 sleepBed;
    /** Last bed target vanilla refused, so the rejection is only logged once. */
    private class_2338 rejectedSleepTarget;
    private int sleepBedCheck;      // throttle: find the nearest bed every 100 ticks
    /** Freshly confirmed reachable exact approach endpoint for the selected bed. */
    private class_2338 sleepBedApproach;
    /** Current active sleep walk target and its closest observed progress. */
    private class_2338 sleepReachTarget;
    /**
     * Double.MAX_VALUE marks "no distance sampled yet"; sleepMadeProgress treats it as progress so
     * the first sample becomes the baseline.
     */
    private double sleepReachBestDist = Double.MAX_VALUE;
    /**
     * Consecutive calls without progress; reaching 60 abandons the walk.
     */
    private int sleepReachStuck;
    /** Brief cooldown after a failed sleep walk. */
    private long sleepSettleUntil;
    /** True when the active night refuge is a completed community home. */
    private boolean nightRestCovered;
    private class_2338 nightRestCoveredOrigin;
    private Blueprint.Type nightRestCoveredType;
    /** Bed key -> tick until which that bed is quarantined after an unreachable sleep walk. */
    private final Map<Long, Long> unreachableBeds = new HashMap<>();
    /**
     * When set, the ground pose is applied unconditionally, stirring never wakes the villager, and
     * executeSleep always returns 0.
     */
    private boolean forceGroundSleep;

    /**
     * This is -2^62 rather than Long.MIN_VALUE, so restNow - lastRestTick stays positive for any
     * tick below 2^62 and the first rest always counts as a fresh settle instead of overflowing to
     * a negative gap.
     */
    private long lastRestTick = -4611686018427387904L;
    /**
     * Consecutive rest-in-place calls; ground sleep needs more than 100.
     */
    private int settledTicks;
    /**
     * Consecutive bad-spot calls while lying on the ground; more than 40 wakes the villager.
     */
    private int groundSleepStirTicks;
    private boolean groundSleeping;
    private int sleepContestCheck;
    private int torchesPlacedTonight;

    /**
     * Lights the feet cell with one torch when it is dark, has no block light, and lies within 48
     * blocks of the villager's own village centre.
     */
    private void lightWhereIStand() {
        if (torchesPlacedTonight >= 4) return; // at most four torches a night
        if (!SapienceConfig.get().allowTerrainModification) return;   // placing torches modifies the world
        if (!(villager.method_37908() instanceof class_3218 w)) return;
        if (w.method_8530()) return; // only after dark
        class_2338 feet = villager.method_24515();
        if (w.method_8314(class_1944.field_9282, feet) > 0) return;          // already lit by a block light source
        class_2338 centre = VillageManager.getInstance().getVillageCenter(villager.method_5667());
        // Only within my own village.
        if (centre == null || !feet.method_19771(centre, 48.0)) return;
        if (!w.method_8320(feet).method_26215()) return;
        class_2680 torchState = class_2246.field_10336.method_9564();
        if (!torchState.method_26184(w, feet)) return;
        if (!inventory.hasItem(class_1802.field_8810)) {
            // Without a torch nothing is placed this call; the event is logged only when the
            // request call returns true.
            if (economySystem.requestSafetyTorch(w.method_8510())) {
                Diagnostics.get().event("TORCH_NEEDED", villager,
                        "saw a placeable zero-light village cell at " + feet.method_23854());
            }
            return;
        }
        // The torch is consumed and the request cleared only after placement succeeds, so a
        // refused placement costs nothing.
        if (!w.method_8501(feet, torchState)) return;
        inventory.removeItem(class_1802.field_8810, 1);
        economySystem.clearSafetyTorchRequest();
        villager.method_6104(class_1268.field_5808);
        torchesPlacedTonight++;
        Diagnostics.get().event("TORCH_PLACED", villager, "dark spot lit at " + feet.method_23854()
                + " (" + torchesPlacedTonight + "/4 tonight)");
    }

    /** Stops navigation and all movement so the villager stays where it is. */
    private void anchorStill() {
        // Navigation is stopped first so it cannot issue a fresh move after the move target is
        // pinned to the current position.
        villager.method_5942().method_6340();
        villager.method_5962()
                .method_6239(villager.method_23317(), villager.method_23318(), villager.method_23321(), 0.0);
        villager.method_18799(class_243.field_1353);
        villager.method_5930(0.0F);
        villager.method_5938(0.0F);
    }

    /**
     * Both arguments are squared distances, but the test compares plain distances. Progress needs
     * the villager more than 0.25 blocks closer than its best. With best 16 (4 blocks), current
     * 12.25 (3.5) passes, but 14.0625 (3.75) is exactly 0.25 and fails. A non-finite or negative
     * current distance is never progress.
     */
    static boolean sleepMadeProgress(double curDistSq, double bestDistSq) {
        if (!Double.isFinite(curDistSq) || curDistSq < 0.0) return false;
        if (bestDistSq == Double.MAX_VALUE) return true;
        if (!Double.isFinite(bestDistSq) || bestDistSq < 0.0) return false;
        return Math.sqrt(bestDistSq) - Math.sqrt(curDistSq) > 0.25;
    }

    /**
     * Used while navigation is idle: retries at 0, 10, 20, 30, 40 and 50 stalled ticks, six in
     * total, including an immediate one.
     */
    static boolean sleepRouteRetryReady(int noProgressTicks) {
        return noProgressTicks >= 0 && noProgressTicks < 60 && noProgressTicks % 10 == 0;
    }

    /**
     * Used while a path runs: zero stalled ticks never retries, so a path that just made progress
     * is left alone, and the fixed cadence must also agree.
     */
    static boolean activeSleepRouteRetryReady(int noProgressTicks, boolean fixedCadenceReady) {
        return fixedCadenceReady && noProgressTicks >= 10 && noProgressTicks < 60;
    }

    /** Anchor to walk to BEDLESS: a completed household or community refuge
     * first, then the nearest completed home, then the remembered home,
     * then the village centre. */
    private class_2338 nightRestAnchor() {
        VillageManager villages = VillageManager.getInstance();
        nightRestCovered = false;
        nightRestCoveredOrigin = null;
        nightRestCoveredType = null;
        class_2338 household = villages.householdOf(villager.method_5667());
        Blueprint.Type householdType = household == null ? null
                : villages.completedHomeType(villager.method_5667(), household);
        // The household counts only if it is a completed home; otherwise the community refuge is
        // tried.
        class_2338 coveredOrigin = householdType != null ? household
                : villages.communityNightRefuge(villager.method_5667());
        if (coveredOrigin != null) {
            Blueprint.Type coveredType = villages.completedHomeType(
                    villager.method_5667(), coveredOrigin);
            class_2338 covered = completedHomeLanding(coveredOrigin);
            // Both a home type and a landing cell are needed before the refuge counts as covered.
            if (coveredType != null && covered != null) {
                nightRestCovered = true;
                nightRestCoveredOrigin = coveredOrigin.method_10062();
                nightRestCoveredType = coveredType;
                return covered;
            }
        }
        // The search radius of 96 blocks is passed squared, 9216.
        class_2338 communityPerimeterOrigin = villages.nearestCompletedHome(
                villager.method_5667(), villager.method_24515(), 96.0 * 96.0);
        class_2338 communityPerimeter = communityPerimeterOrigin == null
                ? null : completedHomeLanding(communityPerimeterOrigin);
        if (communityPerimeter != null) return communityPerimeter;
        class_2338 home = memoryBank.recallLocation("home");
        if (home != null) {
            // With a completed household its landing replaces the remembered home; otherwise a dry
            // surface within 24 blocks of that home is used.
            class_2338 resolved = householdType != null ? completedHomeLanding(household)
                    : SurvivalReflexes.nearestBufferedSurfaceDryLandingNear(
                            villager.method_37908(), home, 24);
            // A null result returns null here without falling back to the village centre.
            if (resolved != null && householdType == null && !resolved.equals(home)) {
                memoryBank.rememberLocation("home", resolved,
                        villager.method_37908(), "firsthand", 1f);
            }
            return resolved;
        }
        // No home at all: gather at the village centre instead of resting out in the open.
        if (villages.hasVillage(villager.method_5667())) {
            class_2338 center = villages.getVillageCenter(villager.method_5667());
            if (center != null) {
                class_2338 surface = SurvivalReflexes.nearestBufferedSurfaceDryLandingNear(
                        villager.method_37908(), center, 24);
                if (surface == null) return null;
                // Once this is stored, later nights take the remembered-home branch above instead
                // of this one.
                memoryBank.rememberLocation("home", surface,
                        villager.method_37908(), "firsthand", 1f);
                Diagnostics.get().event("NIGHT_SHELTER", villager,
                        "bedless; gathering at the village heart to sleep instead of out in the open");
                return surface;
            }
        }
        return null;
    }

    /** True when the feet are inside the covered refuge's completed home
     * and cannot see the sky. */
    private boolean insideCoveredNightRest() {
        // All three covered fields must have been set by nightRestAnchor during the current call.
        if (nightRestCovered && nightRestCoveredOrigin != null
                && nightRestCoveredType != null && villager.method_37908() != null) {
            class_2338 feet = villager.method_24515();
            return SurvivalReflexes.insideCompletedHome(nightRestCoveredType,
                            nightRestCoveredOrigin, feet)
                    && !villager.method_37908().method_8311(feet);
        }
        return false;
    }

    /** Walks to a bed or a night rest anchor, lies down there, and restores
     * rest, comfort and stress while sleeping. */
    private float executeSleep() {
        // Returns 0.5 only when the villager is rested above 0.90 by day, outside its sleep
        // schedule and not forced to ground sleep; otherwise it returns 0. Setting the counter to
        // 101 while in a real bed means the decrement below leaves 100 and skips the rescan.
        if (asleepInRealBed()) {
            Optional<class_2338> sleepingAt = villager.method_18398();
            if (sleepingAt.isPresent()) {
                class_2338 occupied = canonicalBedFoot(sleepingAt.get());
                // A different occupied bed invalidates the cached approach cell, which belonged to
                // the old bed.
                if (!Objects.equals(occupied, sleepBed)) {
                    sleepBedApproach = null;
                }
                sleepBed = occupied;
            }
            sleepBedCheck = 101;
        }
        if (--sleepBedCheck <= 0) {
            sleepBedCheck = 100;
            class_2338 matched = findNearestBed(64);
            if (!Objects.equals(matched, sleepBed)) sleepBedApproach = null;
            sleepBed = matched; // null = bedless, gather instead of lying on the grass
        }
        // Periodically re-check the chosen bed while still awake.
        if (!villager.method_6113() && sleepBed != null && sleepContestCheck-- <= 0) {
            sleepContestCheck = 100;
            class_2338 nearest = findNearestBed(64);
            if (!Objects.equals(nearest, sleepBed)) {
                sleepBedApproach = null;
            }
            sleepBed = nearest;
            sleepBedCheck = 100;
        }
        // nightRestAnchor sets these again only on the bedless path, so with a bed they stay
        // false.
        nightRestCovered = false;
        nightRestCoveredOrigin = null;
        nightRestCoveredType = null;
        // This must run before nightRestCovered is read on the next lines, because nightRestAnchor
        // sets it.
        class_2338 rest = sleepBed != null
                ? (sleepBedApproach != null ? sleepBedApproach : sleepApproachTarget(sleepBed))
                : nightRestAnchor();
        // Wounded means the ratio is 0.60 or below, for example 12 of 20.
        boolean woundedOpenNightRest = !nightRestCovered
                && villager.method_6032() / villager.method_6063() <= 0.60f;
        double settleRadius = sleepBed != null ? 2.0
                : (nightRestCovered ? 4.0 : openNightRestApproachRadius(woundedOpenNightRest));
        long now = villager.method_37908() != null ? villager.method_37908().method_8510() : 0L;
        // A target more than 64 blocks away horizontally is not walked to; the villager rests in
        // place.
        boolean reachable = rest != null
                && !outsideHorizontalRadius(rest, villager.method_24515(), 64);
        boolean settling = now < sleepSettleUntil;
        boolean bedAlreadyReachable = sleepBed != null && bedWithinPhysicalReach(sleepBed);
        // The final term stands outside the && chain: a bed in physical reach counts as reached
        // whatever the radius checks say.
        boolean reachedRest = rest != null && villager.method_24515().method_19771(rest, settleRadius)
                && (!nightRestCovered || insideCoveredNightRest())
                && (sleepBed != null || nightRestCovered
                        || openNightRestBufferedHere())
                || bedAlreadyReachable;
        // Walk toward the rest target; sixty ticks without progress give it up.
        if (!settling && reachable && !reachedRest) {
            if (groundSleeping) riseFromGroundSleep();
            if (!rest.equals(sleepReachTarget)) {
                sleepReachTarget = rest;
                sleepReachBestDist = Double.MAX_VALUE;
                sleepReachStuck = 0;
            }
            // The distance is measured to the block's horizontal centre at its floor height.
            double restDist = villager.method_5649(rest.method_10263() + 0.5, rest.method_10264(),
                    rest.method_10260() + 0.5);
            if (sleepMadeProgress(restDist, sleepReachBestDist)) {
                sleepReachBestDist = restDist;
                sleepReachStuck = 0;
            } else {
                sleepReachStuck++;
            }
            if (sleepReachStuck < 60) {
                boolean sleepRouteRefreshReady = villager.method_5942().method_6357()
                        ? sleepRouteRetryReady(sleepReachStuck)
                        : activeSleepRouteRetryReady(sleepReachStuck,
                                fixedPathRefreshReady(40));
                if (sleepRouteRefreshReady) {
                    if (sleepBed != null) {
                        // If re-planning picks a different approach cell, progress tracking
                        // restarts against it.
                        class_2338 exactApproach = startReachableSleepPath(sleepBed, 0.5);
                        if (exactApproach != null) {
                            sleepBedApproach = exactApproach;
                            if (!exactApproach.equals(rest)) {
                                rest = exactApproach;
                                sleepReachTarget = exactApproach;
                                sleepReachBestDist = Double.MAX_VALUE;
                                sleepReachStuck = 0;
                            }
                        }
                    } else if (!startBufferedRestPathToward(rest, 1, 0.5)
                            && !nightRestCovered
                            && !startReachableOpenRestPerimeterPath(rest,
                                    (int) Math.floor(settleRadius), 0.5)) {
                        sleepReachStuck = 60;
                    }
                }
                // Still walking: the torch check runs at most every 10 ticks.
                if (sleepReachStuck < 60) {
                    if (villager.field_6012 % 10 == 0) lightWhereIStand();
                    return 0.0F;
                }
                // The bed is quarantined for 2400 ticks, the villager falls back to a bedless
                // anchor, and re-planning pauses for 200 ticks.
                if (sleepBed != null) {
                    unreachableBeds.put(sleepBed.method_10063(), now + 2400L);
                    sleepBed = null;
                    sleepBedApproach = null;
                    rest = nightRestAnchor();
                }
                sleepReachTarget = null;
                sleepReachBestDist = Double.MAX_VALUE;
                sleepReachStuck = 0;
                sleepSettleUntil = now + 200L;
            }
            // Reached when the stall count hit 60 through the increment on this call; the same
            // give-up applies.
            if (sleepBed != null) {
                unreachableBeds.put(sleepBed.method_10063(), now + 2400L);
                sleepBed = null;
                sleepBedApproach = null;
                rest = nightRestAnchor();
            }
            sleepReachTarget = null;
            sleepReachBestDist = Double.MAX_VALUE;
            sleepReachStuck = 0;
            // Re-plan cooldown after a failed walk.
            sleepSettleUntil = now + 200L;
        } else if (!settling) {
            sleepReachTarget = null;
            sleepReachBestDist = Double.MAX_VALUE;
            sleepReachStuck = 0;
        }
        villager.method_5942().method_6340(); // arrived or cooling down: no walk left running
        // This means within 3 blocks of the bed, not lying in it.
        boolean inBed = sleepBed != null && villager.method_24515().method_19771(sleepBed, 3.0);
        boolean bedTaken = sleepBed != null && bedTakenByOther(perception.getCachedNearbyVillagers(), sleepBed);
        boolean daytime = villager.method_37908() != null && villager.method_37908().method_8530();
        if (inBed && !bedTaken && !daytime && !villager.method_6113()) {
            if (groundSleeping) riseFromGroundSleep(); // stand BEFORE startSleeping
            // Exceptions from the sleep call are swallowed; success is judged by the state read
            // afterwards.
            try { villager.method_18403(sleepBed); } catch (Exception ignored) { }
            boolean sleepAccepted = villager.method_6113();
            if (sleepAccepted) rememberHouseholdFromBed(sleepBed);
            // Logged once per distinct rejected bed.
            if (!sleepAccepted && !sleepBed.equals(rejectedSleepTarget)) {
                rejectedSleepTarget = sleepBed.method_10062();
                Diagnostics.get().event("SLEEP_REJECTED", villager,
                        "vanilla rejected bed target " + sleepBed.method_23854());
            }
            if (sleepAccepted) Diagnostics.get().event("SLEEP_LIEDOWN", villager,
                    "isDay=" + (villager.method_37908() != null && villager.method_37908().method_8530())
                            + " at " + villager.method_24515().method_23854());
            if (sleepAccepted) {
                anchorStill();
            }
        } else if (!inBed || bedTaken || daytime) {
            // No bed to lie in (bedless, bed occupied, or daytime): rest in place.
            intentionalStillness = true;
            long restNow = villager.method_37908().method_8510();
            // A gap of more than 5 ticks since the last rest call starts a new settle and resets
            // the settled count.
            boolean freshSettle = (restNow - lastRestTick) > 5;
            lastRestTick = restNow;
            if (freshSettle) {
                settledTicks = 0;
                lightWhereIStand();
            } else {
                settledTicks++;
            }
            // Also re-anchored whenever navigation is in the state that selects the active-route
            // retry above.
            if (freshSettle || !villager.method_5942().method_6357()) {
                anchorStill();
                // Look ahead along the current heading instead of up at the sky.
                if (!isAsleepForBehavior()) {
                    // The look point is 4 blocks along the heading; at yaw 0 it is 4 blocks toward
                    // +z.
                    double rad = Math.toRadians(villager.method_36454());
                    villager.method_5988().method_20248(
                            villager.method_23317() - Math.sin(rad) * 4.0,
                            villager.method_23320(), villager.method_23321() + Math.cos(rad) * 4.0);
                }
            }
            // Lie down on the ground only after settling at a safe rest anchor at night.
            boolean atRestAnchor = rest != null && sleepBed == null
                    && villager.method_24515().method_19771(rest, nightRestCovered
                            ? 6.0 : openNightRestPoseRadius(woundedOpenNightRest))
                    && (!nightRestCovered || insideCoveredNightRest())
                    && (nightRestCovered || openNightRestBufferedHere());
            // Ground sleep also needs night, the rest anchor, more than 100 settled ticks and a
            // safe spot.
            boolean wantGroundSleep = forceGroundSleep
                    || (!daytime && atRestAnchor && settledTicks > 100
                            && groundSleepSafeHere());
            boolean hasSleepingPose = villager.method_18376() == class_4050.field_18078;
            if (shouldApplyGroundSleepPose(wantGroundSleep, groundSleeping, hasSleepingPose, settledTicks)) {
                boolean startingGroundRest = !groundSleeping;
                villager.method_18380(class_4050.field_18078);
                groundSleeping = true;
                groundSleepStirTicks = 0;
                if (startingGroundRest) Diagnostics.get().event("GROUND_SETTLE", villager,
                        "bedless lie-down at anchor " + villager.method_24515().method_23854());
            } else if (groundSleeping && !forceGroundSleep) {
                if (daytime) {
                    riseFromGroundSleep(); // get up at dawn
                } else {
                    // Any of these conditions counts as a bad tick: in water, unsafe, outside the
                    // covered home, or beyond the wake radius.
                    boolean sustainedBad = villager.method_5799()
                            || !groundSleepSafeHere()
                            || (nightRestCovered && !insideCoveredNightRest())
                            || (rest != null && !villager.method_24515().method_19771(rest,
                            openNightRestWakeRadius(woundedOpenNightRest)));
                    if (sustainedBad) {
                        groundSleepStirTicks++;
                    } else {
                        groundSleepStirTicks = 0;
                    }
                    // Only a sustained bad spot wakes her, not a single bad tick.
                    if (groundSleepStirTicks > 40) riseFromGroundSleep();
                }
            }
            // Emits one ambient particle every 40 ticks.
            if (villager.method_37908() instanceof class_3218 sw && villager.field_6012 % 40 == 0) {
                PresentationBudget.emitParticle(sw,
                        villager.method_24515(), class_2398.field_11204,
                        PresentationBudget.Priority.AMBIENT,
                        villager.method_23317(), villager.method_23320() + 0.3, villager.method_23321(), 1, 0.05,0.05,0.05, 0.0);
            }
        }

        // Rest and comfort recover faster in a bed than resting in place.
        needSystem.satisfy(NeedType.REST, inBed ? 0.001F : 0.0007F);
        needSystem.satisfy(NeedType.COMFORT, inBed ? 0.002F : 0.001F);
        psychologySystem.relieveStress(0.003F);
        psychologySystem.receiveTherapy(0.010F);

        // Forced ground sleep never signals waking.
        if (forceGroundSleep) return 0.0F;
        boolean stillDark = villager.method_37908() != null && !villager.method_37908().method_8530();
        if (stillDark || (schedule != null && schedule.shouldSleep())) return 0.0F;
        // Reached only by day outside the sleep schedule.
        if (needSystem.getSatisfaction(NeedType.REST) > 0.90F) {
            // Rested after dark: wake and stand up before the next decision runs.
            if (isAsleepForBehavior()) {
                if (villager.method_6113()) villager.method_18400();
                riseFromGroundSleep();
            }
            return 0.5F;
        }
        return 0.0F;
    }

    /**
     * Steps one cell against the facing from the foot. A null argument returns bedFoot unchanged,
     * which may itself be null.
     */
    static class_2338 sleepApproachForBed(class_2338 bedFoot, class_2350 facing) {
        return bedFoot == null || facing == null ? bedFoot : bedFoot.method_10093(facing.method_10153());
    }

    /**
     * Order: the foot aisle, both sides of the foot, both sides of the head, beyond the head, then
     * the diagonal aisle cells. Order only breaks ties on path length.
     */
    static List<class_2338> sleepApproachCandidates(class_2338 bedFoot, class_2350 facing) {
        if (bedFoot == null || facing == null) return List.of();
        class_2338 head = bedFoot.method_10093(facing);
        class_2350 left = facing.method_10160();
        class_2350 right = facing.method_10170();
        class_2338 footAisle = bedFoot.method_10093(facing.method_10153());
        class_2338 headAisle = head.method_10093(facing);
        return List.of(
                footAisle,
                bedFoot.method_10093(left), bedFoot.method_10093(right),
                head.method_10093(left), head.method_10093(right),
                headAisle,
                footAisle.method_10093(left), footAisle.method_10093(right),
                headAisle.method_10093(left), headAisle.method_10093(right));
    }

    /** Paths to the shortest safely reachable cell beside the bed rather than
     * onto the bed itself, and returns that cell. */
    private class_2338 startReachableSleepPath(class_2338 bed, double speed) {
        // After normalisation, the block must be a bed whose part is field_12557; anything else
        // returns null.
        if (bed == null || villager.method_37908() == null) return null;
        class_2338 foot = canonicalBedFoot(bed);
        class_2680 state = villager.method_37908().method_8320(foot);
        if (!(state.method_26204() instanceof class_2244)
                || state.method_11654(class_2244.field_9967) != class_2742.field_12557) return null;
        class_2350 facing = state.method_11654(class_2741.field_12481);
        class_11 best = null;
        class_2338 bestTarget = null;
        int bestLength = Integer.MAX_VALUE;
        for (class_2338 candidate : sleepApproachCandidates(foot, facing)) {
            // A candidate qualifies only if its path is safe and ends exactly on it. The shortest
            // wins, and strict < keeps the earlier candidate on ties.
            class_11 path = villager.method_5942().method_6348(candidate, 0);
            if (!RouteSafety.isSafeReachable(villager.method_37908(), path)) continue;
            class_2338 endpoint = path.method_40(
                    path.method_38() - 1).method_22879();
            if (endpoint.equals(candidate) && path.method_38() < bestLength) {
                best = path;
                bestTarget = candidate;
                bestLength = path.method_38();
            }
        }
        // When no candidate qualifies, navigation is stopped so no stale walk keeps running.
        if (best == null) {
            villager.method_5942().method_6340();
            return null;
        }
        villager.method_5942().method_6334(best, speed);
        return bestTarget;
    }

    /** Observation-only reachability twin of startReachableSleepPath(). */
    private boolean bedHasSafeReachableApproach(class_2338 bed) {
        if (bed == null || villager.method_37908() == null) return false;
        class_2338 foot = canonicalBedFoot(bed);
        class_2680 state = villager.method_37908().method_8320(foot);
        if (!(state.method_26204() instanceof class_2244)
                || state.method_11654(class_2244.field_9967) != class_2742.field_12557) return false;
        class_2350 facing = state.method_11654(class_2741.field_12481);
        // Same rules, but it starts no path and returns on the first qualifying candidate, not the
        // shortest.
        for (class_2338 candidate : sleepApproachCandidates(foot, facing)) {
            class_11 path = villager.method_5942().method_6348(candidate, 0);
            if (RouteSafety.isSafeReachable(villager.method_37908(), path)
                    && path.method_38() != 0
                    && path.method_40(path.method_38() - 1)
                            .method_22879().equals(candidate)) return true;
        }
        return false;
    }

    /** The bed counts as reachable only when in range and it is the first thing the ray hits. */
    static boolean bedAlreadyWithinPhysicalReach(boolean withinVanillaRange,
                                                 boolean bedIsFirstCollider) {
        return withinVanillaRange && bedIsFirstCollider;
    }

    private boolean bedWithinPhysicalReach(class_2338 bed) {
        if (bed == null || villager.method_37908() == null) return false;
        // The 3.0 limit matches the in-bed distance used in executeSleep.
        boolean withinRange = villager.method_24515().method_19771(bed, 3.0);
        if (!withinRange) return false;
        class_3965 hit = villager.method_37908().method_17742(
                new class_3959(
                        villager.method_33571(),
                        class_243.method_24955(bed).method_1031(0.0, 0.3, 0.0),
                        class_3959.class_3960.field_17558,
                        class_3959.class_242.field_1348, villager));
        // A hit on either half of the same bed counts, because both positions go through
        // canonicalBedFoot.
        boolean bedFirst = hit.method_17783()
                == class_239.class_240.field_1332
                && canonicalBedFoot(hit.method_17777()).equals(canonicalBedFoot(bed));
        return bedAlreadyWithinPhysicalReach(withinRange, bedFirst);
    }
}
