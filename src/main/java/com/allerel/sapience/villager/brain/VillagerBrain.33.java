package com.allerel.sapience.villager.brain;
import com.allerel.sapience.villager.building.BuildingSystem;
import com.allerel.sapience.villager.combat.CombatSystem;
import com.allerel.sapience.villager.communication.VillagerSpeech;
import com.allerel.sapience.villager.diagnostics.Diagnostics;
import com.allerel.sapience.villager.emotion.Emotion;
import com.allerel.sapience.villager.emotion.EmotionState;
import com.allerel.sapience.villager.family.FamilySystem;
import com.allerel.sapience.villager.goals.Goal;
import com.allerel.sapience.villager.memory.Memory;
import com.allerel.sapience.villager.memory.MemoryBank;
import com.allerel.sapience.villager.memory.MemoryType;
import com.allerel.sapience.villager.needs.NeedSystem;
import com.allerel.sapience.villager.needs.NeedType;
import com.allerel.sapience.villager.perception.PerceptionSystem;
import com.allerel.sapience.villager.psychology.PsychologySystem;
import com.allerel.sapience.villager.schedule.DailySchedule;
import com.allerel.sapience.villager.social.HumanContinuity;
import com.allerel.sapience.villager.social.SocialContactLedger;
import com.allerel.sapience.villager.social.SocialNetwork;
import com.allerel.sapience.villager.village.Chronicle;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.class_1646;

/**
 * Per-villager coordinator that owns this villager's subsystems and carries the state for bed
 * claims, family searches, conversations and reunions.
 */
public class VillagerBrain {

    final class_1646 villager;
    final EmotionState emotionState;
    final MemoryBank memoryBank;
    final NeedSystem needSystem;
    final SocialNetwork socialNetwork;
    private final SocialContactLedger contactLedger;
    private final HumanContinuity humanContinuity;
    final PerceptionSystem perception;
    private final BuildingSystem buildingSystem;
    final CombatSystem combatSystem;
    private final FamilySystem familySystem;
    final PsychologySystem psychologySystem;
    final VillagerSpeech speech;
    private final DailySchedule schedule;

    private int tickCounter = 0;
    Goal currentGoal;
    private String currentState = "idle";
    private int gazeTimer;
    private net.minecraft.class_243 gazeTarget;

    private net.minecraft.class_2338 claimedBed;
    private boolean claimedBedMissingNoticed;
    private UUID chatPartnerId;
    private long chatLastTick;

    private boolean isPreferredHouseholdBed(net.minecraft.class_2338 householdOrigin, net.minecraft.class_2338 bed) {
        return com.allerel.sapience.villager.village.VillageManager.getInstance()
                .bedBelongsToCompletedHousehold(villager.method_5667(), householdOrigin, bed);
    }

    private void rememberHouseholdFromBed(net.minecraft.class_2338 bed) {
        com.allerel.sapience.villager.village.VillageManager villages =
                com.allerel.sapience.villager.village.VillageManager.getInstance();
        net.minecraft.class_2338 household =
                villages.completedHomeForBed(villager.method_5667(), bed);
        // Recognition of a generated village home is tried only when no completed home owns this
        // bed and the world is a class_3218.
        if (household == null && villager.method_37908() instanceof net.minecraft.class_3218 serverWorld) {
            var recognized = com.allerel.sapience.villager.village.GeneratedVillageHomeRecognizer
                    .recognize(serverWorld, bed, this::bedHasSafeReachableApproach);
            household = villages.registerGeneratedHome(recognized);
            if (household != null) {
                Diagnostics.get().event("GENERATED_HOME_RECOGNIZED", villager,
                        "read-only village building at " + household.method_23854()
                                + " with " + recognized.capacity() + " safe reachable bed(s)");
            }
        }
        // If the claim is refused, claimedBed and the missing-bed latch stay as they were.
        if (household == null || !villages.claimHousehold(villager.method_5667(), household)) return;

        claimedBed = bed.method_10062();
        // Clearing the latch lets a newly claimed bed raise its own missing-bed reaction later.
        claimedBedMissingNoticed = false;
        // The restore project finishes before the household_home check below. Re-claiming the very
        // same home after a rebuild still completes it.
        HumanContinuity.ProjectRecord restore = humanContinuity.project();
        if (restore != null && restore.kind() == HumanContinuity.ProjectKind.RESTORE_HOME
                && restore.state() == HumanContinuity.ProjectState.ACTIVE) {
            humanContinuity.advanceProject(HumanContinuity.ProjectKind.RESTORE_HOME, 100,
                    villager.method_37908().method_8510());
            if (com.allerel.sapience.config.SapienceConfig.get().enableSpeech) {
                speech.say(villager, "It's whole again.", emotionState, true);
            }
        }
        // Re-claiming the household already on record skips re-storing the locations and the
        // HOUSEHOLD_ESTABLISHED event.
        if (household.equals(memoryBank.recallLocation("household_home"))) return;

        memoryBank.rememberLocation("household_home", household,
                villager.method_37908(), "firsthand", 1.0f);
        memoryBank.rememberLocation("home", household,
                villager.method_37908(), "firsthand", 1.0f);
        Diagnostics.get().event("HOUSEHOLD_ESTABLISHED", villager,
                "made completed home at " + household.method_23854() + " their household after sleeping in its bed");
    }

