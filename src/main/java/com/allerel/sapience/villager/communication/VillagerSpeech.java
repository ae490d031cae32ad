/*
 * Composes villager lines, applies speech cooldowns, and shows the chosen line as a speech bubble,
 * with emotion particles and a voice sound. The ambient path, speak, rolls a chance, checks that a
 * player is near enough to listen, and builds a line. It tries prioritised rules, then emotion,
 * activity, need, skill, family and personality fallbacks. The say* methods voice lines passed in
 * by the caller or drawn from pools here, and the generate* methods only return text for callers
 * to voice. Each path that displays a line runs the same steps: freshness check, listener check,
 * bubble, particles, voice, markLine, then a cooldown. Per-villager state (RNG, cooldowns,
 * recent-line ring) round-trips through NBT, while RECENT_LINES is static and shared by every
 * instance.
 */
package com.allerel.sapience.villager.communication;

import com.allerel.sapience.config.SapienceConfig;
import com.allerel.sapience.villager.diagnostics.Diagnostics;
import com.allerel.sapience.villager.emotion.Emotion;
import com.allerel.sapience.villager.emotion.EmotionState;
import com.allerel.sapience.villager.family.FamilySystem;
import com.allerel.sapience.villager.goals.Goal;
import com.allerel.sapience.villager.math.DeterministicRandom;
import com.allerel.sapience.villager.needs.NeedSystem;
import com.allerel.sapience.villager.needs.NeedType;
import com.allerel.sapience.villager.personality.Personality;
import com.allerel.sapience.villager.psychology.PsychologySystem;
import com.allerel.sapience.villager.skills.SkillSystem;
import com.allerel.sapience.villager.skills.SkillType;
import com.allerel.sapience.villager.social.Relationship;
import com.allerel.sapience.villager.society.SocietySystem;
import com.allerel.sapience.villager.village.VillageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.class_1646;
import net.minecraft.class_1937;
import net.minecraft.class_2394;
import net.minecraft.class_2398;
import net.minecraft.class_2487;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_4050;

/**
 * Generates and displays dynamic villager speech based on emotions, relationships,
 * skills, family status, personality, and the villager's formed identity. Villagers speak
 * only when a player is near enough to hear.
 */
public class VillagerSpeech {

    // These cooldowns keep speech from flooding the speech bubbles.
    private static final int SPEECH_COOLDOWN_MIN = 80;

    /**
     * Ordinary lines set the idle cooldown to SPEECH_COOLDOWN_MIN plus
     * random.nextInt(SPEECH_COOLDOWN_MAX - SPEECH_COOLDOWN_MIN), so the random part is drawn with
     * a bound of 220.
     */
    private static final int SPEECH_COOLDOWN_MAX = 300; // 15 seconds
    /** Important lines use their own shorter cooldown. */
    private static final int IMPORTANT_COOLDOWN = 30;
    /**
     * Set after each successful conversation turn; only sayConversationLine checks it, so ordinary
     * and important lines ignore it.
     */
    private static final int CONVERSATION_COOLDOWN = 28;

    /**
     * Idle cooldown. It blocks speak and non-important say calls, and readyToSpeak reports on it.
     * Important, direct and conversation lines raise it to a floor rather than resetting it, so
     * they never shorten a longer wait.
     */
    private int cooldownTicks = 0;
    /**
     * Half of Long.MIN_VALUE (-2^62), so the first suppression always logs. The tick minus this stays
     * within long range for any tick below 2^62. Long.MIN_VALUE itself would wrap negative and
     * block that first log. It is saved in NBT, so the 200-tick throttle carries across reloads.
     */
    private long lastBabySuppressLog = -4611686018427387904L;
    /**
     * Checked in place of the idle cooldown when a line is important (see speechBlocked), so an
     * alert can still be voiced while the idle cooldown runs.
     */
    private int importantCooldownTicks = 0;
    /**
     * Counted down in tick like the other two; a nonzero value makes sayConversationLine log a
     * blocked delivery instead of speaking.
     */
    private int conversationCooldownTicks = 0;
    /**
     * Saved to NBT; readNbt uses it to seed the ring when a save carries no recent lines.
     */
    private String lastUtterance = "";
    /**
     * Size of this villager's own no-repeat memory; wasRecentlySaid scans at most this many
     * entries.
     */
    private static final int RECENT_SELF_CAP = 8;
    /**
     * Ring buffer of this villager's last lines, written at recentUtteranceCursor and read by
     * slot, not by age.
     */
    private final String[] recentUtterances = new String[RECENT_SELF_CAP];

    /**
     * Number of filled ring slots, from 0 up to RECENT_SELF_CAP; it stops growing once the ring is
     * full.
     */
    private int recentUtteranceCount;
    /**
     * Next slot markLine writes to. It wraps to 0 after slot 7, so the ninth line overwrites the
     * first.
     */
    private int recentUtteranceCursor;
    /**
     * Every line choice, emit roll, speech-chance roll and random cooldown draws from this
     * generator. Its state is saved, so a reloaded villager continues the same sequence.
     */
    private final DeterministicRandom random;

    // Lines recently spoken by any villager, keyed by text, with the tick they were said.
    private static final Map<String, Long> RECENT_LINES = new ConcurrentHashMap<>();
    private static final long ECHO_WINDOW = 300; // ticks => roughly fifteen seconds

    /**
     * Seeds the generator with 0L, so every instance built this way starts on the same sequence
     * until restoreRngState or readNbt replaces it.
     */
    public VillagerSpeech() {
        this(0L);
    }

    /**
     * A per-villager seed gives each speaker its own reproducible sequence of choices.
     */
    public VillagerSpeech(long seed) {
        this.random = new DeterministicRandom(seed);
    }

    /**
     * Exposes the generator state so a caller can store it outside writeNbt.
     */
    public long getRngState() { return random.getState(); }

    /**
     * Restores a state taken from getRngState, so the following draws repeat those of the saved
     * instance.
     */
    public void restoreRngState(long state) { random.setState(state); }

    /**
     * Serialises the RNG state, all three cooldowns, the last line, the suppression-log tick and
     * the recent-line ring into a fresh compound. readNbt reads back the same keys.
     */
    public class_2487 writeNbt() {
        class_2487 nbt = new class_2487();
        nbt.method_10544("rng", random.getState());
        nbt.method_10569("cooldown", cooldownTicks);
        nbt.method_10569("importantCooldown", importantCooldownTicks);
        nbt.method_10569("conversationCooldown", conversationCooldownTicks);
        nbt.method_10582("lastUtterance", lastUtterance);
        nbt.method_10544("lastBabySuppressLog", lastBabySuppressLog);
        nbt.method_10569("recentCount", recentUtteranceCount);
        nbt.method_10569("recentCursor", recentUtteranceCursor);
        // Ring entries are saved under their slot index ("recent0", "recent1"...) together with
        // the cursor, so reading them back restores the exact ring order. Null or blank slots are
        // not written.
        for (int i = 0; i < recentUtteranceCount; i++) {
            String line = recentUtterances[i];
            if (line != null && !line.isBlank()) nbt.method_10582("recent" + i, line);
        }
        return nbt;
    }

    /**
     * Restores what writeNbt saved. Cooldowns are clamped to at least zero, and the ring count and
     * cursor are forced into the ring's bounds, so bad or partial data cannot index outside the
     * array.
     */
    public void readNbt(class_2487 nbt) {
        // Without an "rng" key the generator keeps its current state, for example the constructor
        // seed.
        if (nbt.method_10545("rng")) random.setState(nbt.method_10537("rng"));
        // Negative stored cooldowns become 0, so tick never has to count up from below zero.
        cooldownTicks = Math.max(0, nbt.method_10550("cooldown"));
        importantCooldownTicks = Math.max(0, nbt.method_10550("importantCooldown"));
        conversationCooldownTicks = Math.max(0, nbt.method_10550("conversationCooldown"));
        lastUtterance = nbt.method_10558("lastUtterance");
        if (nbt.method_10545("lastBabySuppressLog")) {
            lastBabySuppressLog = nbt.method_10537("lastBabySuppressLog");
        }
        // Empties the ring first so entries from before the load cannot survive beyond the
        // restored count.
        Arrays.fill(recentUtterances, null);
        // Clamps the count to 0..8: a stored 12 gives 8, and -3 gives 0.
        recentUtteranceCount = Math.min(RECENT_SELF_CAP, Math.max(0, nbt.method_10550("recentCount")));
        // floorMod keeps the cursor in 0..7 even for odd input: -1 gives 7 and 9 gives 1.
        recentUtteranceCursor = Math.floorMod(nbt.method_10550("recentCursor"), RECENT_SELF_CAP);
        for (int i = 0; i < recentUtteranceCount; i++) {
            String line = nbt.method_10558("recent" + i);
            // A slot read back as blank is stored as null, which wasRecentlySaid never matches.
            recentUtterances[i] = line.isBlank() ? null : line;
        }
        // Saves without a recent-line ring still carry the last line; seed the ring with it.
        if (recentUtteranceCount == 0 && lastUtterance != null && !lastUtterance.isBlank()) {
            // The seeded ring holds one line, so the cursor moves to slot 1 and the next markLine
            // does not overwrite it.
            recentUtterances[0] = lastUtterance;
            recentUtteranceCount = 1;
            recentUtteranceCursor = 1;
        }
    }

    /**
     * Empties the shared echo map for every villager at once; the per-instance rings are left as
     * they are.
     */
    public static void clear() {
        RECENT_LINES.clear();
    }

    /** A line is fresh when this villager hasn't said it recently and no villager said it
     * within the echo window. */
    private boolean lineIsFresh(String text, long now) {
        // The cheap check of this speaker's own ring comes first; a line it said in its last eight
        // is refused however long ago that was.
        if (wasRecentlySaid(text)) return false;
        Long last = RECENT_LINES.get(text);
        // With ECHO_WINDOW 300: a line last heard at tick 800 is stale at tick 1000 (200 < 300)
        // and fresh again at tick 1100 (300 >= 300).
        return last == null || echoWindowElapsed(now, last, ECHO_WINDOW);
    }

    /**
     * Records a line that has been shown. It updates lastUtterance, the own ring and the shared
     * echo map, then trims the shared map back to 256 entries. Callers invoke it only after the
     * bubble was accepted, so a rejected line stays eligible.
     */
    private void markLine(String text, long now) {
        lastUtterance = text;
        // Writes at the cursor before advancing it, so the ring holds the eight most recent lines.
        recentUtterances[recentUtteranceCursor] = text;
        recentUtteranceCursor = (recentUtteranceCursor + 1) % RECENT_SELF_CAP;
        if (recentUtteranceCount < RECENT_SELF_CAP) recentUtteranceCount++;
        // A repeated line only moves its tick forward, so the map gains no duplicate key.
        RECENT_LINES.put(text, now);
        // Bound the shared map: drop expired entries first, then the oldest ones.
        if (RECENT_LINES.size() > 256) {
            // The cheap sweep of expired entries runs first; if it brings the size to 256 or
            // fewer, the loop below does nothing.
            RECENT_LINES.entrySet().removeIf(entry -> echoWindowElapsed(now, entry.getValue(), ECHO_WINDOW));
        }
        // Each pass scans the whole map for the lowest tick, breaking ties by text so the same
        // entry is dropped every time, and removes one entry until 256 remain.
        while (RECENT_LINES.size() > 256) {
            Map.Entry<String, Long> oldest = RECENT_LINES.entrySet().stream()
                    .min(Comparator.<Map.Entry<String, Long>, Long>comparing(Map.Entry::getValue)
                            .thenComparing(Map.Entry::getKey))
                    .orElse(null);
            if (oldest == null) break;
            // The two-argument remove deletes the entry only if it still maps to that tick, so a
            // concurrent update of the same line is kept.
            RECENT_LINES.remove(oldest.getKey(), oldest.getValue());
        }
    }

    /**
     * True when a line may be said again. A window of zero or less turns the echo check off, and a
     * now earlier than last (the clock went backwards) also counts as elapsed, so a stored tick
     * from a later time cannot block a line.
     */
    static boolean echoWindowElapsed(final long now, final long last, final long window) {
        return window <= 0L || now < last || now - last >= window;
    }

    /**
     * Linear scan of the filled ring slots; a null text is treated as never said.
     */
    private boolean wasRecentlySaid(final String text) {
        if (text == null) return false;
        for (int i = 0; i < recentUtteranceCount; i++) if (text.equals(recentUtterances[i])) return true;
        return false;
    }

    /**
     * Package-private hook so tests can check the own-line ring.
     */
    boolean recentlySaidForTest(final String text) { return wasRecentlySaid(text); }

    /**
     * Package-private hook so tests can record a line through the same path as real speech.
     */
    void rememberLineForTest(final String text, final long now) { markLine(text, now); }

