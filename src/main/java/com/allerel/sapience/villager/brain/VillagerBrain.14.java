package com.allerel.sapience.villager.brain;

import com.allerel.sapience.config.SapienceConfig;
import com.allerel.sapience.villager.building.Blueprint;
import com.allerel.sapience.villager.combat.CombatSystem;
import com.allerel.sapience.villager.communication.PresentationBudget;
import com.allerel.sapience.villager.communication.VillagerSpeech;
import com.allerel.sapience.villager.coordination.TaskClaimRegistry;
import com.allerel.sapience.villager.diagnostics.Diagnostics;
import com.allerel.sapience.villager.economy.EconomySystem;
import com.allerel.sapience.villager.emotion.Emotion;
import com.allerel.sapience.villager.emotion.EmotionState;
import com.allerel.sapience.villager.family.FamilySystem;
import com.allerel.sapience.villager.goals.Goal;
import com.allerel.sapience.villager.goals.GoalPlanner;
import com.allerel.sapience.villager.knowledge.KnowledgeSystem;
import com.allerel.sapience.villager.military.MilitarySystem;
import com.allerel.sapience.villager.needs.NeedSystem;
import com.allerel.sapience.villager.needs.NeedType;
import com.allerel.sapience.villager.perception.PerceptionSystem;
import com.allerel.sapience.villager.personality.Personality;
import com.allerel.sapience.villager.psychology.PsychologySystem;
import com.allerel.sapience.villager.schedule.DailySchedule;
import com.allerel.sapience.villager.social.Relationship;
import com.allerel.sapience.villager.social.SocialNetwork;
import com.allerel.sapience.villager.village.VillageManager;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Function;
import net.minecraft.class_1297;
import net.minecraft.class_1646;
import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;

/**
 * VillagerBrain is the central controller for each villager's AI.
 * Uses a rule-based decision system with goal planning, need evaluation,
 * emotional responses, and social behavior.
 */
public class VillagerBrain {

    // --- Core references ---
    final class_1646 villager;
    final Personality personality;
    final EmotionState emotionState;
    final NeedSystem needSystem;
    final SocialNetwork socialNetwork;
    final PerceptionSystem perception;
    private final GoalPlanner goalPlanner;
    private final KnowledgeSystem knowledge;
    final CombatSystem combatSystem;
    private final FamilySystem familySystem;
    private final MilitarySystem militarySystem;
    private final EconomySystem economySystem;
    final PsychologySystem psychologySystem;
    final VillagerSpeech speech;
    private final DailySchedule schedule;

    private int tickCounter = 0;

    /** The goal currently being pursued. */
    Goal currentGoal;

    /** Current behavioral state */
    private String currentState = "idle";

    /**
     * Server tick until which the villager is panicking. While it runs the
     * velocity clamp in {@link #clampRunawaySpeed()} allows a higher cap.
     */
    private long panicUntil = Long.MIN_VALUE;

    /**
     * Server tick until which the villager stays wary after backing away from
     * a disliked player (see {@link #reactToPlayerReputation()}).
     */
    private long waryUntil = Long.MIN_VALUE;

    /** Remaining ticks of the eating lock; while it runs the villager does not react to players. */
    int eatingTicks;
    /** When set, the villager keeps sleeping on the ground even after daybreak. */
    private boolean forceGroundSleep;

    // === Player-following state ===
    /** The player this villager is currently following, or null. */
    private UUID followingPlayer = null;

    /**
     * Caps a runaway horizontal speed. Only the horizontal velocity is scaled
     * down, so gravity and jumps still resolve; a panicking villager keeps a
     * higher cap.
     */
    private void clampRunawaySpeed() {
        class_243 velocity = villager.method_18798();
        // Only x and z count. Example: x 0.6, z 0.8 gives 1.0; at the 0.42 cap the scale is 0.42,
        // leaving x 0.252 and z 0.336 with y unchanged.
        double hs = Math.sqrt(velocity.field_1352 * velocity.field_1352 + velocity.field_1350 * velocity.field_1350);
        boolean panicking = panicUntil > villager.method_37908().method_8510();
        double cap = panicking ? 0.75 : 0.42;
        // The crowd cap of 0.30 is only applied once speed already exceeds 0.42, so speeds between
        // 0.30 and 0.42 pass untouched even when pinned.
        if (hs <= cap) return;
        // A villager squeezed by a crowd is held to a slower pace.
        if (!panicking && pinnedByCrowd()) cap = 0.30;
        double scale = cap / hs;
        villager.method_18800(velocity.field_1352 * scale, velocity.field_1351, velocity.field_1350 * scale);

        Diagnostics diag = Diagnostics.get();
        if (diag.enabled()) {
            // The logged cap is the one actually applied, including the crowd cap; "flee" reports
            // the panic window.
            diag.event("VELOCITY_SPIKE", villager, String.format(Locale.ROOT,
                    "horiz=%.2f clamped->%.2f goal=%s state=%s fire=%b water=%b combat=%b flee=%b",
                    hs, cap,
                    currentGoal != null ? currentGoal.getType() : null, currentState,
                    villager.method_5809(), villager.method_5799(), combatSystem.isInCombat(), panicking));
        }
    }

