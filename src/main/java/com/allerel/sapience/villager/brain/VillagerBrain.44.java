package com.allerel.sapience.villager.brain;
import com.allerel.sapience.config.DevelopmentSettings;
import com.allerel.sapience.villager.building.Blueprint;
import com.allerel.sapience.villager.building.BuildingSystem;
import com.allerel.sapience.villager.combat.CombatSystem;
import com.allerel.sapience.villager.communication.VillagerSpeech;
import com.allerel.sapience.villager.culture.FoodCulture;
import com.allerel.sapience.villager.diagnostics.Diagnostics;
import com.allerel.sapience.villager.economy.EconomySystem;
import com.allerel.sapience.villager.emotion.Emotion;
import com.allerel.sapience.villager.emotion.EmotionState;
import com.allerel.sapience.villager.family.ComingOfAgeMentorship;
import com.allerel.sapience.villager.family.FamilySystem;
import com.allerel.sapience.villager.gathering.GatheringSystem;
import com.allerel.sapience.villager.goals.HabitTracker;
import com.allerel.sapience.villager.inventory.VillagerInventory;
import com.allerel.sapience.villager.knowledge.KnowledgeSystem;
import com.allerel.sapience.villager.learning.LearningEngine;
import com.allerel.sapience.villager.math.DeterministicRandom;
import com.allerel.sapience.villager.memory.MemoryBank;
import com.allerel.sapience.villager.military.MilitarySystem;
import com.allerel.sapience.villager.needs.NeedSystem;
import com.allerel.sapience.villager.needs.NeedType;
import com.allerel.sapience.villager.personality.Personality;
import com.allerel.sapience.villager.psychology.PsychologySystem;
import com.allerel.sapience.villager.religion.ReligionSystem;
import com.allerel.sapience.villager.religion.RitualParticipationPolicy;
import com.allerel.sapience.villager.schedule.DailySchedule;
import com.allerel.sapience.villager.skills.SkillSystem;
import com.allerel.sapience.villager.social.HumanContinuity;
import com.allerel.sapience.villager.social.PersonalEventMeaning;
import com.allerel.sapience.villager.social.ReactionDivergence;
import com.allerel.sapience.villager.social.Relationship;
import com.allerel.sapience.villager.social.SocialContactLedger;
import com.allerel.sapience.villager.social.SocialNetwork;
import com.allerel.sapience.villager.village.VillageManager;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import net.minecraft.class_1297;
import net.minecraft.class_1646;
import net.minecraft.class_2338;
import net.minecraft.class_2487;

public class VillagerBrain {

    // ──────────────────────────────────────────────────────
    // Core systems
    // ──────────────────────────────────────────────────────

    final class_1646 villager;
    final Personality personality;
    final EmotionState emotionState;
    final MemoryBank memoryBank;
    final NeedSystem needSystem;
    final SocialNetwork socialNetwork;
    private final SocialContactLedger contactLedger;
    private final HumanContinuity humanContinuity;
    private final LearningEngine learningEngine;
    private final KnowledgeSystem knowledge;
    final VillagerInventory inventory;
    private final SkillSystem skillSystem;
    private final BuildingSystem buildingSystem;
    final CombatSystem combatSystem;
    private final GatheringSystem gatheringSystem;

    private final FamilySystem             familySystem;
    private final ComingOfAgeMentorship comingOfAgeMentorship;
    private final MilitarySystem           militarySystem;
    private final EconomySystem            economySystem;
    final PsychologySystem           psychologySystem;

    // Survival reflexes
    private final SurvivalReflexes survival;

    final ConsolationBehavior consolation;
    final VillagerSpeech speech;

    private final DailySchedule schedule;

    private boolean initialized = false;
    private final DeterministicRandom rng;

    private final HabitTracker habits = new HabitTracker();

    private String villagerName;

