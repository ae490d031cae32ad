package com.allerel.sapience.villager.goals;

import com.allerel.sapience.villager.emotion.Emotion;
import com.allerel.sapience.villager.emotion.EmotionState;
import com.allerel.sapience.villager.learning.LearningEngine;
import com.allerel.sapience.villager.memory.MemoryBank;
import com.allerel.sapience.villager.needs.NeedSystem;
import com.allerel.sapience.villager.needs.NeedType;
import com.allerel.sapience.villager.perception.Stimulus;
import com.allerel.sapience.villager.personality.Personality;
import com.allerel.sapience.villager.schedule.DailySchedule;
import com.allerel.sapience.villager.social.SocialNetwork;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

/** Decides a villager's goal: scored candidates (stimuli, needs, emotions, personality, risk) with commitment-based hysteresis that abandons the old goal only when the new one beats it by a margin, survival interrupts always switch. Carries inspectable reasoning, last top-5 scores and the top-vs-runner-up gap, and applies situational modulation (area danger, siege, housing crunch, schedule, habits) plus an optional experience prior. */
public class GoalPlanner {

    private Goal currentGoal;
    private final Personality personality;
    private LearningEngine learning;   // optional: shared experience prior
    private Supplier<String> situationSupplier;
    private com.allerel.sapience.villager.schedule.DailySchedule schedule;   // plan-ahead source
    /** Danger of the current area (0..1), set per decision. */
    private float areaDanger;
    private boolean villageUnderAttack;          // set with the planning context
    /** How warm the genes make this villager (0..1, def .5). Tilts the goal order
     *  (warm ⇒ social/exploring goals up; cool ⇒ task goals up) on top of personality. */
    private float geneWarmth = 0.5F;
    private float homeDemand = 0f;
    private HabitTracker habits;       // optional: phase-conditioned bias from sustained behaviour

    public GoalPlanner(Personality personality) {
        this.personality = personality;
    }

    public void setLearning(LearningEngine learning, Supplier<String> situationSupplier) {
        this.learning = learning;
        this.situationSupplier = situationSupplier;
    }

    /** The genes' nudge toward warm (social/exploring) or practical (work) goal ordering. */
    public void setGeneWarmth(float w) { this.geneWarmth = Float.isNaN(w) ? 0.5F : Math.max(0, Math.min(1, w)); }

    /** Worksite feasibility: is there work of this kind nearby right now? Infeasible jobs are
     *  heavily damped so the villager picks something else. */
    private boolean farmFeasible = true, mineFeasible = true, chopFeasible = true;
    /** False when no food is reachable; FIND_FOOD and EAT are then heavily damped. */
    private boolean foodReachable = true;
    /** False when no social partner is in reach; SOCIALIZE is then not proposed. */
    private boolean socialPartnerFeasible = true;
    /** Whether a bed is known to be accessible; slightly raises sleep urgency in the dark. */
    private boolean sleepBedAccessible = true;

    public void setWorkFeasibility(boolean farm, boolean mine, boolean chop) {
        this.farmFeasible = farm;
        this.mineFeasible = mine;
        this.chopFeasible = chop;
    }

    public void setFoodReachable(boolean reachable) { this.foodReachable = reachable; }
    public void setSocialPartnerFeasible(boolean feasible) { this.socialPartnerFeasible = feasible; }
    public boolean isSocialPartnerFeasible() { return socialPartnerFeasible; }
    public void setSleepBedAccessible(boolean accessible) { this.sleepBedAccessible = accessible; }

    /** Whether the villager is grieving a loss; gates MOURN. */
    private boolean hasLoss = false;
    public void setLossContext(boolean hasLoss) { this.hasLoss = hasLoss; }
    public boolean isFarmFeasible() { return farmFeasible; }
    public boolean isMineFeasible() { return mineFeasible; }
    public boolean isChopFeasible() { return chopFeasible; }

    /** Village housing demand (0..1); raises BUILD and damps leisure by day. */
    public void setHomeDemand(float demand01) { this.homeDemand = Math.max(0, Math.min(1, demand01)); }

