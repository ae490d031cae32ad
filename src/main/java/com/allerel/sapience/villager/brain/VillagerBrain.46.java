package com.allerel.sapience.villager.brain;
import com.allerel.sapience.config.SapienceConfig;
import com.allerel.sapience.villager.building.BuildingSystem;
import com.allerel.sapience.villager.combat.CombatSystem;
import com.allerel.sapience.villager.communication.VillagerSpeech;
import com.allerel.sapience.villager.economy.EconomySystem;
import com.allerel.sapience.villager.emotion.Emotion;
import com.allerel.sapience.villager.emotion.EmotionState;
import com.allerel.sapience.villager.family.ComingOfAgeMentorship;
import com.allerel.sapience.villager.family.FamilySystem;
import com.allerel.sapience.villager.gathering.GatheringSystem;
import com.allerel.sapience.villager.goals.Goal;
import com.allerel.sapience.villager.goals.GoalPlanner;
import com.allerel.sapience.villager.goals.HabitTracker;
import com.allerel.sapience.villager.memory.MemoryBank;
import com.allerel.sapience.villager.military.MilitarySystem;
import com.allerel.sapience.villager.psychology.PsychologySystem;
import com.allerel.sapience.villager.skills.SkillSystem;
import com.allerel.sapience.villager.skills.SkillType;
import com.allerel.sapience.villager.village.RoleTransitionPolicy;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import net.minecraft.class_124;
import net.minecraft.class_1646;
import net.minecraft.class_1657;
import net.minecraft.class_2338;

public class VillagerBrain {

    final class_1646 villager;
    final EmotionState emotionState;
    final MemoryBank memoryBank;
    private final GoalPlanner goalPlanner;
    private final SkillSystem skillSystem;
    private final BuildingSystem buildingSystem;
    final CombatSystem combatSystem;
    private final GatheringSystem gatheringSystem;
    private final FamilySystem familySystem;
    private final ComingOfAgeMentorship comingOfAgeMentorship;
    private final MilitarySystem militarySystem;
    private final EconomySystem economySystem;
    final PsychologySystem psychologySystem;

    final VillagerSpeech speech;

    Goal currentGoal;
    private String currentState = "idle";

    private final HabitTracker habits = new HabitTracker();

    private boolean actuallyEngaged;
    /** Until the villager reaches this age, emotions show unmasked. */
    private int leakHoldUntilAge = Integer.MIN_VALUE;
    /** Emotion-regulation mask to display; negative means composure() is used instead. */
    private float displayMask = -1.0F;
    private SimulationBand.Tier currentSimulationTier = SimulationBand.Tier.DORMANT;

    public GatheringSystem getGatheringSystem() {
        return gatheringSystem;
    }

    public FamilySystem getFamilySystem() {
        return familySystem;
    }

    /** The coming-of-age mentor's id. */
    public UUID getComingOfAgeMentorId() {
        return comingOfAgeMentorship.getMentorId();
    }

    /** The coming-of-age mentor's name. */
    public String getComingOfAgeMentorName() {
        return comingOfAgeMentorship.getMentorName();
    }

    /** The skill being taught. */
    public SkillType getComingOfAgeMentorSkill() {
        return comingOfAgeMentorship.getMentoredSkill();
    }

    /** Number of coming-of-age completions this villager witnessed. */
    public int getComingOfAgeWitnessCount() {
        return comingOfAgeMentorship.getWitnessedCompletions();
    }

    public MilitarySystem getMilitarySystem() {
        return militarySystem;
    }

    public EconomySystem getEconomySystem() {
        return economySystem;
    }

