/*
 * Keeps one shared village's political state (per-villager social class, the ruler and council,
 * coup plots, the election cooldown and the village name) and advances it from tick. Tick runs at
 * most once per distinct world tick and calls class updates, coup checks, plot progress and
 * pruning on fixed intervals. It also holds an election whenever the village is in anarchy with at
 * least four active brains and no cooldown. checkForPoliticalEvents opens plots against the ruler.
 * progressPlots then either exposes a plot through rising suspicion or hands it to executePlot,
 * which returns the village to anarchy with an interregnum cooldown. Setters and restorePlots
 * reload saved state with bounds applied.
 */
package com.allerel.sapience.villager.society;

import com.allerel.sapience.SapienceMod;
import com.allerel.sapience.villager.brain.SmartVillagerManager;
import com.allerel.sapience.villager.brain.VillagerBrain;
import com.allerel.sapience.villager.diagnostics.Diagnostics;
import com.allerel.sapience.villager.emotion.Emotion;
import com.allerel.sapience.villager.personality.Personality;
import com.allerel.sapience.villager.skills.SkillType;
import com.allerel.sapience.villager.social.Relationship;
import com.allerel.sapience.villager.village.Chronicle;
import com.allerel.sapience.villager.village.VillageManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

/**
 * Simulates village society: social classes, elections, coup plots and village naming.
 * Any government other than anarchy is treated as an elected leader with a council
 * of up to 3 members.
 */
public class SocietySystem {
    /**
     * Lazily created singleton, so every caller shares one village's state; clear resets that
     * state in place rather than replacing the instance.
     */
    private static SocietySystem instance;

    /**
     * Prestige values must stay ascending toward LEADER, because updateSocialClasses compares them
     * to decide when a rise is chronicled.
     */
    public enum SocialClass {
        LEADER(5, "Leader"),
        COUNCILOR(4, "Councilor"),
        MERCHANT(3, "Merchant"),
        ARTISAN(2, "Artisan"),
        FARMER(1, "Farmer"),
        LABORER(0, "Laborer");

        public final int prestige;
        public final String title;
        SocialClass(int prestige, String title) { this.prestige = prestige; this.title = title; }
    }

    /**
     * Only ANARCHY and COUNCIL are ever assigned here, since setGovernment folds every other value
     * into COUNCIL through normalizeGovernment.
     */
    public enum GovernmentType {
        COUNCIL, ANARCHY, MONARCHY, DEMOCRACY, THEOCRACY, MILITARY_JUNTA
    }

    /** A plotted coup against a target villager. */
    public static class CoupPlot {
        public final UUID targetId;
        public final UUID instigatorId;
        /**
         * The instigator is always first; joinPlot and restorePlots keep entries unique, exclude
         * the target and cap the list at 256.
         */
        public final List<UUID> conspirators = new ArrayList<>();
        /**
         * Counts progressPlots passes, one per 200 world ticks, so 15 passes is 3000 ticks; it
         * saturates at Integer.MAX_VALUE instead of wrapping.
         */
        public int progressTicks;
        /**
         * Grows on every progress pass; once it is above 18 the plot is discovered.
         */
        public float suspicion;
        /**
         * Either flag makes progressPlots drop the plot on its next pass and makes restorePlots
         * reject it.
         */
        public boolean executed;
        public boolean discovered;

        public CoupPlot(UUID targetId, UUID instigatorId) {
            this.targetId = targetId;
            this.instigatorId = instigatorId;
        }
    }

    /**
     * Starts in anarchy, so the first election can fire as soon as four brains exist and all are
     * ready.
     */
    private GovernmentType government = GovernmentType.ANARCHY;
    /**
     * Cleared on a ruler's death, a coup or clear; checkForPoliticalEvents does nothing while it
     * is null.
     */
    private UUID rulerId;
    private final List<UUID> councilMembers = new ArrayList<>();

