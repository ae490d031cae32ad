package com.allerel.sapience.villager.brain;
import com.allerel.sapience.config.SapienceConfig;
import com.allerel.sapience.villager.combat.CombatSystem;
import com.allerel.sapience.villager.communication.VillagerSpeech;
import com.allerel.sapience.villager.diagnostics.Diagnostics;
import com.allerel.sapience.villager.emotion.Emotion;
import com.allerel.sapience.villager.emotion.EmotionState;
import com.allerel.sapience.villager.gathering.GatheringSystem;
import com.allerel.sapience.villager.goals.Goal;
import com.allerel.sapience.villager.inventory.VillagerInventory;
import com.allerel.sapience.villager.memory.Memory;
import com.allerel.sapience.villager.memory.MemoryBank;
import com.allerel.sapience.villager.needs.NeedSystem;
import com.allerel.sapience.villager.needs.NeedType;
import com.allerel.sapience.villager.perception.PerceptionSystem;
import com.allerel.sapience.villager.personality.Personality;
import com.allerel.sapience.villager.psychology.PsychologySystem;
import com.allerel.sapience.villager.skills.SkillSystem;
import com.allerel.sapience.villager.skills.SkillType;
import com.allerel.sapience.villager.village.VillageManager;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.class_1268;
import net.minecraft.class_1309;
import net.minecraft.class_1646;
import net.minecraft.class_1657;
import net.minecraft.class_1747;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3481;

/**
 * The villager's decision-maker: chooses goals and executes the current one.
 */
public class VillagerBrain {

    final class_1646 villager;
    final Personality personality;
    final EmotionState emotionState;
    final MemoryBank memoryBank;
    final NeedSystem needSystem;
    final PerceptionSystem perception;
    final VillagerInventory inventory;
    private final SkillSystem skillSystem;
    final CombatSystem combatSystem;
    private final GatheringSystem gatheringSystem;
    final PsychologySystem psychologySystem;
    final VillagerSpeech speech;

    private int tickCounter = 0;
    Goal currentGoal;
    boolean intentionalStillness;
    private int idleCycle;
    private int wanderPauseTicks;
    // Idle rest alternates between resting in place and short, slow strolls.
    private int idlePhaseTicks;
    private boolean idleMoving;
    private class_243 idleAnchor;
    private double idleStrollAngle;

    /**
     * Goals that recently ended without progress, with the world time until which
     * they should be skipped, so a villager does not re-pick them at once.
     */
    private final Map<Goal.Type, Long> recentStuckGoals = new EnumMap<>(Goal.Type.class);

