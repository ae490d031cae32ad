package com.allerel.sapience.villager.brain;
import com.allerel.sapience.villager.combat.CombatSystem;
import com.allerel.sapience.villager.communication.VillagerSpeech;
import com.allerel.sapience.villager.emotion.Emotion;
import com.allerel.sapience.villager.emotion.EmotionEngine;
import com.allerel.sapience.villager.emotion.EmotionState;
import com.allerel.sapience.villager.family.FamilySystem;
import com.allerel.sapience.villager.goals.Goal;
import com.allerel.sapience.villager.inventory.VillagerInventory;
import com.allerel.sapience.villager.knowledge.KnowledgeSystem;
import com.allerel.sapience.villager.memory.Memory;
import com.allerel.sapience.villager.memory.MemoryBank;
import com.allerel.sapience.villager.memory.MemoryType;
import com.allerel.sapience.villager.military.MilitarySystem;
import com.allerel.sapience.villager.needs.NeedSystem;
import com.allerel.sapience.villager.perception.Stimulus;
import com.allerel.sapience.villager.perception.StimulusType;
import com.allerel.sapience.villager.personality.Personality;
import com.allerel.sapience.villager.psychology.PsychologySystem;
import com.allerel.sapience.villager.social.Relationship;
import com.allerel.sapience.villager.social.SocialNetwork;
import com.allerel.sapience.villager.village.Chronicle;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.class_1297;
import net.minecraft.class_1588;
import net.minecraft.class_1646;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_238;
import net.minecraft.class_243;

/**
 * Central brain for a Sapience villager.
 * Coordinates all subsystems to create autonomous, emotionally intelligent behavior.
 * Each villager has a unique personality that colors their perceptions and decisions.
 */
public class VillagerBrain {

    final class_1646 villager;
    final Personality personality;
    final EmotionState emotionState;
    private final EmotionEngine emotionEngine;
    final MemoryBank memoryBank;
    final NeedSystem needSystem;
    final SocialNetwork socialNetwork;

    private final KnowledgeSystem knowledge;
    final VillagerInventory inventory;
    final CombatSystem combatSystem;
    private final FamilySystem familySystem;
    private final MilitarySystem militarySystem;
    final PsychologySystem psychologySystem;
    final VillagerSpeech speech;

    private int tickCounter = 0;
    private boolean initialized = false;

    // Current goal
    Goal currentGoal;

    private String villagerName;

    /**
     * The dead this villager has already grieved, so each death is processed once. Bounded to 64 entries, oldest dropped
     * first; keyed by the UUID of the person.
     */
    private final LinkedHashSet<UUID> grievedDead = new LinkedHashSet<>();

    /** Set while the villager deliberately stands still. */
    boolean intentionalStillness;

    private class_243 transientGazePoint;
    private int transientGazeTicks;

    /** The plain string last pushed into the entity's custom name. */
    private String lastSetPlainName = null;
    private boolean playerNamed = false;

    /** Block this villager wants to look over (the player's new block), or null. */
    private net.minecraft.class_2338 curioPos;
    /** World time the block was noticed — curiosity fades with the novelty. */
    private long curioAt;
    private int curioGazeTicks, curioTriesTicks;

