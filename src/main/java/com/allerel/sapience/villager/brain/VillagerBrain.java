package com.allerel.sapience.villager.brain;

import com.allerel.sapience.villager.awareness.AwarenessSystem;
import com.allerel.sapience.villager.building.Blueprint;
import com.allerel.sapience.villager.building.BuildingSystem;
import com.allerel.sapience.villager.combat.CombatSystem;
import com.allerel.sapience.villager.communication.VillagerSpeech;
import com.allerel.sapience.villager.economy.EconomySystem;
import com.allerel.sapience.villager.emotion.EmotionEngine;
import com.allerel.sapience.villager.emotion.EmotionState;
import com.allerel.sapience.villager.family.ComingOfAgeMentorship;
import com.allerel.sapience.villager.family.FamilySystem;
import com.allerel.sapience.villager.gathering.GatheringSystem;
import com.allerel.sapience.villager.genetics.Genome;
import com.allerel.sapience.villager.goals.Goal;
import com.allerel.sapience.villager.goals.GoalPlanner;
import com.allerel.sapience.villager.goals.HabitTracker;
import com.allerel.sapience.villager.inventory.VillagerInventory;
import com.allerel.sapience.villager.knowledge.KnowledgeSystem;
import com.allerel.sapience.villager.learning.LearningEngine;
import com.allerel.sapience.villager.math.DeterministicRandom;
import com.allerel.sapience.villager.memory.MemoryBank;
import com.allerel.sapience.villager.military.MilitarySystem;
import com.allerel.sapience.villager.needs.NeedSystem;
import com.allerel.sapience.villager.perception.PerceptionSystem;
import com.allerel.sapience.villager.perception.Stimulus;
import com.allerel.sapience.villager.personality.Personality;
import com.allerel.sapience.villager.psychology.PsychologySystem;
import com.allerel.sapience.villager.schedule.DailySchedule;
import com.allerel.sapience.villager.skills.SkillSystem;
import com.allerel.sapience.villager.social.HumanContinuity;
import com.allerel.sapience.villager.social.SocialContactLedger;
import com.allerel.sapience.villager.social.SocialNetwork;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_11;
import net.minecraft.class_1297;
import net.minecraft.class_1646;
import net.minecraft.class_2338;
import net.minecraft.class_243;

/**
 * Per-villager decision state: handles to every subsystem, cadence counters, latches and small
 * bounded caches. Tick fields such as the Until, After and Tick ones start at Long.MIN_VALUE, so
 * every real game tick compares as later than them until they are first set. Package-private
 * fields are read by other brain helpers in this package.
 */
public class VillagerBrain {

    final class_1646 villager;
    final Personality personality;
    private Genome genome;
    final EmotionState emotionState;
    private final EmotionEngine emotionEngine;
    /** Package-visible so other brain helpers can read the villager's memories. */
    final MemoryBank memoryBank;
    final NeedSystem needSystem;
    /** Package-visible so other brain helpers can read this villager's relationships. */
    final SocialNetwork socialNetwork;
    private final SocialContactLedger contactLedger;
    private final HumanContinuity humanContinuity;
    final PerceptionSystem perception;
    private final LearningEngine learningEngine;
    private final GoalPlanner goalPlanner;
    private final KnowledgeSystem knowledge;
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
    /** Skill-driven harvesting of crops and chests. */
    private final VillagerForaging foraging;
    final VillagerSpeech speech;
    private final DailySchedule schedule;
    private int tickCounter = 0;
    private boolean initialized = false;

    /** The villager's currently active committed Goal, or null. Package-visible so
     *  other brain helpers can consult it. */
    Goal currentGoal;
    /** The villager's current state string (idle/resting/fleeing/...). */
    private String currentState = "idle";
    /** The last perception sweep. */
    private List<Stimulus> lastStimuli = Collections.emptyList();
    /** Last voiced threat distance for an edge-triggered narration: -1 = clear. */
    private double lastThreatDist = -1;
    private final DeterministicRandom rng;
    private final HabitTracker habits = new HabitTracker();

    /** The villager's read of what's around it -- player-awareness and threat state. */
    private final AwarenessSystem awareness = new AwarenessSystem();

    /** Cadence counter for the nearest-player scan. */
    private int nearestPlayerCheck = 0;
    /** Distance to the nearest player at the last scan. */
    private double nearestPlayerDist = Double.MAX_VALUE;
    /** Per-role perception cadence counter. */
    private int perceptionPhase = 0;
    /** Per-role planning cadence counter. */
    private int planPhase = 0;