    /** Plan-ahead and survival context for the next decision: the daily schedule, habits, the
     *  time of day and the danger of the current area. */
    public void setPlanningContext(com.allerel.sapience.villager.schedule.DailySchedule schedule,
                                   HabitTracker habits, long dayTime, float areaDanger) {
        // Leaves villageUnderAttack false, so the siege step is skipped.
        setPlanningContext(schedule, habits, dayTime, areaDanger, false);
    }

    /** As above plus the village-under-attack flag, drives the siege bias below. */
    public void setPlanningContext(com.allerel.sapience.villager.schedule.DailySchedule schedule,
                                   HabitTracker habits, long dayTime, float areaDanger,
                                   boolean villageUnderAttack) {
        this.schedule = schedule;
        this.habits = habits;
        this.dayTime = dayTime;
        this.areaDanger = areaDanger;
        this.villageUnderAttack = villageUnderAttack;
    }
    private long dayTime;

    /** The reasoning behind the last decision, so a villager can explain itself instead of just acting. */
    private final java.util.List<String> reasoning = new java.util.ArrayList<>(6);

    /** Factors behind the last goal decision, up to 4. */
    public List<String> getReasoning() { return reasoning; }

    /** The last utility evaluation, top 5 descending. */
    private final java.util.List<String> lastScores = new java.util.ArrayList<>(6);
    /** (top - runner-up) utility gap, and the runner-up type, from the last {@link #planNextGoal}. */
    private float lastTopGap = Float.MAX_VALUE;
    private Goal.Type lastSecondType = null;

    public List<String> getLastScores() { return lastScores; }
    public float getLastTopGap() { return lastTopGap; }
    public Goal.Type getLastSecondType() { return lastSecondType; }

    /** The first reasoning line, or {@code null} when there is none. */
    public String getTopReason() { return reasoning.isEmpty() ? null : reasoning.get(0); }

    /** Puts a reason at the front of the reasoning list, capped at 4 lines. */
    public void noteReason(String reason) {
        if (reason == null || reason.isEmpty()) return;
        // The newest reason goes first, and the oldest beyond four are dropped.
        reasoning.add(0, reason);
        while (reasoning.size() > 4) reasoning.remove(reasoning.size() - 1);
    }