    // ── Fear registers ──
    // Absolute world ticks; Long.MIN_VALUE means unset.
    private long panicUntil = Long.MIN_VALUE;
    private long threatenedUntil = Long.MIN_VALUE;
    private long woundedShelterUntil = Long.MIN_VALUE;
    private long lastBodilyDamageTick = Long.MIN_VALUE;
    private long lastConvalescentHealTick = Long.MIN_VALUE;

    // Elevation floors for the current flight. Integer.MIN_VALUE means none.
    private int fleeEpisodeElevationFloor = Integer.MIN_VALUE;
    private int woundedFlightElevationFloor = Integer.MIN_VALUE;
    private boolean fleeContourReliefUsed;

    // ── Defense learning ──
    private long combatRecoveryUntil = Long.MIN_VALUE;
    private long defenseReturnUntil = Long.MIN_VALUE;
    private UUID lastThreatEntityId;
    private class_2338 lastThreatPos;
    private long lastFleeSurfaceExitTick = Long.MIN_VALUE;
    private int contactFleeCivicCeiling;
    /**
     * Capped at 3 when saved.
     */
    private int unresolvedFleeAttritionHits;
    private ThreatApproachLearning.State threatApproachState = ThreatApproachLearning.State.empty();

    // ── Dead villagers already grieved ──
    private final LinkedHashSet<UUID> grievedDead = new LinkedHashSet<>();

    private boolean leakedToday = false;
    private boolean leakArmed = false;

    // ──────────────────────────────────────────────────────
    // Bed claiming
    // ──────────────────────────────────────────────────────
    private class_2338 claimedBed;

    // Whether the claimed bed has already been noticed as missing.
    private boolean claimedBedMissingNoticed;

    // Whether a player has named this villager.
    private boolean playerNamed = false;

    private long buildFundLastProgressAt = Long.MIN_VALUE;
    private int buildFundLastPack;
    private boolean buildFundingCommitted;
    private long buildFundingCommittedUntil = Long.MIN_VALUE;
    private Blueprint.Type buildFundStepDown;
    private long buildFundStepDownUntil;
    private int buildFundStepDownWorkTicks;
    private int guardDrillReadiness;

    private long lastGuardDrillDay = Long.MIN_VALUE;
    private final FoodCulture foodCulture = new FoodCulture();

    private String annivName = "";
    private int annivMilestone;
    private final Map<UUID, Integer> playerStrikes = new HashMap<>();
    private final Map<UUID, Long> tutorialFirstHarmTick = new HashMap<>();

    private long lastApologyTick = -100000L;
    private long lastFavorRequestTick = -100000L;
    private UUID followingPlayer = null;
    private long followStartTick = 0L;
    private long lastFollowRemarkTick = -100000L;
    private long lastGiftToPlayerTick = -100000L;
    private VillageManager.VillageRole careerOfferRole;
    private UUID careerOfferFrom;
    private long careerOfferTick = Long.MIN_VALUE;