    /** The villager's own name. */
    private String villagerName;

    /** Last body position and how long the body has stayed stuck. */
    private class_243 lastBodyPos;
    int stuckTicks;

    /** Recent exposed-ledge evidence: the surface cell that stalled and for how long. */
    private class_2338 exposedLedgeStallOrigin;
    private int exposedLedgeStallTicks;
    /** Tick until which a movement intent counts for exposed-ledge stall observations. */
    private long exposedLedgeMovementIntentUntil = Long.MIN_VALUE;

    /** No-headway detector for active travel. */
    private class_2338 activeNavigationProgressOrigin;
    private Goal.Type activeNavigationProgressOwner;
    private int activeNavigationNoHeadwayTicks;
    /**
     * Eighty ticks (four seconds at 20 ticks per second) of no headway before active travel counts
     * as stalled.
     */
    private static final int ACTIVE_NAVIGATION_STALL_TICKS = 80;

    /** Final storage approach progress tracking. */
    private class_2338 storageTripTarget;
    /**
     * Starts at Double.MAX_VALUE so the first measured distance always counts as an improvement.
     */
    private double storageTripBestDistanceSquared = Double.MAX_VALUE;
    /**
     * Long.MIN_VALUE here means no progress or observation has been recorded yet.
     */
    private long storageTripLastProgressTick = Long.MIN_VALUE;
    private long storageTripLastObservedTick = Long.MIN_VALUE;
    /**
     * Observations come at least 20 ticks (1 s) apart, and a trip stalls after 100 ticks (5 s)
     * without progress.
     */
    private static final long STORAGE_TRIP_OBSERVATION_GAP = 20L;
    private static final long STORAGE_TRIP_STALL_TICKS = 100L;
    /**
     * Measured in squared blocks, the same unit as storageTripBestDistanceSquared.
     */
    private static final double STORAGE_TRIP_PROGRESS_EPSILON_SQUARED = 0.5;

    /** The partner and body tile of a narrow-passage yield. */
    private UUID passageYieldPartner;
    private class_2338 passageYieldConflictCell;
    /** The destination being crossed. */
    private class_2338 passageYieldDestination;
    /** The route adopted for the yield. */
    private class_11 passageYieldPath;
    private Goal.Type passageYieldGoalOwner;
    /** End tick of the current passage yield. */
    private long passageYieldUntil = Long.MIN_VALUE;
    /** End tick of the passage courtesy cooldown. */
    private long passageCourtesyCooldownUntil = Long.MIN_VALUE;
    /** Pair-keyed passage cooldowns. */
    private final LinkedHashMap<UUID, Long> passagePairCooldowns = new LinkedHashMap<>();

    private static final double PASSAGE_NEIGHBOR_RANGE = 2.75;
    /**
     * The retry cooldown is 20 ticks (1 s) and the per-pair cooldown 80 ticks (4 s).
     */
    private static final long PASSAGE_RETRY_COOLDOWN_TICKS = 20L;
    private static final long PASSAGE_PAIR_COOLDOWN_TICKS = 80L;
    /**
     * Caps passagePairCooldowns. That map keeps insertion order, so its first entry is always the
     * oldest.
     */
    private static final int MAX_PASSAGE_PAIR_COOLDOWNS = 8;

    /** How long and how close travel avoids a learned hazard tile. */
    private static final long LEARNED_HAZARD_AVOIDANCE_TICKS = 48_000L;
    /**
     * A 1.10 radius covers the four side neighbours of a hazard tile, whose centres are 1.0 away,
     * but not the diagonal ones, about 1.41 away. The avoidance above lasts 48,000 ticks, two
     * in-game days.
     */
    private static final double LEARNED_HAZARD_ROUTE_RADIUS = 1.10;

