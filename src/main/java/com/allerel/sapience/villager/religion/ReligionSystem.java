/*
 * Runs village ceremonies in the Overworld through one shared instance that allows at most one
 * ritual at a time. Harvest signals from noteHarvest build up crop credit for one community, and
 * every hundredth game tick tick() asks shouldTrigger whether an afternoon harvest supper should
 * start there. Deaths passed to startFuneral start a remembrance right away, unless one is already
 * running or the funeral cooldown is still going. Once startRitual has set the active fields,
 * tickRitual shows particles and rewards nearby villagers each tick until the ritual ends and
 * finishRitual clears it. Getters and the restore methods expose the counters for saving, and
 * clear() resets everything.
 */
package com.allerel.sapience.villager.religion;

import com.allerel.sapience.villager.brain.SmartVillagerManager;
import com.allerel.sapience.villager.brain.VillagerBrain;
import com.allerel.sapience.villager.communication.PresentationBudget;
import com.allerel.sapience.villager.emotion.Emotion;
import com.allerel.sapience.villager.needs.NeedType;
import com.allerel.sapience.villager.village.Chronicle;
import com.allerel.sapience.villager.village.VillageManager;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_1646;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2398;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5321;

/**
 * Tracks regular village ceremonies with no compressed civilisation clock.
 * The harvest supper counts real crop-credit signals, while funerals have a
 * dice-free game-time cooldown.
 */
public final class ReligionSystem {

    // Minimum villagers gathered for a ritual to count.
    private static final int MIN_CONGREGATION = 3;

    /**
     * Saturation cap on harvest credit. Credits are retained until a festival
     * consumes them, but cannot grow without bound.
     */
    private static final int MAX_HARVEST_CREDIT = 4096;

    // Funerals: real cooldown, measured from the last funeral itself.
    private static final long FUNERAL_COOLDOWN = 1200L; // 60 seconds

    /**
     * A harvest credit only stays valid for a festival within this window.
     */
    private static final long RECENT_HARVEST_WINDOW = 24000L; // one Overworld day

    /**
     * Created on the first getInstance call and shared by all callers; clear() is the only method
     * that resets every field.
     */
    private static ReligionSystem instance;

    /**
     * Null means no ritual is running. startRitual refuses while this is set, and it is set
     * together with ritualLocation, ritualDimension and ritualTicks.
     */
    private Ritual activeRitual;
    private UUID ritualSubject;        // funeral subject
    private class_2338 ritualLocation;
    private class_5321<class_1937> ritualDimension;
    private int ritualTicks;
    /**
     * Starts at Long.MIN_VALUE so the first tick always runs; a second call with the same game
     * time returns early.
     */
    private long lastProcessedWorldTick = Long.MIN_VALUE;

    public enum Ritual {
        HARVEST_FESTIVAL("Harvest supper"),
        FUNERAL_RITES("Remembrance");

        public final String name;
        Ritual(String name) { this.name = name; }
    }

    /**
     * Starts far in the past so the first funeral passes the cooldown. With now = 0,
     * cooldownActive sees 0 - (-100000) = 100000, which is not below 1200.
     */
    private long lastFuneralTick = -100000L;
    /**
     * Maps each ritual to the day number (time of day / 24000) on which it last started.
     * shouldTrigger refuses a second start on that same day.
     */
    private final EnumMap<Ritual, Long> lastRitualDay = new EnumMap<>(Ritual.class);
    /** Crops harvested since the last festival, capped against saturation. */
    private int harvestsSinceFestival;
    /** Last game-time a harvest signal was folded in (the freshness window's anchor). */
    private long lastHarvestTick = Long.MIN_VALUE;
    /**
     * Village center of the latest harvester. It anchors the festival and stays null until the
     * first credited harvest.
     */
    private class_2338 harvestCommunityCenter;

    private ReligionSystem() {}

    public static ReligionSystem getInstance() {
        if (instance == null) instance = new ReligionSystem();
        return instance;
    }