    private float executeMourn() {
        Memory loss = strongestNamedDeadMemory();
        // Mourn at the named dead's grave when its chunk is loaded; otherwise at the
        // household, the remembered home, or the place where the loss happened.
        UUID deceasedId = loss != null ? loss.getRelatedEntity() : null;
        VillageManager.BurialRecord burial = VillageManager
                .getInstance().getBurial(deceasedId);
        class_2338 grave = burial != null ? burial.gravePos() : null;
        // Block coordinates shift right by 4 to give chunk coordinates, 16 blocks per chunk. The
        // shift floors negatives, so x = -17 gives chunk -2. The grave is used only when its chunk
        // is loaded; otherwise the fallbacks below apply.
        boolean graveLoaded = grave != null
                && villager.method_37908() instanceof class_3218 sw
                && sw.method_8393(grave.method_10263() >> 4, grave.method_10260() >> 4);
        // Fallback order: loaded grave, then household, then remembered home, then the loss
        // location if its chunk is loaded. If all are null, the vigil is held wherever the
        // villager stands.
        class_2338 remembrance = graveLoaded ? grave
                : VillageManager.getInstance()
                        .householdOf(villager.method_5667());
        if (remembrance == null) remembrance = memoryBank.recallLocation("home");
        if (remembrance == null && loss != null && loss.getLocation() != null
                && villager.method_37908() instanceof class_3218 sw
                && sw.method_8393(loss.getLocation().method_10263() >> 4,
                        loss.getLocation().method_10260() >> 4)) remembrance = loss.getLocation();
        // Within 3 blocks counts as arrived. Until then this call only walks and adds no sadness,
        // stress or social effects.
        if (remembrance != null && !villager.method_24515().method_19771(remembrance, 3.0)) {
            // Re-path only when navigation is idle or on every 5th world tick, so the path is not
            // recomputed every tick.
            if (villager.method_5942().method_6357() || villager.method_37908().method_8510() % 5L == 0L) {
                villager.method_5942().method_6337(remembrance.method_10263() + 0.5, remembrance.method_10264(), remembrance.method_10260() + 0.5, 0.45);
            }
            return 0.0f;
        }
        villager.method_5942().method_6340();
        intentionalStillness = true;
        if (graveLoaded) {
            villager.method_5988().method_20248(grave.method_10263() + 0.5, grave.method_10264() + 1, grave.method_10260() + 0.5);
            // Every 60 ticks, nudge sadness toward 0.75 by a step of 0.12.
            if (tickCounter % 60 == 0) emotionState.approachToward(Emotion.SADNESS, 0.75f, 0.12f);
            // Grief builds a memorial: plant one owned flower beside the grave, until
            // two flowers already bloom around it.
            SapienceConfig grc = SapienceConfig.get();
            if (grc.allowTerrainModification
                    && tickCounter % 400 == Math.floorMod(villager.method_5667().hashCode(), 400)
                    && villager.method_37908() instanceof class_3218 gsw) {
                int blooms = 0; class_2338 bloomSpot = null;
                // Count flowers on the listed sides of the grave. Only the first empty side with a
                // qualifying block beneath becomes the planting spot.
                for (class_2350 d : class_2350.class_2353.field_11062) {
                    class_2338 flank = grave.method_10093(d);
                    class_2680 ns = gsw.method_8320(flank);
                    if (ns.method_26164(class_3481.field_15480)) blooms++;
                    else if (bloomSpot == null && ns.method_26215()
                            && gsw.method_8320(flank.method_10074()).method_26164(class_3481.field_29822)) bloomSpot = flank;
                }
                // Skip planting once two flowers stand, when no spot was found, or when the spot
                // is in or under a structure.
                if (blooms < 2 && bloomSpot != null
                        && !VillageManager.getInstance().isInOrUnderStructure(bloomSpot, 0)) {
                    // The flower is taken only after a valid spot is known, so a failed search
                    // costs nothing.
                    class_1799 owned = takeOwnedMourningFlower();
                    if (!owned.method_7960()) {
                        class_2680 bloom =
                                ((class_1747) owned.method_7909()).method_7711().method_9564();
                        // Air is checked again right before placing. On any failure the taken
                        // flower goes back to the inventory or is dropped.
                        if (gsw.method_8320(bloomSpot).method_26215() && gsw.method_8501(bloomSpot, bloom)) {
                            Diagnostics.get().event("GRAVE_FLOWER", villager,
                                    "left one owned " + owned.method_7909() + " for " + burial.name() + " at " + grave.method_23854());
                        } else {
                            inventory.addOrDrop(owned); // keep the flower if it could not be placed
                        }
                    }
                }
            }
            // Now and then, speak the name of the dead.
            if (tickCounter % 120 == 0) {
                String lost = strongestNamedDead();
                if (lost != null) speech.saySceneBeat(villager, pick(
                        lost + "... I haven't forgotten you.", "Rest easy, " + lost + ".",
                        "I still come to see you, " + lost + "."), emotionState);
            }
        }
        // A negative satisfy amount raises the social need instead of meeting it.
        needSystem.satisfy(NeedType.SOCIAL, -0.001f);  // a vigil slowly deepens the social need
        psychologySystem.addStress(0.002f);
        return 0f;
    }

    /** The single owned memorial flower mourning may take, or empty if none is owned. */
    private class_1799 takeOwnedMourningFlower() {
        for (class_1799 stack : inventory.getAllItems()) {
            if (stack.method_7960() || !(stack.method_7909() instanceof class_1747 blockItem)) continue;
            class_2680 placed = blockItem.method_7711().method_9564();
            // The first stack whose placed block carries the flower tag wins, and one item of it
            // is removed.
            if (placed.method_26164(class_3481.field_15480)) return inventory.removeItem(stack.method_7909(), 1);
        }
        return class_1799.field_8037;
    }