    /** Return from a displaced perch to its own ordinary route. */
    private class_2338 exposedLedgeRecoveryDestination;
    private class_11 exposedLedgeRecoveryPath;
    private class_2338 exposedLedgeRecoveryProgressOrigin;
    private int exposedLedgeRecoveryStalledTicks;
    private long exposedLedgeRecoveryUntil = Long.MIN_VALUE;
    /** Origin and column cursor of the nearest-ground scan, kept so one scan can span
     *  several ticks. Null origin = restart. */
    private class_2338 exposedLedgeRecoverySearchOrigin;
    private int exposedLedgeRecoveryColumnCursor;
    private static final int EXPOSED_LEDGE_STALL_TICKS = 200; // 10 seconds
    /**
     * A 40-tick grace, two seconds.
     */
    private static final long EXPOSED_LEDGE_INTENT_GRACE_TICKS = 40L;
    private static final int EXPOSED_LEDGE_RECOVERY_RADIUS = 6;
    /** Bounded path probes before a conservative descent step. */
    private static final int EXPOSED_LEDGE_RECOVERY_PATH_PROBES = 12;
    /**
     * The recovery route gets 160 ticks (8 s) in all and counts as stalled after 40 ticks (2 s)
     * without progress.
     */
    private static final int EXPOSED_LEDGE_RECOVERY_ROUTE_TICKS = 160;
    private static final int EXPOSED_LEDGE_RECOVERY_ROUTE_STALL_TICKS = 40;

    private int pitRestTicks;
    private int displacedTicks;
    /** The displaced villager committed to the escape path. */
    private boolean displacedEscapeCommitted;
    /**
     * Allows four stalled actions at one height. The retry backoff is 600 ticks (30 s).
     */
    private static final int DISPLACED_ESCAPE_STALLED_ACTION_LIMIT = 4;
    private static final long DISPLACED_ESCAPE_RETRY_BACKOFF = 600L;
    /** Tick before which no new displaced escape is tried. */
    private long displacedEscapeRetryAfter = Long.MIN_VALUE;
    /** Highest observed body block height during the escape. */
    private int displacedEscapeHighestY = Integer.MIN_VALUE;
    /** Body-block height of the last stalled action, and the last reported height. */
    private int displacedEscapeLastActionY = Integer.MIN_VALUE;
    /**
     * Integer.MIN_VALUE means no height has been recorded, so any real body height is higher.
     */
    private int displacedEscapeLastReportedY = Integer.MIN_VALUE;
    /** Stalled attempts at the current observed height. */
    private int displacedEscapeStalledActions;
    private boolean displacedWalkoutAnnounced;
    private boolean displacedEscapePauseAnnounced;

    /** Cached flag: are we currently fighting? */
    private boolean actuallyEngaged;

    /** Villager base movement speed, lazily cached; -1 = not yet read. */
    private double baseMoveSpeed = -1;
    private static final double VILLAGER_BASE_SPEED = 0.5;

    /** Whether the last tick had a combat goal active. */
    private boolean wasInCombat;

    /** Route assigned to the current combat target, and that target's id. */
    private class_11 combatNavigationPath;
    private UUID combatNavigationTargetId;

    /** Panic-flee expiration tick. */
    private long panicUntil = Long.MIN_VALUE;

    /** Tick before which the villager treats nearby living entities as possibly hostile. */
    private long threatenedUntil = Long.MIN_VALUE;
    /**
     * 1,200 ticks, one minute of shelter-only mode.
     */
    private static final long WOUNDED_SHELTER_TICKS = 1_200L;
    private static final float SERIOUS_WOUND_RECOVERY_FLOOR = 0.6f;
    /** Wounded shelter-only mode expiry. */
    private long woundedShelterUntil = Long.MIN_VALUE;

    /** Staged convalescence: capped healing steps bounded by hunger, rest and safety floors. */
    private static final long CONVALESCENCE_STEP_TICKS = 200L;
    /**
     * At one 1.0 health step every 200 ticks, regaining 10 health takes 2,000 ticks (100 s).
     */
    private static final float CONVALESCENCE_HEALTH_STEP = 1.0f;
    private static final float CONVALESCENCE_HUNGER_FLOOR = 0.55f;
    private static final float CONVALESCENCE_REST_FLOOR = 0.7f;
    private static final float CONVALESCENCE_SAFETY_FLOOR = 0.35f;
    private static final float CONVALESCENCE_HUNGER_COST = 0.01f;
    /**
     * Long.MIN_VALUE means no damage or heal has been recorded yet.
     */
    private long lastBodilyDamageTick = Long.MIN_VALUE;
    private long lastConvalescentHealTick = Long.MIN_VALUE;
    /** Elevation floors for the current flee episode and for wounded flight. */
    private int fleeEpisodeElevationFloor = Integer.MIN_VALUE;
    private int woundedFlightElevationFloor = Integer.MIN_VALUE;