    /** The main decision: pick the highest-priority goal. Only SWITCHES if a new goal is
     *  significantly better (prevents flickering between similar goals). Note it records the
     *  decision's reasoning (see {@link #getReasoning()}). */
    public Goal planNextGoal(NeedSystem needs, EmotionState emotions,
                              List<Stimulus> recentStimuli, MemoryBank memory,
                              SocialNetwork social, boolean isNight) {
        List<Goal> candidates = new ArrayList<>();

        // 1. SURVIVAL (highest priority)
        for (Stimulus s : recentStimuli) {
            // Only threats with effective salience above 0.5 count. The same test defines
            // acuteThreat in step 2b. Bravery above 0.5 fights, otherwise flees. For example,
            // salience 0.8 with bravery 0.7 gives FIGHT 1.04 + 0.21 = 1.25, and salience 0.8 with
            // low bravery gives FLEE_DANGER 1.2.
            if (s.isThreatening() && s.getEffectiveSalience() > 0.5f) {
                float bravery = personality.getBravery();
                if (bravery > 0.5f) {
                    candidates.add(new Goal(Goal.Type.FIGHT)
                        .withPriority(s.getEffectiveSalience() * 1.3f + bravery * 0.3f)
                        .withContext("threat", s));
                } else {
                    candidates.add(new Goal(Goal.Type.FLEE_DANGER)
                        .withPriority(s.getEffectiveSalience() * 1.5f)
                        .withContext("threat", s));
                }
            }
        }

        // 2. NEEDS --- generate goals from unmet needs (SAFETY only by day).
        for (NeedType need : NeedType.values()) {
            if (!needMayCreateGoals(need, isNight)) continue;
            float urgency = needs.getUrgency01(need);
            // REST contributes only GO_HOME here. SLEEP is scored separately in step 2b, so the
            // REST entry of mapNeedToGoals is not reached from this loop.
            if (need == NeedType.REST) {
                if (urgency > 0.25f) {
                    candidates.add(new Goal(Goal.Type.GO_HOME).withPriority(urgency));
                }
            } else if (urgency > 0.25f) {
                List<Goal.Type> goals = mapNeedToGoals(need);
                for (Goal.Type type : goals) {
                    candidates.add(new Goal(type).withPriority(urgency));
                }
            }
        }

        // Critical hunger adds these even when the urgency candidates above already exist. The
        // duplicate collapse later keeps whichever is stronger.
        if (needs.isCritical(NeedType.HUNGER)) {
            candidates.add(new Goal(Goal.Type.FIND_FOOD).withPriority(1.1f));
            candidates.add(new Goal(Goal.Type.EAT).withPriority(1.0f));
        }

        // 2b. SLEEP --- urgency from fatigue and darkness, damped by danger or an acute threat.
        boolean sleepPhaseSoon = schedule != null && schedule.getNextPhase(dayTime) == com.allerel.sapience.villager.schedule.DailySchedule.Phase.SLEEP;
        boolean acuteThreat = recentStimuli.stream().anyMatch(s -> s.isThreatening() && s.getEffectiveSalience() > 0.5f);
        // An acute threat counts as full danger, which cuts sleep urgency to a quarter of its
        // base.
        float sleepUrgency = sleepUrgency(needs.getSatisfaction(NeedType.REST), isNight, sleepPhaseSoon,
            Math.max(areaDanger, acuteThreat ? 1f : 0f), sleepBedAccessible);
        if (sleepUrgency > 0.25f) {
            candidates.add(new Goal(Goal.Type.SLEEP).withPriority(0.55f + sleepUrgency * 0.85f));
        }
        if (isNight) {
            candidates.add(new Goal(Goal.Type.SEEK_SHELTER).withPriority(0.7f));
            // This night priority is overwritten by the loop below. It only guarantees that a
            // SLEEP candidate exists at night even when sleepUrgency is 0.25 or less.
            candidates.add(new Goal(Goal.Type.SLEEP).withPriority(0.8f + needs.getUrgency01(NeedType.REST)));
        } else {
            // Productive goals are always on the table by day.
            candidates.add(new Goal(Goal.Type.FARM).withPriority(0.45f));
            // BUILD starts below FARM and grows with housing demand.
            candidates.add(new Goal(Goal.Type.BUILD).withPriority(0.40f + 0.40f * homeDemand));
            candidates.add(new Goal(Goal.Type.MINE).withPriority(0.35f));
            candidates.add(new Goal(Goal.Type.CHOP_WOOD).withPriority(0.35f));
            candidates.add(new Goal(Goal.Type.GATHER_RESOURCES).withPriority(0.30f));
        }

        // Every SLEEP candidate is scored by the computed sleep urgency.
        for (Goal c : candidates) {
            // All SLEEP candidates get the same score, so the night bonus and the threshold
            // candidate collapse to one. For example, rest satisfaction 0.4 in the dark with a bed
            // and no danger gives urgency 0.74 and priority 0.55 + 0.629 = 1.179.
            if (c.getType() == Goal.Type.SLEEP) c.setPriority(0.55f + sleepUrgency * 0.85f);
        }

        // 3. EMOTIONAL --- emotions generate goals
        if (emotions.getIntensity(Emotion.SADNESS) > 0.6f && hasLoss) {
            candidates.add(new Goal(Goal.Type.MOURN).withPriority(0.6f));
        }
        if (emotions.getIntensity(Emotion.JOY) > 0.7f) {
            candidates.add(new Goal(Goal.Type.CELEBRATE).withPriority(0.4f));
        }
        // Only mid-range fear (0.3 to 0.7) proposes shelter here. Stronger fear relies on the
        // threat and weighting steps.
        if (emotions.getIntensity(Emotion.FEAR) > 0.3f && emotions.getIntensity(Emotion.FEAR) < 0.7f) {
            candidates.add(new Goal(Goal.Type.SEEK_SHELTER).withPriority(0.6f));
        }

        // 4. SOCIAL --- seek company when lonely and a partner is reachable; avoid enemies.
        if (social != null) {
            float socialSat = needs.getSatisfaction(NeedType.SOCIAL);
            if (socialSat < 0.7f && socialPartnerFeasible) {
                // Priority runs from 0.32 at satisfaction 0.7 up to 0.635 at satisfaction 0. For
                // example, satisfaction 0.2 gives 0.32 + 0.225 = 0.545.
                float p = 0.32f + (0.7f - socialSat) * 0.45f;
                Goal g = new Goal(Goal.Type.SOCIALIZE).withPriority(p);
                if (social.getBestFriend() != null) g.withContext("target", social.getBestFriend());
                candidates.add(g);
            }
            if (social.getWorstEnemy() != null) {
                candidates.add(new Goal(Goal.Type.AVOID_ENEMY).withPriority(0.4f));
            }
        }

        // 4b. ROMANCE --- lonelier villagers court more
        if (needs.getSatisfaction(NeedType.SOCIAL) < 0.5f && (schedule == null || schedule.isFreeTime())) {  // romance only in free time
            candidates.add(new Goal(Goal.Type.COURT)
                .withPriority(0.45f + personality.getSociability() * 0.2f));
        }

        // 5. CURIOSITY --- explore unknown places
        if (needs.getSatisfaction(NeedType.CURIOSITY) < 0.5f) {
            candidates.add(new Goal(Goal.Type.EXPLORE).withPriority(0.30f));
            candidates.add(new Goal(Goal.Type.INVESTIGATE).withPriority(0.25f));
        }

        // 5b. ALARM --- a remembered alarm location draws investigation
        if (memory != null && memory.recallLocation("alarm") != null) {
            float p = 0.40f + personality.getCuriosity() * 0.2f + personality.getBravery() * 0.2f;
            candidates.add(new Goal(Goal.Type.INVESTIGATE).withPriority(p));
        }

        // 6. IDLE --- always have something to do
        if (candidates.isEmpty()) {
            candidates.add(new Goal(Goal.Type.WANDER).withPriority(0.10f));
            candidates.add(new Goal(Goal.Type.RELAX).withPriority(0.15f));
        }

        // Collapse duplicates: keep the single strongest candidate of each type.
        if (candidates.size() > 1) {
            LinkedHashMap<Goal.Type, Goal> byType = new LinkedHashMap<>();
            for (Goal g : candidates) {
                Goal prev = byType.get(g.getType());
                // Strict > means that on a tie the earlier candidate of that type is kept.
                // LinkedHashMap preserves first-seen type order, which later feeds the stable
                // sort.
                if (prev == null || g.getPriority() > prev.getPriority()) byType.put(g.getType(), g);
            }
            if (byType.size() < candidates.size()) {          // something actually collapsed
                candidates.clear();
                candidates.addAll(byType.values());
            }
        }

        // 7a. PERSONALITY WEIGHT
        for (Goal g : candidates) {
            float mod = getPersonalityWeight(g.getType());
            g.setPriority(g.getPriority() * mod);
        }

        // 7. EMOTIONAL CONTEXT --- modulate weights
        for (Goal g : candidates) {
            float mod = getEmotionalWeight(g.getType(), emotions);
            g.setPriority(g.getPriority() * mod);
        }

        // 7b. FEASIBILITY --- damp jobs with no worksite nearby, and food goals when no food is reachable.
        for (Goal g : candidates) {
            boolean infeasible = (g.getType() == Goal.Type.FARM && !farmFeasible)
                || (g.getType() == Goal.Type.MINE && !mineFeasible)
                || (g.getType() == Goal.Type.CHOP_WOOD && !chopFeasible);
            if (infeasible) g.setPriority(g.getPriority() * 0.15f);
        }
        if (!foodReachable) {
            for (Goal g : candidates) {
                if (g.getType() != Goal.Type.FIND_FOOD && g.getType() != Goal.Type.EAT) continue;
                g.setPriority(g.getPriority() * 0.15f);
            }
        }

        // 8. AREA RISK + SIEGE
        reasoning.clear();
        if (areaDanger > 0.25f) {
            // For example, danger 0.5 gives roaming goals ×0.7 and refuge goals ×1.25.
            for (Goal g : candidates) g.setPriority(g.getPriority() * riskMultiplier(g.getType(), areaDanger));
            reasoning.add(String.format("This area feels dangerous (%.0f%%) - staying cautious", areaDanger * 100));
        }
        if (villageUnderAttack) {
            for (Goal g : candidates) g.setPriority(g.getPriority() * siegeMultiplier(g.getType()));
            reasoning.add("The village is under attack - everything else can wait");
        }

        // 8b. HOUSING CRUNCH: damp idle leisure while homes are lacking. Night is exempt.
        if (!isNight && homeDemand >= 0.25f) {
            // Passing false is consistent because this block already runs only by day. For
            // example, demand 0.6 gives leisure goals ×(1 − 0.51) = 0.49.
            for (Goal g : candidates) g.setPriority(g.getPriority() * housingCrunchMultiplier(g.getType(), homeDemand, false));
            if (homeDemand >= 0.5f) reasoning.add("Half the village still sleeps outside - the homes come first");
        }

        // 8c. PLAN AHEAD: the agenda is a bias, not a command.
        //    - about to sleep and not yet rested → make for home.
        //    - about to eat during a morning/evening meal → seek food now.
        if (schedule != null) {
            com.allerel.sapience.villager.schedule.DailySchedule.Phase next = schedule.getNextPhase(dayTime);
            if (next == com.allerel.sapience.villager.schedule.DailySchedule.Phase.SLEEP
                    && needs.getSatisfaction(NeedType.REST) < 0.55f) {
                boost(candidates, 1.4f, Goal.Type.GO_HOME, Goal.Type.SEEK_SHELTER);
                reasoning.add("Night is coming - I should head home soon");
            }
            if ((next == com.allerel.sapience.villager.schedule.DailySchedule.Phase.EVENING_EAT
                    || next == com.allerel.sapience.villager.schedule.DailySchedule.Phase.MORNING_EAT)
                    && needs.getSatisfaction(NeedType.HUNGER) < 0.55f) {
                boost(candidates, 1.3f, Goal.Type.FIND_FOOD, Goal.Type.EAT);
                reasoning.add("It'll be mealtime soon - I should find food");
            }
        }

        // 8d. Long jobs that won't fit in what remains of the current phase are halved.
        if (schedule != null) {
            int remaining = schedule.remainingTicksInPhase(dayTime);
            for (Goal g : candidates) {
                // Allows 200 ticks of overrun before halving. For example, with 1000 ticks left in
                // the phase, a long job whose max is above 1200 is halved.
                if (g.getMaxTicks() > remaining + 200 && isLongJob(g.getType())) {
                    g.setPriority(g.getPriority() * 0.5f);
                }
            }
        }

        // 9. HABITS: goals habitually pursued in this phase get a small bonus.
        if (habits != null && schedule != null) {
            // The habit phase comes from getCurrentPhase() without dayTime, while plan-ahead uses
            // the stored dayTime.
            DailySchedule.Phase phase = schedule.getCurrentPhase();
            for (Goal g : candidates) {
                float strength = habits.habitStrength(phase, g.getType());
                if (strength > 0.0f) {
                    // The bonus is added rather than multiplied, so it can lift a goal that
                    // earlier multipliers pushed near zero.
                    g.setPriority(g.getPriority() + 0.15f * strength);
                }
            }
        }

        // 9b. EXPERIENCE PRIOR: scale by learned confidence in each action for this situation.
        if (learning != null && situationSupplier != null) {
            String situation = situationSupplier.get();
            for (Goal g : candidates) {
                float conf = learning.getActionConfidence(situation, g.getType().name());
                // A confidence of 0 gives ×0.7, 0.375 leaves the priority unchanged, and 1 gives
                // ×1.5.
                g.setPriority(g.getPriority() * (0.7f + conf * 0.8f));
            }
        }

        // 10. PICK the best, subject to commitment
        candidates.sort((a, b) -> Float.compare(b.getPriority(), a.getPriority()));
        lastScores.clear();
        for (int si = 0; si < Math.min(5, candidates.size()); si++) {
            Goal sg = candidates.get(si);
            lastScores.add(sg.getType().name().toLowerCase().replace('_', ' ') + " "
                    + String.format(Locale.ROOT, "%.2f", sg.getPriority()));
        }
        if (candidates.size() >= 2) {
            // With fewer than two candidates the gap stays Float.MAX_VALUE and the runner-up is
            // null.
            lastTopGap = candidates.get(0).getPriority() - candidates.get(1).getPriority();
            lastSecondType = candidates.get(1).getType();
        } else {
            lastTopGap = Float.MAX_VALUE;
            lastSecondType = null;
        }
        // Survival goals bypass commitment gate --- a rational agent interrupts any routine when a threat need outranks it.
        Goal chosen = candidates.get(0);
        // SEEK_SHELTER is proposed every night, so at night it bypasses commitment whenever it
        // ranks first. FIND_FOOD bypasses commitment only while hunger is critical.
        boolean survivalCritical = chosen.getType() == Goal.Type.FLEE_DANGER
                || chosen.getType() == Goal.Type.FIGHT
                || chosen.getType() == Goal.Type.SEEK_SHELTER
                || (chosen.getType() == Goal.Type.FIND_FOOD && needs.isCritical(NeedType.HUNGER));
        Goal committed = chosen;
        // The current goal's stored priority is compared, not a freshly scored one, because
        // current candidates are new Goal objects. The threshold runs from 0.25 to 0.65. For
        // example, conscientiousness 0.5 gives 0.45, so a current goal at 0.8 survives a
        // challenger at 1.2.
        if (!survivalCritical && currentGoal != null && currentGoal.isActive() && !currentGoal.isExpired()) {
            // hysteresis: only switch if the new goal is clearly better
            float switchThreshold = 0.25f + personality.getConscientiousness() * 0.4f;
            if (chosen.getPriority() - currentGoal.getPriority() < switchThreshold) committed = currentGoal;
        }

        // Runs before the switch, so reasoning describes the committed goal even when it is kept.
        recordReasoning(committed, needs);

        // Returning here skips abandon and activate, so a kept goal is not restarted.
        if (committed == currentGoal) return currentGoal;        // keep current, still the better commitment
        // The old goal is abandoned before the new one is activated, and only if it is still
        // active.
        if (currentGoal != null && currentGoal.isActive()) currentGoal.abandon();   // SWITCH: abandon current first
        currentGoal = chosen;
        currentGoal.activate();
        return currentGoal;
    }

