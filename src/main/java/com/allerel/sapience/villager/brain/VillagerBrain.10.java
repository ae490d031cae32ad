package com.allerel.sapience.villager.brain;
import com.allerel.sapience.villager.building.BuildingSystem;
import com.allerel.sapience.villager.diagnostics.Diagnostics;
import com.allerel.sapience.villager.gathering.GatheringSystem;
import com.allerel.sapience.villager.goals.Goal;
import com.allerel.sapience.villager.inventory.VillagerInventory;
import com.allerel.sapience.villager.spatial.RouteSafety;
import com.allerel.sapience.villager.spatial.SharedNeighborIndex;
import com.allerel.sapience.villager.village.VillageManager;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_11;
import net.minecraft.class_1646;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;

public class VillagerBrain {
    final class_1646 villager;
    final VillagerInventory inventory;
    private final BuildingSystem buildingSystem;
    private final GatheringSystem gatheringSystem;
    private final SurvivalReflexes survival;
    Goal currentGoal;
    private String currentState = "idle";
    private class_2338 activeNavigationProgressOrigin;
    private Goal.Type activeNavigationProgressOwner;
    private int activeNavigationNoHeadwayTicks;
    private UUID passageYieldPartner;
    private class_2338 passageYieldConflictCell;
    private class_2338 passageYieldDestination;
    private class_11 passageYieldPath;
    private Goal.Type passageYieldGoalOwner;
    /**
     * MIN_VALUE means no lease is held.
     */
    private long passageYieldUntil = Long.MIN_VALUE;
    private long passageCourtesyCooldownUntil = Long.MIN_VALUE;
    private final LinkedHashMap<UUID, Long> passagePairCooldowns = new LinkedHashMap<>();
    private boolean displacedEscapeCommitted;
    private boolean actuallyEngaged;
    // Set while the villager holds still on purpose (e.g. waiting in a passage
    // retreat cell); the active-navigation stall watch ignores such ticks.
    boolean intentionalStillness;
    // Remaining ticks of an in-progress eat.
    int eatingTicks;
    /**
     * Neighbours not in the ACTIVE tier are never chosen as passage partners.
     */
    private SimulationBand.Tier currentSimulationTier = SimulationBand.Tier.DORMANT;

    private boolean drivePassageCourtesy(long now) {
        if (passageCourtesyOwnsMovement(now)) return maintainPassageCourtesy(now);
        if (passageYieldPartner != null) clearPassageCourtesy(now, true);

        if (!passageCourtesyCooldownReady(now)) return false;
        // Only ticks where the tick count plus the id hash is even run the search, which halves
        // the scan rate. Two villagers whose id hashes differ in parity never scan on the same
        // tick. floorMod keeps the result at 0 or 1 even if the int sum wraps negative.
        if (Math.floorMod((int) now + villager.method_5667().hashCode(), 2) != 0) return false;
        if (!ordinaryPassageParticipant(now)) return false;

        PassageCourtesy.RouteIntent selfIntent = passageRouteIntent(villager);
        if (selfIntent == null) return false;

        VillagerBrain winner = null;
        PassageCourtesy.Priority winnerPriority = null;
        class_2338 winnerConflict = null;
        // The same neighbour list is reused to reject occupied retreat cells.
        var neighbors = SharedNeighborIndex.getInstance().nearby(villager, 2.75);
        for (class_1646 otherVillager : neighbors) {
            VillagerBrain other = SmartVillagerManager.getInstance().getBrain(otherVillager);
            if (other == null || other == this) continue;
            if (other.passageCourtesyOwnsMovement(now)) continue;
            if (other.currentSimulationTier() != SimulationBand.Tier.ACTIVE) continue;
            if (passagePairCooldownActive(otherVillager.method_5667(), now) || other.passagePairCooldownActive(villager.method_5667(), now)) continue;

            PassageCourtesy.RouteIntent otherIntent = passageRouteIntent(otherVillager);
            if (!PassageCourtesy.headOnConflict(selfIntent, otherIntent)) continue;

            class_2338 conflict = passageConflictCell(selfIntent, otherIntent);
            if (conflict == null || !provedOneWidePassage(conflict, selfIntent)) continue;

            PassageCourtesy.Priority selfPriority = passagePriority(this, conflict, now);
            PassageCourtesy.Priority otherPriority = passagePriority(other, conflict, now);
            // Only a neighbour that outranks self is a candidate. A later one replaces the current
            // winner only if the winner would yield to it.
            if (!PassageCourtesy.shouldYield(selfPriority, otherPriority)) continue;
            if (winner != null && !PassageCourtesy.shouldYield(winnerPriority, otherPriority)) continue;

            winner = other;
            winnerPriority = otherPriority;
            winnerConflict = conflict;
        }
        if (winner == null || winnerConflict == null) return false;

        PassageRetreat retreat = safestPassageRetreat(selfIntent, winnerConflict, neighbors);
        if (retreat == null) return false;
        if (!villager.method_5942().method_6334(retreat.path(), 0.45)) return false;

        class_11 active = villager.method_5942().method_6345();
        // Navigation may accept the path but not run it. Courtesy is committed only if the current
        // path is live and ends at the chosen retreat cell.
        if (active == null || villager.method_5942().method_6357() || !retreat.destination().equals(active.method_48())) {
            // The retreat route did not take; stop it only if it is the path just set,
            // and leave any other current route untouched.
            if (active != null && active == retreat.path()) {
                villager.method_5942().method_6340();
            }
            return false;
        }
        passageYieldPartner = winner.villager.method_5667();
        passageYieldConflictCell = winnerConflict.method_10062();
        passageYieldDestination = retreat.destination().method_10062();
        passageYieldPath = active;
        passageYieldGoalOwner = currentGoal == null ? null : currentGoal.getType();
        // Yield lease of 20 ticks.
        passageYieldUntil = now + 20L;
        // Both sides record the pair for 80 ticks, so the same two cannot renegotiate at once.
        notePassagePairCooldown(winner.villager.method_5667(), now);
        winner.notePassagePairCooldown(villager.method_5667(), now);
        intentionalStillness = false;
        currentState = "making room for " + winner.displayName();
        actuallyEngaged = true;
        com.allerel.sapience.villager.diagnostics.Diagnostics.get().event("PASSAGE_YIELD", villager,
                "stepping to " + passageYieldDestination.method_23854()
                        + " for " + winner.displayName()
                        + " at " + winnerConflict.method_23854());
        return true;
    }