    private boolean fleeContourReliefUsed;

    /** Post-threat settling: a tick before which a villager that was fleeing does not
     *  pick up or eat food. */
    private long combatRecoveryUntil = Long.MIN_VALUE;
    private long confirmedAlarmMobilizationUntil = Long.MIN_VALUE;

    /** Expiry of the exposed-night shelter latch. */
    private long exposedNightShelterUntil = Long.MIN_VALUE;
    /** Return-to-safety intent after a defensive encounter. */
    private static final long DEFENSE_RETURN_TICKS = 1200L;
    /**
     * Return intent lasts 1,200 ticks (one minute), within a radius of 12 blocks.
     */
    private static final int INNER_DEFENSE_RETURN_RADIUS = 12;
    private long defenseReturnUntil = Long.MIN_VALUE;
    /** Refuge chosen during an urgent flight. */
    private class_2338 emergencyShelter;
    /** Throttle for the night-flee shelter lookup. */
    private long nightFleeShelterLookupAfter = Long.MIN_VALUE;
    /** The entity that opened the current danger perimeter. */
    private UUID lastThreatEntityId;
    private long lastDepositConvertLogTick = Long.MIN_VALUE;

    /** Urgent shelter approach and its progress tracking. */
    private int urgentShelterPathFailures;
    private class_2338 shelterReachTarget;
    private boolean urgentShelterExitAnnounced;
    private class_2338 shelterProgressTarget;
    private class_2338 shelterProgressOrigin;
    private int shelterNoHorizontalProgressTicks;

    /** Shelter recovery route when the approach stalls. */
    private class_11 shelterRecoveryPath;
    private class_2338 shelterRecoveryTarget;
    private class_2338 shelterRecoveryProgressOrigin;
    private int shelterRecoveryNoHorizontalProgressTicks;
    private long shelterRecoveryUntil = Long.MIN_VALUE;
    private long shelterRecoveryRetryAfter = Long.MIN_VALUE;
    private long shelterRouteRetryAfter = Long.MIN_VALUE;
    private boolean shelterRecoverySurfaceExit;
    private class_2338 shelterDirectRecoveryOrigin;
    private class_2338 shelterDirectRecoveryTarget;
    private long shelterDirectRecoveryStarted = Long.MIN_VALUE;
    private long shelterDirectRecoveryUntil = Long.MIN_VALUE;
    private class_2338 failedShelterDirectRecoveryOrigin;
    /**
     * Caps failedShelterDirectRecoveryTargets at four entries.
     */
    private static final int SHELTER_DIRECT_RECOVERY_FAILURE_CAPACITY = 4;
    private final Set<class_2338> failedShelterDirectRecoveryTargets = new HashSet<>();
    /**
     * Same timing as the ledge recovery: a 160-tick route, a 40-tick stall limit and 40-tick
     * direct attempts, with an 80-tick (4 s) gap between retries.
     */
    private static final int SHELTER_RECOVERY_ROUTE_TICKS = 160;
    private static final int SHELTER_RECOVERY_STALL_TICKS = 40;
    private static final int SHELTER_DIRECT_RECOVERY_TICKS = 40;
    private static final long SHELTER_RECOVERY_RETRY_TICKS = 80L;

    private class_2338 lastStructureFireOrigin;
    private long structureFireAlertUntil = Long.MIN_VALUE;