    public float reactToWitnessedCatalyst(class_1646 subject,
                                          ReactionDivergence.Catalyst catalyst) {
        UUID sid = subject.method_5667();
        // A villager witnessing itself gets neither emotion nor valence.
        if (sid.equals(villager.method_5667())) return 0f;

        Relationship rel = socialNetwork.get(sid);
        // A missing relationship counts as neutral disposition 0.
        float disp = rel != null ? rel.getOverallDisposition() : 0f;
        float grudge = psychologySystem.getGrudge(sid);
        // Only the partner and children count as family here. Ritual participation also counts
        // both parents.
        boolean family = sid.equals(familySystem.getPartnerId())
                || familySystem.getChildren().contains(sid);
        VillageManager.VillageRole role =
                VillageManager.getInstance().getRole(villager.method_5667());
        // Warriors and leaders are treated as responsible for the person involved.
        boolean responsible = role == VillageManager.VillageRole.WARRIOR
                || role == VillageManager.VillageRole.LEADER;

        PersonalEventMeaning.Response meaning = PersonalEventMeaning.interpret(
                catalyst == ReactionDivergence.Catalyst.STRUCK
                        ? PersonalEventMeaning.Event.PERSON_STRUCK
                        : PersonalEventMeaning.Event.PERSON_GIFTED,
                new PersonalEventMeaning.Context(disp, grudge,
                        personality.getAgreeableness(), personality.getAnxietyProneness(),
                        personality.getBravery(), needSystem.getSatisfaction(NeedType.SAFETY),
                        needSystem.getSatisfaction(NeedType.HUNGER), family, responsible, true));

        // COLD_SATISFACTION and SHARED_JOY both trigger joy. Any other meaning triggers no
        // emotion, but its signed valence is still returned.
        switch (meaning.meaning()) {
            case PROTECTIVE_ANGER -> {
                emotionState.trigger(Emotion.ANGER, meaning.primaryIntensity());
                emotionState.trigger(Emotion.FEAR, meaning.secondaryIntensity());
            }
            case ANXIOUS_CONCERN -> {
                emotionState.trigger(Emotion.FEAR, meaning.primaryIntensity());
                emotionState.trigger(Emotion.SADNESS, meaning.secondaryIntensity());
            }
            case COLD_SATISFACTION -> emotionState.trigger(Emotion.JOY, meaning.primaryIntensity());
            case SHARED_JOY -> emotionState.trigger(Emotion.JOY, meaning.primaryIntensity());
            case ENVY -> {
                emotionState.trigger(Emotion.ANGER, meaning.primaryIntensity());
                emotionState.trigger(Emotion.SADNESS, meaning.secondaryIntensity());
            }
            case QUIET_APPROVAL -> emotionState.trigger(Emotion.TRUST, meaning.primaryIntensity());
            default -> { }
        }
        return meaning.signedValence();
    }

    public RitualParticipationPolicy.Reason ritualParticipationReason() {
        ReligionSystem religion = ReligionSystem.getInstance();
        ReligionSystem.Ritual ritual = religion.getActiveRitual();
        class_2338 location = religion.getRitualLocation();
        UUID subject = religion.getRitualSubject();
        Relationship subjectRelationship =
                subject == null ? null : socialNetwork.get(subject);
        float disposition =
                subjectRelationship == null ? 0f : subjectRelationship.getOverallDisposition();
        // A null ritual subject is never family and has disposition 0.
        boolean family = subject != null && (subject.equals(familySystem.getPartnerId())
                || subject.equals(familySystem.getParentA())
                || subject.equals(familySystem.getParentB())
                || familySystem.getChildren().contains(subject));
        VillageManager.VillageRole role =
                VillageManager.getInstance().getRole(villager.method_5667());
        // Without a world, the escape-commitment check runs at tick 0.
        long now = villager.method_37908() == null
                ? 0L
                : villager.method_37908().method_8510();
        // All of these must hold. method_6032() must be at least 40% of method_6063(), for example
        // 8 when that is 20. Hunger and safety satisfaction must be at least 0.35 and rest at
        // least 0.25, with no combat and no escape commitment.
        boolean survivalReady = villager.method_5805()
                && villager.method_6032() >= villager.method_6063() * 0.40f
                && needSystem.getSatisfaction(NeedType.HUNGER) >= 0.35f
                && needSystem.getSatisfaction(NeedType.REST) >= 0.25f
                && needSystem.getSatisfaction(NeedType.SAFETY) >= 0.35f
                && !combatSystem.isInCombat()
                && !hasEscapeCommitment(now);
        return RitualParticipationPolicy.decide(ritual,
                religion.isRitualFor(villager.method_5667(), villager.method_37908()),
                location != null && villager.method_24515().method_19771(location, 48.0),
                schedule != null && schedule.shouldSleep(), survivalReady,
                family, disposition,
                role == VillageManager.VillageRole.LEADER,
                role == VillageManager.VillageRole.FARMER,
                needSystem.getSatisfaction(NeedType.SOCIAL),
                personality.getExtraversion());
    }

    // ──────────────────────────────────────────────────────
    // Utility
    // ──────────────────────────────────────────────────────

