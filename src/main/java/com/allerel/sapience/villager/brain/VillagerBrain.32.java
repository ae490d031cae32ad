package com.allerel.sapience.villager.brain;
import com.allerel.sapience.villager.family.FamilySystem;
import com.allerel.sapience.villager.goals.Goal;
import com.allerel.sapience.villager.memory.MemoryBank;
import com.allerel.sapience.villager.perception.PerceptionSystem;
import com.allerel.sapience.villager.personality.Personality;
import com.allerel.sapience.villager.spatial.RouteSafety;
import com.allerel.sapience.villager.village.VillageManager;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_11;
import net.minecraft.class_2338;

public class VillagerBrain {
    final net.minecraft.class_1646 villager;
    final Personality personality;
    final MemoryBank memoryBank;
    final PerceptionSystem perception;
    private final FamilySystem familySystem;

    Goal currentGoal;

    /**
     * Long.MIN_VALUE makes every time comparison read as already expired until a value is set.
     */
    private long threatenedUntil = Long.MIN_VALUE;
    private class_2338 emergencyShelter;

    // Where SEEK_SHELTER / GO_HOME is heading.
    private class_2338 shelterReachTarget;

    // Most recent threat.
    private UUID lastThreatEntityId;
    private class_2338 lastThreatPos;

    // Current flee destination, its navigation path and what kind of destination it is.
    private class_2338 fleeDestination;
    private class_11 fleeNavigationPath;
    private boolean fleeDestinationSheltered;
    private boolean fleeDestinationNaturalRefuge;
    private boolean fleeDestinationRangedScreened;
    private boolean fleeDestinationDirectStep;
    private long fleeRepathAfter = Long.MIN_VALUE;
    private boolean fleeDestinationSurfaceExit;
    private boolean fleeDestinationContactCorridor;
    private long fleeSurfaceExitCommitUntil = Long.MIN_VALUE;
    private class_2338 shelteredDoorHandoffDoor;
    private class_2338 shelteredDoorHandoffTarget;
    private long shelteredDoorTopologyGraceUntil = Long.MIN_VALUE;
    private int fleeNoRouteRefreshes;
    /**
     * Home origins mapped to a time, consulted through compromisedShelterOriginActive.
     */
    private final java.util.Map<class_2338, Long> compromisedShelterOrigins = new java.util.HashMap<>();
    private class_2338 sleepReachTarget;

    /**
     * Beds this villager failed to reach. The key is the bed position as a long, the value is the
     * time until which the bed is skipped.
     */
    private final Map<Long, Long> unreachableBeds = new HashMap<>();

    // Debug hook, set by debugForceGroundSleep().
    private boolean forceGroundSleep;

    //The route target whose doors this villager may use for its current goal.
    class_2338 doorRouteIntent() {
        return doorRouteIntent(currentGoal != null ? currentGoal.getType() : null, sleepReachTarget,
                fleeDestination, fleeDestinationSheltered, shelterReachTarget);
    }

    static class_2338 doorRouteIntent(Goal.Type goalType, class_2338 sleepTarget,
                                      class_2338 fleeTarget, boolean fleeSheltered,
                                      class_2338 shelterTarget) {
        // A null goal type yields null, so no door route applies.
        if (goalType == Goal.Type.SLEEP) return sleepTarget;
        //Only sheltered flight routes through doors.
        if (goalType == Goal.Type.FLEE_DANGER && fleeSheltered) return fleeTarget;
        return goalType == Goal.Type.SEEK_SHELTER || goalType == Goal.Type.GO_HOME
                ? shelterTarget : null;
    }

    //Whether fleeing or an escape commitment currently governs door use.
    boolean acuteFleeDoorThreatGuardActive() {
        net.minecraft.class_1937 world = villager.method_37908();
        Goal.Type goalType = currentGoal != null ? currentGoal.getType() : null;
        return acuteFleeDoorThreatGuardActive(goalType,
                hasEscapeCommitment(world.method_8510()));
    }

    static boolean acuteFleeDoorThreatGuardActive(Goal.Type goalType, boolean escapeCommitment) {
        return goalType == Goal.Type.FLEE_DANGER || escapeCommitment;
    }

    boolean recentlyCompromisedHomeDoor(class_2338 door) {
        // Without a world the door is never reported as compromised.
        if (door == null || villager.method_37908() == null) return false;
        class_2338 origin = VillageManager.getInstance()
                .completedHomeForDoor(villager.method_5667(), door);
        return origin != null && compromisedShelterOriginActive(
                compromisedShelterOrigins, origin, villager.method_37908().method_8510());
    }