    // ============ LIFECYCLE ============

    /**
     * Main tick: check for the harvest festival, manage ongoing rituals.
     * Runs at most once per game tick.
     */
    public void tick(class_3218 world) {
        if (world == null || !isSupportedDimension(world.method_27983())) return;
        long worldTick = world.method_8510();
        // This guard means extra calls within one game tick do not speed up rituals or run the
        // festival check twice.
        if (worldTick == lastProcessedWorldTick) return;
        lastProcessedWorldTick = worldTick;

        // Check for the harvest festival periodically (not every tick).
        if (worldTick % 100 == 0) {
            // Scheduling runs on every hundredth game tick, but a running ritual advances on every
            // tick.
            checkForCausalGathering(world);
        }

        if (activeRitual != null) {
            tickRitual(world);
        }
    }

    private void checkForCausalGathering(class_3218 world) {
        if (activeRitual != null) return;
        // Example: a time of day of 58500 gives day 2 and dayTime 10500, which falls inside the
        // 9000–11000 supper window.
        long day = world.method_8532() / 24000L;
        long dayTime = world.method_8532() % 24000L;
        boolean recentHarvest = eventIsRecent(
                world.method_8510(), lastHarvestTick, RECENT_HARVEST_WINDOW);

        // Only the harvest festival is scheduled here; funerals start only through startFuneral.
        for (Ritual ritual : new Ritual[]{ Ritual.HARVEST_FESTIVAL }) {
            class_2338 communityCenter = harvestCommunityCenter;
            // Nothing is credited yet, so there is no community to gather.
            if (communityCenter == null) continue;
            int population = livingPopulationNear(world, communityCenter);
            Long lastDay = lastRitualDay.get(ritual);
            if (shouldTrigger(ritual, day, dayTime, world.method_30273(),
                    harvestsSinceFestival, recentHarvest, population, lastDay)) {
                // startRitual counts the population again and needs MIN_CONGREGATION. If it fails,
                // the credits and lastRitualDay stay as they were, so the next check can try
                // again.
                if (startRitual(ritual, world, communityCenter, MIN_CONGREGATION)) {
                    lastRitualDay.put(ritual, day);
                    // The festival consumes the credits it spent.
                    if (ritual == Ritual.HARVEST_FESTIVAL) harvestsSinceFestival = 0;
                    return;
                }
            }
        }
    }

    /**
     * Pure evaluator for scheduled rituals: the harvest supper starts in the
     * afternoon after a recent harvest that meets the community's threshold.
     */
    public static boolean shouldTrigger(Ritual ritual, long day, long dayTime, int moonPhase,
                                        int harvestCredits, boolean recentCredit,
                                        int population, Long lastDay) {
        // Fewer than three living villagers nearby never triggers a ritual, and a matching lastDay
        // blocks a repeat on the same day.
        if (ritual == null || population < MIN_CONGREGATION) return false;
        if (lastDay != null && lastDay == day) return false;
        return switch (ritual) {
            // Example: a population of 5 needs at least 15 credits, a harvest within the last
            // 24000 ticks, and a dayTime from 9000 to 10999.
            case HARVEST_FESTIVAL -> dayTime >= 9000L && dayTime < 11000L && recentCredit
                    && harvestCredits >= harvestThreshold(population);
            case FUNERAL_RITES -> false; // event-driven, not scheduled
        };
    }

    /** A larger community must bring in proportionally more food to celebrate. */
    public static int harvestThreshold(int population) {
        // Example: a population of 3 gives max(12, 9) = 12, and 6 gives 18. Zero or negative
        // populations give the floor of 12.
        return Math.max(12, Math.max(0, population) * 3);
    }

    static boolean isSupportedDimension(class_5321<class_1937> dimension) {
        // Only the Overworld hosts community events.
        return class_1937.field_25179.equals(dimension);
    }

    // ============ CAUSAL INPUTS ============