    /** Boost every candidate whose type matches one of the given phase-recommended types. */
    private void boost(List<Goal> candidates, float factor, Goal.Type... types) {
        for (Goal g : candidates) {
            for (Goal.Type t : types) {
                if (g.getType() == t) { g.setPriority(g.getPriority() * factor); break; }
            }
        }
    }

    static float sleepUrgency(float restSatisfaction, boolean dark, boolean sleepPhaseSoon,
                              float danger01, boolean provedBedAccess) {
        // Non-finite rest counts as fully rested, and non-finite danger counts as full danger.
        // Both are clamped to 0..1.
        float rest = Float.isFinite(restSatisfaction) ? Math.max(0f, Math.min(1f, restSatisfaction)) : 1f;
        float danger = Float.isFinite(danger01) ? Math.max(0f, Math.min(1f, danger01)) : 1f;
        float fatigue = 1f - rest;
        float darkness = dark ? 1f : sleepPhaseSoon ? 0.45f : 0f;
        // For example, rest 0.4 in the dark with a bed gives 0.39 + 0.30 + 0.05 = 0.74. Full
        // danger multiplies by 0.25, giving 0.185.
        float base = fatigue * 0.65f + darkness * 0.30f + (provedBedAccess ? darkness * 0.05f : 0f);
        // Danger damps the urge to lie down.
        return Math.max(0f, Math.min(1f, base * (1f - danger * 0.75f)));
    }

