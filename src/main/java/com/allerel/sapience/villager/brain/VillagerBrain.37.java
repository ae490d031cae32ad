package com.allerel.sapience.villager.brain;
import com.allerel.sapience.config.SapienceConfig;
import com.allerel.sapience.villager.combat.CombatSystem;
import com.allerel.sapience.villager.communication.VillagerSpeech;
import com.allerel.sapience.villager.coordination.TaskClaimRegistry;
import com.allerel.sapience.villager.diagnostics.Diagnostics;
import com.allerel.sapience.villager.emotion.Emotion;
import com.allerel.sapience.villager.emotion.EmotionState;
import com.allerel.sapience.villager.gathering.GatheringSystem;
import com.allerel.sapience.villager.goals.Goal;
import com.allerel.sapience.villager.inventory.VillagerInventory;
import com.allerel.sapience.villager.military.MilitarySystem;
import com.allerel.sapience.villager.needs.NeedSystem;
import com.allerel.sapience.villager.needs.NeedType;
import com.allerel.sapience.villager.personality.Personality;
import com.allerel.sapience.villager.psychology.PsychologySystem;
import com.allerel.sapience.villager.social.Relationship;
import com.allerel.sapience.villager.social.SocialNetwork;
import com.allerel.sapience.villager.village.VillageManager;
import java.util.UUID;
import net.minecraft.class_1309;
import net.minecraft.class_1588;
import net.minecraft.class_1646;
import net.minecraft.class_1657;
import net.minecraft.class_1743;
import net.minecraft.class_1829;
import net.minecraft.class_2338;
import net.minecraft.class_2398;
import net.minecraft.class_243;

public class VillagerBrain {

    // Self
    final class_1646 villager;
    final Personality personality;
    final EmotionState emotionState;
    final NeedSystem needSystem;
    final SocialNetwork socialNetwork;
    final VillagerInventory inventory;
    final CombatSystem combatSystem;
    private final GatheringSystem gatheringSystem;
    private final MilitarySystem militarySystem;
    final PsychologySystem psychologySystem;
    final VillagerSpeech speech;

    // State
    private int tickCounter = 0;
    Goal currentGoal;
    private String currentState = "idle";
    /**
     * Long.MIN_VALUE marks that no recovery window has been set.
     */
    private long combatRecoveryUntil = Long.MIN_VALUE;
    /** Last tick this villager made a rear-guard strike for a critically wounded ally. */
    private long coveringRetreatTick = Long.MIN_VALUE;
    /** Marks deliberate standing still so it is not treated as idling or being stuck. */
    boolean intentionalStillness = false;
    private UUID physicalGuideId;
    private class_2338 physicalGuidanceTarget;
    /**
     * Long.MIN_VALUE marks that no guidance lease is held.
     */
    private long physicalGuidanceUntil = Long.MIN_VALUE;
    /** Child this villager is currently guiding to shelter. */
    private UUID activeGuidedChildId;