    private boolean maintainPassageCourtesy(long now) {
        // The yield ends when the lease runs out, when the goal type differs from the one recorded
        // at the start, or when the villager may no longer take part. The lease is never extended,
        // so a yield lasts at most 20 ticks.
        if (!PassageCourtesy.leaseActive(now, passageYieldUntil)
                || currentGoal == null
                || currentGoal.getType() != passageYieldGoalOwner
                || !passageCourtesyMayContinue(now)) {
            clearPassageCourtesy(now, true);
            return false;
        }

        VillagerBrain partner = SmartVillagerManager.getInstance().getBrain(passageYieldPartner);
        if (partner == null || partner.villager == null || !partner.villager.method_5805()
                || partner.villager.method_37908() != villager.method_37908()) {
            clearPassageCourtesy(now, true);
            return false;
        }

        boolean arrived = villager.method_24515().equals(passageYieldDestination);
        if (!arrived) {
            class_11 active = villager.method_5942().method_6345();
            // Any route swap, finished path, unsafe path or changed endpoint ends the yield. Only
            // the exact retreat path object is stopped.
            if (active != passageYieldPath || villager.method_5942().method_6357()
                    || !RouteSafety.isSafeTacticalReachable(villager.method_37908(), active)
                    || !passageYieldDestination.equals(active.method_48())) {
                clearPassageCourtesy(now, true);
                return false;
            }
            intentionalStillness = false;
        } else {
            // The arrival branch stops the retreat path only if it is still current, so a route
            // started elsewhere is left running.
            if (villager.method_5942().method_6345() == passageYieldPath) {
                villager.method_5942().method_6340();
            }
            holdPassagePosition();
            // Marks the deliberate wait, so the stall watch does not count these ticks against the
            // goal.
            intentionalStillness = true;
            // The wait ends early once the partner's feet are more than 4.0 (squared) from the
            // conflict cell. The path is already stopped, so it is not stopped again.
            if (passageYieldConflictCell != null
                    && partner.villager.method_24515().method_10262(passageYieldConflictCell) > 4.0) {
                clearPassageCourtesy(now, false);
                return false;
            }
        }
        currentState = "letting " + partner.displayName() + " pass";
        actuallyEngaged = true;
        return true;
    }

    private boolean ordinaryPassageParticipant(long now) {
        return passageCourtesyMayContinue(now)
                && !villager.method_5942().method_6357()
                && villager.method_5942().method_6345() != null;
    }