    /** Multi-hour jobs that should not be started late in a phase. */
    private boolean isLongJob(Goal.Type t) {
        return t == Goal.Type.BUILD || t == Goal.Type.MINE || t == Goal.Type.CHOP_WOOD;
    }

    /** Risk utility: roaming goals lose appeal with danger, refuge goals gain it. */
    public static float riskMultiplier(Goal.Type type, float areaDanger) {
        return switch (type) {
            case EXPLORE, INVESTIGATE, PATROL, WANDER -> 1f - areaDanger * 0.6f;
            case SEEK_SHELTER, GO_HOME -> 1f + areaDanger * 0.5f;
            default -> 1f;
        };
    }

    /** Housing-crunch utility: with homes lacking, villagers stop choosing leisure (wander/go home/relax/celebrate). Night is exempt. */
    public static float housingCrunchMultiplier(Goal.Type type, float homeDemand01, boolean isNight) {
        // Below demand 0.25, or at night, every type is left at ×1. Demand is capped at 1, so
        // leisure never drops below ×0.15.
        if (isNight || homeDemand01 < 0.25f) return 1f;
        return switch (type) {
            case WANDER, GO_HOME, RELAX, CELEBRATE -> 1f - 0.85f * Math.min(1f, homeDemand01);
            default -> 1f;
        };
    }

