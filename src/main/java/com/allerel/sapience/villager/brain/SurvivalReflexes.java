package com.allerel.sapience.villager.brain;

import com.allerel.sapience.villager.building.Blueprint;
import com.allerel.sapience.villager.combat.CombatSystem;
import com.allerel.sapience.villager.diagnostics.Diagnostics;
import com.allerel.sapience.villager.memory.MemoryBank;
import com.allerel.sapience.villager.perception.PerceptionSystem;
import com.allerel.sapience.villager.psychology.PsychologySystem;
import com.allerel.sapience.villager.spatial.RouteSafety;
import com.allerel.sapience.villager.village.VillageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import net.minecraft.class_11;
import net.minecraft.class_1268;
import net.minecraft.class_1309;
import net.minecraft.class_1588;
import net.minecraft.class_1646;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2323;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_2756;
import net.minecraft.class_2769;
import net.minecraft.class_2902;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3486;
import net.minecraft.class_3532;

/**
 * Survival reflexes: fall recovery, drowning, fire, contact hazards, suffocation, doors
 * and void rescue.
 *
 * Held by {@link VillagerBrain}; accesses the shared subsystems through a back-reference.
 */
final class SurvivalReflexes {

    /**
     * Tolerance for comparing squared flee-step distances: two scores within 1e-6 count as equal,
     * and the candidate with the smaller block key then wins, which keeps step choice
     * deterministic.
     */
    private static final double FLEE_STEP_SCORE_EPSILON = 1e-6;

    /**
     * Owner whose villager and subsystems are copied into the final fields below; the copies are
     * taken once in the constructor and never refreshed.
     */
    private final VillagerBrain brain;

    private final class_1646 villager;

    private final CombatSystem combatSystem;

    private final PsychologySystem psychologySystem;

    private final MemoryBank memoryBank;

    private final PerceptionSystem perception;

    /**
     * Water state: waterTicks counts consecutive avoidDrowning calls spent in a water cell and is
     * zeroed on the first dry call; waterEscapeGrace counts down dry calls after an exit, and
     * during it re-entering the pocket at lastWaterExit raises waterLoopCount.
     */
    private int waterTicks;
    private int waterEscapeGrace;
    private int waterLoopCount;
    private class_2338 lastWaterExit;
    /**
     * Last cell where the villager made at least two blocks of Manhattan headway; waterStuckTicks
     * counts escape-mode calls since then, and both are wiped by clearWaterStallReceipt.
     */
    private class_2338 waterProgressMark;
    private int waterStuckTicks;
    /**
     * Absolute world time ending the post-rescue inland walk toward waterRetreatTarget;
     * Long.MIN_VALUE means no walk is pending.
     */
    private long waterRetreatUntil = Long.MIN_VALUE;
    private class_2338 waterRetreatTarget;
    /**
     * How many times a watched long rescue teleport has been put off; capped through
     * shouldDeferWatchedWaterRescue at 20 and zeroed after a rescue or a stall reset.
     */
    private int watchedWaterRescueDeferrals;
    /**
     * Fire state: fireTicks counts calls with any fire and paces stress, groundedFireSmotherTicks
     * counts qualifying grounded ticks up to OPEN_GROUND_FIRE_SMOTHER_TICKS, and the fireEscape
     * fields hold one checked escape route with its timers and progress baseline.
     */
    private int fireTicks;
    private int groundedFireSmotherTicks;
    private class_2338 fireEscapeTarget;
    private class_11 fireEscapePath;
    private int fireEscapeRevalidateTicks;
    private int fireEscapeRepathCooldown;
    private int fireEscapeNoRouteTicks;
    private int fireEscapeNoProgressTicks;
    private double fireEscapeBestHorizontalDistSq = Double.MAX_VALUE;
    private int fireEscapeBestPathNode = -1;
    /**
     * Set only when the fire escape turned sprint on, so fire code turns sprint off only if it was
     * the one that set it.
     */
    private boolean fireOwnsSprint;
    /**
     * Door lease: the door this villager opened, when it opened, whether it opened for an urgent
     * shelter or flee intent, and that intent's route target; a non-null openedDoor blocks opening
     * any other door.
     */
    private class_2338 openedDoor;
    private long openedDoorAt = Long.MIN_VALUE;
    private boolean openedDoorForUrgentShelter;
    private class_2338 openedDoorRouteTarget;
    /**
     * Result of nearestDryLand(16) reused by cachedDryLand16 for eight further calls, a null
     * result included.
     */
    private class_2338 cachedDryLand;
    private int dryLandTtl;
    /**
     * Contact state: the last touched hazard cell and the time until which touching it again
     * counts as a repeat, the retreat target and its deadline, consecutive touching calls, and the
     * best horizontal distance and stall count used to spot a stalled escape.
     */
    private class_2338 contactHazard;
    private class_2338 contactRetreatTarget;
    private long contactRetreatUntil = Long.MIN_VALUE;
    private long contactHazardMemoryUntil = Long.MIN_VALUE;
    private int contactHazardTicks;
    private double contactBestHorizontalDistSq = Double.MAX_VALUE;
    private int contactNoProgressTicks;
    private boolean contactGoalAbandoned;
    /**
     * Cleared at the start of every avoidContactHazards call, so it reports only the latest call.
     */
    private boolean contactResponseMovementOwnedThisTick;
    private int suffocationTicks;
    /**
     * Fall state: the impact cell, the chosen retreat target, the deadline of the recovery window,
     * and a receipt of the exact path object and endpoint the fall response installed.
     */
    private class_2338 fallImpact;
    private class_2338 fallRetreatTarget;
    private class_11 fallRetreatPath;
    private class_2338 fallRetreatPathTarget;
    private long fallRetreatUntil = Long.MIN_VALUE;

    /**
     * More than this many consecutive water ticks forces the rescue even while the villager is
     * still making headway.
     */
    private static final int WATER_TRAP_RESCUE = 200;
    /**
     * Ticks of plain wading after which escape mode starts without submersion or a perched water
     * cell.
     */
    private static final int WADE_TOLERANCE = 120;
    /**
     * Length of the inland walk after a rescue; 1200 ticks is one minute at 20 ticks per second.
     */
    private static final int WATER_RECOVERY_TICKS = 1200;
    /**
     * Passed to abandonStuckGoal after a successful water rescue.
     */
    private static final long WATER_JOB_AVOID_TICKS = 12000L;
    /**
     * Contact retreat window, window for spotting a repeated touch, and fall recovery window, all
     * in ticks.
     */
    private static final int CONTACT_RETREAT_TICKS = 80;
    private static final int CONTACT_MEMORY_TICKS = 400;
    private static final int FALL_RETREAT_TICKS = 200;
    /**
     * Grounded dry ticks needed to put out a carried flame; persisted progress is clamped one
     * below this value.
     */
    static final int OPEN_GROUND_FIRE_SMOTHER_TICKS = 10;
    /**
     * Fire escape pacing: full route re-proof every 4 ticks, an 8-tick wait before searching again
     * after a failure, 20 ticks without progress count as a stall, and at most 20 candidate paths
     * are built per search.
     */
    private static final int FIRE_ESCAPE_REVALIDATE_TICKS = 4;
    private static final int FIRE_ESCAPE_REPATH_COOLDOWN = 8;
    private static final int FIRE_ESCAPE_STALL_TICKS = 20;
    private static final int FIRE_ESCAPE_PATH_PROBES = 20;
    /**
     * Radius around the door cell within which a hostile is weighed as a threat to the door.
     */
    private static final double COMPROMISED_DOOR_RADIUS = 6.0;
    /**
     * Lease for an urgent door held open during a screened ranged crossing, and how long such a
     * crossing may last before an uncrossed urgent entry counts as failed.
     */
    static final int SCREENED_RANGED_CROSSING_TICKS = 40;
    /**
     * Ring radius around the villager searched for a closed door on its route when none lies
     * directly ahead.
     */
    static final int PROVEN_ROUTE_DOOR_SEARCH_RADIUS = 3;

    /**
     * The brain must have its villager and subsystems assigned before this runs, since they are
     * copied into final fields here.
     */
    SurvivalReflexes(VillagerBrain brain) {
        this.brain = brain;
        this.villager = brain.villager;
        this.combatSystem = brain.combatSystem;
        this.psychologySystem = brain.psychologySystem;
        this.memoryBank = brain.memoryBank;
        this.perception = brain.perception;
    }

    // FALLING CONTINUITY

    /** Only a fall that dealt at least one point of damage starts a fall recovery. */
    static boolean shouldRecoverFromFall(String sourceId, float damageAmount) {
        // Constant-first equals makes a null source id yield false; a 0.5 fall hit, for example,
        // starts nothing.
        return "fall".equals(sourceId) && damageAmount >= 1.0F;
    }

    /**
     * Inclusive at the deadline: with retreatUntil 1200 the window is still open at now 1200 and
     * closed at 1201. Long.MIN_VALUE closes it for any world time.
     */
    static boolean fallRetreatActive(long now, long retreatUntil) {
        return now <= retreatUntil;
    }

    /**
     * True only while the fall window is open and the target is an upward exit; for bodyY 60 a
     * target at 62 qualifies and one at 61 does not. A null target never needs a route.
     */
    static boolean fallRecoveryNeedsUrgentRoute(long now, long retreatUntil, int bodyY,
            Integer targetY) {
        return targetY != null
                && fallRetreatActive(now, retreatUntil)
                // Only a target at least two blocks higher counts as an upward exit.
                && targetY >= bodyY + 2;
    }

    /**
     * All four conditions must hold; callers compute them so this rule can be checked without a
     * world.
     */
    static boolean installedFallRouteOwnsMovement(
            boolean navigationActive,
            boolean activePathIsInstalledRoute,
            boolean activeRouteStillClears,
            boolean activeTargetStillMatches) {
        return navigationActive
                && activePathIsInstalledRoute
                && activeRouteStillClears
                && activeTargetStillMatches;
    }

    /**
     * Starts fall recovery after a damaging landing on the server: records the impact, picks an
     * exit rim at least two blocks higher within ten rings or else a buffered surface landing,
     * opens a 200-tick window, then either turns a live fight into fleeing or drops the route that
     * led over the drop. It ends by running avoidRepeatedFall once so steering begins on the same
     * tick.
     */
    void onDamagingFall() {
        if (!(villager.method_37908() instanceof class_3218 world)) {
            return;
        }
        long now = world.method_8510();
        fallImpact = villager.method_24515().method_10062();
        // Any receipt from an earlier fall is dropped first, so a stale path can never be reported
        // as the new retreat.
        clearFallRetreatRouteReceipt();
        fallRetreatTarget = nearestHigherSurfaceDryLandingNear(world, fallImpact, 10, 2);
        if (fallRetreatTarget == null) {
            fallRetreatTarget = nearestBufferedSurfaceDryLandingNear(world, fallImpact, 10);
        }
        fallRetreatUntil = now + FALL_RETREAT_TICKS;
        // Only a current target that is alive and not removed turns the fall into a flee;
        // otherwise the brain is told to abandon the unsafe route.
        class_1309 combatThreat = combatSystem.isInCombat() ? combatSystem.getCurrentTarget() : null;
        if (combatThreat != null && combatThreat.method_5805() && !combatThreat.method_31481()) {
            combatSystem.exitCombat();
            brain.breakAndFlee(combatThreat);
        } else {
            brain.abandonUnsafeRouteAfterDamagingFall();
        }
        Diagnostics.get().event("FALL_RECOVERY", villager,
                "damaging landing at " + fallImpact.method_23854()
                        + (fallRetreatTarget == null ? "; carving a way out"
                        : " -> " + fallRetreatTarget.method_23854()));
        avoidRepeatedFall();
    }

    /** The fall retreat target while it still requires an upward route, otherwise null. */
    class_2338 urgentFallRouteTarget() {
        long now = villager.method_37908().method_8510();
        return fallRecoveryNeedsUrgentRoute(now, fallRetreatUntil, villager.method_31478(),
                fallRetreatTarget == null ? null : Integer.valueOf(fallRetreatTarget.method_10264()))
                ? fallRetreatTarget : null;
    }

    /**
     * Ownership needs a receipt and a running, non-empty path that is the very object recorded,
     * still passes RouteSafety.isSafeReachable, reports the receipt's target, and whose last node
     * lies within two blocks (squared distance 4) of it. Any mismatch returns false so other
     * reflexes may steer.
     */
    boolean fallResponseOwnsMovement() {
        if (!(villager.method_37908() instanceof class_3218 world)
                || fallRetreatPath == null || fallRetreatPathTarget == null) {
            return false;
        }
        class_11 active = villager.method_5942().method_6345();
        boolean navigationActive = active != null
                && !villager.method_5942().method_6357()
                && active.method_38() > 0;
        boolean sameRoute = active == fallRetreatPath;
        boolean routeStillClears = navigationActive && RouteSafety.isSafeReachable(world, active);
        boolean targetStillMatches = navigationActive
                && fallRetreatPathTarget.equals(active.method_48())
                && active.method_40(active.method_38() - 1)
                        .method_22879().method_10262(fallRetreatPathTarget) <= 4.0;
        return installedFallRouteOwnsMovement(
                navigationActive,
                sameRoute,
                routeStillClears,
                targetStillMatches);
    }

    /** Exact active-route predicate for one known fall-recovery destination. */
    boolean fallRetreatOwnsCurrentNavigation() {
        // Unlike fallResponseOwnsMovement, this checks only identity with the recorded path and
        // that navigation is not idle; it does not re-prove safety or the endpoint.
        return (fallRetreatPath != null) && (fallRetreatPath == villager.method_5942().method_6345())
                && !villager.method_5942().method_6357();
    }

    /**
     * Records which path the fall response owns. The request is accepted when navigation is
     * running and the active path is the same object or one the requested path's method_41
     * accepts; any other case clears the receipt so no route is claimed by mistake.
     */
    private void installFallRetreatRouteReceipt(
            class_11 requested,
            class_2338 requestedTarget) {
        class_11 active = villager.method_5942().method_6345();
        if (requested == null
                || requestedTarget == null
                || active == null
                || (active != requested && !requested.method_41(active))
                || villager.method_5942().method_6357()) {
            clearFallRetreatRouteReceipt();
            return;
        }
        // The stored endpoint is the active path's own target, accepted only when it lies
        // within two blocks of the requested target.
        class_2338 actualTarget = active.method_48();
        // Example: a requested target (10,64,10) and a path ending at (11,64,11) differ by squared
        // distance 2 and are accepted; (12,64,10) gives 4 and is still accepted; (13,64,10) gives
        // 9 and clears the receipt.
        if (actualTarget == null || actualTarget.method_10262(requestedTarget) > 4.0) {
            clearFallRetreatRouteReceipt();
            return;
        }
        fallRetreatPath = active;
        fallRetreatPathTarget = actualTarget.method_10062();
    }

    private void clearFallRetreatRouteReceipt() {
        fallRetreatPath = null;
        fallRetreatPathTarget = null;
    }

    /**
     * Per-tick step of fall recovery. Returns true while it keeps charge this tick, and false once
     * the window has expired, when it yields to combat, recent threat, water, fire, fluid in the
     * body cell or a contact hazard, or when the villager reaches a safe target. A yield keeps the
     * window and target, so recovery resumes after the other emergency.
     */
    boolean avoidRepeatedFall() {
        long now = villager.method_37908().method_8510();
        // An expired window clears everything, so later calls are cheap until the next damaging
        // fall.
        if (!fallRetreatActive(now, fallRetreatUntil)) {
            fallImpact = null;
            fallRetreatTarget = null;
            clearFallRetreatRouteReceipt();
            return false;
        }
        if (!(villager.method_37908() instanceof class_3218 world)) {
            return false;
        }
        class_2338 here = villager.method_24515();
        class_2680 bodyState = world.method_8320(here);
        // These states belong to other reflexes; returning false leaves movement to them without
        // ending the recovery.
        if (combatSystem.isInCombat()
                || brain.isUnderRecentThreat()
                || villager.method_5799()
                || villager.method_5809()
                || !bodyState.method_26227().method_15769()
                || touchingContactHazard(world) != null) {
            return false;
        }
        // Re-pick the retreat target around the impact when the old one is no longer safe.
        class_2338 anchor = fallImpact != null ? fallImpact : here;
        if (fallRetreatTarget == null
                || !isStandableDryLanding(world, fallRetreatTarget)
                || RouteSafety.bordersDamagingDrop(world, fallRetreatTarget)) {
            fallRetreatTarget = nearestHigherSurfaceDryLandingNear(
                    world, anchor, 10, 2);
            if (fallRetreatTarget == null) {
                // No higher rim: fall back to any buffered surface landing nearby.
                fallRetreatTarget = nearestBufferedSurfaceDryLandingNear(
                        world, anchor, 10);
            }
        }
        // Arrival means within 1.5 blocks of the target on a cell that does not itself border a
        // damaging drop; standing on a rim cell beside the drop keeps the retreat going.
        if (fallRetreatTarget != null
                && here.method_19771(fallRetreatTarget, 1.5)
                && !RouteSafety.bordersDamagingDrop(world, here)) {
            // Arrived at a safe target: end the retreat and drop its route.
            fallRetreatUntil = Long.MIN_VALUE;
            fallImpact = null;
            fallRetreatTarget = null;
            clearFallRetreatRouteReceipt();
            villager.method_5942().method_6340();
            return false;
        }
        // Re-path only when navigation is idle or every fifth tick, so an accepted route
        // keeps being followed between requests.
        if (fallRetreatTarget != null
                && (villager.method_5942().method_6357() || now % 5 == 0)) {
            class_11 path = villager.method_5942().method_6348(fallRetreatTarget, 1);
            if (RouteSafety.isSafeReachable(world, path)) {
                // A path refused by method_6334 leaves no receipt, yet the method still claims the
                // tick and looks at the target.
                if (!villager.method_5942().method_6334(path, 0.72D)) {
                    clearFallRetreatRouteReceipt();
                } else {
                    installFallRetreatRouteReceipt(path, fallRetreatTarget);
                }
                villager.method_5988().method_6230(
                        fallRetreatTarget.method_10263() + 0.5D, fallRetreatTarget.method_10264() + 0.5D,
                        fallRetreatTarget.method_10260() + 0.5D, 30.0F, 30.0F);
                return true;
            }
        }
        // Every sixth tick, try climbing out of the pit and adopt the resulting route.
        if (now % 6L == 0L) {
            class_11 before = villager.method_5942().method_6345();
            if (brain.climbOutOfPit()) {
                class_11 after = villager.method_5942().method_6345();
                if (after != null && after != before && !villager.method_5942().method_6357()
                        && after.method_38() > 0) {
                    class_2338 target = after.method_40(after.method_38() - 1).method_22879();
                    installFallRetreatRouteReceipt(after, target);
                }
            }
        }
        // Still claims the tick inside the window even when nothing was started, so ordinary goals
        // do not steer the villager during recovery.
        return true;
    }

    // DROWNING / SWIMMING