    private boolean passageCourtesyMayContinue(long now) {
        return currentGoal != null
                && villager.method_37908() != null
                && villager.method_5805()
                && villager.method_24828()
                && !villager.method_5799()
                && !villager.method_5809()
                && !villager.method_5757()
                && eatingTicks <= 0
                && !isAsleepForBehavior()
                && !gatheringSystem.isDiggingDown()
                && !gatheringSystem.isBackfilling()
                && !displacedEscapeCommitted
                && !nonAcuteRecoveryOwnsMovement()
                && !acuteCombatOrFlightOwnsMovement(now)
                && switch (currentGoal.getType()) {
                    case FLEE_DANGER, FIGHT, DEFEND_VILLAGE -> false;
                    default -> true;
                };
    }

    private PassageCourtesy.RouteIntent passageRouteIntent(class_1646 body) {
        if (body == null || body.method_5942().method_6357()) return null;
        class_11 path = body.method_5942().method_6345();
        if (path == null || path.method_38() == 0) return null;
        class_2338 feet = body.method_24515();
        // The start index is clamped to 0..length-1. With length 5, index 7 becomes 4, and only
        // node 4 is scanned. At most 4 nodes from there are examined.
        int first = Math.max(0, Math.min(path.method_39(), path.method_38() - 1));
        int limit = Math.min(path.method_38(), first + 4);
        for (int i = first; i < limit; i++) {
            class_2338 node = path.method_40(i).method_22879();
            // Nodes that only differ in height from the feet are skipped. The intent is the first
            // node that changes x or z.
            if (node.method_10263() != feet.method_10263() || node.method_10260() != feet.method_10260()) {
                return new PassageCourtesy.RouteIntent(feet.method_10062(), node.method_10062());
            }
        }
        return null;
    }

    private static class_2338 passageConflictCell(PassageCourtesy.RouteIntent self,
                                                  PassageCourtesy.RouteIntent other) {
        if (self == null || other == null) return null;
        // Both heading into the same cell, or self stepping into the other's feet, puts the
        // conflict at self's next cell. The other stepping into self's feet puts it at self's
        // feet.
        if (self.next().equals(other.next()) || self.next().equals(other.feet())) return self.next();
        if (other.next().equals(self.feet())) return self.feet();
        return null;
    }

    private boolean provedOneWidePassage(class_2338 conflict, PassageCourtesy.RouteIntent selfIntent) {
        class_2350 forward = passageDirection(selfIntent);
        if (forward == null || villager.method_37908() == null) return false;
        class_2350 left = forward.method_10160();
        class_2350 right = forward.method_10170();
        class_2338 leftCell = conflict.method_10093(left);
        class_2338 rightCell = conflict.method_10093(right);
        // The passage counts as one-wide by testing the two cells beside the conflict,
        // perpendicular to self's travel.
        return PassageCourtesy.isOneWide(
                safePassageWaitingCell(leftCell),
                safePassageWaitingCell(rightCell),
                passageSideEnclosed(leftCell),
                passageSideEnclosed(rightCell));
    }

    private boolean passageSideEnclosed(class_2338 sideFeet) {
        if (sideFeet == null || villager.method_37908() == null) return false;
        class_1937 world = villager.method_37908();
        return !world.method_8320(sideFeet)
                .method_26220(world, sideFeet)
                .method_1110()
                || !world.method_8320(sideFeet.method_10084())
                .method_26220(world, sideFeet.method_10084())
                .method_1110();
    }

    private class_2350 passageDirection(PassageCourtesy.RouteIntent intent) {
        if (intent == null) return null;
        int dx = intent.next().method_10263() - intent.feet().method_10263();
        int dz = intent.next().method_10260() - intent.feet().method_10260();
        if (dx == 0 && dz == 0) return null;
        // Ties go to the x axis. dx=1, dz=-1 gives the positive-x direction.
        return Math.abs(dx) >= Math.abs(dz)
                ? (dx > 0 ? class_2350.field_11034 : class_2350.field_11039)
                : (dz > 0 ? class_2350.field_11035 : class_2350.field_11043);
    }