    /** Siege utility: leisure, work and social goals are damped, defence and refuge goals boosted. */
    public static float siegeMultiplier(Goal.Type type) {
        return switch (type) {
            case EXPLORE, INVESTIGATE, WANDER, RELAX, CELEBRATE,
                 MINE, CHOP_WOOD, BUILD, TRADE, SOCIALIZE, COURT, LEARN_SKILL -> 0.4f;
            case SEEK_SHELTER, GO_HOME, FIGHT, DEFEND_VILLAGE, FLEE_DANGER -> 1.6f;
            default -> 1f;
        };
    }

    /** Records the most urgent need and the decision in the reasoning list. */
    private void recordReasoning(Goal chosen, NeedSystem needs) {
        int tail = reasoning.size();
        NeedType urgent = needs.getMostUrgent();
        // Uses getUrgency rather than getUrgency01, shown as a percentage of that value.
        if (urgent != null && needs.getUrgency(urgent) > 0.4f) {
            reasoning.add(String.format("My strongest need is %s (%.0f%%)",
                    urgent.name().toLowerCase(), needs.getUrgency(urgent) * 100));
        }
        // Infeasible work goals are tagged with the reason.
        Goal.Type ct = chosen.getType();
        // Uses the same feasibility test as step 7b, so a damped job that still wins is labelled.
        boolean nowhere = (ct == Goal.Type.FARM && !farmFeasible)
                || (ct == Goal.Type.MINE && !mineFeasible)
                || (ct == Goal.Type.CHOP_WOOD && !chopFeasible);
        reasoning.add("Decision: " + ct.name().toLowerCase().replace('_', ' ')
                + (nowhere ? " (but there's nowhere nearby to do it)" : ""));
        while (reasoning.size() > 4) reasoning.remove(--tail);
    }