    private float executeCelebrate() {
        intentionalStillness = true;
        needSystem.satisfy(NeedType.SOCIAL, 0.005f);
        psychologySystem.relieveStress(0.01f);

        // During a festival, gather at the village center.
        if (VillageManager.getInstance().isFestivalActive(villager.method_5667())) {
            class_2338 civicHeart = VillageManager.getInstance().getVillageCenter(villager.method_5667());
            // Within 6 blocks of the center the villager stays put. Farther out it re-paths on
            // idle navigation or every 5th world tick.
            if (civicHeart != null && !villager.method_24515().method_19771(civicHeart, 6) && (villager.method_5942().method_6357() || villager.method_37908().method_8510() % 5L == 0L)) {
                startBufferedLeisurePathTo(civicHeart, 1, 0.5);
            }
            // Joy drifts toward a festival level that rises with extraversion.
            float festivalFloor = 0.45f + personality.getExtraversion() * 0.30f;
            emotionState.approachToward(Emotion.JOY, festivalFloor, 0.025f);
        }

        // Exuberant personalities hop while celebrating, only from the ground, and
        // staggered per villager so a gathered crowd doesn't hop in lockstep.
        if (VillageManager.getInstance().isFestivalActive(villager.method_5667())) {
            float exuberance = personality.getExtraversion() * emotionState.getIntensity(Emotion.JOY);
            // stagger is in [0, 40). A hop fires when (tickCounter + stagger) is a multiple of 80,
            // so at most once per 80 ticks per villager.
            int stagger = Math.floorMod(villager.method_5667().hashCode(), 40);
            if (exuberance > 0.5f && (tickCounter + stagger) % 80 == 0 && villager.method_24828()) {
                // Only the vertical velocity is replaced. Horizontal motion is kept, so a walking
                // villager hops along its path.
                villager.method_18800(villager.method_18798().field_1352, 0.42, villager.method_18798().field_1350);
            }
        }
        return 0f;
    }

    private float executeWander() {
        if (tickCurioInspection()) return 0f;
        needSystem.satisfy(NeedType.CURIOSITY, 0.001f);  // exploring restores a little curiosity
        psychologySystem.relieveStress(0.002f);
        if (villager.method_5942().method_6357()) {
            // Hold a beat before drifting again — no non-stop roaming.
            if (wanderPauseTicks > 0) {
                wanderPauseTicks--;
                intentionalStillness = true;
                return 0f;
            }
            // Drift toward an anchor chosen by personality; the fallback heading is
            // seeded per villager and turns slowly over time.
            double heading = (villager.method_5667().hashCode() & 0xFFFF) * 0.7 + tickCounter * 0.02;
            class_243 a = driftAnchorFixed(heading);
            startBufferedLeisurePathTo(class_2338.method_49638(a), 1, 0.4);
            // Pause is 40..159 ticks. floorMod keeps the result non-negative even if hash +
            // tickCounter overflows into a negative int.
            wanderPauseTicks = 40 + Math.floorMod(villager.method_5667().hashCode() + tickCounter, 120);
        }
        return 0f;
    }

