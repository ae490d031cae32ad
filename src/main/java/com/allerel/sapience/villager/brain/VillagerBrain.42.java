package com.allerel.sapience.villager.brain;
import com.allerel.sapience.config.DevelopmentSettings;
import com.allerel.sapience.config.SapienceConfig;
import com.allerel.sapience.villager.communication.PresentationBudget;
import com.allerel.sapience.villager.communication.VillagerSpeech;
import com.allerel.sapience.villager.diagnostics.Diagnostics;
import com.allerel.sapience.villager.emotion.Emotion;
import com.allerel.sapience.villager.emotion.EmotionEngine;
import com.allerel.sapience.villager.emotion.EmotionState;
import com.allerel.sapience.villager.inventory.VillagerInventory;
import com.allerel.sapience.villager.knowledge.KnowledgeSystem;
import com.allerel.sapience.villager.memory.Memory;
import com.allerel.sapience.villager.memory.MemoryBank;
import com.allerel.sapience.villager.memory.MemoryType;
import com.allerel.sapience.villager.needs.NeedSystem;
import com.allerel.sapience.villager.needs.NeedType;
import com.allerel.sapience.villager.perception.PerceptionSystem;
import com.allerel.sapience.villager.perception.Stimulus;
import com.allerel.sapience.villager.perception.StimulusType;
import com.allerel.sapience.villager.personality.Personality;
import com.allerel.sapience.villager.personality.Trait;
import com.allerel.sapience.villager.psychology.PsychologySystem;
import com.allerel.sapience.villager.schedule.DailySchedule;
import com.allerel.sapience.villager.skills.SkillSystem;
import com.allerel.sapience.villager.skills.SkillType;
import com.allerel.sapience.villager.social.HumanValueShift;
import com.allerel.sapience.villager.social.ReactionDivergence;
import com.allerel.sapience.villager.social.Relationship;
import com.allerel.sapience.villager.social.SocialContactLedger;
import com.allerel.sapience.villager.social.SocialNetwork;
import com.allerel.sapience.villager.values.ValueShifts;
import com.allerel.sapience.villager.village.CareerOfferPolicy;
import com.allerel.sapience.villager.village.Chronicle;
import com.allerel.sapience.villager.village.VillageManager;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.class_1268;
import net.minecraft.class_1309;
import net.minecraft.class_1646;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2394;
import net.minecraft.class_2398;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_9334;

/**
 * The central cognitive system for a single villager.
 */
public class VillagerBrain {
    
    final class_1646 villager;
    final Personality personality;
    final EmotionState emotionState;
    private final EmotionEngine emotionEngine;
    final MemoryBank memoryBank;
    final NeedSystem needSystem;
    final SocialNetwork socialNetwork;
    private final SocialContactLedger contactLedger;
    final PerceptionSystem perception;
    private final KnowledgeSystem knowledge;
    final VillagerInventory inventory;
    private final SkillSystem skillSystem;
    final PsychologySystem psychologySystem;
    final VillagerSpeech speech;
    private final DailySchedule schedule;
    /** The villager's given name. */
    private String villagerName;
    
    // === Reaction state ===
    
    private boolean wasAfraid = false;

    // === Private-leak latch — one emotional leak per night. ===
    private boolean leakArmed = false;   // strong NEG + composure high enough
    private boolean leakedToday = false; // already leaked this night
    private int leakHoldUntilAge = Integer.MIN_VALUE; // villager.age the held
                                                      // leak pose expires
    private boolean leakDayInit = false;
    private boolean wasAsleepPhase = false;

    /** Per-player recent gifts as {category ordinal, tick} pairs. */
    private final LinkedHashMap<UUID, ArrayDeque<long[]>> recentGifts = new LinkedHashMap<>();
    private VillageManager.VillageRole careerOfferRole;
    private UUID careerOfferFrom;
    private long careerOfferTick = Long.MIN_VALUE;

    // === Gift categories (gift-affinity / saturation) ===

    /** Category of a gift item, used for per-player variety decay. */
    public enum GiftCategory { FLOWER, TOOL, WEAPON, BOOK, SHINY, FOOD, MISC }

    // === Character Awakening log. ===