    /**
     * Missing entries read as LABORER through getSocialClass; the map is refreshed every 1200
     * world ticks.
     */
    private final Map<UUID, SocialClass> socialClasses = new HashMap<>();
    private final List<CoupPlot> plots = new ArrayList<>();
    /**
     * Counts down by one per distinct world tick, and elections wait until it reaches zero.
     */
    private int electionCooldown;

    private static final int MAX_COUNCIL_MEMBERS = 16;
    /**
     * Guards against tick being called twice for the same world tick, which would decrement the
     * cooldown twice and rerun the periodic work.
     */
    private long lastProcessedWorldTick = Long.MIN_VALUE;

    /**
     * This exact string means unnamed: isNamed compares against it, and setVillageName falls back
     * to it for blank input.
     */
    private String villageName = "The Village";

    public static SocietySystem getInstance() {
        if (instance == null) instance = new SocietySystem();
        return instance;
    }

    private SocietySystem() {}

    /**
     * Periodic steps key off the absolute tick value, so at world tick 6000 all four run in this
     * order: classes, political check, plots, pruning. A plot started by the check is therefore
     * progressed in the same call.
     */
    public void tick(class_3218 world) {
        long worldTick = world.method_8510();
        // This is an equality test only, so a tick value lower than the last one is still
        // processed normally.
        if (worldTick == lastProcessedWorldTick) return;
        lastProcessedWorldTick = worldTick;
        if (electionCooldown > 0) electionCooldown--;

        if (worldTick % 1200 == 0) updateSocialClasses();
        if (worldTick % 6000 == 0) checkForPoliticalEvents(world);
        if (worldTick % 200 == 0) progressPlots(world);
        if (worldTick % 1200 == 0) pruneDead();

        // Name the village from the biome at its center
        if (!isNamed()) {
            class_2338 center = VillageManager.getInstance().getVillageCenter();
            // Retried on every tick until a center is known, because generateName needs one.
            if (center != null) generateName(world, center);
        }

        // Counts active brains, not readiness. electGovernment still refuses unless every brain is
        // ready and leaves the cooldown at zero when it refuses, so this call repeats each tick
        // until it succeeds.
        int pop = SmartVillagerManager.getInstance().getActiveBrainCount();
        if (government == GovernmentType.ANARCHY && pop >= 4 && electionCooldown <= 0) {
            electGovernment(world);
        }
    }

    /**
     * Drops class entries for ids the manager no longer knows; council seats and plots are cleaned
     * up in onVillagerDeath.
     */
    public void pruneDead() {
        Set<UUID> living = SmartVillagerManager.getInstance().getKnownIds();
        socialClasses.keySet().retainAll(living);
    }

    /** Removes a dead villager's social class, council seat and plots; a dead ruler leaves anarchy. */
    public void onVillagerDeath(UUID id) {
        if (id == null) return;
        socialClasses.remove(id);
        councilMembers.remove(id);
        // Plots whose target or instigator died are removed outright, while surviving plots only
        // lose the dead conspirator.
        plots.removeIf(p -> id.equals(p.targetId) || id.equals(p.instigatorId));
        for (CoupPlot plot : plots) plot.conspirators.remove(id);
        if (id.equals(rulerId)) {
            rulerId = null;
            government = GovernmentType.ANARCHY;
            // The interregnum makes the next election wait 2400 ticks instead of firing on the
            // next tick.
            electionCooldown = INTERREGNUM;
        }
    }

    // ── Social class ───────────────────────────────