    /**
     * Wakes a villager that is still asleep once it is day, unless it is
     * forced to keep sleeping on the ground.
     */
    private void offCameraDaylightWake() {
        // The null world check must precede the daytime query.
        if (!isAsleepForBehavior() || forceGroundSleep || villager.method_37908() == null
                || !villager.method_37908().method_8530()) {
            return;
        }
        // A bed sleep is ended first, then any ground sleep.
        if (villager.method_6113()) villager.method_18400();
        riseFromGroundSleep();
    }

    // === Behavioral-contradiction trip-wires ===
    /** The last tick and player this villager backed away from in fear. */
    private long lastFearBackoffTick = Long.MIN_VALUE;
    private UUID lastFearBackoffPlayer = null;

    /**
     * Detects — and only detects — behavioral contradictions (SLEEPWALK,
     * REVENGE_FLEE, FIGHT_SLEEP) and reports them; this never mutates
     * brain/goal/sleep state.
     */
    private void checkContradictions() {
        long now = villager.method_37908().method_8510();

        // SLEEPWALK: physically travelling while simulation says asleep.
        if (isAsleepForBehavior() && !villager.method_5942().method_6357()
                && villager.method_18798().method_37268() > 0.01) {
            reportContradiction("SLEEPWALK", "asleep yet travelling");
        }

        // REVENGE_FLEE: an active revenge or confront goal whose target has been
        // fear-backed-away from within the last second.
        if (currentGoal != null
                && (currentGoal.getType() == Goal.Type.SEEK_REVENGE || currentGoal.getType() == Goal.Type.CONFRONT)
                && lastFearBackoffTick != Long.MIN_VALUE && now - lastFearBackoffTick <= 20) {
            // The goal context is expected to hold a UUID under "target".
            UUID gt = (UUID) currentGoal.getContextValue("target");
            if (gt != null && gt.equals(lastFearBackoffPlayer)) {
                reportContradiction("REVENGE_FLEE", "out for revenge yet fear-backing-away from the same player");
            }
        }

        // FIGHT_SLEEP: in combat while asleep.
        if (combatSystem.isInCombat() && isAsleepForBehavior()) {
            reportContradiction("FIGHT_SLEEP", "in combat while asleep");
        }
    }

    private void reportContradiction(String kind, String detail) {
        Diagnostics.get().event("CONTRADICTION", villager, kind + ": " + detail);
    }