    private boolean tryDiscoverDeath(java.util.UUID who) {
        if (who == null || villager.method_37908() == null) return false;
        if (knowledge.knows(who, KnowledgeSystem.Topic.DIED)) return false; // already knows
        if (grievedDead.contains(who)) return false;     // already grieved this death
        // A villager still found alive is never mourned, whatever the record says.
        if (findVillager(who) != null) return false;       // they're alive — nothing to discover
        String name = Chronicle.diedName(who);             // the village record
        if (name == null) return false;                    // no recorded death
        long now = villager.method_37908().method_8510();
        // Recording the death as known makes any later call return at the knowledge check, even
        // before the grieved set is updated.
        knowledge.witness(who, KnowledgeSystem.Topic.DIED, now);
        // The loss is felt in proportion to how close this villager was to the deceased; family losses are processed too.
        if (who.equals(familySystem.getPartnerId()))  familySystem.onPartnerDeath();           // widowed
        if (familySystem.getChildren().contains(who)) familySystem.onChildDeath(who);          // child lost
        Relationship rel = socialNetwork.get(who);
        // Negative disposition is clamped to zero, so even a disliked villager's death costs the
        // base impact. Impact runs from 0.20 to 1.00. For example, closeness 0.5 gives impact
        // 0.60, trauma 0.48, a grief episode and a spoken reaction.
        float closeness = Math.max(0f, rel != null ? rel.getOverallDisposition() : 0f);
        float impact = 0.20f + closeness * 0.80f;                                              // strongly relationship-gated
        psychologySystem.addTrauma("learned_of_death", now, impact * 0.8f);
        if (closeness > 0.3f) psychologySystem.beginGrief(closeness);           // a real grief episode for close bonds
        memoryBank.store(new com.allerel.sapience.villager.memory.Memory(
                com.allerel.sapience.villager.memory.MemoryType.EPISODIC,
                com.allerel.sapience.villager.memory.Memory.EventKind.WITNESSED_DEATH,
                com.allerel.sapience.villager.memory.Memory.Provenance.SECONDHAND, "witnessed_death:" + name, now,
                villager.method_24515(), who,
                com.allerel.sapience.villager.emotion.Emotion.SADNESS, impact));
        // Speech needs closeness above 0.35 while grief starts above 0.3, so bonds between 0.30
        // and 0.35 grieve silently.
        if (com.allerel.sapience.config.SapienceConfig.get().enableSpeech && closeness > 0.35f)
            speech.sayDeathReaction(villager, true, emotionState);   // say it only for the dead you actually cared about
        com.allerel.sapience.villager.diagnostics.Diagnostics.get().event("DEATH_DISCOVERED", villager,
                "learned from the village record that " + name + " is gone");
        rememberGrieved(who);
        return true;
    }

    private void rememberGrieved(java.util.UUID who) {
        if (who == null) return;
        // Re-adding a present UUID keeps its old position. Insertion order makes the iterator's
        // first element the oldest, which is what the trim below removes.
        grievedDead.add(who);
        while (grievedDead.size() > 64) grievedDead.remove(grievedDead.iterator().next());
    }

    // ==================== Initialization ====================