    private boolean safePassageWaitingCell(class_2338 feet) {
        if (feet == null || villager.method_37908() == null) return false;
        class_1937 world = villager.method_37908();
        // A waiting cell needs empty collision at feet and head, a non-empty shape below, no fluid
        // at feet or head, and no bordering hazard, deep water or damaging drop.
        if (!world.method_8320(feet).method_26220(world, feet).method_1110()
                || !world.method_8320(feet.method_10084()).method_26220(world, feet.method_10084()).method_1110()
                || world.method_8320(feet.method_10074()).method_26220(world, feet.method_10074()).method_1110()
                || !world.method_8316(feet).method_15769()
                || !world.method_8316(feet.method_10084()).method_15769()
                || RouteSafety.bordersContactHazard(world, feet)
                || RouteSafety.bordersDeepWater(world, feet)
                || RouteSafety.bordersDamagingDrop(world, feet)) return false;
        return true;
    }

    private PassageCourtesy.Priority passagePriority(VillagerBrain brain, class_2338 conflict, long now) {
        boolean acute = brain.acuteCombatOrFlightOwnsMovement(now);
        boolean ownsShelterDoor = brain.survival.hasOwnedDoor()
                && (brain.shelteredFleeDoorIntentActive() || brain.shelterDoorIntentActive());
        // Max health above zero guards the division. 10 of 20 health (0.5) already counts as
        // seriously wounded.
        boolean seriouslyWounded = brain.villager.method_6063() > 0f
                && brain.villager.method_6032() / brain.villager.method_6063() <= 0.5f;
        boolean carryingCommittedLoad = brain.carryingCommittedPassageLoad();
        double distanceSq = brain.villager.method_19538()
                .method_1025(net.minecraft.class_243.method_24953(conflict));
        return new PassageCourtesy.Priority(
                acute, ownsShelterDoor, seriouslyWounded, carryingCommittedLoad,
                distanceSq, brain.villager.method_5667());
    }

    private boolean carryingCommittedPassageLoad() {
        Goal.Type type = currentGoal == null ? null : currentGoal.getType();
        // Only counts as a load when the villager is delivering and carries at least one tracked
        // material.
        boolean delivery = type == Goal.Type.BUILD || type == Goal.Type.STORE_ITEMS
                || gatheringSystem.isWorking() || buildingSystem.isBuilding();
        if (!delivery) return false;
        return inventory.countBuildingBlocks() > 0 || inventory.countLogs() > 0
                || inventory.countStone() > 0 || inventory.countMiningDrops() > 0;
    }

    private PassageRetreat safestPassageRetreat(PassageCourtesy.RouteIntent intent,
                                                class_2338 conflict,
                                                List<class_1646> neighbors) {
        class_2350 forward = passageDirection(intent);
        if (forward == null) return null;
        class_2350 back = forward.method_10153();
        class_2350 left = forward.method_10160();
        class_2350 right = forward.method_10170();
        LinkedHashSet<class_2338> candidates = new LinkedHashSet<>();
        class_2338 feet = intent.feet();
        // 15 candidates: behind, behind-left, behind-right, left and right of the feet, each at
        // the same level, one up and one down.
        for (int dy : new int[] {0, 1, -1}) {
            candidates.add(feet.method_10093(back).method_10069(0, dy, 0));
            candidates.add(feet.method_10093(back).method_10093(left).method_10069(0, dy, 0));
            candidates.add(feet.method_10093(back).method_10093(right).method_10069(0, dy, 0));
            candidates.add(feet.method_10093(left).method_10069(0, dy, 0));
            candidates.add(feet.method_10093(right).method_10069(0, dy, 0));
        }

        PassageRetreat best = null;
        for (class_2338 candidate : candidates) {
            if (candidate.equals(feet) || !safePassageWaitingCell(candidate)) continue;
            // A retreat must be strictly farther from the conflict than the current feet.
            if (candidate.method_10262(conflict) <= feet.method_10262(conflict)) continue;
            if (passageRetreatOccupied(candidate, neighbors)) continue;
            class_11 path = villager.method_5942().method_6348(candidate, 0);
            // The found path must be safe, non-empty, and both targeted at and ending on the
            // candidate. A path that stops short is rejected.
            if (!RouteSafety.isSafeTacticalReachable(villager.method_37908(), path)
                    || path.method_38() == 0
                    || !candidate.equals(path.method_48())
                    || !candidate.equals(path.method_40(path.method_38() - 1).method_22879())) continue;
            PassageRetreat option = new PassageRetreat(candidate.method_10062(), path);
            if (best == null || comparePassageRetreat(option, best, conflict) < 0) best = option;
        }
        return best;
    }