    private void updateSocialClasses() {
        // Promotions are collected first so their chronicle entries can be written in id order
        // after the scan.
        record Rise(UUID id, SocialClass to, String name) {}
        List<Rise> risen = new ArrayList<>();
        for (VillagerBrain brain : SmartVillagerManager.getInstance().getAllBrains()) {
            UUID id = brain.getVillager().method_5667();
            // Ruler and council membership override skills, and these never count as a chronicled
            // rise.
            if (id.equals(rulerId)) {
                socialClasses.put(id, SocialClass.LEADER);
                continue;
            }
            if (councilMembers.contains(id)) {
                socialClasses.put(id, SocialClass.COUNCILOR);
                continue;
            }
            float combat = brain.getSkillSystem().getLevel(SkillType.COMBAT);
            float trading = brain.getSkillSystem().getLevel(SkillType.TRADING);
            float building = brain.getSkillSystem().getLevel(SkillType.BUILDING);
            float farming = brain.getSkillSystem().getLevel(SkillType.FARMING);
            SocialClass prior = socialClasses.get(id);
            SocialClass derived;
            // The first threshold that matches wins. For example, trading 0.6 with combat 0.9
            // gives MERCHANT, and farming 0.4 with every other skill at 0.5 gives FARMER, since
            // 0.5 is not above 0.5.
            if (trading > 0.5f) derived = SocialClass.MERCHANT;
            else if (building > 0.5f || combat > 0.5f) derived = SocialClass.ARTISAN;
            else if (farming > 0.3f) derived = SocialClass.FARMER;
            else derived = SocialClass.LABORER;
            socialClasses.put(id, derived);
            // Only a rise from a known earlier class into ARTISAN or higher is chronicled. FARMER
            // to ARTISAN (1 to 2) is recorded, LABORER to FARMER (0 to 1) is not, and a first
            // assignment with no prior class never is.
            if (prior != null && derived.prestige > prior.prestige
                    && derived.prestige >= SocialClass.ARTISAN.prestige) {
                String nm = brain.getVillager().method_5797() != null
                        ? brain.getVillager().method_5797().getString() : "A villager";
                risen.add(new Rise(id, derived, nm));
            }
        }
        // Sorting by id makes the chronicle order independent of the manager's iteration order.
        risen.sort(Comparator.comparing(Rise::id));
        for (Rise r : risen) {
            Chronicle.record(Chronicle.Category.DEED, r.id(), null, 1,
                    r.name() + " became known as a " + r.to().title.toLowerCase(Locale.ROOT) + ".");
        }
    }

    // ── Government lifecycle ────────────────────────────────

    public void electGovernment(class_3218 world) {
        ArrayList<VillagerBrain> brains = new ArrayList<>(SmartVillagerManager.getInstance().getAllBrains());
        long ready = brains.stream().filter(VillagerBrain::isReadyForCivicParticipation).count();
        // Needs at least four brains, all of them ready, so one unready villager blocks the vote.
        if (!civicPopulationReady(brains.size(), (int) ready)) return;
        // Sorting by id means a tie between candidates goes to the earlier id, because only a
        // strictly higher score replaces the current best.
        brains.sort(Comparator.comparing(b -> b.getVillager().method_5667()));
        if (brains.size() < 3) return;

        Map<UUID, Integer> votes = new HashMap<>();
        for (VillagerBrain voter : brains) {
            UUID bestCandidate = null;
            float bestScore = -999;
            for (VillagerBrain candidate : brains) {
                if (candidate == voter) continue;
                float score = evaluateCandidate(voter, candidate);
                if (score > bestScore) {
                    bestScore = score;
                    bestCandidate = candidate.getVillager().method_5667();
                }
            }
            if (bestCandidate != null) {
                votes.merge(bestCandidate, 1, Integer::sum);
            }
        }

        // The most votes wins, and equal counts go to the larger UUID because the comparator ranks
        // the greater key higher in max.
        UUID winner = votes.entrySet().stream()
                .max((a, b) -> {
                    int c = Integer.compare(a.getValue(), b.getValue());
                    return c != 0 ? c : a.getKey().compareTo(b.getKey());
                })
                .map(Map.Entry::getKey).orElse(null);
        if (winner != null) {
            rulerId = winner;
            government = GovernmentType.COUNCIL;
            // 72000 is also the upper bound setElectionCooldown accepts; a death or a coup
            // replaces it with the interregnum.
            electionCooldown = 72000;
            councilMembers.clear();
            // The council is the first three entries by votes descending, with ties going to the
            // smaller UUID, which is the opposite tie order from the ruler pick. The ruler is not
            // excluded from the council.
            votes.entrySet().stream()
                    .sorted((a, b) -> {
                        int c = Integer.compare(b.getValue(), a.getValue());
                        return c != 0 ? c : a.getKey().compareTo(b.getKey());
                    })
                    .limit(3).forEach(e -> councilMembers.add(e.getKey()));

            VillagerBrain winnerBrain = getBrainById(winner);
            String winnerName = (winnerBrain != null && winnerBrain.getVillagerName() != null) ? winnerBrain.getVillagerName() : "A villager";
            // Always reads "council" here, since the government was just set to COUNCIL.
            String govWord = government.name().toLowerCase(Locale.ROOT).replace('_', ' ');
            announceNearVillage(world, class_2561.method_43470("§6§l[" + villageName + "] §r§e" + winnerName
                    + " §7has been elected leader §8(" + govWord + ")"));
            Chronicle.record(Chronicle.Category.ELECTION, winner, null, 1,
                    winnerName + " rose to power. The village became a " + govWord + ".");
            Diagnostics.get().event("ELECTION", winnerName + " elected, government=" + government.name());

            // The winner gains joy, while losers react only if their leadership is above 0.6.
            for (VillagerBrain brain : brains) {
                if (brain.getVillager().method_5667().equals(winner)) {
                    brain.getEmotionState().trigger(Emotion.JOY, 0.9f);
                } else {
                    Personality p = brain.getPersonality();
                    if (p.getLeadership() > 0.6f) {
                        brain.getEmotionState().trigger(Emotion.ANGER, 0.3f);
                        brain.getEmotionState().trigger(Emotion.SADNESS, 0.2f);
                    }
                }
            }
        }
    }