    void avoidDrowning() {
        long now = villager.method_37908().method_8510();
        boolean touchingWater = villager.method_5799();
        // A water cell at the feet counts even when method_5799 is false, which catches a body
        // perched on the water surface.
        boolean feetCellWater = villager.method_37908().method_8316(villager.method_24515())
                .method_15767(class_3486.field_15517);
        if (!shouldTrackWaterEscape(touchingWater, feetCellWater)) {
            // A short stay that ends in the same horizontal pocket where escape progress was
            // marked, for example by climbing straight up, is treated as an exit even under 40
            // ticks.
            boolean verticalPocketExit = waterTicks > 0
                    && waterProgressMark != null
                    && sameHorizontalWaterPocket(waterProgressMark, villager.method_24515());
            // Keep the stall receipt across a dry frame only while still within the
            // horizontal pocket being charged.
            boolean retainWaterStall = shouldRetainWaterStallAcrossDryFrame(
                    waterTicks,
                    waterEscapeGrace,
                    waterProgressMark,
                    lastWaterExit,
                    villager.method_24515());
            // Grace is set to 60 and decremented below on this same call, leaving 59 further dry
            // calls in which re-entry near lastWaterExit counts as a loop.
            if (waterTicks >= 40 || verticalPocketExit) {
                // Remember where the villager left the water so a quick re-entry into the
                // same pocket can be recognised as a loop.
                waterEscapeGrace = 60;
                lastWaterExit = villager.method_24515();
            }
            waterTicks = 0;
            // The stall receipt survives this dry frame only inside the pocket it was charged in;
            // otherwise a later re-entry starts its stall clock fresh.
            if (!retainWaterStall) {
                clearWaterStallReceipt();
            }
            if (waterEscapeGrace > 0) {
                waterEscapeGrace--;
            }
            // When grace runs out the loop count and stall receipt reset, so a re-entry after a
            // long dry spell is treated as a new swim.
            if (waterEscapeGrace <= 0) {
                waterLoopCount = 0;
                clearWaterStallReceipt();
            }
            if (shouldContinueWaterRetreat(now, waterRetreatUntil, waterRetreatTarget != null)) {
                // Keep walking inland until close to the retreat target.
                if (villager.method_24515().method_10262(waterRetreatTarget) > 6.25D) {
                    if (villager.method_5942().method_6357() || now % 5L == 0L) {
                        class_11 path = villager.method_5942().method_6348(waterRetreatTarget, 1);
                        if (RouteSafety.isSafeReachable(villager.method_37908(), path)) {
                            villager.method_5942().method_6334(path, 0.65D);
                        } else {
                            // No safe route: stop and retreat no further than here.
                            villager.method_5942().method_6340();
                            // Making the current cell the target means later calls find it within
                            // 2.5 blocks, ending the walk in place without clearing the window.
                            waterRetreatTarget = villager.method_24515();
                        }
                    }
                    villager.method_5988().method_6230(
                            waterRetreatTarget.method_10263() + 0.5D, waterRetreatTarget.method_10264() + 0.5D,
                            waterRetreatTarget.method_10260() + 0.5D, 30F, 30F);
                } else {
                    villager.method_5942().method_6340();
                }
            } else if (now >= waterRetreatUntil) {
                waterRetreatTarget = null;
            }
            return;
        }
        boolean samePlace = sameHorizontalWaterPocket(lastWaterExit, villager.method_24515());
        // Only the first wet call after an exit is examined, while waterTicks is still zero and
        // grace remains.
        if (waterTicks == 0 && waterEscapeGrace > 0) {
            if (samePlace) {
                // Trace: re-entering the same pocket raises the count to 1, then 2, where the
                // stuck goal is dropped, then 3, where the rescue is forced. The counters reset
                // even if that rescue defers or fails.
                waterLoopCount++;
                if (waterLoopCount >= 2) {
                    brain.abandonStuckGoal(); // stop the loop before the third crossing
                }
                if (shouldForceBobbingWaterRescue(true, waterLoopCount)) {
                    escapeWaterTrap(brain.isUnderRecentThreat());
                    waterLoopCount = 0;
                    waterEscapeGrace = 0;
                    return;
                }
            } else {
                // A genuinely different pocket is fresh progress, not a bobbing stuck loop.
                waterLoopCount = 0;
                waterEscapeGrace = 0;
                clearWaterStallReceipt();
            }
        }
        // waterTicks counts every wet call, including wading that never reaches escape mode.
        waterTicks++;
        // While submerged, keep at least a small upward velocity.
        if (villager.method_5869()) {
            // The vertical velocity floor of 0.09 applies only while submerged and leaves
            // horizontal motion as it was.
            villager.method_18800(
                    villager.method_18798().field_1352,
                    Math.max(villager.method_18798().field_1351, 0.09D),
                    villager.method_18798().field_1350);
        }
        boolean surfacePerchedWaterCell = !touchingWater && feetCellWater;
        // Escape mode starts at once when submerged or perched; plain wading gets nothing further
        // until its 121st wet tick.
        if (!shouldEnterWaterEscapeMode(
                villager.method_5869(),
                surfacePerchedWaterCell,
                waterTicks)) return;
        class_2338 here = villager.method_24515();
        // Headway moves the mark and resets the stall count; a villager circling within one block
        // of the mark adds to waterStuckTicks on every call.
        if (hasWaterEscapeHeadway(waterProgressMark, here)) {
            waterProgressMark = here;
            waterStuckTicks = 0;
        } else {
            waterStuckTicks++;
        }
        if (combatSystem.isInCombat()) {
            combatSystem.breakOffForWater();
        }
        // The shore target is recomputed only on one call in nine, so it can lag the villager's
        // movement by a few ticks.
        class_2338 land = cachedDryLand16();
        boolean acuteThreat = brain.isUnderRecentThreat();
        // Rescue when stuck more than 40 ticks (10 under recent threat) or wet more than 200
        // ticks; otherwise swim toward land if any is known.
        if (shouldForceWaterRescue(waterStuckTicks, waterTicks, acuteThreat)) {
            escapeWaterTrap(acuteThreat);
        } else if (land != null) {
            villager.method_5942().method_6337(
                    land.method_10263() + 0.5D, land.method_10264(),
                    land.method_10260() + 0.5D, 1.0D);
            // Nudge the velocity toward the shore in addition to navigation.
            class_243 toShore = new class_243(
                    land.method_10263() + 0.5 - villager.method_23317(),
                    0,
                    land.method_10260() + 0.5 - villager.method_23321());
            // The push adds 0.045 along the unit horizontal direction to the shore cell centre and
            // raises upward speed to at least 0.06; it is skipped when method_37268 of the offset
            // is 0.001 or less.
            if (toShore.method_37268() > 0.001D) {
                toShore = toShore.method_1029();
                class_243 vel = villager.method_18798();
                villager.method_18800(
                        vel.field_1352 + toShore.field_1352 * 0.045,
                        Math.max(vel.field_1351, 0.06D),
                        vel.field_1350 + toShore.field_1350 * 0.045);
                villager.method_5988().method_6230(
                        land.method_10263() + 0.5, land.method_10264() + 0.5,
                        land.method_10260() + 0.5, 30F, 30F);
            }
            // Jump every sixth tick to help climb out onto the shore.
            if (waterTicks % 6 == 0) villager.method_5993().method_6233();
        }
        // Adds 0.01 stress at every 20th wet tick while in escape mode.
        if (waterTicks % 20 == 0) psychologySystem.addStress(0.01f);
    }

    /**
     * Form without a threat: stuck 41 or wet 201 returns true, stuck 40 and wet 200 does not.
     */
    static boolean shouldForceWaterRescue(int waterStuckTicks, int waterTicks) {
        return shouldForceWaterRescue(waterStuckTicks, waterTicks, false);
    }

    /**
     * Example: 11 stuck ticks force the rescue under a threat but not without one.
     */
    static boolean shouldForceWaterRescue(
            int waterStuckTicks, int waterTicks, boolean acuteThreat) {
        // Under an acute threat a shorter stall is enough to force the rescue.
        return waterStuckTicks > (acuteThreat ? 10 : 40) || waterTicks > WATER_TRAP_RESCUE;
    }

    /**
     * Either signal alone makes the call a wet one in avoidDrowning.
     */
    static boolean shouldTrackWaterEscape(boolean submerged, boolean occupiesWaterCell) {
        return submerged || occupiesWaterCell;
    }

    /**
     * Decides whether a wet call goes on to progress tracking and escape steering.
     */
    static boolean shouldEnterWaterEscapeMode(
            boolean submerged, boolean surfacePerchedWaterCell, int waterTicks) {
        return submerged || surfacePerchedWaterCell || waterTicks > WADE_TOLERANCE;
    }

    /**
     * Headway is a Manhattan XZ distance of at least 2: from (0,0) to (1,1) counts, to (1,0) does
     * not. A null mark always counts, so the first escape-mode call sets the mark.
     */
    static boolean hasWaterEscapeHeadway(class_2338 previous, class_2338 current) {
        return previous == null
                || (Math.abs(current.method_10263() - previous.method_10263())
                + Math.abs(current.method_10260() - previous.method_10260())) >= 2;
    }

    /**
     * A small horizontal displacement inside the same pool still counts as the previous
     * exit, while crossing to another spot remains distinct progress.
     */
    static boolean sameHorizontalWaterPocket(class_2338 previousExit, class_2338 current) {
        return previousExit != null && current != null
                && Math.abs(previousExit.method_10263() - current.method_10263()) <= 1
                && Math.abs(previousExit.method_10260() - current.method_10260()) <= 1;
    }

    /** Repeated re-entry into the same pocket forces the rescue on the third entry. */
    static boolean shouldForceBobbingWaterRescue(
            boolean sameAnchorPocket, int consecutiveAnchorReentries) {
        // 3 is the threshold, and only re-entries in the same anchor pocket count.
        return sameAnchorPocket && consecutiveAnchorReentries >= 3;
    }

    /**
     * Keeps the water stall clock across dry frames only while the body stays in the same
     * pocket; unrelated dry travel resets it.
     */
    static boolean shouldRetainWaterStallAcrossDryFrame(
            int waterTicks,
            int waterEscapeGrace,
            class_2338 progressMark,
            class_2338 lastWaterExit,
            class_2338 current) {
        if (progressMark == null || current == null) return false;
        // While still counted as wet, the body must stay within one block of the progress mark;
        // after that, only inside the grace window and near the last exit.
        if (waterTicks > 0) {
            return sameHorizontalWaterPocket(progressMark, current);
        }
        return waterEscapeGrace > 0 && sameHorizontalWaterPocket(lastWaterExit, current);
    }

    /**
     * Forgets the water stall: the stall count, the progress mark and the watched-rescue deferral
     * count.
     */
    private void clearWaterStallReceipt() {
        waterStuckTicks = 0;
        waterProgressMark = null;
        watchedWaterRescueDeferrals = 0;
    }

    /** Keeps the committed inland retreat alive for the whole recovery window. */
    static boolean shouldContinueWaterRetreat(
            long now, long retreatUntil, boolean targetExists) {
        // Strictly before the deadline, unlike the inclusive fall window; a null target ends the
        // walk at once.
        return targetExists && now < retreatUntil;
    }

    /** Last-resort water escape: cancel the brain's goal and relocate to solid dry ground. */
    private void escapeWaterTrap(boolean acuteThreat) {
        // Destination cascade: nearest dry land within 28 rings of the villager; then the
        // open-surface cell of its own column; then a landing within 8 rings of the remembered
        // home or, failing that, the village centre. The latter two steps run only on a server
        // world.
        class_2338 waterOrigin = villager.method_24515();
        class_2338 dest = nearestDryLand(28);
        if (dest == null && villager.method_37908() instanceof class_3218 serverWorld) {
            int x = villager.method_31477();
            int z = villager.method_31479();
            int surfaceY = serverWorld.method_8624(
                    class_2902.class_2903.field_13203, x, z);
            class_2338 top = new class_2338(x, surfaceY, z);
            if (isStandableDryLanding(serverWorld, top)) {
                dest = top;
            }
            if (dest == null) {
                class_2338 refuge = memoryBank.recallLocation("home");
                if (refuge == null) {
                    refuge = VillageManager.getInstance()
                            .getVillageCenter(villager.method_5667());
                }
                if (refuge != null) dest = nearestDryLandingNear(serverWorld, refuge, 8);
            }
        }
        // A destination more than two blocks under the open surface of its column is swapped for a
        // surface landing within 12 rings of where the villager was trapped, when one exists.
        if (dest != null && villager.method_37908() instanceof class_3218 serverWorld) {
            int openSurfaceY = serverWorld.method_8624(
                    class_2902.class_2903.field_13203, dest.method_10263(), dest.method_10260());
            if (rescueLandingNeedsSurface(dest.method_10264(), openSurfaceY)) {
                class_2338 surface = nearestSurfaceDryLandingNear(serverWorld, waterOrigin, 12);
                if (surface != null) {
                    dest = surface;
                }
            }
        }
        if (dest == null) {
            return;
        }

        boolean watched = villager.method_37908() instanceof class_3218 serverWorld
                && isActuallyWatched(serverWorld);
        // 36 is 6 blocks squared; hops of up to six blocks are never deferred.
        boolean shortHop = dest.method_10262(villager.method_24515()) <= 36.0D;
        // Returning here leaves every water counter untouched, so the next wet call that still
        // meets the rescue test tries again and counts one more deferral.
        if (shouldDeferWatchedWaterRescue(watched, shortHop, acuteThreat, watchedWaterRescueDeferrals)) {
            // A long teleport in view of a player is postponed for a bounded number of tries.
            watchedWaterRescueDeferrals++;
            return;
        }
        class_2338 trappedAt = villager.method_24515();
        villager.method_5942().method_6340();
        villager.method_18799(class_243.field_1353);
        // Particles at both ends and the sound are emitted only when a player is watching.
        if (watched && villager.method_37908() instanceof class_3218 serverWorld) {
            serverWorld.method_14199(class_2398.field_11202, villager.method_23317(),
                    villager.method_23318() + 0.4D, villager.method_23321(), 12, 0.3D, 0.2D, 0.3D, 0.1D);
            serverWorld.method_14199(class_2398.field_11202, dest.method_10263() + 0.5D,
                    dest.method_10264() + 0.2D, dest.method_10260() + 0.5D, 12, 0.3D, 0.2D, 0.3D, 0.1D);
            serverWorld.method_8396(null, villager.method_24515(),
                    class_3417.field_14818,
                    class_3419.field_15254, 0.7F, 1.0F);
        }
        boolean rescued = villager.method_37908() instanceof class_3218 serverWorld
                && villager.method_48105(serverWorld, dest.method_10263() + 0.5D,
                dest.method_10264(), dest.method_10260() + 0.5D, Set.of(),
                villager.method_36454(), villager.method_36455());
        // A refused destination leaves waterTicks and the stall count as they are, so the rescue
        // is tried again on later calls.
        if (!rescued) {
            Diagnostics.get().event("WATER_RESCUE_FAILED", villager,
                    "safe destination rejected at " + dest.method_23854());
            return;
        }
        Diagnostics.get().event("WATER_RESCUE", villager, "moved to dry land at " + dest.method_23854());
        // The inland walk aims at a landing within 8 rings of the destination whose squared
        // distance from the trapped cell exceeds the destination's by more than 4, or at the
        // destination itself.
        waterRetreatTarget = dryLandFurtherFrom(dest, trappedAt, 8);
        if (waterRetreatTarget == null) waterRetreatTarget = dest;
        // Starts the window that the dry branch of avoidDrowning follows; waterTicks is zeroed so
        // the next wet call counts afresh.
        waterRetreatUntil = villager.method_37908().method_8510() + WATER_RECOVERY_TICKS;
        brain.abandonStuckGoal(WATER_JOB_AVOID_TICKS);
        waterTicks = 0;
        waterStuckTicks = 0;
        waterProgressMark = null;
        watchedWaterRescueDeferrals = 0;
        psychologySystem.addStress(0.05f);
    }

    /** A landing more than two blocks below the open surface is replaced by a surface one. */
    static boolean rescueLandingNeedsSurface(int landingY, int openSurfaceY) {
        // Example: open surface 70 and landing 67 differ by 3 and need the surface; a landing at
        // 68 does not.
        return openSurfaceY - landingY > 2;
    }

    /** Whether any player within 48 blocks has line of sight to and is looking toward the villager. */
    private boolean isActuallyWatched(class_3218 world) {
        for (class_1657 player : world.method_18456()) {
            class_243 toVillager = villager.method_33571().method_1020(player.method_33571());
            double distanceSq = toVillager.method_1027();
            // Players closer than 0.001 blocks are skipped because the direction cannot be
            // normalised; 2304 is 48 squared.
            if (distanceSq < 1.0E-6D || distanceSq > 2304.0D  // 48 blocks
                    || !player.method_6057(villager)) {
                continue;
            }
            // Dot product of the player's look vector with the unit vector toward the villager,
            // the cosine of the angle between them.
            double view = player.method_5828(1.0f).method_1026(toVillager.method_1029());
            if (isWatchingGeometry(true, distanceSq, view)) {
                return true;
            }
        }
        return false;
    }

    /** A loose ~60° view cone around the player's look direction. */
    static boolean isWatchingGeometry(boolean hasLineOfSight, double distanceSq, double toTargetDot) {
        // A dot of 0.5 is a 60-degree angle, so a villager 70 degrees off the player's look line
        // is not watched.
        return hasLineOfSight && distanceSq <= 2304.0D && toTargetDot >= 0.5D;
    }

    /**
     * A long teleport while watched is deferred up to 20 times; short hops and acute
     * threats are never deferred.
     */
    static boolean shouldDeferWatchedWaterRescue(
            boolean watched, boolean shortDistance, int priorDeferrals) {
        return shouldDeferWatchedWaterRescue(watched, shortDistance, false, priorDeferrals);
    }

    static boolean shouldDeferWatchedWaterRescue(
            boolean watched, boolean shortDistance, boolean acuteThreat, int priorDeferrals) {
        // Example: with 19 prior deferrals a watched long hop is deferred a twentieth time; with
        // 20 it goes ahead.
        return watched && !shortDistance && !acuteThreat
                && priorDeferrals < 20;
    }

    // FIRE

    enum FireResponseMode {
        /**
         * Results of chooseFireResponse: NONE without fire, DEFER_BODY_EMERGENCY to yield to
         * another reflex, SOURCE_ESCAPE to walk away from a touched burning block, and two smother
         * modes for a carried flame that differ in whether movement is stopped.
         */
        NONE, DEFER_BODY_EMERGENCY, SOURCE_ESCAPE, MOBILE_SMOTHER, STATIONARY_SMOTHER
    }

    /**
     * Precedence: no fire, then a higher body emergency, then a touched source, then missing
     * buffered dry ground, then the smother choice. Example: on fire, no source, no emergency,
     * buffered ground, hostiles near gives MOBILE_SMOTHER; the same without hostiles and with a
     * stationary proof gives STATIONARY_SMOTHER.
     */
    static FireResponseMode chooseFireResponse(boolean carriedFire, boolean touchingSource,
            boolean higherBodyEmergency, boolean hostilePressure,
            boolean bufferedReachableDryGround, boolean stationaryPathProof) {
        if (!carriedFire && !touchingSource) {
            return FireResponseMode.NONE;
        }
        if (higherBodyEmergency) {
            return FireResponseMode.DEFER_BODY_EMERGENCY;
        }
        if (touchingSource) {
            return FireResponseMode.SOURCE_ESCAPE;
        }
        // A carried flame with no buffered dry ground is not smothered here; other reflexes keep
        // charge.
        if (!bufferedReachableDryGround) {
            return FireResponseMode.DEFER_BODY_EMERGENCY;
        }
        return !hostilePressure && stationaryPathProof
                ? FireResponseMode.STATIONARY_SMOTHER : FireResponseMode.MOBILE_SMOTHER;
    }