    /**
     * Credit harvested crops to the harvester's community. A harvest in a
     * different community resets the accumulated credit.
     */
    public void noteHarvest(class_3218 world, UUID harvesterId, int crops) {
        // Non-Overworld worlds, a missing harvester and non-positive crop counts add nothing.
        if (world == null || !isSupportedDimension(world.method_27983())
                || harvesterId == null || crops <= 0) return;
        class_2338 center = VillageManager.getInstance().getVillageCenter(harvesterId);
        // A harvester without a village center earns no credit.
        if (center == null) return;
        // A harvest more than 16 blocks from the current community's center moves the credit to
        // the new community and restarts it from zero.
        if (harvestCommunityCenter != null && !sameCommunity(harvestCommunityCenter, center)) {
            harvestsSinceFestival = 0;
        }
        harvestCommunityCenter = center;
        // Saturates at MAX_HARVEST_CREDIT: 4090 + 10 gives 4096.
        harvestsSinceFestival = Math.min(MAX_HARVEST_CREDIT,
                harvestsSinceFestival + crops);
        lastHarvestTick = world.method_8510();
    }

    /**
     * Record a death and hold a real dice-free remembrance when the game-time
     * cooldown since the last funeral has elapsed.
     */
    public void startFuneral(class_3218 world, UUID deceasedId) {
        if (world == null || !isSupportedDimension(world.method_27983()) || deceasedId == null) return;
        long now = world.method_8510();
        // Example: after a funeral at tick 5000, a death at 5900 is dropped (900 < 1200), while
        // one at 6200 starts a new funeral. Dropped deaths are not queued.
        if (activeRitual == Ritual.FUNERAL_RITES || cooldownActive(now, lastFuneralTick, FUNERAL_COOLDOWN)) {
            return;
        }
        // If the center is null, startRitual returns false and nothing is recorded.
        class_2338 center = VillageManager.getInstance().getVillageCenter(deceasedId);
        // One living villager is enough for a funeral. This still fails while any other ritual,
        // such as a supper, is active.
        if (!startRitual(Ritual.FUNERAL_RITES, world, center, 1)) return;
        // Set after startRitual because startRitual resets the subject to null.
        ritualSubject = deceasedId;
        // The cooldown is measured only from funerals that actually started.
        lastFuneralTick = now;

        SmartVillagerManager svm = SmartVillagerManager.getInstance();
        // A one-time grief response for living villagers in this world within 64 blocks, skipping
        // any whose participation reason is NONE.
        for (VillagerBrain brain : svm.getAllBrains()) {
            class_1646 villager = brain.getVillager();
            if (villager == null || !villager.method_5805()
                    || villager.method_37908() != world
                    || !villager.method_24515().method_19771(center, 64.0))
                continue;
            if (brain.ritualParticipationReason() == RitualParticipationPolicy.Reason.NONE) continue;
            brain.getEmotionState().trigger(Emotion.SADNESS, 0.4f);
            brain.getEmotionState().trigger(Emotion.TRUST, 0.2f);
        }
    }

    /**
     * Returns false for the Long.MIN_VALUE "never" marker and for events later than now. The
     * window is inclusive: 24000 ticks after the event still counts as recent.
     */
    static boolean eventIsRecent(long now, long eventTick, long window) {
        return window >= 0L && eventTick != Long.MIN_VALUE
                && now >= eventTick && now - eventTick <= window;
    }

    /**
     * A cooldown of zero or less is never active, and neither is one whose previous tick is later
     * than now.
     */
    static boolean cooldownActive(long now, long previous, long cooldown) {
        return cooldown > 0L && now >= previous && now - previous < cooldown;
    }

    // ============ RITUALS ============

    /**
     * Start a ritual at the village center, requiring the minimum congregation.
     */
    public boolean startRitual(Ritual ritual, class_3218 world) {
        // Anchors at VillageManager's single village center rather than a per-community center,
        // and needs three attendees.
        return startRitual(ritual, world, VillageManager.getInstance().getVillageCenter(), MIN_CONGREGATION);
    }