    /**
     * Leadership 0.8, agreeableness 0.5, conscientiousness 0.6 and neuroticism 0.4 give a base of
     * 2.4 + 0.75 + 1.2 - 0.4 = 3.95, before any relationship adjustment.
     */
    private float evaluateCandidate(VillagerBrain voter, VillagerBrain candidate) {
        float score = 0;
        Personality cp = candidate.getPersonality();
        score += cp.getLeadership() * 3f;
        score += cp.getAgreeableness() * 1.5f;
        score += cp.getConscientiousness() * 2f;
        score -= cp.getNeuroticism() * 1f;

        Relationship rel = voter.getSocialNetwork().get(candidate.getVillager().method_5667());
        // A voter with no relationship to the candidate judges on personality alone.
        if (rel != null) {
            score += leadershipAcceptanceAdjustment(rel.getOverallDisposition(),
                    voter.getPsychologySystem().getLoyalty(candidate.getVillager().method_5667()),
                    voter.getPsychologySystem().getGrudge(candidate.getVillager().method_5667()),
                    rel.wasBetrayed());
        }
        return score;
    }

    /** Trust/loyalty support leader acceptance; grudge opposes it. */
    public static float leadershipAcceptanceAdjustment(float disposition, float loyalty,
                                                       float grudge, boolean betrayed) {
        // Clamping the inputs keeps the result between -6.5 and 5.5. For example, disposition 0.5,
        // loyalty 0.4, grudge 0.2 and no betrayal give 2 + 0.6 - 0.4 = 2.2.
        float d = Math.max(-1f, Math.min(1f, disposition));
        float l = Math.max(0f, Math.min(1f, loyalty));
        float g = Math.max(0f, Math.min(1f, grudge));
        return d * 4f + l * 1.5f - g * 2f - (betrayed ? 0.5f : 0);
    }

    /** Starts a plot against the target, or returns the existing one; null if invalid or too many plots. */
    public CoupPlot startPlot(UUID instigator, UUID target) {
        if (instigator == null || target == null || instigator.equals(target)) return null;
        // Only one plot per target: a second instigator gets the existing plot back and is not
        // added to it here.
        for (CoupPlot existing : plots) {
            if (target.equals(existing.targetId)) return existing;
        }
        // Caps open plots at 16.
        if (plots.size() >= 16) return null;
        CoupPlot plot = new CoupPlot(target, instigator);
        plot.conspirators.add(instigator);
        plots.add(plot);
        return plot;
    }