    //Interior of the completed home registered for this door, if any.
    class_2338 registeredCompletedHomeDoorInterior(class_2338 door) {
        if (door == null) return null;
        VillageManager villages = VillageManager.getInstance();
        class_2338 origin = villages.completedHomeForDoor(villager.method_5667(), door);
        return origin == null ? null : strictCompletedHomeInterior(origin);
    }

    //While escaping, re-adopt a non-compromised registered home as the sheltered flee
    //destination when the door lies on the route to its interior.
    class_2338 recoverCompletedHomeDoorIntent(class_2338 door) {
        long now = villager.method_37908().method_8510();
        // Recovery only applies while fleeing under an active escape commitment.
        if (door == null || currentGoal == null
                || currentGoal.getType() != Goal.Type.FLEE_DANGER
                || !hasEscapeCommitment(now)) return null;

        com.allerel.sapience.villager.village.VillageManager villages =
                com.allerel.sapience.villager.village.VillageManager.getInstance();
        class_2338 origin = villages.completedHomeForDoor(
                villager.method_5667(), door);
        // Homes whose origin is still marked compromised are never re-adopted.
        if (origin == null || compromisedShelterOriginActive(
                compromisedShelterOrigins, origin, now)) return null;
        class_2338 interior = strictCompletedHomeInterior(origin);
        if (interior == null || !com.allerel.sapience.villager.brain.SurvivalReflexes
                .doorIsOnRoute(villager.method_24515(), door, interior)) return null;

        // The shelter is the home origin, while the flee target is its interior. Null is returned
        // whenever nothing was adopted.
        emergencyShelter = origin.method_10062();
        fleeDestination = interior.method_10062();
        fleeDestinationSheltered = true;
        fleeDestinationNaturalRefuge = false;
        com.allerel.sapience.villager.diagnostics.Diagnostics.get().event(
                "FLEE_HOME_DOOR_RECOGNIZED", villager,
                "recovered registered completed-home entrance at " + door.method_23854());
        return fleeDestination;
    }

    boolean shelteredFleeDoorIntentActive() {
        return currentGoal != null
                && currentGoal.getType() == com.allerel.sapience.villager.goals.Goal.Type.FLEE_DANGER
                && fleeDestinationSheltered
                && fleeDestination != null;
    }

    //A door on the sheltered flee route opened: hand off to an exact path to the interior.
    void onShelteredFleeDoorOpened(class_2338 door, class_2338 routeTarget) {
        Goal.Type goalType = currentGoal != null ? currentGoal.getType() : null;
        if (!shouldRefreshShelteredFleeAfterDoorOpen(goalType, fleeDestinationSheltered,
                fleeDestination, door, routeTarget)) return;
        long now = villager.method_37908().method_8510();
        // Repath is allowed at once by default. Only a successful exact handoff pushes it 20 ticks
        // out below.
        fleeRepathAfter = now;
        // The handoff door and target are recorded so that only the matching end event clears
        // them.
        shelteredDoorHandoffDoor = door.method_10062();
        // fleeDestination is non-null here, because the refresh check requires a current
        // destination.
        shelteredDoorHandoffTarget = fleeDestination.method_10062();
        //Short grace window for the topology around the opened door.
        shelteredDoorTopologyGraceUntil = now + 40L;
        //Stop the old path that ended at the closed door.
        villager.method_5942().method_6340();
        if (startExactOpenedShelterHandoff(fleeDestination, fleeNavigationSpeed())) {
            fleeRepathAfter = now + 20L;
            armFleeProgressWatch(fleeDestination, fleeNavigationPath);
            com.allerel.sapience.villager.diagnostics.Diagnostics.get().event(
                    "FLEE_DOOR_ROUTE_HANDOFF", villager,
                    "opened entrance installed exact interior path to " + fleeDestination.method_23854());
        } else {
            // Without an exact path, progress is watched against no path, leaving the next repath
            // to pick a route.
            armFleeProgressWatch(fleeDestination, null);
            com.allerel.sapience.villager.diagnostics.Diagnostics.get().event(
                    "FLEE_DOOR_ROUTE_HANDOFF_REJECTED", villager,
                    "opened entrance had no exact tactical-safe interior path to " + fleeDestination.method_23854());
        }
    }