    // Phrases for blended (compound) emotions.
    private static final Map<Emotion.CompoundEmotion, String[]> COMPOUND_PHRASES = new EnumMap<>(Emotion.CompoundEmotion.class);
    static {
        // Used by generateUtterance in half of the cases where a compound emotion is present and
        // no rule line won.
        COMPOUND_PHRASES.put(Emotion.CompoundEmotion.LOVE, new String[]{
                "I'm glad of the people I have.", "Feels good to belong somewhere.",
                "I'm fond of this place.", "There's a warmth in me today."});
        COMPOUND_PHRASES.put(Emotion.CompoundEmotion.SUBMISSION, new String[]{
                "I'd rather not make waves.", "I'll go along with it.", "Best not to push my luck."});
        COMPOUND_PHRASES.put(Emotion.CompoundEmotion.AWE, new String[]{
                "I've never seen the like.", "That stops me in my tracks.", "Hard to take it all in."});
        COMPOUND_PHRASES.put(Emotion.CompoundEmotion.DISAPPROVAL, new String[]{
                "That doesn't sit right with me.", "I can't approve of it.", "Something about this is wrong."});
        COMPOUND_PHRASES.put(Emotion.CompoundEmotion.REMORSE, new String[]{
                "I wish I could take it back.", "I should have known better.", "That's going to stay with me."});
        COMPOUND_PHRASES.put(Emotion.CompoundEmotion.CONTEMPT, new String[]{
                "I've little patience for any of it.", "Not worth my time.", "I expected better."});
        COMPOUND_PHRASES.put(Emotion.CompoundEmotion.AGGRESSIVENESS, new String[]{
                "I'm ready if it comes to a fight.", "Let them try me.", "I've had enough backing down."});
        COMPOUND_PHRASES.put(Emotion.CompoundEmotion.OPTIMISM, new String[]{
                "Tomorrow might be easier.", "I think we'll manage.", "There's still plenty to hope for."});
    }

    // Emotion → phrases
    private static final Map<Emotion, String[]> EMOTION_PHRASES = new EnumMap<>(Emotion.class);
    static {
        // Consulted when the dominant emotion's intensity is above 0.5, and then used with a 0.7
        // chance; this comes before activity lines.
        EMOTION_PHRASES.put(Emotion.JOY, new String[]{
                "I'm in good spirits today.", "Things feel lighter for once.", "Can't complain today.",
                "I'm glad to be here.", "This is one of the good days.", "I needed a day like this.",
                "Feels like things are coming together.", "I'm grateful for what I have."});
        EMOTION_PHRASES.put(Emotion.SADNESS, new String[]{
                "I miss the way things were.", "Some days are harder than others.", "I haven't much in me today.",
                "I could use some quiet.", "Everything feels heavy.", "I'm trying to keep going.",
                "It comes over me in waves.", "I remember easier days."});
        EMOTION_PHRASES.put(Emotion.FEAR, new String[]{
                "My nerves are on edge.", "I don't feel safe.", "I can't seem to settle.",
                "I feel uneasy.", "I can't shake this dread.", "I need to be careful.",
                "My heart won't slow down.", "I keep looking over my shoulder."});
        EMOTION_PHRASES.put(Emotion.ANGER, new String[]{
                "I've had enough.", "I'm in no mood for this.", "I'm wound tight.", "My patience is thin.",
                "I'm trying not to lose my temper.", "I need a minute before I say too much.", "I need some space.",
                "Enough for now."});
        EMOTION_PHRASES.put(Emotion.TRUST, new String[]{
                "I believe in us.", "We look after one another here.", "I have faith in this village.",
                "I feel safe among my own."});
        EMOTION_PHRASES.put(Emotion.SURPRISE, new String[]{
                "Oh.", "Well, I wasn't expecting that.", "That caught me off guard.",
                "I'm still taking that in.", "Didn't see that coming.", "Well, then."});
        EMOTION_PHRASES.put(Emotion.DISGUST, new String[]{
                "I feel sick to my stomach.", "I can't stomach much right now.", "I need some air.",
                "I've got a bad taste in my mouth.", "I want to be left alone.", "I need a minute."});
        EMOTION_PHRASES.put(Emotion.ANTICIPATION, new String[]{
                "I wonder what comes next.", "I'm ready to see how this turns out.",
                "Hard to sit still when I'm waiting.", "I have a good feeling about this.", "Something feels close.",
                "We'll know soon enough."});
    }

    // Goal type → phrases
    private static final Map<Goal.Type, String[]> ACTIVITY_PHRASES = new EnumMap<>(Goal.Type.class);
    static {
        // Keyed by goal type. CRAFT has no entry here, so sayIntent returns false for it and
        // isNarratable reports it as not narratable.
        ACTIVITY_PHRASES.put(Goal.Type.FARM, new String[]{
                "Back to the field.", "Let's see what needs tending.", "Good soil rewards patience.",
                "Field work is never quite finished.", "Steady hands, steady harvest.", "One row at a time."});
        ACTIVITY_PHRASES.put(Goal.Type.MINE, new String[]{
                "Back to the stone.", "Keep the shaft tidy.", "A good pick makes lighter work of it.",
                "Mind the ceiling.", "Slow work, but useful.", "Let's see what the rock gives us."});
        ACTIVITY_PHRASES.put(Goal.Type.CHOP_WOOD, new String[]{
                "We need timber.", "Good wood makes a sound home.", "Take the trunk cleanly.",
                "Mind the saplings.", "Back to the trees.", "Use what the village needs."});
        ACTIVITY_PHRASES.put(Goal.Type.BUILD, new String[]{
                "One block at a time.", "Measure twice.", "Keep the line straight.",
                "A sound foundation first.", "This should stand for years.", "Let's get a roof over them."});
        ACTIVITY_PHRASES.put(Goal.Type.FIGHT, new String[]{
                "Stay back!", "Not one step closer.", "I'm not letting you through.", "Come on, then.",
                "For the village!", "Focus."});
        ACTIVITY_PHRASES.put(Goal.Type.COURT, new String[]{
                "Should I say something?", "I hope they notice me.", "Maybe flowers would be too much.",
                "Just be yourself.", "Why am I suddenly so nervous?", "I don't want to rush this."});
        ACTIVITY_PHRASES.put(Goal.Type.EAT, new String[]{
                "Time to eat.", "My stomach's had enough waiting.", "Let's see what there is.",
                "Food first. Then the rest.", "I need a proper meal."});
        ACTIVITY_PHRASES.put(Goal.Type.SLEEP, new String[]{
                "I can barely keep my eyes open.", "Time to turn in.", "I've done enough for one day.",
                "I need the rest.", "Tomorrow can wait."});
        ACTIVITY_PHRASES.put(Goal.Type.EXPLORE, new String[]{
                "I wonder what's beyond there.", "Let's take the long way.", "There are still places I haven't seen.",
                "Might be something worth finding.", "New ground, new chances."});
        ACTIVITY_PHRASES.put(Goal.Type.SOCIALIZE, new String[]{
                "Time I found some company.", "It's been quiet too long.", "I could use a good chat.",
                "I wonder what the others are up to.", "A few words would do me good."});
        ACTIVITY_PHRASES.put(Goal.Type.TRADE, new String[]{
                "Let's see who needs what.", "A fair price for fair work.", "Off to make a trade.",
                "No sense making a bad bargain.", "Everyone needs something."});
        ACTIVITY_PHRASES.put(Goal.Type.GATHER_RESOURCES, new String[]{
                "We need more supplies.", "Every useful bit counts.", "Better to have a reserve.",
                "Let's gather what we're short of.", "A little at a time."});
        ACTIVITY_PHRASES.put(Goal.Type.FLEE_DANGER, new String[]{
                "Run!", "Get to safety!", "Help!", "Keep moving!", "Move! Don't stop!"});
        ACTIVITY_PHRASES.put(Goal.Type.MOURN, new String[]{
                "They were taken too soon.", "I won't forget them.", "Rest easy.",
                "The village feels emptier now.", "I wish there had been more time.", "I'll carry their memory."});
        ACTIVITY_PHRASES.put(Goal.Type.DEFEND_VILLAGE, new String[]{
                "To arms!", "Guard the way in.", "Stay alert.", "Watch the edge of the village.", "Hold here."});
    }

    /** Counts every cooldown down by one tick. */
    public void tick() {
        // Each counter stops at zero, so a long idle period cannot drive them negative.
        if (cooldownTicks > 0) cooldownTicks--;
        if (importantCooldownTicks > 0) importantCooldownTicks--;
        if (conversationCooldownTicks > 0) conversationCooldownTicks--;
    }

    /**
     * Reports only the idle cooldown; an important line may still be voiced while this is false.
     */
    public boolean readyToSpeak() {
        return cooldownTicks <= 0;
    }

    /** True while the matching cooldown (important or idle) is still running. */
    static boolean speechBlocked(final boolean important, final int idleCooldown,
                                 final int importantCooldown) {
        // Example: with important=true, importantCooldown 0 and idleCooldown 120, the line is not
        // blocked; with important=false and the same values, it is.
        return important ? importantCooldown > 0 : idleCooldown > 0;
    }

    /** Whether there are activity phrases for a goal type. */
    public static boolean isNarratable(final Goal.Type type) {
        // Lets a caller ask before calling sayIntent, which returns false for a type missing from
        // ACTIVITY_PHRASES.
        return ACTIVITY_PHRASES.containsKey(type);
    }

    /**
     * Says an ordinary (not important) line.
     */
    public boolean say(class_1646 villager, String text, EmotionState emotions) {
        // Idle cooldown and SOCIAL bubble priority; on success the idle cooldown gets a new random
        // value.
        return say(villager, text, emotions, false);
    }

    /**
     * @param important true to use the shorter important cooldown and drama priority instead of
     *                  the idle cooldown.
     */
    public boolean say(class_1646 villager, String text, EmotionState emotions, boolean important) {
        // Shown as a regular bubble even when important; only saySceneBeat asks for the solemn
        // scene display.
        return sayInternal(villager, text, emotions, important, false);
    }

    /** A greeting uses the important cooldown but only social priority. */
    public boolean sayGreeting(class_1646 villager, String text, EmotionState emotions) {
        // A greeting passes important=true only for the shorter cooldown; it keeps SOCIAL priority
        // so it does not compete with DRAMA lines for a bubble.
        return sayInternal(villager, text, emotions, true, false, false, SpeechBubbles.Priority.SOCIAL);
    }

    /** An important line shown as a solemn scene beat. */
    public boolean saySceneBeat(class_1646 villager, String text, EmotionState emotions) {
        // Important and explicitly solemn, so broadcastSpeech uses showSceneBeat, and the DRAMA
        // priority feeds particles and voice.
        return sayInternal(villager, text, emotions, true, true);
    }

    /** A direct reply that ignores the speech cooldowns. */
    public boolean sayDirectReply(class_1646 villager, String line, EmotionState emotions) {
        // Passes childSafe=false, so a child villager gets false here; sayChildPester is the
        // child-safe route.
        return sayImmediateDirectReply(villager, line, emotions, false);
    }

    /** A turn in a conversation, gated only by the conversation cooldown. */
    public boolean sayConversationLine(class_1646 villager, UUID partner,
                                       String text, EmotionState emotions) {
        // Every refusal below goes through conversationDeliveryBlocked, which logs the reason and
        // returns false, so the caller sees why a turn was dropped.
        if (conversationCooldownTicks > 0) {
            return conversationDeliveryBlocked(villager, partner,
                    "speaker cooldown=" + conversationCooldownTicks);
        }
        // A null or blank line is refused here rather than in broadcastSpeech, which reads
        // text.length().
        if (text == null || text.isBlank()) {
            return conversationDeliveryBlocked(villager, partner, "empty authored line");
        } else if (villager.method_6109()) {
            return conversationDeliveryBlocked(villager, partner,
                    "speaker is a child");
        } else if (villager.method_37908() instanceof class_3218 world
                && villager.method_18376() != class_4050.field_18078) {
            // The world time from method_8510 serves as "now" for both the freshness check and
            // markLine.
            final long now = world.method_8510();
            // A line this speaker said among its last eight, or that any villager said within the
            // echo window, is refused even inside a conversation.
            if (!lineIsFresh(text, now)) return conversationDeliveryBlocked(villager, partner, "line freshness guard");
            else if (!hasNearbyListener(world, villager)) {
                return conversationDeliveryBlocked(villager, partner,
                        "no player within speech radius");
            } else if (!broadcastSpeech(world, villager, text, SpeechBubbles.Priority.CONVERSATION, false)) {
                return conversationDeliveryBlocked(villager, partner,
                        "bubble priority or crowd policy rejected display");
            } else {
                // Answering clears the partner's conversation bubble.
                SpeechBubbles.dismissConversation(partner);
                // The partner's bubble is dismissed only after this turn's bubble was accepted, so
                // a rejected reply leaves the partner's line on screen.
                showEmotionParticles(world, villager, emotions,
                        SpeechBubbles.Priority.CONVERSATION);
                playVoice(world, villager, emotions, SpeechBubbles.Priority.CONVERSATION);
                markLine(text, now);
                // Only the conversation and idle cooldowns change: the idle cooldown is raised to
                // at least 140 ticks so the speaker does not drop ambient lines straight after the
                // exchange, and the important cooldown is left alone.
                conversationCooldownTicks = CONVERSATION_COOLDOWN;
                cooldownTicks = Math.max(cooldownTicks, 140);
                return true;
            }
        }
        // Reached when the world is not a class_3218 or the villager is asleep. The asleep test is
        // repeated to choose which of the two reasons to log.
        final String reason = villager.method_18376() == class_4050.field_18078
                ? "speaker is asleep"
                : "no server world";
        return conversationDeliveryBlocked(villager, partner, reason);
    }