    /**
     * Void, falling, water, suffocation and non-fire contact hazards take priority over
     * the fire response; being airborne does too unless a fire source is touched.
     */
    static boolean higherBodyEmergency(boolean immediateVoid, boolean continuingFall,
            boolean airborne, boolean touchingFireSource, boolean inWaterAuthority,
            boolean air, boolean touchingNonFireSource) {
        // Being airborne defers fire handling only when no fire source is touched, so a villager
        // hopping through burning blocks still runs the source escape.
        return immediateVoid
                || continuingFall
                || inWaterAuthority
                || air
                || touchingNonFireSource
                || (airborne && !touchingFireSource);
    }

    /**
     * On ground, or resting with collision support on buffered dry ground with no fall
     * distance and near-zero vertical velocity.
     */
    static boolean durableGroundedForFire(boolean onGroundTransition, boolean bufferedDryGround,
            boolean supportCollision, float fallDistance, double verticalVelocity) {
        // Example: on buffered ground with support, fallDistance 0 and vertical velocity -0.05
        // counts as grounded; -0.1 does not.
        return onGroundTransition
                || (bufferedDryGround && supportCollision
                && fallDistance <= 0.0f && verticalVelocity >= -0.08 && verticalVelocity <= 0.08);
    }

    /** A source burn consumes the ordinary tick only when no higher owner is active. */
    static boolean fireSourceConsumesOrdinaryTick(
            boolean touchingFireSource, boolean higherBodyOwnerActive,
            boolean installedHigherMovementSurvived) {
        // True only when a source is touched, no higher emergency applies, and the acute movement
        // installed before the fire response is not the same token afterwards.
        return touchingFireSource && !higherBodyOwnerActive && !installedHigherMovementSurvived;
    }

    /** Higher movement survived when the same non-null token is still installed. */
    static boolean installedHigherMovementSurvived(Object beforeToken, Object afterToken) {
        // Identity comparison: a new token object, even an equal one, means the earlier movement
        // was replaced.
        return beforeToken != null && beforeToken == afterToken;
    }

    /** Burning, in water, suffocating, near the void, or touching fire or a contact hazard. */
    boolean hasImmediateBodyHazard() {
        if (!(villager.method_37908() instanceof class_3218 world)) {
            return false;
        }
        // Void means less than two blocks above the world's minimum height, the same threshold
        // rescueFromVoid uses.
        return villager.method_5809() || villager.method_5799() || villager.method_5757()
                || villager.method_23318() < world.method_31607() + 2 // void
                || world.method_8316(villager.method_24515())
                        .method_15767(class_3486.field_15517)
                || touchingFireSource(world) || touchingNonFireContactHazard(world);
    }

    /**
     * Cleared at the start of avoidFire and set only by the source escape, so it reflects just the
     * latest call.
     */
    private boolean fireResponseMovementOwnedThisTick;

    /**
     * Per-tick fire reflex. It classifies the situation with chooseFireResponse, then yields, runs
     * the source escape, or counts grounded ticks to smother a carried flame. Returns true when a
     * source escape consumed the tick or a stationary smother stopped the villager; a mobile
     * smother or a yield returns false so other steering continues.
     */
    boolean avoidFire() {
        fireResponseMovementOwnedThisTick = false;
        if (!(villager.method_37908() instanceof class_3218 world)) {
            return false;
        }
        // Being marked on fire counts only while method_20802 is positive; either that or touching
        // a source starts the response.
        boolean onFire = villager.method_5809() && villager.method_20802() > 0;
        boolean touchingSource = touchingFireSource(world);
        boolean anyFire = onFire || touchingSource;
        if (!anyFire) {
            // Without any fire all fire state is wiped, releasing sprint only if the fire response
            // set it.
            resetFireResponse();
            return false;
        }
        // Grows on every call with fire, whatever the mode, and paces emitFireStress.
        fireTicks++;
        boolean inWater = villager.method_5799()
                || world.method_8316(villager.method_24515()).method_15767(class_3486.field_15517);
        boolean bufferedDryGround = bufferedDryFireGround(
                world, villager.method_24515());
        boolean durableGrounded = durableGroundedFireContact(
                world, bufferedDryGround);
        boolean airborne = !durableGrounded;
        // Falling means airborne plus a positive fall distance or sinking faster than 0.08 blocks
        // per tick.
        boolean falling = airborne
                && (villager.field_6017 > 0.0f
                || villager.method_18798().field_1351 < -0.08);
        boolean higherBodyEmergency = higherBodyEmergency(
                villager.method_23318() < world.method_31607() + 2,
                falling,
                airborne,
                touchingSource,
                inWater,
                villager.method_5757(),
                touchingNonFireContactHazard(world));
        boolean hostilePressure = brain.hasLiveOrRecentHostilePressure();
        // Token of the acute movement installed before this fire response runs.
        Object installedAcuteMovement = brain.installedAcuteMovementToken(world.method_8510());
        // Stationary proof: buffered ground, idle navigation, horizontal speed squared at most
        // 0.0025 (0.05 blocks per tick), and a box widened by 0.2 on each horizontal side that is
        // free of block collisions and other entities.
        boolean stationaryPathProof = bufferedDryGround
                && villager.method_5942().method_6357()
                && villager.method_18798().method_18805(1.0D, 0.0D, 1.0D).method_1027()
                        <= 0.0025D
                && world.method_8587(villager,
                        villager.method_5829().method_1009(0.2D, 0.0D, 0.2D))
                && world.method_8335(villager,
                        villager.method_5829().method_1009(0.2D, 0.0D, 0.2D)).isEmpty();
        FireResponseMode mode = chooseFireResponse(onFire, touchingSource,
                higherBodyEmergency, hostilePressure, bufferedDryGround,
                stationaryPathProof);
        if (mode == FireResponseMode.DEFER_BODY_EMERGENCY) {
            groundedFireSmotherTicks = 0;
            // Deferring resets smother progress, and sprint is released only when no acute
            // movement is installed, so another reflex's sprint is left alone.
            clearFireEscapeState(installedAcuteMovement == null);
            emitFireStress();
            return false;
        }
        if (mode == FireResponseMode.SOURCE_ESCAPE) {
            groundedFireSmotherTicks = 0;
            Object installedHigherMovementBefore = installedAcuteMovement;
            // fireResponseOwnsMovement reports this result even when the method then returns false
            // because a higher movement survived.
            fireResponseMovementOwnedThisTick = driveFireSourceEscape(world);
            Object installedHigherMovementAfter = brain.installedAcuteMovementToken(
                    world.method_8510());
            boolean higherMovementSurvived = installedHigherMovementSurvived(
                    installedHigherMovementBefore, installedHigherMovementAfter);
            emitFireStress();
            return fireSourceConsumesOrdinaryTick(
                    touchingSource, higherBodyEmergency, higherMovementSurvived);
        }
        // Smother modes never keep a source route, so any leftover escape route is dropped first.
        clearFireEscapeState(installedAcuteMovement == null);

        boolean stationary = mode == FireResponseMode.STATIONARY_SMOTHER;
        groundedFireSmotherTicks = nextGroundedFireSmotherTicks(
                onFire, touchingSource, durableGrounded,
                inWater, bufferedDryGround, groundedFireSmotherTicks);
        // Zero means this frame did not qualify, for example because the villager is not durably
        // grounded, so only stress is applied.
        if (groundedFireSmotherTicks == 0) {
            emitFireStress();
            return false;
        }

        // The stationary mode halts navigation and looks 0.6 blocks below the body's position.
        if (stationary) {
            villager.method_5942().method_6340();
            villager.method_5988().method_6230(villager.method_23317(),
                    villager.method_23318() - 0.6D, villager.method_23321(),
                    45.0F, 45.0F);
        }
        // The hand swing happens on the first tick and every fifth tick of smothering.
        if (groundedFireSmotherTicks == 1 || groundedFireSmotherTicks % 5 == 0) {
            villager.method_6104(class_1268.field_5808);
        }
        if (groundedFireSmotherTicks == 1) {
            Diagnostics.get().event("FIRE_SMOTHER_START", villager,
                    stationary ? "stationary on checked buffered ground" : "mobile; preserving hostile/active movement");
        }
        // With the threshold of 10 the flame goes out on the tenth consecutive qualifying tick;
        // both counters then restart at zero.
        if (shouldSmotherOpenGroundFire(onFire, touchingSource, durableGrounded,
                inWater, bufferedDryGround, groundedFireSmotherTicks)) {
            villager.method_46395();
            Diagnostics.get().event("FIRE_SMOTHER_COMPLETE", villager,
                    "carried flame extinguished after " + groundedFireSmotherTicks
                            + " grounded ticks (" + (stationary ? "stationary" : "mobile") + ")");
            fireTicks = 0;
            groundedFireSmotherTicks = 0;
        }
        emitFireStress();
        // Only the stationary smother claims the tick; the mobile one leaves movement to whoever
        // else is steering.
        return stationary;
    }

    /** Whether the final fire-reflex decision owned the locomotor intent this tick. */
    boolean fireResponseOwnsMovement() {
        return fireResponseMovementOwnedThisTick;
    }

    /**
     * A carried flame is put out after enough grounded ticks on buffered dry ground away
     * from any fire source and out of water.
     */
    static boolean shouldSmotherOpenGroundFire(boolean onFire, boolean touchingSourceBlock,
            boolean bufferedGrounded, boolean inWaterAuthority,
            boolean bufferedDryGround, int groundedTicks) {
        return onFire && !touchingSourceBlock && bufferedGrounded && !inWaterAuthority
                && bufferedDryGround && groundedTicks >= OPEN_GROUND_FIRE_SMOTHER_TICKS;
    }

    /** One source-free grounded dry frame adds one smother tick; anything else resets it. */
    static int nextGroundedFireSmotherTicks(boolean onFire, boolean touchingSourceBlock,
            boolean bufferedGrounded, boolean inWaterAuthority,
            boolean bufferedDryGround, int currentTicks) {
        // Trace: currentTicks 9 gives min(10, 9 + 1) = 10. A frame touching a source returns 0, so
        // progress never carries across contact.
        if (!onFire || touchingSourceBlock || !bufferedGrounded
                || inWaterAuthority || !bufferedDryGround) {
            return 0;
        }
        return Math.min(OPEN_GROUND_FIRE_SMOTHER_TICKS,
                normalizeFireSmotherProgress(currentTicks) + 1);
    }

    /** Restored progress must obey the same bounded range as live accumulation. */
    static int normalizeFireSmotherProgress(int ticks) {
        // Clamps to 0..9, so restored or negative progress cannot finish the smother without at
        // least one more live qualifying tick.
        return class_3532.method_15340(ticks, 0, OPEN_GROUND_FIRE_SMOTHER_TICKS - 1);
    }

    /**
     * Grounded test for fire: the entity's own ground flag, or support found by a thin probe from
     * 0.08 below the feet to 0.02 above, inset 0.05 on each side, judged by
     * durableGroundedForFire.
     */
    private boolean durableGroundedFireContact(
            class_3218 world, boolean bufferedDryGround) {
        class_238 body = villager.method_5829();
        // Thin slab just under the feet: a collision there means the body is supported.
        class_238 supportProbe = new class_238(
                body.field_1323 + 0.05D, body.field_1322 - 0.08D, body.field_1321 + 0.05D,
                body.field_1320 - 0.05D, body.field_1322 + 0.02D, body.field_1324 - 0.05D);
        boolean supportCollision = !world.method_8587(villager, supportProbe);
        return durableGroundedForFire(villager.method_24828(), bufferedDryGround,
                supportCollision, villager.field_6017,
                villager.method_18798().field_1351);
    }