    //A threatened home's door opened toward an exterior exit: step straight out through it.
    void onThreatenedHomeDoorExitOpened(class_2338 door, class_2338 exteriorExit,
                                        net.minecraft.class_1309 threat) {
        long now = villager.method_37908().method_8510();
        if (door == null || exteriorExit == null || currentGoal == null
                || currentGoal.getType() != Goal.Type.FLEE_DANGER
                || !hasEscapeCommitment(now)) return;

        if (threat != null) {
            lastThreatEntityId = threat.method_5667();
            lastThreatPos = stableFleeThreat(lastThreatPos, threat.method_24515(),
                    now, threatenedUntil);
            // The threat window is only ever extended, by at least 100 ticks from now.
            threatenedUntil = Math.max(threatenedUntil, now + 100L);
        }
        clearFleeRouteForReplan();
        // The exit is reached by a direct step rather than a computed route. Every other
        // destination-kind flag is cleared so that only the direct-step flag holds.
        commandDirectFleeStep(exteriorExit, fleeNavigationSpeed());
        fleeDestination = exteriorExit.method_10062();
        fleeDestinationSheltered = false;
        fleeDestinationNaturalRefuge = false;
        fleeDestinationRangedScreened = false;
        fleeDestinationDirectStep = true;
        fleeDestinationSurfaceExit = false;
        fleeDestinationContactCorridor = false;
        fleeSurfaceExitCommitUntil = Long.MIN_VALUE;
        // A new destination starts with a fresh no-route count, and repath is held off for 8
        // ticks.
        fleeNoRouteRefreshes = 0;
        fleeRepathAfter = now + 8L;
        armFleeProgressWatch(fleeDestination, null);
    }

    //Braver villagers flee a little slower (0.6 to 0.7).
    private float fleeNavigationSpeed() {
        // Example: bravery 0.3 gives 0.6 + 0.7·0.1 = 0.67.
        return 0.6f + (1.0f - personality.getBravery()) * 0.1f;
    }

    static boolean shouldMaintainDoorLifecycleOffTier(boolean escapeCommitment, boolean ownsDoor) {
        return escapeCommitment || ownsDoor;
    }

    //True when the opened door leads to the current sheltered flee destination.
    static boolean shouldRefreshShelteredFleeAfterDoorOpen(
            Goal.Type goalType, boolean destinationSheltered, class_2338 currentDestination,
            class_2338 openedDoor, class_2338 openedRouteTarget) {
        return goalType == Goal.Type.FLEE_DANGER
                && destinationSheltered
                && openedDoor != null
                && currentDestination != null
                && currentDestination.equals(openedRouteTarget);
    }

    void onShelteredFleeDoorHandoffEnded(class_2338 door, class_2338 routeTarget) {
        // Only the handoff that was installed is cleared. An end event for another door or target
        // is ignored.
        if (door != null && door.equals(shelteredDoorHandoffDoor)
                && routeTarget != null
                && routeTarget.equals(shelteredDoorHandoffTarget)) {
            clearShelteredDoorHandoff();
        }
    }

    boolean shelterDoorIntentActive() {
        return currentGoal != null
                && (currentGoal.getType() == Goal.Type.SEEK_SHELTER
                || currentGoal.getType() == Goal.Type.GO_HOME)
                && shelterReachTarget != null;
    }

    //Where to stand to reach a bed foot; any other position is returned unchanged.
    private class_2338 sleepApproachTarget(class_2338 bed) {
        // A head half, a non-bed block, null or a missing world return the position itself. Only a
        // foot half gets an approach position.
        if (bed == null || villager.method_37908() == null) return bed;
        net.minecraft.class_2680 state = villager.method_37908().method_8320(bed);
        if (!(state.method_26204() instanceof net.minecraft.class_2244)
                || state.method_11654(net.minecraft.class_2244.field_9967)
                != net.minecraft.class_2742.field_12557) {
            return bed;
        }
        return sleepApproachForBed(bed,
                state.method_11654(net.minecraft.class_2741.field_12481));
    }