    private float executeIdleRest() {
        if (tickCurioInspection()) return 0f;
        // Alternate resting in place with slow strolls toward a drift anchor.
        psychologySystem.relieveStress(0.002f);
        needSystem.satisfy(NeedType.CURIOSITY, 0.0005f);
        // Decremented on every call in both phases. Starting from 0, the first call goes below
        // zero and a stroll begins at once.
        idlePhaseTicks--;
        if (idleMoving) {
            // Strolling: settle on arrival, when the path ends, or when time runs out.
            boolean arrived = idleAnchor != null && villager.method_19538().method_1025(idleAnchor) < 2.25;
            // 120 - idlePhaseTicks is the ticks elapsed since the stroll began. For the first 20
            // ticks, an idle navigator does not end the stroll.
            boolean pathExhausted = (120 - idlePhaseTicks) > 20 && villager.method_5942().method_6357();
            if (arrived || pathExhausted || idlePhaseTicks <= 0) {
                villager.method_5942().method_6340();
                idleMoving = false;
                idleCycle++;
                // Settle a while before the next stroll; every few strolls, a longer rest.
                idlePhaseTicks = 100 + Math.floorMod(villager.method_5667().hashCode() * 31 + idleCycle, 300);
                // Every 3rd to 6th stroll (3 + hash & 3), a long rest of 600..1199 ticks replaces
                // it.
                if (idleCycle % (3 + (villager.method_5667().hashCode() & 3)) == 0) {
                    idlePhaseTicks = 600 + Math.floorMod(villager.method_5667().hashCode() + idleCycle * 7, 600);
                }
            }
            return 0f;
        }
        intentionalStillness = true;
        if (!villager.method_5942().method_6357()) villager.method_5942().method_6340();
        if (idlePhaseTicks <= 0) {
            // Begin a leisurely stroll toward a slowly rotating focus.
            idleStrollAngle = (villager.method_5667().hashCode() & 0xFFFF) * 0.7 + tickCounter * 0.02;
            idleAnchor = driftAnchorFixed(idleStrollAngle);
            // If no path starts, idleMoving stays false. The villager then rests the 120 ticks
            // below and tries again.
            idleMoving = startBufferedLeisurePathTo(class_2338.method_49638(idleAnchor), 1, 0.4);
            idlePhaseTicks = 120; // time allowed to reach the anchor
        }
        return 0f;
    }

    /**
     * Drift anchor chosen by personality, falling back to a point along the given
     * heading; kept within reach of the village center.
     */
    private class_243 driftAnchorFixed(double heading) {
        class_2338 p = villager.method_24515();
        class_243 anchor = null;
        // Sociability above 0.55 seeks the first cached neighbour, or the village center when none
        // is near. The anxiety and low-sociability rules apply only if no anchor was found yet.
        if (personality.getSociability() > 0.55f) {
            List<class_1646> nearby = perception.getCachedNearbyVillagers();
            if (!nearby.isEmpty()) anchor = nearby.get(0).method_19538();
            else {
                class_2338 vc = VillageManager.getInstance()
                        .getVillageCenter(villager.method_5667());
                if (vc != null) anchor = class_243.method_24953(vc);
            }
        }
        if (anchor == null && personality.getAnxietyProneness() > 0.55f) {
            class_2338 home = memoryBank.recallLocation("home");
            if (home != null) anchor = class_243.method_24953(home);
        }
        if (anchor == null && personality.getSociability() < 0.4f) {
            // A low-sociability villager in a crowd heads away from it.
            List<class_1646> near = perception.getCachedNearbyVillagers();
            if (near.size() >= 3) {
                double cx = 0, cz = 0;
                for (class_1646 v : near) { cx += v.method_23317(); cz += v.method_23321(); }
                cx /= near.size(); cz /= near.size();
                // Distance varies per villager so the solitary don't all pile onto one spot.
                double keep = 5 + Math.floorMod(villager.method_5667().hashCode(), 4);
                class_243 here = class_243.method_24953(p);
                class_243 apart = awayFromCentroid(here, cx, cz, keep);
                // Identity comparison: awayFromCentroid returns the same instance when the
                // villager sits on the centroid. In that case, fall through to the heading.
                if (apart != here) anchor = apart;
            }
        }
        if (anchor == null) {
            // A per-villager distance along the heading from the current position.
            double dist = 4 + Math.floorMod(villager.method_5667().hashCode(), 5);
            anchor = class_243.method_24953(p).method_1031(Math.cos(heading) * dist, 0.0, Math.sin(heading) * dist);
        }
        class_2338 civicHeart = VillageManager.getInstance()
                .getVillageCenter(villager.method_5667());
        // Every leisure anchor is pulled to within 20 blocks of the village center horizontally.
        return boundLeisureAnchor(anchor, civicHeart, 20.0);
    }

    public static class_243 boundLeisureAnchor(class_243 anchor, class_2338 civicHeart, double radius) {
        // Missing anchor, missing center or a non-positive radius passes the anchor through
        // unchanged.
        if (anchor == null || civicHeart == null || radius <= 0) return anchor;
        double cx = civicHeart.method_10263() + 0.5;
        double cz = civicHeart.method_10260() + 0.5;
        double dx = anchor.field_1352 - cx;
        double dz = anchor.field_1350 - cz;
        double d2 = dx * dx + dz * dz;
        // Squared distances avoid a square root for anchors already inside.
        if (d2 <= radius * radius) return anchor;
        // Example: center block (0, 0) gives (0.5, 0.5). Anchor (30.5, y, 40.5) is 50 away, so
        // with radius 20 the scale is 0.4 and the result is (12.5, y, 16.5). Y is kept.
        double scale = radius / Math.sqrt(d2);
        return new class_243(cx + dx * scale, anchor.field_1351, cz + dz * scale);
    }

