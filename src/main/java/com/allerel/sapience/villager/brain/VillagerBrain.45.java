package com.allerel.sapience.villager.brain;

import com.allerel.sapience.SapienceMod;
import com.allerel.sapience.villager.building.Blueprint;
import com.allerel.sapience.villager.building.BuildingSystem;
import com.allerel.sapience.villager.combat.CombatSystem;
import com.allerel.sapience.villager.communication.VillagerSpeech;
import com.allerel.sapience.villager.culture.FoodCulture;
import com.allerel.sapience.villager.diagnostics.Diagnostics;
import com.allerel.sapience.villager.economy.EconomySystem;
import com.allerel.sapience.villager.emotion.EmotionState;
import com.allerel.sapience.villager.family.ComingOfAgeMentorship;
import com.allerel.sapience.villager.family.FamilySystem;
import com.allerel.sapience.villager.gathering.GatheringSystem;
import com.allerel.sapience.villager.genetics.Genome;
import com.allerel.sapience.villager.goals.HabitTracker;
import com.allerel.sapience.villager.inventory.VillagerInventory;
import com.allerel.sapience.villager.knowledge.KnowledgeSystem;
import com.allerel.sapience.villager.learning.LearningEngine;
import com.allerel.sapience.villager.math.DeterministicRandom;
import com.allerel.sapience.villager.memory.MemoryBank;
import com.allerel.sapience.villager.military.MilitarySystem;
import com.allerel.sapience.villager.needs.NeedSystem;
import com.allerel.sapience.villager.personality.Personality;
import com.allerel.sapience.villager.psychology.PsychologySystem;
import com.allerel.sapience.villager.skills.SkillSystem;
import com.allerel.sapience.villager.social.HumanContinuity;
import com.allerel.sapience.villager.social.SocialContactLedger;
import com.allerel.sapience.villager.social.SocialNetwork;
import com.allerel.sapience.villager.village.VillageManager;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Random;
import java.util.TreeSet;
import java.util.UUID;
import net.minecraft.class_1646;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2338;
import net.minecraft.class_2487;

/**
 * Per-villager state holder. It owns every subsystem and restores them from NBT one by one, so a
 * damaged entry costs only its own part.
 */
public class VillagerBrain {

    // ── Core identity ─────────────────────────────────────────────────────────
    final class_1646 villager;
    final Personality        personality;
    private Genome             genome;

    // ── Subsystems ────────────────────────────────────────────────────────────
    final EmotionState       emotionState;
    final MemoryBank         memoryBank;
    final NeedSystem         needSystem;
    final SocialNetwork      socialNetwork;
    private final SocialContactLedger contactLedger;
    private final HumanContinuity humanContinuity;
    private final LearningEngine     learningEngine;
    private final KnowledgeSystem    knowledge;
    final VillagerInventory inventory;
    private final SkillSystem        skillSystem;
    private final BuildingSystem     buildingSystem;
    final CombatSystem       combatSystem;
    private final GatheringSystem    gatheringSystem;
    private final FamilySystem       familySystem;
    private final ComingOfAgeMentorship comingOfAgeMentorship;
    private final MilitarySystem     militarySystem;
    private final EconomySystem      economySystem;
    final PsychologySystem      psychologySystem;
    private final SurvivalReflexes   survival;
    final ConsolationBehavior   consolation;
    final VillagerSpeech        speech;

    // ── Tick schedule ─────────────────────────────────────────────────────────
    private boolean initialized = false;

    /** Deterministic RNG — persisted across save/load. */
    private final DeterministicRandom rng;

    /** Counters for repetitive actions. */
    private final HabitTracker habits = new HabitTracker();