    // Dry, solid footing, no damaging drop, free body space and enough clear neighbouring cells.
    private boolean groundSleepSafeHere() {
        if (villager.method_5799()) return false;
        // Ground sleep is only judged on a server world; elsewhere it is refused.
        if (!(villager.method_37908() instanceof net.minecraft.class_3218 serverWorld)) {
            return false;
        }

        net.minecraft.class_2338 feet = villager.method_24515();
        net.minecraft.class_2338 below = feet.method_10074();
        if (!serverWorld.method_8320(below)
                .method_26212(serverWorld, below)) {
            return false;
        }
        if (RouteSafety.bordersDamagingDrop(serverWorld, feet)) return false;
        // Both the feet cell and the cell above must be non-solid for the body to fit.
        if (serverWorld.method_8320(feet)
                .method_26212(serverWorld, feet)
                || serverWorld.method_8320(feet.method_10084())
                .method_26212(serverWorld, feet.method_10084())) {
            return false;
        }

        // A neighbour counts as clear when neither it nor the block above it is solid.
        boolean north = sleepCellClear(serverWorld, feet.method_10095());
        boolean south = sleepCellClear(serverWorld, feet.method_10072());
        boolean east = sleepCellClear(serverWorld, feet.method_10078());
        boolean west = sleepCellClear(serverWorld, feet.method_10067());
        return hasGroundSleepClearance(north, south, east, west);
    }

    static boolean openNightRestCanSettle(boolean worldAvailable,
                                          boolean bordersDamagingDrop,
                                          boolean bordersDeepWater) {
        return worldAvailable && !bordersDamagingDrop && !bordersDeepWater;
    }

    /**
     * Seriously wounded villagers use tighter radii. Both sets keep approach < pose < wake (6 < 8
     * < 12 and 12 < 14 < 22).
     */
    static double openNightRestApproachRadius(boolean seriouslyWounded) {
        return seriouslyWounded ? 6.0D : 12.0D;
    }

    static double openNightRestPoseRadius(boolean seriouslyWounded) {
        return seriouslyWounded ? 8.0D : 14.0D;
    }

    static double openNightRestWakeRadius(boolean seriouslyWounded) {
        return seriouslyWounded ? 12.0D : 22.0D;
    }

    private boolean openNightRestBufferedHere() {
        boolean worldAvailable = villager.method_37908() != null;
        return openNightRestCanSettle(
                worldAvailable,
                worldAvailable && RouteSafety.bordersDamagingDrop(
                        villager.method_37908(), villager.method_24515()),
                worldAvailable && RouteSafety.bordersDeepWater(
                        villager.method_37908(), villager.method_24515()));
    }

    private static boolean sleepCellClear(net.minecraft.class_3218 world,
                                          net.minecraft.class_2338 cell) {
        return !world.method_8320(cell)
                .method_26212(world, cell)
                && !world.method_8320(cell.method_10084())
                .method_26212(world, cell.method_10084());
    }

    //Debug hook: force ground sleep.
    public void debugForceGroundSleep() {
        this.forceGroundSleep = true;
    }