    private void announceTraitShift(Trait old, Trait now) {
        // A missing or blank name falls back to a generic subject so the chronicle line still
        // reads correctly.
        String name = (villagerName != null && !villagerName.isBlank())
                ? villagerName : "A villager";
        String chronicle;
        String drama;
        // A null old trait means one was gained, and a null new trait means one was lost. The
        // wording differs for each case.
        if (old != null && now != null) {
            chronicle = name + " is not who they once were. The "
                    + old.label.toLowerCase() + " soul has grown "
                    + now.label.toLowerCase() + ".";
            drama = "\u00a77" + name + " is changed by their days: once \u00a7f"
                    + old.label + "\u00a77, now \u00a7f" + now.label
                    + "\u00a77.";
        } else if (old != null) {
            chronicle = "Time has worn the " + old.label.toLowerCase()
                    + " edge off " + name + ".";
            drama = "\u00a77" + name + " has mellowed, no longer so \u00a7f"
                    + old.label + "\u00a77.";
        } else {
            chronicle = name + " has grown " + now.label.toLowerCase()
                    + " over the years.";
            drama = "\u00a77" + name + " has grown \u00a7f" + now.label
                    + "\u00a77.";
        }
        Chronicle.record(Chronicle.Category.PERSONALITY_SHIFT,
                villager.method_5667(), null, 0, chronicle);
        broadcastDrama(drama, villager.method_23317(),
                villager.method_23318(), villager.method_23321(),
                class_2398.field_11215);
    }

    // === Skill mastery promotion ===

    /** Apply the value shift for any skill newly at the Master tier.
     *  Cheap no-op between mastery events. */
    private void checkSkillMastery() {
        java.util.Set<SkillType> mastered = skillSystem.consumeJustMastered();
        // When the set is non-empty but the world is not a server world, the returned set is
        // dropped without any value shift being applied.
        if (mastered.isEmpty()
                || !(villager.method_37908() instanceof class_3218 sw)) {
            return;
        }
        for (SkillType m : mastered) {
            HumanValueShift.skillMastery(sw, villager, m);
        }
    }

    // === Bond-tier milestone tracking ===

    /** Last observed bond tier per player; lazily seeded (no
     *  announcement on first sight — only actual climbs are
     *  recognized). */
    private final java.util.Map<java.util.UUID, Integer> lastBondTier =
            new java.util.HashMap<>();
    private static final int NBT_SCHEMA_VERSION = 11;

    /**
     * Watch each nearby player's bond tier; note + announce a climb.
     *
     * <p>A grudge of 0.25 or more holds the tier at zero.
     */
    private void checkBondMilestones() {
        if (!(villager.method_37908() instanceof class_3218 sw)) {
            return;
        }
        for (class_3222 p : sw.method_18456()) {
            // Squared distance, so 1156 is 34 blocks squared; players farther out are skipped and
            // keep their last recorded tier until they come back in range.
            if (p.method_5858(villager) > 1156) {
                continue;
            }
            java.util.UUID pid = p.method_5667();
            Relationship rel = socialNetwork.get(pid);
            if (rel == null) {
                continue;
            }
            // While the grudge is at or above 0.25 the recorded tier drops to zero. Once it eases,
            // climbing back to the earlier tier counts as a new climb and is announced again.
            int tier = psychologySystem.getGrudge(pid) >= 0.25f
                    ? 0 : bondTier(rel.getOverallDisposition());
            Integer prev = lastBondTier.get(pid);
            if (prev == null) {
                // The map holds at most 16 players. A player first seen after that is never
                // seeded, so their bond climbs are never announced.
                if (lastBondTier.size() < 16) {
                    lastBondTier.put(pid, tier); // first sight: seed only
                }
                continue;
            }
            // Only climbs (not drops) announce
            if (tier > prev && tier >= 1) {
                announceBondMilestone(p, tier);
                ValueShifts.shift(ValueShifts.Axis.RELATIONSHIP,
                        villager.method_5667(), pid, "tier" + prev, "tier" + tier, tier - prev,
                        villager.method_37908().method_8510());
            }
            lastBondTier.put(pid, tier);
        }
    }