    /** Elections need at least four villagers, all ready for civic participation. */
    static boolean civicPopulationReady(int activePopulation, int readyPopulation) {
        return activePopulation >= 4 && readyPopulation == activePopulation;
    }

    public void joinPlot(CoupPlot plot, UUID villager) {
        // Silently ignores null, the target, repeats and a list that already holds 256.
        if (plot != null && villager != null && !villager.equals(plot.targetId)
                && !plot.conspirators.contains(villager) && plot.conspirators.size() < 256) {
            plot.conspirators.add(villager);
        }
    }

    /** Returns the live plot list. */
    public List<CoupPlot> getPlots() { return plots; }

    /**
     * Replaces the current plots with restored ones, dropping invalid, finished or
     * duplicate-target plots and capping plot and conspirator counts.
     */
    public void restorePlots(List<CoupPlot> restored) {
        // Clearing first means a null or empty argument leaves no plots at all.
        plots.clear();
        Set<UUID> restoredTargets = new HashSet<>();
        if (restored == null) return;
        for (CoupPlot plot : restored) {
            // Stops after 16 accepted plots, and later entries are dropped even if valid.
            if (plots.size() >= 16) return;
            // restoredTargets.add is checked last, so only a plot that passes every other check
            // claims its target; a later plot on the same target is skipped.
            if (plot == null || plot.targetId == null || plot.instigatorId == null
                    || plot.targetId.equals(plot.instigatorId) || plot.executed
                    || plot.discovered || !restoredTargets.add(plot.targetId)) continue;

            // Rebuilds the conspirators in their original order with the instigator first,
            // dropping null, the target and duplicates, and stops once the set reaches 256.
            LinkedHashSet<UUID> unique = new LinkedHashSet<>();
            unique.add(plot.instigatorId);
            for (UUID id : plot.conspirators) {
                if (id != null && !id.equals(plot.targetId)) unique.add(id);
                if (unique.size() >= 256) break;
            }
            plot.conspirators.clear();
            plot.conspirators.addAll(unique);
            // Negative progress, and suspicion that is negative or non-finite, are reset to zero.
            plot.progressTicks = Math.max(0, plot.progressTicks);
            if (!Float.isFinite(plot.suspicion) || plot.suspicion < 0) plot.suspicion = 0;
            plots.add(plot);
        }
    }

    private void progressPlots(class_3218 world) {
        Iterator<CoupPlot> it = plots.iterator();
        while (it.hasNext()) {
            CoupPlot plot = it.next();
            // Plots flagged on an earlier pass are removed before anything else happens.
            if (plot.executed || plot.discovered) { it.remove(); continue; }

            if (plot.progressTicks < Integer.MAX_VALUE) plot.progressTicks++;

            float vigilance = villageVigilance();
            float stealth = 1 + plot.conspirators.size() * 0.5f;
            // With n conspirators, each pass adds vigilance × n / (1 + 0.5n), which approaches
            // twice the vigilance. With vigilance 0.1 and 3 conspirators it adds 0.3 / 2.5 = 0.12,
            // so passing 18 takes about 150 passes.
            plot.suspicion += vigilance * plot.conspirators.size() / stealth;

            // Discovery is checked before execution, so a plot that crosses 18 on the same pass is
            // exposed instead of carried out.
            if (plot.suspicion > 18) {
                plot.discovered = true;
                announceNearVillage(world, class_2561.method_43470("§c§l[Scandal!] §fA coup plot has been discovered!"));
                Chronicle.record("A coup plot was uncovered.");
                VillagerBrain victim = getBrainById(plot.targetId);
                VillagerBrain ruler = rulerId != null ? getBrainById(rulerId) : null;
                for (UUID cId : plot.conspirators) {
                    VillagerBrain cb = getBrainById(cId);
                    if (cb != null) cb.getEmotionState().trigger(Emotion.FEAR, 0.8f);
                    // The target records a betrayal and a 0.5 grudge against every conspirator.
                    if (victim != null && cId != null) {
                        victim.getSocialNetwork().getOrCreate(cId).onBetrayal();
                        victim.getPsychologySystem().addVillagerGrudge(cId, 0.5f);
                    }
                    // The ruler also records them, unless the ruler was the target (already
                    // handled above) or is that conspirator.
                    if (ruler != null && cId != null && !plot.targetId.equals(rulerId)
                            && !cId.equals(rulerId)) {
                        ruler.getSocialNetwork().getOrCreate(cId).onBetrayal();
                        ruler.getPsychologySystem().addVillagerGrudge(cId, 0.5f);
                    }
                }
                it.remove();
                continue;
            }

            // Needs three conspirators and more than 15 passes. If the target's brain is missing,
            // executePlot returns false and the plot stays to retry on the next pass while
            // suspicion keeps growing.
            if (plot.conspirators.size() >= 3 && plot.progressTicks > 15) {
                if (executePlot(plot, world)) it.remove();
            }
        }
    }