    /**
     * The vocation this villager has earned, as its skill's agent noun, or null.
     * The habit tracker's candidate work type is mapped to its skill, provided that
     * skill's level is at least 0.01.
     */
    public String getEarnedVocation() {
        Goal.Type t = habits.earnedVocationCandidate();
        if (t == null) return null;
        SkillType st = switch (t) {
            case FARM -> SkillType.FARMING;
            case CRAFT -> SkillType.CRAFTING;
            case MINE -> SkillType.MINING;
            case CHOP_WOOD -> SkillType.WOODCUTTING;
            case BUILD -> SkillType.BUILDING;
            case TRADE -> SkillType.TRADING;
            case PATROL -> SkillType.COMBAT;
            default -> null;
        };
        // The habit alone is not enough. The matching skill must reach at least 0.01, and work
        // types with no skill mapping give null.
        return (st != null && skillSystem.getLevel(st) >= 0.01f) ? st.getAgentNoun() : null;
    }

    public com.allerel.sapience.villager.psychology.PsychologySystem getPsychologySystem() {
        return psychologySystem;
    }

    public boolean isActuallyEngaged() {
        return actuallyEngaged;
    }

    /** The current goal, or null. */
    public com.allerel.sapience.villager.goals.Goal getCurrentGoal() {
        return currentGoal;
    }

    /**
     * Whether a role change can be committed now without interrupting sleep, combat,
     * flight or work in progress.
     */
    public boolean isSafeForRoleTransition() {
        // Without a world, time falls back to 0 for the escape-commitment check.
        long now = villager.method_37908() == null ? 0L : villager.method_37908().method_8510();
        // These booleans are positional. The order must match canCommit's parameters, because a
        // swap still compiles.
        return RoleTransitionPolicy.canCommit(
                !villager.method_6109(),
                villager.method_5805(),
                isAsleepForBehavior(),
                combatSystem.isInCombat(),
                hasEscapeCommitment(now),
                activeFleeOwnsPhysicalResolution(),
                gatheringSystem.isWorking(),
                buildingSystem.isBuilding(),
                economySystem.isCrafting(),
                currentGoal == null ? null : currentGoal.getType());
    }

    public String getCurrentState() {
        return currentState;
    }

    public SimulationBand.Tier getSimulationTier() {
        return currentSimulationTier;
    }

    public SimulationBand.ContinuityState getContinuityState() {
        return SimulationBand.loadedState(currentSimulationTier);
    }

    public List<String> getReasoning() {
        return goalPlanner.getReasoning();
    }

    public List<String> getLastGoalScores() {
        return goalPlanner.getLastScores();
    }

    public class_1646 getVillager() {
        return villager;
    }

    /** Mood-derived nameplate color. */
    public class_124 debugNameplateColor() {
        return moodColor();
    }

    /**
     * The strongest emotion the villager shows past its mask, or null when none
     * is shown above 0.05.
     */
    public Emotion debugExpressedEmotion() {
        float mask = villager.field_6012 < leakHoldUntilAge ? 0f : (displayMask < 0 ? composure() : displayMask);
        Emotion best = null;
        float bestI = 0f;
        for (Emotion e : Emotion.values()) {
            float shown = EmotionState.expressedIntensity(e, emotionState.getIntensity(e), mask);
            // Only a strictly greater value replaces the best, so ties keep the emotion that comes
            // earlier in Emotion.values().
            if (shown > bestI) { bestI = shown; best = e; }
        }
        // Shown intensities of 0.05 or less count as no visible emotion.
        return bestI > 0.05f ? best : null;
    }

    /** Shown intensity of the expressed emotion, or 0 when none is shown. */
    public float debugExpressedIntensity() {
        Emotion e = debugExpressedEmotion();
        if (e == null) return 0f;
        // This must stay identical to the mask in debugExpressedEmotion. Otherwise the intensity
        // would be measured under a different mask than the one that chose the emotion.
        float mask = villager.field_6012 < leakHoldUntilAge ? 0f : (displayMask < 0 ? composure() : displayMask);
        return EmotionState.expressedIntensity(e, emotionState.getIntensity(e), mask);
    }