    /**
     * Recognize a bond climb: a chronicle line and a drama toast with hearts.
     */
    private void announceBondMilestone(class_1657 player, int tier) {
        String who = displayName();
        String drama = tier >= 2
                ? "\u00a7a" + who + " has become devoted to you. "
                        + "They'd stand by you now."
                : "\u00a7a" + who + " has warmed to you. A friend now.";
        String chronicle = tier >= 2
                ? who + " became devoted to you."
                : who + " came to count you a friend.";
        broadcastDrama(drama, villager.method_23317(),
                villager.method_23318(), villager.method_23321(),
                class_2398.field_11201);
        Chronicle.record(Chronicle.Category.BOND,
                villager.method_5667(), player.method_5667(), 1,
                chronicle);
    }

    /** Brief relief smile when threat passes (fear drops from peak). */
    private void checkRelief() {
        float fear = emotionState.getIntensity(Emotion.FEAR);
        // Fear must rise above 0.5 and then fall below 0.2 before relief fires. Values between
        // these two thresholds neither arm nor trigger it, which prevents repeated smiles while
        // fear hovers.
        if (fear > 0.5f) {
            wasAfraid = true;
        } else if (wasAfraid && fear < 0.2f) {
            wasAfraid = false;
            emotionState.trigger(Emotion.JOY, 0.1f);
            if (villager.method_37908() instanceof class_3218 sw) {
                PresentationBudget.emitParticle(sw, villager.method_24515(),
                        class_2398.field_11204, PresentationBudget.Priority.SOCIAL,
                        villager.method_23317(), villager.method_23318() + villager.method_17682(),
                        villager.method_23321(), 2, 0.1, 0.1, 0.1, 0.01);
            }
        }
    }

    // === Private-leak (emotional load → night vulnerability). ===

    /** Poor rest on waking adds sadness and stress. */
    private void checkSleepQuality() {
        if (needSystem == null) {
            return;
        }
        // Rest satisfaction below 0.45 at waking counts as a poor night.
        if (needSystem.getSatisfaction(NeedType.REST) < 0.45f) {
            emotionState.trigger(Emotion.SADNESS, 0.18f);
            psychologySystem.addStress(0.1f);
        }
    }

    private void checkPrivateLeak() {
        boolean sleepPhase = schedule != null && schedule.shouldSleep();
        if (!leakDayInit) { wasAsleepPhase = sleepPhase; leakDayInit = true; }
        // A transition from sleep to awake marks a new day. The latch is cleared and rest quality
        // is checked exactly once per waking.
        if (wasAsleepPhase && !sleepPhase) { // dawn edge → fresh night
            leakedToday = false; leakArmed = false;
            checkSleepQuality();
        }
        wasAsleepPhase = sleepPhase;

        float feltNeg = Math.max(emotionState.getIntensity(Emotion.FEAR),
                emotionState.getIntensity(Emotion.SADNESS));
        // Arming is sticky. A strong feeling at any point during the day keeps the leak armed
        // until the next dawn, even after the feeling fades.
        if (!leakArmed && leakArmable(feltNeg, composure())) {
            leakArmed = true;
        }
        // Arming is checked before readiness, so a villager who becomes armed while already alone
        // at home at night leaks on the same tick.
        if (leakReady(leakArmed, leakedToday, sleepPhase, isAloneAtHome())) {
            firePrivateLeak();
        }
    }

    /** Pure latch predicate: a strong negative feeling with composure
     *  above 0.4 arms the leak. */
    public static boolean leakArmable(float feltNeg, float composure) {
        return feltNeg > 0.5f && composure > 0.4f;
    }

    public static boolean leakReady(boolean armed, boolean leakedToday,
            boolean night, boolean aloneAtHome) {
        return armed && !leakedToday && night && aloneAtHome;
    }

    /** Alone at home: within 4 blocks of the remembered home, with no
     *  villager and no player within 6 blocks. */
    private boolean isAloneAtHome() {
        class_2338 home = memoryBank.recallLocation("home");
        // Without a remembered home the villager is never considered alone at home, so the leak
        // cannot fire.
        if (home != null && villager.method_24515().method_19771(home, 4.0)) {
            for (class_1646 v : perception.getCachedNearbyVillagers()) {
                // Squared distance, so 36 is 6 blocks squared. This covers only the villagers in
                // the cached nearby list.
                if (villager.method_5858(v) < 36) return false;
            }
            return perception.getNearbyPlayers(6.0).isEmpty();
        }
        return false;
    }