    private float executeSeekRevenge() {
        UUID t = (UUID) currentGoal.getContextValue("target");
        if (t == null) return 0.1f;
        long now = villager.method_37908().method_8510();
        // Tier the combat stance to the wrong: lethal for enemies, restrained for pettier grudges.
        boolean lethal = psychologySystem.tierFor(t) == PsychologySystem.GrudgeTier.ENEMY;
        class_1309 e = findGrudgeEntity(t);
        if (e == null || !e.method_5805()) {
            // Foe gone or dead: with no one left to face, the vendetta runs its course.
            psychologySystem.catharticRelease(t);
            psychologySystem.recordVendettaAttempt(t, now);
            return 0.4f;
        }
        // A non-lethal grudge is settled once the foe is badly hurt; pressing on brings shame.
        if (!lethal
            && e.method_6032() < e.method_6063() * 0.2f) {
            combatSystem.exitCombat(); // a previous vendetta may have started the fight
            psychologySystem.addShame(0.3f);
            psychologySystem.catharticRelease(t);
            psychologySystem.recordVendettaAttempt(t, now);
            return 0.3f;
        }
        double d = villager.method_5739(e);
        if (d > 30) {
            psychologySystem.recordVendettaAttempt(t, now);
            return 0.3f; // too far to settle
        }
        if (d <= 2.5) {
            // Unless combat with players is enabled, a voiced confrontation stands in for a fight;
            // against others the confrontation escalates to actual vendetta combat below.
            if (e instanceof class_1657 && !SapienceConfig.get().enableCombatVsPlayers) {
                return executeConfront();
            }
            if (!combatSystem.isInCombat()) {
                combatSystem.setVendettaTarget(t, lethal); // claim settling this blood-debt by force
                combatSystem.enterCombat(e);
                // enterCombat may decline the target. The attempt is still recorded so it counts
                // against the grudge.
                if (!combatSystem.isInCombat()) {
                    psychologySystem.recordVendettaAttempt(t, now);
                    return 0.1f;
                }
                militarySystem.equipForDuty();
                Diagnostics.get()
                    .event("REVENGE", villager, "took revenge");
                broadcastDrama("§4⚔ §f" + selfName() + " §7comes for §f" + dramaLabel(e)
                    + "§7, the one who wronged them.",
                    e.method_23317(), e.method_23318(), e.method_23321(), class_2398.field_11231);
            }
            psychologySystem.recordVendettaAttempt(t, now);
            return 0.2f;
        }
        // Chase the foe, re-pathing on an interval rather than every tick to save pathfinder work.
        if (villager.method_5942().method_6357() || tickCounter % 5 == 0) {
            villager.method_5942().method_6335(e, 1.15);
        }
        villager.method_5988().method_6226(e, 30f, 30f);
        // Speech fires only on the exact twentieth active tick, so it is said once per goal.
        if (currentGoal.getTicksActive() == 20 && SapienceConfig.get().enableSpeech) {
            speech.say(villager, vengeanceLine(t), emotionState);
        }
        return 0f;
    }

    private String confrontLine(UUID t) {
        String[] lines = {
            "I haven't forgotten what was done to me.",
            "Some things aren't so easily forgiven.",
            "This wound still hasn't closed."
        };
        // floorMod keeps the index in 0..2 even for a negative hash. For example, a hash of -7
        // gives slot 2 here, while vengeanceLine's +1 gives floorMod(-6, 3) = 0, so the same foe
        // hears differently placed lines.
        return lines[Math.floorMod(t.hashCode(), lines.length)];
    }

    private String vengeanceLine(UUID t) {
        String[] lines = {
            "This grudge has festered long enough.",
            "I won't carry this any longer.",
            "Some debts come due."
        };
        return lines[Math.floorMod(t.hashCode() + 1, lines.length)];
    }