    /**
     * Lets a player's standing with this villager shape how it moves around
     * them: a disliked player is watched and backed away from, a well-liked
     * one is approached now and then and greeted after a long absence.
     * Nothing fires at a neutral stranger.
     */
    private void reactToPlayerReputation() {
        // Never during combat, an escape, a meal or sleep.
        long reputationNow = villager.method_37908().method_8510();
        if (combatSystem.isInCombat() || hasEscapeCommitment(reputationNow) || eatingTicks > 0
                || isAsleepForBehavior()) {
            return;
        }
        // Following a player takes precedence.
        if (followingPlayer != null) {
            return;
        }

        List<class_1657> players = perception.getNearbyPlayers(10.0);
        if (players.isEmpty()) {
            return;
        }
        // A nearby player known as a killer is confronted first.
        for (class_1657 killer : players) {
            if (tryConfrontKiller(killer)) {
                return;
            }
        }
        // Only the first player in the perception list gets the reputation reaction; the rest are
        // only recorded as seen below.
        class_1657 player = players.get(0);

        // A revenge or confront goal aimed at this player outranks the ambient lean.
        if (currentGoal != null
                && (currentGoal.getType() == Goal.Type.SEEK_REVENGE
                || currentGoal.getType() == Goal.Type.CONFRONT)) {
            UUID gt = (UUID) currentGoal.getContextValue("target");
            if (gt != null && gt.equals(player.method_5667())) {
                return;
            }
        }

        double dist = villager.method_5739(player);
        float regard = playerRegard(player);

        // Regard lies in [-1.5, 1.5]; anything strictly between -0.45 and 0.55 triggers no
        // movement or greeting here.
        if (regard <= -0.45F) {
            villager.method_5988().method_6226(player, 30.0F, 30.0F);
            // Wary: keep a distance; a timid villager keeps a larger one and moves faster.
            boolean timid = personality.getBravery() < 0.4F;
            double keep = timid ? 8.0 : 5.0;
            if (dist < keep) {
                // Repaths when navigation has gone idle, otherwise only every fifth tick, to avoid
                // recomputing a path each tick.
                if (villager.method_5942().method_6357() || tickCounter % 5 == 0) {
                    // Step five blocks directly away from the player.
                    class_243 ad = villager.method_19538().method_1020(player.method_19538());
                    // Guards the normalization: when both positions coincide there is no direction
                    // to step in.
                    if (ad.method_1027() > 1.0E-4) {
                        class_243 away = ad.method_1029();
                        // The int cast truncates toward zero. Example: away (0.6, 0, 0.8) gives an
                        // offset of (3, 0, 4); a component under 0.2 gives no offset on that axis.
                        class_2338 to = villager.method_24515()
                                .method_10069((int) (away.field_1352 * 5.0), 0, (int) (away.field_1350 * 5.0));
                        villager.method_5942().method_6337(to.method_10263() + 0.5, to.method_10264(),
                                to.method_10260() + 0.5, timid ? 0.9 : 0.6);
                    }
                }
                // Refreshed on every tick the player is inside the kept distance, so the wary
                // window lasts 10 ticks beyond the last one.
                waryUntil = villager.method_37908().method_8510() + 10;
                // Recorded for the REVENGE_FLEE trip-wire.
                lastFearBackoffTick = villager.method_37908().method_8510();
                lastFearBackoffPlayer = player.method_5667();
                // Gated on the tick counter so fear recurs at most once per 40 ticks instead of
                // every tick.
                if (tickCounter % 40 == 0) {
                    emotionState.triggerRecurring(Emotion.FEAR, timid ? 0.45F : 0.25F);
                }
            }
        } else if (regard >= 0.55F) {
            // A familiar, well-liked player who has not been seen for a full
            // day earns a deliberate greeting.
            long rnow = villager.method_37908().method_8510();
            Relationship rrel = socialNetwork.get(player.method_5667());
            if (pendingReturnGreet == null && !villager.method_6109()
                    && rrel != null && rrel.getFamiliarity() > 0.2F) {
                Long seen = lastSawPlayerAt.get(player.method_5667());
                // 24000 ticks is one full game day. A player never recorded has no entry, so a
                // first meeting never counts as a return.
                if (seen != null && rnow - seen > 24000L) {
                    pendingReturnGreet = player.method_5667();
                    returnGreetStartedAt = rnow;
                }
            }
            // Comparing from the player's UUID keeps this false while no greeting is pending.
            if (player.method_5667().equals(pendingReturnGreet)) {
                villager.method_5988().method_6226(player, 30.0F, 30.0F);
                // The villager approaches until within 3 blocks, then stops and greets.
                if (dist > 3.0) {
                    if (villager.method_5942().method_6357() || tickCounter % 10 == 0) {
                        villager.method_5942().method_6335(player, 0.62);
                    }
                } else {
                    villager.method_5942().method_6340();
                    lookAtSustained(player, 70);
                    String hi = speech.generateRecognition(rrel,
                            personality, player.method_5477().getString(),
                            !villager.method_37908().method_8530());
                    if (hi != null) speech.say(villager, hi, emotionState, true);
                    emotionState.trigger(Emotion.JOY, 0.2F);
                    if (villager.method_37908() instanceof class_3218 sw) {
                        PresentationBudget.emitParticle(sw,
                                villager.method_24515(),
                                class_2398.field_11211,
                                PresentationBudget.Priority.SOCIAL,
                                villager.method_23317(), villager.method_23318() + villager.method_17682(),
                                villager.method_23321(),
                                4, 0.3, 0.3, 0.3, 0.0);
                    }
                    rrel.noteContact(rnow);
                    Diagnostics.get().event(
                            "RETURN_GREET", villager,
                            "greeted returning " + player.method_5477().getString());
                    // Stamping the sighting now stops the same absence from arming a second
                    // greeting.
                    lastSawPlayerAt.put(player.method_5667(), rnow);
                    pendingReturnGreet = null;
                }
                // The greeting owns this tick.
                return;
            }
            // Ambient fondness: a cycle of 100 ticks near the player, then a
            // per-villager rest so neighbours do not move in lockstep.
            int fondRest = 150 + (villager.method_5667().hashCode() & 0x7f);
            fondCycleTicks = (fondCycleTicks + 1) % (100 + fondRest);
            if (fondCycleTicks < 100) {
                villager.method_5988().method_6226(player, 30.0F, 30.0F);
                // Fondness only approaches between 3.5 and 10 blocks, so it never crowds the
                // player.
                if (dist > 3.5 && dist < 10.0
                        && (villager.method_5942().method_6357() || tickCounter % 5 == 0)) {
                    villager.method_5942().method_6335(player, 0.5);
                }
                if (tickCounter % 50 == 0 && villager.method_37908() instanceof class_3218 sw) {
                    PresentationBudget.emitParticle(sw,
                            villager.method_24515(),
                            class_2398.field_11211,
                            PresentationBudget.Priority.AMBIENT,
                            villager.method_23317(), villager.method_23318() + villager.method_17682(),
                            villager.method_23321(),
                            1, 0.3, 0.3, 0.3, 0.0);
                }
            }
        }

        // Every 20 ticks all nearby players, not just the first, are recorded as seen.
        if (tickCounter % 20 == 0) {
            // Note who is here, keeping at most eight entries.
            long snow = villager.method_37908().method_8510();
            for (class_1657 pp : players) {
                lastSawPlayerAt.put(pp.method_5667(), snow);
            }
            // LinkedHashMap keeps insertion order and a put on an existing key does not move it,
            // so this evicts the player first recorded, not the one seen longest ago; a player
            // seen constantly can still be dropped once eight others have been recorded after it.
            while (lastSawPlayerAt.size() > 8) {
                lastSawPlayerAt.remove(lastSawPlayerAt.keySet().iterator().next());
            }
        }
        // A pending greeting expires after 600 ticks.
        if (pendingReturnGreet != null
                && villager.method_37908().method_8510() - returnGreetStartedAt > 600) {
            // An expired greeting also counts as a sighting, so it is not re-armed on the next
            // tick.
            lastSawPlayerAt.put(pendingReturnGreet, villager.method_37908().method_8510());
            pendingReturnGreet = null;
        }
    }