    /**
     * One-time setup: birthplace memory, starting items, village role, name, warrior patrol and clearing natural growth
     * around the spawn spot.
     */
    private void initialize() {
        // The birthplace memory takes the current world time and position, so it must be stored
        // before anything moves the villager.
        memoryBank.store(new Memory(MemoryType.SPATIAL, Memory.EventKind.BIRTHPLACE, Memory.Provenance.FIRSTHAND, "birthplace",
                villager.method_37908().method_8510(), villager.method_24515(), null, Emotion.JOY, 0.3f));

        inventory.addItem(new class_1799(class_1802.field_8431));
        inventory.addItem(new class_1799(class_1802.field_8528));
        inventory.addItem(new class_1799(class_1802.field_8647));
        inventory.addItem(new class_1799(class_1802.field_8229, 4));

        // Assign role — babies keep an unspecialized CITIZEN role.
        com.allerel.sapience.villager.village.VillageManager.VillageRole role =
                villager.method_6109() ? com.allerel.sapience.villager.village.VillageManager.VillageRole.CITIZEN
                : com.allerel.sapience.villager.village.VillageManager.getInstance().determineOptimalRole(this);
        com.allerel.sapience.villager.village.VillageManager.getInstance()
                .assignRole(villager.method_5667(), role);

        // Name this villager. Deterministic per-UUID and checked against the names of the other known villagers,
        // trying up to 8 candidates.
        if (villagerName == null && com.allerel.sapience.config.SapienceConfig.get().nameVillagers) {
            // Only the UUID's high bits seed the name. Each try offsets the seed by 7919, so every
            // villager gets the same candidate sequence on each run.
            long seed = villager.method_5667().getMostSignificantBits();
            for (int i = 0; i < 8; i++) {
                String cand = com.allerel.sapience.villager.VillagerNames.random(new java.util.Random(seed + i * 7919L));
                // The name is assigned before the uniqueness check. If all 8 candidates are taken,
                // the eighth one stays.
                villagerName = cand;
                boolean taken = false;
                for (VillagerBrain other : SmartVillagerManager.getInstance().getAllBrains()) {
                    if (other != this && cand.equals(other.getVillagerName())) { taken = true; break; }
                }
                if (!taken) break;
            }
        }
        applyName();

        // Give warriors a patrol route
        if (com.allerel.sapience.config.SapienceConfig.get().enableMilitary
                && role == com.allerel.sapience.villager.village.VillageManager.VillageRole.WARRIOR) {
            // Anchor the loop on the village center when known; fall back to the villager's own position.
            militarySystem.generatePatrolRoute(patrolHub(), 12, 6);
            militarySystem.equipForDuty();
        }

        // Clear natural growth on and around the spawn spot, unless it belongs to a structure or touches built blocks.
        if (com.allerel.sapience.config.SapienceConfig.get().allowTerrainModification
                && villager.method_37908() instanceof net.minecraft.class_3218 w0) {
            net.minecraft.class_2338 home = villager.method_24515();
            // Only the spawn block, the one above it and its four horizontal neighbours are
            // cleared, never the block below.
            net.minecraft.class_2338[] around = {home, home.method_10084(), home.method_10095(), home.method_10072(), home.method_10078(), home.method_10067()};
            for (net.minecraft.class_2338 spot : around) {
                if (com.allerel.sapience.villager.gathering.GatheringSystem.isNaturalGrowth(w0.method_8320(spot).method_26204())
                        && !com.allerel.sapience.villager.village.VillageManager.getInstance().isInOrUnderStructure(spot, 1)
                        && !com.allerel.sapience.villager.gathering.GatheringSystem.touchesConstructed(w0, spot))
                    w0.method_22352(spot, false);
            }
        }

        initialized = true;
    }

    /** The village hub this villager's patrols anchor on — the village center when known, else their own spot. */
    private net.minecraft.class_2338 patrolHub() {
        // Patrols anchor on the village centre when one is known for this villager, otherwise on
        // its current block.
        net.minecraft.class_2338 hub = com.allerel.sapience.villager.village.VillageManager.getInstance().getVillageCenter(villager.method_5667());
        return hub != null ? hub : villager.method_24515();
    }

    /**
     * Push the villager's name into the entity's custom name. Skipped for a player-named villager.
     */
    private void applyName() {
        // Once a player has named the villager, the generated name never overwrites it.
        if (playerNamed) return;
        if (villagerName != null && com.allerel.sapience.config.SapienceConfig.get().nameVillagers) {
            villager.method_5665(net.minecraft.class_2561.method_43470(displayName()));
            villager.method_5880(com.allerel.sapience.config.SapienceConfig.get().alwaysShowNames);
            // This records exactly what was pushed to the entity, for later comparison with its
            // custom name.
            lastSetPlainName = displayName();
        }
    }

    /** The villager's plain name, or null if unnamed. */
    public String getVillagerName() { return villagerName; }

    /** Whether the villager is initialized and, when naming is enabled, has a name. */
    public boolean isReadyForCivicParticipation() {
        // `&&` binds tighter than `||`. The villager must be initialized, and either naming is off
        // or the name is non-blank.
        return initialized && (!com.allerel.sapience.config.SapienceConfig.get().nameVillagers
                || villagerName != null && !villagerName.isBlank());
    }

    /** A block change this villager noticed. */
    public void noticeBlockChange(net.minecraft.class_2338 pos) {
        noticeBlockChange(pos, false);
    }