    private net.minecraft.class_2338 findNearestBed(int range) {
        net.minecraft.class_2338 pos = villager.method_24515();
        net.minecraft.class_1937 world = villager.method_37908();
        long now = world.method_8510();

        if (!unreachableBeds.isEmpty()) {
            // Values are expiry times. Entries at or before now are dropped here, and only here.
            unreachableBeds.values().removeIf(t -> t <= now);
        }

        // Villagers competing for the nearby beds, in a fixed order.
        List<net.minecraft.class_1646> nearbyVillagers;
        if (world instanceof net.minecraft.class_3218 serverWorld) {
            nearbyVillagers = serverWorld
                    .method_8390(net.minecraft.class_1646.class,
                            new net.minecraft.class_238(pos).method_1014(range * 2.0),
                            net.minecraft.class_1309::method_5805);
        } else {
            // The cached list may lack this villager. Without it, no candidate would carry this
            // villager's id, and the match would always return null.
            nearbyVillagers = new ArrayList<>(perception.getCachedNearbyVillagers());
            if (!nearbyVillagers.contains(villager)) nearbyVillagers.add(villager);
        }
        nearbyVillagers.sort(Comparator.comparing(net.minecraft.class_1297::method_5667));

        List<net.minecraft.class_2338> candidateBeds = new ArrayList<>();
        if (world instanceof net.minecraft.class_3218 serverWorld) {
            //Free bed POIs in range, de-duplicated by canonical foot.
            Set<net.minecraft.class_2338> uniqueCandidates = new HashSet<>();
            serverWorld.method_19494()
                    .method_22383(entry -> entry.method_40225(net.minecraft.class_7477.field_39291),
                            pos, range, net.minecraft.class_4153.class_4155.field_18489)
                    .forEach(poi -> {
                        net.minecraft.class_2338 poiPos = poi.method_19141();
                        net.minecraft.class_2680 poiState = world.method_8320(poiPos);
                        if (!(poiState.method_26204() instanceof net.minecraft.class_2244)) return;
                        net.minecraft.class_2338 foot = canonicalBedFoot(poiPos,
                                poiState.method_11654(net.minecraft.class_2244.field_9967),
                                poiState.method_11654(net.minecraft.class_2741.field_12481));
                        if (bedTakenByOther(nearbyVillagers, foot)) return;
                        uniqueCandidates.add(foot.method_10062());
                    });
            candidateBeds.addAll(uniqueCandidates);
            // Set iteration order is unspecified, so sort by y, x, z to keep the list repeatable.
            candidateBeds.sort(Comparator.comparingInt(net.minecraft.class_2382::method_10264)
                    .thenComparingInt(net.minecraft.class_2382::method_10263)
                    .thenComparingInt(net.minecraft.class_2382::method_10260));
        } else {
            // Scan when no server world: (2·range+1)² columns by 9 heights. For range 16 that is
            // 33·33·9 = 9801 block reads. Only foot halves are kept, so each bed appears once.
            net.minecraft.class_2338.class_2339 cursor = new net.minecraft.class_2338.class_2339();
            for (int dx = -range; dx <= range; dx++) {
                for (int dz = -range; dz <= range; dz++) {
                    for (int dy = -4; dy <= 4; dy++) {
                        cursor.method_10103(
                                pos.method_10263() + dx,
                                pos.method_10264() + dy,
                                pos.method_10260() + dz
                        );

                        net.minecraft.class_2680 state = world.method_8320(cursor);
                        if (state.method_26204() instanceof net.minecraft.class_2244 &&
                                state.method_11654(net.minecraft.class_2244.field_9967) == net.minecraft.class_2742.field_12557) {
                            if (!bedTakenByOther(nearbyVillagers, cursor)) {
                                // The cursor is overwritten on every step, so an independent
                                // position is stored.
                                candidateBeds.add(cursor.method_10062());
                            }
                        }
                    }
                }
            }
        }

        // Match beds across all nearby villagers heading to sleep, then take this
        // villager's own match.
        List<BedMatchCandidate> candidates = new ArrayList<>();
        for (net.minecraft.class_1646 sleeper : nearbyVillagers) {
            // Villagers already asleep no longer compete. Only those whose current goal is SLEEP
            // take part.
            if (sleeper.method_6113()) continue;
            VillagerBrain sleeperBrain = sleeper == villager
                    ? this
                    : SmartVillagerManager.getInstance()
                    .getBrain(sleeper);
            if (sleeperBrain == null
                    || sleeperBrain.currentGoal == null
                    || sleeperBrain.currentGoal.getType() != Goal.Type.SLEEP) {
                continue;
            }
            class_2338 household = sleeperBrain.preferredHouseholdHome();
            for (net.minecraft.class_2338 candidate : candidateBeds) {
                double distanceSq = sleeper.method_5649(
                        candidate.method_10263() + 0.5,
                        candidate.method_10264(),
                        candidate.method_10260() + 0.5);
                // Distance is measured from each sleeper, not from this villager. A bed in this
                // villager's range can still be out of range for another sleeper.
                if (!withinBedSearchRange(distanceSq, range)) continue;
                // Each sleeper is checked against its own unreachable-bed list. Entries not yet
                // expired bar that bed for that sleeper only.
                Long previousFailure = sleeperBrain.unreachableBeds.get(
                        candidate.method_10063());
                if (previousFailure != null && previousFailure > now) continue;
                //Skip beds whose household has no room for this sleeper.
                if (!com.allerel.sapience.villager.village.VillageManager.getInstance()
                        .bedHasHouseholdSpaceFor(sleeper.method_5667(), candidate)) continue;
                candidates.add(new BedMatchCandidate(sleeper.method_5667(), candidate,
                        sleeperBrain.isBedBesideSleepingPartner(candidate),
                        sleeperBrain.isPreferredHouseholdBed(household, candidate),
                        distanceSq));
            }
        }
        // The bed this villager won in the match, or null.
        return selectMatchedBed(villager.method_5667(), candidates);
    }

