package com.allerel.sapience.villager.brain;

import com.allerel.sapience.villager.building.BuildingSystem;
import com.allerel.sapience.villager.combat.CombatSystem;
import com.allerel.sapience.villager.communication.VillagerSpeech;
import com.allerel.sapience.villager.economy.EconomySystem;
import com.allerel.sapience.villager.emotion.EmotionEngine;
import com.allerel.sapience.villager.emotion.EmotionState;
import com.allerel.sapience.villager.family.ComingOfAgeMentorship;
import com.allerel.sapience.villager.family.FamilySystem;
import com.allerel.sapience.villager.gathering.GatheringSystem;
import com.allerel.sapience.villager.goals.Goal;
import com.allerel.sapience.villager.goals.GoalPlanner;
import com.allerel.sapience.villager.inventory.VillagerInventory;
import com.allerel.sapience.villager.knowledge.KnowledgeSystem;
import com.allerel.sapience.villager.learning.LearningEngine;
import com.allerel.sapience.villager.math.DeterministicRandom;
import com.allerel.sapience.villager.memory.MemoryBank;
import com.allerel.sapience.villager.military.MilitarySystem;
import com.allerel.sapience.villager.needs.NeedSystem;
import com.allerel.sapience.villager.perception.PerceptionSystem;
import com.allerel.sapience.villager.personality.Personality;
import com.allerel.sapience.villager.psychology.PsychologySystem;
import com.allerel.sapience.villager.schedule.DailySchedule;
import com.allerel.sapience.villager.skills.SkillSystem;
import com.allerel.sapience.villager.social.HumanContinuity;
import com.allerel.sapience.villager.social.SocialContactLedger;
import com.allerel.sapience.villager.social.SocialNetwork;
import net.minecraft.class_1646;

public class VillagerBrain {
    // Core
    final class_1646 villager;
    final Personality personality;
    final EmotionState emotionState;
    private final EmotionEngine emotionEngine;
    final MemoryBank memoryBank;
    final NeedSystem needSystem;
    final SocialNetwork socialNetwork;
    private final SocialContactLedger contactLedger;
    private final HumanContinuity humanContinuity;
    final PerceptionSystem perception;
    private final LearningEngine learningEngine;
    private final GoalPlanner goalPlanner;
    private final KnowledgeSystem knowledge;

    // Intelligence systems
    final VillagerInventory inventory;
    private final SkillSystem skillSystem;
    private final BuildingSystem buildingSystem;
    final CombatSystem combatSystem;
    private final GatheringSystem gatheringSystem;
    private final FamilySystem familySystem;
    private final ComingOfAgeMentorship comingOfAgeMentorship;
    private final MilitarySystem militarySystem;
    private final EconomySystem economySystem;
    final PsychologySystem psychologySystem;
    private final SurvivalReflexes survival;
    final ConsolationBehavior consolation;
    private final VillagerForaging foraging;

    // Speech
    final VillagerSpeech speech;

    // Daily schedule
    private final DailySchedule schedule;

    // Current state
    Goal currentGoal;
    /**
     * Reset to "idle" whenever a tick exception is recorded.
     */
    private String currentState = "idle";
    private final DeterministicRandom rng;
    // Per-villager phase offsets for staggered decisions
    private int perceptionPhase = 0;
    private int planPhase = 0;

    // Tick-exception containment: after a failed tick the brain backs off
    // exponentially until brainPausedUntil.
    private long brainPausedUntil = Long.MIN_VALUE;
    /**
     * Counts consecutive tick exceptions, capped at 6 in onTickException. It sets the backoff
     * exponent.
     */
    private int exceptionStreak = 0;
    /**
     * Stays at Long.MIN_VALUE until the first exception is recorded.
     */
    private long lastExceptionTick = Long.MIN_VALUE;