    private boolean executePlot(CoupPlot plot, class_3218 world) {
        VillagerBrain targetBrain = getBrainById(plot.targetId);
        if (targetBrain == null) return false;

        // A plot against someone other than the current ruler is still marked executed and
        // removed, with no further effect.
        plot.executed = true;

        if (plot.targetId.equals(rulerId)) {
            // Clears the ruler but leaves the council list as it is.
            rulerId = null;
            government = GovernmentType.ANARCHY;
            electionCooldown = INTERREGNUM;
            String deposed = targetBrain.getVillagerName() != null
                    ? targetBrain.getVillagerName() : "The ruler";
            announceNearVillage(world, class_2561.method_43470("§4§l[Coup!] §r§4" + deposed
                    + " §7has been overthrown. Anarchy reigns!"));
            Chronicle.record(Chronicle.Category.COUP, plot.instigatorId, plot.targetId, -1,
                    deposed + " was overthrown in a coup. Anarchy reigns.");
            targetBrain.getEmotionState().trigger(Emotion.FEAR, 1.0f);
            targetBrain.getEmotionState().trigger(Emotion.SADNESS, 0.8f);
            VillagerBrain ib = getBrainById(plot.instigatorId);
            if (ib != null) ib.getEmotionState().trigger(Emotion.JOY, 0.7f);
        }
        return true;
    }

    private void checkForPoliticalEvents(class_3218 world) {
        // Runs every 6000 ticks and needs a ruler to plot against.
        if (rulerId == null) return;

        int unhappy = 0;
        UUID angriest = null;
        float angriestScore = 0;

        for (VillagerBrain brain : SmartVillagerManager.getInstance().getAllBrains()) {
            UUID id = brain.getVillager().method_5667();
            if (id.equals(rulerId)) continue;
            Relationship rel = brain.getSocialNetwork().get(rulerId);
            float disposition = rel != null ? rel.getOverallDisposition() : 0;
            float anger = brain.getEmotionState().getIntensity(Emotion.ANGER);
            float leadership = brain.getPersonality().getLeadership();
            boolean willingToBetray = brain.getPsychologySystem().wouldBetray(rulerId);

            if (eligibleForCoup(disposition, anger, willingToBetray)) {
                unhappy++;
                // Ranks eligible villagers: disposition -0.5, anger 0.6 and leadership 0.7 give
                // 0.5 + 0.6 + 0.7 = 1.8. Equal scores go to the smaller UUID.
                float plotScore = -disposition + anger + leadership;
                if (plotScore > angriestScore || (plotScore == angriestScore
                        && (angriest == null || id.compareTo(angriest) < 0))) {
                    angriestScore = plotScore;
                    angriest = id;
                }
            }
        }

        int pop = SmartVillagerManager.getInstance().getActiveBrainCount();
        // Needs strictly more than a third of the active brains, with integer division: with 9
        // active, 4 unhappy are required because 9/3 is 3.
        if (unhappy > pop / 3 && angriest != null) {
            // Skips when the ruler is already targeted, where startPlot would only hand back that
            // plot.
            boolean existingPlot = plots.stream().anyMatch(p -> p.targetId.equals(rulerId));
            if (!existingPlot) {
                CoupPlot plot = startPlot(angriest, rulerId);
                // A null plot means the cap of 16 plots is full.
                if (plot == null) return;
                // Every eligible villager is offered a seat, including the instigator who is
                // already in; joinPlot drops repeats and refuses the ruler as the target.
                for (VillagerBrain brain : SmartVillagerManager.getInstance().getAllBrains()) {
                    Relationship rel = brain.getSocialNetwork().get(rulerId);
                    float disposition = rel != null ? rel.getOverallDisposition() : 0;
                    float anger = brain.getEmotionState().getIntensity(Emotion.ANGER);
                    if (eligibleForCoup(disposition, anger,
                            brain.getPsychologySystem().wouldBetray(rulerId))) {
                        joinPlot(plot, brain.getVillager().method_5667());
                    }
                }
                announceNearVillage(world, class_2561.method_43470("§8§oDiscontent stirs in the village: hushed voices, sidelong glances..."));
                Chronicle.record("Whispers of conspiracy moved through the village.");
            }
        }
    }