    private void firePrivateLeak() {
        // Set before any output, so a silent leak still uses up the night's one leak.
        leakedToday = true;
        // Ties go to sadness, so equal fear and sadness produce the grief line first.
        boolean sadder = emotionState.getIntensity(Emotion.SADNESS)
                >= emotionState.getIntensity(Emotion.FEAR);
        // The pose is held for 60 ticks from the current age.
        leakHoldUntilAge = villager.field_6012 + 60;
        if (villager.method_37908() instanceof class_3218 sw) {
            class_2394 tell = sadder ? class_2398.field_18306
                    : class_2398.field_11202;
            PresentationBudget.emitParticle(sw, villager.method_24515(), tell,
                    PresentationBudget.Priority.SOCIAL, villager.method_23317(), villager.method_23318() + villager.method_17682(),
                    villager.method_23321(), 2, 0.1, 0.1, 0.1, 0.0);
        }
        // The line names a concrete past fact; with none to name, the
        // villager stays silent.
        String line = sadder ? sadLeakLine() : fearLeakLine();
        // If the dominant feeling has nothing concrete to name, the other kind of line is tried.
        // If neither has anything, the villager stays silent.
        if (line == null) {
            line = sadder ? fearLeakLine() : sadLeakLine();
        }
        if (line != null && SapienceConfig.get().enableSpeech) {
            speech.say(villager, line, emotionState, true);
        }
    }

    /** Grief line, or null when there is no named dead to miss. */
    private String sadLeakLine() {
        String lost = strongestNamedDead();
        if (lost == null) return null;
        return pick("I miss " + lost + ".",
                "It's so quiet now, without " + lost + ".",
                "I still can't believe " + lost + " is gone.",
                "I don't have to be strong tonight. I miss you, "
                        + lost + ".");
    }

    /** Fear line from the strongest moderate+ trauma, or null. */
    private String fearLeakLine() {
        String cause = worstFearCause();
        if (cause == null) return null;
        return switch (cause) {
            case "betrayed" -> pick("I trusted them. I still can't stop seeing it.",
                    "How do you trust anyone again, after that?");
            case "witnessed_death" -> pick("I keep seeing it happen, over and over.",
                    "It could have been me. It still could.");
            default -> pick("I'm still shaking from it.",
                    "I don't feel safe, even here.",
                    "Every shadow looks like them now.");
        };
    }

    /** The cause of the severest moderate-or-worse trauma, or null. */
    private String worstFearCause() {
        return severestTraumaCause(
                psychologySystem.getTraumas(), 0.3f);
    }

    /** Most severe trauma cause at or above minSeverity; ties keep the first. */
    public static String severestTraumaCause(java.util.List<PsychologySystem.Trauma> traumas,
            float minSeverity) {
        PsychologySystem.Trauma worst = null;
        for (PsychologySystem.Trauma t : traumas) {
            // The threshold is inclusive, but replacing the current worst needs a strictly greater
            // severity, so the earliest of equal traumas wins. An empty list gives null.
            if (t.getEffectiveSeverity() >= minSeverity && (worst == null
                    || t.getEffectiveSeverity() > worst.getEffectiveSeverity())) {
                worst = t;
            }
        }
        return worst == null ? null : worst.cause;
    }

    /** Debug seam: force one leak now (armed, night cap cleared),
     *  returning what it would say. */
    public String debugForcePrivateLeak() {
        // This clears the night cap, and firing sets it again, so a forced leak uses up the real
        // leak for the rest of that night.
        leakArmed = true; leakedToday = false;
        boolean sadder = emotionState.getIntensity(Emotion.SADNESS)
                >= emotionState.getIntensity(Emotion.FEAR);
        String line = sadder ? sadLeakLine() : fearLeakLine();
        if (line == null) line = sadder ? fearLeakLine() : sadLeakLine();
        firePrivateLeak();
        return line == null ? "SILENT" : line;
    }

    public String displayName() {
        if (villagerName == null || villagerName.isBlank()) {
            return "A villager";
        }
        // Babies go by their bare name; adults add an epithet — the
        // Master's earned title first, the trait nickname otherwise.
        if (villager.method_6109()) {
            return villagerName;
        }
        String ep = masterEpithet();
        if (ep == null) {
            ep = Trait.epithetOf(personality);
        }
        return ep == null ? villagerName : villagerName + " " + ep;
    }