    /** Flee destination and route state. */
    private class_2338 lastThreatPos;
    private class_2338 fleeDestination;
    private class_11 fleeNavigationPath;
    private class_2338 committedFleeDirectStepTarget;
    private class_2338 deferredFleeDirectStepTarget;
    private long deferredFleeDirectStepUntil = Long.MIN_VALUE;
    private boolean fleeDestinationSheltered;
    private boolean fleeDestinationNaturalRefuge;
    private boolean fleeDestinationRangedScreened;
    private boolean fleeDestinationDirectStep;
    /**
     * Caps failedDirectFleeTargets at 12 entries.
     */
    private static final int MAX_FAILED_DIRECT_FLEE_STEPS_PER_ORIGIN = 12;
    private class_2338 failedDirectFleeOrigin;
    private final Set<class_2338> failedDirectFleeTargets = new HashSet<>();
    /**
     * Caps failedFleeClimbTargets at 4 entries.
     */
    private static final int MAX_FAILED_FLEE_CLIMBS_PER_ORIGIN = 4;
    private class_2338 failedFleeClimbOrigin;
    private final Set<class_2338> failedFleeClimbTargets = new HashSet<>();
    private long fleeRepathAfter = Long.MIN_VALUE;
    private int fleeCandidateCursor;
    private long lastFleeSurfaceExitTick = Long.MIN_VALUE;
    private boolean fleeDestinationSurfaceExit;
    private boolean fleeDestinationContactCorridor;
    private long fleeSurfaceExitCommitUntil = Long.MIN_VALUE;
    private boolean surfaceExitReplanAfterLanding;
    private class_2338 fleeProgressDestination;
    private double fleeProgressBestDistanceSq = Double.MAX_VALUE;
    /**
     * -1 means no path node reached yet. Together with the Double.MAX_VALUE best distance, the
     * first sample always counts as progress.
     */
    private int fleeProgressBestPathNode = -1;
    private int fleeProgressStalledTicks;
    private final LinkedHashMap<class_2338, Long> edgePerchRecoveryReceipts = new LinkedHashMap<>();
    private long lastEdgePerchRecoveryTick = Long.MIN_VALUE;
    /**
     * The receipts map keeps insertion order, so trimming past eight entries can start at the
     * oldest. The global retry gap is 10 ticks and the per-support gap 40 ticks.
     */
    private static final int MAX_EDGE_PERCH_RECOVERY_RECEIPTS = 8;
    private static final long EDGE_PERCH_GLOBAL_RETRY_TICKS = 10L;
    private static final long EDGE_PERCH_SUPPORT_RETRY_TICKS = 40L;
    private class_2338 shelteredDoorHandoffDoor;
    private class_2338 shelteredDoorHandoffTarget;
    private long shelteredDoorTopologyGraceUntil = Long.MIN_VALUE;
    private int fleeNoRouteRefreshes;
    private int contactFleeCivicCeiling;
    private static final int CONTACT_FLEE_EDGE_TRIGGER_RADIUS = 28;
    private static final int CONTACT_FLEE_EXTENSION = 12;
    private static final int CONTACT_FLEE_TURN_MARGIN = 4;
    /**
     * Upper bound for contactFleeCivicCeiling. The trigger radius is 28 blocks, the extension 12
     * and the turn margin 4.
     */
    private static final int MAX_CONTACT_FLEE_CEILING = 256;

    /** Direct melee contact handling. */
    private static final double DIRECT_MELEE_CONTACT_DISTANCE_SQ = 9.0;
    /**
     * The contact distance above is squared: 9.0 means within 3 blocks. Repeat shoves wait 10
     * ticks between them and use 0.75 strength.
     */
    private static final long REPEAT_CONTACT_SHOVE_COOLDOWN_TICKS = 10L;
    private static final float REPEAT_CONTACT_SHOVE_STRENGTH = 0.75f;
    private static final int MAX_BRACED_RETREAT_CONTACT_BODIES = 4;
    private static final long CORNERED_DEFENSIVE_STRIKE_COOLDOWN_TICKS = 20L;
    private static final long COVERING_RETREAT_COOLDOWN_TICKS = 40L;
    private static final long DIRECT_MELEE_STALL_URGENCY_TICKS = 40L;
    private static final long DIRECT_MELEE_THREAT_MEMORY_TICKS = 100L;
    /**
     * Squared range: 256.0 is 16 blocks. Melee threats are remembered for 100 ticks (5 s), ranged
     * ones for 40 ticks (2 s).
     */
    private static final double DIRECT_MELEE_THREAT_MEMORY_RANGE_SQ = 256.0;
    private static final long DIRECT_RANGED_THREAT_MEMORY_TICKS = 40L;
    private UUID repeatContactPursuerId;
    private int repeatContactPursuerHits;
    private long repeatContactPursuerHitTick = Long.MIN_VALUE;
    private long lastRangedThreatHitTick = Long.MIN_VALUE;
    private int fleeEpisodeMeleeContactHits;
    private long fleeEpisodeMeleeContactTick = Long.MIN_VALUE;
    private class_2338 fleeEpisodeMeleeContactPos;
    private int unresolvedFleeAttritionHits;
    private long repeatContactShoveTick = Long.MIN_VALUE;
    private UUID bracedContactBodyId;
    private class_2338 bracedContactVillagerAnchor;
    private int bracedContactNoEscapeBeats;
    private long corneredDefensiveStrikeTick = Long.MIN_VALUE;
    private long coveringRetreatTick = Long.MIN_VALUE;
    /**
     * Starts from the empty learning state. An appliedThreatApproachLearnedAt of Long.MIN_VALUE
     * means nothing has been applied yet.
     */
    private ThreatApproachLearning.State threatApproachState = ThreatApproachLearning.State.empty();
    private long appliedThreatApproachLearnedAt = Long.MIN_VALUE;
    private static final long DIRECT_MELEE_ROUTE_PRIORITY_TICKS = 40L;
    private long directMeleeRoutePriorityUntil = Long.MIN_VALUE;

