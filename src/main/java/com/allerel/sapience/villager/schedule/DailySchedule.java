package com.allerel.sapience.villager.schedule;

import com.allerel.sapience.villager.personality.Personality;

/**
 * Schedule manager that changes with entity personality and day time.
 */
public class DailySchedule {
    private final Personality personality;

    public enum Phase {
        MORNING_WAKE(0, 1000),
        MORNING_EAT(1000, 2000),
        WORK_MORNING(2000, 6000),
        MIDDAY_BREAK(6000, 7000),
        WORK_AFTERNOON(7000, 10000),
        EVENING_SOCIAL(10000, 12000),
        EVENING_EAT(12000, 12500),
        WIND_DOWN(12500, 13000),
        SLEEP(13000, 23500),
        EARLY_MORNING(23500, 24000);

        private final int startTick;
        private final int endTick;

        Phase(int start, int end) {
            this.startTick = start;
            this.endTick = end;
        }

        public int getStartTick() {
            return startTick;
        }

        public int getEndTick() {
            return endTick;
        }
    }

    private Phase currentPhase = Phase.MORNING_WAKE;

    // Personality-specific schedule adjustment
    private int wakeOffset; // Negative: conscientious (early), Positive: less conscientious (late)
    private int sleepOffset; // High extraversion goes to bed later
    /** Deterministic per-villager shift of the active-day phases. */
    private final int phaseJitter;

    public DailySchedule(Personality personality) {
        this(personality, 0);
    }

    public DailySchedule(Personality personality, int phaseSeed) {
        this.personality = personality;
        // Conscientious villagers wake earlier, less conscientious ones later
        this.wakeOffset = (int) ((1.0f - personality.getConscientiousness()) * 1000 - 500);

        // Extroverted villagers stay up late
        this.sleepOffset = (int) (personality.getExtraversion() * 500 - 250);
        // floorMod keeps negative seeds in 0..600, so the jitter stays within -300..+300.
        this.phaseJitter = Math.floorMod(phaseSeed, 601) - 300; // -300..+300 ticks
    }

    /**
     * Update current phase.
     */
    public void update(long worldTime) {
        // dayTime is 0..23999 only for non-negative world time, since % keeps the sign of
        // worldTime.
        int dayTime = (int) (worldTime % 24000);

        Phase newPhase = getPhaseForTime(dayTime);

        if (newPhase != currentPhase) {
            currentPhase = newPhase;
        }
    }

    private Phase getPhaseForTime(int dayTime) {
        // Apply personality offsets
        int adjustedWake = Math.max(0, Phase.MORNING_WAKE.startTick + wakeOffset);
        // The cap keeps bedtime from running past the start of EARLY_MORNING.
        int adjustedSleep = Math.min(Phase.EARLY_MORNING.startTick, Phase.SLEEP.startTick + sleepOffset);

        // Outside this villager's waking hours it sleeps
        if (dayTime >= adjustedSleep || dayTime < adjustedWake) {
            return Phase.SLEEP;
        }

        // The first 1000 ticks after waking
        if (dayTime < adjustedWake + 1000) {
            return Phase.MORNING_WAKE;
        }

        // Apply a stable per-villager jitter inside the active day.
        int shifted = dayTime - wakeOffset - phaseJitter;
        for (Phase phase : Phase.values()) {
            // The sleep phases are skipped because sleeping was already decided from the adjusted
            // times above.
            if (phase == Phase.SLEEP || phase == Phase.EARLY_MORNING) continue;
            if (shifted >= phase.startTick && shifted < phase.endTick) return phase;
        }
        // This covers shifted time past 13000 but still before this villager's own bedtime.
        return Phase.WIND_DOWN;
    }

    public Phase getCurrentPhase() {
        return currentPhase;
    }

    /**
     * Returns the phase this villager enters once its current phase ends.
     */
    public Phase getNextPhase(long worldTime) {
        int dayTime = (int)(worldTime % 24_000L);
        int rem = remainingTicksInPhase(worldTime);
        // The wrap keeps a lookahead past midnight inside 0..23999.
        return getPhaseForTime((dayTime + rem) % 24_000);
    }

    /** Ticks until this villager’s own jittered day actually changes phase. */
    public int remainingTicksInPhase(long worldTime) {
        int dayTime = (int)(worldTime % 24_000L);
        Phase here = getPhaseForTime(dayTime); int stride = 30;
        // A coarse 30-tick scan finds the step where the phase changes. A change that reverts
        // within one step is not seen.
        int t = stride; while (t < 24_000 && getPhaseForTime((dayTime + t) % 24_000) == here) t += stride;
        // The phase never changes within a full day.
        if (t >= 24_000) return 24_000;
        // This refines to the exact first tick of the new phase within the last step.
        for (int s = t - stride + 1; s <= t; s++) if (getPhaseForTime((dayTime + s) % 24_000) != here) return s;
        return t;
    }

    public boolean shouldSleep() {
        return currentPhase == Phase.SLEEP || currentPhase == Phase.EARLY_MORNING;
    }

    public boolean shouldEat() {
        return currentPhase == Phase.MORNING_EAT || currentPhase == Phase.EVENING_EAT;
    }

    public boolean shouldWork() {
        return currentPhase == Phase.WORK_MORNING || currentPhase == Phase.WORK_AFTERNOON;
    }

    public boolean shouldSocialize() {
        return currentPhase == Phase.EVENING_SOCIAL || currentPhase == Phase.MIDDAY_BREAK;
    }

    public boolean isFreeTime() {
        return currentPhase == Phase.MIDDAY_BREAK || currentPhase == Phase.WIND_DOWN
            || currentPhase == Phase.EVENING_SOCIAL;
    }

    /**
     * Returns an activity multiplier (from 0.0 to 1.0).
     */
    public float getActivityModifier() {
        // The switch covers every Phase, so adding a phase without a case here will not compile.
        return switch (currentPhase) {
            case MORNING_WAKE -> 0.6f;
            case MORNING_EAT, EVENING_EAT -> 0.4f;
            case WORK_MORNING, WORK_AFTERNOON -> 1.0f;
            case MIDDAY_BREAK -> 0.7f;
            case EVENING_SOCIAL -> 0.8f;
            case WIND_DOWN -> 0.5f;
            case SLEEP, EARLY_MORNING -> 0.1f;
        };
    }
}