    /** A noticed block change; a curious adult may go look over a newly placed block. */
    public void noticeBlockChange(net.minecraft.class_2338 pos, boolean placed) {
        // Only one block is tracked at a time. Placements made while one is pending are ignored
        // for curiosity.
        if (placed && curioPos == null && personality.getCuriosity() > 0.55f && !villager.method_6109()) {
            curioPos = pos.method_10062();
            curioAt = villager.method_37908().method_8510();
            curioTriesTicks = 0;
            curioGazeTicks = 0;
        }
        // An active glance is never replaced, and combat suppresses new ones. The curiosity target
        // above is still registered in both cases.
        if (transientGazeTicks > 0) return;
        if (combatSystem.isInCombat()) return;
        transientGazePoint = net.minecraft.class_243.method_24953(pos);
        // The glance lasts 10 to 17 ticks, varied per villager by the UUID hash.
        transientGazeTicks = 10 + (villager.method_5667().hashCode() & 7);
    }

    /** Sabotage counts only when the player and the act were perceived and an owned resource was affected. */
    public static boolean witnessedSabotageEligible(boolean perceivedPlayer, boolean perceivedAct, boolean affectedOwnedResource) {
        return perceivedPlayer && perceivedAct && affectedOwnedResource;
    }

    public void onWitnessedSabotage(net.minecraft.class_1657 player, net.minecraft.class_2338 pos, String resource) {
        if (player == null || pos == null) return;
        java.util.UUID playerId = player.method_5667();
        Relationship relationship = socialNetwork.getOrCreate(playerId);
        relationship.onNegativeInteraction(0.35f);
        psychologySystem.addGrudge(playerId, 0.06f);
        emotionState.trigger(Emotion.ANGER, 0.20f);
        memoryBank.store(new Memory(MemoryType.SOCIAL, Memory.EventKind.WITNESSED_SABOTAGE,
                Memory.Provenance.FIRSTHAND, "witnessed_sabotage:" + (resource == null ? "village property" : resource),
                villager.method_37908().method_8510(), pos.method_10062(), playerId, Emotion.ANGER, 0.58f));
        // The look-at uses 60° as both the yaw and pitch step limits, so the head turns quickly
        // toward the player.
        villager.method_5988().method_6226(player, 60f, 60f);
        shakeHeadNo(false);                          // immediate feeling → immediate corresponding action
        com.allerel.sapience.villager.diagnostics.Diagnostics.get().event("WITNESSED_SABOTAGE", villager,
                "player=" + playerId + " resource=" + resource + " pos=" + pos.method_23854());
    }

    /** Walk to and visibly look over the player's freshly placed block; true while that excursion is live. */
    private boolean tickCurioInspection() {
        if (curioPos == null) return false;
        long now = villager.method_37908().method_8510();
        // Interest fades: only within 6000 ticks of placement and while the block is within 32 blocks.
        if (now - curioAt > 6000 || !curioPos.method_19771(villager.method_24515(), 32.0D)) { curioPos = null; return false; }
        // A block that has become air ends the excursion with no reaction.
        if (villager.method_37908().method_8320(curioPos).method_26215()) { curioPos = null; return false; } // block was removed
        // This caps the whole excursion, walking and gazing included, at 500 calls.
        if (++curioTriesTicks > 500) { curioPos = null; return false; } // couldn't reach it — give up quietly
        double distanceSquared = villager.method_24515().method_10262(curioPos);
        // 6.25 is 2.5 blocks squared. Beyond that the villager keeps walking.
        if (distanceSquared > 6.25D) {
            // The path is re-issued when navigation is idle and otherwise every 10th tick, not
            // every tick.
            if (villager.method_5942().method_6357() || tickCounter % 10 == 0) {
                startBufferedLeisurePathTo(curioPos, 1, 0.5D);
            }
            return true; // walking
        }
        villager.method_5942().method_6340();   // come to a stand and look
        intentionalStillness = true;
        curioGazeTicks++;
        // For gaze ticks 1 to 29 the villager looks at the block, from 30 on above it.
        // Anticipation fires once at 30, and the inspection finishes at 60.
        if (curioGazeTicks < 30)
            villager.method_5988().method_20248(curioPos.method_10263() + 0.5, curioPos.method_10264(), curioPos.method_10260() + 0.5); // at the block
        else
            villager.method_5988().method_20248(curioPos.method_10263() + 0.5, curioPos.method_10264() + 1.5, curioPos.method_10260() + 0.5); // above the block
        if (curioGazeTicks == 30) emotionState.trigger(Emotion.ANTICIPATION, 0.08f);
        if (curioGazeTicks >= 60) {
            if (com.allerel.sapience.config.SapienceConfig.get().enableSpeech)
                speech.say(villager, (villager.method_5667().hashCode() & 1) == 0 ? "Hm. That's new." : "Someone's been busy here.", emotionState);
            com.allerel.sapience.villager.diagnostics.Diagnostics.get().event("CURIO_INSPECT", villager, "looked over the player's new block at " + curioPos.method_23854());
            needSystem.satisfy(com.allerel.sapience.villager.needs.NeedType.CURIOSITY, 0.15f);
            curioPos = null; // inspected — don't do it again for this block
        }
        return true;
    }