    /** Whether a need may create goals: SAFETY creates none at night. */
    public static boolean needMayCreateGoals(NeedType need, boolean isNight) {
        return need != NeedType.SAFETY || !isNight;
    }

    /** Goal families that serve each need. */
    private List<Goal.Type> mapNeedToGoals(NeedType need) {
        // The switch has no default, so adding a NeedType fails to compile until it is mapped
        // here.
        return switch (need) {
            case HUNGER -> List.of(Goal.Type.FIND_FOOD, Goal.Type.EAT, Goal.Type.FARM);
            case REST -> List.of(Goal.Type.SLEEP, Goal.Type.GO_HOME);
            case SAFETY -> List.of(Goal.Type.SEEK_SHELTER, Goal.Type.DEFEND_VILLAGE);
            case SOCIAL -> List.of(Goal.Type.SOCIALIZE);
            case PURPOSE -> List.of(Goal.Type.WORK, Goal.Type.BUILD, Goal.Type.FARM);
            case COMFORT -> List.of(Goal.Type.GO_HOME, Goal.Type.RELAX);
            case CURIOSITY -> List.of(Goal.Type.EXPLORE, Goal.Type.LEARN_SKILL);
        };
    }

    /** Personality weight for a goal type, tilted by the genes. */
    private float getPersonalityWeight(Goal.Type type) {
        float base = switch (type) {
            case EXPLORE, INVESTIGATE, LEARN_SKILL -> 0.7f + personality.getCuriosity() * 0.6f;
            // WANDER spans ×0.5 to ×1.5, the widest personality range here.
            case WANDER -> 0.5f + personality.getOpenness() * 1.0f;
            case SEEK_SHELTER, FLEE_DANGER -> 0.7f + personality.getAnxietyProneness() * 0.6f;
            case CELEBRATE -> 0.4f + personality.getExtraversion() * 1.2f;
            case FIGHT, DEFEND_VILLAGE -> 0.5f + personality.getBravery() * 1.0f;
            case MINE, CHOP_WOOD -> 0.7f + personality.getWorkEthic() * 0.5f;
            case BUILD -> 0.6f + personality.getCreativity() * 0.4f + personality.getWorkEthic() * 0.3f;
            case TRADE, WORK, FARM, CRAFT -> 0.7f + personality.getWorkEthic() * 0.6f;
            case SOCIALIZE, COURT, HELP_FRIEND -> 0.75f + personality.getSociability() * 0.3f;
            default -> 1.0f;
        };
        return base * geneTilt(type);
    }