    public static boolean explicitPossessionMissing(boolean explicitlyClaimed, boolean returnedNear,
                                                    boolean locationLoaded, boolean expectedObjectPresent) {
        // All four must hold. A bed in an unloaded location, or one the villager is not near, is
        // never reported as missing.
        return explicitlyClaimed && returnedNear && locationLoaded && !expectedObjectPresent;
    }

    private void checkClaimedBedExpectation() {
        if (claimedBed == null || claimedBedMissingNoticed
                || !(villager.method_37908() instanceof net.minecraft.class_3218 world)) return;
        boolean returned = villager.method_24515().method_10262(claimedBed) <= 16.0;
        boolean loaded = world.method_8393(claimedBed.method_10263() >> 4, claimedBed.method_10260() >> 4);
        // The block is read only when loaded is true. An unloaded bed counts as not present, but
        // explicitPossessionMissing still rejects it.
        boolean present = loaded && world.method_8320(claimedBed).method_26204() instanceof net.minecraft.class_2244;
        if (!explicitPossessionMissing(true, returned, loaded, present)) return;

        // This is a one-shot latch: the loss is mourned once until a bed is claimed again.
        claimedBedMissingNoticed = true;
        long tick = world.method_8510();
        emotionState.trigger(Emotion.SADNESS, 0.55f);
        memoryBank.store(new Memory(MemoryType.EPISODIC, Memory.EventKind.EXPECTED_HOME_LOST,
                Memory.Provenance.FIRSTHAND, "expected_home_lost: bed", tick, claimedBed,
                null, Emotion.SADNESS, 0.7f));
        net.minecraft.class_2338 household =
                com.allerel.sapience.villager.village.VillageManager.getInstance().householdOf(villager.method_5667());
        com.allerel.sapience.villager.building.Blueprint.Type repairType =
                com.allerel.sapience.villager.village.VillageManager.getInstance()
                        .completedHomeType(villager.method_5667(), household);
        // The restore project needs a completed home type plus both config flags. Sadness, the
        // memory, speech and the diagnostic happen regardless.
        boolean canRepair = repairType != null
                && com.allerel.sapience.config.SapienceConfig.get().enableBuilding
                && com.allerel.sapience.config.SapienceConfig.get().enableStructureRepair;
        if (canRepair) {
            humanContinuity.startProject(HumanContinuity.ProjectKind.RESTORE_HOME,
                    "claimed_bed_missing", null, tick);
        }
        if (com.allerel.sapience.config.SapienceConfig.get().enableSpeech) {
            speech.say(villager, "My bed was here.", emotionState, true);
        }
        Diagnostics.get().event("POSSESSION_MISSING", villager,
                "claimed bed absent at " + claimedBed.method_23854()
                        + "; repairAuthority=" + (repairType != null));
    }