    // ==================== Perception & Emotion ====================

    /**
     * Stimulus types that add stress only at the moment the condition starts, not while it persists.
     */
    private static final EnumSet<StimulusType> ONSET_ONLY_STRESS = EnumSet.of(
            StimulusType.VILLAGER_NEARBY, StimulusType.PLAYER_NEARBY,
            StimulusType.DAY_TIME, StimulusType.NIGHT_TIME,
            StimulusType.SMELL_COOKING, StimulusType.SMELL_SMOKE,
            StimulusType.WEATHER_RAIN, StimulusType.WEATHER_THUNDER, StimulusType.DARKNESS,
            StimulusType.ARMED_PLAYER, StimulusType.STARTLED);

    /** Location-independent conditions: their stimulus key MUST NOT include coordinates, or any movement reads as a fresh onset. */
    private static final EnumSet<StimulusType> LOCATION_INDEPENDENT_CONDITIONS = EnumSet.of(
            StimulusType.DAY_TIME, StimulusType.NIGHT_TIME,
            StimulusType.WEATHER_RAIN, StimulusType.WEATHER_THUNDER,
            StimulusType.DARKNESS,
            StimulusType.SOUND_ALARM,
            StimulusType.OUTNUMBERED);

    /** Last tick each stimulus key was seen. Drives onset/ongoing detection. */
    private final Map<String, Long> stimLastTick = new HashMap<>();

    /** How recent a same-key stimulus must have been to count as the SAME ongoing condition rather than a new onset (ticks). */
    private static final long STIM_ONSET_TOLERANCE = 60;

    /** Cooldown after a cleared threat (ticks). */
    private static final long RELIEF_COOLDOWN = 600L;

    /**
     * Key precedence matters. A sourced stimulus is keyed by its entity, so a moving mob stays one
     * ongoing condition. Location-independent types ignore position. Anything else is keyed by its
     * packed block position, so the same type at a new block is a separate condition.
     */
    private static String stimKey(Stimulus s) {
        if (s.getSourceEntity() != null)
            return s.getType().name() + ":" + s.getSourceEntity();
        // Location-independent conditions get a stable type-only key, so moving around doesn't read as a new onset.
        if (LOCATION_INDEPENDENT_CONDITIONS.contains(s.getType()))
            return s.getType().name();
        if (s.getLocation() != null)
            return s.getType().name() + ":" + s.getLocation().method_10063();
        return s.getType().name();
    }