    public String onDirectionQuestion(class_1657 player, String requestedLabel) {
        // Time is read before any check so that every recorded latency covers the whole
        // interaction.
        long start = villager.method_37908().method_8510();
        if (player == null || yieldPlayerInteractionToDanger(player, start, "DIRECTION")) return null;
        if (!villager.method_6057(player)) {
            sendActionBar(player, "§7Move into " + selfName() + "'s sight before asking.");
            recordReactionLatency("DIRECTION", player, start, "line-of-sight-actionbar");
            return null;
        }
        // Stop navigating only when this interaction may take over movement.
        if (interactionMayOwnMovement(start)) villager.method_5942().method_6340();
        lookAtSustained(player, 55);
        String answer = rememberedDirectionAnswer(requestedLabel);
        // Speech is skipped when disabled or when method_6109 is true, but the answer is still
        // returned to the caller.
        if (SapienceConfig.get().enableSpeech && !villager.method_6109()) {
            speech.sayDirectReply(villager, answer, emotionState);
        }
        recordReactionLatency("DIRECTION", player, start, "speech+chat");
        return answer;
    }

    public String rememberedDirectionAnswer(String requestedLabel) {
        String label = normalizeDirectionLabel(requestedLabel);
        if (label == null) return "I can only place home, food, water, wood, stone, or danger.";
        MemoryBank.RememberedDirection memory = memoryBank.recallDirection(label);
        // Below 0.35 confidence the villager claims no knowledge at all.
        if (memory == null || memory.confidence() < 0.35f) return "I don't know where that is.";

        String hereDim = villager.method_37908().method_27983().method_29177().toString();
        // A memory from another dimension has no meaningful compass bearing from here, so no
        // direction is given.
        if (!hereDim.equals(memory.dimension()))
            return "I remember it in another world, not from here.";
        class_2338 here = villager.method_24515();
        int dx = memory.position().method_10263() - here.method_10263();
        int dz = memory.position().method_10260() - here.method_10260();
        String direction = MemoryBank.compassDirection(dx, dz);
        // Both squares are computed in double so that large coordinate differences cannot overflow
        // int.
        int distance = (int) Math.round(Math.sqrt((double) dx * dx + (double) dz * dz));
        // Under 5 blocks the exact distance is kept. Beyond that it rounds to the nearest multiple
        // of 5, and never below 5. For example, 7 becomes 5, 12 becomes 10 and 23 becomes 25.
        int rounded = distance < 5 ? distance : Math.max(5, (int) Math.round(distance / 5.0) * 5);
        // Clamped at zero, so a learnedAt later than now counts as a fresh memory rather than a
        // negative age.
        long age = Math.max(0L, villager.method_37908().method_8510() - memory.learnedAt());
        // The answer is hedged when the memory is more than 72,000 ticks old or its confidence is
        // under 0.65. Confidence from 0.35 up to 0.65 is still answered, but with the hedge.
        boolean uncertain = age > 72_000L || memory.confidence() < 0.65f;
        // This relies on compassDirection returning exactly "right here". In that case the
        // distance is left out.
        String where = direction.equals("right here") ? "right here" : direction + ", about " + rounded + " blocks away";
        // Any source other than "firsthand" is reported as hearsay.
        String source = memory.source().equals("firsthand") ? "I saw it myself" : "I was told";
        return (uncertain ? "Last I knew, it was " : "It's ") + where + ". " + source
                + (uncertain ? ", but that memory may be old." : ".");
    }

    private static String normalizeDirectionLabel(String raw) {
        if (raw == null) return null;
        // Locale.ROOT keeps case folding independent of the default locale. Several player words
        // map to one stored memory label.
        return switch (raw.trim().toLowerCase(Locale.ROOT)) {
            case "home", "house" -> "home";
            case "food", "farm" -> "food_source";
            case "water" -> "water_spot";
            case "wood", "trees", "grove" -> "wood_spot";
            case "stone", "ore", "mine" -> "stone_spot";
            case "danger", "alarm", "threat" -> "alarm";
            // Unrecognised labels give null, which rememberedDirectionAnswer turns into the list
            // of places it can answer about.
            default -> null;
        };
    }
}