    /** Discontent alone never forms a plot; eligibility needs an explicit willingness to betray. */
    public static boolean eligibleForCoup(float disposition, float anger, boolean willingToBetray) {
        // All three comparisons are strict, so disposition of exactly -0.3 or anger of exactly 0.3
        // does not qualify.
        return willingToBetray && disposition < -0.3f && anger > 0.3f;
    }

    private VillagerBrain getBrainById(UUID id) {
        return SmartVillagerManager.getInstance().getBrain(id);
    }

    /**
     * Starts at 0.1 and adds 0.5 × combat + 0.3 × conscientiousness for each warrior or leader.
     * For example, one warrior with combat 0.8 and conscientiousness 0.5 gives 0.1 + 0.4 + 0.15 =
     * 0.65.
     */
    private float villageVigilance() {
        float v = 0.1f;
        VillageManager vm = VillageManager.getInstance();
        ArrayList<VillagerBrain> sorted = new ArrayList<>(SmartVillagerManager.getInstance().getAllBrains());
        // Sorting by id fixes the order in which the floats are summed.
        sorted.sort((a,b) -> a.getVillager().method_5667().compareTo(b.getVillager().method_5667()));
        for (VillagerBrain b : sorted) {
            VillageManager.VillageRole role = vm.getRole(b.getVillager().method_5667());
            if (role == VillageManager.VillageRole.WARRIOR || role == VillageManager.VillageRole.LEADER) {
                v += b.getSkillSystem().getLevel(SkillType.COMBAT) * 0.5f
                  + b.getPersonality().getConscientiousness() * 0.3f;
            }
        }
        return v;
    }

    private void announceNearVillage(class_3218 world, class_2561 msg) {
        // Always logged. Players receive the message only if they pass the 100.0 distance check
        // against the center, or all players do when no center is known.
        SapienceMod.LOGGER.info("[{}] {}", villageName, msg.getString());
        class_2338 center = VillageManager.getInstance().getVillageCenter();
        for (class_3222 player : world.method_18456()) {
            if (center == null || player.method_24515().method_19771(center, 100.0)) {
                player.method_7353(msg, false);
            }
        }
    }