    /**
     * Redirects only low-stakes goals toward rebuilding while an active RESTORE_HOME project
     * exists and work is allowed. Any other goal passes through unchanged.
     */
    private Goal applyLifeProjectPreference(Goal proposed) {
        var project = humanContinuity.project();
        if (proposed == null || project == null
                || project.state() != HumanContinuity.ProjectState.ACTIVE
                || project.kind() != HumanContinuity.ProjectKind.RESTORE_HOME
                || villager.method_6109() || !schedule.shouldWork() || buildingSystem.isBuilding()
                || !com.allerel.sapience.config.SapienceConfig.get().enableBuilding
                || !com.allerel.sapience.config.SapienceConfig.get().enableStructureRepair) return proposed;

        Goal.Type type = proposed.getType();
        if (type != Goal.Type.WANDER && type != Goal.Type.RELAX && type != Goal.Type.GO_HOME
                && type != Goal.Type.EXPLORE && type != Goal.Type.INVESTIGATE) return proposed;
        net.minecraft.class_2338 home =
                com.allerel.sapience.villager.village.VillageManager.getInstance().householdOf(villager.method_5667());
        if (com.allerel.sapience.villager.village.VillageManager.getInstance()
                .completedHomeType(villager.method_5667(), home) == null) return proposed;
        // The BUILD priority is at least 0.72. For example, a proposal at 0.5 becomes 0.72 and one
        // at 0.9 stays 0.9.
        return new Goal(Goal.Type.BUILD).withPriority(Math.max(0.72f, proposed.getPriority()));
    }

    private com.allerel.sapience.villager.communication.ConversationEngine.Activity recentConversationActivity =
            com.allerel.sapience.villager.communication.ConversationEngine.Activity.NONE;
    private long recentConversationActivityTick = Long.MIN_VALUE;
    private com.allerel.sapience.villager.communication.ConversationEngine.Session conversationSession;
    private java.util.UUID conversationRestPartnerId;
    private long conversationRestUntil = Long.MIN_VALUE;
    private com.allerel.sapience.villager.communication.ConversationEngine.Session suspendedConversationSession;
    private java.util.UUID suspendedConversationPartnerId;
    private long suspendedConversationUntil = Long.MIN_VALUE;
    private static final long CONVERSATION_RESUME_LEASE = 1_200L;

    private java.util.UUID physicalGuideId;
    private net.minecraft.class_2338 physicalGuidanceTarget;
    private long physicalGuidanceUntil = Long.MIN_VALUE;
    private java.util.UUID activeGuidedChildId;
    private static final long PHYSICAL_GUIDANCE_LEASE = 120L;

    private UUID familySearchPerson;
    private net.minecraft.class_2338 familySearchTarget;
    private long familySearchUntil = Long.MIN_VALUE;
    private static final long SHARED_PAST_COOLDOWN = 72_000L;
    private static final double REJOIN_VILLAGE_DIST = 24.0;

    /**
     * The partner counts as active only if a chat happened within the last 20 ticks.
     */
    private boolean activelySocializingWithPartner() {
        return currentGoal != null && currentGoal.getType() == Goal.Type.SOCIALIZE
                && chatPartnerId != null && villager.method_37908() != null
                && villager.method_37908().method_8510() - chatLastTick <= 20;
    }

    private boolean hasWillingSocialPartner() {
        for (net.minecraft.class_1646 candidate : perception.getCachedNearbyVillagers()) {
            if (villager.method_5858(candidate) > 256.0) continue;
            VillagerBrain other = SmartVillagerManager.getInstance().getBrain(candidate);
            if (other != null && !refusesToTalk(other)) return true;
        }
        return false;
    }

    private boolean hasFeasibleBarterPartner() {
        for (net.minecraft.class_1646 candidate : perception.getCachedNearbyVillagers()) {
            VillagerBrain other = SmartVillagerManager.getInstance().getBrain(candidate);
            if (other != null && canBarter(other)) return true;
        }
        return false;
    }

    /**
     * Any joint conversation is cancelled first, so the partner is not left waiting. A family
     * search takes precedence over going home.
     */
    private float executeSolitaryFallback(String reason) {
        if (chatPartnerId != null) cancelJointConversationWith(chatPartnerId);
        chatPartnerId = null;
        if (tryBoundedFamilySearch()) return 0.0f;
        net.minecraft.class_2338 destination = com.allerel.sapience.villager.village.VillageManager.getInstance()
                .householdOf(villager.method_5667());
        if (destination == null) destination = memoryBank.recallLocation("home");
        if (destination != null && !villager.method_24515().method_19771(destination, 8.0)) {
            // Paths are re-requested at most every 40 ticks. Between refreshes the villager keeps
            // its current route and returns 0.
            if (!fixedPathRefreshReady(40)) return 0.0f;
            if (startSafePathTo(destination, 1, 0.5)) {
                villager.method_5988().method_6230(
                        destination.method_10263() + 0.5, destination.method_10264() + 1.0,
                        destination.method_10260() + 0.5, 20.0f, 20.0f);
                return 0.0f;
            }
            // When no safe path exists, navigation is stopped and the villager rests where it is
            // instead of retrying each tick.
            villager.method_5942().method_6340();
        }
        // This throttles the diagnostic to one event per 200 ticks.
        if (tickCounter % 200 == 0) {
            Diagnostics.get().event("SOLITARY_FALLBACK", villager,
                    reason + "; resting near remembered home");
        }
        applySolitaryPhysicalTell();
        return executeIdleRest();
    }