    private boolean conversationDeliveryBlocked(final class_1646 villager,
                                                final UUID partner, final String reason) {
        // Diagnostics event carrying the partner and reason; the method returns false so callers
        // can return its result directly.
        Diagnostics.get().event("CONVERSATION_DELIVERY_BLOCKED", villager,
                "partner=" + partner + " reason=" + reason);
        return false;
    }

    /** Whether any player is within speech radius. */
    public boolean canBeOverheard(class_1646 villager) {
        // False outside a class_3218 world, so callers never get a listener check there.
        return villager.method_37908() instanceof class_3218 world
                && hasNearbyListener(world, villager);
    }

    /** Only important lines explicitly marked solemn are shown as scene beats. */
    static boolean shouldHushScene(boolean important, boolean explicitSolemnScene) {
        return important && explicitSolemnScene;
    }

    /**
     * Ordinary adult line: childSafe false, with priority from the important flag.
     */
    private boolean sayInternal(class_1646 villager, String text, EmotionState emotions,
                                boolean important, boolean explicitSolemnScene) {
        return sayInternal(villager, text, emotions, important, explicitSolemnScene, false);
    }

    /**
     * Maps important to DRAMA and anything else to SOCIAL before the full overload runs.
     */
    private boolean sayInternal(class_1646 villager, String text, EmotionState emotions,
                                boolean important, boolean explicitSolemnScene,
                                boolean childSafe) {
        return sayInternal(villager, text, emotions, important, explicitSolemnScene,
                childSafe, important ? SpeechBubbles.Priority.DRAMA : SpeechBubbles.Priority.SOCIAL);
    }

    /**
     * Shared path for every say variant. The order matters: cooldowns, empty text, the child and
     * asleep guards, then freshness, the listener check and the bubble. Only after the bubble is
     * shown do particles, voice, markLine and the cooldown update run, so any earlier refusal
     * leaves the state untouched.
     */
    private boolean sayInternal(class_1646 villager, String text, EmotionState emotions,
                                boolean important, boolean explicitSolemnScene,
                                boolean childSafe, SpeechBubbles.Priority priority) {
        // The cooldown is tested before the text, so a blocked call with empty text also returns
        // false without side effects.
        if (speechBlocked(important, cooldownTicks, importantCooldownTicks)) return false;
        // An empty string is refused here; COLD_DEATH's blank entry relies on this to stay silent.
        if (text == null || text.isEmpty()) return false;
        if (villager.method_6109() && !childSafe) {
            // Children don't voice adult lines; the suppression is logged at most once every 200 ticks.
            final long now = villager.method_37908() != null
                    ? villager.method_37908().method_8510() : 0L;
            if (now - lastBabySuppressLog > 200L) {
                lastBabySuppressLog = now;
                Diagnostics.get().event("BABY_SPEECH_SUPPRESSED", villager,
                        "child did not voice an adult line at " + villager.method_24515().method_23854());
            }
            return false;
        }

        // Outside a class_3218 world nothing is shown, and the method falls through to the final
        // false.
        if (villager.method_37908() instanceof class_3218 serverWorld) {
            // The asleep state is checked after the child guard, so a sleeping child that is given
            // an adult line still logs the suppression.
            if (villager.method_18376() == class_4050.field_18078) return false;
            final long now = serverWorld.method_8510();
            // Freshness is checked before the listener scan, because the ring check and map lookup
            // cost less than iterating players.
            if (!lineIsFresh(text, now)) return false;

            // Only speak if there's a player nearby to hear
            if (!hasNearbyListener(serverWorld, villager)) return false;

            // Show the line as a speech bubble above the villager
            final boolean shown = broadcastSpeech(serverWorld, villager, text, priority,
                    shouldHushScene(important, explicitSolemnScene));
            // On rejection no line is marked and no cooldown is set, so the caller may retry on
            // the next tick.
            if (!shown) return false;

            // Spawn particles based on emotion
            showEmotionParticles(serverWorld, villager, emotions, priority);
            playVoice(serverWorld, villager, emotions, priority);

            // Marked only after display, so a line counts as said only if a player could have seen
            // it.
            markLine(text, now);
            if (important) {
                // An important line starts the important cooldown and lifts the idle cooldown to
                // at least SPEECH_COOLDOWN_MIN. An idle cooldown already above 80 is kept.
                importantCooldownTicks = IMPORTANT_COOLDOWN;
                cooldownTicks = Math.max(cooldownTicks, SPEECH_COOLDOWN_MIN);
            } else {
                // An ordinary line replaces the idle cooldown with a fresh random value, even if
                // the cooldown was higher.
                cooldownTicks = SPEECH_COOLDOWN_MIN + random.nextInt(SPEECH_COOLDOWN_MAX - SPEECH_COOLDOWN_MIN);
            }
            return true;
        }
        return false;
    }

    /** A child's greeting to a player; children may say these. */
    public boolean sayChildGreeting(final class_1646 villager, final String playerName,
                                    final boolean familiar, final EmotionState emotions,
                                    final boolean atNight) {
        // The child-safe path: important cooldown, SOCIAL priority and childSafe=true, so the
        // child guard in sayInternal lets it through.
        String line = generateChildGreeting(playerName, familiar, atNight);
        return sayInternal(villager, line, emotions, true, false, true, SpeechBubbles.Priority.SOCIAL);
    }

    /**
     * Package-private so tests can check the text without a world.
     */
    String generateChildGreeting(final String playerName, final boolean familiar,
                                  final boolean atNight) {
        final String name = safeName(playerName);
        // The name is used only when the player is familiar and the trimmed name is not blank;
        // otherwise the shared child pools apply.
        if (familiar && name != null) {
            return atNight
                    ? pick(name + "? What are you doing up?", "Oh, hi, " + name + ". It's late!")
                    : pick("Oh, hi, " + name + "!",
                           name + "! Come see what I'm doing.",
                           "You're back, " + name + "!");
        }
        // At night greet draws from the day and night child greetings together.
        return greet(CHILD_GREETINGS, CHILD_GREETINGS_NIGHT, atNight);
    }

    /**
     * Short replies to repeated pokes, keyed on count: 2 or less gives the mildest set, 3 the
     * middle set, 4 and above the firmest. A blank name turns "Name?" into "Yes?".
     */
    public boolean sayChildPester(final class_1646 villager, final String playerName,
                                  final long count, final EmotionState emotions) {
        final String name = safeName(playerName);
        final String line = count <= 2L
                ? pick("Yeah?", "Hm?", name != null ? name + "?" : "Yes?")
                : count == 3L
                        ? pick("I'm listening.", "What is it?", "You still need me?")
                        : pick("Hey, give me a second.", "Stop poking me.",
                                "Give me a little room, alright?");
        // Goes through the direct-reply path with childSafe=true, so it ignores the cooldowns but
        // still needs a fresh line and a nearby player.
        return sayImmediateDirectReply(villager, line, emotions, true);
    }

    /**
     * Skips the cooldown checks entirely, yet sets the important cooldown and lifts the idle one
     * on success, so the ambient lines that follow are still held back. It always uses DRAMA
     * priority.
     */
    private boolean sayImmediateDirectReply(final class_1646 villager, final String text,
                                            final EmotionState emotions, final boolean childSafe) {
        // The asleep test sits with the text check here, before the world type is known.
        if (text == null || text.isBlank()
                || villager.method_18376() == class_4050.field_18078) return false;
        if (villager.method_6109() && !childSafe) return false;
        if (!(villager.method_37908() instanceof class_3218 world)) return false;
        final long now = world.method_8510();
        // Freshness still applies, so pestering with the same reply twice in a row is refused
        // until another line is picked.
        if (!lineIsFresh(text, now) || !hasNearbyListener(world, villager)) return false;
        if (!broadcastSpeech(world, villager, text, SpeechBubbles.Priority.DRAMA, false)) return false;
        showEmotionParticles(world, villager, emotions, SpeechBubbles.Priority.DRAMA);
        playVoice(world, villager, emotions, SpeechBubbles.Priority.DRAMA);
        markLine(text, now);
        // Mirrors the important branch of sayInternal so both paths leave the same cooldown state.
        importantCooldownTicks = IMPORTANT_COOLDOWN;
        cooldownTicks = Math.max(cooldownTicks, SPEECH_COOLDOWN_MIN);
        return true;
    }

    /**
     * Picks one activity phrase at random and says it as an ordinary line; the idle cooldown and
     * freshness rules apply as usual.
     */
    public boolean sayIntent(class_1646 villager, Goal.Type goalType, EmotionState emotions) {
        String[] phrases = ACTIVITY_PHRASES.get(goalType);
        // A goal type without phrases returns false before any random draw.
        if (phrases == null || phrases.length == 0) return false;
        return say(villager, phrases[random.nextInt(phrases.length)], emotions);
    }

    /** Grieving villagers answer a death with mourning lines, the others with cold ones. */
    public boolean sayDeathReaction(class_1646 villager, boolean grieving, EmotionState emotions) {
        // Grieving speakers draw from the MOURN activity phrases and others from COLD_DEATH. Both
        // pools go out as solemn scene beats.
        String[] pool = grieving ? ACTIVITY_PHRASES.get(Goal.Type.MOURN) : COLD_DEATH;
        // Drawing COLD_DEATH's blank entry makes saySceneBeat return false at the empty-text
        // check, with no cooldown set.
        if (pool == null || pool.length == 0) return false;
        return saySceneBeat(villager,
                pool[random.nextInt(pool.length)], emotions);
    }

    // Lines after a rejection: heartbroken, or bitter.
    private static final String[] HEARTBREAK = {
            "I thought they cared for me...",
            "So that's how it is, then.",
            "I need a moment.",
            "I had hoped for more than this.",
            "Maybe I was a fool to dream.",
            "My heart's heavier than it was this morning."};
    /**
     * Used by sayRejection when bitter is true; HEARTBREAK is used otherwise.
     */
    private static final String[] BITTER_REJECTION = {
            "Their loss, not mine.", "Fine. I never needed them anyway.",
            "I'm better off without them.", "Let them find someone else, then.",
            "I won't waste another thought on them."};

    /** Opening lines when meeting someone. A warm speaker who isn't reserved may use the
     * listener's name instead. */
    private static final String[] MEET_WARM = {
            "Good to see you.", "There you are.", "Just who I was hoping to see."};
    /**
     * Also the fallback pool for a warm speaker when no name is available or the speaker's voice
     * is RESERVED.
     */
    private static final String[] MEET_NEUTRAL = {
            "Hello.", "Oh, hello there.", "Mind if I join you?"};

    /**
     * A warm meeting uses the listener's name unless the speaker's voice style is RESERVED. A null
     * personality maps to PLAIN, so it can still use the name.
     */
    public boolean sayMeetGreeting(class_1646 villager, String listenerName, boolean warm,
                                   Personality personality, boolean atNight,
                                   EmotionState emotions) {
        String[] pool = warm ? MEET_WARM : MEET_NEUTRAL;
        String name = safeName(listenerName);
        final String line;
        if (warm && name != null && voiceStyle(personality) != VoiceStyle.RESERVED) {
            line = atNight
                    ? pick("There you are, " + name + ". Still awake?",
                            "Hey, " + name + ". Got a minute?")
                    : pick("Hey, " + name + ".", name + ", come sit with me.",
                            "I was hoping I'd see you, " + name + ".");
        } else {
            // Only this branch draws from the fixed pool; the named branch draws through pick.
            line = pool[random.nextInt(pool.length)];
        }
        return say(villager, line, emotions);
    }

    /** Paired conversation prompts and replies; a reply shares its prompt's index. */
    private static final String[] CHAT_PROMPTS = {
            "How've you been?", "Mind if I stay a minute?", "How's the day treating you?",
            "Anything on your mind?", "You keeping well?", "Got a moment?"};
    /**
     * Each reply answers the prompt at the same index, so all six pairs of arrays must keep
     * matching lengths and order.
     */
    private static final String[] CHAT_REPLIES = {
            "Getting by. You?", "Not at all.", "Well enough so far.",
            "A few things. Nothing urgent.", "As well as I can.", "Of course."};
    /**
     * Warm pairs, chosen when warm is true during the day.
     */
    private static final String[] CHAT_WARM_PROMPTS = {
            "How are you, really?", "I've missed our talks.", "You doing alright?",
            "Stay a while?", "Tell me how you've been.", "Got a minute for me?"};
    private static final String[] CHAT_WARM_REPLIES = {
            "Better now you're here.", "So have I.", "I am. Thanks for asking.",
            "I was hoping you would.", "It's a long story. Sit with me.", "Always."};
    /**
     * Night pairs take precedence over warm ones, so a warm speaker at night uses these.
     */
    private static final String[] CHAT_NIGHT_PROMPTS = {
            "You turning in soon?", "Long day?", "Mind keeping me company a moment?",
            "You alright out here?", "Should we head in?", "Still awake?"};
    private static final String[] CHAT_NIGHT_REPLIES = {
            "Soon. I wanted a quiet minute first.", "Long enough. How about yours?",
            "Of course.", "I am. Just thinking.", "In a minute.", "For a little while."};