    /**
     * Confronts a player the village knows as a killer. Returns whether the
     * villager ended up in combat.
     */
    private boolean tryConfrontKiller(class_1657 killer) {
        if (!SapienceConfig.get().enableCombat
                || villager.method_6109()) {
            return false;
        }
        // Motivation must be strictly above 0.4; exactly 0.4 never confronts.
        if (psychologySystem.getCombatMotivation() <= 0.4f) {
            return false;
        }
        VillageManager.KillerThreat threat = VillageManager.getInstance()
                .killerThreat(killer.method_5667(), villager.method_37908().method_8510());
        if (threat == VillageManager.KillerThreat.NONE) {
            return false;
        }
        combatSystem.setVendettaTarget(killer.method_5667(),
                threat == VillageManager.KillerThreat.MURDEROUS);
        combatSystem.enterCombat(killer);
        militarySystem.equipForDuty();
        // Entering combat is not assumed to succeed; the caller relies on the actual combat state.
        return combatSystem.isInCombat();
    }

    /** Debug hook: runs the vendetta check for the given player. */
    public boolean debugConfrontsKnownKiller(class_1657 killer) {
        return tryConfrontKiller(killer);
    }

    /** Return-greeting state (see reactToPlayerReputation). */
    private final LinkedHashMap<UUID, Long> lastSawPlayerAt = new LinkedHashMap<>();
    private UUID pendingReturnGreet;
    private long returnGreetStartedAt;
    private int fondCycleTicks;
    private static final int FOOD_RESERVE = 8;
    private static final int PERSONAL_BUILD_KEEP = 16;
    private static final int SHARED_HOME_FUND_TIMEOUT = 1200;
    private static final int GROUP_HOUSE_FOUNDATION_GRACE = 2400;
    private static final int FUND_SALVAGE_WINDOW = 200;
    private static final int WITHDRAW_BATCH = 32;
    private class_2338 guardDrillTarget;
    private int guardDrillTicks;
    private int guardDrillReadiness;