    // Accessors
    public SocialClass getSocialClass(UUID id) { return socialClasses.getOrDefault(id, SocialClass.LABORER); }
    public GovernmentType getGovernment() { return government; }
    public UUID getRulerId() { return rulerId; }
    public List<UUID> getCouncilMembers() { return councilMembers; }
    public String getVillageName() { return villageName; }
    public void setVillageName(String name) {
        // Null or blank input becomes the unnamed default, and longer names are cut to 64
        // characters. Setting exactly "The Village" leaves it unnamed, so tick will generate a
        // name again.
        String clean = name == null ? "" : name.trim();
        villageName = clean.isEmpty() ? "The Village" : clean.substring(0, Math.min(64, clean.length()));
    }
    public void setGovernment(GovernmentType g) {
        // Null is ignored, and any type other than ANARCHY is stored as COUNCIL.
        if (g != null) government = normalizeGovernment(g);
    }
    public static GovernmentType normalizeGovernment(GovernmentType g) {
        return g == GovernmentType.ANARCHY ? GovernmentType.ANARCHY : GovernmentType.COUNCIL;
    }
    public String getCivicStateName() {
        return government == GovernmentType.ANARCHY ? "interregnum" : "village council";
    }
    /**
     * Stores the id without changing the government type.
     */
    public void setRulerId(UUID id) { rulerId = id; }
    public int getElectionCooldown() { return electionCooldown; }
    /**
     * Clamped to 0..72000, so -5 gives 0 and 100000 gives 72000.
     */
    public void setElectionCooldown(int c) { electionCooldown = Math.max(0, Math.min(72000, c)); }
    /**
     * Keeps first-seen order, skips nulls and duplicates, and stops at 16 members.
     */
    public void setCouncilMembers(List<UUID> members) {
        councilMembers.clear();
        if (members == null) return;
        for (UUID id : members) {
            if (id != null && !councilMembers.contains(id)) councilMembers.add(id);
            if (councilMembers.size() >= MAX_COUNCIL_MEMBERS) break;
        }
    }

    public boolean isNamed() { return !"The Village".equals(villageName); }

    /** Names the village from the biome at its center, unless it already has a name. */
    public void generateName(class_3218 world, class_2338 center) {
        if (isNamed() || center == null) return;
        // Derive from biome at village center + simple generic names
        String biomePath = world.method_23753(center).method_40230()
                .map(k -> k.method_29177().method_12832()).orElse("plains");
        // The first match wins in this order, so a path containing both "snow" and "taiga" gets
        // Frost; a biome with no key falls back to "plains" and then to Green.
        String prefix;
        if (biomePath.contains("desert") || biomePath.contains("badlands")) prefix = "Sun";
        else if (biomePath.contains("snow") || biomePath.contains("frozen") || biomePath.contains("ice")) prefix = "Frost";
        else if (biomePath.contains("taiga") || biomePath.contains("spruce")) prefix = "Pine";
        else if (biomePath.contains("forest") || biomePath.contains("grove")) prefix = "Oak";
        else if (biomePath.contains("jungle")) prefix = "Vine";
        else if (biomePath.contains("swamp")) prefix = "Mire";
        else if (biomePath.contains("savanna")) prefix = "Dust";
        else if (biomePath.contains("mountain") || biomePath.contains("peak") || biomePath.contains("hill")) prefix = "Stone";
        else if (biomePath.contains("ocean") || biomePath.contains("beach")) prefix = "Bay";
        else prefix = "Green";
        String[] suffixes = {"vale","hold","rest","stead","haven","burg","wick","field"};
        // floorMod keeps the index in 0..7 even when hashCode is negative, and the same prefix and
        // path always give the same suffix.
        villageName = prefix + suffixes[Math.floorMod((prefix + biomePath).hashCode(), suffixes.length)];
        // Chronicled on every naming, including a rename after clear.
        Chronicle.record(Chronicle.Category.FOUNDING, "", "", 1,
                "The village of " + villageName + " was founded.");
    }

    /** Clears all society state; the village is renamed on a later tick. */
    public void clear() {
        socialClasses.clear();
        plots.clear();
        councilMembers.clear();
        rulerId = null;
        government = GovernmentType.ANARCHY;
        villageName = "The Village";
        electionCooldown = 0;
        // Resetting the guard lets the next tick run even when its value matches the last one
        // processed.
        lastProcessedWorldTick = Long.MIN_VALUE;
    }

    private static final int INTERREGNUM = 2400; // 2 minutes
}