    /**
     * Attempts a single rear-guard strike while withdrawing, to cover a critically wounded ally
     * against a nearby melee hostile. Ranged foes are not covered.
     */
    boolean tryCoverCriticalRetreat(class_1646 woundedAlly, class_1309 attacker, long now) {
        if (woundedAlly == null || attacker == null
            || !attacker.method_5805() || attacker.method_31481()) return false;
        // Only class_1588 foes are covered. Ranged ones are excluded even when close.
        if (!(attacker instanceof class_1588)
            || CombatSystem.isRangedFoe(attacker)) return false;
        float allyMaxHealth = woundedAlly.method_6063();
        float helperMaxHealth = villager.method_6063();
        // Zero max health gives a ratio of 0, which the gate rejects because it requires more than
        // 0.
        float allyHealthRatio = allyMaxHealth > 0.0f
            ? woundedAlly.method_6032() / allyMaxHealth : 0.0f;
        float helperHealthRatio = helperMaxHealth > 0.0f
            ? villager.method_6032() / helperMaxHealth : 0.0f;
        boolean withdrawing = currentGoal != null
            && currentGoal.getType() == Goal.Type.FLEE_DANGER
            && !combatSystem.isInCombat()
            && hasEscapeCommitment(now);
        // Holding a class_1829 or class_1743 counts as armed, as does having any weapon in the
        // inventory.
        boolean armed = villager.method_6047().method_7909() instanceof class_1829
            || villager.method_6047().method_7909() instanceof class_1743
            || !inventory.getBestWeapon().method_7960();
        if (!coveringRetreatEligible(allyHealthRatio, withdrawing, hasProactiveDefenseDuty(),
            !isAsleepForBehavior(), !combatSystem.isInCombat(),
            !combatRecoveryActive(now, combatRecoveryUntil)
                && !combatSystem.isRecoveringFromRangedAttack(), bodilyReadyForCombat(
                needSystem.getSatisfaction(NeedType.HUNGER),
                needSystem.getSatisfaction(NeedType.REST)), helperHealthRatio, armed,
            now, coveringRetreatTick,
            villager.method_5858(attacker), villager.method_5858(woundedAlly),
            Math.abs(villager.method_23318() - attacker.method_23318()))) return false;

        inventory.equipBestWeapon();
        boolean landed = combatSystem.performDefensiveFleeStrike(attacker, false);
        // On a miss the weapon is put away and the cooldown is not started, so another attempt may
        // follow on a later tick.
        if (!landed) {
            inventory.unequipWeapon();
            return false;
        }
        // The cooldown starts only after a strike lands.
        coveringRetreatTick = now;
        emotionState.approachToward(Emotion.ANGER, 0.35f, 0.35f);
        Diagnostics.get().event("COVERING_RETREAT", villager,
            "made one rear-guard strike for critically wounded "
                + woundedAlly.method_5667() + " while preserving withdrawal");

        // Restore the non-combat loadout; withdrawal continues with the next flee tick.
        inventory.unequipWeapon();
        return true;
    }

    /** Pure gate for the exceptional one-strike rear guard during withdrawal. */
    static boolean coveringRetreatEligible(float allyHealthRatio, boolean withdrawing,
                                           boolean defenseDuty, boolean awake, boolean inCombat,
                                           boolean physicallyRecovered, boolean fedAndRested,
                                           float helperHealthRatio, boolean armed,
                                           long now, long previousCoverTick,
                                           double attackerDistanceSq, double allyDistanceSq,
                                           double verticalDistance) {
        // Ally health must be above 0 and at most a quarter, and the helper at least 80%. The
        // attacker must be within 3 blocks (9 squared), the ally within 4 (16 squared), and no
        // more than 2 blocks apart vertically. Any NaN or infinite input rejects.
        return Float.isFinite(allyHealthRatio) && allyHealthRatio > 0f
            && allyHealthRatio <= 0.25f && withdrawing && defenseDuty && awake
            && !inCombat && physicallyRecovered && fedAndRested
            && Float.isFinite(helperHealthRatio) && helperHealthRatio >= 0.80f
            && armed && Double.isFinite(attackerDistanceSq) && attackerDistanceSq <= 9.0
            && Double.isFinite(allyDistanceSq) && allyDistanceSq <= 16.0
            && Double.isFinite(verticalDistance) && verticalDistance <= 2.0
            && (previousCoverTick == Long.MIN_VALUE
                || now >= previousCoverTick
                && now - previousCoverTick >= 40L);
    }