    /** The Master's title — "the Master <role noun>" at the mastery
     *  gate (>= 0.85), null otherwise. */
    private String masterEpithet() {
        SkillType best = null;
        // The starting value sits just below the 0.85 gate, so any level at or above it beats it.
        // Among equal levels the earliest SkillType in enum order keeps the title.
        float bestLvl = 0.8499f;
        for (SkillType s : SkillType.values()) {
            float lvl = skillSystem.getLevel(s);
            if (lvl >= 0.85f && lvl > bestLvl) {
                bestLvl = lvl;
                best = s;
            }
        }
        return best == null ? null
                : "the Master " + best.getAgentNoun();
    }

    /** Self-narrator: the name other villagers would say. */
    private String selfName() {
        return displayName();
    }

    /** Display name for named villagers, the profile name for players,
     *  the custom name for other entities, "someone" otherwise. */
    private static String dramaLabel(class_1309 e) {
        if (e instanceof class_1646 ve) {
            VillagerBrain b = SmartVillagerManager
                    .getInstance().getBrain(ve);
            // Unnamed villagers fall through to the custom-name check and then to "someone".
            if (b != null && b.villagerName != null
                    && !b.villagerName.isBlank()) {
                return b.displayName();
            }
        }
        if (e instanceof class_1657 p) {
            return p.method_7334().getName();
        }
        if (e.method_5797() != null) {
            return e.method_5797().getString();
        }
        return "someone";
    }

    /** The name after the first ':' in a memory description, or null. */
    public static String deadNameFromDesc(String desc) {
        if (desc == null) {
            return null;
        }
        // For example "died:Bob" gives "Bob", "x:a:b" gives "a:b", and both "Bob:" and "Bob" give
        // null.
        int i = desc.indexOf(':');
        if (i >= 0 && i + 1 < desc.length()) {
            return desc.substring(i + 1);
        }
        return null;
    }

