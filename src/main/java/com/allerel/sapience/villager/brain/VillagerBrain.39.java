package com.allerel.sapience.villager.brain;
import com.allerel.sapience.config.DevelopmentSettings;
import com.allerel.sapience.config.SapienceConfig;
import com.allerel.sapience.villager.combat.CombatSystem;
import com.allerel.sapience.villager.diagnostics.Diagnostics;
import com.allerel.sapience.villager.emotion.Emotion;
import com.allerel.sapience.villager.emotion.EmotionEngine;
import com.allerel.sapience.villager.emotion.EmotionState;
import com.allerel.sapience.villager.gathering.GatheringSystem;
import com.allerel.sapience.villager.goals.Goal;
import com.allerel.sapience.villager.knowledge.KnowledgeSystem;
import com.allerel.sapience.villager.memory.Memory;
import com.allerel.sapience.villager.memory.MemoryBank;
import com.allerel.sapience.villager.memory.MemoryType;
import com.allerel.sapience.villager.military.MilitarySystem;
import com.allerel.sapience.villager.perception.Stimulus;
import com.allerel.sapience.villager.perception.StimulusType;
import com.allerel.sapience.villager.personality.Personality;
import com.allerel.sapience.villager.psychology.PsychologySystem;
import com.allerel.sapience.villager.social.ReactionDivergence;
import com.allerel.sapience.villager.social.Relationship;
import com.allerel.sapience.villager.social.SocialNetwork;
import com.allerel.sapience.villager.village.VillageManager;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.class_1268;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1588;
import net.minecraft.class_1646;
import net.minecraft.class_1657;
import net.minecraft.class_1743;
import net.minecraft.class_2338;
import net.minecraft.class_2398;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_8103;

/**
 * VillagerBrain — the per-villager cognitive orchestrator.
 *
 * Per-villager instance, managed by SmartVillagerManager.
 */
public class VillagerBrain {

    // ─── References ──────────────────────────────────────────────
    final class_1646 villager;

    // ─── Per-villager state backbones ────────────────────────────
    final Personality personality;
    final EmotionState emotionState;
    private final EmotionEngine emotionEngine;
    final MemoryBank memoryBank;
    final SocialNetwork socialNetwork;
    private final KnowledgeSystem knowledge;
    final CombatSystem combatSystem;
    private final GatheringSystem gatheringSystem;
    private final MilitarySystem militarySystem;
    final PsychologySystem psychologySystem;
    private final SurvivalReflexes survival;

    // ─── Goal management ─────────────────────────────────────────
    Goal currentGoal;
    /** Threat playbook state. {@link #panicUntil} means run scared until this tick. */
    private long panicUntil = Long.MIN_VALUE;
    /** {@link #threatenedUntil} means the villager counts as threatened until this tick. */
    private long threatenedUntil = Long.MIN_VALUE;
    /** Wounded shelter commitment lasts until this tick. */
    private long woundedShelterUntil = Long.MIN_VALUE;
    /** Most recent bodily damage. */
    private long lastBodilyDamageTick = Long.MIN_VALUE;
    /** Last convalescent heal; never left later than the latest damage. */
    private long lastConvalescentHealTick = Long.MIN_VALUE;
    /** Lowest target elevation recorded while wounded in flight. */
    private int woundedFlightElevationFloor = Integer.MIN_VALUE;
    /** {@link #combatRecoveryUntil} keeps the villager standing down. */
    private long combatRecoveryUntil = Long.MIN_VALUE;
    /** Completed cover used only after acute fear stops. */
    private class_2338 emergencyShelter;

    // The last hurting entity and where it stood.
    private UUID lastThreatEntityId;
    private class_2338 lastThreatPos;
    private class_2338 fleeDestination;

    /** Flee destination is sheltered. */
    private boolean fleeDestinationSheltered;
    /** Flee destination is a natural refuge. */
    private boolean fleeDestinationNaturalRefuge;
    /** Flee destination is screened from ranged attacks. */
    private boolean fleeDestinationRangedScreened;
    /** Rolling cursor across flee destination candidates. */
    private int fleeCandidateCursor;

    private long lastFleeSurfaceExitTick = Long.MIN_VALUE;

    private boolean fleeDestinationSurfaceExit;
    /** Surface-exit route is replanned once the villager has landed. */
    private boolean surfaceExitReplanAfterLanding;