    /**
     * How this villager regards a player: relationship disposition plus known
     * sentiment, lowered for the worst grudge, clamped to [-1.5, 1.5].
     */
    private float playerRegard(class_1657 player) {
        Relationship rel = socialNetwork.get(player.method_5667());
        float regard = rel != null ? rel.getOverallDisposition() : 0.0F;
        // Sentiment is weighted by 0.6 and the worst grudge costs 0.4. Example: disposition 0.3
        // and sentiment -0.5 give 0.0; with the grudge -0.4, still above the wary threshold of
        // -0.45.
        regard += knowledge.sentimentToward(player.method_5667()) * 0.6F;
        UUID grudge = psychologySystem.getWorstGrudge();
        if (grudge != null && grudge.equals(player.method_5667())) {
            regard -= 0.4F;
        }
        return Math.max(-1.5F, Math.min(1.5F, regard));
    }

    /** Keeps the military assignment and duty-equipment request in line with the village role. */
    private void syncMilitaryToRole() {
        if (!SapienceConfig.get().enableMilitary) {
            // With the military disabled, any pending duty-equipment request is cleared on every
            // call.
            economySystem.requestDutyEquipment(null);
            return;
        }
        // During combat the assignment and the equipment request are left as they stand.
        if (combatSystem.isInCombat()) {
            return;
        }
        VillageManager.VillageRole role = VillageManager.getInstance().getRole(villager.method_5667());
        MilitarySystem.Assignment assignment = militarySystem.getAssignment();
        if (role == VillageManager.VillageRole.WARRIOR) {
            // Only an off-duty warrior gets a fresh route, so an existing patrol is not
            // regenerated on every call.
            if (assignment == MilitarySystem.Assignment.OFF_DUTY) {
                militarySystem.generatePatrolRoute(patrolHub(), 12, 6);
                militarySystem.equipForDuty();
            }
        } else if (assignment == MilitarySystem.Assignment.PATROL
                || assignment == MilitarySystem.Assignment.GUARD_POST
                || assignment == MilitarySystem.Assignment.TRAINING) {
            militarySystem.setAssignment(MilitarySystem.Assignment.OFF_DUTY);
            militarySystem.unequipFromDuty();
        }
        // At most one missing item is requested per call; none when not a warrior.
        MilitarySystem.DutyEquipmentNeed missing = role == VillageManager.VillageRole.WARRIOR
                ? militarySystem.nextMissingDutyEquipment() : null;
        economySystem.requestDutyEquipment(missing == null ? null : missing.item());
    }