    /** Pursuit tracking while fleeing. */
    private UUID fleePursuitThreatId;
    /**
     * -1.0 means no separation has been measured yet, since real distances are never negative.
     */
    private double fleePursuitBestSeparation = -1.0;
    private int fleePursuitNoGainTicks;
    private long fleePursuitReplanAfter = Long.MIN_VALUE;
    private long criticalCoverRerouteAfter = Long.MIN_VALUE;
    private class_2338 compromisedShelterTarget;
    private long compromisedShelterTargetUntil = Long.MIN_VALUE;
    private static final int COMPROMISED_SHELTER_ORIGIN_CAPACITY = 8;
    private final Map<class_2338, Long> compromisedShelterOrigins = new HashMap<>();
    private static final int FLEE_PATH_CANDIDATES_PER_REFRESH = 3;
    private static final long FLEE_SURFACE_EXIT_COOLDOWN = 80L;
    private static final long FLEE_SURFACE_EXIT_COMMIT_TICKS = 80L;
    /**
     * Squared standoff: 36.0 is 6 blocks.
     */
    private static final double RANGED_CONTOUR_MIN_STANDOFF_SQ = 36.0;
    private static final double RANGED_CONTOUR_SEPARATION_EPSILON = 1e-06;

    /** UUIDs of the dead we've already grieved for, bounded by {@link #MAX_GRIEVED}. */
    private final LinkedHashSet<UUID> grievedDead = new LinkedHashSet<>();
    /**
     * The LinkedHashSet keeps insertion order, so the oldest grieved UUID comes first when
     * trimming to 64.
     */
    private static final int MAX_GRIEVED = 64;

    /** Brain pause after a tick fault, with a backoff that grows on consecutive failures
     *  and resets after a quiet gap. */
    private long brainPausedUntil = Long.MIN_VALUE;
    /** Consecutive failures. */
    private int exceptionStreak;
    private long lastExceptionTick = Long.MIN_VALUE;
    /** Base brain-pause duration after a tick fault (~1 s). */
    private static final long EXCEPTION_BASE_BACKOFF = 20L;
    /**
     * The base pause is 20 ticks (1 s), and a 200-tick (10 s) quiet gap resets the streak.
     */
    private static final int EXCEPTION_BACKOFF_STEPS = 6;
    /** A gap at least this long since the last failure resets the streak. */
    private static final long EXCEPTION_STREAK_RESET = 200L;

    /** Tick before which the villager stays wary. */
    private long waryUntil = Long.MIN_VALUE;

    boolean intentionalStillness;

    private boolean wasAfraid = false;
    private boolean leakArmed = false;

    private boolean leakedToday = false;
    private int leakHoldUntilAge = Integer.MIN_VALUE;
    private boolean leakDayInit = false;
    private boolean wasAsleepPhase = false;

    /** Tween state for the displayed mask; -1 = unset. */
    private float displayMask = -1f;

    private long weighingUntil = Long.MIN_VALUE;
    private long weighingHalf = Long.MIN_VALUE;
    private long weighingThrottleUntil = Long.MIN_VALUE;
    private Goal.Type weighingChosen = null;
    private Goal.Type weighingOther = null;
    private class_243 weighRefA = null;
    private class_243 weighRefB = null;
    private boolean weighNarratePending = false;
    /** The level band within which two choices count as evenly weighed. */
    private static final float WEIGH_EPSILON = 0.02f;
    /**
     * The throttle is 1,200 ticks (one minute) and the watch range 16 blocks.
     */
    private static final long WEIGH_THROTTLE = 1200L;
    private static final double WEIGH_WATCH_RANGE = 16.0;