    private boolean passageRetreatOccupied(class_2338 candidate,
                                           List<class_1646> neighbors) {
        class_243 center = net.minecraft.class_243.method_24953(candidate);
        for (class_1646 neighbor : neighbors) {
            if (neighbor == null || !neighbor.method_5805()) continue;
            // 0.64 is 0.8 squared. A living neighbour within 0.8 of the cell centre blocks that
            // cell.
            if (neighbor.method_19538().method_1025(center) < 0.64D) return true;
        }
        return false;
    }

    /**
     * Orders retreats by shorter path, then greater distance from the conflict, then lowest x, y,
     * z. The order is total, so the pick does not depend on candidate order.
     */
    private static int comparePassageRetreat(PassageRetreat a, PassageRetreat b,
                                             class_2338 conflict) {
        int length = Integer.compare(a.path().method_38(), b.path().method_38());
        if (length != 0) return length;
        int clearance = Double.compare(
                b.destination().method_10262(conflict),
                a.destination().method_10262(conflict));
        if (clearance != 0) return clearance;
        int x = Integer.compare(a.destination().method_10263(), b.destination().method_10263());
        if (x != 0) return x;
        int y = Integer.compare(a.destination().method_10264(), b.destination().method_10264());
        if (y != 0) return y;
        return Integer.compare(a.destination().method_10260(), b.destination().method_10260());
    }

    private void holdPassagePosition() {
        villager.method_5962().method_6239(
                villager.method_23317(), villager.method_23318(), villager.method_23321(), 0d);
        class_243 velocity = villager.method_18798();
        // Horizontal speed is damped to a quarter. Vertical speed is kept, so falling is not
        // interrupted.
        villager.method_18800(velocity.field_1352 * 0.25d, velocity.field_1351,
                velocity.field_1350 * 0.25d);
        villager.method_5930(0f);
        villager.method_5938(0f);
    }

    private record PassageRetreat(class_2338 destination, class_11 path) {}

    private boolean passageCourtesyOwnsMovement(long now) {
        return passageYieldPartner != null
                && passageYieldDestination != null
                && PassageCourtesy.leaseActive(now, passageYieldUntil);
    }

    private boolean passageCourtesyCooldownReady(long now) {
        // A clear cooldown is MIN_VALUE. In this class it is only ever set to now + 20, so more
        // than 20 ticks remaining means the clock moved backwards. That case counts as ready, so
        // the villager is not locked out. The remaining < 0 branch cannot be reached after the
        // first test.
        if (passageCourtesyCooldownUntil == Long.MIN_VALUE || now >= passageCourtesyCooldownUntil) return true;
        long remaining = passageCourtesyCooldownUntil - now;
        return remaining < 0 || remaining > 20L;
    }

    private boolean passagePairCooldownActive(UUID partner, long now) {
        if (partner == null) return false;
        Long until = passagePairCooldowns.get(partner);
        if (until == null) return false;
        if (PassageCourtesy.cooldownActive(
                now, until, 80L)) return true;
        // Expired entries are only pruned here, when they are looked up.
        passagePairCooldowns.remove(partner);
        return false;
    }

    private void notePassagePairCooldown(UUID partner, long now) {
        if (partner == null) return;
        // LinkedHashMap keeps first-insertion order on a plain re-put. Removing first moves the
        // partner to the end, so the eviction below drops the least recently noted partner.
        passagePairCooldowns.remove(partner);
        passagePairCooldowns.put(partner,
                now + 80L);
        // Caps remembered partners at 8. The oldest entry is evicted first.
        while (passagePairCooldowns.size() > 8) {
            UUID oldest = passagePairCooldowns.keySet().iterator().next();
            passagePairCooldowns.remove(oldest);
        }
    }

    private void clearPassageCourtesy(long now, boolean stopExactPath) {
        // Stops navigation only if the current path is the retreat path. Every clear starts the
        // 20-tick courtesy cooldown.
        if (stopExactPath && passageYieldPath != null
                && villager.method_5942().method_6345() == passageYieldPath) {
            villager.method_5942().method_6340();
            holdPassagePosition();
        }
        passageYieldPartner = null;
        passageYieldConflictCell = null;
        passageYieldDestination = null;
        passageYieldPath = null;
        passageYieldGoalOwner = null;
        passageYieldUntil = Long.MIN_VALUE;
        passageCourtesyCooldownUntil = now + 20L;
        intentionalStillness = false;
    }