    /** During work hours, replaces a low-priority goal with the village role's work. */
    private Goal adjustForRole(Goal goal, VillageManager.VillageRole role) {
        // Outside work hours the goal is returned unchanged.
        if (goal == null || !schedule.shouldWork()) {
            return goal;
        }
        switch (goal.getType()) {
            case EAT:
            case FIND_FOOD:
            case SLEEP:
            case FLEE_DANGER:
            case SEEK_SHELTER:
            case CARE_FOR_CHILD:
            case HELP_FRIEND:
            case SEEK_HELP:
            case GO_HOME:
            case COURT:
            case MARRY:
            case CELEBRATE:
            case FIGHT:
            case DEFEND_VILLAGE:
            case MOURN:
                // Never overridden by work.
                return goal;
            default:
                break;
        }
        // This check runs before the priority test below, so a builder near an incomplete
        // structure switches to BUILD even from a goal of 0.75 or more, unless its type is listed
        // above.
        if (role == VillageManager.VillageRole.BUILDER && VillageManager.getInstance()
                .hasIncompleteStructureNear(villager.method_24515(), 1024.0)) {
            return new Goal(Goal.Type.BUILD).withPriority(0.9F);
        }
        // Goals of 0.75 or more survive the role override.
        if (goal.getPriority() >= 0.75F) {
            return goal;
        }
        switch (role) {
            case FARMER:
                return goalPlanner.isFarmFeasible()
                        ? new Goal(Goal.Type.FARM).withPriority(0.65F)
                        : new Goal(Goal.Type.GATHER_RESOURCES).withPriority(0.55F);
            case BUILDER:
                return new Goal(Goal.Type.BUILD).withPriority(0.65F);
            case WARRIOR:
                if (!readyForMilitaryDuty()) {
                    return goal;
                }
                return VillageManager.getInstance().isUnderAttack(villager.method_5667())
                        ? new Goal(Goal.Type.DEFEND_VILLAGE).withPriority(1.0F)
                        : new Goal(Goal.Type.PATROL).withPriority(0.55F);
            case MINER:
                return goalPlanner.isMineFeasible()
                        ? new Goal(Goal.Type.MINE).withPriority(0.6F)
                        : new Goal(Goal.Type.GATHER_RESOURCES).withPriority(0.55F);
            case WOODCUTTER:
                return goalPlanner.isChopFeasible()
                        ? new Goal(Goal.Type.CHOP_WOOD).withPriority(0.6F)
                        : new Goal(Goal.Type.GATHER_RESOURCES).withPriority(0.55F);
            case TRADER:
                return hasFeasibleBarterPartner()
                        ? new Goal(Goal.Type.TRADE).withPriority(0.55F)
                        : new Goal(Goal.Type.GATHER_RESOURCES).withPriority(0.55F);
            case LEADER:
                return goal;
            default:
                return new Goal(Goal.Type.GATHER_RESOURCES).withPriority(0.55F);
        }
    }

    /** Lets night-time child guidance and the partner bond override a low-priority goal. */
    private Goal adjustForFamily(Goal goal) {
        if (goal == null) {
            return null;
        }
        // Child guidance is checked before the partner bond and wins when both apply.
        Goal childGuidance = nightChildGuidanceGoal(goal);
        if (childGuidance != null) {
            return childGuidance;
        }
        if (familySystem.shouldBeNearPartner()) {
            class_1646 partner = familySystem.getPartnerId() != null
                    ? findVillager(familySystem.getPartnerId()) : null;
            if (partner != null && villager.method_5739(partner) > 5.0F && schedule.isFreeTime()
                    && goal.getPriority() < 0.6F) {
                return new Goal(Goal.Type.COURT).withPriority(0.55F)
                        .withContext("partner", familySystem.getPartnerId());
            }
            // Either a distant partner in free time or low social satisfaction leads to the same
            // courting goal.
            if (partner != null && needSystem.getSatisfaction(NeedType.SOCIAL) < 0.4F
                    && goal.getPriority() < 0.6F) {
                return new Goal(Goal.Type.COURT).withPriority(0.55F)
                        .withContext("partner", familySystem.getPartnerId());
            }
        }
        return goal;
    }

    /**
     * At night, an adult may claim the nearest child of its village and guide
     * it to a shelter; returns null when no child needs or allows guidance.
     */
    private Goal nightChildGuidanceGoal(Goal proposed) {
        // Adults only, and only at night; a null world returns before any time query.
        if (villager.method_6109() || villager.method_37908() == null || villager.method_37908().method_8530()
                || !guidanceMayInterrupt(proposed) || !safeForPhysicalGuidance()) {
            return null;
        }
        long now = villager.method_37908().method_8510();
        // Copied so the filtering below does not alter the list returned by perception.
        ArrayList<class_1646> children = new ArrayList<>(perception.getNearbyVillagers(12.0));
        children.removeIf(candidate -> !candidate.method_6109()
                || !VillageManager.getInstance().sameVillage(villager.method_5667(), candidate.method_5667()));
        // Nearest first, ties broken by UUID.
        children.sort(Comparator.comparingDouble((class_1646 child) -> villager.method_5858(child))
                .thenComparing((Function<class_1646, UUID>) class_1297::method_5667));
        for (class_1646 child : children) {
            VillagerBrain childBrain = SmartVillagerManager.getInstance().getBrain(child);
            class_2338 shelter = exactGuidanceShelter(child);
            boolean mayStart = PhysicalGuidancePolicy.mayStart(true, true, true, true,
                    VillageManager.getInstance().isInCompletedHome(child.method_24515()), true,
                    childBrain != null && childBrain.safeForPhysicalGuidance(), shelter != null,
                    villager.method_5858(child));
            // The claim is only attempted once the policy allows it; if another adult already
            // holds it for this child, the loop moves on to the next child.
            if (mayStart
                    && TaskClaimRegistry.get().tryClaimEntity(child.method_5667(), villager.method_5667(), now, 120)) {
                // 0.82 equals the cut-off in guidanceMayInterrupt, so a guidance goal is never
                // itself interrupted by the default branch there.
                return new Goal(Goal.Type.CARE_FOR_CHILD).withPriority(0.82F)
                        .withContext("target", child.method_5667())
                        .withContext("shelter", shelter);
            }
        }
        return null;
    }