    /** The point {@code keep} blocks from {@code self}, directly away from ({@code ax},{@code az}); {@code self} if it sits on that point. */
    public static class_243 awayFromCentroid(class_243 self, double ax, double az, double keep) {
        double dx = self.field_1352 - ax;
        double dz = self.field_1350 - az;
        double d = Math.sqrt(dx * dx + dz * dz);
        // Guards against dividing by zero when self is on the centroid.
        if (d < 0.001) return self;
        // Example: self (10, 64, 0), centroid (6, 0), keep 5: d = 4, unit (1, 0), result (15, 64,
        // 0).
        return new class_243(self.field_1352 + dx / d * keep, self.field_1351, self.field_1350 + dz / d * keep);
    }

    /** Drift anchor biased by personality; falls back to a point ahead along the heading. */
    private class_243 driftAnchor() {
        class_2338 p = villager.method_24515();
        if (personality.getSociability() > 0.55f) {
            List<class_1646> nearby = perception.getCachedNearbyVillagers();
            if (!nearby.isEmpty()) return nearby.get(0).method_19538(); // seek company
            // No one near: drift toward the village center.
            class_2338 vc = VillageManager.getInstance()
                    .getVillageCenter(villager.method_5667());
            if (vc != null) return class_243.method_24953(vc);
        }
        if (personality.getAnxietyProneness() > 0.55f) {
            class_2338 home = memoryBank.recallLocation("home");
            if (home != null) return class_243.method_24953(home);      // hold near home
        }
        class_243 heading = heading();
        return class_243.method_24953(p).method_1031(heading.field_1352 * 8, 0, heading.field_1350 * 8);
    }

    private float executeGather() {
        return executeGather(true);
    }