    public boolean onReceiveGift(class_1657 player, class_1799 stack) {
        // Captured before any work so the latency recorded at the end covers the whole reaction.
        long reactionStarted = villager.method_37908().method_8510();
        if (player == null || stack == null || stack.method_7960()) {
            return false;
        }
        // When danger takes priority the gift is refused and returns false, leaving the
        // relationship, inventory and gift history unchanged.
        if (yieldPlayerInteractionToDanger(player, reactionStarted, "GIFT")) {
            return false;
        }

        Relationship rel = socialNetwork.getOrCreate(player.method_5667());

        // Context: desperate (food while starving) and favorite category.
        boolean isFood = stack.method_57826(
                net.minecraft.class_9334.field_50075);
        // Desperation needs both an edible item and hunger satisfaction below 0.3. It drives the
        // double grudge release, the starving rescue memory and the extra loyalty.
        boolean desperate = isFood
                && needSystem.getSatisfaction(NeedType.HUNGER) < 0.3f;

        GiftCategory giftCat = categorizeGift(stack);
        // MISC is never treated as loved, even when it is the favorite category.
        boolean lovedGift = giftCat != GiftCategory.MISC
                && giftCat == favoriteGift();
        // Only weapons can be disliked, and only by villagers with bravery below 0.3. A disliked
        // gift gets no joy stimulus and no heart particles, and it adds fear further down.
        boolean dislikedGift = giftCat == GiftCategory.WEAPON
                && personality.getBravery() < 0.3f; // scared of weapons
        float value = giftValue(stack.method_7947(),
                personality.getAgreeableness(), desperate, giftCat,
                lovedGift, dislikedGift);

        // Per-player, per-category variety decay: the SAME category repeated
        // shrinks successive gifts, while a new category stays full.
        // The ledger ages out and is bounded.
        long giftTick = villager.method_37908().method_8510();
        // Whole player entries are dropped when their newest gift is more than 24000 ticks old.
        // peekLast is safe here because empty deques are removed first.
        recentGifts.entrySet().removeIf(
                e -> e.getValue().isEmpty()
                        || giftTick - e.getValue().peekLast()[1]
                                > 24000L);
        // Removing and re-inserting moves this player to the end of the LinkedHashMap insertion
        // order. Even a gift that ends up heavily saturated refreshes their place before the trim
        // to 32 players.
        java.util.ArrayDeque<long[]> recent = recentGifts.remove(player.method_5667());
        if (recent == null) {
            recent = new java.util.ArrayDeque<>();
        }
        recentGifts.put(player.method_5667(), recent); // LRU refresh: receipt alone promotes
        trimOldestUuidEntries(recentGifts, 32);
        // Within this player's deque, gifts older than 24000 ticks no longer count toward
        // saturation.
        recent.removeIf(g -> giftTick - g[1] > 24000L);
        // The count is taken before this gift is added, so the first gift of a category sees 0 and
        // stays at full value.
        int recentSameKind = 0;
        for (long[] g : recent) {
            if (g[0] == giftCat.ordinal()) {
                recentSameKind++;
            }
        }
        value *= giftSaturationMultiplier(recentSameKind);
        recent.addLast(new long[] {giftCat.ordinal(), giftTick});
        // At most 8 recent gifts are kept per player. Older ones fall off even if they are still
        // within the day window.
        while (recent.size() > 8) {
            recent.removeFirst();
        }
        if (lovedGift) {
            // Favorite gift: a spike of joy.
            emotionState.trigger(Emotion.JOY, 0.55f);
        }
        if (dislikedGift) {
            // Disliked (never joy).
            shakeHeadNo(false);
        }

        // A serious grievance mutes how much the gift moves the relationship.
        boolean seriousGrievance = rel.wasBetrayed()
                || psychologySystem.getGrudge(player.method_5667()) > 0.3f;
        // With a betrayal or a grudge above 0.3, the relationship gains only 20% of the value. For
        // example, a gift worth 0.5 counts as 0.1.
        rel.onGift(seriousGrievance ? value * 0.2f : value);
        contactLedger.note(player.method_5667(),
                SocialContactLedger.Kind.GIFT, giftTick,
                SocialContactLedger.Kind.GIFT.defaultQuality(),
                villager.method_24515(),
                villager.method_37908().method_27983()
                        .method_29177().toString());

        // Accept the gift into inventory.
        inventory.addOrDrop(stack.method_7972());
        boolean careerOpportunity = rememberCareerOffer(player, stack, rel, giftTick);

        // Loyalty is based on the full value, not the muted one, so a gift from an aggrieved
        // player still builds loyalty at the normal rate.
        psychologySystem.addLoyalty(player.method_5667(), value * 0.3f);
        // Gifts may ease the grudge directly, when the policy allows it.
        if (giftMayDirectlyEaseGrudge(
                psychologySystem.getGrudge(player.method_5667()),
                rel.wasBetrayed())) {
            psychologySystem.catharticRelease(player.method_5667());
            if (desperate) {
                // A desperate gift releases the grudge a second time, on top of the policy-allowed
                // release.
                psychologySystem.catharticRelease(player.method_5667()); // twice over
            }
        }
        // A gift is kind to receive from them.
        long giftNow = villager.method_37908().method_8510();
        knowledge.witness(player.method_5667(),
                KnowledgeSystem.Topic.IS_KIND, giftNow);
        if (desperate) {
            knowledge.witness(player.method_5667(),
                    KnowledgeSystem.Topic.HELPED_VILLAGER, giftNow);
        }

        // Each gift nudges personality slightly.
        personality.drift(0f, 0f, 0f, 0.002f, 0f);

        // Stimulus for the emotion engine (value drives gratitude), unless
        // disliked.
        if (!dislikedGift) {
            // The intensity is capped at 1 because value can exceed 1 for large or loved gifts.
            emotionEngine.processStimulus(new Stimulus(StimulusType.PLAYER_GIFT,
                            villager.method_24515(), player.method_5667(),
                            Math.min(1.0f, value), villager.method_37908().method_8510()),
                    socialNetwork);
        }

        // Remember it.
        if (desperate) {
            memoryBank.store(new Memory(MemoryType.SOCIAL,
                    Memory.EventKind.SAVED_WHEN_STARVING, Memory.Provenance.FIRSTHAND,
                    "saved_me_when_starving", villager.method_37908().method_8510(),
                    villager.method_24515(), player.method_5667(), Emotion.TRUST, 0.95f));
            // The desperation rescue additionally grants heightened loyalty.
            psychologySystem.addLoyalty(player.method_5667(), 0.4f);
            emotionState.trigger(Emotion.TRUST, 0.6f);
            emotionState.trigger(Emotion.JOY, 0.5f);
        } else {
            memoryBank.store(new Memory(MemoryType.SOCIAL,
                    Memory.EventKind.RECEIVED_GIFT, Memory.Provenance.FIRSTHAND,
                    "received_gift", villager.method_37908().method_8510(),
                    villager.method_24515(), player.method_5667(), Emotion.JOY,
                    Math.min(1.0f, value)));
        }

        if (dislikedGift) {
            emotionState.trigger(Emotion.FEAR, 0.35f);
        }

        lookAtSustained(player, 80);
        // Navigation is stopped only when the interaction may take over movement at this tick.
        // Otherwise the current path continues while the villager still looks at the player.
        if (interactionMayOwnMovement(giftTick)) {
            villager.method_5942().method_6340();
        }
        // Swing the main hand as a receiving gesture
        villager.method_6104(net.minecraft.class_1268.field_5808);

        if (villager.method_37908() instanceof class_3218 sw) {
            villager.method_5988().method_6226(player, 30f, 30f);
            if (!dislikedGift) {
                PresentationBudget.emitParticle(sw, villager.method_24515(), class_2398.field_11201,
                        PresentationBudget.Priority.SOCIAL, villager.method_23317(), villager.method_23318() + villager.method_17682(),
                        villager.method_23321(),
                        desperate || lovedGift ? 6 : 3, 0.3, 0.3, 0.3, 0.0);
            }

            if (player instanceof class_3222 sp) {
                String who = displayName();
                String item = stack.method_7964().getString();
                String msg = desperate
                        ? "§a" + who + " is grateful for the " + item + ". You may have saved their life."
                        : lovedGift ? "§a" + who + " lights up at the " + item + ". Just their kind of thing!"
                        : dislikedGift ? "§7" + who + " reluctantly accepts the " + item + "."
                        : "§a" + who + " appreciates the " + item + ".";
                // The warming hint is shown only below bond tier 1 and never for a disliked gift.
                // A disposition above 0.1 picks the warmer wording.
                if (!dislikedGift && bondTier(rel.getOverallDisposition()) < 1) {
                    msg += rel.getOverallDisposition() > 0.1f
                            ? " §8(warming to you)" : " §8(a little less of a stranger)";
                }
                if (careerOpportunity) {
                    msg += " §8(They consider what this tool could let them do; it does not decide their work.)";
                }
                sp.method_7353(class_2561.method_43470(msg), true);
                // The breakdown passes the same-category count taken before this gift, which
                // matches the saturation that was applied.
                if (com.allerel.sapience.config.DevelopmentSettings.interactionAnalysis()) {
                    sp.method_7353(class_2561.method_43470(
                            giftBreakdownLine(stack.method_7947(),
                                    personality.getAgreeableness(), desperate, giftCat,
                                    lovedGift, dislikedGift, recentSameKind)), false);
                }
            }
            ReactionDivergence.witness(sw, villager,
                    ReactionDivergence.Catalyst.GIFTED, 10.0);
        }
        recordReactionLatency("GIFT", player, reactionStarted, "gesture+particles+actionbar");
        return true;
    }