    /**
     * Process perceived stimuli and update emotional/cognitive state: emotion, stress, memories, fear glances,
     * threat announcements and the bodily response (fight or flee) to a reachable hostile.
     */
    private void processStimuli(List<Stimulus> stimuli) {
        // Keys present this tick, so onsets (absent last tick) can be told apart from ongoing conditions.
        Set<String> curKeys = new HashSet<>();

        boolean threatAlerted = false;
        boolean fleeThreatEvidenceAccepted = false;
        long now = villager.method_37908().method_8510();


        for (Stimulus s : stimuli) {
            String key = stimKey(s);
            // stimLastTick is only written after the loop, so two stimuli with the same key in one
            // pass both compare against the previous pass and both count as onsets.
            Long last = stimLastTick.get(key);
            // A stimulus is an onset when its key was never seen or was last seen more than 60
            // ticks ago. For example, a key seen at tick 100 and again at 150 is ongoing, but one
            // that reappears at 170 after a gap reads as a new onset. Keys absent longer than that
            // are purged at the end of the pass, which gives the same result as the gap test.
            boolean onset = last == null || (now - last) > STIM_ONSET_TOLERANCE;
            curKeys.add(key);

            boolean emotionImpact = s.getType().shouldProcessEmotion(onset);
            if (emotionImpact) emotionEngine.processStimulus(s, socialNetwork);

            // Onset-only stressors add stress once; others add it every time they are perceived.
            if (onset || !ONSET_ONLY_STRESS.contains(s.getType())) {
                psychologySystem.addStress(s.getEffectiveSalience() * 0.02f);
            }

            // Store a salient stimulus as memory only on its onset.
            if (onset && s.getEffectiveSalience() > 0.4f) {
                memoryBank.store(new Memory(
                        MemoryType.EPISODIC,
                        s.getType().name().toLowerCase(),
                        villager.method_37908().method_8510(),
                        s.getLocation(),
                        s.getSourceEntity(),
                        mapStimulusToEmotion(s),
                        s.getEffectiveSalience()
                ));
            }

            // Fire in view → report it (onset only).
            if (onset && s.getType() == com.allerel.sapience.villager.perception.StimulusType.FIRE_NEARBY && s.getLocation() != null)
                broadcastStructureFireIfProved(s.getLocation(), now);

            // Any threatening stimulus notifies the psychology system.
            if (s.isThreatening()) psychologySystem.onThreatPerceived();

            // ── PASSIVE FEAR AWARENESS ────────────────────────────────────────
            // A fear-worthy stimulus draws a bounded glance toward it. This never moves the villager.
            {
                com.allerel.sapience.villager.perception.FearAttention.Appraisal fa =
                        com.allerel.sapience.villager.perception.FearAttention.appraise(s, emotionState.getIntensity(Emotion.FEAR));
                if (s.getLocation() != null && transientGazeTicks <= 0 && fa.attention() > 0.35f) {
                    // Glance only if it's off to the side — something already ahead needs no glance.
                    net.minecraft.class_243 toEvt = net.minecraft.class_243.method_24953(s.getLocation()).method_1020(villager.method_33571());
                    // The length check keeps a target within one block from being normalised. Such
                    // a target gets no glance.
                    boolean offToSide = toEvt.method_37268() > 1.0
                            && toEvt.method_1029().method_1026(villager.method_5828(1.0f)) < 0.6;   // more than ~53° off the look direction
                    if ((s.isThreatening() || s.getType() == StimulusType.SOUND_ALARM || s.getType() == StimulusType.STARTLED) && offToSide) {
                        transientGazePoint = net.minecraft.class_243.method_24953(s.getLocation());
                        // The glance lasts 12 to 19 ticks, depending on the villager's UUID hash.
                        transientGazeTicks = 12 + (villager.method_5667().hashCode() & 7); // one bounded "eyes drawn to the fear" glance
                    }
                }
            }

            // Announce a new threat once per pass, when not already fighting.
            if (!threatAlerted && onset && s.isThreatening() && !combatSystem.isInCombat()) {
                String src = s.getType().name().toLowerCase(java.util.Locale.ROOT);
                com.allerel.sapience.villager.diagnostics.Diagnostics.get().event("THREAT_ONSET", villager,
                        "tier=active source=" + src);
                if (com.allerel.sapience.config.SapienceConfig.get().enableSpeech)
                    speech.sayThreatNoticed(villager, emotionState);
                threatAlerted = true;
            }
            // What the body does: for a reachable proactive hostile, either stand and fight or flee. A sleeper is roused
            // first; only a currently reachable hostile can change an existing escape.
            boolean behaviorAsleep = isAsleepForBehavior();
            if (s.isThreatening() && shouldRespondBodilyToThreat(behaviorAsleep, s.getType(), s.getEffectiveSalience())) {
                boolean alreadyEscaping = hasEscapeCommitment(now)
                        || (currentGoal != null && currentGoal.getType() == Goal.Type.FLEE_DANGER);
                // A sleeping villager only reacts to hostiles within 8 blocks, an awake one within
                // 24.
                double engageRange = behaviorAsleep ? 8.0D : 24.0D;
                class_1588 hostile = proactiveThreatForStimulus(s, engageRange);
                // `continue` skips the rest of this stimulus's handling, including the
                // alarm-location memory below.
                if (hostile != null && combatSystem.isInCombat()) {
                    // Already fighting: a further hostile stimulus doesn't restart the response.
                    continue;
                }
                if (alreadyEscaping && hostile != null) {
                    if (currentGoal != null && currentGoal.getType() == Goal.Type.FLEE_DANGER) {
                        // Only the first successful flee refresh in a pass is accepted. Later
                        // hostiles in the same pass are ignored once one returns true.
                        if (!fleeThreatEvidenceAccepted) {
                            fleeThreatEvidenceAccepted = refreshActiveFleeThreat(hostile, now);
                        }
                    } else {
                        breakAndFlee(hostile);
                    }
                } else if (hostile != null) {
                    boolean assignedDefender = hasProactiveDefenseDuty();
                    // The muster is called regardless of whether this villager then fights or
                    // flees.
                    if (!combatSystem.isInCombat() && com.allerel.sapience.config.SapienceConfig.get().enableCombat
                            && canCallDefenseMuster() && combatSystem.canAcceptFreshCombatTarget(hostile)) {
                        combatSystem.mobilizeNearbyVillagers(hostile);
                    }
                    if (com.allerel.sapience.config.SapienceConfig.get().enableCombat && psychologySystem.getCombatMotivation() > 0.3f && assignedDefender
                            && canStandAndFight(hostile)) {
                        // A sleeper is woken and stood up before combat starts. The same happens
                        // on the flee branch below.
                        if (behaviorAsleep) { if (villager.method_6113()) villager.method_18400(); riseFromGroundSleep(); }
                        combatSystem.enterCombat(hostile);
                        // enterCombat can decline the target, so the alert and experience are
                        // granted only if combat actually began.
                        if (combatSystem.isInCombat()) {
                            com.allerel.sapience.villager.village.VillageManager.getInstance()
                                    .raiseDefenseAlert(hostile.method_24515());
                            militarySystem.addCombatExperience(1);
                        }
                    } else {
                        if (behaviorAsleep) { if (villager.method_6113()) villager.method_18400(); riseFromGroundSleep(); }
                        com.allerel.sapience.villager.village.VillageManager.getInstance()
                                .raiseDefenseAlert(hostile.method_24515());
                        breakAndFlee(hostile);
                    }
                }
            }

            // SOUND_ALARM → remember a heard alarm location; STARTLED → remember a seen one, with higher weight.
            if (s.getType() == StimulusType.SOUND_ALARM && s.getLocation() != null) {
                memoryBank.rememberLocation("alarm", s.getLocation(), villager.method_37908(), "firsthand-heard", 0.45f);
            } else if (s.getType() == StimulusType.STARTLED && s.getLocation() != null) {
                memoryBank.rememberLocation("alarm", s.getLocation(), villager.method_37908(), "firsthand-seen", 0.95f);
            }
        }
        // Record every key perceived this tick.
        for (String k : curKeys) stimLastTick.put(k, now);
        // drop long-absent keys so the ledger stays bounded (a condition off-screen for > tolerance just isn't tracked).
        stimLastTick.entrySet().removeIf(e -> (now - e.getValue()) > STIM_ONSET_TOLERANCE);

        // Trend appraisal sees the full stimulus list after all per-stimulus updates for this
        // pass.
        appraiseThreatTrend(stimuli);
    }