    /** A warm speaker may open every other prompt with the listener's name. */
    public boolean sayConversationTurn(class_1646 villager, String listenerName, boolean warm,
                                       boolean atNight, Personality personality, int topic,
                                       boolean reply, EmotionState emotions) {
        return say(villager, generateConversationTurn(listenerName, warm, atNight, personality,
                topic, reply), emotions);
    }

    /**
     * Package-private so tests can trace a turn without a world. The topic index picks the prompt
     * or its matching reply.
     */
    String generateConversationTurn(final String listenerName, final boolean warm,
                                    final boolean atNight, final Personality personality,
                                    final int topic, final boolean reply) {
        // Night wins over warm: atNight with warm=true still gives the night pools.
        String[] prompts = atNight ? CHAT_NIGHT_PROMPTS : warm ? CHAT_WARM_PROMPTS : CHAT_PROMPTS;
        String[] replies = atNight ? CHAT_NIGHT_REPLIES : warm ? CHAT_WARM_REPLIES : CHAT_REPLIES;
        // floorMod keeps any topic in range: 7 gives 1, and -2 gives 4. The replies array shares
        // the index because every pool has six entries.
        final int i = Math.floorMod(topic, prompts.length);
        String line = reply ? replies[i] : prompts[i];
        final String name = safeName(listenerName);
        // The name prefix needs a prompt (not a reply), a known name, a WARM voice style and an
        // even index. For topic -2 (index 4) with warm daytime pools and name "Rowan" this gives
        // "Rowan, tell me how you've been.".
        if (!reply && name != null && voiceStyle(personality) == VoiceStyle.WARM && (i & 1) == 0) {
            line = name + ", " + Character.toLowerCase(line.charAt(0)) + line.substring(1);
        }
        return line;
    }

    /** Called out on spotting a threat; uses the important cooldown. */
    private static final String[] THREAT_ALERT = {
            "Threat!", "There, look!", "Stay sharp. Trouble.", "We're not alone.", "Something's coming.", "On your guard!"};

    /**
     * Said as important: it uses the important cooldown and DRAMA priority, so it can break
     * through an idle cooldown.
     */
    public boolean sayThreatNoticed(class_1646 villager, EmotionState emotions) {
        return say(villager, THREAT_ALERT[random.nextInt(THREAT_ALERT.length)], emotions, true);
    }

    /**
     * Ordinary line from the bitter or heartbroken pool.
     */
    public boolean sayRejection(class_1646 villager, boolean bitter, EmotionState emotions) {
        String[] pool = bitter ? BITTER_REJECTION : HEARTBREAK;
        return say(villager, pool[random.nextInt(pool.length)], emotions);
    }

    // Child lines: any time, when hungry, and at night.
    private static final String[] CHILD_ANYTIME = {
            "I'm bored.", "What's that?", "Why do bees hum?", "Do fish ever get thirsty?",
            "When I grow up, I'll be useful too.", "Mud squishes between your toes.",
            "How long until I'm grown?"};
    /**
     * Added to the child draw only when hunger urgency is above 0.35.
     */
    private static final String[] CHILD_HUNGRY = {
            "I'm hungry...", "Is it dinnertime?", "My tummy's growling."};
    /**
     * Added to the child draw only at night.
     */
    private static final String[] CHILD_NIGHT = {
            "I don't wanna sleep yet.", "Five more minutes?", "I'm not even tired."};

    /** Everything the speech rules may look at for one villager. */
    static final class SpeechQuery {
        /**
         * Fields left unset keep the Java defaults (null, 0 or false). A query built with no
         * psychology, for example, has pride 0, so the pride-gated identity rules cannot match.
         */
        Emotion dominant;
        float dominantIntensity;
        Goal.Type goalType;
        boolean engaged;
        NeedType urgentNeed;
        float urgentUrgency01;
        SkillType bestSkill;
        float bestSkillLevel;
        FamilySystem.MarriageState marriage;
        boolean hasChildren;
        float neuroticism;
        String masterTitle;
        String socialClassTitle;
        String ideologyMotto;
        /** The speaker's village role, if any. */
        VillageManager.VillageRole role;
        PsychologySystem.GriefStage griefStage;
        /** The dead villager this one still thinks of; null when there is none. */
        String deadName;
        /**
         * Filled from PsychologySystem only when one is given to buildQuery.
         */
        float loneliness;
        float stress;
        float morale;
        float pride;
        float paranoia;
        /** World conditions around the speaker. */
        boolean isDay;
        boolean raining;
        boolean thundering;
        boolean exposedToSky;
        String biomePath;
        long voiceSeed;
    }

    /**
     * One rule: evaluateRules tests it in order of specificity, draws one of its lines, fills the
     * slots, then emits with probability emitChance.
     */
    private record SpeechRule(int specificity, float emitChance,
                              Predicate<SpeechQuery> when, String[] lines) { }

    /**
     * Turns a query into the text for one %token%; returning null makes fill drop the whole
     * template.
     */
    private interface Slot {
        String resolve(SpeechQuery query);
    }

    /**
     * Only these six goal types have a noun. A template with %goal% fails to fill for any other
     * goal, such as FIGHT, or when there is no goal.
     */
    private static final Map<Goal.Type, String> GOAL_NOUN = new EnumMap<>(Goal.Type.class);
    static {
        GOAL_NOUN.put(Goal.Type.BUILD, "building");
        GOAL_NOUN.put(Goal.Type.FARM, "field work");
        GOAL_NOUN.put(Goal.Type.MINE, "mining");
        GOAL_NOUN.put(Goal.Type.CHOP_WOOD, "woodcutting");
        GOAL_NOUN.put(Goal.Type.GATHER_RESOURCES, "gathering");
        GOAL_NOUN.put(Goal.Type.CRAFT, "crafting");
    }

    /**
     * WARRIOR is worded as "guard". The identity role rule also requires the role to be in this
     * map.
     */
    private static final Map<VillageManager.VillageRole, String> ROLE_NOUN
            = new EnumMap<>(VillageManager.VillageRole.class);
    static {
        ROLE_NOUN.put(VillageManager.VillageRole.FARMER, "farmer");
        ROLE_NOUN.put(VillageManager.VillageRole.MINER, "miner");
        ROLE_NOUN.put(VillageManager.VillageRole.WOODCUTTER, "woodcutter");
        ROLE_NOUN.put(VillageManager.VillageRole.BUILDER, "builder");
        ROLE_NOUN.put(VillageManager.VillageRole.WARRIOR, "guard");
        ROLE_NOUN.put(VillageManager.VillageRole.TRADER, "trader");
        ROLE_NOUN.put(VillageManager.VillageRole.LEADER, "leader");
    }

    // Placeholder values for %name% tokens in rule templates.
    private static final Map<String, Slot> SLOTS = Map.ofEntries(
            Map.entry("goal", query -> query.goalType != null ? GOAL_NOUN.get(query.goalType) : null),
            Map.entry("skill", query -> query.bestSkill != null ? query.bestSkill.getDisplayName() : null),
            Map.entry("crafter", query -> query.bestSkill != null
                    ? query.bestSkill.getAgentNoun().toLowerCase(Locale.ROOT) : null),
            Map.entry("tier", query -> query.bestSkillLevel > 0.0f
                    ? query.bestSkillLevel > 0.8f ? "master"
                    : query.bestSkillLevel > 0.6f ? "expert" : "skilled" : null),
            Map.entry("title", query -> query.masterTitle != null && !query.masterTitle.isBlank()
                    ? query.masterTitle : null),
            Map.entry("class", query -> query.socialClassTitle != null && !query.socialClassTitle.isBlank()
                    ? query.socialClassTitle.toLowerCase(Locale.ROOT) : null),
            Map.entry("motto", query -> query.ideologyMotto != null && !query.ideologyMotto.isBlank()
                    ? query.ideologyMotto : null),
            Map.entry("role", query -> query.role != null ? ROLE_NOUN.get(query.role) : null),
            Map.entry("deadName", query -> query.deadName != null && !query.deadName.isBlank()
                    ? query.deadName : null));

    /** Rules about need, work and mood; a higher specificity is tried first. */
    private static final SpeechRule[] CORE_RULES = {
            new SpeechRule(100, 0.7f,
                    query -> query.urgentNeed == NeedType.HUNGER && query.urgentUrgency01 > 0.85f && query.engaged,
                    new String[]{"I can't keep working, I have to eat.", "I need to stop and eat."}),
            new SpeechRule(99, 0.7f,
                    query -> query.urgentNeed == NeedType.HUNGER && query.urgentUrgency01 > 0.85f,
                    new String[]{"I need to eat now.", "I need to find food, and soon."}),
            new SpeechRule(90, 0.6f,
                    query -> query.goalType == Goal.Type.BUILD && query.engaged
                            && query.dominant == Emotion.JOY && query.dominantIntensity > 0.5f,
                    new String[]{"There's real satisfaction in this %goal%.", "This %goal% is good, honest work."}),
            new SpeechRule(80, 0.6f,
                    query -> query.engaged && query.bestSkillLevel > 0.8f
                            && goalMatchesSkill(query.goalType, query.bestSkill),
                    new String[]{
                            "A %tier% %crafter% knows where to start.",
                            "Practice makes this work feel familiar.",
                            "I know this work well."}),
            new SpeechRule(70, 0.6f,
                    query -> query.engaged && query.urgentNeed == NeedType.SOCIAL && query.urgentUrgency01 > 0.4f,
                    new String[]{"Working alone again... wish someone would stop by.", "Quiet work. I miss the company."}),
            new SpeechRule(60, 0.5f,
                    query -> query.marriage == FamilySystem.MarriageState.MARRIED && !query.hasChildren
                            && query.dominant == Emotion.JOY,
                    new String[]{"This %goal% feels lighter when I have someone to go home to."}),
            new SpeechRule(50, 0.5f,
                    query -> !query.engaged && query.neuroticism > 0.7f && query.dominant == Emotion.FEAR,
                    new String[]{"I should be doing something... why can't I settle?", "My thoughts won't sit still today."})
    };

    /** Lines about a dead villager, by grief stage. */
    private static final SpeechRule[] MEMORY_RULES = {
            new SpeechRule(78, 0.6f, query -> query.deadName != null
                    && (query.griefStage == PsychologySystem.GriefStage.DENIAL
                        || query.griefStage == PsychologySystem.GriefStage.BARGAINING),
                    new String[]{"I keep expecting %deadName% to walk in.",
                            "It still doesn't feel real that %deadName% is gone."}),
            new SpeechRule(77, 0.6f, query -> query.deadName != null
                    && query.griefStage == PsychologySystem.GriefStage.DEPRESSION,
                    new String[]{"The quiet without %deadName% is the hardest part.",
                            "I miss %deadName% more than I can say."}),
            new SpeechRule(76, 0.5f, query -> query.deadName != null
                    && query.griefStage == PsychologySystem.GriefStage.ACCEPTANCE,
                    new String[]{"I think of %deadName% kindly these days.",
                            "A day like this brings %deadName% to mind."}),
            new SpeechRule(75, 0.4f, query -> query.deadName != null,
                    new String[]{"I still catch myself looking for %deadName%.",
                            "Funny, the small things that bring %deadName% to mind."})
    };

    /**
     * Rules drawn from the speaker's title, role, class, ideology, paranoia and contentment; most
     * of them require some pride, an idle speaker or low stress.
     */
    private static final SpeechRule[] IDENTITY_RULES = {
            new SpeechRule(56, 0.35f,
                    query -> query.masterTitle != null && !query.masterTitle.isBlank()
                            && query.pride > 0.45f,
                    new String[]{"I worked hard for the name %title%.", "They call me %title% now. I earned that."}),
            new SpeechRule(52, 0.45f,
                    query -> query.role != null && query.pride > 0.5f
                            && ROLE_NOUN.containsKey(query.role),
                    new String[]{"I'm proud to serve as this village's %role%.", "This place needs a good %role%."}),
            new SpeechRule(48, 0.4f,
                    query -> query.socialClassTitle != null && !query.socialClassTitle.isBlank()
                            && query.pride > 0.4f,
                    new String[]{"They know me here as a %class%.", "I've earned my standing as a %class%."}),
            new SpeechRule(44, 0.35f,
                    query -> query.ideologyMotto != null && !query.engaged && query.stress < 0.5f,
                    new String[]{"%motto%", "I still believe this: %motto%"}),
            new SpeechRule(42, 0.4f,
                    query -> query.paranoia > 0.6f && !query.engaged,
                    new String[]{"I can't shake the feeling of eyes on me.", "My nerves keep telling me something is off."}),
            new SpeechRule(40, 0.3f,
                    query -> !query.engaged && query.morale > 0.6f && query.loneliness < 0.35f,
                    new String[]{
                            "Good people around here. I'm lucky in that.",
                            "A body could do worse than settle here.",
                            "Quiet life, good neighbours. I'll take it."})
    };