    /**
     * Reacts to an attacker damaging an ally and returns a code naming the decision.
     *
     * @param victimAtImpact where the ally was at the moment of damage (falling back to the
     *                       ally's current position)
     * @param attackerAtImpact where the attacker was at that moment (falling back to its
     *                         current position)
     */
    public String calledToDefend(class_1646 ally, class_1309 attacker, class_2338 victimAtImpact,
                                 class_2338 attackerAtImpact) {
        // A villager hurting itself is not treated as an attacker.
        if (ally == null || attacker == null || !attacker.method_5805() || attacker == villager) return "no_attacker";
        if (!SapienceConfig.get().enableCombat) return "combat_off";
        // Already fighting: stay with the current target.
        if (combatSystem.isInCombat()) return "in_combat";
        long defendNow = villager.method_37908().method_8510();
        // Killer threat is looked up only for players. Every other attacker counts as NONE, so a
        // villager attacker becomes a non-lethal vendetta target below.
        VillageManager.KillerThreat attackerThreat = attacker instanceof class_1657
            ? VillageManager.getInstance().killerThreat(attacker.method_5667(), defendNow)
            : VillageManager.KillerThreat.NONE;
        // A player who is a known killer threat is fought even when combat with players is turned
        // off. Only non-threatening players are skipped.
        if (attacker instanceof class_1657 && !SapienceConfig.get().enableCombatVsPlayers
            && attackerThreat == VillageManager.KillerThreat.NONE) return "player_off";
        UUID allyId = ally.method_5667();
        Relationship rel = socialNetwork.get(allyId);
        float loyalty = psychologySystem.getLoyalty(allyId);
        // A bond is a relationship that would defend, or loyalty above 0.5. Deep bonding further
        // down needs more than 0.6.
        boolean bonded = (rel != null && rel.wouldDefend()) || loyalty > 0.5f;
        boolean mobThreat = attacker instanceof class_1588;
        // Hostile mobs are answered even without a bond.
        if (!bonded && !mobThreat) return "not_bonded";
        // Against a hostile mob the rally is bounded by the attacked ally's defense anchor.
        VillagerBrain allyBrain = SmartVillagerManager.getInstance().getBrain(ally);
        // For a mob, the leash centres on the attacked ally's anchor when that ally has a brain.
        // Otherwise it uses this villager's own anchor.
        class_2338 livedRallyAnchor = mobThreat && allyBrain != null
            ? allyBrain.getDefenseAnchor() : getDefenseAnchor();
        float allyMaxHealth = ally.method_6063();
        float allyHealthRatio = allyMaxHealth > 0.0f
            ? ally.method_6032() / allyMaxHealth : 0.0f;
        class_2338 observedVictim = victimAtImpact != null ? victimAtImpact : ally.method_24515();
        class_2338 observedAttacker = attackerAtImpact != null
            ? attackerAtImpact : attacker.method_24515();
        class_2338 rallyAnchor = mobThreat ? CombatSystem.resolveDamageRallyAnchor(
            livedRallyAnchor, observedVictim, villager.method_24515(), observedAttacker,
            CombatSystem.villageDefenseLeash(), allyHealthRatio) : livedRallyAnchor;
        if (mobThreat && rallyAnchor == null) return "beyond_leash";
        if ((currentGoal != null && currentGoal.getType() == Goal.Type.FLEE_DANGER)
            || hasEscapeCommitment(defendNow)) return "fleeing";
        if (psychologySystem.getGrudge(allyId) > 0.3f) return "grudge"; // old quarrel, won't intervene
        boolean deeplyBonded = loyalty > 0.6f
            || (rel != null && rel.getOverallDisposition() > 0.6f);
        // A sleeper ignores the call unless deeply bonded or within 10 blocks of the ally (100
        // squared).
        if (isAsleepForBehavior() && !deeplyBonded
            && villager.method_5858(ally) > 100.0) return "asleep";
        // Mob threats with a rally anchor must be fightable within the defense bounds.
        boolean combatReady = mobThreat && rallyAnchor != null
            ? canStandAndFightWithinProvenDefenseBounds(attacker)
            : canStandAndFight(attacker);
        if (mobThreat && !combatReady) return "unready";
        // Timid villagers still protect deeply bonded friends.
        if (personality.getBravery() < 0.2f && !combatReady && !deeplyBonded) return "timid";
        // A hostile villager or player becomes a vendetta target.
        if (attacker instanceof class_1646 || attacker instanceof class_1657) {
            boolean lethal = attackerThreat == VillageManager.KillerThreat.MURDEROUS;
            combatSystem.setVendettaTarget(attacker.method_5667(), lethal);
        }
        if (isAsleepForBehavior()) {
            // The villager wakes and rises from the ground before combat is entered, so the rally
            // never starts from a bed.
            if (villager.method_6113()) villager.method_18400();
            riseFromGroundSleep();
        }
        combatSystem.enterCombatForRally(attacker, mobThreat ? rallyAnchor : null);
        // enterCombatForRally can refuse a target, so combat state is checked again before gearing
        // up.
        if (!combatSystem.isInCombat()) return "unsafe_target";
        militarySystem.equipForDuty();
        emotionState.trigger(Emotion.ANGER, 0.3f);
        psychologySystem.addGrudge(attacker.method_5667(), 0.2f);
        Diagnostics.get().event("DEFEND", villager,
            "rushed to an ally's defence");
        return "ok";
    }