    private boolean startRitual(Ritual ritual, class_3218 world,
                                class_2338 anchor, int minimumAttendance) {
        if (ritual == null || world == null || !isSupportedDimension(world.method_27983()) || activeRitual != null)
            return false;
        // A requested attendance below one is raised to one.
        if (anchor == null
                || livingPopulationNear(world, anchor) < Math.max(1, minimumAttendance))
            return false;
        activeRitual = ritual;
        ritualSubject = null;
        ritualLocation = anchor;
        ritualDimension = world.method_27983();
        ritualTicks = 0;

        String message = switch (ritual) {
            case HARVEST_FESTIVAL -> "The harvest supper begins after a good yield.";
            case FUNERAL_RITES -> "The village gathers to remember the dead.";
            default -> "The village gathers.";
        };
        // ritualLocation was just set, so the message reaches players within 80 blocks of this
        // ritual's anchor.
        announceNearVillage(world, class_2561.method_43470(message)
            .method_27692(class_124.field_1065));
        // Funerals are announced but not written to the Chronicle.
        if (ritual != Ritual.FUNERAL_RITES) Chronicle.record(message);
        return true;
    }

    private void tickRitual(class_3218 world) {
        // A ritual whose dimension no longer matches the ticking world ends at once.
        if (ritualDimension == null || !ritualDimension.equals(world.method_27983())) {
            finishRitual();
            return;
        }
        // The counter goes up before the checks, so the first particle burst comes at tick 40.
        ritualTicks++;
        class_2338 center = ritualLocation;
        if (center == null) { finishRitual(); return; }

        if (ritualTicks % 40 == 0) {
            if (activeRitual == Ritual.FUNERAL_RITES) {
                PresentationBudget.emitParticle(world, center, class_2398.field_23114,
                        PresentationBudget.Priority.AMBIENT,
                        center.method_10263() + 0.5, center.method_10264() + 2, center.method_10260() + 0.5,
                        4, 0.8, 0.8, 0.8, 0.015);
            } else if (activeRitual == Ritual.HARVEST_FESTIVAL) {
                PresentationBudget.emitParticle(world, center, class_2398.field_11211,
                        PresentationBudget.Priority.AMBIENT,
                        center.method_10263() + 0.5, center.method_10264() + 2, center.method_10260() + 0.5,
                        4, 1.4, 0.8, 1.4, 0.0);
            }
        }

        // Nearby participants gain social and purpose satisfaction and drift toward trust.
        SmartVillagerManager svm = SmartVillagerManager.getInstance();
        // Participants must be within 15 blocks, closer than the 64 used for counting attendance,
        // and must not have reason NONE. These small gains repeat on each of the 301 ticks a full
        // ritual lasts.
        for (VillagerBrain brain : svm.getAllBrains()) {
            class_1646 v = brain.getVillager();
            if (v == null || !v.method_5805() || v.method_37908() != world
                    || !v.method_24515().method_19771(center, 15.0)) continue;
            if (brain.ritualParticipationReason() == RitualParticipationPolicy.Reason.NONE) continue;
            brain.getNeedSystem().satisfy(NeedType.SOCIAL, 0.005f);
            brain.getNeedSystem().satisfy(NeedType.PURPOSE, 0.003f);
            brain.getEmotionState().approachToward(Emotion.TRUST, 0.45f, 0.03f);
        }

        // The ritual closes when the counter reaches 301: a sound plays at the center, then the
        // state is cleared.
        if (ritualTicks > 300) {
            world.method_8396(null, center, class_3417.field_17265,
                class_3419.field_15245, 1.0f, 1.0f);
            finishRitual();
        }
    }

    /**
     * Clears only the active-ritual fields; harvest credit, the funeral cooldown and lastRitualDay
     * survive.
     */
    private void finishRitual() {
        activeRitual = null;
        ritualSubject = null;
        ritualLocation = null;
        ritualDimension = null;
        ritualTicks = 0;
    }