    /**
     * Weather and daylight rules; these have the lowest specificities, so any matching need,
     * memory or identity rule is tried first.
     */
    private static final SpeechRule[] WORLD_RULES = {
            new SpeechRule(32, 0.5f, query -> query.thundering,
                    new String[]{"That thunder rattles me.", "Best stay clear of the open in this."}),
            new SpeechRule(30, 0.45f, query -> query.raining && query.exposedToSky,
                    new String[]{"This rain is cold.", "I should get out of the rain.", "It keeps coming down."}),
            new SpeechRule(28, 0.4f, query -> !query.isDay && query.exposedToSky,
                    new String[]{"I don't like being caught out past dark.", "The night puts me on edge."}),
            new SpeechRule(26, 0.3f, query -> query.isDay && !query.raining && query.stress < 0.5f,
                    new String[]{"Fine weather for it.", "A good day to be out and about."})
    };

    /**
     * All rule groups merged into one list in descending specificity: 100, 99, 90, 80, then the
     * memory rules 78 to 75, then 70, 60, 56, 52, 50 and so on down to 26.
     */
    private static final List<SpeechRule> RULES;

    static {
        // A mutable copy is needed because sort runs in place.
        List<SpeechRule> all = new ArrayList<>();
        Collections.addAll(all, CORE_RULES);
        Collections.addAll(all, MEMORY_RULES);
        Collections.addAll(all, IDENTITY_RULES);
        Collections.addAll(all, WORLD_RULES);
        // Highest specificity first, so evaluateRules tries the most specific matching rule before
        // any general one.
        all.sort(Comparator.comparingInt(SpeechRule::specificity).reversed());
        // List.copyOf freezes the order; RULES cannot be changed after class load.
        RULES = List.copyOf(all);
        // Check the specificity ordering once at class load.
        for (int i = 1; i < RULES.size(); i++) {
            // If the order ever rose, class initialisation would fail with this exception instead
            // of quietly mis-ordering rules.
            if (RULES.get(i).specificity() > RULES.get(i - 1).specificity()) {
                throw new IllegalStateException("VillagerSpeech.RULES sort failed");
            }
        }
    }

    /** Every rule template, in specificity order, for tests. */
    static List<String> allRuleLines() {
        // Templates are returned with their %token% placeholders unfilled.
        List<String> out = new java.util.ArrayList<>();
        for (SpeechRule rule : RULES) Collections.addAll(out, rule.lines());
        return out;
    }

    /** Every authored line (not the generated name-bearing ones), blanks removed, for tests. */
    static List<String> allAuthoredLines() {
        // Collects every fixed line from the maps, rules and arrays of this class; the
        // name-bearing lines built inside methods are not included.
        List<String> out = new java.util.ArrayList<>();
        for (String[] lines : COMPOUND_PHRASES.values()) Collections.addAll(out, lines);
        for (String[] lines : EMOTION_PHRASES.values()) Collections.addAll(out, lines);
        for (String[] lines : ACTIVITY_PHRASES.values()) Collections.addAll(out, lines);
        for (SpeechRule rule : RULES) Collections.addAll(out, rule.lines());
        // Any new line array must be added to this list, or tests that scan authored lines will
        // miss it.
        addLines(out, GREETINGS_FRIEND, GREETINGS_NEUTRAL, GREETINGS_HOSTILE, GREETINGS_ROMANTIC,
                GREETINGS_FRIEND_NIGHT, GREETINGS_NEUTRAL_NIGHT, GREETINGS_HOSTILE_NIGHT, GREETINGS_ROMANTIC_NIGHT,
                INTROVERT_IDLE, EXTROVERT_IDLE, HIGH_OPENNESS_IDLE, HIGH_NEUROTICISM_IDLE,
                COLD_DEATH, HEARTBREAK, BITTER_REJECTION, MEET_WARM, MEET_NEUTRAL,
                CHAT_PROMPTS, CHAT_REPLIES, CHAT_WARM_PROMPTS, CHAT_WARM_REPLIES,
                CHAT_NIGHT_PROMPTS, CHAT_NIGHT_REPLIES, THREAT_ALERT,
                CHILD_ANYTIME, CHILD_HUNGRY, CHILD_NIGHT,
                CHILD_GREETINGS, CHILD_GREETINGS_NIGHT);
        // Removes COLD_DEATH's deliberately blank entry.
        out.removeIf(String::isBlank);
        return out;
    }

    /**
     * Appends each group in the order given.
     */
    private static void addLines(final List<String> out, final String[]... groups) {
        for (String[] group : groups) Collections.addAll(out, group);
    }

    /** Closed placeholder vocabulary used by tests. A missing value drops an entire utterance. */
    static Set<String> slotKeys() { return SLOTS.keySet(); }

    /**
     * Pairs goal types with skills one to one; null inputs and any other goal return false. Only
     * the master-level skill rule uses it.
     */
    private static boolean goalMatchesSkill(final Goal.Type goalType, final SkillType skill) {
        if (goalType == null || skill == null) return false;
        return switch (goalType) {
            case FARM -> skill == SkillType.FARMING;
            case MINE -> skill == SkillType.MINING;
            case CHOP_WOOD -> skill == SkillType.WOODCUTTING;
            case BUILD -> skill == SkillType.BUILDING;
            case CRAFT -> skill == SkillType.CRAFTING;
            default -> false;
        };
    }

    /**
     * Snapshots everything the rules read into one SpeechQuery. Emotion, need, skill, personality,
     * family, psychology, village role, social class and weather are read once, so the rules see a
     * consistent state.
     */
    private SpeechQuery buildQuery(class_1646 villager, EmotionState emotions, Goal currentGoal,
                                   NeedSystem needs, Personality personality, SkillSystem skills,
                                   FamilySystem family, boolean engaged,
                                   PsychologySystem psychology, String deadName, String masterTitle) {
        final SpeechQuery query = new SpeechQuery();
        // emotions, needs, skills and personality are dereferenced without null checks; family and
        // psychology may be null.
        query.dominant = emotions.getDominantEmotion();
        // With no dominant emotion, the intensity stays 0 and no JOY- or FEAR-gated rule matches.
        query.dominantIntensity = query.dominant != null ? emotions.getIntensity(query.dominant) : 0.0f;
        query.goalType = currentGoal != null ? currentGoal.getType() : null;
        query.engaged = engaged;
        query.urgentNeed = needs.getMostUrgent();
        // The 0..1 urgency (getUrgency01) is what the rule thresholds such as 0.85 are compared
        // against.
        query.urgentUrgency01 = query.urgentNeed != null ? needs.getUrgency01(query.urgentNeed) : 0.0f;
        query.bestSkill = skills.getBestSkill();
        query.bestSkillLevel = query.bestSkill != null ? skills.getLevel(query.bestSkill) : 0.0f;
        query.marriage = family != null ? family.getMarriageState() : null;
        // A null family counts as no children.
        query.hasChildren = family != null && !family.getChildren().isEmpty();
        query.neuroticism = personality.getNeuroticism();
        // Blank names and titles become null, so rules that test for null and the matching slots
        // agree.
        query.deadName = (deadName == null || deadName.isBlank()) ? null : deadName;
        query.masterTitle = (masterTitle == null || masterTitle.isBlank()) ? null : masterTitle;

        // Without psychology, griefStage and ideologyMotto stay null and the float traits stay 0.
        if (psychology != null) {
            query.griefStage = psychology.getGriefStage();
            query.loneliness = psychology.getLoneliness();
            query.stress = psychology.getStress();
            query.morale = psychology.getMorale();
            query.pride = psychology.getPride();
            query.paranoia = psychology.getParanoia();
            final PsychologySystem.Ideology ideology = psychology.getIdeology();
            query.ideologyMotto = ideology != null ? ideology.motto : null;
        }

        // Role and social class come from the village and society singletons, keyed by the
        // villager's method_5667 value.
        query.role = VillageManager.getInstance().getRole(villager.method_5667());
        final SocietySystem.SocialClass socialClass = SocietySystem.getInstance()
                .getSocialClass(villager.method_5667());
        query.socialClassTitle = socialClass != null ? socialClass.title : null;

        // Weather flags come from the villager's own world; exposedToSky is evaluated at the
        // villager's method_24515 position.
        final class_1937 world = villager.method_37908();
        query.isDay = world.method_8530();
        query.raining = world.method_8419();
        query.thundering = world.method_8546();
        query.exposedToSky = world.method_8311(villager.method_24515());
        query.voiceSeed = villager.method_5667().getLeastSignificantBits();
        return query;
    }

    /**
     * The first matching rule whose template fills and whose emit roll passes; null if none.
     * Templates with an unfillable slot are skipped.
     */
    String evaluateRules(final SpeechQuery query) {
        // Rules are walked in specificity order. For each matching rule one template is drawn and
        // filled; if it fills, the emit roll decides. A failed roll moves on to lower rules rather
        // than stopping.
        for (SpeechRule rule : RULES) {
            // A rule that does not match uses no random draws, so the stream advances only for
            // matching rules.
            if (!rule.when().test(query)) continue;
            // The template index is drawn before filling, so a rule with several templates may
            // still produce a line when one template's slot is missing.
            final String line = fill(rule.lines()[random.nextInt(rule.lines().length)], query);
            // An unfillable template skips the rule without an emit roll.
            if (line == null) continue;
            // Example: a starving, engaged villager matches rule 100 (emit 0.7). A roll of 0.8
            // fails, so rule 99, which matches the same hunger, gets its own 0.7 roll.
            if (random.nextFloat() < rule.emitChance()) return line;
        }
        return null;
    }

    /**
     * Replaces each %token% with its slot value. It returns null when a token is unknown or
     * resolves to null or blank, so no half-filled line ever reaches speech.
     */
    private String fill(final String template, final SpeechQuery query) {
        // Templates without '%' are returned as they are, with no builder allocated.
        if (template.indexOf('%') < 0) return template;
        final StringBuilder out = new StringBuilder(template.length() + 16);
        int i = 0;
        // Walks the template once; characters outside tokens are copied one at a time.
        while (i < template.length()) {
            final char c = template.charAt(i);
            if (c != '%') {
                out.append(c);
                i++;
                continue;
            }
            // The token runs to the next '%', so "%tier% %crafter%" yields the tokens tier and
            // crafter in turn.
            final int end = template.indexOf('%', i + 1);
            // A lone '%' with no closing partner is copied literally together with the rest of the
            // template.
            if (end < 0) {
                out.append(template, i, template.length());
                break;
            }
            final String token = template.substring(i + 1, end);
            final Slot slot = SLOTS.get(token);
            // An unknown token name drops the template instead of printing the raw placeholder.
            if (slot == null) return null;
            final String value = slot.resolve(query);
            // Example: "A %tier% %crafter% knows where to start." with bestSkillLevel 0.7 puts
            // "expert" into tier; with level 0 the tier slot returns null and the whole template
            // is dropped.
            if (value == null || value.isBlank()) return null;
            out.append(value);
            // The scan continues after the closing '%'. Substituted text is not scanned again, so
            // a '%' inside a motto stays literal.
            i = end + 1;
        }
        return out.toString();
    }