    /**
     * @param recordFailureAsStuck whether finding no work marks the current goal as
     *     recently stuck
     */
    private float executeGather(boolean recordFailureAsStuck) {
        if (!SapienceConfig.get().enableGathering) {
            gatheringSystem.stopTask(); // switched off by config; yield the work task
            return executeSocialize();
        }
        // Without terrain modification, stop any block-changing task already in flight.
        boolean modificationAllowed = SapienceConfig.get().allowTerrainModification;
        // Runs before any task is ticked, so turning terrain modification off takes effect
        // mid-task.
        if (!modificationAllowed && gatheringSystem.isTerrainModifyingTask()) gatheringSystem.stopTask();
        // Fishing comes first for fishers and for the hungry.
        boolean hungry = needSystem.getUrgency(NeedType.HUNGER) > 0.4f;
        // Fishing applies only when no task is running, and the search range widens or narrows
        // with critical hunger.
        if (!gatheringSystem.isWorking()
                && (skillSystem.getBestSkill() == SkillType.FISHING || hungry)
                && gatheringSystem.hasFishingSpot(foodFishingSearchRange(needSystem.isCritical(NeedType.HUNGER)))) {
            gatheringSystem.startFishing();
            // Ticked at once so a start that fails immediately falls through to herding this same
            // call.
            gatheringSystem.tick();
            if (gatheringSystem.isWorking()) {
                needSystem.satisfy(NeedType.PURPOSE, 0.003f);
                return 0f;
            }
        }
        // Herd nearby animals when hungry for meat or when carrying feed.
        boolean hurtingHunger = hungry;
        if (!gatheringSystem.isWorking() && gatheringSystem.hasHerd(12.0)
                && (hurtingHunger || gatheringSystem.hasFeed())) {
            gatheringSystem.startHerding(hurtingHunger);
            gatheringSystem.tick();
            if (gatheringSystem.isWorking()) {
                needSystem.satisfy(NeedType.PURPOSE, 0.003f);
                return 0f;
            }
        }
        // With terrain modification off, the remaining activities change the world,
        // so only a task already in hand is carried on.
        if (!modificationAllowed) {
            if (gatheringSystem.isWorking()) {
                gatheringSystem.tick();
                needSystem.satisfy(NeedType.PURPOSE, 0.003f);
                // If the carried task finished on this tick, socialize instead of idling.
                return gatheringSystem.isWorking() ? 0f : executeSocialize();
            }
            return executeSocialize();
        }
        // Choose between woodcutting and mining from the stock of logs and stone.
        boolean woodForLumber = false;
        if (!gatheringSystem.isWorking()) {
            if (chooseGatherIsWood(inventory.countLogs(), inventory.countStone())) {
                gatheringSystem.startWoodcutting();
                woodForLumber = true;
            } else gatheringSystem.startMining();
        }
        gatheringSystem.tick();
        needSystem.satisfy(NeedType.PURPOSE, 0.003f);
        // No tree to fell: a miner mines instead of idling.
        if (woodForLumber && !gatheringSystem.isWorking()
                && skillSystem.getBestSkill() == SkillType.MINING) {
            gatheringSystem.startMining(); gatheringSystem.tick();
        }
        if (gatheringSystem.isWorking()) return 0f;

        // Nothing to gather: suppress this goal for a while so it isn't re-picked at once.
        if (recordFailureAsStuck && currentGoal != null && isStuckSuppressible(currentGoal.getType())) {
            // Suppressed for 300 ticks of world time. Callers passing false leave the goal
            // eligible.
            recentStuckGoals.put(currentGoal.getType(), villager.method_37908().method_8510() + 300);
        }
        // A villager that has strayed far from its village center walks back.
        VillageManager vm = VillageManager.getInstance();
        if (vm.hasVillage(villager.method_5667())) {
            class_2338 vc = vm.getVillageCenter(villager.method_5667());
            if (vc != null && shouldRejoinVillage(true,
                    villager.method_24515().method_10262(vc))) {
                if (villager.method_5942().method_6357() || villager.method_37908().method_8510() % 5L == 0L) {
                    // If no path can be started, socialize rather than stand looking at the
                    // center.
                    if (!startSafePathTo(vc, 1, 0.5)) return executeSocialize();
                }
                villager.method_5988().method_6230(vc.method_10263() + 0.5, vc.method_10264() + 0.5, vc.method_10260() + 0.5, 30f, 30f);
                return 0f;
            }
            return executeSocialize();
        }
        return executeWander();
    }

    /** @return true when a villager in a claimed village has strayed far enough to bring home. */
    public static boolean shouldRejoinVillage(boolean hasVillage, double sqDistToCenter) {
        // Example: 25 blocks away gives 625 > 576, so the villager rejoins. Exactly 24 blocks does
        // not.
        return hasVillage && sqDistToCenter > 24.0 * 24.0;
    }

    /** A held grudge worth acting on: a confrontation, or a vendetta to pursue. */
    private Goal grudgeGoal() {
        // Gates in order: combat, a known reachable target, then the vendetta cooldown at the
        // current world time.
        if (combatSystem.isInCombat()) return null; // defending outranks grievance
        UUID t = psychologySystem.getWorstGrudge();
        // Both need a target within reach.
        if (t == null || !grudgeTargetReachable(t)) return null;
        long now = villager.method_37908().method_8510();
        if (!psychologySystem.canPursueVendetta(t, now)) return null;
        float grudge = psychologySystem.getGrudge(t);
        PsychologySystem.GrudgeTier tier =
                psychologySystem.tierOf(grudge);
        boolean pacifist = psychologySystem.getIdeology()
                == PsychologySystem.Ideology.PACIFIST;
        // A deep grudge escalates with personality: a brave, willing fighter seeks
        // revenge; a meek or pacifist one still confronts.
        if (tier == PsychologySystem.GrudgeTier.VENDETTA
                || tier == PsychologySystem.GrudgeTier.ENEMY) {
            boolean canFight = SapienceConfig.get().enableCombat && !pacifist
                    && personality.getBravery() > 0.45f && psychologySystem.getCombatMotivation() > 0.3f;
            // Example: grudge 0.5 gives priority 0.9.
            if (canFight) return new Goal(Goal.Type.SEEK_REVENGE).withPriority(0.8f + grudge * 0.2f).withContext("target", t);
            return new Goal(Goal.Type.CONFRONT).withPriority(0.6f).withContext("target", t);
        }
        // A lighter grudge only earns a confrontation.
        if (tier == PsychologySystem.GrudgeTier.RESENT)
            return new Goal(Goal.Type.CONFRONT).withPriority(0.5f + grudge * 0.3f).withContext("target", t);
        return null;
    }