    private void announceNearVillage(class_3218 world, class_2561 message) {
        // If no ritual location is set, falls back to VillageManager's village center; with
        // neither, nobody is messaged.
        class_2338 center = ritualLocation != null
                ? ritualLocation : VillageManager.getInstance().getVillageCenter();
        for (class_3222 player : world.method_18456()) {
            if (center != null && player.method_24515().method_19771(center, 80.0)) {
                player.method_7353(message, false);
            }
        }
    }

    /**
     * Counts any living villager in the same world within 64 blocks, whatever its participation
     * reason.
     */
    private int livingPopulationNear(class_3218 world, class_2338 center) {
        if (world == null || center == null) return 0;
        int count = 0;
        for (VillagerBrain brain : SmartVillagerManager.getInstance().getAllBrains()) {
            if (brain.getVillager() != null && brain.getVillager().method_5805()
                    && brain.getVillager().method_37908() == world
                    && brain.getVillager().method_24515().method_19771(center, 64.0)) {
                count++;
            }
        }
        return count;
    }

    private static boolean sameCommunity(class_2338 a, class_2338 b) {
        // Two centers are the same community when they lie within 16 blocks of each other; null
        // never matches.
        return a != null && b != null && a.method_19771(b, 16.0);
    }

    // ============ QUERIES ============

    public boolean isRitualActive() { return activeRitual != null; }

    public boolean isRitualFor(UUID villagerId) {
        com.allerel.sapience.villager.brain.VillagerBrain brain =
                com.allerel.sapience.villager.brain.SmartVillagerManager.getInstance().getBrain(villagerId);
        class_1646 villager =
                brain == null ? null : brain.getVillager();
        // An unknown id or a brain without a villager gives false.
        return villager != null && isRitualFor(villagerId, villager.method_37908());
    }

    /**
     * Compares the villager's village center with the ritual location, not the villager's own
     * position.
     */
    public boolean isRitualFor(UUID villagerId, class_1937 world) {
        return activeRitual != null && world != null && ritualDimension != null
                && ritualDimension.equals(world.method_27983())
                && sameCommunity(ritualLocation,
                        com.allerel.sapience.villager.village.VillageManager.getInstance()
                                .getVillageCenter(villagerId));
    }

    public Ritual getActiveRitual() { return activeRitual; }
    public UUID getRitualSubject() { return ritualSubject; }
    public class_2338 getRitualLocation() { return ritualLocation; }
    public long getLastFuneralTick() { return lastFuneralTick; }
    public void setLastFuneralTick(long t) { this.lastFuneralTick = t; }
    /**
     * Returns the live map, so changes made by the caller alter ritual state.
     */
    public Map<Ritual, Long> getLastRitualDayMap() { return lastRitualDay; }

    public void restoreLastRitualDay(Map<Ritual, Long> restored) {
        lastRitualDay.clear();
        if (restored != null) lastRitualDay.putAll(restored);
    }

    /** Crops credited since the last festival (saturation-capped). */
    public int getHarvestsSinceFestival() { return harvestsSinceFestival; }

    /** Game tick of the last harvest credit signal. */
    public long getLastHarvestTick() { return lastHarvestTick; }

    public class_2338 getHarvestCommunityCenter() { return harvestCommunityCenter; }

    public void restoreHarvestState(int credits, long lastTick, class_2338 community) {
        // Credits are clamped into 0..MAX_HARVEST_CREDIT; the tick and community are used as
        // given.
        this.harvestsSinceFestival = Math.max(0, Math.min(MAX_HARVEST_CREDIT, credits));
        this.lastHarvestTick = lastTick;
        this.harvestCommunityCenter = community;
    }

    public void clear() {
        finishRitual();
        lastRitualDay.clear();
        lastFuneralTick = -100000L;
        harvestsSinceFestival = 0;
        lastHarvestTick = Long.MIN_VALUE;
        harvestCommunityCenter = null;
        // Resetting this lets the very next tick run even if its game time matches the last
        // processed one.
        lastProcessedWorldTick = Long.MIN_VALUE;
    }
}