    /** Repeated melee contact hits from a pursuer. */
    private int repeatContactPursuerHits;
    private long lastRangedThreatHitTick = Long.MIN_VALUE;
    /** Melee contact hits taken during the current flee. */
    private int fleeEpisodeMeleeContactHits;
    /** Unanswered fled melee; directly committed combat never advances it. */
    private int unresolvedFleeAttritionHits;
    /** First-contact "how to make peace" hints have been shown for whom. */
    private static final Set<UUID> HIT_HINTED = ConcurrentHashMap.newKeySet();
    /** Hits taken from each player. */
    private final Map<UUID, Integer> playerStrikes = new HashMap<>();
    /** First player-harm time, independent of victim-owned damage timestamps. */
    private final Map<UUID, Long> tutorialFirstHarmTick = new HashMap<>();
    /** Last damage-owned rally attempt. */
    private long lastRallyTick = Long.MIN_VALUE;
    /** Last low-health rally edge, tracked apart from ordinary hits. */
    private long lastCriticalRallyTick = Long.MIN_VALUE;
    /** Player this villager is following, if any. */
    private UUID followingPlayer = null;

    /** Notify brain of damage taken. */
    public void onDamaged(class_1282 source, float amount) {
        // One tick is read for the whole call, so every timestamp written by this hit agrees.
        long damageNow = villager.method_37908().method_8510();
        if (amount > 0.0F) {
            lastBodilyDamageTick = damageNow;
            // This keeps the rule that the last convalescent heal is never later than the latest
            // damage. Zero-damage hits skip it and leave both timestamps alone.
            if (lastConvalescentHealTick > damageNow) lastConvalescentHealTick = damageNow;
        }
        class_2338 victimAtImpact = villager.method_24515().method_10062();
        class_2338 attackerAtImpact = source != null && source.method_5529() instanceof class_1309 attacker
                ? attacker.method_24515().method_10062() : null;
        // These impact flags are captured before any routing below replaces currentGoal or clears
        // the flee route. Later checks need the state the villager was in when struck, not the
        // state this method leaves behind.
        boolean escapingAtImpact = hasEscapeCommitment(damageNow)
                || (currentGoal != null && currentGoal.getType() == Goal.Type.FLEE_DANGER);
        boolean fleeGoalAtImpact = currentGoal != null && currentGoal.getType() == Goal.Type.FLEE_DANGER
                && !combatSystem.isInCombat();
        boolean installedFleeMovementAtImpact = shouldPreserveInstalledFleeMovementAfterHit(
                fleeGoalAtImpact, installedAcuteRouteOwnsMovement(damageNow));
        boolean committedSurfaceExitAtImpact = fleeGoalAtImpact
                && (fleeDestinationSurfaceExit || recentSurfaceExitCanCauseFall(damageNow, lastFleeSurfaceExitTick));
        // A serious wound commits to completed cover, or to a civic regroup
        // when no cover exists, after acute flight.
        float maxHealth = villager.method_6063();
        // Serious means at or below 60% of max health. For example, with max 20, health 12 or
        // lower commits. The max-health guard avoids dividing by zero.
        if (amount > 0.0F && maxHealth > 0.0F && villager.method_6032() / maxHealth <= 0.60F) {
            // Only a hit after the previous window expired counts as new and logs the commit
            // event. Math.max lets later hits extend the 1200-tick window but never shorten it.
            boolean newlyCommitted = woundedShelterUntil <= damageNow;
            woundedShelterUntil = Math.max(woundedShelterUntil, damageNow + 1200L);
            woundedFlightElevationFloor = recordWoundedFlightFloor(
                    woundedFlightElevationFloor, villager.method_31478());
            // This is re-resolved on every serious hit and may become null. The diagnostic text
            // then switches to the civic regroup wording.
            emergencyShelter = emergencyShelterOrigin();
            if (newlyCommitted) {
                String event = emergencyShelter != null
                        ? "WOUNDED_SHELTER_COMMIT" : "WOUNDED_CIVIC_RECOVERY_COMMIT";
                String detail = emergencyShelter != null
                        ? "serious wound requires completed cover after acute flight"
                        : "serious wound requires civic regroup after acute flight; no completed cover exists";
                Diagnostics.get().event(event, villager, detail);
            }
        }
        // Damage without an attacker: record and learn the hazard.
        if (source != null && source.method_5529() == null && amount >= 1) {
            Diagnostics.get().hazard(villager, source.method_5525(), amount);
            recordEnvironmentalHazardLearning(source.method_5525(), amount, damageNow);
        }
        if (source != null && SurvivalReflexes.shouldRecoverFromFall(source.method_5525(), amount)) {
            if (Diagnostics.isSurfaceExitFall(fleeGoalAtImpact, committedSurfaceExitAtImpact, amount)) {
                Diagnostics.get().noteSurfaceExitFall(villager, amount, fleeDestination, lastFleeSurfaceExitTick);
            }
            survival.onDamagingFall();
        }

        // Emotional reaction to the hurt
        Stimulus hurt = new Stimulus(StimulusType.HURT, villager.method_24515(),
                source.method_5529() != null ? source.method_5529().method_5667() : null,
                Math.min(1.0f, amount / 10.0f), villager.method_37908().method_8510());
        emotionEngine.processStimulus(hurt, socialNetwork);

        // Look at attacker
        if (source.method_5529() != null) {
            villager.method_5988().method_6226(source.method_5529(), 90, 90);
            // A shield is raised on being struck; an attacker holding an axe
            // disables it.
            villager.method_6104(class_1268.field_5808);
            if (villager.method_6039() && source.method_5529() instanceof class_1309 blowSrc
                    && blowSrc.method_6047().method_7909() instanceof class_1743) {
                combatSystem.disableShield();
            }
        }

        // Was it a betrayal? (From a trusted entity)
        boolean betrayal = false;
        if (source.method_5529() != null) {
            Relationship preRel = socialNetwork.get(source.method_5529().method_5667());
            // Trust is read before onBetrayal and onHurt run further down, so the betrayal test
            // sees the relationship as it was before this hit. Above 0.3 counts as betrayal.
            betrayal = preRel != null && preRel.getOverallDisposition() > 0.3f;
        }

        float traumaSeverity = hitTraumaSeverity(amount, betrayal);
        psychologySystem.addTrauma(betrayal ? "betrayed" : "attacked",
                villager.method_37908().method_8510(), traumaSeverity);
        // Stress is not capped the way intensity is. For example, 15 damage adds 1.5.
        psychologySystem.addStress(amount / 10.0f);

        // Personality drift when badly hurt
        if (villager.method_6032() < villager.method_6063() * 0.25f) {
            personality.drift(0, 0, 0, 0, 0.02f);
        }

        // Social consequences for the attacker
        if (source.method_5529() != null) {
            UUID attackerId = source.method_5529().method_5667();
            // Relationships are created only for attackers of these two types. For any other
            // attacker rel stays null, so no betrayal or relationship damage can follow.
            Relationship rel = (source.method_5529() instanceof class_1646 || source.method_5529() instanceof class_1657)
                    ? socialNetwork.getOrCreate(attackerId) : null;
            boolean wasTrusted = rel != null && rel.getOverallDisposition() > 0.3f;

            boolean attackerIsVillager = source.method_5529() instanceof class_1646;
            // A trusted attacker gets this 0.6 grudge and also the per-blow grudge below, so
            // betrayal stacks both.
            if (wasTrusted) {
                rel.onBetrayal();
                if (attackerIsVillager) {
                    psychologySystem.addVillagerGrudge(attackerId, 0.6f);
                } else {
                    psychologySystem.addGrudge(attackerId, 0.6f);
                }
                emotionState.trigger(Emotion.SADNESS, 0.5f); // betrayal sadness
                personality.drift(0, 0, 0, -0.01f, 0.005f);
                // Deep social memory
                memoryBank.store(new Memory(MemoryType.SOCIAL,
                        Memory.EventKind.BETRAYED, Memory.Provenance.FIRSTHAND, "betrayed_by",
                        villager.method_37908().method_8510(), villager.method_24515(),
                        attackerId, Emotion.ANGER, 0.95f));
            } else {
                memoryBank.store(new Memory(MemoryType.SOCIAL,
                        Memory.EventKind.ATTACKED, Memory.Provenance.FIRSTHAND, "attacked_by",
                        villager.method_37908().method_8510(), villager.method_24515(),
                        attackerId, Emotion.FEAR, 0.9f));
            }

            // Relationship damage and grudge
            if (rel != null) {
                // Relationship damage uses the same capped scale as the stimulus.
                rel.onHurt(Math.min(1.0f, amount / 10.0f));
            }
            if (attackerIsVillager) {
                psychologySystem.addVillagerGrudge(attackerId, blowGrudge(amount));
            } else {
                psychologySystem.addGrudge(attackerId, blowGrudge(amount));
            }

            // Knowledge: the player is DANGEROUS to villagers
            if (source.method_5529() instanceof class_1657) {
                long now = villager.method_37908().method_8510();
                // Evicting before storing keeps the tutorial maps bounded.
                makeRoomForTutorialAttacker(playerStrikes, tutorialFirstHarmTick, attackerId, 16);
                // The count includes this hit, so a player's first hit gives 1.
                int strikes = playerStrikes.merge(attackerId, 1, Integer::sum);
                // The first harm tick is kept, so the grace window is measured from a player's
                // first hit, not the latest.
                tutorialFirstHarmTick.putIfAbsent(attackerId, now);
                // Tutorial grace: while it applies the grudge is capped and the
                // player is not marked as having harmed a villager.
                boolean grace = tutorialGraceApplies(SapienceConfig.get().tutorialMode, strikes,
                        tutorialFirstHarmTick.get(attackerId), now);
                // Danger is always recorded. Grace only withholds HARMED_VILLAGER and caps the
                // grudge.
                knowledge.witness(attackerId, KnowledgeSystem.Topic.DANGEROUS, now);
                if (!grace) {
                    knowledge.witness(attackerId, KnowledgeSystem.Topic.HARMED_VILLAGER, now); // player hit me
                } else {
                    psychologySystem.capGrudge(attackerId, 0.3f);
                }
                // The first hit from each player shows a one-time hint to that player.
                if (HIT_HINTED.add(attackerId) && villager.method_37908() instanceof class_3218 serverWorld) {
                    String line = grace
                            ? "\u00a7e[Sapience] \u00a7f" + selfName()
                                    + " \u00a77flinches and backs away. Keep hurting them and they'll hold a real grudge. Sneak with an empty hand to make peace."
                            : "\u00a7c[Sapience] \u00a7f" + selfName()
                                    + " \u00a77won't forget this. Sneak with an empty hand near them to apologise.";
                    // The hint goes only to the player whose id matches the attacker.
                    for (class_3222 player : serverWorld.method_18456()) {
                        if (player.method_5667().equals(attackerId)) {
                            player.method_7353(class_2561.method_43470(line), false);
                        }
                    }
                }
                if (DevelopmentSettings.interactionAnalysis()
                        && source.method_5529() instanceof class_3222 serverAttacker) {
                    serverAttacker.method_7353(class_2561.method_43470(
                            hitBreakdownLine(amount, betrayal)), false);
                }
                // A followed player who strikes the villager ends the follow.
                if (followingPlayer != null && attackerId.equals(followingPlayer)) {
                    stopFollowing((class_1657) source.method_5529(), "you struck them");
                }
            }

            if (source.method_5529() instanceof class_1309 living) {
                // Only damaging hits from this hostile type are noted as an approach.
                if (amount > 0 && living instanceof class_1588) noteHostileApproach(living, damageNow);
                lastThreatEntityId = living.method_5667();
                boolean projectileWound = amount > 0 && source.method_48789(class_8103.field_42247);
                boolean directHostileMelee = amount > 0 && living instanceof class_1588
                        && source.method_5526() == living
                        && !projectileWound && !CombatSystem.isRangedFoe(living);
                // The count is taken before noteRepeatContactForShove, which may advance the
                // contact counters. Recovery fires only on the hit that moves the count across the
                // threshold, not on every later hit.
                int priorContactPressureHits = contactPressureHitCount(
                        repeatContactPursuerHits, fleeEpisodeMeleeContactHits);
                boolean repeatContactShove = noteRepeatContactForShove(living, directHostileMelee,
                        fleeGoalAtImpact, damageNow);
                boolean repeatContactRecovery = directHostileMelee && repeatContactRecoveryThresholdCrossed(
                        priorContactPressureHits, contactPressureHitCount(
                                repeatContactPursuerHits, fleeEpisodeMeleeContactHits));
                boolean attackerIsPlayer = source.method_5529() instanceof class_1657;
                // This runs for every living attacker. Only a true result marks the ranged hit
                // tick and looks for cover.
                boolean rangedHitRequiresWithdrawal = combatSystem.noteRangedHit(living, projectileWound);
                if (rangedHitRequiresWithdrawal) {
                    lastRangedThreatHitTick = damageNow;
                    // Note known completed cover; the route to it still
                    // requires physical proof.
                    class_2338 rangedShelter = emergencyShelterOrigin();
                    if (rangedShelter != null) {
                        // The event is logged once per distinct shelter, not on every ranged hit.
                        boolean newlyCommitted = emergencyShelter == null
                                || !emergencyShelter.equals(rangedShelter);
                        emergencyShelter = rangedShelter;
                        if (newlyCommitted) {
                            Diagnostics.get().event("RANGED_SHELTER_IDENTIFIED", villager,
                                    "known completed cover at " + rangedShelter.method_23854()
                                            + "; route still requires physical proof");
                        }
                    }
                }
                VillageManager.KillerThreat killerThreat = attackerIsPlayer
                        ? VillageManager.getInstance().killerThreat(source.method_5529().method_5667(),
                                villager.method_37908().method_8510())
                        : VillageManager.KillerThreat.NONE;
                boolean killerPlayer = killerThreat != VillageManager.KillerThreat.NONE;
                // Fighting a player needs combat against players enabled, unless the player is a
                // known killer.
                boolean mayFight = SapienceConfig.get().enableCombat
                        && (!attackerIsPlayer || (SapienceConfig.get().enableCombatVsPlayers || killerPlayer));
                // A committed fight may absorb an ordinary hit without
                // reopening fresh combat admission.
                boolean fought = mayFight
                        && combatSystem.canContinueCommittedFightAfterHit(
                                living, rangedHitRequiresWithdrawal, 0.6f);
                if (fought) {
                    Diagnostics.get().event("COMBAT_HIT_HELD", villager,
                            "absorbed an ordinary hit without reopening fresh combat admission");
                }
                if (!fought && mayFight && mayEnterFreshCombat(escapingAtImpact)
                        && !rangedHitRequiresWithdrawal
                        && psychologySystem.getCombatMotivation() > 0.3f && !combatSystem.isRetreating()
                        && canStandAndFight(living)) {
                    if (killerPlayer) {
                        // A known killer becomes the vendetta target.
                        combatSystem.setVendettaTarget(living.method_5667(),
                                killerThreat == VillageManager.KillerThreat.MURDEROUS);
                    }
                    combatSystem.enterCombat(living);
                    militarySystem.equipForDuty();
                    // Only counts as fought if combat actually started and
                    // is not already a retreat.
                    fought = combatSystem.isInCombat() && !combatSystem.isRetreating();
                }
                if (!fought) {
                    // Not fighting: withdraw and flee.
                    long hitNow = villager.method_37908().method_8510();
                    if (amount > 0) woundedFlightElevationFloor = recordWoundedFlightFloor(
                            woundedFlightElevationFloor, villager.method_31478());
                    // This is checked before the window is extended, so the event fires only when
                    // recovery was not already running.
                    boolean newlyRecovering = !combatRecoveryActive(hitNow, combatRecoveryUntil);
                    // Leased, not a latch: each hit extends the recovery window.
                    combatRecoveryUntil = Math.max(combatRecoveryUntil, hitNow + 1200L);
                    if (newlyRecovering) Diagnostics.get().event("COMBAT_RECOVERY", villager,
                            "withdrew after a direct wound; standing down from patrol and rallies");
                    if (combatSystem.isInCombat()) {
                        combatSystem.exitCombat();
                    }
                    lastThreatPos = living.method_24515();
                    boolean routePromisesProjectileScreen = fleeDestinationSheltered
                            || fleeDestinationNaturalRefuge || fleeDestinationRangedScreened;
                    boolean preserveInstalledFleeMovementAtImpact =
                            shouldPreserveInstalledFleeMovementAfterRangedHit(
                                    installedFleeMovementAtImpact, rangedHitRequiresWithdrawal,
                                    routePromisesProjectileScreen,
                                    fleeDestinationSurfaceExit, villager.method_24828());
                    // An installed flee route survives the hit. A surface-exit route in progress
                    // is marked to replan after landing instead of being reset now.
                    if (preserveInstalledFleeMovementAtImpact) {
                        if (shouldDeferSurfaceRouteResetAfterHit(fleeDestinationSurfaceExit,
                                villager.method_24828())) surfaceExitReplanAfterLanding = true;
                    } else {
                        if (installedFleeMovementAtImpact && rangedHitRequiresWithdrawal) {
                            Diagnostics.get().event("RANGED_OPEN_ROUTE_REVOKED", villager,
                                    "landed projectile proved the current open escape line exposed; replanning for screen");
                        }
                        // clearFleeRoute would reset the cursor. Restoring it lets the next replan
                        // continue rotating through flee candidates instead of retrying the first
                        // one that just failed.
                        int preservedFleeCandidateCursor = fleeCandidateCursor;
                        clearFleeRoute();
                        fleeCandidateCursor = preservedFleeCandidateCursor;
                        villager.method_5942().method_6340();
                        if (shouldBrakeBeforeDamageFleeReplan(fleeGoalAtImpact)) brakeAbandonedRoute();
                    }
                    threatenedUntil = Math.max(threatenedUntil, hitNow + 100L);
                    // Panic is assigned, not extended with Math.max. A hit during a longer panic
                    // window therefore cuts it to 20 ticks from now, while the threat window only
                    // ever grows.
                    panicUntil = hitNow + 20L;
                    emotionState.trigger(Emotion.FEAR, 0.6f);
                    // This always replaces any current goal, with priority 1.4.
                    currentGoal = new Goal(Goal.Type.FLEE_DANGER).withPriority(1.4f);
                    // Gathering is forced to yield only when no acute route already owns movement
                    // at this point.
                    boolean preinstalledFleeMovement = installedAcuteRouteOwnsMovement(hitNow);
                    gatheringSystem.interruptForBodyHazard(
                            "direct damage flee took movement ownership",
                            !preinstalledFleeMovement);
                    if (villager.method_5805()) {
                        executeFleeOutsideGoalExecutor();
                        // The same check is repeated because the flee step runs in between.
                        if (repeatContactShove && villager.method_5805()) {
                            int separatedBodies = pushBracedRetreatContactBodies(living);
                            Diagnostics.get().event(
                                    "FLEE_REPEAT_CONTACT_SHOVE", villager,
                                    "repeat fleeing blow; separated " + separatedBodies
                                            + " melee bodies already inside the contact envelope");
                        }
                        if (repeatContactRecovery) {
                            resolveImmediateRepeatContactAfterDamage(
                                    living, directHostileMelee, hitNow);
                        }
                        // Ownership is re-read after the flee step and shove. Without an owning
                        // route, braking, ledge-recovery revocation and backfill pause apply.
                        boolean directFleeOwnsMovement = installedAcuteRouteOwnsMovement(hitNow);
                        if (!directFleeOwnsMovement) brakeAbandonedRoute();
                        revokeExposedLedgeRecovery(
                                "direct damage flee took movement ownership",
                                !directFleeOwnsMovement);
                        gatheringSystem.pauseBackfill(
                                "direct damage flee took movement ownership",
                                !directFleeOwnsMovement);
                    }
                }
                // When fighting, gathering always yields and the old route is always braked.
                if (fought) {
                    gatheringSystem.interruptForBodyHazard(
                            "direct damage combat took movement ownership", true);
                    brakeAbandonedRoute();
                }
                // Unlike fleeGoalAtImpact, this reflects the goal after routing, so a hit that
                // started a flee counts toward attrition.
                boolean fleeGoalAfterRouting = currentGoal != null
                        && currentGoal.getType() == Goal.Type.FLEE_DANGER && !combatSystem.isInCombat();
                // The prior count is kept so break-contact eligibility can compare it with the new
                // count.
                int priorUnresolvedAttritionHits = unresolvedFleeAttritionHits;
                unresolvedFleeAttritionHits = nextUnresolvedFleeAttritionHitCount(
                        unresolvedFleeAttritionHits, fleeGoalAfterRouting, directHostileMelee);
                int localContactPressureHits = contactPressureHitCount(
                        repeatContactPursuerHits, fleeEpisodeMeleeContactHits);
                if (strategicFleeAttritionBreakContactEligible(
                        priorUnresolvedAttritionHits, unresolvedFleeAttritionHits,
                        localContactPressureHits, fleeGoalAfterRouting, directHostileMelee,
                        villager.method_6032(), maxHealth)) {
                    breakStrategicFleeAttritionContact(living, damageNow);
                }
                Diagnostics.get().noteFleeDamage(villager, living.method_5667(),
                        fleeGoalAtImpact, fleeGoalAfterRouting, directHostileMelee);
            }

            // Rally nearby villagers to the victim's defense. Each refusal
            // reason is recorded. Witnesses are sorted by distance to the
            // attacker, then by UUID, so the order is deterministic. A critical
            // wound may reopen the rally window.
            if (source.method_5529() instanceof class_1309 atk && shouldRunDamageRally(damageNow, lastRallyTick,
                    lastCriticalRallyTick, villager.method_6032(), maxHealth)) {
                // The rally time is stamped before scanning, so even a rally nobody answers starts
                // the window.
                lastRallyTick = damageNow;
                if (criticalDamageRallyHealth(villager.method_6032(), maxHealth)) {
                    lastCriticalRallyTick = damageNow;
                }
                int alliesInRange = 0;
                int defenders = 0;
                String firstDefender = null;
                Map<String, Integer> reasons = new HashMap<>();
                List<VillagerBrain> witnesses = new ArrayList<>();
                for (class_1297 e : villager.method_37908().method_8335(villager,
                        villager.method_5829().method_1014(16))) {
                    if (e instanceof class_1646 ally) {
                        // Entities without a brain are neither counted nor asked.
                        VillagerBrain allyBrain = SmartVillagerManager.getInstance().getBrain(ally);
                        if (allyBrain != null) {
                            alliesInRange++;
                            witnesses.add(allyBrain);
                        }
                    }
                }
                // The nearest witness to the attacker gets the first chance to cover the retreat.
                witnesses.sort(Comparator
                        .comparingDouble((VillagerBrain d) -> d.villager.method_5858(atk))
                        .thenComparing(d -> d.villager.method_5667()));

                // Against a hostile mob, the first witness that agrees covers
                // the victim's retreat.
                VillagerBrain covering = null;
                // Cover is offered only against this hostile type, and at most one witness covers.
                if (atk instanceof class_1588) {
                    for (VillagerBrain candidate : witnesses) {
                        if (candidate.tryCoverCriticalRetreat(villager, atk, damageNow)) {
                            covering = candidate;
                            break;
                        }
                    }
                }
                for (VillagerBrain d : witnesses) {
                    String why = d.calledToDefend(
                            villager, atk, victimAtImpact, attackerAtImpact);
                    // The covering witness's "fleeing" refusal is relabeled so diagnostics tell
                    // cover apart from ordinary flight.
                    if (d == covering && "fleeing".equals(why)) {
                        why = "covering_retreat";
                    }
                    reasons.merge(why, 1, Integer::sum);
                    if ("ok".equals(why)) {
                        defenders++;
                        if (firstDefender == null) firstDefender = d.selfName();
                    } else if (atk instanceof class_1588) {
                        // Refusing witnesses still learn from a mob attack. The flag is true only
                        // for the "unready" reason.
                        d.witnessMobAttack(atk, "unready".equals(why));
                    }
                }

                // The rally is recorded even when nobody defends.
                Diagnostics.get().rally(villager, alliesInRange, defenders, reasons);
                // The community answers — said OUT LOUD only when someone did:
                // an unanswered cry shouts nothing.
                if (defenders > 0) {
                    String victim = selfName();
                    String msg = defenders == 1
                            ? "\u00a7c\u2694 \u00a7f" + firstDefender + " \u00a77rushes to defend \u00a7f"
                                    + victim + "\u00a77!"
                            : "\u00a7c\u2694 \u00a7f" + victim + "\u00a77's friends (" + defenders
                                    + ") rush to their defence!";
                    broadcastDrama(msg, villager.method_23317(), villager.method_23318(),
                            villager.method_23321(), class_2398.field_11231);
                }

                // Struck by a player or villager: resolve how the witnesses react.
                if (atk instanceof class_1657 || atk instanceof class_1646) {
                    ReactionDivergence.resolve(villager,
                            ReactionDivergence.Catalyst.STRUCK, witnesses);
                }
            }
        }
    }

}