    static boolean withinBedSearchRange(double distanceSq, int searchRadius) {
        // Rejects NaN, infinite and negative distances and a negative radius. The radius is
        // widened to double before squaring so large radii cannot overflow int. Example: radius 16
        // allows distanceSq up to 256, so a bed 16 blocks away passes and one 17 away (289) fails.
        return Double.isFinite(distanceSq) && distanceSq >= 0.0D
                && searchRadius >= 0
                && distanceSq <= (double) searchRadius * searchRadius;
    }

    record BedMatchCandidate(UUID villagerId, net.minecraft.class_2338 bed,
                             boolean partnerAdjacent,
                             boolean household,
                             double distanceSq) {
        /**
         * Shorter form for callers without a partner check: partnerAdjacent is false.
         */
        BedMatchCandidate(UUID villagerId, net.minecraft.class_2338 bed,
                          boolean household, double distanceSq) {
            this(villagerId, bed, false, household, distanceSq);
        }
    }

    //Greedy matching in a fixed order: partner-adjacent first, then household beds, then
    //distance, with villager id and bed coordinates as tie breakers.
    static net.minecraft.class_2338 selectMatchedBed(UUID self,
                                                     List<BedMatchCandidate> candidates) {
        if (self == null || candidates == null || candidates.isEmpty()) return null;
        List<BedMatchCandidate> ordered = new ArrayList<>(candidates);
        // The sort is total: villager id and bed coordinates break every tie. The result therefore
        // does not depend on the order candidates arrive in.
        ordered.sort(Comparator.comparing(BedMatchCandidate::partnerAdjacent,
                        Comparator.reverseOrder())
                .thenComparing(BedMatchCandidate::household, Comparator.reverseOrder())
                .thenComparingDouble(BedMatchCandidate::distanceSq)
                .thenComparing(BedMatchCandidate::villagerId)
                .thenComparingInt(c -> c.bed().method_10264())
                .thenComparingInt(c -> c.bed().method_10263())
                .thenComparingInt(c -> c.bed().method_10260()));
        Set<UUID> assignedVillagers = new HashSet<>();
        Set<net.minecraft.class_2338> assignedBeds = new HashSet<>();
        for (BedMatchCandidate candidate : ordered) {
            if (assignedVillagers.contains(candidate.villagerId())
                    || assignedBeds.contains(candidate.bed())) {
                continue;
            }
            //Each villager and each bed is assigned at most once.
            assignedVillagers.add(candidate.villagerId());
            assignedBeds.add(candidate.bed());
            if (self.equals(candidate.villagerId())) return candidate.bed();
        }
        return null;
    }

    private boolean isBedBesideSleepingPartner(net.minecraft.class_2338 candidate) {
        UUID partnerId = familySystem.getPartnerId();
        if (partnerId == null || candidate == null) return false;
        VillagerBrain partnerBrain = SmartVillagerManager.getInstance()
                .getBrain(partnerId);
        // The partner must be asleep in a resolvable bed. A missing brain or an awake partner
        // gives false.
        if (partnerBrain == null || !partnerBrain.villager.method_6113()) return false;

        Optional<net.minecraft.class_2338> sleepingAt = partnerBrain.villager.method_18398();
        if (sleepingAt.isEmpty()) return false;
        net.minecraft.class_2338 partnerBed = canonicalBedFoot(sleepingAt.get());
        //Require a different bed within three blocks of the partner's, in the same
        //completed home.
        if (candidate.equals(partnerBed) || candidate.method_10262(partnerBed) > 9.0) return false;
        com.allerel.sapience.villager.village.VillageManager villages =
                com.allerel.sapience.villager.village.VillageManager.getInstance();
        net.minecraft.class_2338 candidateHome =
                villages.completedHomeForBed(villager.method_5667(), candidate);
        net.minecraft.class_2338 partnerHome =
                villages.completedHomeForBed(partnerId, partnerBed);
        // Both beds must resolve to the same completed home. A null home never matches.
        return candidateHome != null && candidateHome.equals(partnerHome);
    }

    /**
     * The foot is the canonical key. A head half maps one step against its facing, so both halves
     * of one bed compare equal.
     */
    static net.minecraft.class_2338 canonicalBedFoot(
            net.minecraft.class_2338 pos, net.minecraft.class_2742 part,
            net.minecraft.class_2350 facing) {
        return part == net.minecraft.class_2742.field_12557
                ? pos
                : pos.method_10093(facing.method_10153());
    }