    /**
     * Reacts to seeing a nearby attack: becomes afraid, watches the attacker and withdraws when
     * unable or unwilling to defend.
     */
    public void witnessMobAttack(class_1309 attacker, boolean unableToDefend) {
        // A villager already in combat does not react to a witnessed attack.
        if (attacker == null || !attacker.method_5805() || combatSystem.isInCombat()) return;
        emotionState.trigger(Emotion.FEAR, 0.4f);
        villager.method_5988().method_6226(attacker, 60f, 60f);
        if (shouldWithdrawFromWitnessedAttack(unableToDefend, personality.getBravery())) {
            breakAndFlee(attacker);
        }
    }

    /**
     * Pure gate for holding a completed home against a live threat that cannot see the
     * villager and is more than eight blocks away.
     */
    public static boolean coveredUnreachableHoldEligible(boolean insideCompletedHome,
                                                         boolean threatAlive,
                                                         boolean threatRemoved,
                                                         boolean threatHasLineOfSight,
                                                         double squaredDistance) {
        // 64.0 is eight blocks squared. Exactly eight blocks does not qualify, and a non-finite
        // distance never does.
        return insideCompletedHome && threatAlive && !threatRemoved
            && !threatHasLineOfSight
            && Double.isFinite(squaredDistance) && squaredDistance > 64.0;
    }

    /**
     * Stays inside the completed home instead of fleeing when the threat is eligible for a
     * covered hold. An active escape commitment is never cancelled by this.
     */
    public boolean holdCompletedShelterAgainstUnreachableThreat(class_1309 threat) {
        long now = villager.method_37908().method_8510();

        boolean insideCompletedHome = VillageManager.getInstance()
            .isInCompletedHome(villager.method_24515());
        boolean eligible = threat != null
            && coveredUnreachableHoldEligible(insideCompletedHome,
            threat.method_5805(), threat.method_31481(), threat.method_6057(villager),
            villager.method_5858(threat));
        // An eligible hold still yields to an existing escape commitment and returns false, so
        // withdrawal already under way keeps going.
        if (!eligible || hasEscapeCommitment(now)) return false;

        // Gathering, the abandoned route and the flee route are cleared before the shelter goal is
        // set, so nothing left over drags the villager back out.
        gatheringSystem.stopTask();
        brakeAbandonedRoute();
        clearFleeRoute();
        setGoal(Goal.Type.SEEK_SHELTER, 1.4f);
        currentState = "holding completed shelter";
        intentionalStillness = true;
        return true;
    }

    private float executeAvoidEnemy() {
        UUID enemy = socialNetwork.getWorstEnemy();
        UUID grudge = psychologySystem.getWorstGrudge();
        UUID avoidId = enemy != null ? enemy : grudge;
        if (avoidId == null) return 0.2f;
        // Find if they're nearby and move away
        class_1646 target = findVillager(avoidId);
        if (target == null) return 0.2f;
        // Avoidance only moves the villager while the target is closer than 12 blocks.
        if (villager.method_5739(target) < 12) {
            class_243 ad = villager.method_19538().method_1020(target.method_19538());
            // When both villagers stand on the same spot the difference has no direction, so the
            // villager's facing from its yaw is used instead.
            class_243 away = ad.method_1027() > 0.0001
                ? ad.method_1029()
                : new class_243(-Math.sin(Math.toRadians(villager.method_36454())), 0,
                    Math.cos(Math.toRadians(villager.method_36454())));
            // The flee point is 12 blocks along the away direction, truncated toward zero. For
            // example, x = 0.5 gives an offset of 6.
            class_2338 flee = villager.method_24515().method_10069((int)(away.field_1352 * 12), 0, (int)(away.field_1350 * 12));
            if (villager.method_5942().method_6357() || villager.method_37908().method_8510() % 5L == 0L)
                villager.method_5942().method_6337(flee.method_10263(), flee.method_10264(), flee.method_10260(), 0.8);
            return 0f;
        }
        return 0.3f;
    }