    /** Whether child guidance may replace the proposed goal. */
    private static boolean guidanceMayInterrupt(Goal proposed) {
        if (proposed == null) {
            return false;
        }
        switch (proposed.getType()) {
            case EAT:
            case FIND_FOOD:
            case FLEE_DANGER:
            case CARE_FOR_CHILD:
            case HELP_FRIEND:
            case CONSOLE:
            case FOLLOW_PLAYER:
            case SEEK_HELP:
            case FIGHT:
            case DEFEND_VILLAGE:
            case MOURN:
                return false;
            case SLEEP:
            case SEEK_SHELTER:
            case SOCIALIZE:
            case GO_HOME:
            case RELAX:
            case WANDER:
                return true;
            default:
                // Strictly below 0.82, so a goal of equal priority to child guidance keeps its
                // place.
                return proposed.getPriority() < 0.82F;
        }
    }

    /** Alive, not fighting or fleeing, and above half health. */
    private boolean safeForPhysicalGuidance() {
        // With no world the time falls back to 0 for the escape check.
        long now = villager.method_37908() == null ? 0L : villager.method_37908().method_8510();
        return villager.method_5805()
                && !combatSystem.isInCombat()
                && !hasEscapeCommitment(now)
                && !activeFleeOwnsPhysicalResolution()
                && villager.method_6032() > villager.method_6063() * 0.5F;
    }

    /**
     * The interior landing of the completed home a child should be guided to:
     * its household, else the community night refuge, else the nearest
     * completed home; null if none is found.
     */
    private class_2338 exactGuidanceShelter(class_1646 child) {
        if (child == null || villager.method_37908() == null) {
            return null;
        }
        VillageManager villages = VillageManager.getInstance();
        class_2338 origin = villages.householdOf(child.method_5667());
        // A household whose home is not completed falls back to the community night refuge.
        if (origin == null || villages.completedHomeType(child.method_5667(), origin) == null) {
            origin = villages.communityNightRefuge(child.method_5667());
        }
        if (origin == null) {
            origin = villages.nearestCompletedHome(child.method_5667(), child.method_24515(), 2304.0);
        }
        // The home type is looked up again for whichever origin was finally chosen; no type means
        // no shelter.
        Blueprint.Type type = villages.completedHomeType(child.method_5667(), origin);
        return type == null ? null
                : SurvivalReflexes.completedHomeInteriorLanding(villager.method_37908(), type, origin);
    }

    /** Paranoia turns exploring into seeking shelter; very low morale turns minor goals into rest. */
    private Goal adjustForPsychology(Goal goal) {
        if (goal == null) {
            return null;
        }
        // Paranoia is tested before morale, so a paranoid, demoralized explorer seeks shelter
        // rather than relaxing.
        if (psychologySystem.getParanoia() > 0.6F && goal.getType() == Goal.Type.EXPLORE) {
            return new Goal(Goal.Type.SEEK_SHELTER).withPriority(0.5F);
        }
        // Only goals below 0.6 are turned into rest; the listed types are kept even then.
        if (psychologySystem.getMorale() < 0.2F && goal.getPriority() < 0.6F) {
            switch (goal.getType()) {
                case EAT:
                case FIND_FOOD:
                case SLEEP:
                case FLEE_DANGER:
                case SEEK_SHELTER:
                case SOCIALIZE:
                case HELP_FRIEND:
                case COURT:
                case MARRY:
                case MOURN:
                    return goal;
                default:
                    return new Goal(Goal.Type.RELAX).withPriority(0.4F);
            }
        }
        return goal;
    }
}