    static boolean shouldRespondBodilyToThreat(boolean actuallyAsleep, StimulusType type, float effectiveSalience) {
        // A nearby hostile always triggers a bodily response from an awake villager. A sleeper,
        // and any other threat type, needs salience above 0.5.
        if (type == StimulusType.HOSTILE_ENTITY_NEARBY) return !actuallyAsleep || effectiveSalience > 0.5F;
        return effectiveSalience > 0.5F;
    }

    /**
     * The sourced hostile behind this stimulus when it is alive, in range, visible and able to press the villager;
     * otherwise the nearest such visible hostile.
     */
    private class_1588 proactiveThreatForStimulus(Stimulus stimulus, double range) {
        if (stimulus != null && stimulus.getType() == StimulusType.HOSTILE_ENTITY_NEARBY
                && stimulus.getSourceEntity() != null && villager.method_37908() instanceof net.minecraft.class_3218 world) {
            net.minecraft.class_1297 source = world.method_14190(stimulus.getSourceEntity());
            if (source instanceof class_1588 hostile && hostile.method_5805()
                    && villager.method_5858(hostile) <= range * range && villager.method_6057(hostile)
                    && proactiveThreatCanPressBody(hostile)
                    && com.allerel.sapience.villager.combat.CombatSystem.isProactiveVillagerThreat(hostile, villager)) {
                return hostile;
            }
        }
        // If the stimulus's own source fails any check, the nearest other qualifying hostile is
        // used instead, so the response may target a different mob than the one perceived.
        return nearestVisibleProactiveThreat(range);
    }