    private float executeHelpFriend() {
        // With no target in the goal, help goes to the best friend. With no friend either, it
        // falls back to socializing.
        UUID friendId = currentGoal != null ? (UUID) currentGoal.getContextValue("target") : null;
        if (friendId == null) friendId = socialNetwork.getBestFriend();
        if (friendId == null) return executeSocialize();

        // Don't help someone you hold a grudge against
        if (psychologySystem.getGrudge(friendId) > 0.4f) {
            if (SapienceConfig.get().enableSpeech) {
                speech.say(villager, "Some wounds are too fresh to mend.", emotionState);
            }
            return 0.2f;
        }

        class_1646 friend = findVillager(friendId);
        if (friend == null) return 0.1f;
        // The villager walks until within 3 blocks, then stops and spends time with the friend,
        // which slowly raises social satisfaction.
        if (villager.method_5739(friend) > 3) {
            if (villager.method_5942().method_6357() || villager.method_37908().method_8510() % 5L == 0L)
                villager.method_5942().method_6335(friend, 0.7);
        } else {
            villager.method_5942().method_6340();
            villager.method_5988().method_6226(friend, 30f, 30f);
            needSystem.satisfy(NeedType.SOCIAL, 0.008f);
            socialNetwork.getOrCreate(friendId).onPositiveInteraction(0.05f);
        }
        // The result switches to 0.3 once social satisfaction passes 0.8.
        return needSystem.getSatisfaction(NeedType.SOCIAL) > 0.8f ? 0.3f : 0f;
    }

    private float executeCareForChild() {
        UUID childId = currentGoal == null
            ? null : (UUID) currentGoal.getContextValue("target");
        class_1646 child = childId == null ? null : findVillager(childId);
        VillagerBrain childBrain = child == null
            ? null : SmartVillagerManager.getInstance().getBrain(child);
        long now = villager.method_37908().method_8510();
        // An absent child, one with no brain, one that is no longer a baby, or one from another
        // village drops guidance and releases this guide's claim.
        if (child == null || childBrain == null || !child.method_6109()
            || !VillageManager.getInstance().sameVillage(villager.method_5667(), childId)) {
            abandonPhysicalGuidanceCommitment();
            TaskClaimRegistry.get().releaseEntity(childId, villager.method_5667());
            return -0.10f;
        }
        // The child is recorded before the pace is checked, so each cancel path below can clear
        // the lease.
        activeGuidedChildId = childId;
        class_2338 shelter = exactGuidanceShelter(child);
        boolean childSheltered = VillageManager.getInstance()
            .isInCompletedHome(child.method_24515());
        PhysicalGuidancePolicy.Pace pace = PhysicalGuidancePolicy.pace(childSheltered,
            safeForPhysicalGuidance(), childBrain.safeForPhysicalGuidance(),
            villager.method_5858(child));
        // A missing shelter cancels guidance whatever pace the policy gave.
        if (shelter == null) {
            pace = PhysicalGuidancePolicy.Pace.CANCEL;
        }

        // The child is already inside a completed home: guidance is done.
        if (pace == PhysicalGuidancePolicy.Pace.COMPLETE) {
            abandonPhysicalGuidanceCommitment();
            needSystem.satisfy(NeedType.PURPOSE, 0.04f);
            return 0.40f;
        }

        if (pace == PhysicalGuidancePolicy.Pace.CANCEL) {
            abandonPhysicalGuidanceCommitment();
            return -0.10f;
        }

        // Hand the child a short guidance lease toward the shelter and claim it for this guide.
        childBrain.receivePhysicalGuidance(villager.method_5667(), shelter, now + 120L);
        TaskClaimRegistry.get().tryClaimEntity(childId, villager.method_5667(), now, 120);
        villager.method_5988().method_6226(child, 30f, 30f);
        if (pace == PhysicalGuidancePolicy.Pace.WAIT_FOR_CHILD) {
            villager.method_5942().method_6340();
            currentState = "waiting for " + childBrain.displayName();
            // A deliberate guardian wait is still a commitment, not aimless idling.
            intentionalStillness = true;
            return 0f;
        }
        // The path is restarted only when the 20-tick refresh is due. A failed safe path cancels
        // guidance rather than waiting.
        if (fixedPathRefreshReady(20)
            && !startSafePathTo(shelter, 1, 0.58)) {
            // No safe route to the shelter: cancel the guidance.
            abandonPhysicalGuidanceCommitment();
            return -0.10f;
        }
        currentState = "guiding " + childBrain.displayName() + " to shelter";
        return 0f;
    }