    private boolean updateActiveNavigationStallWatch() {
        // With no world, the time reads as 0.
        long now = villager.method_37908() == null ? 0L : villager.method_37908().method_8510();
        class_11 path = villager.method_5942().method_6345();
        Goal.Type owner = currentGoal == null ? null : currentGoal.getType();
        boolean activePath = path != null && path.method_38() > 0
                && !villager.method_5942().method_6357();
        boolean acuteOrRecovery = acuteCombatOrFlightOwnsMovement(now)
                || nonAcuteRecoveryOwnsMovement() || displacedEscapeCommitted
                || survival.fallRetreatOwnsCurrentNavigation()
                || survival.fireResponseOwnsMovement();
        boolean eligible = activeNavigationStallEligible(
                owner, activePath, villager.method_24828(), actuallyEngaged,
                intentionalStillness, acuteOrRecovery, isAsleepForBehavior(),
                eatingTicks > 0, villager.method_5799(), villager.method_5809(),
                gatheringSystem.isDiggingDown(), gatheringSystem.isBackfilling());
        if (!eligible) {
            clearActiveNavigationStallWatch();
            return false;
        }

        class_2338 here = villager.method_24515();
        // A new goal type restarts measurement from the current cell. That first tick counts as 1
        // without headway.
        if (activeNavigationProgressOrigin == null || activeNavigationProgressOwner != owner) {
            activeNavigationProgressOrigin = here.method_10062();
            activeNavigationProgressOwner = owner;
            activeNavigationNoHeadwayTicks = 1;
            return false;
        }
        boolean horizontalHeadway = oneBlockHorizontalHeadway(activeNavigationProgressOrigin, here);
        activeNavigationNoHeadwayTicks = nextActiveNavigationNoHeadwayTicks(
                activeNavigationNoHeadwayTicks, true, horizontalHeadway);
        // Headway moves the origin to the current cell. Progress is then measured from there, and
        // the count drops to 0.
        if (horizontalHeadway) {
            activeNavigationProgressOrigin = here.method_10062();
            return false;
        }
        // Fires after 80 consecutive eligible ticks without a one-block horizontal move. Any
        // ineligible tick clears the watch.
        if (activeNavigationNoHeadwayTicks < 80) return false;

        Diagnostics.get().event("ACTIVE_ROUTE_STALLED", villager,
                "ordinary " + owner + " path made no one-block horizontal headway for "
                        + activeNavigationNoHeadwayTicks + " grounded ticks at "
                        + here.method_23854());
        // A stalled STORE_ITEMS route is also reported as a storage access failure.
        if (owner == Goal.Type.STORE_ITEMS) {
            VillageManager.getInstance().noteStorageAccessFailure(villager.method_5667(), now);
        }
        clearActiveNavigationStallWatch();
        abandonStuckGoal();
        return true;
    }

    static boolean activeNavigationStallEligible(
            Goal.Type owner, boolean activePath, boolean onGround, boolean engaged,
            boolean intentionalStillness, boolean acuteOrRecovery, boolean sleeping,
            boolean eating, boolean touchingWater, boolean onFire, boolean diggingDown,
            boolean backfilling) {
        // owner is checked for null before the switch, which would otherwise throw.
        return owner != null
                && activePath
                && onGround
                && !engaged
                && !intentionalStillness
                && !acuteOrRecovery
                && !sleeping
                && !eating
                && !touchingWater
                && !onFire
                && !diggingDown
                && !backfilling
                && switch (owner) {
                    case EAT, SLEEP, FLEE_DANGER, SEEK_SHELTER, GO_HOME, FIGHT -> false;
                    default -> true;
                };
    }

    static int nextActiveNavigationNoHeadwayTicks(int priorTicks, boolean eligible,
                                                  boolean horizontalHeadway) {
        if (!eligible || horizontalHeadway) return 0;
        // Saturates at 80 so the count cannot grow without bound. 79 becomes 80, 80 stays 80, and
        // a negative prior becomes 1.
        return priorTicks >= 80
                ? 80
                : Math.max(0, priorTicks) + 1;
    }

    // Only horizontal movement of at least one block counts as headway;
    // vertical-only movement does not.
    static boolean oneBlockHorizontalHeadway(class_2338 origin, class_2338 current) {
        return origin != null && current != null
                && horizontalDistanceSquared(origin, current) >= 1L;
    }

    private void clearActiveNavigationStallWatch() {
        activeNavigationProgressOrigin = null;
        activeNavigationProgressOwner = null;
        activeNavigationNoHeadwayTicks = 0;
    }

}