    class_1646 findVillager(UUID id) {
        // Only entities found in the box grown by 32.0 are checked. A matching id outside it
        // yields null.
        for (class_1297 e : villager.method_37908().method_8335(villager, villager.method_5829().method_1014(32.0))) {
            if (e instanceof class_1646 v && v.method_5667().equals(id)) return v;
        }
        return null;
    }

    // ──────────────────────────────────────────────────────
    // NBT Serialization
    // ──────────────────────────────────────────────────────

    public class_2487 toNbt() {
        class_2487 nbt = new class_2487();
        // The layout version is written with the data so a loader can tell which set of keys to
        // expect.
        nbt.method_10569("schemaVersion", 11);
        // The tick is omitted when method_37908() is null.
        if (villager.method_37908() != null) {
            nbt.method_10544("lastSimulatedWorldTick", villager.method_37908().method_8510());
        }
        nbt.method_10566("personality", personality.toNbt());
        nbt.method_10566("genome", getGenome().toNbt());
        nbt.method_10566("emotions", emotionState.toNbt());
        nbt.method_10566("memory", memoryBank.toNbt());
        nbt.method_10566("social", socialNetwork.toNbt());
        nbt.method_10566("contactLedger", contactLedger.toNbt());
        nbt.method_10566("humanContinuity", humanContinuity.toNbt());
        nbt.method_10566("learning", learningEngine.toNbt());
        nbt.method_10566("needs", needSystem.toNbt());
        nbt.method_10566("skills", skillSystem.toNbt());
        nbt.method_10566("inventory", inventory.toNbt());
        nbt.method_10566("family", familySystem.toNbt());
        nbt.method_10566(
                "comingOfAgeMentorship",
                comingOfAgeMentorship.toNbt()
        );
        nbt.method_10566("psychology", psychologySystem.toNbt());
        nbt.method_10566("habits", habits.toNbt());
        nbt.method_10566("knowledge", knowledge.toNbt());
        nbt.method_10566("foodCulture", foodCulture.toNbt());
        nbt.method_10566("military", militarySystem.toNbt());
        nbt.method_10566("combat", combatSystem.toNbt());
        nbt.method_10566("survival", survival.writeNbt());
        nbt.method_10566("economy", economySystem.toNbt());
        nbt.method_10566("building", buildingSystem.saveToNbt());
        nbt.method_10566("gathering", gatheringSystem.writeNbt());
        // The random state is saved so the deterministic sequence continues across reloads rather
        // than restarting.
        nbt.method_10544("rngState", rng.getState());
        nbt.method_10566("speech", speech.writeNbt());
        nbt.method_10556("buildFundingCommitted", buildFundingCommitted);
        // Unset ticks are omitted rather than written as Long.MIN_VALUE. A reader must restore the
        // sentinel when the key is absent.
        if (buildFundingCommittedUntil != Long.MIN_VALUE) {
            nbt.method_10544("buildFundingCommittedUntil",
                    buildFundingCommittedUntil);
        }
        if (buildFundLastProgressAt != Long.MIN_VALUE) {
            nbt.method_10544("buildFundLastProgressAt",
                    buildFundLastProgressAt);
        }
        nbt.method_10569("buildFundLastPack", buildFundLastPack);
        if (buildFundStepDown != null) {
            nbt.method_10582("buildFundStepDown", buildFundStepDown.name());
        }
        // Unlike the other tick fields, this one uses 0 rather than Long.MIN_VALUE as its unset
        // value.
        if (buildFundStepDownUntil != 0L) {
            nbt.method_10544("buildFundStepDownUntil",
                    buildFundStepDownUntil);
        }
        if (buildFundStepDownWorkTicks > 0) {
            nbt.method_10569("buildFundStepDownWorkTicks",
                    buildFundStepDownWorkTicks);
        }

        if (villagerName != null) nbt.method_10582("name", villagerName);
        if (playerNamed) nbt.method_10556("playerNamed", true);

        nbt.method_10556("initialized", initialized);

        nbt.method_10556("leakedToday", leakedToday);
        nbt.method_10556("leakArmed", leakArmed);
        nbt.method_10544("consoleRestUntil", consolation.restUntil);

        if (threatenedUntil != Long.MIN_VALUE) {
            nbt.method_10544("threatenedUntil", threatenedUntil);
        }
        if (panicUntil != Long.MIN_VALUE) {
            nbt.method_10544("panicUntil", panicUntil);
        }
        if (woundedShelterUntil != Long.MIN_VALUE) {
            nbt.method_10544("woundedShelterUntil", woundedShelterUntil);
        }

        if (fleeEpisodeElevationFloor != Integer.MIN_VALUE) {
            nbt.method_10569(
                    "fleeEpisodeElevationFloor",
                    fleeEpisodeElevationFloor
            );
        }
        if (woundedFlightElevationFloor != Integer.MIN_VALUE) nbt.method_10569("woundedFlightElevationFloor", woundedFlightElevationFloor);
        if (fleeContourReliefUsed) nbt.method_10556("fleeContourReliefUsed", true);
        if (combatRecoveryUntil != Long.MIN_VALUE) {
            nbt.method_10544("combatRecoveryUntil", combatRecoveryUntil);
        }
        if (lastBodilyDamageTick != Long.MIN_VALUE) {
            nbt.method_10544("lastBodilyDamageTick",
                    lastBodilyDamageTick);
        }
        if (lastConvalescentHealTick != Long.MIN_VALUE) {
            nbt.method_10544("lastConvalescentHealTick",
                    lastConvalescentHealTick);
        }
        if (defenseReturnUntil != Long.MIN_VALUE) {
            nbt.method_10544("defenseReturnUntil", defenseReturnUntil);
        }
        if (lastThreatPos != null) {
            nbt.method_10544("lastThreatPos",
                    lastThreatPos.method_10063());
        }
        if (lastThreatEntityId != null) {
            nbt.method_25927("lastThreatEntity", lastThreatEntityId);
        }
        // The three approach keys are written together, and only for a real observation: a
        // non-negative octant with at least one observation.
        if (threatApproachState.octant() >= 0 && threatApproachState.observations() > 0) {
            nbt.method_10569("threatApproachOctant", threatApproachState.octant());
            nbt.method_10569("threatApproachObservations", threatApproachState.observations());
            nbt.method_10544("threatApproachLastObserved", threatApproachState.lastObserved());
        }
        if (lastFleeSurfaceExitTick != Long.MIN_VALUE) {
            nbt.method_10544("lastFleeSurfaceExitTick", lastFleeSurfaceExitTick);
        }
        if (contactFleeCivicCeiling > 0) {
            nbt.method_10569("contactFleeCivicCeiling", contactFleeCivicCeiling);
        }
        if (unresolvedFleeAttritionHits > 0) {
            // Only up to 3 attrition hits are saved, so a count of 5 reloads as 3.
            nbt.method_10569("unresolvedFleeAttritionHits", Math.min(3, unresolvedFleeAttritionHits));
        }
        // Follow ticks are saved only while a player is being followed.
        if (followingPlayer != null) {
            nbt.method_25927("followingPlayer", followingPlayer);
            nbt.method_10544("followStartTick", followStartTick);
            nbt.method_10544("lastFollowRemarkTick", lastFollowRemarkTick);
        }
        // These cooldown ticks start at -100000, and they are omitted while they still hold that
        // value. A reader must fall back to the same -100000 for them.
        if (lastGiftToPlayerTick != -100000L) nbt.method_10544("lastGiftToPlayerTick", lastGiftToPlayerTick);
        // A career offer is saved only when role, sender and tick are all set. A partial offer is
        // dropped on save.
        if (careerOfferRole != null && careerOfferFrom != null
                && careerOfferTick != Long.MIN_VALUE) {
            nbt.method_10582("careerOfferRole", careerOfferRole.name());
            nbt.method_25927("careerOfferFrom", careerOfferFrom);
            nbt.method_10544("careerOfferTick", careerOfferTick);
        }
        if (lastApologyTick != -100000L) nbt.method_10544("lastApologyTick", lastApologyTick);
        if (lastFavorRequestTick != -100000L) nbt.method_10544("lastFavorRequestTick", lastFavorRequestTick);
        // The missing-bed flag means nothing without a bed, so it is written only with one.
        if (claimedBed != null) {
            nbt.method_10544("claimedBed", claimedBed.method_10063());
            nbt.method_10556("claimedBedMissingNoticed", claimedBedMissingNoticed);
        }
        if (!playerStrikes.isEmpty()) {
            class_2487 grace = new class_2487();
            // Rows are sorted by player UUID before the limit, so the same 16 players are always
            // the ones kept. Strike counts for any further players are not saved.
            playerStrikes.entrySet().stream()
                    .sorted(Map.Entry.comparingByKey())
                    .limit(16L).forEach(e -> {
                class_2487 row = new class_2487();
                // Strike counts are clamped to 0..255. A player with no first-harm tick is written
                // with 0, and negative ticks are raised to 0.
                row.method_10569("strikes", Math.max(0, Math.min(255, e.getValue())));
                row.method_10544("firstHarm",
                        Math.max(0L, tutorialFirstHarmTick.getOrDefault(e.getKey(), 0L)));
                grace.method_10566(e.getKey().toString(), row);
            });
            nbt.method_10566("tutorialGrace", grace);
        }
        if (!annivName.isEmpty()) {
            nbt.method_10582("annivName", annivName);
            nbt.method_10569("annivMilestone", annivMilestone);
        }
        if (guardDrillReadiness > 0) nbt.method_10569("guardDrillReadiness", guardDrillReadiness);
        if (lastGuardDrillDay != Long.MIN_VALUE) nbt.method_10544("lastGuardDrillDay", lastGuardDrillDay);
        if (!grievedDead.isEmpty()) {
            // Dead villager ids are packed two longs per id, most significant bits first and then
            // least significant, so a reader must take the array in pairs. LinkedHashSet iteration
            // keeps insertion order, so the array lists them in the order they were grieved.
            long[] gd = new long[grievedDead.size() * 2]; int gi = 0;
            for (UUID u : grievedDead) { gd[gi++] = u.getMostSignificantBits(); gd[gi++] = u.getLeastSignificantBits(); }
            nbt.method_10564("grievedDead", gd);
        }
        // The budget is taken after every key is written so that it measures the full payload.
        recordNbtBudget(nbt);
        return nbt;
    }