    /** Releases the guidance when the intended child changes or the goal is no longer child care. */
    private void reconcilePhysicalGuidanceCommitment() {
        if (activeGuidedChildId == null) return;

        UUID intended = currentGoal != null && currentGoal.getType() == Goal.Type.CARE_FOR_CHILD
            ? (UUID) currentGoal.getContextValue("target") : null;
        // A changed target or a non-child-care goal gives a mismatch here, including when the
        // intended child is null.
        if (!activeGuidedChildId.equals(intended)) abandonPhysicalGuidanceCommitment();
    }

    /** Drops the current guidance, clearing the child's lease only if it came from this guide. */
    private void abandonPhysicalGuidanceCommitment() {
        if (activeGuidedChildId == null) return;
        VillagerBrain child = SmartVillagerManager.getInstance().getBrain(activeGuidedChildId);
        // The child's lease is cleared only if this villager granted it, so a lease from another
        // guide is left alone.
        if (child != null) child.clearPhysicalGuidanceFrom(villager.method_5667());
        TaskClaimRegistry.get().releaseEntity(activeGuidedChildId, villager.method_5667());
        activeGuidedChildId = null;
    }

    /**
     * Accepts a time-limited guidance lease toward a shelter, but only from a guide in the same
     * village whose current goal targets this child.
     */
    private void receivePhysicalGuidance(UUID guideId, class_2338 shelter, long until) {
        // Only babies accept a lease.
        if (!villager.method_6109() || guideId == null || shelter == null
            || villager.method_37908() == null) {
            return;
        }
        VillagerBrain guide = SmartVillagerManager.getInstance().getBrain(guideId);
        UUID actualTarget = guide != null && guide.currentGoal != null
            ? (UUID) guide.currentGoal.getContextValue("target") : null;
        // The guide's current goal must name this child. A guide that has moved on cannot plant a
        // lease, and leases from other villages are refused.
        if (guide == null || !villager.method_5667().equals(actualTarget)
            || !VillageManager.getInstance().sameVillage(villager.method_5667(), guideId)
            || !safeForPhysicalGuidance()) {
            return;
        }
        physicalGuideId = guideId;
        physicalGuidanceTarget = shelter.method_10062();
        physicalGuidanceUntil = until;
    }

    /** Removes this child's lease if it came from the given guide, or unconditionally for null. */
    private void clearPhysicalGuidanceFrom(UUID guideId) {
        // A null guide clears unconditionally. Any other guide clears only its own lease.
        if (guideId != null && !guideId.equals(physicalGuideId)) return;
        physicalGuideId = null;
        physicalGuidanceTarget = null;
        physicalGuidanceUntil = Long.MIN_VALUE;
    }
}