    private boolean rememberCareerOffer(class_1657 player, class_1799 stack,
            Relationship relationship, long now) {
        VillageManager.VillageRole offered =
                CareerOfferPolicy.roleFor(stack.method_7909());
        // Items that map to no role end here with no state change, as do missing player or
        // relationship data.
        if (offered == null || player == null || relationship == null) {
            return false;
        }
        VillageManager villages = VillageManager.getInstance();
        VillageManager.VillageRole current = villages.getRole(villager.method_5667());
        float aptitude = VillageManager.roleAptitude(this, offered);
        boolean eligible = CareerOfferPolicy.eligible(offered, current,
                relationship.getOverallDisposition(),
                psychologySystem.getGrudge(player.method_5667()),
                relationship.wasBetrayed(), aptitude,
                villages.hasOpenProductionRole(villager.method_5667(), offered), now, now);
        if (!eligible) {
            return false;
        }
        // Only the most recent eligible offer is kept. A later one replaces the role, the giver
        // and the tick.
        careerOfferRole = offered;
        careerOfferFrom = player.method_5667();
        careerOfferTick = now;
        com.allerel.sapience.villager.diagnostics.Diagnostics.get().event(
                "CAREER_OFFER_CONSIDERED", villager,
                "role=" + offered + " from=" + careerOfferFrom
                        + " aptitude=" + aptitude);
        return true;
    }

}