    /** Whether a hostile can plausibly reach the villager across the vertical gap; ranged foes also need sight and range. */
    private boolean proactiveThreatCanPressBody(class_1588 hostile) {
        if (hostile == null) return false;
        // This is the difference in whole block rows, not exact height.
        int verticalDistance = Math.abs(hostile.method_31478() - villager.method_31478());
        boolean rangedFoe = com.allerel.sapience.villager.combat.CombatSystem.isRangedFoe(hostile);
        if (!threatCanPressAcrossLevels(verticalDistance, rangedFoe)) return false;
        if (!rangedFoe) return true;
        // Melee foes pass on the vertical check alone. Ranged foes must also be within their
        // attack reach and able to see the villager.
        return rangedThreatStillPressing(villager.method_5858(hostile), hostile.method_6057(villager),
                com.allerel.sapience.villager.combat.CombatSystem.rangedAttackReachSquared(hostile));
    }

    /** Nearest visible hostile that could plausibly press the villager; ties broken by UUID. */
    private class_1588 nearestVisibleProactiveThreat(double range) {
        class_1588 best = null;
        double bestD = Double.MAX_VALUE;
        class_238 box = villager.method_5829().method_1014(range);
        for (class_1297 e : villager.method_37908().method_8335(villager, box)) {
            if (!(e instanceof class_1588 hostile) || !hostile.method_5805()
                    || !villager.method_6057(hostile) || !proactiveThreatCanPressBody(hostile)
                    || !com.allerel.sapience.villager.combat.CombatSystem.isProactiveVillagerThreat(hostile, villager)) continue;
            double distance = villager.method_5858(hostile);
            // Ties in distance are broken by UUID, so the choice doesn't depend on the order the
            // world returns entities.
            if (best == null || com.allerel.sapience.villager.spatial.SpatialQuery.byDistanceThenUuid(
                    distance, hostile.method_5667(), bestD, best.method_5667()) < 0) {
                best = hostile;
                bestD = distance;
            }
        }
        return best;
    }

}