    /**
     * Chooses the ambient adult line in a fixed cascade: rule engine, compound emotion, strong
     * dominant emotion, current activity, urgent need, skill pride, family, and finally
     * personality chat. Each stage either returns or passes control down, and the last stage
     * always returns a line.
     */
    private String generateUtterance(class_1646 villager, EmotionState emotions, Goal currentGoal,
                                     NeedSystem needs, Personality personality,
                                     SkillSystem skills, FamilySystem family, boolean engaged,
                                     final String groundedState,
                                     final PsychologySystem psychology,
                                     final String deadName, final String masterTitle) {
        // Rules come first, so need, grief, identity and weather lines win over the generic pools
        // whenever one emits.
        final String ruled = evaluateRules(buildQuery(
                villager, emotions, currentGoal, needs, personality, skills, family, engaged,
                psychology, deadName, masterTitle));
        if (ruled != null) return ruled;

        // A compound emotion gets its own phrase half the time.
        final Emotion.CompoundEmotion compound = emotions.getCompoundEmotion();
        // The 0.5 roll happens only when a compound emotion exists; a compound without phrases
        // falls through to the next stage.
        if (compound != null && random.nextFloat() < 0.5f) {
            final String[] phrases = COMPOUND_PHRASES.get(compound);
            if (phrases != null) return phrases[random.nextInt(phrases.length)];
        }

        // 1. Emotion-based (strong emotions get priority). This remains ahead of current goal:
        // an upset worker should not smoothly announce ordinary productivity.
        Emotion dominant = emotions.getDominantEmotion();
        // Above 0.5 intensity the emotion pool is used with a 0.7 chance; a failed roll lets
        // activity lines have a turn.
        if (dominant != null && emotions.getIntensity(dominant) > 0.5f) {
            String[] phrases = EMOTION_PHRASES.get(dominant);
            if (phrases != null && random.nextFloat() < 0.7f) {
                return phrases[random.nextInt(phrases.length)];
            }
        }

        // 2. Activity-based
        if (engaged && currentGoal != null && random.nextFloat() < 0.6f) {
            String[] phrases = ACTIVITY_PHRASES.get(currentGoal.getType());
            if (phrases != null) {
                return phrases[random.nextInt(phrases.length)];
            }
        }

        // 3. Need-based
        NeedType urgent = needs.getMostUrgent();
        // This stage compares getUrgency, not the 0..1 getUrgency01 used by the rules, against
        // 0.6, and has no random roll: an urgent need always produces a line here.
        if (urgent != null && needs.getUrgency(urgent) > 0.6f) {
            return generateNeedSpeech(urgent);
        }

        // 4. Skill pride
        if (random.nextFloat() < 0.12f) {
            SkillType best = skills.getBestSkill();
            // A skill at exactly 0.5 does not qualify here.
            if (skills.getLevel(best) > 0.5f) {
                return generateSkillPride(best, skills.getLevel(best));
            }
        }

        // 5. Family mention
        if (family != null && random.nextFloat() < 0.18f) {
            return generateFamilySpeech(family);
        }

        // 6. Personality-based general chat
        return generatePersonalityChat(personality, villager.method_37908().method_8530());
    }

    /**
     * Four lines per need type, chosen through pick.
     */
    private String generateNeedSpeech(NeedType need) {
        return switch (need) {
            case HUNGER -> pick("I need food soon.", "My stomach's cramping.",
                    "Hard to think when I'm this hungry.", "I can't put off eating much longer.");
            case REST -> pick("I can hardly keep my eyes open.", "I need to lie down.",
                    "I'm running on empty.", "I need a proper night's rest.");
            case SAFETY -> pick("I don't feel safe here.", "We need somewhere safer.",
                    "I keep looking over my shoulder.", "I need to get out of danger.");
            case SOCIAL -> pick("It's been lonely.", "I could use someone to talk to.",
                    "I miss having people near.", "Too much time alone wears on me.");
            case PURPOSE -> pick("I need something useful to do.", "I hate feeling idle.",
                    "There must be work that needs doing.", "I need to be of some use.");
            case COMFORT -> pick("I can't get comfortable.", "I need a proper place to rest.",
                    "I can't settle here.", "I need somewhere I can breathe.");
            case CURIOSITY -> pick("I need something new to think about.",
                    "The same routine is wearing thin.", "There must be more to learn.",
                    "I wonder what I haven't seen yet.");
        };
    }

    /**
     * Same tier thresholds as the %tier% slot: above 0.8 master, above 0.6 expert, otherwise
     * skilled. Skills without their own case, such as CRAFTING, get the generic line.
     */
    private String generateSkillPride(SkillType skill, float level) {
        // Callers pass a level above 0.5, so a level of 0.55 gives "skilled" and 0.75 gives
        // "expert".
        String tier = level > 0.8f ? "master" : level > 0.6f ? "expert" : "skilled";
        return switch (skill) {
            case FARMING -> "I've earned my place as a " + tier + " farmer.";
            case MINING -> "I know the stone well enough to call myself a " + tier + " miner.";
            case COMBAT -> "Training has made me a " + tier + " guard.";
            case BUILDING -> "I've become a " + tier + " builder, block by block.";
            case WOODCUTTING -> "I've learned enough to call myself a " + tier + " woodcutter.";
            case TRADING -> "I've become a " + tier + " trader by listening first.";
            case COOKING -> "I've worked hard enough to call myself a " + tier + " cook.";
            default -> "The practice is starting to show.";
        };
    }

    /**
     * Chooses lines by marriage state; married speakers split on whether they have children, and
     * any other state gets the hopeful single lines.
     */
    private String generateFamilySpeech(FamilySystem family) {
        return switch (family.getMarriageState()) {
            case COURTING -> pick("I think I'm falling for them.", "I keep thinking about them.",
                    "I hope this becomes something real.", "It's strange how much I miss them.");
            case ENGAGED -> pick("We're going to marry.", "I still can't quite believe they said yes.",
                    "There's a wedding to prepare for.", "I feel lucky. Truly.");
            case MARRIED -> {
                // Married without children draws from the hoping-for-family set.
                if (family.getChildren().isEmpty()) {
                    yield pick("It's good having someone to come home to.", "Marriage has been kind to me.",
                            "We're talking about a family someday.", "My partner steadies me.");
                }
                yield pick("The children are growing quickly.", "Parenthood is tiring, but I wouldn't trade it.",
                        "I'd do anything for my family.", "I'm proud of my children.",
                        "Home is wherever my family is.");
            }
            default -> pick("Maybe I'll meet someone someday.", "No sense forcing love.",
                    "Sometimes I wonder what sharing a life would be like.");
        };
    }

    /**
     * Last stage of the cascade and the only one that cannot fall through. Night lines override
     * voice style; high neuroticism (above 0.7) overrides both day and night defaults.
     */
    private String generatePersonalityChat(Personality personality, boolean day) {
        // At night every voice style shares the same tired lines unless neuroticism is high.
        if (!day) {
            if (personality.getNeuroticism() > 0.7f) {
                return pick(HIGH_NEUROTICISM_IDLE);
            }
            return pick("...", "Hmm.", "It's late.", "Quiet, tonight.", "I should turn in soon.",
                    "The day got away from me.");
        }

        // By day the neuroticism check also runs before the voice style, so an anxious RESERVED
        // speaker still sounds anxious.
        if (personality.getNeuroticism() > 0.7f) {
            return pick(HIGH_NEUROTICISM_IDLE);
        }
        // The switch covers all five VoiceStyle values, so each style gets a line.
        return switch (voiceStyle(personality)) {
            case RESERVED -> pick(INTROVERT_IDLE);
            case BLUNT -> pick("Hm.", "Another day.", "Best get on with it.",
                    "No use standing about.", "Things are what they are.");
            case REFLECTIVE -> pick(HIGH_OPENNESS_IDLE);
            case WARM -> pick("I hope everyone's doing well.",
                    "A little company would be nice.", "A kind word goes a long way.",
                    "It's good not to be alone.");
            // Inside PLAIN, extraversion above 0.7 picks the talkative idle pool.
            case PLAIN -> personality.getExtraversion() > 0.7f
                    ? pick(EXTROVERT_IDLE)
                    : pick("Hm.", "Another day in the village.",
                            "I wonder what's for dinner.", "Life goes on.",
                            "Things could be worse.", "Plenty still to do.");
        };
    }

    /** The speaking register a personality gives, checked trait by trait in order. */
    enum VoiceStyle { RESERVED, BLUNT, REFLECTIVE, WARM, PLAIN }

    /**
     * Trait checks in fixed order; the first hit wins, so each personality maps to exactly one
     * style. Example: extraversion 0.5, agreeableness 0.25 and openness 0.9 gives BLUNT, because
     * agreeableness is checked before openness.
     */
    static VoiceStyle voiceStyle(final Personality personality) {
        if (personality == null) return VoiceStyle.PLAIN;
        // Bounds are strict: extraversion exactly 0.32 is not RESERVED.
        if (personality.getExtraversion() < 0.32f) return VoiceStyle.RESERVED;
        if (personality.getAgreeableness() < 0.30f) return VoiceStyle.BLUNT;
        if (personality.getOpenness() > 0.72f) return VoiceStyle.REFLECTIVE;
        if (personality.getAgreeableness() > 0.68f) return VoiceStyle.WARM;
        return VoiceStyle.PLAIN;
    }

    // =====================================================================
    // Greeting System — Rich dialogue when villagers meet players
    // =====================================================================

    private static final String[] GREETINGS_FRIEND = {
            "Hey. There you are.", "I'm glad it's you.", "Come sit with me a minute.",
            "How've you been?", "Good to see you again.", "You've got good timing."};
    /**
     * Fallback for strangers with PLAIN voice and for familiar speakers whose name is unknown.
     */
    private static final String[] GREETINGS_NEUTRAL = {
            "Oh, hello.", "Passing through?", "Did you need me?",
            "Hi. Can I help you?", "How are you?", "Hello. I don't think we've properly met."};
    /**
     * Used by betrayal and dislike when no name is available.
     */
    private static final String[] GREETINGS_HOSTILE = {
            "No. Keep your distance.", "Not after what happened.",
            "I don't want to talk to you.", "You should go.",
            "We've got nothing to say.", "Don't make this worse."};
    /**
     * Used for a romantic partner without a name, or when the speaker's voice is RESERVED.
     */
    private static final String[] GREETINGS_ROMANTIC = {
            "Hey, love.", "There you are. Come here.", "I'm glad you're here.",
            "I'm glad you stopped by.", "Stay with me a minute.", "You alright, love?"};
    // Night-time additions
    private static final String[] GREETINGS_FRIEND_NIGHT = {
            "Hey. What are you still doing up?", "I'm glad to see you. It's late.",
            "Come in for a minute. It's dark out.", "You heading home soon?"};
    private static final String[] GREETINGS_NEUTRAL_NIGHT = {
            "Evening. You alright out here?", "You're out late.", "Hello. Careful in the dark."};
    private static final String[] GREETINGS_HOSTILE_NIGHT = {
            "You shouldn't be here. Especially not this late.",
            "Go. I don't want you here after dark."};
    private static final String[] GREETINGS_ROMANTIC_NIGHT = {
            "There you are. It's late.", "Come here. It's too late to be out alone."};

    /** Idle lines by personality. */
    private static final String[] INTROVERT_IDLE = {
            "Quiet suits me.", "It's good to have a moment alone.",
            "I don't mind my own company.", "Too much noise wears me thin.",
            "A little peace does wonders."};
    private static final String[] EXTROVERT_IDLE = {
            "I'd rather talk than sit quiet.", "I could use some company.",
            "I miss a lively square.", "I wonder who's free for a chat.",
            "A good conversation would help."};
    private static final String[] HIGH_OPENNESS_IDLE = {
            "There must be another way to do this.", "I keep thinking about what lies beyond here.",
            "I like learning how things work.", "What if we tried it differently?",
            "There's always something I haven't noticed yet."};
    private static final String[] HIGH_NEUROTICISM_IDLE = {
            "I keep expecting something to go wrong.", "Did I forget something?",
            "I keep running through every bad turn.", "I worry too much, I know.",
            "I can't stop checking everything.", "I can't quiet my thoughts."};

    // ─── Child speech ──────────────────────────────────────────────────────
    private static final String[] CHILD_GREETINGS = {
            "Hi!", "Oh, hello.", "Did you come to see us?", "Want to race?", "What are you doing?"};
    private static final String[] CHILD_GREETINGS_NIGHT = {
            "Hi. Why are you still awake?", "You're out late too?",
            "I'm supposed to be settling down."};

    /** Reactions to a death the villager does not grieve. The blank entry stays silent. */
    private static final String[] COLD_DEATH = {
            "I won't pretend to grieve.", "They got what was coming to them.",
            "The village won't miss them. Nor will I.",
            "", "Some debts get settled in the end.",
            "I feel nothing for them."};