    private String villagerName;
    /** Absolute world tick until which this villager panics. */
    private long panicUntil = Long.MIN_VALUE;
    /** Absolute world tick until which this villager stays threatened. */
    private long threatenedUntil = Long.MIN_VALUE;
    /** Absolute world tick until which a wounded villager keeps sheltering. */
    private long woundedShelterUntil = Long.MIN_VALUE;
    /** Tick of the most recent bodily damage. */
    private long lastBodilyDamageTick = Long.MIN_VALUE;
    /** Last time recoverable hit points were restored by convalescence. */
    private long lastConvalescentHealTick = Long.MIN_VALUE;
    /** Elevation floor of the current threat-fleeing episode. */
    private int fleeEpisodeElevationFloor = Integer.MIN_VALUE;
    /** Deepest safe contour reached by the current wounded flight. */
    private int woundedFlightElevationFloor = Integer.MIN_VALUE;
    /** Whether the current flight has already used its contour relief. */
    private boolean fleeContourReliefUsed;
    /** Absolute world tick until which post-combat recovery lasts. */
    private long combatRecoveryUntil = Long.MIN_VALUE;
    /** Absolute world tick until which the villager returns to defend. */
    private long defenseReturnUntil = Long.MIN_VALUE;
    /** Last threat seen, by entity id and position. */
    private UUID lastThreatEntityId;
    private class_2338 lastThreatPos;
    /** Tick of the most recent surface exit while fleeing. */
    private long lastFleeSurfaceExitTick = Long.MIN_VALUE;
    /** Civic safety ceiling captured at first flee contact. */
    private int contactFleeCivicCeiling;
    /** Hits taken while fleeing that are not yet resolved. */
    private int unresolvedFleeAttritionHits;
    /** Learned direction from which threats approach. */
    private ThreatApproachLearning.State threatApproachState =
            ThreatApproachLearning.State.empty();
    /** Dead villagers already grieved for. */
    private final LinkedHashSet<UUID> grievedDead = new LinkedHashSet<>();
    /** Gatherer fund leakage state. */
    private boolean leakArmed = false;
    private boolean leakedToday = false;
    /** The bed this villager has claimed. */
    private class_2338 claimedBed;
    /** Whether the claimed bed's absence has already been noticed. */
    private boolean claimedBedMissingNoticed;
    /**
     * Set from the save only when true.
     */
    private boolean playerNamed = false;
    /** Tick of the last build-fund progress. */
    private long buildFundLastProgressAt = Long.MIN_VALUE;
    /** Pack count seen at the previous build-fund check. */
    private int buildFundLastPack;
    /** Whether this villager has committed to funding a build. */
    private boolean buildFundingCommitted;
    /**
     * Deadline for the funding commitment. It is read only when present, so older saves keep
     * Long.MIN_VALUE.
     */
    private long buildFundingCommittedUntil = Long.MIN_VALUE;
    /** Smaller replacement blueprint accepted under a funding commitment. */
    private Blueprint.Type buildFundStepDown;
    /**
     * Deadline and work ticks of the step-down. Work ticks stay within 0..1200 after load.
     */
    private long buildFundStepDownUntil;
    private int buildFundStepDownWorkTicks;
    // Guard drill readiness, kept within 0..255 on load.
    private int guardDrillReadiness;
    /** Day of the last guard drill. */
    private long lastGuardDrillDay = Long.MIN_VALUE;
    // Food culture (taste) state.
    private final FoodCulture foodCulture
            = new FoodCulture();

    // Per-villager anniversary tracking.
    /** Display name for anniversary speech; empty when nothing is known. */
    private String annivName = "";
    /** Highest anniversary milestone already spoken for. */
    private int annivMilestone;
    /** Harm strikes per player. */
    private final Map<UUID, Integer> playerStrikes = new HashMap<>();
    /**
     * Tick of each player's first harm, keyed like playerStrikes.
     */
    private final Map<UUID, Long> tutorialFirstHarmTick = new HashMap<>();

    // Player social relationship.
    /** Tick of the last apology. */
    private long lastApologyTick = -100000L;
    /** Tick of the last favor request. */
    private long lastFavorRequestTick = -100000L;

    /** UUID of the player currently being followed, or null. */
    private UUID followingPlayer = null;
    /** Absolute world tick until which a missing followed player is waited for. */
    private long followMissingGraceUntil = Long.MIN_VALUE;
    /** Tick when the Villager started following this player. */
    private long followStartTick = 0;
    /** Last tick the Villager gave a spontaneous escort remark. */
    private long lastFollowRemarkTick = -100000L;
    /** Last tick this Villager gave a gift to a player. */
    private long lastGiftToPlayerTick = -100000L;
    /** Pending career offer: role, offerer and tick. */
    private VillageManager.VillageRole careerOfferRole;
    private UUID careerOfferFrom;
    private long careerOfferTick = Long.MIN_VALUE;