    /** A lone villager now and then gazes toward a remembered place. */
    private void applySolitaryPhysicalTell() {
        // Math.floorMod keeps a negative hash in 0..399 (hash -1 gives 399). Each villager
        // therefore glances on its own phase once every 400 ticks, so lone villagers do not all
        // look up together.
        if (combatSystem.isInCombat()
                || hasEscapeCommitment(villager.method_37908().method_8510())
                || villager.method_5942() == null
                || !villager.method_5942().method_6357()
                || Math.floorMod(tickCounter, 400)
                != Math.floorMod(villager.method_5667().hashCode(), 400)) return;
        net.minecraft.class_2338 anchor = null;
        var contact = contactLedger.mostRecentPlacedContact();
        String dimension = villager.method_37908().method_27983().method_29177().toString();
        // A remembered contact only anchors the gaze in the same dimension and within the 96.0 *
        // 96.0 bound. Otherwise the household is used, then the remembered home.
        if (contact != null && dimension.equals(contact.dimension())
                && villager.method_24515().method_10262(contact.position()) <= 96.0 * 96.0) {
            anchor = contact.position();
        }
        if (anchor == null) {
            anchor = com.allerel.sapience.villager.village.VillageManager.getInstance()
                    .householdOf(villager.method_5667());
        }
        if (anchor == null) anchor = memoryBank.recallLocation("home");
        // Gazing at the block the villager stands on is skipped.
        if (anchor == null || anchor.equals(villager.method_24515())) return;
        gazeTarget = net.minecraft.class_243.method_24953(anchor).method_1031(0, 1, 0);
        // Math.max keeps a longer gaze already in progress from being cut short.
        gazeTimer = Math.max(gazeTimer, 40);
        villager.method_5988().method_6230(gazeTarget.field_1352, gazeTarget.field_1351,
                gazeTarget.field_1350, 18.0f, 12.0f);
        currentState = "remembering a place";
    }

    private boolean tryBoundedFamilySearch() {
        long now = villager.method_37908().method_8510();
        boolean parentableState = !combatSystem.isInCombat()
                && !hasEscapeCommitment(now)
                && villager.method_6032() >= villager.method_6063() * 0.75f
                && needSystem.getSatisfaction(NeedType.HUNGER) >= 0.45f
                && needSystem.getSatisfaction(NeedType.REST) >= 0.40f
                && emotionState.getIntensity(Emotion.FEAR) < 0.45f;
        // Family search requires daytime, good health (at least 75% of method_6063), fed, rested,
        // low fear, and the villager not being a baby.
        boolean safe = villager.method_37908().method_8530() && parentableState && !villager.method_6109();
        // Unsafe conditions drop any search in progress, so it does not resume later with a stale
        // target and deadline.
        if (!safe) { familySearchPerson = null; familySearchTarget = null; familySearchUntil = Long.MIN_VALUE; return false; }
        if (familySearchTarget != null) {
            // The search ends on timeout or on reaching within 4.0 of the last contact position.
            if (now >= familySearchUntil || villager.method_24515().method_19771(familySearchTarget, 4.0)) {
                familySearchPerson = null; familySearchTarget = null; familySearchUntil = Long.MIN_VALUE; return false;
            }
            // A failed re-path at a refresh abandons the search. Between refreshes the existing
            // path is kept.
            if (fixedPathRefreshReady(40) && !startSafePathTo(familySearchTarget, 1, 0.5)) {
                familySearchPerson = null; familySearchTarget = null; familySearchUntil = Long.MIN_VALUE;
                return false;
            }
            villager.method_5988().method_6230(familySearchTarget.method_10263() + 0.5, familySearchTarget.method_10264() + 1.0,
                    familySearchTarget.method_10260() + 0.5, 20.0f, 20.0f);
            currentState = "looking for family";
            return true;
        }

        // Search only after a long stretch without meaningful contact.
        if (contactLedger.ticksWithoutContact(now) < 24_000L) return false;
        List<UUID> persons = new ArrayList<>();
        if (familySystem.getPartnerId() != null) persons.add(familySystem.getPartnerId());
        // The partner comes first, then children in id order, so the search order is the same on
        // every run.
        List<UUID> children = new ArrayList<>(familySystem.getChildren()); children.sort(UUID::compareTo); persons.addAll(children);
        String here = villager.method_37908().method_27983().method_29177().toString();
        for (UUID person : persons) {
            SocialContactLedger.ContactFact last = contactLedger.lastContact(person);
            // Elapsed time is clamped to 0 when there is no contact fact or the clock reads
            // earlier than the stored tick. This keeps a negative gap from ever counting as
            // absence.
            long elapsed = last == null || now < last.lastTick() ? 0L : now - last.lastTick();
            boolean hasUsableContactFact = last != null && last.position() != null
                    && here.equals(last.dimension())
                    && now >= last.lastTick() && now - last.lastTick() >= 24_000L
                    && villager.method_37908() instanceof net.minecraft.class_3218 sw
                    && sw.method_8393(last.position().method_10263() >> 4, last.position().method_10260() >> 4)
                    && villager.method_24515().method_10262(last.position()) <= 96.0 * 96.0;
            // The checks short-circuit in this order on purpose. shouldSearchForFamily is false
            // whenever last is null, so claimSearch and last.position() are only reached with a
            // contact fact present.
            if (!shouldSearchForFamily(false, true, safe, elapsed, hasUsableContactFact)
                    || !contactLedger.claimSearch(person, now, SHARED_PAST_COOLDOWN)
                    || !startSafePathTo(last.position(), 1, 0.5)) continue;
            familySearchPerson = person; familySearchTarget = last.position().method_10062();
            // The search is leased for 1,200 ticks from its start.
            familySearchUntil = now + 1_200L; currentState = "looking for family";
            Diagnostics.get().event("FAMILY_SEARCH_STARTED", villager,
                    "person=" + person + " lastContact=" + last.position().method_23854());
            return true;
        }
        return false;
    }