    /**
     * Builds a greeting through ordered checks: betrayal, dislike, a strong mood toward a familiar
     * non-partner, romantic partner, a friendly disposition, a stranger, a familiar speaker with a
     * name, then the neutral pool. The first branch that returns decides the line.
     */
    public String generateGreeting(Relationship relationship, Personality personality, String addressee,
                                   boolean atNight, Emotion mood, float moodIntensity) {
        final VoiceStyle style = voiceStyle(personality);
        // Familiarity of 0.1 or more counts as knowing the addressee, and only then is the name
        // used.
        final boolean familiar = relationship != null && relationship.getFamiliarity() >= 0.1f;
        // A familiar addressee with a blank name leaves name null, and the later branches fall
        // back to their nameless pools.
        final String name = familiar ? safeName(addressee) : null;
        // With no relationship the disposition is 0, which fails every threshold and leads to the
        // stranger lines.
        final float disposition = relationship != null ? relationship.getOverallDisposition() : 0.0f;

        // Betrayal and dislike come first
        if (relationship != null && relationship.wasBetrayed()) {
            // Betrayal is checked before disposition, so a betrayed speaker is hostile whatever
            // the disposition score.
            return name != null
                    ? pick("No, " + name + ". Not after what happened.",
                            name + ", I don't want to hear it. Not after what happened.",
                            "You know why I don't trust you, " + name + ".")
                    : greet(GREETINGS_HOSTILE, GREETINGS_HOSTILE_NIGHT, atNight);
        }
        // Disposition below -0.2 gives hostile lines; -0.2 itself does not.
        if (disposition < -0.2f) {
            return name != null
                    ? pick(name + ". Keep your distance.", "I don't want to talk to you, " + name + ".",
                            "You should go, " + name + ".")
                    : greet(GREETINGS_HOSTILE, GREETINGS_HOSTILE_NIGHT, atNight);
        }

        // A strong mood colours the greeting to anyone familiar who isn't a partner
        if (familiar && mood != null && moodIntensity >= 0.65f
                && relationship.getType() != Relationship.Type.ROMANTIC_PARTNER) {
            // familiar implies a non-null relationship, so getType above is safe to call. A
            // familiar addressee with no name is called "friend".
            final String who = name != null ? name : "friend";
            switch (mood) {
                case SADNESS -> {
                    return disposition > 0.3f
                            ? pick("Hey, " + who + ". I'm glad you're here. I'm having a hard time.",
                                    who + ", could you stay a minute? I'm not doing very well.")
                            : pick("Hello. Sorry, I'm not much company right now.", "Hi. I'm having a difficult time.");
                }
                case ANGER, DISGUST -> {
                    return pick(who + ", give me a minute, alright?",
                            "Hey. I'm upset, and I don't want to take it out on you.");
                }
                case FEAR, ANTICIPATION -> {
                    return disposition > 0.3f
                            ? pick(who + ", stay close a minute. I'm on edge.",
                                    "I'm glad it's you. My nerves are a mess.")
                            : pick("Hello. Sorry, I'm a little on edge.", "Hi. Don't mind me. I'm unsettled.");
                }
                case JOY -> {
                    // JOY greets only a friend above 0.3. Otherwise the switch ends without
                    // returning and the romantic, friendly and stranger checks below still run.
                    if (disposition > 0.3f) {
                        return pick(who + "! Good timing.", "Hey, " + who + ". I'm in a good mood. Come sit with me.");
                    }
                }
                // Moods without a case, such as SURPRISE or TRUST, also continue to the regular
                // branches.
                default -> { }
            }
        }

        // Partners reach here only when the mood branch did not apply, since that branch excludes
        // them.
        if (relationship != null && relationship.getType() == Relationship.Type.ROMANTIC_PARTNER) {
            // A RESERVED partner, or one without a name, uses the generic romantic pool.
            if (name != null && style != VoiceStyle.RESERVED) {
                return atNight
                        ? pick("There you are, " + name + ". It's late.", "Come here, " + name + ". It's late.")
                        : pick("Hey, " + name + ". Come here.", "I'm glad you stopped by, " + name + ".");
            }
            return greet(GREETINGS_ROMANTIC, GREETINGS_ROMANTIC_NIGHT, atNight);
        }

        // Disposition above 0.4 counts as friendly; named friends get style-specific lines.
        if (disposition > 0.4f) {
            if (name != null) {
                return switch (style) {
                    case RESERVED -> atNight
                            ? pick("Evening, " + name + ".", "Good to see you, " + name + ". It's late.")
                            : pick("Hey, " + name + ".", "Good to see you, " + name + ".");
                    case BLUNT -> pick(name + ". Good, you're here.", "Hey, " + name + ". You alright?");
                    case REFLECTIVE -> pick("Hey, " + name + ". How've you been, really?",
                            name + ", sit with me a minute. I've been meaning to talk to you.");
                    case WARM -> pick(name + "! Come here.", "There you are, " + name + ". How've you been?",
                            "I'm glad you stopped, " + name + ".");
                    case PLAIN -> pick("Hey, " + name + ".", "How've you been, " + name + "?",
                            "Good to see you, " + name + ".");
                };
            }
            return greet(GREETINGS_FRIEND, GREETINGS_FRIEND_NIGHT, atNight);
        }

        // Strangers get style-specific openers; only PLAIN draws from the neutral pools.
        if (!familiar) {
            return switch (style) {
                case RESERVED -> atNight ? pick("Evening.", "You're out late.") : pick("Hello.", "Oh. Hi.", "Yes?");
                case BLUNT -> pick("You need something?", "Passing through?", "Yes?");
                case REFLECTIVE -> pick("Hello. I don't think we've met.", "New face. Hi.", "What brings you here?");
                case WARM -> atNight
                        ? pick("Hello. You alright out here?", "Evening. Come in from the dark a minute.")
                        : pick("Hello. I'm glad you stopped.", "Hi there. What's your name?", "Oh, hello.");
                case PLAIN -> greet(GREETINGS_NEUTRAL, GREETINGS_NEUTRAL_NIGHT, atNight);
            };
        }

        // Familiar but neither friendly nor hostile, and with a name known.
        if (name != null) {
            return switch (style) {
                case RESERVED -> pick("Hello, " + name + ".", name + ". Did you need something?");
                case BLUNT -> pick(name + ". What is it?", "You need me, " + name + "?");
                case REFLECTIVE -> pick("Hello again, " + name + ". How's your day been?",
                        "What brings you by, " + name + "?");
                case WARM -> pick("Hey, " + name + ". How are you?", "It's good to see you again, " + name + ".");
                case PLAIN -> pick("Hello, " + name + ".", "How are you, " + name + "?",
                        "Did you need me, " + name + "?");
            };
        }
        // Familiar, neutral, and no usable name.
        return greet(GREETINGS_NEUTRAL, GREETINGS_NEUTRAL_NIGHT, atNight);
    }

    /** Picks from the base lines, or at night from base and night lines together. */
    private String greet(String[] base, String[] nightExtra, boolean atNight) {
        // A null or empty night array falls back to the base pool.
        if (atNight && nightExtra != null && nightExtra.length != 0) {
            // One uniform draw over both arrays: 6 friend lines plus 4 night lines gives a draw of
            // 10, and index 7 maps to nightExtra[1].
            final int i = random.nextInt(base.length + nightExtra.length);
            return i < base.length ? base[i] : nightExtra[i - base.length];
        }
        return pick(base);
    }

    /**
     * Greeting for a returning player. relationship is dereferenced directly, so callers must pass
     * one. Betrayal comes first, then warm (above 0.4), cold (below -0.2), and the style default
     * in between.
     */
    public String generateRecognition(Relationship relationship, Personality personality, String playerName,
                                      boolean atNight) {
        final float d = relationship.getOverallDisposition();
        // The player's trimmed name, or "you" when it is missing or blank.
        final String name = safeName(playerName) != null ? playerName.trim() : "you";
        final VoiceStyle style = voiceStyle(personality);
        // RESERVED, REFLECTIVE and PLAIN share the default betrayal lines.
        if (relationship.wasBetrayed()) {
            return switch (style) {
                case BLUNT -> pick("You came back, " + name + ". That doesn't make us even.",
                        "No, " + name + ". I remember what you did.");
                case WARM -> pick(name + "... I wondered if you'd come back. I'm still not ready.",
                        "I remember you, " + name + ". And I remember the hurt.");
                default -> pick("You're back, " + name + ". I haven't forgotten.",
                        "I didn't expect to see you again, " + name + ".");
            };
        }
        // Warm returns are checked before cold ones; the two ranges do not overlap.
        if (d > 0.4f) {
            return switch (style) {
                case RESERVED -> atNight
                        ? pick("Evening, " + name + ". You're back.", "It's been a while, " + name + ".")
                        : pick("You're back, " + name + ". Good.", "It's been a while, " + name + ".");
                case BLUNT -> pick(name + ". Took you long enough.", "There you are, " + name + ". You alright?");
                case REFLECTIVE -> pick(name + ". Tell me what happened while you were gone.",
                        "It's strange how long a place can feel without a familiar face. Welcome back, " + name
                                + ".");
                case WARM -> pick(name + "! I missed you.", "There you are, " + name + ". Come here.",
                        "I was starting to wonder about you, " + name + ".");
                case PLAIN -> atNight
                        ? pick("Hey, " + name + ". You're out late.", "Good to see you, " + name + ". It's late.")
                        : pick("Hey, " + name + ". It's been a while.", "Good to see you again, " + name + ".");
            };
        }
        // Cold returns ignore voice style.
        if (d < -0.2f) {
            return pick(name + ". Keep your distance.", "I didn't expect you back, " + name + ".",
                    "We still have nothing to say to each other, " + name + ".");
        }
        // Disposition from -0.2 to 0.4 inclusive, by voice style.
        return switch (style) {
            case RESERVED -> pick(name + ". Hello again.", "I remember you, " + name + ".");
            case BLUNT -> pick(name + ", right? What brings you back?", "Back again, " + name + "?");
            case REFLECTIVE -> pick("I remember you, " + name + ". How have you been?",
                    "It's been a while, " + name + ". What brought you back?");
            case WARM -> pick("Oh, hello again, " + name + ".", "It's good to see you again, " + name + ".");
            case PLAIN -> pick(name + ", right? It's been a while.", "Hello again, " + name + ".");
        };
    }

    /** Replies to a player who keeps interacting; the tone sharpens with the count. */
    public String generatePester(Personality personality, String playerName, long count) {
        // Escalates by count: exactly 2 gives a light query, exactly 3 a patient prompt, and any
        // other count the firmest, style-specific request for room.
        final String name = safeName(playerName);
        final VoiceStyle style = voiceStyle(personality);
        // BLUNT speakers skip the softer options even at the first step.
        if (count == 2L) {
            return style == VoiceStyle.BLUNT
                    ? pick("What?", "Yes?")
                    : pick("Yeah?", name != null ? name + "?" : "Yes?", "Did you need something else?");
        }
        // The second step varies by voice style.
        if (count == 3L) {
            return switch (style) {
                case RESERVED -> pick("I'm listening.", "Go on.");
                case BLUNT -> pick("What is it?", "Say it.");
                case REFLECTIVE -> pick("You look like you're trying to ask me something.",
                        "Go on. What's on your mind?");
                case WARM -> pick("You alright?", "I'm here. What do you need?");
                case PLAIN -> pick("You still need me?", "I'm listening. What is it?");
            };
        }
        return switch (style) {
            case RESERVED -> pick("Could you give me a moment?", "Please. A little room.");
            case BLUNT -> pick("Enough.", "Stop. Leave me be.");
            case REFLECTIVE -> pick("Whatever you're trying to say, this isn't helping.", "Give me a minute, alright?");
            case WARM -> pick("Hey, slow down. I'm listening.", "Give me a second, alright?");
            case PLAIN -> pick("Was there something you needed?", "Please give me a little room.");
        };
    }

    /**
     * Four outcomes: acceptance with a heavy grudge (above 0.65), plain acceptance, flat refusal
     * for a very heavy grudge (above 0.75), or a style-specific refusal. Example: grudge 0.7 gives
     * the grudging acceptance when accepting but a style refusal when not.
     */
    public String generateApologyResponse(Personality personality, String playerName, boolean accepts,
                                          float grudge) {
        final String name = safeName(playerName);
        final String who = name != null ? name : "friend";
        final VoiceStyle style = voiceStyle(personality);
        // The grudging acceptance ignores voice style.
        if (accepts && grudge > 0.65f) {
            return pick("I can't forget it, " + who + ". But I'll try to move forward.",
                    "It still hurts. I believe you're sorry, though.");
        }
        if (accepts) {
            return switch (style) {
                case RESERVED -> pick("Alright. We'll leave it there.", "I hear you. Let's move on.");
                case BLUNT -> pick("Fine. Don't make me regret it.", "Alright, " + who + ". Once.");
                case REFLECTIVE -> pick("We can't undo it. We can do better from here.",
                        "I believe you mean it, " + who + ".");
                case WARM -> pick("Alright, " + who + ". I believe you.", "Come here. Let's put this behind us.");
                case PLAIN -> pick("Alright. Let's put it behind us.", "I accept your apology, " + who + ".");
            };
        }
        // A refusal with a grudge above 0.75 ignores voice style.
        if (grudge > 0.75f) {
            return pick("I can't forgive that. Not now.", "No, " + who + ". A few words don't undo what happened.");
        }
        return switch (style) {
            case RESERVED -> pick("Not yet.", "I heard you. I'm not ready.");
            case BLUNT -> pick("No. Words aren't enough.", "I don't believe you. Leave it.");
            case REFLECTIVE -> pick("Maybe one day. Today, I still can't trust you.",
                    "Sorry doesn't make the hurt disappear.");
            case WARM -> pick("I hear you, " + who + ". I'm just not ready.", "I want to believe you. I can't yet.");
            case PLAIN -> pick("I can't accept that yet.", "Words are easy. I need time.");
        };
    }

    /**
     * The acceptance line depends only on voice style; a blank name becomes "you".
     */
    public String generateFollowAcceptance(Personality personality, String playerName) {
        final String name = safeName(playerName);
        final String who = name != null ? name : "you";
        return switch (voiceStyle(personality)) {
            case RESERVED -> pick("Alright, " + who + ". I'll come.", "For a while. Lead on.");
            case BLUNT -> pick("Alright. Where are we going?", "Fine. Lead the way.");
            case REFLECTIVE -> pick("Alright, " + who + ". Show me where you're headed.",
                    "A walk might do me good. Let's go.");
            case WARM -> pick("Of course, " + who + ". Let's go.", "I'd like that. Lead the way.");
            case PLAIN -> pick("I'll walk with you a while.", "Alright, " + who + ". Lead on.");
        };
    }