    /** Checks every block overlapped by the slightly expanded body box, plus the cell below the feet. */
    private boolean touchingFireSource(class_3218 world) {
        // The box grows by 0.04 horizontally and 0.02 vertically, minY reaches 0.08 lower to
        // include the floor block, and subtracting 1e-7 keeps a face lying exactly on a block
        // boundary from pulling in the next block.
        class_238 box = villager.method_5829().method_1009(0.04D, 0.02D, 0.04D);
        int minX = class_3532.method_15357(box.field_1323);
        int maxX = class_3532.method_15357(box.field_1320 - 1.0E-7D);
        int minY = class_3532.method_15357(box.field_1322 - 0.08D);
        int maxY = class_3532.method_15357(box.field_1325 - 1.0E-7D);
        int minZ = class_3532.method_15357(box.field_1321);
        int maxZ = class_3532.method_15357(box.field_1324 - 1.0E-7D);
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    if (isFireSource(world.method_8320(new class_2338(x, y, z)))) return true;
                }
            }
        }
        return false;
    }

    /** Burning blocks, lava fluid, and lit campfires. */
    static boolean isFireSource(class_2680 state) {
        // A null state is treated as not burning.
        if (state == null) return false;
        if (state.method_27852(class_2246.field_10036)
                || state.method_27852(class_2246.field_22089)
                || state.method_27852(class_2246.field_10164)
                || state.method_27852(class_2246.field_10092)
                || state.method_26227().method_15767(class_3486.field_15518)) {
            return true;
        }
        // Campfire-style blocks count only when they have the lit property and it is true.
        return (state.method_27852(class_2246.field_17350)
                || state.method_27852(class_2246.field_23860))
                && state.method_28498(class_2741.field_12548)
                && state.method_11654(class_2741.field_12548);
    }

    /**
     * Drives the walk away from a touched fire source. An owned route is checked each call: an
     * endpoint that became unsafe or occupied drops it at once, the full route is re-proved every
     * 4 ticks, and 20 ticks without progress count as a stall. Without an owned route it adopts a
     * running path that passes the same proofs, otherwise stops any unchecked path, then after the
     * cooldown searches, starts a new exit and re-checks what was installed. Returns true only
     * while a checked route is owned.
     */
    private boolean driveFireSourceEscape(class_3218 world) {
        // Both timers count down once per call before any check reads them.
        if (fireEscapeRepathCooldown > 0) fireEscapeRepathCooldown--;
        if (fireEscapeRevalidateTicks > 0) fireEscapeRevalidateTicks--;

        class_11 active = villager.method_5942().method_6345();
        boolean ownsActive = active != null && active == fireEscapePath
                && !villager.method_5942().method_6357();
        // The endpoint can become unsafe or occupied while the route itself is unchanged.
        boolean targetStillSafe = fireEscapeTarget != null
                && unoccupiedBufferedFireLanding(world, fireEscapeTarget);
        if (ownsActive && !targetStillSafe) {
            class_2338 invalidTarget = fireEscapeTarget;
            villager.method_5942().method_6340();
            Diagnostics.get().event("FIRE_SOURCE_TARGET_INVALID", villager,
                    "occupied/unsafe endpoint revoked -> "
                    + (invalidTarget == null ? "none" : invalidTarget.method_23854()));
            clearFireEscapeRouteOnly();
            // Cooldown 0 lets the search below run on this same call.
            fireEscapeRepathCooldown = 0;
            ownsActive = false;
        }
        if (ownsActive && targetStillSafe && fireEscapeRevalidateTicks <= 0) {
            fireEscapeRevalidateTicks = FIRE_ESCAPE_REVALIDATE_TICKS;
            if (!fireEscapeRouteStillSafe(world, active, fireEscapeTarget)) {
                villager.method_5942().method_6340();
                Diagnostics.get().event("FIRE_SOURCE_ROUTE_INVALID", villager,
                        "remaining route lost its safety proof -> "
                        + fireEscapeTarget.method_23854());
                clearFireEscapeRouteOnly();
                // Cooldown 1 is decremented at the start of the next call, so a new search can run
                // one call later.
                fireEscapeRepathCooldown = 1;
                ownsActive = false;
            }
        }

        if (ownsActive && targetStillSafe) {
            double distanceSq = horizontalDistanceSquared(villager.method_19538(), fireEscapeTarget);
            int node = Math.max(0, active.method_39());
            // Progress is a horizontal gain of more than 0.04 squared blocks or a higher path node
            // index; from 9.0 to 8.97 is no progress unless the node advanced, from 9.0 to 8.9 is.
            if (distanceSq < fireEscapeBestHorizontalDistSq - 0.04D || node > fireEscapeBestPathNode) {
                fireEscapeBestHorizontalDistSq = distanceSq;
                fireEscapeBestPathNode = node;
                fireEscapeNoProgressTicks = 0;
            } else {
                fireEscapeNoProgressTicks++;
            }
            if (fireEscapeNoProgressTicks < FIRE_ESCAPE_STALL_TICKS) {
                villager.method_5728(true);
                fireOwnsSprint = true;
                villager.method_5988().method_6230(fireEscapeTarget.method_10263() + 0.5D,
                        fireEscapeTarget.method_10264() + 0.5D,
                        fireEscapeTarget.method_10260() + 0.5D, 30.0F, 30.0F);
                return true;
            }
            // A stalled route is dropped, and with cooldown 1 another exit is searched on the
            // following call.
            villager.method_5942().method_6340();
            Diagnostics.get().event("FIRE_SOURCE_ROUTE_STALLED", villager,
                    "checked route made no net progress for " + FIRE_ESCAPE_STALL_TICKS + " ticks");
            clearFireEscapeRouteOnly();
            fireEscapeRepathCooldown = 1;
        }

        // An existing route is adopted only if it passes the same endpoint checks.
        active = villager.method_5942().method_6345();
        FireEscapeRoute adopted = checkedExistingFireEscapeRoute(world, active);
        if (adopted != null) {
            installStartedFireRoute(adopted, "adopted checked active route");
            return true;
        }
        // An active path that failed the proofs is stopped, so the villager does not keep walking
        // an unproved route while touching fire.
        if (active != null && !villager.method_5942().method_6357()) {
            villager.method_5942().method_6340();
            Diagnostics.get().event("FIRE_SOURCE_UNSAFE_ACTIVE_ROUTE", villager,
                    "rejected active route; fire exit proof required before movement");
        }

        // While cooling down nothing moves the villager here; only a no-route note is counted and
        // logged.
        if (fireEscapeRepathCooldown > 0) {
            noteFireNoRoute(world, "bounded re-path cooldown");
            return false;
        }
        // Searches up to 16 rings but builds no more than 20 candidate paths.
        FireEscapeRoute route = nearestFireEscapeRoute(world, villager.method_24515(), 16);
        if (route == null) {
            fireEscapeRepathCooldown = FIRE_ESCAPE_REPATH_COOLDOWN;
            noteFireNoRoute(world, "no checked unoccupied exit");
            return false;
        }
        // A refused start sets the full 8-tick cooldown before the next search.
        if (!villager.method_5942().method_6334(route.path(), 0.6D)) {
            villager.method_5942().method_6340();
            fireEscapeRepathCooldown = FIRE_ESCAPE_REPATH_COOLDOWN;
            Diagnostics.get().event("FIRE_SOURCE_ROUTE_REJECTED", villager,
                    "navigator rejected checked route -> " + route.target().method_23854());
            noteFireNoRoute(world, "navigator rejected checked route");
            return false;
        }
        // Re-check the path the navigator actually installed rather than the request.
        class_11 started = villager.method_5942().method_6345();
        FireEscapeRoute accepted = checkedExistingFireEscapeRoute(world, started);
        // The installed path must still end at the same target as the one searched for.
        if (accepted == null || !route.target().equals(accepted.target())) {
            villager.method_5942().method_6340();
            fireEscapeRepathCooldown = FIRE_ESCAPE_REPATH_COOLDOWN;
            Diagnostics.get().event("FIRE_SOURCE_ROUTE_REJECTED", villager,
                    "navigator did not retain the accepted exact route -> "
                    + route.target().method_23854());
            noteFireNoRoute(world, "navigator did not retain the accepted exact route");
            return false;
        }
        installStartedFireRoute(accepted, "started checked route");
        return true;
    }

    /**
     * Records the route as owned and resets the progress baseline to the current distance and
     * node, so stall detection starts from here.
     */
    private void installStartedFireRoute(FireEscapeRoute route, String reason) {
        fireEscapeTarget = route.target().method_10062();
        fireEscapePath = route.path();
        fireEscapeRevalidateTicks = FIRE_ESCAPE_REVALIDATE_TICKS;
        fireEscapeRepathCooldown = FIRE_ESCAPE_REPATH_COOLDOWN;
        fireEscapeNoRouteTicks = 0;
        fireEscapeNoProgressTicks = 0;
        fireEscapeBestHorizontalDistSq = horizontalDistanceSquared(
                villager.method_19538(), fireEscapeTarget);
        fireEscapeBestPathNode = Math.max(0, fireEscapePath.method_39());
        villager.method_5728(true);
        fireOwnsSprint = true;
        Diagnostics.get().event("FIRE_SOURCE_ESCAPE", villager,
                reason + " -> " + fireEscapeTarget.method_23854());
    }

    /**
     * The endpoint is the last node's block position; the route counts only if that cell is an
     * unoccupied buffered landing and the whole path proves safe toward it.
     */
    private FireEscapeRoute checkedExistingFireEscapeRoute(class_3218 world, class_11 active) {
        if (active == null || villager.method_5942().method_6357() || active.method_38() == 0) {
            return null;
        }
        class_2338 target = active.method_40(active.method_38() - 1).method_22879();
        return unoccupiedBufferedFireLanding(world, target)
                && fireEscapeRouteStillSafe(world, active, target)
                ? new FireEscapeRoute(target.method_10062(), active) : null;
    }

    private void noteFireNoRoute(class_3218 world, String reason) {
        fireEscapeNoRouteTicks++;
        // Logs on the first miss and then every 20th consecutive miss.
        if (fireEscapeNoRouteTicks == 1 || fireEscapeNoRouteTicks % 20 == 0) {
            Diagnostics.get().event("FIRE_SOURCE_NO_ROUTE", villager,
                    reason + "; preserving higher-level movement, retry="
                    + Math.max(0, fireEscapeRepathCooldown) + "t");
        }
    }

    /**
     * Searches square rings, walking only each ring's perimeter, at heights from two above to
     * three below. A cell costs one probe only after passing the landing check, and the first
     * candidate with a safe path wins, so nearer rings and higher cells are preferred.
     */
    private FireEscapeRoute nearestFireEscapeRoute(class_3218 world, class_2338 origin, int radius) {
        int probes = 0;
        // Path creation is expensive, so at most FIRE_ESCAPE_PATH_PROBES candidates are pathed.
        for (int r = 1; r <= radius && probes < FIRE_ESCAPE_PATH_PROBES; r++) {
            for (int dx = -r; dx <= r && probes < FIRE_ESCAPE_PATH_PROBES; dx++) {
                for (int dz = -r; dz <= r && probes < FIRE_ESCAPE_PATH_PROBES; dz++) {
                    int ring = Math.max(Math.abs(dx), Math.abs(dz));
                    if (ring != r) continue;
                    for (int dy = 2; dy >= -3 && probes < FIRE_ESCAPE_PATH_PROBES; dy--) {
                        class_2338 target = origin.method_10069(dx, dy, dz);
                        if (!unoccupiedBufferedFireLanding(world, target)) continue;
                        probes++;
                        class_11 path = villager.method_5942().method_6348(target, 0);
                        if (fireEscapeRouteStillSafe(world, path, target)) {
                            return new FireEscapeRoute(target.method_10062(), path);
                        }
                    }
                }
            }
        }
        return null;
    }

    private boolean unoccupiedBufferedFireLanding(class_3218 world, class_2338 feet) {
        if (!bufferedDryFireGround(world, feet)) {
            return false;
        }
        // The offset moves the villager's box so its bottom centre sits at the centre of the feet
        // cell.
        double ox = feet.method_10263() + 0.5D - villager.method_23317();
        double oy = feet.method_10264() - villager.method_23318();
        double oz = feet.method_10260() + 0.5D - villager.method_23321();
        // The villager's own hitbox is ignored, but any other entity or solid block is not.
        class_238 destination = villager.method_5829().method_989(ox, oy, oz);
        // Fits when method_8587 finds the moved box free and no other entity overlaps it.
        return world.method_8587(villager, destination)
                && world.method_8335(villager, destination).isEmpty();
    }

    /**
     * Buffered ground: standable and dry, no fire source in the surrounding 3x3x3 cells, and
     * bordering neither deep water nor a damaging drop.
     */
    private static boolean bufferedDryFireGround(class_1937 world, class_2338 feet) {
        return isStandableDryLanding(world, feet)
                && !fireSourceNear(world, feet)
                && !RouteSafety.bordersDeepWater(world, feet)
                && !RouteSafety.bordersDamagingDrop(world, feet);
    }

    /** Re-proves the endpoint and the whole path against water, drops, canopy and hazards. */
    private static boolean fireEscapeRouteStillSafe(
            class_1937 world, class_11 path, class_2338 exactTarget) {
        // The path must be non-empty, pass method_21655 and end exactly on the target cell;
        // anything else fails before the RouteSafety checks.
        if (world == null || path == null || exactTarget == null || path.method_38() == 0
                || !path.method_21655()
                || !path.method_40(path.method_38() - 1)
                .method_22879().equals(exactTarget)) {
            return false;
        }
        return !RouteSafety.crossesDeepWater(world, path)
                && !RouteSafety.containsDamagingDrop(path)
                && !RouteSafety.entersUnstableCanopy(world, path)
                && RouteSafety.clearsContactHazardWithoutReentry(world, path)
                && !RouteSafety.entersOrEndsInWater(world, path)
                && !RouteSafety.entersOrBordersDeepWater(world, path)
                && !RouteSafety.entersOrBordersDamagingDrop(world, path);
    }

    private static boolean fireSourceNear(class_1937 world, class_2338 feet) {
        // Fail closed: an unchecked endpoint counts as near fire.
        if (world == null || feet == null) {
            return true;
        }
        // Covers the 3x3x3 block around the feet cell, including the floor below and the head cell
        // above.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                for (int dy = -1; dy <= 1; dy++) {
                    if (isFireSource(world.method_8320(feet.method_10069(dx, dy, dz)))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Squared XZ distance from a position to the centre of a block column; height is ignored.
     */
    private static double horizontalDistanceSquared(class_243 position, class_2338 target) {
        double dx = target.method_10263() + 0.5D - position.field_1352;
        double dz = target.method_10260() + 0.5D - position.field_1350;
        return dx * dx + dz * dz;
    }

    /** Contact hazards overlapped by the expanded body box that are not fire sources. */
    private boolean touchingNonFireContactHazard(class_3218 world) {
        // Same expanded box as touchingFireSource, so both checks see the same cells.
        class_238 box = villager.method_5829().method_1009(0.04D, 0.02D, 0.04D);
        int minX = class_3532.method_15357(box.field_1323);
        int maxX = class_3532.method_15357(box.field_1320 - 1.0E-7D);
        int minY = class_3532.method_15357(box.field_1322 - 0.08D);
        int maxY = class_3532.method_15357(box.field_1325 - 1.0E-7D);
        int minZ = class_3532.method_15357(box.field_1321);
        int maxZ = class_3532.method_15357(box.field_1324 - 1.0E-7D);
        for (int y = minY; y <= maxY; y++) {
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    class_2680 state = world.method_8320(new class_2338(x, y, z));
                    // Lit campfires are both contact hazards and fire sources, so they are
                    // excluded here and left to the fire response.
                    if (isContactHazard(state) && !isFireSource(state)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void emitFireStress() {
        // 0.02 stress at every 10th fire tick.
        if (fireTicks > 0 && fireTicks % 10 == 0) {
            psychologySystem.addStress(0.02f);
        }
    }

    /**
     * Drops the route and progress only; the cooldown and no-route counter are kept so retry
     * pacing survives an invalidated route.
     */
    private void clearFireEscapeRouteOnly() {
        fireEscapeTarget = null;
        fireEscapePath = null;
        fireEscapeRevalidateTicks = 0;
        fireEscapeNoProgressTicks = 0;
        fireEscapeBestHorizontalDistSq = Double.MAX_VALUE;
        fireEscapeBestPathNode = -1;
    }

    /**
     * Full reset of the escape; sprint is turned off only when asked and fire owned it, and the
     * ownership flag is cleared either way.
     */
    private void clearFireEscapeState(boolean releaseSprint) {
        clearFireEscapeRouteOnly();
        fireEscapeRepathCooldown = 0;
        fireEscapeNoRouteTicks = 0;
        if (releaseSprint && fireOwnsSprint) {
            villager.method_5728(false);
        }
        fireOwnsSprint = false;
    }

    private void resetFireResponse() {
        // Release sprint only if the fire response set it.
        if (fireTicks > 0 && fireOwnsSprint) villager.method_5728(false);
        fireTicks = 0;
        groundedFireSmotherTicks = 0;
        clearFireEscapeState(false);
    }

    /**
     * An exact endpoint paired with the path that was checked against it.
     */
    private record FireEscapeRoute(class_2338 target, class_11 path) {}

    // IMMERSIVE HAZARD RESPONSES

    boolean avoidContactHazards() {
        contactResponseMovementOwnedThisTick = false;
        if (!(villager.method_37908() instanceof class_3218 world)) return false;
        long now = world.method_8510();
        class_2338 touching = touchingContactHazard(world);
        if (touching != null) {
            // contactHazardTicks is zeroed on any call without contact, so each fresh touch is a
            // new entry.
            boolean newEntry = contactHazardTicks == 0;
            if (newEntry) {
                // A repeat is a touch within 400 ticks of the previous entry and within 1.5 blocks
                // of that hazard; the goal is then abandoned at once and the stall abandonment
                // below is suppressed.
                boolean repeatedRoute = contactHazard != null
                        && now < contactHazardMemoryUntil
                        && contactHazard.method_19771(touching, 1.5D);
                contactHazard = touching.method_10062();
                contactHazardMemoryUntil = now + CONTACT_MEMORY_TICKS;
                contactRetreatTarget = nearestContactSafe(world, villager.method_24515(), contactHazard, 6);
                contactRetreatUntil = now + CONTACT_RETREAT_TICKS;
                contactBestHorizontalDistSq = Double.MAX_VALUE;
                contactNoProgressTicks = 0;
                contactGoalAbandoned = repeatedRoute;
                if (repeatedRoute) {
                    // Touching the same hazard again means the current goal keeps leading here.
                    brain.abandonStuckGoal();
                }
                Diagnostics.get().event(repeatedRoute ? "CONTACT_HAZARD_REENTRY"
                                : "CONTACT_HAZARD_ESCAPE",
                        villager,
                        world.method_8320(touching).method_26204().method_9518().getString() + " at "
                                + touching.method_23854()
                                + (contactRetreatTarget == null
                                ? " (no safe exit found)" : " -> " + contactRetreatTarget.method_23854()));
                psychologySystem.addStress(0.02f);
            }
            contactHazardTicks++;
            if (combatSystem.isInCombat()) {
                combatSystem.exitCombat();
            }
            // Retried with the wider radius 8 on every touching call until an exit is found.
            if (contactRetreatTarget == null) {
                contactRetreatTarget = nearestContactSafe(world, villager.method_24515(), touching, 8);
            }
            if (contactRetreatTarget != null) {
                double dx = contactRetreatTarget.method_10263() + 0.5D - villager.method_23317();
                double dz = contactRetreatTarget.method_10260() + 0.5D - villager.method_23321();
                double horizontalDistSq = dx * dx + dz * dz;
                // The gain must exceed 0.04 squared blocks; otherwise the stall count grows, and
                // after 20 such calls the goal is abandoned once for this entry.
                if (horizontalDistSq < contactBestHorizontalDistSq - 0.04D) {
                    contactBestHorizontalDistSq = horizontalDistSq;
                    contactNoProgressTicks = 0;
                } else {
                    contactNoProgressTicks++;
                }
                if (!contactGoalAbandoned && contactNoProgressTicks >= 20) {
                    contactGoalAbandoned = true;
                    brain.abandonStuckGoal();
                    Diagnostics.get().event("CONTACT_HAZARD_STALLED", villager,
                            "unsafe goal abandoned after 20t without net escape progress");
                }
                moveToContactSafety(contactRetreatTarget, true);
                contactResponseMovementOwnedThisTick = true;
            } else {
                // No safe exit found: just jump.
                villager.method_5993().method_6233();
            }
            return true;
        }
        // contactHazard and contactHazardMemoryUntil stay in place so a quick re-touch is
        // recognised as a repeat.
        contactHazardTicks = 0;
        if (shouldContinueContactRetreat(
                now, contactRetreatUntil, contactRetreatTarget != null)
                && villager.method_24515().method_10262(contactRetreatTarget) > 2.25D) {
            moveToContactSafety(contactRetreatTarget, false);
            contactResponseMovementOwnedThisTick = true;
            return true;
        }
        // Sprint was turned on by moveToContactSafety, so it is released only when a retreat
        // target was held.
        if (contactRetreatTarget != null) villager.method_5728(false);
        contactRetreatTarget = null;
        contactBestHorizontalDistSq = Double.MAX_VALUE;
        contactNoProgressTicks = 0;
        contactGoalAbandoned = false;
        return false;
    }

    /** True only on the tick in which the contact response drove movement. */
    boolean contactResponseOwnsMovement() {
        return contactResponseMovementOwnedThisTick;
    }

    /** While suffocating, teleports to the nearest unoccupied dry cell within 12 blocks. */
    boolean escapeSuffocation() {
        // Not suffocating resets the counter; otherwise every call stops navigation and searches
        // for an exit within 12 rings.
        if (!(villager.method_37908() instanceof class_3218 world)) return false;
        if (!villager.method_5757()) {
            suffocationTicks = 0;
            return false;
        }

        suffocationTicks++;
        class_2338 from = villager.method_24515();
        class_2338 exit = nearestUnoccupiedDryLanding(world, from, 12);
        // The goal and combat are dropped only on the first suffocating tick.
        if (suffocationTicks == 1) {
            brain.abandonStuckGoal();
            if (combatSystem.isInCombat()) combatSystem.exitCombat();
        }
        villager.method_5942().method_6340();
        // An exit equal to the current cell is not used; the villager jumps instead.
        if (exit != null && !exit.equals(from)) {
            double x = exit.method_10263() + 0.5D;
            double z = exit.method_10260() + 0.5D;
            villager.method_5859(x, exit.method_10264(), z);
            villager.method_18799(class_243.field_1353);
            villager.method_5728(false);
            suffocationTicks = 0;
            Diagnostics.get().event("SUFFOCATION_ESCAPE", villager,
                    from.method_23854() + " -> " + exit.method_23854());
            return true;
        }
        // No free cell found: jump and keep reporting periodically.
        villager.method_5993().method_6233();
        // Failure is logged on the first tick and then every 20th.
        if (suffocationTicks == 1 || suffocationTicks % 20 == 0) {
            Diagnostics.get().event("SUFFOCATION_ESCAPE_FAILED", villager,
                    "no unoccupied dry cell within 12 of " + from.method_23854());
        }
        return true;
    }

    /** Nearest standable dry cell where the villager's box fits without block collision. */
    private class_2338 nearestUnoccupiedDryLanding(class_3218 world, class_2338 origin, int radius) {
        // Ring 0 is the origin column itself; heights run from two above to three below and the
        // first fitting cell is returned. Only block collisions are checked here, not other
        // entities.
        for (int r = 0; r <= radius; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    int ring = Math.max(Math.abs(dx), Math.abs(dz));
                    if (r > 0 && ring != r) continue;
                    for (int dy = 2; dy >= -3; dy--) {
                        class_2338 feet = origin.method_10069(dx, dy, dz);
                        if (!isStandableDryLanding(world, feet)) continue;
                        double ox = feet.method_10263() + 0.5D - villager.method_23317();
                        double oy = feet.method_10264() - villager.method_23318();
                        double oz = feet.method_10260() + 0.5D - villager.method_23321();
                        if (world.method_8587(villager,
                                villager.method_5829().method_989(ox, oy, oz))) {
                            return feet;
                        }
                    }
                }
            }
        }
        return null;
    }

    static boolean shouldContinueContactRetreat(
            long now, long contactRetreatUntil, boolean targetExists) {
        // Same strict deadline rule as the water retreat.
        return targetExists && now < contactRetreatUntil;
    }

    /** Blocks that hurt on contact, including lit campfires. */
    static boolean isContactHazard(class_2680 state) {
        // By Java precedence the lit-property checks bind only to the two campfire-style blocks;
        // the first four blocks always count.
        return state.method_27852(class_2246.field_16999)
                || state.method_27852(class_2246.field_10029)
                || state.method_27852(class_2246.field_10606)
                || state.method_27852(class_2246.field_27879)
                || (state.method_27852(class_2246.field_17350)
                || state.method_27852(class_2246.field_23860))
                && state.method_28498(class_2741.field_12548)
                && state.method_11654(class_2741.field_12548);
    }

    /**
     * Returns the first hazard cell found, scanning the lowest layer first, over the same expanded
     * box as the fire check.
     */
    private class_2338 touchingContactHazard(class_3218 world) {
        class_238 box = villager.method_5829().method_1009(0.04D, 0.02D, 0.04D);
        int minX = class_3532.method_15357(box.field_1323);
        int maxX = class_3532.method_15357(box.field_1320 - 1.0E-7D);
        int minY = class_3532.method_15357(box.field_1322 - 0.08D);
        int maxY = class_3532.method_15357(box.field_1325 - 1.0E-7D);
        int minZ = class_3532.method_15357(box.field_1321);
        int maxZ = class_3532.method_15357(box.field_1324 - 1.0E-7D);
        for (int y = minY; y <= maxY; y++) {
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    class_2338 p = new class_2338(x, y, z);
                    if (isContactHazard(world.method_8320(p))) return p;
                }
            }
        }
        return null;
    }

    /**
     * Looks for a landing away from the hazard: for each distance from 2 to radius it tries six
     * directions rotated from the away vector and six heights around the origin, and takes the
     * first cell with a solid dry floor, feet and head cells passing method_26215, outward
     * movement, and no hazard in its 3x3x3 surroundings.
     */
    private static class_2338 nearestContactSafe(
            class_3218 world, class_2338 origin, class_2338 hazard, int radius) {
        if (world == null || origin == null || hazard == null || radius < 1) {
            return null;
        }
        class_243 away = new class_243(
                origin.method_10263() - hazard.method_10263(), 0.0D,
                origin.method_10260() - hazard.method_10260());
        // Standing on the hazard column gives no direction, so +X is used.
        if (away.method_37268() < 1.0E-6D) {
            away = new class_243(1.0D, 0.0D, 0.0D);
        }
        away = away.method_1029();
        // Sample a small fan of directions around "away from the hazard".
        double[] angleOffsets = {0.0D, Math.PI / 4.0D, -Math.PI / 4.0D,
                Math.PI / 2.0D, -Math.PI / 2.0D, Math.PI};
        int[] verticalOffsets = {0, 1, -1, 2, -2, -3};

        for (int distance = 2; distance <= radius; distance++) {
            for (double angle : angleOffsets) {
                double cos = Math.cos(angle);
                double sin = Math.sin(angle);
                // Rotates the away vector by the angle; example: away (0,1) and angle pi/2 give
                // (-1,0), so distance 2 from origin (10,64,10) tests column X 8, Z 10.
                double dirX = away.field_1352 * cos - away.field_1350 * sin;
                double dirZ = away.field_1352 * sin + away.field_1350 * cos;
                int x = origin.method_10263() + (int) Math.round(dirX * distance);
                int z = origin.method_10260() + (int) Math.round(dirZ * distance);
                for (int dy : verticalOffsets) {
                    class_2338 feet = new class_2338(x, origin.method_10264() + dy, z);
                    class_2338 floor = feet.method_10074();
                    class_2680 below = world.method_8320(floor);
                    if (!below.method_26212(world, floor)
                            || !below.method_26227().method_15769()
                            || !world.method_8320(feet).method_26215()
                            || !world.method_8320(feet.method_10084()).method_26215()) {
                        continue;
                    }
                    // The candidate must move horizontally away from the hazard.
                    if (!contactCandidateMovesAway(origin, hazard, feet)) {
                        continue;
                    }
                    // No contact hazard anywhere in the surrounding 3x3x3 block.
                    if (contactMarginClear(world, feet)) {
                        return feet;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Requires the squared horizontal distance from the hazard to grow by more than 1 and the
     * candidate to stay on the origin's side. Example: origin offset (1,0) and candidate offset
     * (2,0) give 4 > 2 and dot 2 > 0, accepted; candidate offset (0,2) gives 4 > 2 but dot 0,
     * rejected.
     */
    static boolean contactCandidateMovesAway(
            class_2338 origin, class_2338 hazard, class_2338 candidate) {
        if (origin == null || hazard == null || candidate == null) {
            return false;
        }
        long startDx = origin.method_10263() - hazard.method_10263();
        long startDz = origin.method_10260() - hazard.method_10260();
        long candidateDx = candidate.method_10263() - hazard.method_10263();
        long candidateDz = candidate.method_10260() - hazard.method_10260();
        long startHorizontalSq = startDx * startDx + startDz * startDz;
        long candidateHorizontalSq = candidateDx * candidateDx + candidateDz * candidateDz;
        if (candidateHorizontalSq <= startHorizontalSq + 1L) {
            return false;
        }
        // Standing on the hazard gives no outward direction; any increase then counts.
        return startHorizontalSq == 0L
                || candidateDx * startDx + candidateDz * startDz > 0L;
    }

    /**
     * Rejects a landing if any of the 27 cells around and including it is a contact hazard.
     */
    private static boolean contactMarginClear(class_3218 world, class_2338 feet) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                for (int dy = -1; dy <= 1; dy++) {
                    if (isContactHazard(world.method_8320(feet.method_10069(dx, dy, dz)))) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Walks to the safe cell at speed factor 0.68 with sprint and gaze set; urgent mode, used
     * while touching, also adds 0.18 toward the cell and jumps, unless method_37268 of the offset
     * is 0.001 or less.
     */
    private void moveToContactSafety(class_2338 safe, boolean urgent) {
        villager.method_5942().method_6337(safe.method_10263() + 0.5D, safe.method_10264(),
                safe.method_10260() + 0.5D, 0.68D);
        villager.method_5728(true);
        villager.method_5988().method_6230(safe.method_10263() + 0.5D,
                safe.method_10264() + 0.5D, safe.method_10260() + 0.5D, 30.0F, 30.0F);

        // While still touching the hazard, add a push toward safety and jump.
        if (!urgent) {
            return;
        }
        class_243 away = new class_243(
                safe.method_10263() + 0.5D - villager.method_23317(), 0,
                safe.method_10260() + 0.5D - villager.method_23321());
        if (away.method_37268() > 0.001D) {
            away = away.method_1029();
            class_243 velocity = villager.method_18798();
            villager.method_18800(velocity.field_1352 + away.field_1352 * 0.18D,
                    velocity.field_1351,
                    velocity.field_1350 + away.field_1350 * 0.18D);
            villager.method_5993().method_6233();
        }
    }

    // DOOR DANCE

    void handleDoors() {
        if (!(villager.method_37908() instanceof class_3218 world)) return;

        // 1. Auto-close a door we opened.
        if (openedDoor != null) {
            class_2680 ds = world.method_8320(openedDoor);
            if (ds.method_26204() instanceof class_2323 door) {
                // A door found shut by someone else ends the hand-off without this villager
                // closing anything.
                if (!ds.method_11654(class_2323.field_10945)) {
                    brain.onShelteredFleeDoorHandoffEnded(openedDoor, openedDoorRouteTarget);
                    openedDoor = null; // someone else shut it
                    openedDoorForUrgentShelter = false;
                    openedDoorRouteTarget = null;
                } else {
                    class_1588 doorThreat =
                            nearestDoorThreat(world, openedDoor, COMPROMISED_DOOR_RADIUS);
                    boolean hostileNearDoor = doorThreat != null;
                    // Ordinary doors are inspected when the age is a multiple of ten; urgent
                    // leases and doors with a hostile nearby on every call.
                    if (!shouldInspectDoorClosure(
                            villager.field_6012,
                            openedDoorForUrgentShelter,
                            hostileNearDoor)) {
                        return;
                    }
                    // Another awake villager in the slightly widened door cell holds it open.
                    class_238 queueThreshold =
                            sharedDoorQueueThreshold(openedDoor);
                    // Only live, awake villagers other than this one that overlap the widened cell
                    // hold the door.
                    boolean someoneAtDoor = !world.method_8390(class_1646.class,
                            queueThreshold,
                            v -> v != villager && v.method_5805() && !v.method_6113()
                                    && v.method_5829().method_994(queueThreshold)).isEmpty();
                    // The opener must have left the door cell before the door is closed.
                    class_238 openerThreshold =
                            openerDoorClearanceThreshold(openedDoor);
                    boolean openerClear = !villager.method_5829().method_994(openerThreshold);
                    long openTicks = world.method_8510() - openedDoorAt;
                    boolean crossedTowardTarget = crossedDoorTowardTarget(
                            villager.method_24515(), openedDoor, openedDoorRouteTarget);
                    // For an urgent lease with a hostile near, the threat is re-judged with the
                    // route-aware test that allows screened ranged crossings; otherwise the plain
                    // nearest threat is used.
                    class_1588 compromisingDoorThreat = openedDoorForUrgentShelter && hostileNearDoor
                            ? nearestCompromisingDoorThreat(
                                    world, openedDoor, COMPROMISED_DOOR_RADIUS, openedDoorRouteTarget) : doorThreat;
                    // A screened crossing needs an urgent lease, a hostile near, no compromising
                    // threat, no completed crossing, and the brain confirming a screened route for
                    // this door.
                    boolean screenedRangedCrossing = openedDoorForUrgentShelter
                            && hostileNearDoor
                            && compromisingDoorThreat == null
                            && !crossedTowardTarget
                            && brain.screenedRangedDoorRouteActive(
                                    openedDoorRouteTarget, doorThreat, openedDoor);
                    boolean routeTargetStillStandable = openedDoorRouteTarget != null
                            && isStandableDryLanding(world, openedDoorRouteTarget);
                    boolean atExactRouteTarget = openedDoorRouteTarget != null
                            && openedDoorRouteTarget.equals(villager.method_24515());
                    // An urgent opener already on its exact target but still overlapping the door
                    // cell is steered off the threshold, and the method returns without closing.
                    if (shouldFinishOwnedDoorClearance(
                            openedDoorForUrgentShelter,
                            crossedTowardTarget,
                            openerClear,
                            routeTargetStillStandable,
                            atExactRouteTarget)) {
                        // Steer directly onto the route target's cell so the door cell clears.
                        villager.method_5942().method_6340();
                        villager.method_18799(ownedDoorClearanceVelocity(
                                villager.method_19538(), openedDoorRouteTarget,
                                villager.method_18798()));
                        villager.method_5988().method_6230(
                                openedDoorRouteTarget.method_10263() + 0.5D,
                                openedDoorRouteTarget.method_10264() + 0.5D,
                                openedDoorRouteTarget.method_10260() + 0.5D,
                                30.0F, 30.0F);
                        return;
                    }
                    // Computed before closing so the route can be rejected once the door is shut.
                    boolean urgentEntryFailedOutside =
                            urgentDoorRouteFailedOutside(openedDoorForUrgentShelter,
                                    crossedTowardTarget, compromisingDoorThreat != null,
                                    screenedRangedCrossing, openTicks);
                    // A hostile near the door shortens the lease to the urgent value and cancels
                    // any queue hold. Example: no urgency, no hostile, opened 40 ticks ago, opener
                    // clear, nobody queued: the door closes.
                    if (shouldCloseDoor(ds.method_11654(class_2323.field_10945),
                            openerClear, openTicks, shouldHoldDoorForQueue(someoneAtDoor, hostileNearDoor),
                            openedDoorForUrgentShelter || hostileNearDoor, screenedRangedCrossing)) {
                        class_2338 rejectedTarget =
                                urgentEntryFailedOutside ? openedDoorRouteTarget : null;
                        class_1588 rejectionThreat =
                                compromisingDoorThreat != null ? compromisingDoorThreat : doorThreat;
                        // The door and route target are copied before the lease fields are
                        // cleared, because the brain callbacks below still need them.
                        class_2338 closedDoor = openedDoor;
                        class_2338 closedRouteTarget = openedDoorRouteTarget;
                        door.method_10033(villager, world, ds, openedDoor, false);
                        villager.method_6104(class_1268.field_5808);
                        brain.noticeBlockChange(openedDoor);
                        openedDoor = null;
                        openedDoorForUrgentShelter = false;
                        openedDoorRouteTarget = null;
                        // Hand-off ends only after the door has actually been closed.
                        brain.onShelteredFleeDoorHandoffEnded(closedDoor, closedRouteTarget);
                        if (rejectedTarget != null) {
                            brain.rejectCompromisedDoorRoute(
                                    rejectedTarget, rejectionThreat, closedDoor);
                        }
                        return;
                    }
                }
            } else {
                // The door block is gone.
                brain.onShelteredFleeDoorHandoffEnded(openedDoor, openedDoorRouteTarget);
                openedDoor = null;
                openedDoorForUrgentShelter = false;
                openedDoorRouteTarget = null;
            }
        }

        // Never open a second door while one we opened is still held.
        if (openedDoor != null) {
            return;
        }

        if (villager.method_5942().method_6357()) {
            return; // no active journey — nothing to obstruct
        }

        // 2. Open a door we're about to walk into, or one on the current route.
        class_243 vel = villager.method_18798();
        class_2338 doorPos = null;
        class_2338 routeIntent = brain.doorRouteIntent();
        class_11 activeDoorPath = villager.method_5942().method_6345();
        class_2338 installedPathTarget = activeDoorPath == null || activeDoorPath.method_46()
                ? null : activeDoorPath.method_48();
        // Probing ahead needs method_37268 of the velocity to be at least 0.0008; the probe is one
        // block along the unit velocity at foot height, plus the cell above.
        if (vel.method_37268() >= 0.0008D) {
            class_243 dir = vel.method_1029();
            // Probe one block ahead at foot and head height.
            class_2338 ahead = class_2338.method_49637(
                    villager.method_23317() + dir.field_1352, villager.method_23318(),
                    villager.method_23321() + dir.field_1350);
            for (class_2338 pos : new class_2338[]{ahead, ahead.method_10084()}) {
                if (isClosedWoodenDoor(world, pos)) {
                    doorPos = pos;
                    break;
                }
            }
        }
        boolean routeFallback = false;
        boolean fleeRouteFallback = false;
        boolean shelterRouteFallback = false;
        boolean ordinaryRouteFallback = false;
        if (doorPos == null) {
            // Without a door directly ahead, the search follows the safety route intent or,
            // failing that, the installed path's target.
            class_2338 fallbackTarget =
                    closedDoorFallbackTarget(routeIntent, installedPathTarget);
            if (fallbackTarget != null) {
                doorPos = nearestClosedDoorOnRoute(world, villager.method_24515(), fallbackTarget, PROVEN_ROUTE_DOOR_SEARCH_RADIUS);
                routeFallback = doorPos != null;
                fleeRouteFallback = routeFallback && brain.shelteredFleeDoorIntentActive();
                shelterRouteFallback = routeFallback && brain.shelterDoorIntentActive();
                // An ordinary fallback has no route intent and no flee or shelter intent; the
                // remaining case is logged as a sleep door.
                ordinaryRouteFallback = routeFallback && routeIntent == null
                        && !fleeRouteFallback && !shelterRouteFallback;
            }
        }

        if (doorPos != null) {
            class_2680 st = world.method_8320(doorPos);
            // Normalize to the lower half for the bool property.
            if (st.method_11654(class_2323.field_10946) == class_2756.field_12609) {
                doorPos = doorPos.method_10074();
                st = world.method_8320(doorPos);
            }
            boolean activeAcuteFleeDoorGuard = brain.acuteFleeDoorThreatGuardActive();
            // Under an acute flee guard, a route intent the door does not lie on is dropped, so
            // the door is judged as untracked.
            if (routeIntent != null && activeAcuteFleeDoorGuard
                    && !doorIsOnRoute(villager.method_24515(), doorPos, routeIntent)) {
                routeIntent = null;
                fleeRouteFallback = false;
            }
            boolean untrackedFleeDoorGuard = routeIntent == null && activeAcuteFleeDoorGuard;
            boolean bodyOccupiesClosedThreshold = villager.method_24515().equals(doorPos);
            boolean recentlyCompromisedHomeDoor =
                    brain.recentlyCompromisedHomeDoor(doorPos);
            class_2338 registeredHomeInterior =
                    brain.registeredCompletedHomeDoorInterior(doorPos);
            // An untracked door that is a completed home door takes that home's interior as its
            // route intent and is handled as a tracked flee route.
            if (untrackedFleeDoorGuard) {
                class_2338 recoveredHomeInterior =
                        brain.recoverCompletedHomeDoorIntent(doorPos);
                if (recoveredHomeInterior != null) {
                    // Use the registered home interior as the route intent for this door.
                    routeIntent = recoveredHomeInterior;
                    fleeRouteFallback = true;
                    untrackedFleeDoorGuard = false;
                }
            }
            // Tracked doors use the route-aware threat test; untracked doors are checked for
            // threats only under the acute flee guard.
            class_1588 doorThreat = routeIntent == null
                    ? (untrackedFleeDoorGuard ? nearestDoorThreat(world, doorPos, COMPROMISED_DOOR_RADIUS) : null)
                    : nearestCompromisingDoorThreat(
                            world, doorPos, COMPROMISED_DOOR_RADIUS, routeIntent);
            class_2338 sameSideHomeExit = null;
            // A threatened registered home door may still be opened outward when the pursuer is
            // already inside, provided the opposite cell passes threatenedHomeDoorExitProved.
            if (doorThreat != null && !bodyOccupiesClosedThreshold && registeredHomeInterior != null) {
                class_2338 candidate = oppositeDoorCell(
                        villager.method_24515(), doorPos, st.method_11654(class_2323.field_10938));
                if (candidate != null
                        && threatenedHomeDoorExitProved(
                                villager.method_24515(), doorPos, doorThreat.method_24515(),
                                registeredHomeInterior, st.method_11654(class_2323.field_10938),
                                isStandableDryLanding(world, candidate),
                                RouteSafety.bordersDamagingDrop(world, candidate))) {
                    sameSideHomeExit = candidate;
                }
            }
            // Under the acute guard, an untracked, recently compromised home door without a proven
            // exit stays shut silently, with no rejection sent to the brain.
            if (untrackedFleeDoorGuard
                    && !bodyOccupiesClosedThreshold
                    && recentlyCompromisedHomeDoor
                    && sameSideHomeExit == null) {
                return;
            }
            if (shouldRefuseThreatenedClosedDoor(
                    doorThreat != null, bodyOccupiesClosedThreshold, sameSideHomeExit != null)) {
                // Leave a threatened door shut and let the brain look for another route.
                if (routeIntent != null) {
                    brain.rejectCompromisedDoorRoute(routeIntent, doorThreat, doorPos);
                } else {
                    brain.rejectUntrackedFleeDoor(doorThreat, doorPos);
                }
                return;
            }
            class_2323 door = (class_2323) st.method_26204();
            // Opening records the lease; a route target is kept only for an urgent opening that
            // has an intent.
            door.method_10033(villager, world, st, doorPos, true);
            villager.method_6104(class_1268.field_5808);
            openedDoor = doorPos.method_10062(); // remember "this one was us" to close later
            openedDoorAt = world.method_8510();
            openedDoorForUrgentShelter =
                    brain.shelteredFleeDoorIntentActive() || brain.shelterDoorIntentActive();
            openedDoorRouteTarget = openedDoorForUrgentShelter && routeIntent != null
                    ? routeIntent.method_10062() : null;
            brain.onShelteredFleeDoorOpened(openedDoor, openedDoorRouteTarget);
            if (sameSideHomeExit != null) {
                brain.onThreatenedHomeDoorExitOpened(openedDoor, sameSideHomeExit, doorThreat);
                Diagnostics.get().event("FLEE_HOME_INTRUDER_EXIT", villager,
                        "opened registered home exit toward " + sameSideHomeExit.method_23854()
                                + " because pursuer was already inside");
            }
            if (doorThreat != null && bodyOccupiesClosedThreshold) {
                Diagnostics.get().event("FLEE_DOOR_EXTRICATION", villager,
                        "opened occupied threatened threshold at " + doorPos.method_23854());
            }
            // Only doors found by the route fallback are logged, labelled by the intent that led
            // to them.
            if (routeFallback) {
                Diagnostics.get().event(
                        fleeRouteFallback ? "FLEE_DOOR_OPENED"
                                : shelterRouteFallback ? "SHELTER_DOOR_OPENED"
                                : ordinaryRouteFallback ? "ROUTE_DOOR_OPENED" : "SLEEP_DOOR_OPENED",
                        villager,
                        "opened stalled route at " + doorPos.method_23854());
            }
        }
    }

    /** The safety route intent if present, otherwise the installed path's target. */
    static class_2338 closedDoorFallbackTarget(
            class_2338 safetyRouteIntent, class_2338 installedPathTarget) {
        // The safety route intent takes priority even when a path is installed.
        return safetyRouteIntent != null ? safetyRouteIntent : installedPathTarget;
    }

    /**
     * A threatened closed door stays shut unless the villager stands in it or a home exit
     * on the far side has been proven.
     */
    static boolean shouldRefuseThreatenedClosedDoor(
            boolean visibleThreat, boolean bodyOccupiesThreshold, boolean provedHomeExit) {
        // No threat opens; a threat while standing in the doorway opens so the villager is not
        // trapped; a threat with a proved home exit opens; any other threat refuses.
        return visibleThreat && !bodyOccupiesThreshold && !provedHomeExit;
    }

    /**
     * The cell beyond the door on a straight one-block crossing along the door's facing
     * axis; corners and mismatched axes yield null.
     */
    static class_2338 oppositeDoorCell(
            class_2338 body, class_2338 door, class_2350 facing) {
        // Vertical facings and a body at a different height than the door are rejected.
        if (body == null || door == null || facing == null
                || facing.method_10166().method_10178() || body.method_10264() != door.method_10264()) {
            return null;
        }
        int dx = door.method_10263() - body.method_10263();
        int dz = door.method_10260() - body.method_10260();
        // Only an orthogonal neighbour of the door qualifies; diagonal or distant bodies give
        // null.
        if (Math.abs(dx) + Math.abs(dz) != 1) {
            return null;
        }
        class_2350.class_2351 crossingAxis =
                dx != 0 ? class_2350.class_2351.field_11048
                        : class_2350.class_2351.field_11051;
        // Example: body (0,64,0) and door (1,64,0) cross along X, so a door facing along X gives
        // the exit (2,64,0) and one facing along Z gives null.
        if (facing.method_10166() != crossingAxis) {
            return null;
        }
        return door.method_10069(dx, 0, dz);
    }

    /**
     * Body and threat must both be on the interior side of the door, the exit on the
     * exterior side, and the exit must be further from the threat than the body.
     */
    static boolean threatenedHomeDoorExitProved(
            class_2338 body, class_2338 door, class_2338 threat,
            class_2338 registeredInterior, class_2350 facing,
            boolean exitStandable, boolean exitBordersDamagingDrop) {
        class_2338 exit = oppositeDoorCell(body, door, facing);
        if (exit == null || threat == null || registeredInterior == null
                || !exitStandable || exitBordersDamagingDrop) {
            return false;
        }
        // Side of the door plane is the sign of the dot product with the interior direction.
        long interiorX = registeredInterior.method_10263() - door.method_10263();
        long interiorZ = registeredInterior.method_10260() - door.method_10260();
        if (interiorX == 0L && interiorZ == 0L) {
            // No interior direction, so the sides cannot be told apart.
            return false;
        }
        long bodySide = (body.method_10263() - door.method_10263()) * interiorX
                + (body.method_10260() - door.method_10260()) * interiorZ;
        long threatSide = (threat.method_10263() - door.method_10263()) * interiorX
                + (threat.method_10260() - door.method_10260()) * interiorZ;
        long exitSide = (exit.method_10263() - door.method_10263()) * interiorX
                + (exit.method_10260() - door.method_10260()) * interiorZ;
        if (bodySide <= 0L || threatSide <= 0L || exitSide >= 0L) {
            return false;
        }
        return squaredBlockDistance(exit, threat) > squaredBlockDistance(body, threat);
    }

    /**
     * Squared 3D block distance, with the products taken in long.
     */
    private static long squaredBlockDistance(class_2338 first, class_2338 second) {
        long dx = first.method_10263() - second.method_10263();
        long dy = first.method_10264() - second.method_10264();
        long dz = first.method_10260() - second.method_10260();
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Closes an opened door once the opener has cleared it, the minimum open time has
     * passed and nobody is queued. Urgent entries use a short lease unless a screened
     * ranged crossing is in progress.
     */
    static boolean shouldCloseDoor(boolean open, boolean openerClearOfDoor,
            long openTicks, boolean holdForQueue, boolean urgentRoute) {
        return shouldCloseDoor(open, openerClearOfDoor, openTicks,
                holdForQueue, urgentRoute, false);
    }

    static boolean shouldCloseDoor(boolean open, boolean openerClearOfDoor,
            long openTicks, boolean holdForQueue, boolean urgentRoute,
            boolean screenedRangedCrossing) {
        // Minimum open time: 40 ticks for ordinary doors, 8 for urgent ones, and 40 for an urgent
        // door during a screened ranged crossing.
        long minimumLease = urgentRoute
                ? screenedRangedCrossing ? SCREENED_RANGED_CROSSING_TICKS
                : 8L : 40L;
        return open
                && openerClearOfDoor
                && openTicks >= minimumLease
                && !holdForQueue;
    }

    /**
     * An urgent opener that crossed toward its target and stands on it, but still
     * overlaps the door cell, keeps finishing its own clearance.
     */
    static boolean shouldFinishOwnedDoorClearance(
            boolean urgentRoute, boolean crossedTowardTarget, boolean openerClear,
            boolean routeTargetStillStandable, boolean atExactRouteTarget) {
        // Needed only when the urgent opener stands on its exact, still-standable target while its
        // box still overlaps the door cell.
        return urgentRoute && crossedTowardTarget && !openerClear
                && routeTargetStillStandable && atExactRouteTarget;
    }

    /**
     * Horizontal velocity toward the route target's cell centre, capped at 0.12 blocks per
     * tick; the vertical component is kept.
     */
    static class_243 ownedDoorClearanceVelocity(
            class_243 position, class_2338 routeTarget, class_243 currentVelocity) {
        if (position == null || routeTarget == null || currentVelocity == null) {
            return currentVelocity;
        }
        double dx = routeTarget.method_10263() + 0.5D - position.field_1352;
        double dz = routeTarget.method_10260() + 0.5D - position.field_1350;
        double distance = Math.sqrt(dx * dx + dz * dz);
        // Example: 0.5 blocks away gives scale 0.24 and a speed of 0.12; 0.05 blocks away gives
        // scale 1 and moves straight onto the centre. Within 0.02 the horizontal velocity is
        // zeroed.
        if (distance <= 0.02D) {
            return new class_243(0.0D, currentVelocity.field_1351, 0.0D);
        }
        double scale = Math.min(0.12D, distance) / distance;
        return new class_243(dx * scale, currentVelocity.field_1351, dz * scale);
    }

    /** Door cell widened slightly; another villager inside it holds the door open. */
    static class_238 sharedDoorQueueThreshold(class_2338 door) {
        // The queue box (0.2 margin) is wider than the opener box (0.15), so a villager at the
        // edge can hold the door after the opener already counts as clear.
        return new class_238(door).method_1009(0.2D, 0.05D, 0.2D);
    }

    /** Door cell widened slightly; the opener must be outside it before the door closes. */
    static class_238 openerDoorClearanceThreshold(class_2338 door) {
        return new class_238(door).method_1009(0.15D, 0.05D, 0.15D);
    }

    /**
     * An urgent entry failed outside when the opener has not crossed and either a
     * compromising threat is present or a screened ranged crossing outlasted its lease.
     */
    static boolean urgentDoorRouteFailedOutside(
            boolean urgentRoute, boolean crossedTowardTarget,
            boolean compromisingOccupancy, boolean screenedRangedRisk, long openTicks) {
        // Example: urgent, uncrossed, no compromising threat, screened risk at 39 ticks is not a
        // failure; at 40 ticks it is.
        return urgentRoute && !crossedTowardTarget
                && (compromisingOccupancy
                || (screenedRangedRisk && openTicks >= SCREENED_RANGED_CROSSING_TICKS));
    }

    /**
     * Whether the opener is past the door on the target's side, judged along the dominant
     * axis from the door to the target.
     */
    static boolean crossedDoorTowardTarget(
            class_2338 opener, class_2338 door,
            class_2338 routeTarget) {
        if (opener == null || door == null || routeTarget == null) {
            return false;
        }
        long targetX = routeTarget.method_10263() - door.method_10263();
        long targetZ = routeTarget.method_10260() - door.method_10260();
        long openerX = opener.method_10263() - door.method_10263();
        long openerZ = opener.method_10260() - door.method_10260();
        if (targetX == 0L && targetZ == 0L) {
            return false;
        }
        // Only the sign along the dominant axis matters. Door (0,0), target (5,2): X dominates, so
        // an opener at x 1 has crossed and one at x 0, in the door's column, has not.
        return Math.abs(targetX) >= Math.abs(targetZ)
                ? targetX * openerX > 0L : targetZ * openerZ > 0L;
    }

    /** Returns whether this villager still holds the named opened door for that route target. */
    boolean ownsOpenedDoor(class_2338 door, class_2338 routeTarget) {
        // Both the door and the route target must match; a lease without a route target never
        // matches.
        return door != null && door.equals(openedDoor)
                && routeTarget != null && routeTarget.equals(openedDoorRouteTarget);
    }

    /** Returns whether a door opened by this villager is still being held. */
    boolean hasOwnedDoor() {
        return openedDoor != null;
    }

    // PERSISTENCE

    class_2487 writeNbt() {
        class_2487 n = new class_2487();
        if (groundedFireSmotherTicks > 0) {
            n.method_10569("fireSmother", normalizeFireSmotherProgress(groundedFireSmotherTicks));
        }
        if (openedDoor == null) {
            return n;
        }
        n.method_10544("openedDoor", openedDoor.method_10063());
        if (openedDoorForUrgentShelter) n.method_10556("urgentShelter", true);
        if (openedDoorRouteTarget != null) {
            n.method_10544("routeTarget", openedDoorRouteTarget.method_10063());
        }
        return n;
    }

    /**
     * Starts from a clean lease, so a missing or null tag restores no held door. A stored door is
     * kept only within 16 blocks of the villager and its route target only within 32 of the door;
     * the opening time is set 40 ticks back so every lease length is already met at the next
     * inspection.
     */
    void readNbt(class_2487 n) {
        openedDoor = null;
        openedDoorAt = Long.MIN_VALUE;
        openedDoorForUrgentShelter = false;
        openedDoorRouteTarget = null;
        groundedFireSmotherTicks =
                n == null ? 0 : normalizeFireSmotherProgress(n.method_10550("fireSmother"));
        if (n != null && n.method_10545("openedDoor")) {
            class_2338 candidate = class_2338.method_10092(n.method_10537("openedDoor"));
            if (!ownedDoorCanRestore(villager.method_24515(), candidate)) {
                return;
            }
            openedDoor = candidate.method_10062();
            openedDoorAt = villager.method_37908().method_8510();
            openedDoorForUrgentShelter = n.method_10577("urgentShelter");
            if (n.method_10545("routeTarget")) {
                class_2338 target = class_2338.method_10092(n.method_10537("routeTarget"));
                if (candidate.method_19771(target, 32.0D)) {
                    openedDoorRouteTarget = target.method_10062();
                }
            }
            long now = villager.method_37908() != null
                    ? villager.method_37908().method_8510() : 0L;
            // Backdate the opening so the restored door can be closed on the next check.
            openedDoorAt = now - 40L;
        }
    }

    /** Only a door within 16 blocks of the villager is restored as held. */
    static boolean ownedDoorCanRestore(class_2338 owner, class_2338 door) {
        // Example: a door 20 blocks from the villager is not restored as held.
        return owner != null && door != null && owner.method_19771(door, 16.0D);
    }

    /**
     * Example: age 30 gives floorMod 0 and inspects; age 31 waits unless urgent or threatened;
     * floorMod keeps negative ages in 0..9.
     */
    static boolean shouldInspectDoorClosure(
            int entityAge, boolean urgentLease, boolean hostileNearDoor) {
        // Urgent or threatened doors are checked every tick, others every tenth tick.
        return urgentLease || hostileNearDoor || Math.floorMod(entityAge, 10) == 0;
    }
    /**
     * Queued villagers hold a door open only while no hostile is near it.
     */
    static boolean shouldHoldDoorForQueue(boolean hasQueuedOccupant, boolean hostileNearDoor) {
        return hasQueuedOccupant && !hostileNearDoor;
    }

    /**
     * Single-distance form without a screened crossing.
     */
    static boolean doorEntryIsDefensible(double nearestHostileDistanceSq) {
        return doorEntryIsDefensible(nearestHostileDistanceSq, false);
    }

    /**
     * Defensible when the nearest hostile is more than six blocks from the door, or more
     * than three blocks during a screened ranged crossing.
     */
    static boolean doorEntryIsDefensible(
            double nearestHostileDistanceSq, boolean screenedRangedCrossing) {
        // 36 and 9 are 6 and 3 blocks squared.
        return nearestHostileDistanceSq > 36.0D
                || (screenedRangedCrossing
                && nearestHostileDistanceSq > 9.0D);
    }

    /**
     * Also defensible when the hostile is beyond three blocks and at least three blocks
     * further from the door than the resident.
     */
    static boolean doorEntryIsDefensible(
            double nearestResidentDistanceSq,
            double nearestHostileDistanceSq,
            boolean screenedRangedCrossing) {
        // Example without a screened crossing: resident at squared 1 and hostile at squared 25
        // fail the first test, but 5 - 1 = 4 is at least 3, so entry is defensible. Non-finite or
        // negative inputs and hostiles within 3 blocks never pass this margin.
        if (doorEntryIsDefensible(nearestHostileDistanceSq, screenedRangedCrossing)) {
            return true;
        }
        if (!Double.isFinite(nearestResidentDistanceSq)
                || nearestResidentDistanceSq < 0.0D
                || !Double.isFinite(nearestHostileDistanceSq)
                || nearestHostileDistanceSq <= 9.0D) {
            return false;
        }
        double residentDistance = Math.sqrt(nearestResidentDistanceSq);
        double hostileDistance = Math.sqrt(nearestHostileDistanceSq);
        return hostileDistance - residentDistance >= 3.0D;
    }

    private class_1588 nearestDoorThreat(
            class_3218 world, class_2338 door, double range) {
        return nearestDoorThreat(world, door, range, null, false);
    }

    private class_1588 nearestCompromisingDoorThreat(
            class_3218 world, class_2338 door,
            double range, class_2338 compromisedRouteTarget) {
        return nearestDoorThreat(world, door, range, compromisedRouteTarget, true);
    }

    /** Nearest live hostile near the door whose presence makes entry indefensible. */
    private class_1588 nearestDoorThreat(
            class_3218 world, class_2338 door, double range,
            class_2338 compromisedRouteTarget, boolean screenAccuratelyRangedApproach) {
        if (world == null || door == null || range < 0.0D) {
            return null;
        }
        class_238 search = new class_238(door).method_1014(range);
        // This villager's squared distance to the door centre, used for the resident margin.
        double residentDistance = villager.method_5649(
                door.method_10263() + 0.5D,
                door.method_10264() + 0.5D,
                door.method_10260() + 0.5D);
        class_1588 best = null;
        double bestDistance = Double.MAX_VALUE;
        for (class_1588 hostile : world.method_8390(class_1588.class, search,
                h -> h.method_5805() && CombatSystem.isProactiveVillagerThreat(h, villager))) {
            double distance = hostile.method_5649(
                    door.method_10263() + 0.5D,
                    door.method_10264() + 0.5D,
                    door.method_10260() + 0.5D);
            boolean screenedRangedCrossing = screenAccuratelyRangedApproach
                    && brain.screenedRangedDoorRouteActive(
                            compromisedRouteTarget, hostile, door);
            boolean defensible = screenAccuratelyRangedApproach
                    ? doorEntryIsDefensible(
                            residentDistance, distance, screenedRangedCrossing)
                    : doorEntryIsDefensible(distance, false);
            if (defensible) {
                continue;
            }
            // NaN distances never win; equal distances are broken by UUID order.
            if (distance < bestDistance
                    || (Double.compare(distance, bestDistance) == 0
                    && best != null
                    && hostile.method_5667().compareTo(best.method_5667()) < 0)) {
                best = hostile;
                bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * A door block other than field_9973 whose open property is false.
     */
    private static boolean isClosedWoodenDoor(class_3218 world, class_2338 p) {
        class_2680 s = world.method_8320(p);
        return s.method_26204() instanceof class_2323
                && !s.method_27852(class_2246.field_9973)
                && !s.method_11654(class_2323.field_10945);
    }

    /**
     * The door must lie ahead of the villager, closer to the destination than the
     * villager is, and within two blocks of the straight line to the destination.
     */
    static boolean doorIsOnRoute(class_2338 bodyLeading, class_2338 door,
            class_2338 destination) {
        if (bodyLeading == null || door == null || destination == null) return false;
        long tx = destination.method_10263() - bodyLeading.method_10263();
        long tz = destination.method_10260() - bodyLeading.method_10260();
        long dx = door.method_10263() - bodyLeading.method_10263();
        long dz = door.method_10260() - bodyLeading.method_10260();
        long targetSq = tx * tx + tz * tz;
        // Rejects a zero-length route and doors at or behind the line through the body
        // perpendicular to the route.
        if (targetSq == 0L || dx * tx + dz * tz <= 0L) return false;

        long remainingX = destination.method_10263() - door.method_10263();
        long remainingZ = destination.method_10260() - door.method_10260();
        if (remainingX * remainingX + remainingZ * remainingZ >= targetSq) return false;
        // cross squared over targetSq is the squared distance from the line, so this allows 2
        // blocks. Example: body (0,0), destination (10,0), door (3,1): dot 30, remaining 50 < 100,
        // cross -10, 100 <= 400, on route.
        long cross = dx * tz - dz * tx;
        return cross * cross <= 4L * targetSq;
    }

    /** Closest closed wooden door within the given ring radius that lies on the route to the destination. */
    private static class_2338 nearestClosedDoorOnRoute(
            class_3218 world,
            class_2338 bodyLeading, class_2338 destination,
            int horizontalRadius) {
        // Scans ring perimeters 1..radius and heights -1..2, keeping the closest on-route closed
        // door by squared distance; on a tie the first one found is kept.
        class_2338 best = null;
        double bestDistance = Double.MAX_VALUE;
        for (int r = 1; r <= horizontalRadius; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    for (int dy = -1; dy <= 2; dy++) {
                        class_2338 pos = bodyLeading.method_10069(dx, dy, dz);
                        if (!doorIsOnRoute(bodyLeading, pos, destination)
                                || !isClosedWoodenDoor(world, pos)) {
                            continue;
                        }
                        double distance = pos.method_10262(bodyLeading);
                        if (distance < bestDistance) {
                            bestDistance = distance;
                            best = pos.method_10062();
                        }
                    }
                }
            }
        }
        return best;
    }

    // VOID RESCUE

    /**
     * A villager that has fallen below the world cannot walk back. This reflex teleports
     * it to a dry landing near home or the village centre. Returns true whenever the
     * villager is near the bottom of the world.
     */
    boolean rescueFromVoid() {
        // The height test runs before the server check, so any body under minY + 2 claims the tick
        // even where no rescue can run.
        int minY = villager.method_37908().method_31607();
        if (villager.method_23318() >= minY + 2) {
            return false;
        }

        if (!(villager.method_37908() instanceof class_3218 serverWorld)) {
            return true;
        }

        // Navigation is stopped before any destination is known, so this happens even when no
        // landing is found.
        villager.method_5942().method_6340();
        villager.method_18799(class_243.field_1353);

        class_2338 safe = memoryBank.recallLocation("home");
        if (safe == null) {
            safe = VillageManager.getInstance()
                    .getVillageCenter(villager.method_5667());
        }

        // Without a home or village centre, or without a landing within 8 rings of it, the call
        // still returns true and tries again on the next call.
        if (safe == null) return true;
        class_2338 landing = nearestDryLandingNear(serverWorld, safe, 8);
        if (landing == null) return true;
        boolean rescued = villager.method_48105(
                serverWorld, landing.method_10263() + 0.5D, landing.method_10264(),
                landing.method_10260() + 0.5D, Set.of(),
                villager.method_36454(), villager.method_36455());
        if (rescued) {
            psychologySystem.addStress(0.05f);
        } else {
            Diagnostics.get().event("VOID_RESCUE_FAILED", villager,
                    "safe destination rejected at " + landing.method_23854());
        }
        return true;
    }

    // HELPERS

    private class_2338 cachedDryLand16() {
        // A fresh search runs on one call in nine; a null result is cached as well.
        if (dryLandTtl > 0) {
            dryLandTtl--;
            return cachedDryLand;
        }
        cachedDryLand = nearestDryLand(16);
        dryLandTtl = 8;
        return cachedDryLand;
    }

    /** Nearest dry landing in outward square rings around the villager. */
    private class_2338 nearestDryLand(int radius) {
        // Ring 0 is skipped, so the villager's own column is never returned; each column tests
        // ground cells from two above to three below and returns the cell above them, so feet
        // heights from three above to two below.
        class_2338 origin = villager.method_24515();
        class_1937 world = villager.method_37908();
        for (int r = 1; r <= radius; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) {
                        continue;
                    }
                    for (int dy = 2; dy >= -3; dy--) {
                        class_2338 ground = origin.method_10069(dx, dy, dz);
                        class_2338 feet = ground.method_10084();
                        if (isStandableDryLanding(world, feet)) {
                            return feet;
                        }
                    }
                }
            }
        }
        return null;
    }

    /** Dry landing near origin that is noticeably further from the water cell. */
    private class_2338 dryLandFurtherFrom(class_2338 origin,
            class_2338 waterCell, int radius) {
        return nearestDryLandFurtherFrom(villager.method_37908(), origin, waterCell, radius);
    }

    /**
     * Nearest dry landing around origin whose squared distance to the danger exceeds the
     * origin's by more than four.
     */
    static class_2338 nearestDryLandFurtherFrom(
            class_1937 world, class_2338 origin,
            class_2338 danger, int radius) {
        // Example: an origin 3 blocks from the danger (squared 9) needs a landing with squared
        // distance above 13.
        if (world == null || origin == null || danger == null || radius < 1) return null;
        double originDistance = origin.method_10262(danger);
        for (int r = 1; r <= radius; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    for (int dy = 2; dy >= -3; dy--) {
                        class_2338 ground = origin.method_10069(dx, dy, dz);
                        class_2338 dry = ground.method_10084();
                        if (isStandableDryLanding(world, dry)
                                && dry.method_10262(danger) > originDistance + 4.0D) {
                            return dry;
                        }
                    }
                }
            }
        }
        return null;
    }

    /** Best one-block dry step that increases distance from the danger. */
    static class_2338 safestDryStepFurtherFrom(class_1937 world,
            class_2338 origin, class_2338 danger) {
        // Flee-step family: the overloads differ only in whether the mover's box must fit, whether
        // steps may not move away from a civic anchor, whether non-gaining steps may serve as
        // fallback, and which feet cells are excluded; all end in
        // safestDryStepFurtherFromExcluding.
        if (danger == null) return null;
        return safestDryStepFurtherFrom(world, origin,
                class_243.method_24955(danger), null, false, null);
    }

    static class_2338 safestDryStepFurtherFromWithinCivicRadius(
            class_1937 world, class_2338 origin,
            class_2338 danger, class_2338 civicAnchor) {
        if (danger == null) return null;
        // Civic variants refuse a step whose squared horizontal distance to the anchor exceeds the
        // origin's.
        return safestDryStepFurtherFrom(world, origin,
                class_243.method_24955(danger), civicAnchor, true, null);
    }

    /** Like the plain variant, but the mover's box must also fit at the step. */
    static class_2338 safestUnoccupiedDryStepFurtherFrom(
            class_1937 world, class_2338 origin,
            class_2338 danger, class_1646 mover) {
        if (danger == null) return null;
        return safestDryStepFurtherFrom(world, origin,
                class_243.method_24955(danger), null, false, mover);
    }

    static class_2338 safestUnoccupiedDryStepFurtherFrom(
            class_1937 world, class_2338 origin,
            class_243 danger, class_1646 mover) {
        return safestDryStepFurtherFrom(world, origin, danger, null, false, mover);
    }

    static class_2338 safestUnoccupiedDryStepFurtherFrom(
            class_1937 world, class_2338 origin,
            class_243 danger, class_1646 mover,
            Set<class_2338> excludedFeetCells) {
        return safestDryStepFurtherFromExcluding(world, origin, danger,
                null, false, mover, false, excludedFeetCells);
    }

    static class_2338 safestUnoccupiedDryStepFurtherFromWithinCivicRadius(
            class_1937 world, class_2338 origin,
            class_2338 danger, class_2338 civicAnchor,
            class_1646 mover) {
        if (danger == null) return null;
        return safestDryStepFurtherFrom(world, origin,
                class_243.method_24955(danger), civicAnchor, true, mover);
    }

    static class_2338 safestUnoccupiedDryStepFurtherFromWithinCivicRadius(
            class_1937 world, class_2338 origin,
            class_243 danger, class_2338 civicAnchor,
            class_1646 mover) {
        return safestDryStepFurtherFrom(world, origin, danger, civicAnchor, true, mover);
    }

    static class_2338 safestUnoccupiedDryStepFurtherFromWithinCivicRadius(
            class_1937 world, class_2338 origin,
            class_243 danger, class_2338 civicAnchor,
            class_1646 mover,
            Set<class_2338> excludedFeetCells) {
        return safestDryStepFurtherFromExcluding(world, origin, danger,
                civicAnchor, true, mover, false, excludedFeetCells);
    }

    /**
     * Lateral avoidance may keep constant range but must never advance toward a fixed danger.
     */
    static class_2338 safestUnoccupiedDryStepNotToward(
            class_1937 world, class_2338 origin,
            class_243 danger, class_1646 mover) {
        // Allows a lateral fallback step that loses no more than the epsilon when no step gains
        // distance.
        return safestDryStepFurtherFrom(world, origin, danger, null, false, mover, true);
    }

    static class_2338 safestUnoccupiedDryStepNotToward(
            class_1937 world, class_2338 origin,
            class_243 danger, class_1646 mover,
            Set<class_2338> excludedFeetCells) {
        return safestDryStepFurtherFromExcluding(world, origin, danger,
                null, false, mover, true, excludedFeetCells);
    }

    static class_2338 safestUnoccupiedDryStepNotTowardWithinCivicRadius(
            class_1937 world, class_2338 origin,
            class_243 danger, class_2338 civicAnchor,
            class_1646 mover) {
        return safestDryStepFurtherFrom(world, origin, danger, civicAnchor, true, mover, true);
    }

    static class_2338 safestUnoccupiedDryStepNotTowardWithinCivicRadius(
            class_1937 world, class_2338 origin,
            class_243 danger, class_2338 civicAnchor,
            class_1646 mover,
            Set<class_2338> excludedFeetCells) {
        return safestDryStepFurtherFromExcluding(world, origin, danger,
                civicAnchor, true, mover, true, excludedFeetCells);
    }

    /**
     * When the origin itself is not standable, picks the neighbouring dry cell that the
     * mover's box overlaps most, preferring the one further from the danger.
     */
    static class_2338 touchingDryEdgeSupport(class_1937 world,
            class_2338 origin, class_243 danger,
            class_1646 mover) {
        // Applies only when the origin itself is not standable. Each of the eight neighbours must
        // be standable, overlap the body horizontally by more than 1e-6, and fit the moved box
        // without block or entity collision.
        if (world == null || origin == null || danger == null || mover == null
                || isStandableDryLanding(world, origin)) return null;
        class_238 body = mover.method_5829();
        class_2338 best = null;
        double bestOverlap = -1.0D;
        double bestDistance = -1.0D;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0) continue;
                class_2338 feet = origin.method_10069(dx, 0, dz);
                if (!isStandableDryLanding(world, feet)) continue;
                double overlap = horizontalSupportOverlap(
                        body.field_1323, body.field_1320, body.field_1321, body.field_1324,
                        feet.method_10263(), feet.method_10260());
                // A cell touched only along an edge gives no real support.
                if (overlap <= 1.0E-6D) continue;
                double ox = feet.method_10263() + 0.5D - mover.method_23317();
                double oy = feet.method_10264() - mover.method_23318();
                double oz = feet.method_10260() + 0.5D - mover.method_23321();
                class_238 destination = body.method_989(ox, oy, oz);
                if (!world.method_8587(mover, destination)
                        || !world.method_8335(mover, destination).isEmpty()) continue;
                double distance = fleeStepDistanceSquared(feet, danger);
                if (preferTouchingEdgeSupport(overlap, distance,
                        feet.method_10063(), bestOverlap, bestDistance,
                        best == null ? Long.MAX_VALUE : best.method_10063(), best != null)) {
                    best = feet;
                    bestOverlap = overlap;
                    bestDistance = distance;
                }
            }
        }
        return best;
    }

    /** Horizontal overlap area between the body box and a block column. */
    static double horizontalSupportOverlap(double bodyMinX, double bodyMaxX,
            double bodyMinZ, double bodyMaxZ, int blockX, int blockZ) {
        // Example: a body spanning X 0.7 to 1.3 over block 1 overlaps by 0.3 in X; the area is
        // that times the Z overlap.
        double overlapX = Math.max(0.0D,
                Math.min(bodyMaxX, blockX + 1.0D) - Math.max(bodyMinX, (double) blockX));
        double overlapZ = Math.max(0.0D,
                Math.min(bodyMaxZ, blockZ + 1.0D) - Math.max(bodyMinZ, (double) blockZ));
        return overlapX * overlapZ;
    }

    /** Larger overlap wins, then larger distance from the danger, then the smaller key. */
    static boolean preferTouchingEdgeSupport(double overlap, double dangerDistanceSq,
            long candidateKey, double bestOverlap, double bestDangerDistanceSq,
            long bestKey, boolean hasBest) {
        // Non-finite or non-positive overlaps and non-finite distances never win.
        if (!Double.isFinite(overlap) || overlap <= 0.0D || !Double.isFinite(dangerDistanceSq)) {
            return false;
        }
        if (!hasBest || overlap > bestOverlap + 1.0E-9D) return true;
        return Math.abs(overlap - bestOverlap) <= 1.0E-9D
                && (dangerDistanceSq > bestDangerDistanceSq + FLEE_STEP_SCORE_EPSILON
                || Math.abs(dangerDistanceSq - bestDangerDistanceSq) <= FLEE_STEP_SCORE_EPSILON
                && candidateKey < bestKey);
    }

    private static class_2338 safestDryStepFurtherFrom(
            class_1937 world, class_2338 origin,
            class_243 danger, class_2338 civicAnchor,
            boolean keepWithinCivicRange, class_1646 mover) {
        return safestDryStepFurtherFrom(world, origin, danger, civicAnchor,
                keepWithinCivicRange, mover, false);
    }

    private static class_2338 safestDryStepFurtherFrom(
            class_1937 world, class_2338 origin,
            class_243 danger, class_2338 civicAnchor,
            boolean keepWithinCivicRange, class_1646 mover,
            boolean allowNonGainingFallback) {
        return safestDryStepFurtherFromExcluding(world, origin, danger,
                civicAnchor, keepWithinCivicRange, mover, allowNonGainingFallback,
                Collections.emptySet());
    }

    private static class_2338 safestDryStepFurtherFromExcluding(
            class_1937 world, class_2338 origin,
            class_243 danger, class_2338 civicAnchor,
            boolean keepWithinCivicRange, class_1646 mover,
            boolean allowNonGainingFallback,
            Set<class_2338> excludedFeetCells) {
        // Core search over the four cardinal neighbours at the same height, one up and one down;
        // directFleeStepFitsMoveControl rejects the cells one up. Candidates must not be excluded,
        // must be standable, fit the mover when given, respect the civic anchor when asked, and
        // not head back toward the danger. The best step must gain more than the epsilon in
        // squared distance; otherwise the buffered fallback, possibly null, is returned.
        if (world == null || origin == null || danger == null) return null;
        // Distances are measured from the mover's actual position when given, else from
        // method_24955 of the origin cell.
        class_243 originPosition = mover == null
                ? class_243.method_24955(origin) : mover.method_19538();
        double currentDistance = originPosition.method_1025(danger);
        if (!Double.isFinite(currentDistance)) {
            return null;
        }
        long currentCivicDistance = civicAnchor == null ? Long.MAX_VALUE
                : horizontalDistanceSquared(origin, civicAnchor);
        // An origin next to a damaging drop admits a fallback step even when it loses distance, so
        // the villager can still step off the edge cell.
        boolean originExposed = RouteSafety.bordersDamagingDrop(world, origin);
        class_2338 best = null;
        double bestDistance = currentDistance;
        // Fallback candidate, used only when no step strictly gains distance.
        class_2338 bufferedFallback = null;
        double fallbackDistance = -1.0D;
        for (class_2350 direction : new class_2350[]{
                class_2350.field_11043,
                class_2350.field_11035,
                class_2350.field_11039,
                class_2350.field_11034
        }) {
            class_2338 c = origin.method_10093(direction);
            for (int dy : new int[]{0, 1, -1}) {
                class_2338 feet = c.method_10069(0, dy, 0);
                if (directFleeStepExcluded(excludedFeetCells, feet)) {
                    continue;
                }
                if (!directFleeStepFitsMoveControl(origin, feet)) {
                    continue;
                }
                if (!isStandableDryLanding(world, feet)) {
                    continue;
                }
                // The mover's whole box must fit at the step, not just the feet cell.
                if (mover != null) {
                    double ox = feet.method_10263() + 0.5D - mover.method_23317();
                    double oy = feet.method_10264() - mover.method_23318();
                    double oz = feet.method_10260() + 0.5D - mover.method_23321();
                    if (!world.method_8587(mover,
                            mover.method_5829().method_989(ox, oy, oz))) {
                        continue;
                    }
                }
                if (keepWithinCivicRange && (civicAnchor == null || horizontalDistanceSquared(
                        feet, civicAnchor) > currentCivicDistance)) continue;
                if (!fleeStepPreservesLiveBearing(originPosition, danger, feet)) {
                    continue;
                }
                double distance = fleeStepDistanceSquared(feet, danger);
                if (mayUseBufferedFleeFallback(originExposed,
                        allowNonGainingFallback, currentDistance, distance)
                        && preferBufferedEscapeStep(distance, feet.method_10063(),
                        fallbackDistance,
                        bufferedFallback == null ? Long.MAX_VALUE
                                : bufferedFallback.method_10063(),
                        bufferedFallback != null)) {
                    bufferedFallback = feet;
                    fallbackDistance = distance;
                }
                if (!preferDryEscapeStep(currentDistance, distance, feet.method_10063(),
                        bestDistance,
                        best == null ? Long.MAX_VALUE : best.method_10063(), best != null)) {
                    continue;
                }
                best = feet;
                bestDistance = distance;
            }
        }
        return best != null ? best : bufferedFallback;
    }

    static boolean directFleeStepExcluded(
            Set<class_2338> excludedFeetCells,
            class_2338 candidateFeet) {
        // A null set or candidate excludes nothing.
        return excludedFeetCells != null && candidateFeet != null
                && excludedFeetCells.contains(candidateFeet);
    }

    /** One cardinal block horizontally, level or one block down. */
    static boolean directFleeStepFitsMoveControl(
            class_2338 origin, class_2338 candidate) {
        if (origin == null || candidate == null) {
            return false;
        }
        int horizontal = Math.abs(candidate.method_10263() - origin.method_10263())
                + Math.abs(candidate.method_10260() - origin.method_10260());
        int vertical = candidate.method_10264() - origin.method_10264();
        // Example: origin (0,64,0) accepts (1,64,0) and (0,63,1) but rejects (1,65,0) and
        // (1,64,1).
        return horizontal == 1 && vertical <= 0 && vertical >= -1;
    }

    /**
     * The fallback is allowed when the origin borders a damaging drop, or when
     * non-gaining steps are allowed and the candidate is no closer to the danger.
     */
    static boolean mayUseBufferedFleeFallback(boolean originExposed,
            boolean allowNonGainingFallback, double currentDistance,
            double candidateDistance) {
        if (!Double.isFinite(currentDistance) || !Double.isFinite(candidateDistance)) {
            return false;
        }
        // By precedence, originExposed alone suffices; otherwise the flag is needed and the
        // candidate may lose no more than the epsilon.
        return originExposed
                || allowNonGainingFallback
                && candidateDistance + FLEE_STEP_SCORE_EPSILON >= currentDistance;
    }

    static double fleeStepDistanceSquared(
            class_2338 candidateFeet, class_243 danger) {
        // NaN for a missing input fails every later comparison, so such a candidate is never
        // chosen.
        return candidateFeet == null || danger == null ? Double.NaN
                : class_243.method_24955(candidateFeet)
                        .method_1025(danger);
    }

    /** The step must not point back toward the danger horizontally. */
    static boolean fleeStepPreservesLiveBearing(class_243 originPosition,
            class_243 danger, class_2338 candidateFeet) {
        if (originPosition == null || danger == null || candidateFeet == null) {
            return false;
        }
        // Uses the dot product of the away vector and the step; a perpendicular step has
        // projection 0 and is kept, anything below -1e-6 is rejected.
        double awayX = originPosition.field_1352 - danger.field_1352;
        double awayZ = originPosition.field_1350 - danger.field_1350;
        double awayHorizontalSq = awayX * awayX + awayZ * awayZ;
        if (!Double.isFinite(awayHorizontalSq)) {
            return false;
        }
        // Standing on the danger gives no direction, so any step is accepted.
        if (awayHorizontalSq <= 1.0E-8D) {
            return true;
        }
        class_243 candidate = class_243.method_24955(candidateFeet);
        double stepX = candidate.field_1352 - originPosition.field_1352;
        double stepZ = candidate.field_1350 - originPosition.field_1350;
        double projection = awayX * stepX + awayZ * stepZ;
        return Double.isFinite(projection) && projection >= -1.0E-6D;
    }

    private static long horizontalDistanceSquared(
            class_2338 a, class_2338 b) {
        // Squared XZ distance between block cells, with differences widened to long.
        long dx = (long) a.method_10263() - b.method_10263();
        long dz = (long) a.method_10260() - b.method_10260();
        return dx * dx + dz * dz;
    }

    static boolean preferDryEscapeStep(double currentDistance, double candidateDistance,
            long candidateKey, double bestDistance, long bestKey, boolean hasBest) {
        // Example: current 4.0, best 5.0, candidate 6.25 replaces the best; a candidate at
        // 5.0000005 ties with the best and wins only with the smaller key.
        return candidateDistance > currentDistance + FLEE_STEP_SCORE_EPSILON
                && (!hasBest || candidateDistance > bestDistance + FLEE_STEP_SCORE_EPSILON
                || Math.abs(candidateDistance - bestDistance) <= FLEE_STEP_SCORE_EPSILON
                && candidateKey < bestKey);
    }

    /** Buffered fallback uses the identical tolerance, without a current-distance floor. */
    static boolean preferBufferedEscapeStep(double candidateDistance, long candidateKey,
            double bestDistance, long bestKey, boolean hasBest) {
        // Unlike preferDryEscapeStep there is no requirement to beat the current distance.
        return !hasBest
                || candidateDistance > bestDistance + FLEE_STEP_SCORE_EPSILON
                || Math.abs(candidateDistance - bestDistance) <= FLEE_STEP_SCORE_EPSILON
                && candidateKey < bestKey;
    }

    /**
     * Searches along the escape direction and ±30°/±60° from it, furthest first, for a dry
     * landing that does not border a damaging drop.
     */
    static class_2338 dryLandAlongEscape(class_1937 world,
            class_2338 origin, class_243 away, int maxDistance) {
        // Needs a non-zero horizontal direction and a distance of at least 2.
        if (world == null || origin == null || away == null || maxDistance < 2) {
            return null;
        }
        class_243 horizontal = new class_243(
                away.field_1352, 0.0D, away.field_1350);
        if (horizontal.method_1027() < 1.0E-6D) {
            return null;
        }
        horizontal = horizontal.method_1029();
        double[] angleOffsets = {
                0.0D,
                Math.PI / 6.0D,
                -Math.PI / 6.0D,
                Math.PI / 3.0D,
                -Math.PI / 3.0D
        };
        // Distances run from furthest down to 2; for each, the straight lane is tried first, then
        // 30 and 60 degrees to either side, at heights two above to three below; the first
        // standable cell not bordering a damaging drop wins.
        for (int distance = maxDistance; distance >= 2; distance--) {
            for (double angle : angleOffsets) {
                double cos = Math.cos(angle);
                double sin = Math.sin(angle);
                double dx = horizontal.field_1352 * cos - horizontal.field_1350 * sin;
                double dz = horizontal.field_1352 * sin + horizontal.field_1350 * cos;
                int x = origin.method_10263()
                        + (int) Math.round(dx * distance);
                int z = origin.method_10260()
                        + (int) Math.round(dz * distance);
                for (int dy = 2; dy >= -3; dy--) {
                    class_2338 feet = new class_2338(
                            x, origin.method_10264() + dy, z);
                    if (isStandableDryLanding(world, feet)
                            && !RouteSafety.bordersDamagingDrop(world, feet)) {
                        return feet;
                    }
                }
            }
        }
        return null;
    }

    /** Column at the given distance along the escape direction rotated by the angle, at origin height. */
    static class_2338 escapeLaneColumn(class_2338 origin,
            class_243 away, int distance, double angle) {
        // Rounds the rotated offset to the nearest block; returns null for a missing input, a
        // distance below 1, or a direction with no horizontal part.
        if (origin == null || away == null || distance < 1) {
            return null;
        }
        class_243 horizontal = new class_243(
                away.field_1352, 0.0D, away.field_1350);
        if (horizontal.method_1027() < 1.0E-6D) {
            return null;
        }
        horizontal = horizontal.method_1029();
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        double dx = horizontal.field_1352 * cos - horizontal.field_1350 * sin;
        double dz = horizontal.field_1352 * sin + horizontal.field_1350 * cos;
        return new class_2338(
                origin.method_10263() + (int) Math.round(dx * distance),
                origin.method_10264(),
                origin.method_10260() + (int) Math.round(dz * distance));
    }

    static class_2338 dryLandAtEscapeAngle(class_1937 world,
            class_2338 origin, class_243 away,
            int distance, double angle) {
        // Tries heights from two above to three below the lane column, then the open-surface cell
        // of that column.
        if (world == null) {
            return null;
        }
        class_2338 column = escapeLaneColumn(origin, away, distance, angle);
        if (column == null) {
            return null;
        }
        // Search near origin height first, then fall back to the open surface.
        for (int dy = 2; dy >= -3; dy--) {
            class_2338 feet = column.method_10069(0, dy, 0);
            if (isStandableDryLanding(world, feet)) {
                return feet;
            }
        }
        int top = world.method_8624(class_2902.class_2903.field_13203,
                column.method_10263(), column.method_10260());
        class_2338 surface = new class_2338(
                column.method_10263(), top, column.method_10260());
        return isStandableDryLanding(world, surface) ? surface : null;
    }

    /**
     * Selects an interior landing of a completed home from its blueprint: cells next to
     * the lower door halves first, then a scan of the footprint.
     */
    static class_2338 completedHomeInteriorLanding(class_1937 world, Blueprint.Type type,
                                                   class_2338 blueprintOrigin) {
        // Collects the lower halves of blueprint doors, sorted by block key so the choice is
        // deterministic, and tries their four neighbours at heights 0, -1, 1, -2, 2; a cell must
        // lie inside the footprint, be standable and have method_8311 false.
        if (world == null || type == null || blueprintOrigin == null || !type.isHome()) return null;

        Blueprint blueprint = new Blueprint(type, blueprintOrigin);
        List<class_2338> doors = new ArrayList<>();
        for (Blueprint.BlockPlacement placement : blueprint.getPlacements()) {
            if (placement.state().method_26204() instanceof class_2323 &&
                placement.state().method_11654(class_2741.field_12533) == class_2756.field_12607) {
                doors.add(placement.pos());
            }
        }
        doors.sort(Comparator.comparingLong(class_2338::method_10063));

        class_2350[] sides = {class_2350.field_11035, class_2350.field_11043,
            class_2350.field_11034, class_2350.field_11039};
        int[] vertical = {0, -1, 1, -2, 2};
        for (class_2338 door : doors) {
            for (class_2350 side : sides) {
                for (int dy : vertical) {
                    class_2338 feet = door.method_10093(side).method_10069(0, dy, 0);
                    if (insideCompletedHome(type, blueprintOrigin, feet) &&
                        isStandableDryLanding(world, feet) && !world.method_8311(feet)) return feet;
                }
            }
        }

        // Footprint fallback when no door-adjacent cell qualifies.
        int minDy = type == Blueprint.Type.DUGOUT ? -2 : 0;
        int maxDy = type == Blueprint.Type.DUGOUT ? -1 : Math.max(1, type.sizeY - 1);
        for (int dy = 1; dy <= maxDy; dy++) {
            if (dy < minDy) continue;
            for (int x = 0; x < type.sizeX; x++) for (int z = 0; z < type.sizeZ; z++) {
                class_2338 feet = blueprintOrigin.method_10069(x, dy, z);
                if (isStandableDryLanding(world, feet) && !world.method_8311(feet)) return feet;
            }
        }
        if (type == Blueprint.Type.DUGOUT) for (int dy = -1; dy >= -2; dy--)
            for (int x = 0; x < type.sizeX; x++) for (int z = 0; z < type.sizeZ; z++) {
                class_2338 feet = blueprintOrigin.method_10069(x, dy, z);
                if (isStandableDryLanding(world, feet) && !world.method_8311(feet)) return feet;
            }
        return null;
    }

    /** Landing two blocks in front of the home's front stoop, or the cell above it. */
    static class_2338 completedHomeFrontApproachLanding(
            class_1937 world, Blueprint.Type type, class_2338 blueprintOrigin) {
        if (world == null || type == null || blueprintOrigin == null || !type.isHome()) return null;
        int frontX = Blueprint.frontStoopX(type);
        // A negative stoop X means there is no front approach landing.
        if (frontX < 0) return null;
        // The control cell is two blocks in front of the origin along Z at origin height; the cell
        // above is the second choice.
        class_2338 control = blueprintOrigin.method_10069(frontX, 0, -2);
        if (isStandableDryLanding(world, control)) return control;
        class_2338 body = control.method_10084();
        return isStandableDryLanding(world, body) ? body : null;
    }

    /** Returns whether a cell is inside the home's blueprint footprint. */
    static boolean insideCompletedHome(
            Blueprint.Type type, class_2338 blueprintOrigin, class_2338 cell) {
        if (type == null || blueprintOrigin == null || cell == null || !type.isHome()) return false;
        int dx = cell.method_10263() - blueprintOrigin.method_10263();
        int dy = cell.method_10264() - blueprintOrigin.method_10264();
        int dz = cell.method_10260() - blueprintOrigin.method_10260();
        // DUGOUT homes occupy the two layers below the origin; others span sizeY layers from the
        // origin up.
        boolean vertical = type == Blueprint.Type.DUGOUT
                ? dy >= -2 && dy <= -1 : dy >= 0 && dy < type.sizeY;
        return vertical && dx >= 0 && dx < type.sizeX && dz >= 0 && dz < type.sizeZ;
    }

    /** Covered landings first, then any nearby dry landing, then the open surface. */
    static class_2338 nearestRefugeLanding(class_1937 world, class_2338 anchor, int radius) {
        if (world == null || anchor == null || radius < 0) return null;
        // Covered and local searches are capped at 6 rings; only the surface search uses the full
        // radius.
        class_2338 covered = nearestShelteredDryLandingNear(world, anchor,
                Math.min(radius, 6));
        if (covered != null) return covered;
        class_2338 local = nearestDryLandingNear(world, anchor,
                Math.min(radius, 6));
        return local != null ? local : nearestSurfaceDryLandingNear(world, anchor, radius);
    }

    /** Standable, out of the sky, and no deeper than the given depth below the open surface. */
    static boolean isShelteredLanding(boolean standable, boolean skyVisible,
            int openSurfaceFeetY, int feetY, int maxShelteredDepth) {
        // Example: surface 70 and feet 66 give depth 4, within 6, so a standable cell that is not
        // sky-visible counts; feet at 62 (depth 8) do not.
        return standable && !skyVisible && maxShelteredDepth >= 0
                && openSurfaceFeetY - feetY <= maxShelteredDepth;
    }

    /**
     * A sheltered landing with two-high solid walls on two or three horizontal sides,
     * bordering neither a damaging drop nor deep water.
     */
    static boolean isDefensibleNaturalRefuge(boolean shelteredLanding, int twoHighWalledSides,
            boolean bordersDamagingDrop, boolean bordersDeepWater) {
        // Four walled sides or fewer than two fail, as does a refuge next to a drop or deep water.
        return shelteredLanding && twoHighWalledSides >= 2 && twoHighWalledSides <= 3
                && !bordersDamagingDrop && !bordersDeepWater;
    }

    /**
     * Ring search from the anchor outward at heights two above to three below; the first cell that
     * is sheltered within depth 6, walled two high on two or three of its four sides, clear of
     * drops and deep water, and free for the mover's box and other entities is returned.
     */
    static class_2338 nearestDefensibleNaturalRefugeNear(
            class_1937 world, class_2338 anchor, int radius, class_1646 mover) {
        if (world == null || anchor == null || radius < 0 || mover == null) return null;
        int maxDepth = 6;
        for (int r = 0; r <= radius; r++) for (int dx = -r; dx <= r; dx++)
            for (int dz = -r; dz <= r; dz++) {
                if (r > 0 && Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                int x = anchor.method_10263() + dx;
                int z = anchor.method_10260() + dz;
                int surface = world.method_8624(
                    class_2902.class_2903.field_13203, x, z);
                for (int dy = 2; dy >= -3; dy--) {
                    class_2338 feet = anchor.method_10069(dx, dy, dz);
                    if (!isShelteredLanding(isStandableDryLanding(world, feet),
                            world.method_8311(feet), surface, feet.method_10264(), maxDepth)) {
                        continue;
                    }
                    int solidHorizontalSides = 0;
                    for (class_2350 direction : class_2350.class_2353.field_11062) {
                        class_2338 lower = feet.method_10093(direction);
                        class_2338 upper = lower.method_10084();
                        if (world.method_8320(lower).method_26212(world, lower)
                                && world.method_8320(upper).method_26212(world, upper)) {
                            solidHorizontalSides++;
                        }
                    }
                    if (!isDefensibleNaturalRefuge(true, solidHorizontalSides,
                            RouteSafety.bordersDamagingDrop(world, feet),
                            RouteSafety.bordersDeepWater(world, feet))) continue;
                    double ox = feet.method_10263() + 0.5D - mover.method_23317();
                    double oy = feet.method_10264() - mover.method_23318();
                    double oz = feet.method_10260() + 0.5D - mover.method_23321();
                    class_238 destination = mover.method_5829().method_989(ox, oy, oz);
                    if (world.method_8587(mover, destination)
                        && world.method_8335(mover, destination).isEmpty()) return feet;
                }
            }
        return null;
    }

    static class_2338 nearestShelteredDryLandingNear(class_1937 world, class_2338 anchor,
                                                      int radius) {
        // First standable cell, in rings from the anchor itself, that is at most 6 below its
        // column's open surface and not sky-visible.
        if (world == null || anchor == null || radius < 0)
            return null;

        int maxDepth = 6;
        for (int r = 0; r <= radius; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (r > 0 && Math.max(Math.abs(dx), Math.abs(dz)) != r) {
                        continue;
                    }
                    int x = anchor.method_10263() + dx, z = anchor.method_10260() + dz;
                    int surface = world.method_8624(
                            class_2902.class_2903.field_13203, x, z);
                    for (int dy = 2; dy >= -3; dy--) {
                        class_2338 feet = anchor.method_10069(dx, dy, dz);
                        boolean standable = isStandableDryLanding(world, feet);
                        if (isShelteredLanding(standable, world.method_8311(feet), surface,
                                feet.method_10264(), maxDepth)) return feet;
                    }
                }
            }
        }
        return null;
    }

    /** Nearest standable landing on the open-surface column. */
    static class_2338 nearestSurfaceDryLandingNear(class_1937 world, class_2338 anchor, int radius) {
        // Tests only the open-surface cell of each column, from ring 0 outward, so cells under an
        // overhang are never returned.
        if (world == null || anchor == null || radius < 0) return null;

        for (int r = 0; r <= radius; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (r > 0 && Math.max(Math.abs(dx), Math.abs(dz)) != r) {
                        continue;
                    }
                    int x = anchor.method_10263() + dx;
                    int z = anchor.method_10260() + dz;
                    int top = world.method_8624(
                            class_2902.class_2903.field_13203, x, z);
                    class_2338 feet = new class_2338(x, top, z);
                    if (isStandableDryLanding(world, feet)) {
                        return feet;
                    }
                }
            }
        }
        return null;
    }

    /** Nearest open-surface landing that borders neither a damaging drop nor deep water. */
    static class_2338 nearestBufferedSurfaceDryLandingNear(
            class_1937 world, class_2338 anchor, int radius) {
        // Same scan as nearestSurfaceDryLandingNear, with the extra drop and deep-water buffers.
        if (world == null || anchor == null || radius < 0) return null;
        for (int r = 0; r <= radius; r++) for (int dx = -r; dx <= r; dx++)
            for (int dz = -r; dz <= r; dz++) {
                if (r > 0 && Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                int x = anchor.method_10263() + dx, z = anchor.method_10260() + dz;
                int top = world.method_8624(class_2902.class_2903.field_13203, x, z);
                class_2338 feet = new class_2338(x, top, z);
                if (isStandableDryLanding(world, feet)
                        && !RouteSafety.bordersDamagingDrop(world, feet)
                        && !RouteSafety.bordersDeepWater(world, feet)) return feet;
            }
        return null;
    }

    /** Nearest open-surface landing at least minimumGain blocks above the anchor. */
    static class_2338 nearestHigherSurfaceDryLandingNear(
            class_1937 world, class_2338 anchor, int radius, int minimumGain) {
        // Ring 0 is skipped; a column counts only if its surface is at least minimumGain above the
        // anchor. Example: anchor y 60 with gain 2 needs a surface of 62 or more.
        if (world == null || anchor == null || radius < 0 || minimumGain < 1) return null;
        int minimumTop = anchor.method_10264() + minimumGain;
        for (int r = 1; r <= radius; r++) {
            for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
                if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                int x = anchor.method_10263() + dx;
                int z = anchor.method_10260() + dz;
                int top = world.method_8624(
                    class_2902.class_2903.field_13203, x, z);
                if (top < minimumTop) continue;
                class_2338 feet = new class_2338(x, top, z);
                if (isStandableDryLanding(world, feet)) return feet;
            }
        }
        return null;
    }

    /** Supported dry floor with passable, dry feet and head cells. */
    static boolean dryLandingColumnClear(
            boolean floorHasSupportGeometry, boolean floorDry,
            boolean feetPassable, boolean feetDry,
            boolean headPassable, boolean headDry) {
        // Only the floor needs support geometry; feet and head need a collision-free shape, and
        // all three must hold no fluid.
        return floorHasSupportGeometry && floorDry
                && feetPassable && feetDry
                && headPassable && headDry;
    }

    /**
     * A feet cell with a solid (or specifically allowed) dry floor below, collision-free
     * dry feet and head cells, and no bordering contact hazard.
     */
    private static boolean isStandableDryLanding(class_1937 world, class_2338 feet) {
        if (world == null || feet == null) return false;
        class_2338 floor = feet.method_10074();
        class_2338 head = feet.method_10084();
        class_2680 floorState = world.method_8320(floor);
        class_2680 feetState = world.method_8320(feet);
        class_2680 headState = world.method_8320(head);
        // Besides floors passing method_26212, the field_10362 and field_10194 blocks are accepted
        // as support.
        boolean floorSupportsBody = floorState.method_26212(world, floor)
                || floorState.method_27852(class_2246.field_10362)
                || floorState.method_27852(class_2246.field_10194);
        boolean geometryClear = dryLandingColumnClear(
                floorSupportsBody,
                floorState.method_26227().method_15769(),
                feetState.method_26220(world, feet).method_1110(), feetState.method_26227().method_15769(),
                headState.method_26220(world, head).method_1110(), headState.method_26227().method_15769());
        // A feet cell next to a contact hazard is never a landing.
        return geometryClear && !RouteSafety.bordersContactHazard(world, feet);
    }

    /**
     * Package-visible wrapper for {@link #isStandableDryLanding(class_1937, class_2338)}.
     * It checks a single feet column only; callers with a larger body add their own checks.
     */
    static boolean isExactStandableDryLanding(class_1937 world,
                                              class_2338 feet) {
        // Same rule as the private check; no box fit or entity test is added.
        return isStandableDryLanding(world, feet);
    }

    static class_2338 nearestDryLandingNear(class_1937 world, class_2338 anchor, int radius) {
        if (world == null || anchor == null || radius < 0) return null;

        // Ring 0 includes the anchor column; within a column heights run from two above to three
        // below, and the first hit returns, so nearer rings win and, within a ring, earlier
        // columns and higher cells win.
        for (int r = 0; r <= radius; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (r > 0 && Math.max(Math.abs(dx), Math.abs(dz)) != r) {
                        continue; // visit only this square ring
                    }
                    // Search a few blocks up and down around the anchor height.
                    for (int dy = 2; dy >= -3; dy--) {
                        class_2338 feet = anchor.method_10069(dx, dy, dz);
                        if (isStandableDryLanding(world, feet)) {
                            return feet;
                        }
                    }
                }
            }
        }
        return null;
    }

}