    /** Whether a grudge's target is a loaded villager or a player within 16 blocks. */
    private boolean grudgeTargetReachable(UUID t) {
        // Reachability uses 16 blocks, while findGrudgeEntity accepts players up to 32. A
        // confrontation once chosen keeps its target if the player backs off somewhat.
        if (findVillager(t) != null) return true;
        for (class_1657 player : perception.getNearbyPlayers(16.0)) {
            if (player.method_5667().equals(t)) return true;
        }
        return false;
    }

    /** Find a grudge target by UUID: a villager, or a player in this world within 32 blocks; null otherwise. */
    private class_1309 findGrudgeEntity(UUID id) {
        class_1646 v = findVillager(id);
        if (v != null) return v;
        if (villager.method_37908() instanceof class_3218 world) {
            class_3222 player = world.method_8503().method_3760().method_14602(id);
            // The player must be in this same world and within 32 blocks, compared as squared
            // distance 1024.
            if (player != null && player.method_37908() == world && player.method_5858(villager) <= 32 * 32) return player;
        }
        return null;
    }
    /**
     * Confrontation script: close to talking distance, face the target, then at a
     * fixed beat speak, swing, shove if safe, and move on after a while.
     */
    private float executeConfront() {
        UUID t = (UUID) currentGoal.getContextValue("target");
        class_1309 grudgeTarget = t != null ? findGrudgeEntity(t) : null;
        // 0.3f is also returned when the goal ends by timeout below.
        if (grudgeTarget == null || !grudgeTarget.method_5805()) return 0.3f; // gone — move on
        double d = villager.method_5739(grudgeTarget);
        // Beyond 2.5 blocks, re-path on idle navigation or every 5th brain tick.
        if (d > 2.5) { // not there yet — close in
            if (villager.method_5942().method_6357() || tickCounter % 5 == 0) {
                villager.method_5942().method_6335(grudgeTarget, 0.9);
            }
            villager.method_5988().method_6226(grudgeTarget, 30f, 30f);
            return 0f;
        }
        // In range: hold, face them, script the confrontation.
        villager.method_5942().method_6340();
        intentionalStillness = true;
        lookAtSustained(grudgeTarget, 20);
        // The script fires only on the tick where getTicksActive equals 40, so speech, swing and
        // shove happen once per goal run.
        if (currentGoal.getTicksActive() == 40) {
            if (SapienceConfig.get().enableSpeech) {
                speech.say(villager, confrontLine(t), emotionState);
            }
            emotionState.trigger(Emotion.ANGER, 0.2f);
            villager.method_6104(class_1268.field_5808);            // swing the main hand
            // A light shove, only where it is safe.
            if (socialShoveAllowed(grudgeTarget)) {
                double shx = villager.method_23317() - grudgeTarget.method_23317();
                double shz = villager.method_23321() - grudgeTarget.method_23321();
                grudgeTarget.method_6005(0.15f, shx, shz);
            }
            if (grudgeTarget instanceof class_1646 vgt) socialParticle(vgt, class_2398.field_11231);
            // Stamped with world time so canPursueVendetta can gate the next attempt against this
            // target.
            psychologySystem.recordVendettaAttempt(t, villager.method_37908().method_8510()); // record the attempt
            Diagnostics.get().event("CONFRONT", villager,
                    "confronted a grudge");
            broadcastDrama("§e⚠ §f" + selfName() + " §7confronts §f" + dramaLabel(grudgeTarget) + " §7over an old grievance.",
                    villager.method_23317(), villager.method_23318(), villager.method_23321(), class_2398.field_11231);
        }
        // Holds the posture until more than 80 ticks have passed, then returns 0.3f.
        return currentGoal.getTicksActive() > 80 ? 0.3f : 0f; // linger in posture, then move on
    }

}