    // Bounded interaction window per observed player.
    private final LinkedHashMap<UUID, long[]> interactWindow = new LinkedHashMap<>();
    /**
     * A window of 200 ticks (10 s) per observed player.
     */
    private static final long PESTER_WINDOW = 200L;

    /**
     * Bound on per-player history. interactWindow keeps insertion order, so its first key is the
     * player added longest ago.
     */
    private static final int MAX_PLAYER_HISTORY = 32;
    private int idleCycle;
    private int wanderPauseTicks;

    int eatingTicks;
    private int eatPhase = -1;
    private int mealStartDelay = -1;
    private boolean eatSleepSuppressionLogged;
    /** Multi-stage goal chain: the next goal type to pick and why. */
    private Goal.Type chainGoalType;
    private String chainReason;
    private boolean dutyPreparationReadyThisPlan;

    // After abandoning a goal, hold off replanning briefly.
    private int regretCooldown;

    // Gaze intent: the villager looks at what they're engaged with.
    private int gazeTimer;
    private class_243 gazeTarget;
    private class_243 transientGazePoint;
    private int transientGazeTicks;
    /**
     * 24,000 ticks, one full in-game day.
     */
    private static final long SITUATED_RECALL_COOLDOWN = 24000L;

    /** A villager turning to watch a player or peer for a bounded duration. */
    private class_1297 socialLookTarget;
    private int socialLookTicks;

    /** The villager's own bed find/claim/approach/sleep state. */
    private class_2338 sleepBed;
    private class_2338 claimedBed;
    private boolean claimedBedMissingNoticed;
    /**
     * Package-visible so other helpers search the same 64-block range.
     */
    static final int BED_SEARCH_RANGE = 64;
    private static final String HOUSEHOLD_HOME = "household_home";
    private boolean forceGroundSleep;
    private class_2338 rejectedSleepTarget;
    private int sleepBedCheck;
    private class_2338 sleepBedApproach;
    private class_2338 sleepReachTarget;
    private double sleepReachBestDist = Double.MAX_VALUE;
    private int sleepReachStuck;
    private long sleepSettleUntil;
    private boolean nightRestCovered;
    private class_2338 nightRestCoveredOrigin;
    private Blueprint.Type nightRestCoveredType;
    private final Map<Long, Long> unreachableBeds = new HashMap<>();

    private static final int CHEW_INTERVAL = 6;

    private static final int MAX_AUDIBLE_EATERS = 3;   // most villagers audibly eating at once
    private int idlePhaseTicks;
    private boolean idleMoving;
    private class_243 idleAnchor;
    private double idleStrollAngle;

    // ─── Timing intervals (ticks) ──────────────────────────────────────

    private static final int PERCEPTION_INTERVAL = 5;
    /**
     * At 20 ticks per second, perception runs 4 times a second and planning once a second.
     * Psychology runs twice a second, social every 10 s, memory every 30 s and the role check
     * every 2 minutes.
     */
    private static final int PLANNING_INTERVAL = 20;
    private static final int MEMORY_INTERVAL = 600;
    private static final int SOCIAL_INTERVAL = 200;
    private static final int FAMILY_INTERVAL = 40;
    private static final int ITEM_SCAN_INTERVAL = 30;
    private static final int ROLE_CHECK_INTERVAL = 2400;
    private static final int PSYCHOLOGY_INTERVAL = 10;
    private static final int MILITARY_INTERVAL = 5;
    private static final int EMOTION_DECAY_INTERVAL = 100;
    static final int EAT_TICKS = 50;        // ~2.5s of eating
    private static final int MAX_CONCURRENT_BUILDS = 2; // base concurrent-build gate
    private static final int MEAL_STAGGER_WINDOW = 50;

    /** Concurrent-build limit by local population: 2 as the base, one more per 12
     *  villagers, capped at 4. Package-visible. */
    static int maxConcurrentBuilds(int localPop) {
        // Integer division steps the limit: 0 to 11 villagers give 2, 12 to 23 give 3, and 24 or
        // more give 4 because of the cap. A negative count is clamped to 0 and gives 2.
        return Math.min(4, MAX_CONCURRENT_BUILDS + Math.max(0, localPop) / 12);
    }

    public VillagerBrain(class_1646 villager) {
        // Delegates with the neutral founder personality.
        this(villager, Personality.neutralFounder());
    }

}