    public VillagerBrain(class_1646 villager, Personality personality) {
        this.villager = villager;
        // The RNG is seeded from the UUID's high bits and speech from its low bits, so each stream
        // is fixed per villager but differs from the other.
        this.rng = new DeterministicRandom(villager.method_5667().getMostSignificantBits());
        // Phase offsets keyed by UUID so villagers don't all hit their heavy
        // perception (mod 5) and planning (mod 20) ticks on the same game tick.
        this.perceptionPhase = Math.floorMod(villager.method_5667().hashCode(), 5);
        // floorMod keeps both phases non-negative even for a negative hashCode. The +7 shifts
        // planning off perception: hash -3 gives perception phase 2 and plan phase 4.
        this.planPhase = Math.floorMod(villager.method_5667().hashCode() + 7, 20);
        this.personality = personality;
        this.emotionState = new EmotionState();
        this.emotionEngine = new EmotionEngine(emotionState, personality);
        this.memoryBank = new MemoryBank();
        this.needSystem = new NeedSystem(personality);
        this.socialNetwork = new SocialNetwork();
        this.contactLedger = new SocialContactLedger();
        this.humanContinuity = new HumanContinuity();
        // The contact ledger starts observing at the current world time, or at 0 when the villager
        // has no world yet.
        this.contactLedger.beginObservation(villager.method_37908() != null
                ? villager.method_37908().method_8510() : 0L);
        this.perception = new PerceptionSystem(villager);
        this.learningEngine = new LearningEngine();
        this.goalPlanner = new GoalPlanner(personality);
        this.goalPlanner.setLearning(learningEngine, this::situationLabel);

        // Stranger-trust bias from personality: high agreeableness gives +0.05,
        // low agreeableness combined with high neuroticism gives -0.10. Everyone
        // else stays at 0.
        float baseTrust = 0.0f;
        // The comparisons are strict, so agreeableness of exactly 0.6 or 0.3 falls through to the
        // neutral 0.
        if (personality.getAgreeableness() > 0.6f) {
            baseTrust = 0.05f;
        } else if (personality.getAgreeableness() < 0.3f && personality.getNeuroticism() > 0.6f) {
            baseTrust = -0.1f;
        }
        this.socialNetwork.setStrangerBaseTrust(baseTrust);

        // Intelligence systems
        this.inventory = new VillagerInventory(villager);
        this.skillSystem = new SkillSystem(personality);
        this.comingOfAgeMentorship = new ComingOfAgeMentorship(villager.method_6109());
        this.skillSystem.setCompletedWorkObserver(this::offerCompletedWorkToYoungWitnesses);
        this.buildingSystem = new BuildingSystem(villager, inventory, skillSystem);
        this.combatSystem = new CombatSystem(villager, inventory, skillSystem, personality);
        this.gatheringSystem = new GatheringSystem(villager, inventory, skillSystem, memoryBank);
        this.familySystem = new FamilySystem(villager, personality, socialNetwork, emotionState);
        this.militarySystem = new MilitarySystem(villager, skillSystem, inventory);
        this.economySystem = new EconomySystem(villager, inventory, skillSystem);
        this.psychologySystem = new PsychologySystem(personality, emotionState);

        // Speech system
        this.speech = new VillagerSpeech(villager.method_5667().getLeastSignificantBits());

        // Daily schedule
        this.schedule = new DailySchedule(personality, villager.method_5667().hashCode());

        this.knowledge = new KnowledgeSystem();
        // These helpers receive this only after every other final field is assigned, so anything
        // they read at construction is already set.
        this.survival = new SurvivalReflexes(this);
        this.consolation = new ConsolationBehavior(this);
        this.foraging = new VillagerForaging(this);
    }

    /**
     * Records a tick exception. Backs the brain off exponentially and resets
     * the current task, goal and route so the villager doesn't keep walking
     * into the problem.
     */
    public void onTickException() {
        // With no world, time is taken as 0, so the pause ends relative to tick 0.
        long now = villager.method_37908() != null ? villager.method_37908().method_8510() : 0L;
        exceptionStreak = Math.min(exceptionStreak + 1, 6);
        // 1s, 2s, 4s, 8s, 16s, 32s then capped.
        brainPausedUntil = now + (20L << (exceptionStreak - 1));
        lastExceptionTick = now;
        // A single try covers every reset step, so if an early step throws, the later ones are
        // skipped for this exception. For example, the goal would not be cleared if stopTask
        // failed.
        try {
            if (gatheringSystem != null) {
                gatheringSystem.stopTask();
                gatheringSystem.pauseBackfill("brain exception backoff");
            }
            clearExposedLedgeRecovery(false);
            currentGoal = null;
            currentState = "idle";
            brakeAbandonedRoute();
        } catch (Throwable ignored) {
            // The recovery path itself must never throw.
        }
    }

    // Debug override for the AI-tick LOD distance; -1 means no override.
    public double debugLodDistOverride = -1.0;

    // Current simulation fidelity tier for this villager.
    private SimulationBand.Tier currentSimulationTier = SimulationBand.Tier.DORMANT;
    // Time of this villager's last background plan-cadence job; unset until the first one.
    private long lastBackgroundPlanCadence = Long.MIN_VALUE;

    public SimulationBand.Tier currentSimulationTier() {
        return currentSimulationTier;
    }

    /**
     * Whether a goal type can be executed by the background planner.
     */
    public static boolean backgroundPlanExecutable(Goal.Type type) {
        // A null type is never background-executable.
        if (type == null) return false;
        switch (type) {
            case EAT, FIND_FOOD, SLEEP, FLEE_DANGER, SEEK_SHELTER,
                 TRADE, CRAFT, PICK_UP_ITEMS, STORE_ITEMS,
                 SOCIALIZE, CARE_FOR_CHILD, HELP_FRIEND, CONSOLE,
                 FOLLOW_PLAYER, SEEK_HELP, GO_HOME, RELAX:
                return true;
            // Any goal type not listed, including ones added later, is kept off the background
            // planner by default.
            default:
                return false;
        }
    }

}