    /**
     * Every condition must hold. The caller passes baby false and day true because safe already
     * covers daytime and not being a baby.
     */
    static boolean shouldSearchForFamily(boolean baby, boolean day, boolean safe,
                                         long ticksWithoutContact, boolean hasUsableContactFact) {
        return !baby && day && safe && hasUsableContactFact && ticksWithoutContact >= 24_000L;
    }

    void recordMeaningfulContact(VillagerBrain other, SocialContactLedger.Kind kind) {
        // Nothing is recorded for a missing partner, self-contact, a null kind, or a villager
        // without a world.
        if (other == null || other == this || kind == null || villager.method_37908() == null) return;
        long now = villager.method_37908().method_8510();
        String dimension = villager.method_37908().method_27983().method_29177().toString();
        SocialContactLedger.ContactResult mine = contactLedger.note(other.villager.method_5667(), kind, now,
                kind.defaultQuality(), villager.method_24515(), dimension);
        SocialContactLedger.ContactResult theirs = other.contactLedger.note(villager.method_5667(), kind, now,
                kind.defaultQuality(), other.villager.method_24515(), dimension);
        // Emit once from a deterministic endpoint; both ledgers still update.
        VillagerBrain owner = villager.method_5667().compareTo(other.villager.method_5667()) <= 0 ? this : other;
        VillagerBrain returning = owner == this ? other : this;
        SocialContactLedger.ContactResult ownerResult = owner == this ? mine : theirs;
        // A first meeting is not a reunion, and a long-absent stranger lacks
        // social weight. Both conditions must be explicit.
        com.allerel.sapience.villager.social.Relationship bond =
                owner.socialNetwork.get(returning.villager.method_5667());
        // Both ledgers were already updated above. Only the owner's result decides whether this
        // counts as a reunion, so the memories, speech and chronicle entry happen once per pair,
        // not once per side.
        if (!ownerResult.reunion() || !reunionWorthy(bond)) return;
        String returningName = returning.displayName();
        owner.memoryBank.store(new Memory(MemoryType.SOCIAL,
                Memory.EventKind.REUNION, Memory.Provenance.FIRSTHAND,
                "reunited_with:" + returningName, now, owner.villager.method_24515(),
                returning.villager.method_5667(), Emotion.JOY, 0.65f));
        returning.memoryBank.store(new Memory(MemoryType.SOCIAL,
                Memory.EventKind.REUNION, Memory.Provenance.FIRSTHAND,
                "reunited_with:" + owner.displayName(), now, returning.villager.method_24515(),
                owner.villager.method_5667(), Emotion.JOY, 0.65f));
        owner.emotionState.trigger(Emotion.JOY, 0.45f); returning.emotionState.trigger(Emotion.JOY, 0.35f);
        owner.speech.say(owner.villager, "I thought I might not see you again, " + returningName + ".",
                owner.emotionState, true);
        Chronicle.record(Chronicle.Category.BOND, owner.villager.method_5667(), returning.villager.method_5667(), 1,
                owner.displayName() + " and " + returningName + " found one another again after time apart.");
        Diagnostics.get().event("VILLAGER_REUNION", owner.villager,
                "reunited with " + returningName + " after " + ownerResult.gapTicks() + " ticks");
    }