    /**
     * The parting line depends only on voice style; a blank name becomes "friend".
     */
    public String generateParting(Personality personality, String playerName) {
        final String name = safeName(playerName);
        final String who = name != null ? name : "friend";
        return switch (voiceStyle(personality)) {
            case RESERVED -> pick("Alright. Take care, " + who + ".", "I'll see you around.");
            case BLUNT -> pick("Right. See you, " + who + ".", "That's me done. Take care.");
            case REFLECTIVE -> pick("That was good. We'll do it again sometime.",
                    "Take care getting back, " + who + ".");
            case WARM -> pick("I enjoyed that, " + who + ". See you soon.", "Come find me again, alright?");
            case PLAIN -> pick("Alright. See you soon, " + who + ".", "Take care. I'll see you back home.");
        };
    }

    /**
     * Draws one index over the available child pools as if they were one list: always the anytime
     * lines, plus hungry and night lines when they apply. A null needs counts as not hungry.
     */
    private String childUtterance(NeedSystem needs, boolean night) {
        // Hunger above 0.35 on the 0..1 scale adds the hungry lines.
        final boolean hungry = needs != null && needs.getUrgency01(NeedType.HUNGER) > 0.35f;
        // Hungry at night gives 7 + 3 + 3 = 13 entries; fed by day gives 7, so only anytime lines
        // can come out.
        final int count = CHILD_ANYTIME.length + (hungry ? CHILD_HUNGRY.length : 0)
                + (night ? CHILD_NIGHT.length : 0);
        int i = random.nextInt(count);
        if (i < CHILD_ANYTIME.length) return CHILD_ANYTIME[i];
        i -= CHILD_ANYTIME.length;
        // Example for hungry at night: draw 8 gives 8 - 7 = 1, which is CHILD_HUNGRY[1]; draw 11
        // gives 4, which is past the hungry lines.
        if (hungry && i < CHILD_HUNGRY.length) return CHILD_HUNGRY[i];
        // The hungry block is subtracted only when it was counted, so draw 11 becomes 1, which is
        // CHILD_NIGHT[1].
        if (hungry) i -= CHILD_HUNGRY.length;
        // Reached only when the index lies in the night block, because night lines are counted
        // only at night.
        return CHILD_NIGHT[i];
    }

    // =====================================================================
    // Main Speech Logic
    // =====================================================================

    /**
     * Generate and display speech for the villager in the world.
     */
    public void speak(class_1646 villager, EmotionState emotions, Goal currentGoal,
                      NeedSystem needs, Personality personality, SkillSystem skills,
                      FamilySystem family, boolean engaged, final String groundedState,
                      final PsychologySystem psychology, final String deadName,
                      final String masterTitle) {
        // Checked before any random draw, so the RNG stays still while the idle cooldown runs.
        if (cooldownTicks > 0) return;

        // A villager in the asleep state never makes ambient speech.
        if (villager.method_18376() == class_4050.field_18078) return;

        // Ambient speech per tick call: a chance roll, a listener check, generating the line, then
        // the shared display steps at AMBIENT priority.
        if (villager.method_37908() instanceof class_3218 serverWorld) {
            // Base chance grows with extraversion and is scaled by the configured speech frequency.
            float speechChance = (0.0018f + personality.getExtraversion() * 0.006f)
                    * (float) SapienceConfig.get().speechFrequency;

            // Emotional villagers speak more often
            if (emotions.getOverallIntensity() > 0.5f) speechChance *= 2.5f;
            // The multipliers stack. With extraversion 0.5 and frequency 1.0 the base is 0.0048;
            // above 0.5 overall intensity it becomes 0.012, and distressed as well 0.036.
            if (emotions.isDistressed()) speechChance *= 3.0f;

            // Speaks only when the roll is at or below the chance.
            if (random.nextFloat() > speechChance) return;
            // Nobody near enough to hear: don't compose a line. Checked after the roll so the
            // random stream advances the same way whether or not a player is near.
            if (!hasNearbyListener(serverWorld, villager)) return;

            // Children use their own lines; the adult generators read skills, goals and families.
            final String utterance = villager.method_6109()
                    ? childUtterance(needs, !serverWorld.method_8530())
                    : generateUtterance(villager, emotions, currentGoal, needs, personality, skills, family, engaged,
                            groundedState, psychology, deadName, masterTitle);
            // The adult cascade always returns a line, but this guard keeps a null from reaching
            // display.
            if (utterance == null) return;
            final long now = serverWorld.method_8510();
            // A stale line is dropped with no cooldown set, so a new roll may happen on the next
            // call.
            if (!lineIsFresh(utterance, now)) return;

            // Show the line as a speech bubble above the villager
            final boolean shown = broadcastSpeech(serverWorld, villager, utterance, SpeechBubbles.Priority.AMBIENT,
                    false);
            if (!shown) {
                // Bubble rejected: wait the minimum cooldown before trying again.
                cooldownTicks = SPEECH_COOLDOWN_MIN;
                return;
            }

            // Spawn particles based on emotion
            showEmotionParticles(serverWorld, villager, emotions, SpeechBubbles.Priority.AMBIENT);
            playVoice(serverWorld, villager, emotions, SpeechBubbles.Priority.AMBIENT);

            // Marked only after a shown bubble. The idle cooldown then draws a new random value,
            // replacing the SPEECH_COOLDOWN_MIN set after a rejection.
            markLine(utterance, now);
            cooldownTicks = SPEECH_COOLDOWN_MIN + random.nextInt(SPEECH_COOLDOWN_MAX - SPEECH_COOLDOWN_MIN);
        }
    }

    /** Shows the line as a bubble; longer lines stay up longer. */
    private boolean broadcastSpeech(class_3218 world, class_1646 villager, String text,
                                    SpeechBubbles.Priority priority, boolean explicitSolemnScene) {
        final int duration = Math.max(60, Math.min(170, 45 + text.length() * 3));
        return explicitSolemnScene
                ? SpeechBubbles.showSceneBeat(world, villager, text, duration)
                : SpeechBubbles.show(world, villager, text, duration, priority);
    }

    /**
     * True when any player's method_5739 value against the villager is below the configured
     * speechRadius. With no players it returns false.
     */
    private boolean hasNearbyListener(class_3218 world, class_1646 villager) {
        // The radius is read from config on every call, so a config change takes effect without
        // restarting.
        double radius = SapienceConfig.get().speechRadius;
        for (class_3222 player : world.method_18456()) {
            // The test is strict: a player exactly at the radius does not count.
            if (player.method_5739(villager) < radius) return true;
        }
        return false;
    }


    // =====================================================================
    // Emotion Particles
    // =====================================================================

    /**
     * Spawn visual particles based on the villager's dominant emotion.
     */
    public void showEmotionParticles(class_3218 world, class_1646 villager, EmotionState emotions) {
        // Public entry at SOCIAL priority for callers outside this class.
        showEmotionParticles(world, villager, emotions, SpeechBubbles.Priority.SOCIAL);
    }

    /**
     * Below 0.55 intensity, or for an emotion without a particle, nothing is spawned and no budget
     * is asked for.
     */
    private void showEmotionParticles(class_3218 world, class_1646 villager,
                                      EmotionState emotions, SpeechBubbles.Priority priority) {
        Emotion dominant = emotions.getDominantEmotion();
        if (dominant == null || emotions.getIntensity(dominant) < 0.55f) return;

        double x = villager.method_23317();
        // Particles start at method_23318 plus method_17682 plus 0.3, centred on the villager's x
        // and z.
        double y = villager.method_23318() + villager.method_17682() + 0.3;
        double z = villager.method_23321();

        // Choose a particle based on emotion
        class_2394 type;
        // Only SADNESS, ANGER, DISGUST, JOY and TRUST have a particle; any other emotion returns
        // here.
        switch (dominant) {
            case SADNESS -> type = class_2398.field_18306;
            case ANGER, DISGUST -> type = class_2398.field_11231;
            case JOY -> type = class_2398.field_11211;
            case TRUST -> type = class_2398.field_11201;
            default -> {
                return;
            }
        }

        // Above 0.8 intensity two particles are spawned, otherwise one.
        int count = emotions.getIntensity(dominant) > 0.8f ? 2 : 1;
        // Spawning goes through PresentationBudget with the mapped priority, which may limit how
        // many effects appear at this position.
        PresentationBudget.emitParticle(world, villager.method_24515(), type,
                presentationPriority(priority), x, y, z, count, 0.2, 0.2, 0.2, 0.0);
    }

    // =====================================================================
    // Utilities
    // =====================================================================

    private String pick(String... options) {
        // Each call uses one random draw; callers pass at least one option, since an empty list
        // leaves no valid index.
        return options[random.nextInt(options.length)];
    }

    // Trimmed name, or null when it is missing or blank.
    private static String safeName(String name) {
        // Example: "  Rowan " gives "Rowan", while "   " and null give null, which callers use to
        // pick nameless wording.
        if (name == null) return null;
        String clean = name.trim();
        return clean.isEmpty() ? null : clean;
    }

    // ─── Voice ─────────────────────────────────────────────────────────────────
    // A fixed per-villager timbre, plus a mood-dependent sound and pitch shift for strong feelings.

    /** Plays the villager's voice at social priority. */
    public void playVoice(class_3218 world, class_1646 villager, EmotionState emotions) {
        // Public entry at SOCIAL priority.
        playVoice(world, villager, emotions, SpeechBubbles.Priority.SOCIAL);
    }

    /**
     * The pitch combines a mood shift (only for strong, non-ambient lines) with a fixed
     * per-villager timbre, clamped to 0.6..1.6. It is played at volume 0.9 at the villager's
     * position.
     */
    private void playVoice(class_3218 world, class_1646 villager, EmotionState emotions,
                           SpeechBubbles.Priority priority) {
        final var presentationPriority = presentationPriority(priority);
        // The sound budget is asked for first; when it is refused nothing plays and the emotion
        // state is not read.
        if (!PresentationBudget.acquire(world, villager.method_24515(),
                PresentationBudget.Channel.SOUND, presentationPriority)) return;
        Emotion dominant = emotions.getDominantEmotion();
        // Without a dominant emotion, e is 0, which moodVoiceAllowed rejects, so the default sound
        // and zero mood are kept.
        float e = dominant != null ? emotions.getIntensity(dominant) : 0f;

        class_3414 voice = class_3417.field_15175;
        float mood = 0f;
        // Emotions without a case keep the default sound and zero mood.
        if (dominant != null && moodVoiceAllowed(priority, e)) {
            switch (dominant) {
                case SADNESS, FEAR -> {
                    voice = class_3417.field_15008;
                    mood = -0.28f * e;
                }
                case ANGER, DISGUST -> {
                    voice = class_3417.field_15008;
                    mood = -0.20f * e;
                }
                case ANTICIPATION, JOY, TRUST -> {
                    voice = class_3417.field_14815;
                    mood = 0.22f * e;
                }
                case SURPRISE -> { voice = class_3417.field_14815; mood = 0.30f * e; }
            }
        }
        // The low 8 bits of the hash give 0..255, scaled to 0..1, shifted to -0.5..0.5 and
        // multiplied by 0.2, so the timbre stays within -0.1..0.1 and is the same on every call
        // for one villager.
        float timbre = (((villager.method_5667().hashCode() & 0xFF) / 255f) - 0.5f) * 0.2f;
        // Example: SADNESS at intensity 0.8 on a DRAMA line gives mood -0.224; with timbre +0.05
        // the pitch is 0.826.
        float pitch = Math.max(0.6f, Math.min(1.6f, 1.0f + mood + timbre));
        // The null first argument means no player is left out of hearing the sound.
        world.method_43128(null, villager.method_23317(), villager.method_23318(), villager.method_23321(),
                voice, class_3419.field_15254, 0.9f, pitch);
    }

    /** Mood changes the voice only for non-ambient lines carrying a strong feeling. */
    static boolean moodVoiceAllowed(final SpeechBubbles.Priority priority, final float intensity) {
        // Null priorities and NaN or infinite intensities are refused. The 0.65 threshold is
        // inclusive.
        return priority != null
                && priority != SpeechBubbles.Priority.AMBIENT
                && Float.isFinite(intensity)
                && intensity >= 0.65f;
    }

    /**
     * DRAMA and AMBIENT map to their budget counterparts; SOCIAL, CONVERSATION and any other value
     * map to SOCIAL.
     */
    private static PresentationBudget.Priority presentationPriority(
            final SpeechBubbles.Priority priority) {
        if (priority == SpeechBubbles.Priority.DRAMA) return PresentationBudget.Priority.DRAMA;
        if (priority == SpeechBubbles.Priority.AMBIENT) return PresentationBudget.Priority.AMBIENT;
        return PresentationBudget.Priority.SOCIAL;
    }
}