    /**
     * Null positions, a missing world and non-bed blocks are returned unchanged.
     */
    private net.minecraft.class_2338 canonicalBedFoot(net.minecraft.class_2338 pos) {
        if (pos == null || villager.method_37908() == null) return pos;
        net.minecraft.class_2680 state = villager.method_37908().method_8320(pos);
        if (!(state.method_26204() instanceof net.minecraft.class_2244)) return pos;
        return canonicalBedFoot(pos,
                state.method_11654(net.minecraft.class_2244.field_9967),
                state.method_11654(net.minecraft.class_2741.field_12481));
    }

    private boolean bedTakenByOther(List<net.minecraft.class_1646> nearbyVillagers,
                                    net.minecraft.class_2338 bed) {
        net.minecraft.class_2338 targetFoot = canonicalBedFoot(bed);
        for (net.minecraft.class_1646 other : nearbyVillagers) {
            // This villager never blocks itself, and villagers that are awake hold no bed.
            if (other == villager || !other.method_6113()) continue;

            Optional<net.minecraft.class_2338> sleepingAt = other.method_18398();
            if (sleepingAt.isEmpty()) continue;

            net.minecraft.class_2338 otherPos = sleepingAt.get();
            net.minecraft.class_2680 otherState = villager.method_37908().method_8320(otherPos);

            // The other sleeper's position is reduced to its bed foot the same way, so head and
            // foot reports of one bed match.
            net.minecraft.class_2338 otherFoot = otherState.method_26204() instanceof net.minecraft.class_2244 ?
                    canonicalBedFoot(otherPos,
                            otherState.method_11654(net.minecraft.class_2244.field_9967),
                            otherState.method_11654(net.minecraft.class_2741.field_12481)) :
                    otherPos;
            if (targetFoot.equals(otherFoot)) return true;
        }
        return false;
    }

    private boolean asleepInRealBed() {
        if (!villager.method_6113()) return false;
        Optional<net.minecraft.class_2338> sleepingPos = villager.method_18398();
        return sleepingPos.isPresent()
                && villager.method_37908() != null
                && villager.method_37908().method_8320(sleepingPos.get())
                .method_26204() instanceof net.minecraft.class_2244;
    }

    private net.minecraft.class_2338 preferredHouseholdHome() {
        com.allerel.sapience.villager.village.VillageManager villageManager =
                com.allerel.sapience.villager.village.VillageManager.getInstance();
        //Own household first (refreshing the remembered home), then the partner's, then a parent's.
        net.minecraft.class_2338 owned = villageManager.householdOf(villager.method_5667());
        if (owned != null) {
            // Memory is only rewritten when the household changes. Both the household_home and the
            // home entries follow it.
            if (!owned.equals(memoryBank.recallLocation("household_home"))) {
                memoryBank.rememberLocation("household_home", owned,
                        villager.method_37908(), "firsthand", 1.0f);
                memoryBank.rememberLocation("home", owned, villager.method_37908(), "firsthand", 1.0f);
            }
            return owned;
        }

        UUID partnerId = familySystem.getPartnerId();
        net.minecraft.class_2338 partnerHome = householdHomeOf(partnerId);
        if (partnerHome != null) return partnerHome;

        UUID parentA = familySystem.getParentA();
        UUID parentB = familySystem.getParentB();
        // Order the parents by id, so the same parent is tried first whichever slot it occupies.
        if (parentA != null && parentB != null && parentB.compareTo(parentA) < 0) {
            UUID temp = parentA;
            parentA = parentB;
            parentB = temp;
        }
        net.minecraft.class_2338 parentHome = householdHomeOf(parentA);
        return parentHome != null ? parentHome : householdHomeOf(parentB);
    }

    private net.minecraft.class_2338 householdHomeOf(UUID relativeId) {
        if (relativeId == null) return null;
        com.allerel.sapience.villager.village.VillageManager villageManager =
                com.allerel.sapience.villager.village.VillageManager.getInstance();
        net.minecraft.class_2338 relativeHome = villageManager.householdOf(relativeId);
        // A relative's household counts only if it has room for this villager. The villager's own
        // household is not checked for space.
        return relativeHome != null && villageManager.householdHasSpaceFor(
                villager.method_5667(), relativeHome)
                ? relativeHome
                : null;
    }
}