    private void recordNbtBudget(class_2487 nbt) {
        // This is skipped unless a development setting is on, because it renders the whole tag to
        // a string twice per save.
        if (!DevelopmentSettings.forceActive() && !DevelopmentSettings.interactionAnalysis()) return;
        TreeMap<String, Integer> sizes = new TreeMap<>();
        int total = nbt.toString().getBytes(StandardCharsets.UTF_8).length;
        // Only top-level compound children are measured one by one. Primitives and arrays such as
        // grievedDead count only toward the total.
        for (String key : nbt.method_10541()) {
            if (nbt.method_10580(key) instanceof class_2487 compound) {
                sizes.put(key, compound.toString().getBytes(StandardCharsets.UTF_8).length);
            }
        }
        int largest = sizes.values().stream().mapToInt(Integer::intValue).max().orElse(0);
        String detail = "total=" + total + " largest=" + largest + " systems=" + sizes;
        // The totals are UTF-8 lengths of the string form, not the binary NBT size. The alarm
        // fires when the whole tag is over 131,072 bytes or any one subsystem compound is over
        // 65,536 bytes. For example, a 70,000-byte memory compound raises it even if the total is
        // small.
        Diagnostics.get().event(total <= 131_072 && largest <= 65_536 ? "NBT_SIZE" : "NBT_SIZE_ALARM", villager, detail);
    }

}