    /** Gene warmth → social/exploring goal utility up, work/home goal utility down. */
    private float geneTilt(Goal.Type type) {
        // lean stays within ±0.1. For example, warmth 1 gives social goals ×1.1 and work goals
        // ×0.9.
        float lean = (geneWarmth - 0.5f) * 0.2f;      // default .5 ⇒ 1.0 multiplier everywhere
        return switch (type) {
            case EXPLORE, INVESTIGATE, WANDER, CELEBRATE, SOCIALIZE, COURT,
                 LEARN_SKILL, HELP_FRIEND -> 1f + lean;
            case GO_HOME, RELAX, MINE, CHOP_WOOD, WORK, FARM, CRAFT, GATHER_RESOURCES -> 1f - lean;
            default -> 1f;
        };
    }

    /** Emotional weight for a goal type. */
    private float getEmotionalWeight(Goal.Type type, EmotionState emotions) {
        float fear = emotions.getIntensity(Emotion.FEAR);
        float anger = emotions.getIntensity(Emotion.ANGER);
        float joy = emotions.getIntensity(Emotion.JOY);
        float sadness = emotions.getIntensity(Emotion.SADNESS);

        return switch (type) {
            // For example, fear 1 with joy 0 halves exploration, and joy 1 with no fear raises it
            // to ×1.3.
            case EXPLORE, INVESTIGATE -> 1.0f - fear * 0.5f + joy * 0.3f;     // fear suppresses exploration
            case SEEK_SHELTER, FLEE_DANGER -> 1.0f + fear * 0.6f;             // fear boosts safety
            case CELEBRATE, SOCIALIZE, COURT -> 1.0f + joy * 0.4f - sadness * 0.5f;  // sadness kills romance
            case FIGHT, DEFEND_VILLAGE -> 1.0f + anger * 0.5f - fear * 0.3f;  // anger fuels, fear deters
            case MINE, CHOP_WOOD, BUILD, FARM -> 1.0f - fear * 0.3f - sadness * 0.2f + joy * 0.1f;
            case MOURN -> 1.0f + sadness * 0.6f;
            default -> 1.0f;
        };
    }

    /** Completes the goal and clears it if it was current. */
    public void onGoalCompleted(Goal goal) {
        goal.complete();
        // Clears currentGoal only if this is the same instance, so completing another goal leaves
        // the commitment alone.
        if (currentGoal == goal) currentGoal = null;
    }

    /** Abandons a failed goal and clears it if it was current. */
    public void onGoalFailed(Goal goal) {
        goal.abandon();
        if (currentGoal == goal) currentGoal = null;
    }

    public Goal getCurrentGoal() { return currentGoal; }

    /** Set the committed goal used by hysteresis. */
    public void setCommittedGoal(Goal goal) { this.currentGoal = goal; }
}