    // ── Serialization ─────────────────────────────────────────────────────────

    public static VillagerBrain fromNbt(class_1646 villager, class_2487 nbt) {
        // Schema-forward guard: warn when a save was made by a newer version.
        int schema = nbt.method_10545("schemaVersion")
                ? nbt.method_10550("schemaVersion") : 0;
        // A save with no schemaVersion counts as schema 0. A newer schema only logs a warning, and
        // loading carries on with whatever keys are recognised.
        if (schema > 11) {
            SapienceMod.LOGGER.warn("Sapience: villager brain saved by a NEWER version (schema {} > {}); loading what we can. Update the mod to avoid losing state.",
                    schema, 11);
        }

        // If the personality cannot be read, even through an Error, the brain is built with the
        // villager-only constructor rather than aborting the load.
        Personality p = null;
        try {
            p = Personality.fromNbt(nbt.method_10562("personality"));
        } catch (Throwable t) {
            Diagnostics.get().exception("VillagerBrain.fromNbt:personality", t);
        }
        VillagerBrain brain = p != null
                ? new VillagerBrain(villager, p)
                : new VillagerBrain(villager);

        // Each subsystem load is guarded so one corrupt entry does not abort the whole load.
        loadGuarded("emotions",   () -> brain.emotionState.loadFromNbt(nbt.method_10562("emotions")));
        loadGuarded("memory",     () -> brain.memoryBank.loadFromNbt(nbt.method_10562("memory")));
        loadGuarded("social",     () -> brain.socialNetwork.loadFromNbt(nbt.method_10562("social")));
        // Without a saved ledger, observation begins at the current world tick, or at 0 when the
        // villager has no world.
        if (nbt.method_10545("contactLedger")) loadGuarded("contactLedger",
                () -> brain.contactLedger.loadFromNbt(nbt.method_10562("contactLedger"),
                        villager.method_37908() != null ? villager.method_37908().method_8510() : 0L));
        else brain.contactLedger.beginObservation(villager.method_37908() != null
                ? villager.method_37908().method_8510() : 0L);
        if (nbt.method_10545("humanContinuity")) loadGuarded("humanContinuity",
                () -> brain.humanContinuity.loadFromNbt(nbt.method_10562("humanContinuity")));
        loadGuarded("learning",   () -> brain.learningEngine.loadFromNbt(nbt.method_10562("learning")));
        loadGuarded("needs",      () -> brain.needSystem.loadFromNbt(nbt.method_10562("needs")));
        loadGuarded("skills",     () -> brain.skillSystem.loadFromNbt(nbt.method_10562("skills")));
        loadGuarded("inventory",  () -> brain.inventory.loadFromNbt(nbt.method_10562("inventory")));
        // An initialized villager saved before schema 6 without a pickaxe is given one.
        if (schema < 6 && nbt.method_10577("initialized") && brain.inventory.findPickaxe().method_7960()) {
            brain.inventory.addItem(new class_1799(class_1802.field_8647));
        }
        loadGuarded("family",     () -> brain.familySystem.loadFromNbt(nbt.method_10562("family")));
        if (nbt.method_10545("comingOfAgeMentorship")) loadGuarded("comingOfAgeMentorship",
                () -> brain.comingOfAgeMentorship.loadFromNbt(
                        nbt.method_10562("comingOfAgeMentorship"), villager.method_6109()));
        // If the genome is absent or fails to load it stays null, and getGenome derives one on
        // first use.
        if (nbt.method_10545("genome")) loadGuarded("genome", () -> brain.genome = Genome.fromNbt(nbt.method_10562("genome")));
        if (nbt.method_10545("psychology"))  loadGuarded("psychology",  () -> brain.psychologySystem.loadFromNbt(nbt.method_10562("psychology")));
        if (nbt.method_10545("habits")) loadGuarded("habits", () -> brain.habits.loadFromNbt(nbt.method_10562("habits")));
        if (nbt.method_10545("knowledge")) loadGuarded("knowledge", () -> brain.knowledge.loadFromNbt(nbt.method_10562("knowledge")));
        if (nbt.method_10545("foodCulture")) loadGuarded("foodCulture",
                () -> brain.foodCulture.loadFromNbt(nbt.method_10562("foodCulture")));
        if (nbt.method_10545("military"))     loadGuarded("military",     () -> brain.militarySystem.loadFromNbt(nbt.method_10562("military")));
        if (nbt.method_10545("combat"))       loadGuarded("combat",       () -> brain.combatSystem.loadFromNbt(nbt.method_10562("combat")));
        if (nbt.method_10545("survival"))     loadGuarded("survival",     () -> brain.survival.readNbt(nbt.method_10562("survival")));
        if (nbt.method_10545("economy"))
            loadGuarded("economy", () -> brain.economySystem.loadFromNbt(nbt.method_10562("economy"),
                    villager.method_37908() != null ? villager.method_37908().method_8510() : 0L));
        if (nbt.method_10545("building"))     loadGuarded("building",     () -> brain.buildingSystem.loadFromNbt(nbt.method_10562("building")));
        if (nbt.method_10545("gathering")) loadGuarded("gathering",  () -> brain.gatheringSystem.readNbt(nbt.method_10562("gathering")));
        // The RNG state is read outside loadGuarded, so a failure here is not isolated like the
        // subsystem loads.
        if (nbt.method_10545("rngState")) brain.rng.setState(nbt.method_10537("rngState"));
        if (nbt.method_10545("speech")) loadGuarded("speech", () -> brain.speech.readNbt(nbt.method_10562("speech")));
        brain.buildFundingCommitted = nbt.method_10577("buildFundingCommitted");
        if (nbt.method_10545("buildFundingCommittedUntil")) {
            brain.buildFundingCommittedUntil = nbt.method_10537("buildFundingCommittedUntil");
        }
        if (nbt.method_10545("buildFundLastProgressAt")) brain.buildFundLastProgressAt = nbt.method_10537("buildFundLastProgressAt");
        // A negative saved pack count is raised to 0.
        brain.buildFundLastPack = Math.max(0, nbt.method_10550("buildFundLastPack"));
        // For example, 300 loads as 255 and -5 as 0.
        brain.guardDrillReadiness = Math.max(0, Math.min(255, nbt.method_10550("guardDrillReadiness")));
        if (nbt.method_10545("lastGuardDrillDay")) {
            brain.lastGuardDrillDay = nbt.method_10537("lastGuardDrillDay");
        }

        // An unrecognised blueprint name leaves the step-down null, while its deadline below is
        // still read.
        if (nbt.method_10545("buildFundStepDown")) {
            try {
                brain.buildFundStepDown = Blueprint.Type.valueOf(nbt.method_10558("buildFundStepDown"));
            } catch (IllegalArgumentException ignored) {
                // Unknown blueprint type: leave the step-down unset.
            }
        }
        if (nbt.method_10545("buildFundStepDownUntil")) {
            brain.buildFundStepDownUntil = nbt.method_10537("buildFundStepDownUntil");
        }
        // Work ticks are kept within 0..1200. Saves without them get them derived from the time
        // left on the step-down deadline, but only when a known step-down type and a funding
        // commitment were both loaded. For example, a deadline at 5000 with the world at 4200
        // gives 800, a deadline 3000 ticks away is capped at 1200, and a deadline already past
        // gives 0.
        if (nbt.method_10545("buildFundStepDownWorkTicks")) {
            brain.buildFundStepDownWorkTicks = Math.max(0,
                    Math.min(1200, nbt.method_10550("buildFundStepDownWorkTicks")));
        } else if (brain.buildFundStepDown != null && brain.buildFundingCommitted) {
            // Older saves without stored work ticks: derive them from the remaining deadline,
            // capped at 1200.
            long now = villager.method_37908() != null ? villager.method_37908().method_8510() : 0L;
            long legacyRemaining = Math.max(0L, brain.buildFundStepDownUntil - now);
            brain.buildFundStepDownWorkTicks = (int) Math.min(1200L, legacyRemaining);
        }
        // This must stay after the commitment flag and all three step-down fields are read, since
        // it works from their loaded values.
        brain.refreshCommittedStepDownDeadline(
                villager.method_37908() != null ? villager.method_37908().method_8510() : 0L);
        if (nbt.method_10545("consoleRestUntil")) brain.consolation.restUntil = nbt.method_10537("consoleRestUntil");
        if (nbt.method_10545("threatenedUntil")) brain.threatenedUntil = nbt.method_10537("threatenedUntil");
        if (nbt.method_10545("panicUntil")) brain.panicUntil = nbt.method_10537("panicUntil");
        if (nbt.method_10545("woundedShelterUntil")) brain.woundedShelterUntil = nbt.method_10537("woundedShelterUntil");
        // Saved elevation floors are kept only within the world's height range plus a small margin.
        if (nbt.method_10545("fleeEpisodeElevationFloor")) {
            int savedFloor = nbt.method_10550("fleeEpisodeElevationFloor");
            int bottom = villager.method_37908().method_31607() - 6;
            int top = villager.method_37908().method_31600() + 2;
            if (savedFloor >= bottom && savedFloor <= top) {
                brain.fleeEpisodeElevationFloor = savedFloor;
            }
        }
        if (nbt.method_10545("woundedFlightElevationFloor")) {
            int savedFloor = nbt.method_10550("woundedFlightElevationFloor");
            int bottom = villager.method_37908().method_31607() - 2;
            int top = villager.method_37908().method_31600() + 2;
            if (savedFloor >= bottom && savedFloor <= top) {
                brain.woundedFlightElevationFloor = savedFloor;
            }
        }
        brain.fleeContourReliefUsed = nbt.method_10577("fleeContourReliefUsed");
        if (nbt.method_10545("combatRecoveryUntil")) brain.combatRecoveryUntil = nbt.method_10537("combatRecoveryUntil");
        long convalescenceNow = villager.method_37908() != null
                ? villager.method_37908().method_8510() : 0L;
        // Both convalescence ticks are restored against the same current tick.
        if (nbt.method_10545("lastBodilyDamageTick")) {
            brain.lastBodilyDamageTick =
                    restoreConvalescenceTick(nbt.method_10537("lastBodilyDamageTick"), convalescenceNow);
        }
        if (nbt.method_10545("lastConvalescentHealTick")) {
            brain.lastConvalescentHealTick =
                    restoreConvalescenceTick(nbt.method_10537("lastConvalescentHealTick"), convalescenceNow);
        }
        if (nbt.method_10545("defenseReturnUntil")) brain.defenseReturnUntil = nbt.method_10537("defenseReturnUntil");
        if (nbt.method_10545("lastThreatPos")) brain.lastThreatPos = class_2338.method_10092(nbt.method_10537("lastThreatPos"));
        if (nbt.method_25928("lastThreatEntity")) {
            brain.lastThreatEntityId = nbt.method_25926("lastThreatEntity");
        }
        // All three markers must be present and valid; otherwise the learned state stays empty.
        if (nbt.method_10545("threatApproachOctant")
                && nbt.method_10545("threatApproachObservations")
                && nbt.method_10545("threatApproachLastObserved")) {
            int octant = nbt.method_10550("threatApproachOctant");
            int observations = nbt.method_10550("threatApproachObservations");
            long observed = nbt.method_10537("threatApproachLastObserved");
            // With no world, the check below compares the observed tick with itself, so only the
            // ranges decide. With a world, a tick later than the current world time rejects the
            // whole learned state.
            long now = villager.method_37908() == null ? observed
                    : villager.method_37908().method_8510();
            // Accepted ranges: octant 0..7, observations 1..3, and an observed tick from 0 up to
            // now. A zero observation count therefore never loads.
            if (octant >= 0 && octant <= 7
                    && observations > 0 && observations <= 3
                    && observed >= 0L && observed <= now) {
                brain.threatApproachState = new ThreatApproachLearning.State(
                        octant, observations, observed);
            }
        }
        if (nbt.method_10545("lastFleeSurfaceExitTick")) {
            brain.lastFleeSurfaceExitTick = nbt.method_10537("lastFleeSurfaceExitTick");
        }
        if (nbt.method_10545("contactFleeCivicCeiling")) {
            // The civic ceiling is clamped to 0..256 and the unresolved hits below to 0..3.
            brain.contactFleeCivicCeiling = Math.max(0, Math.min(256,
                    nbt.method_10550("contactFleeCivicCeiling")));
        }
        if (nbt.method_10545("unresolvedFleeAttritionHits")) {
            brain.unresolvedFleeAttritionHits = Math.max(0, Math.min(3,
                    nbt.method_10550("unresolvedFleeAttritionHits")));
        }
        if (nbt.method_10545("grievedDead")) {
            long[] gd = nbt.method_10565("grievedDead");
            // Dead villager ids are stored as a flat long array of most/least significant pairs. A
            // trailing odd element is ignored, and at most 64 distinct ids are kept; duplicates do
            // not add to the count.
            for (int gi = 0; gi + 1 < gd.length && brain.grievedDead.size() < 64; gi += 2) {
                brain.grievedDead.add(new UUID(gd[gi], gd[gi + 1]));
            }
        }
        // Anniversary speech identity and milestone.
        if (nbt.method_10545("annivName")) {
            brain.annivName = nbt.method_10558("annivName");
            brain.annivMilestone = nbt.method_10550("annivMilestone");
        }
        if (nbt.method_25928("followingPlayer")) {
            brain.followingPlayer = nbt.method_25926("followingPlayer");
            long now = villager.method_37908().method_8510();
            // Give the grace window on load — the player may not be loaded yet.
            brain.followMissingGraceUntil = now + 200;
            brain.followStartTick = restorePastTick(
                    nbt.method_10545("followStartTick"), nbt.method_10537("followStartTick"), now, now);
            brain.lastFollowRemarkTick = restorePastTick(
                    nbt.method_10545("lastFollowRemarkTick"), nbt.method_10537("lastFollowRemarkTick"), now, now);
        }
        if (nbt.method_10545("lastGiftToPlayerTick")) {
            long now = villager.method_37908().method_8510();
            // -100000L matches the field's initial value.
            brain.lastGiftToPlayerTick = restorePastTick(true,
                    nbt.method_10537("lastGiftToPlayerTick"), -100000L, now);
        }
        // An offer needs its role, offerer and tick. An unknown role clears all three, so a
        // partial offer never survives.
        if (nbt.method_10545("careerOfferRole") && nbt.method_25928("careerOfferFrom")
                && nbt.method_10545("careerOfferTick")) {
            try {
                brain.careerOfferRole = VillageManager
                        .VillageRole.valueOf(nbt.method_10558("careerOfferRole"));
                brain.careerOfferFrom = nbt.method_25926("careerOfferFrom");
                long now = villager.method_37908().method_8510();
                brain.careerOfferTick = restorePastTick(true,
                        nbt.method_10537("careerOfferTick"), now, now);
            } catch (IllegalArgumentException ignored) {
                brain.careerOfferRole = null;
                brain.careerOfferFrom = null;
                brain.careerOfferTick = Long.MIN_VALUE;
            }
        }
        if (nbt.method_10545("lastApologyTick")) {
            long now = villager.method_37908().method_8510();
            brain.lastApologyTick = restorePastTick(true,
                    nbt.method_10537("lastApologyTick"), -100000L, now);
        }
        if (nbt.method_10545("lastFavorRequestTick")) {
            long now = villager.method_37908().method_8510();
            brain.lastFavorRequestTick = restorePastTick(true,
                    nbt.method_10537("lastFavorRequestTick"), -100000L, now);
        }
        // The bed is kept only when its height is within 2 blocks of the world's range. The
        // missing-noticed flag is restored only together with an accepted bed.
        if (nbt.method_10545("claimedBed")) {
            class_2338 saved =
                    class_2338.method_10092(nbt.method_10537("claimedBed"));
            int bottom = villager.method_37908().method_31607() - 2;
            int top = villager.method_37908().method_31600() + 2;
            if (saved.method_10264() >= bottom && saved.method_10264() <= top) {
                brain.claimedBed = saved;
                brain.claimedBedMissingNoticed = nbt.method_10577("claimedBedMissingNoticed");
            }
        }
        // Per-player harm strikes: at most 16 players, read in sorted key order.
        if (nbt.method_10545("tutorialGrace")) loadGuarded("tutorialGrace", () -> {
            class_2487 grace = nbt.method_10562("tutorialGrace");
            long now2 = villager.method_37908() != null ? villager.method_37908().method_8510() : 0L;
            // Keys are read in sorted order, so the same 16 players are kept on every load when a
            // save has more. Keys that are not UUIDs are skipped. Rows whose strikes clamp to 0
            // are dropped and do not count toward the 16.
            for (String key : new TreeSet<>(grace.method_10541())) {
                if (brain.playerStrikes.size() >= 16) break;
                UUID id;
                try { id = UUID.fromString(key); }
                catch (IllegalArgumentException ignored) { continue; }
                class_2487 row = grace.method_10562(key);
                int strikes = Math.max(0, Math.min(255, row.method_10550("strikes")));
                long first = restorePastTick(row.method_10545("firstHarm"),
                        row.method_10537("firstHarm"), now2, now2);
                // Strikes and first-harm tick are only ever stored together, so the two maps share
                // the same keys.
                if (strikes > 0) {
                    brain.playerStrikes.put(id, strikes);
                    brain.tutorialFirstHarmTick.put(id, first);
                }
            }
        });
        if (nbt.method_10545("name"))        brain.villagerName     = nbt.method_10558("name");
        // This can only set the flag. It is never cleared here.
        if (nbt.method_10577("playerNamed")) brain.playerNamed    = true;
        brain.initialized = nbt.method_10577("initialized");
        brain.leakedToday = nbt.method_10577("leakedToday");
        brain.leakArmed   = nbt.method_10577("leakArmed");
        long currentWorldTick = villager.method_37908() != null
                ? villager.method_37908().method_8510() : 0L;
        // The time since the last simulated tick is reconciled only after every subsystem has
        // loaded. Emotion and psychology must already hold their saved state before passive time
        // is applied.
        long passiveElapsed = PassiveTimeReconciler.elapsedWorldTicks(
                nbt.method_10545("lastSimulatedWorldTick"),
                nbt.method_10537("lastSimulatedWorldTick"), currentWorldTick);
        brain.emotionState.reconcilePassiveTime(passiveElapsed);
        brain.psychologySystem.reconcilePassiveCooldowns(passiveElapsed, currentWorldTick);
        // This runs after the inventory load, so ownership is reconciled against the loaded items.
        brain.inventory.reconcileLoadedWeaponOwnership();
        // Applied last, after the name and the player-named flag are both restored.
        brain.applyName();
        return brain;
    }