    private static boolean reunionWorthy(com.allerel.sapience.villager.social.Relationship r) {
        return r != null && r.getOverallDisposition() > 0.2f
                && (r.getType() == com.allerel.sapience.villager.social.Relationship.Type.FRIEND
                || r.getType() == com.allerel.sapience.villager.social.Relationship.Type.CLOSE_FRIEND
                || r.getType() == com.allerel.sapience.villager.social.Relationship.Type.FAMILY
                || r.getType() == com.allerel.sapience.villager.social.Relationship.Type.ROMANTIC_PARTNER);
    }


    public com.allerel.sapience.villager.social.SocialContactLedger.IsolationState debugIsolationState() {
        // Willing partners are reported only as 0 or 1, not as a count.
        return contactLedger.state(villager.method_37908().method_8510(), hasWillingSocialPartner() ? 1 : 0, strongestNamedDead() != null);
    }

    void recordEffectiveConsolation(UUID helper, float beforeStress, float afterStress) {
        humanContinuity.recordEffectiveConsolation(helper, villager.method_37908().method_8510(), beforeStress, afterStress);
    }

    public HumanContinuity getHumanContinuity() { return humanContinuity; }

    /** Up to three reasons behind this villager's acceptance of a leader,
     * drawn from typed memories, grievances and relationship records. */
    public java.util.List<String> leadershipAcceptanceReasons(UUID rulerId) {
        // A null leader, or the villager itself, gives no reasons.
        if (rulerId == null || rulerId.equals(villager.method_5667())) return java.util.List.of();
        // Insertion order is kept and duplicate phrasings collapse. Two food-crisis memories yield
        // one reason.
        java.util.LinkedHashSet<String> reasons = new java.util.LinkedHashSet<>();
        com.allerel.sapience.villager.social.Relationship rel = socialNetwork.get(rulerId);
        float grudge = psychologySystem.getGrudge(rulerId);
        // Betrayal and grievance come first, ahead of any memory-based reason.
        if (rel != null && rel.wasBetrayed()) reasons.add("remembers a betrayal by the leader");
        if (grudge >= 0.40f) reasons.add("carries a serious unresolved grievance");
        for (com.allerel.sapience.villager.memory.Memory m : memoryBank.getStrongestBondReasons(rulerId, 3)) {
            String r = switch (m.getEventKind()) {
                case HELPED_WHEN_STARVING, SAVED_WHEN_STARVING ->
                        "remembers the leader helping in a food crisis";
                case RESCUED_FROM_ATTACK -> "remembers the leader stepping into a real attack";
                case RECEIVED_GIFT -> "remembers a concrete kindness from the leader";
                case BETRAYED, WITNESSED_SABOTAGE -> "remembers a witnessed wrong by the leader";
                case ATTACKED -> "remembers being attacked by the leader";
                case REUNION -> "has a long relationship renewed after absence";
                default -> null;
            };
            if (r != null) reasons.add(r);
            if (reasons.size() >= 3) break;
        }
        // Fallback reasons only fill the remaining slots. The trust and distrust thresholds cannot
        // both match the same disposition.
        if (reasons.size() < 3 && psychologySystem.getLoyalty(rulerId) >= 0.50f) {
            reasons.add("has earned loyalty through lived dealings");
        }
        if (reasons.size() < 3 && rel != null && rel.getOverallDisposition() >= 0.35f) {
            reasons.add("trusts the leader from repeated direct contact");
        }
        if (reasons.size() < 3 && rel != null && rel.getOverallDisposition() <= -0.30f) {
            reasons.add("distrusts the leader from repeated direct contact");
        }
        // The result never holds more than three reasons.
        return reasons.stream().limit(3).toList();
    }

}