    /** Restores one brain subsystem in isolation (see fromNbt). */
    private static void loadGuarded(String part, Runnable load) {
        try {
            load.run();
        } catch (Throwable t) {
            Diagnostics.get().exception("VillagerBrain.fromNbt:" + part, t);
        }
    }

    // ── Accessors ─────────────────────────────────────────────────────────────

    public KnowledgeSystem getKnowledge()      { return knowledge; }
    public Personality     getPersonality()    { return personality; }
    public Genome          getGenome()         {
        // Seeded from the hash of the villager's UUID, so the same villager always derives the
        // same genome when none was saved.
        if (genome == null) genome = Genome.fromSeed(new Random(villager.method_5667().hashCode()));
        return genome;
    }
    public void            setGenome(Genome g) { this.genome = g; }
    public EmotionState    getEmotionState()   { return emotionState; }
    public MemoryBank      getMemoryBank()     { return memoryBank;   }
    public NeedSystem      getNeedSystem()     { return needSystem;   }
    public SocialNetwork   getSocialNetwork()  { return socialNetwork; }
    /** UUID of the player being followed, or null. */
    public UUID  getFollowingPlayerId() { return followingPlayer; }
    public LearningEngine  getLearningEngine() { return learningEngine; }
    public VillagerInventory getInventory()   { return inventory;    }
    public SkillSystem     getSkillSystem()    { return skillSystem;  }
    public BuildingSystem  getBuildingSystem() { return buildingSystem; }
    public CombatSystem    getCombatSystem()   { return combatSystem; }
}
