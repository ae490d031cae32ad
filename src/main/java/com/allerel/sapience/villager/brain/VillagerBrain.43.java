package com.allerel.sapience.villager.brain;

import com.allerel.sapience.config.SapienceConfig;
import com.allerel.sapience.villager.combat.CombatSystem;
import com.allerel.sapience.villager.communication.VillagerSpeech;
import com.allerel.sapience.villager.diagnostics.Diagnostics;
import com.allerel.sapience.villager.emotion.Emotion;
import com.allerel.sapience.villager.emotion.EmotionEngine;
import com.allerel.sapience.villager.emotion.EmotionState;
import com.allerel.sapience.villager.family.FamilySystem;
import com.allerel.sapience.villager.gathering.GatheringSystem;
import com.allerel.sapience.villager.goals.Goal;
import com.allerel.sapience.villager.knowledge.KnowledgeSystem;
import com.allerel.sapience.villager.memory.HazardMemoryPolicy;
import com.allerel.sapience.villager.memory.Memory;
import com.allerel.sapience.villager.memory.MemoryBank;
import com.allerel.sapience.villager.memory.MemoryType;
import com.allerel.sapience.villager.perception.Stimulus;
import com.allerel.sapience.villager.perception.StimulusType;
import com.allerel.sapience.villager.personality.Personality;
import com.allerel.sapience.villager.psychology.PsychologySystem;
import com.allerel.sapience.villager.religion.ReligionSystem;
import com.allerel.sapience.villager.social.Relationship;
import com.allerel.sapience.villager.social.SocialNetwork;
import com.allerel.sapience.villager.village.CareerOfferPolicy;
import com.allerel.sapience.villager.village.VillageManager;
import java.util.Locale;
import java.util.UUID;
import net.minecraft.class_1309;
import net.minecraft.class_1646;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3489;
import net.minecraft.class_9334;

public class VillagerBrain {

    final class_1646 villager;
    final Personality personality;
    final EmotionState emotionState;
    private final EmotionEngine emotionEngine;
    final MemoryBank memoryBank;
    final SocialNetwork socialNetwork;
    private final KnowledgeSystem knowledge;
    final CombatSystem combatSystem;
    private final GatheringSystem gatheringSystem;
    private final FamilySystem familySystem;
    final PsychologySystem psychologySystem;
    final VillagerSpeech speech;

    Goal currentGoal;

    /** Until when a confirmed alarm keeps this defender mobilized. */
    private long confirmedAlarmMobilizationUntil = Long.MIN_VALUE;

    /** Last threat tracked against this villager; checked when a player's kill earns rescue credit. */
    private UUID lastThreatEntityId;

    /** Last structure fire this villager was alerted to; repeated alerts for the same structure are
     *  ignored until the alert window ends. */
    private class_2338 lastStructureFireOrigin;
    /**
     * Long.MIN_VALUE means no structure fire alert window is open.
     */
    private long structureFireAlertUntil = Long.MIN_VALUE;

    /** Short-lived point this villager glances at, and for how many ticks. */
    private class_243 transientGazePoint;
    private int transientGazeTicks;

    /** Pending career offer: the offered role, who offered it and when. */
    private VillageManager.VillageRole careerOfferRole;
    private java.util.UUID careerOfferFrom;
    /**
     * Long.MIN_VALUE means no offer time is recorded.
     */
    private long careerOfferTick = Long.MIN_VALUE;

    /**
     * Score adjustment for taking up an offered role. Zero when no matching offer is pending or the
     * offering party is unknown.
     */
    public float careerOfferAdjustment(VillageManager.VillageRole role, long now) {
        // With no pending offer, a different role or an unknown offerer, the adjustment is zero.
        if (role == null || role != careerOfferRole || careerOfferFrom == null) return 0f;
        Relationship offering = socialNetwork.get(careerOfferFrom);
        // An offerer this villager has no relationship with also yields zero.
        if (offering == null) return 0f;
        VillageManager villages = VillageManager.getInstance();
        boolean willing = CareerOfferPolicy.eligible(
                role, villages.getRole(villager.method_5667()), offering.getOverallDisposition(),
                psychologySystem.getGrudge(careerOfferFrom), offering.wasBetrayed(),
                VillageManager.roleAptitude(this, role), villages.hasOpenProductionRole(villager.method_5667(), role),
                now, careerOfferTick);
        return CareerOfferPolicy.scoreAdjustment(willing);
    }

    /** Clears the pending offer if it is for the given role. */
    public void consumeCareerOffer(VillageManager.VillageRole role) {
        // An offer for a different role is left pending.
        if (role == null || role != careerOfferRole) return;
        careerOfferRole = null;
        careerOfferFrom = null;
        // Resetting to Long.MIN_VALUE marks the offer time as unset again.
        careerOfferTick = Long.MIN_VALUE;
    }

    /** Logs how many ticks passed between an interaction starting and this villager reacting. */
    private void recordReactionLatency(String verb, class_1657 player, long startedAt, String channel) {
        long now = villager.method_37908().method_8510();
        // A clock reading earlier than startedAt is logged as zero ticks, never as a negative
        // latency.
        long ticks = now < startedAt ? 0L : now - startedAt;
        Diagnostics.get().event("INTERACTION_LATENCY", villager,
                "verb=" + verb + " player=" + (player != null ? player.method_5667() : "-")
                        + " ticks=" + ticks + " channel=" + channel);
    }

    /** Broad kinds of gift a villager can favour. */
    public enum GiftCategory { FLOWER, TOOL, WEAPON, BOOK, SHINY, FOOD, MISC }

    /**
     * Gift value: a base of 0.3 + count/64 · 0.3, scaled by agreeableness on the 0.7..1.3 band,
     * by the gift's taste (loved/disliked/category), and ×2.5 under dire need.
     */
    public static float giftValue(int count, float agreeableness, boolean desperate,
                                  GiftCategory category, boolean loved, boolean disliked) {
        // Example: 32 flowers, agreeableness 0.5, not loved or disliked, no dire need gives 0.45 ×
        // 1.0 × 1.15 ≈ 0.52. The repeat discount is not applied here.
        return giftBase(count) * giftAppreciation(agreeableness)
                * (desperate ? 2.5f : 1f) * giftTaste(category, loved, disliked);
    }

    // The factors of the gift value, shared by giftValue and giftBreakdownLine so both show the
    // same numbers.
    private static float giftBase(int count) {
        // 0 items give 0.3, 1 gives about 0.305, and a full stack of 64 gives 0.6.
        return 0.3f + count / 64f * 0.3f;
    }

    private static float giftAppreciation(float agr) {
        // Agreeableness 0..1 maps to 0.7..1.3; 0.5 gives exactly 1.0.
        return 0.7f + agr * 0.6f;
    }

    private static float giftTaste(GiftCategory category, boolean loved, boolean disliked) {
        // Loved is checked first, so a stack both loved and disliked is valued at 1.8.
        return loved ? 1.8f
                : disliked ? 0.5f
                : (category == GiftCategory.FLOWER || category == GiftCategory.FOOD) ? 1.15f
                : category == GiftCategory.MISC ? 0.9f
                : 1.0f;
    }

    /** Discount for repeated gifts of the same kind. */
    public static float giftSaturationMultiplier(int recentSameKind) {
        // Negative counts are treated as zero. One recent repeat halves the value, three quarter
        // it.
        return 1f / (1f + Math.max(0, recentSameKind));
    }

    /** Only a grudge without betrayal, in the small 0.01..0.3 band, may be eased directly by a gift. */
    public static boolean giftMayDirectlyEaseGrudge(float grudge, boolean betrayed) {
        // The band excludes 0.01 itself but includes 0.3.
        return !betrayed && grudge > 0.01f && grudge <= 0.3f;
    }

    /** Explains a gift's value factor by factor, using the same functions as {@link #giftValue}. */
    public static String giftBreakdownLine(int count, float agreeableness, boolean desperate,
                                           GiftCategory category, boolean loved, boolean disliked,
                                           int recentSameKind) {
        float base = giftBase(count);
        float app = giftAppreciation(agreeableness);
        float taste = giftTaste(category, loved, disliked);
        float repeat = giftSaturationMultiplier(recentSameKind);
        // This matches giftValue times the repeat discount, so the shown total includes
        // saturation.
        float value = base * app * (desperate ? 2.5f : 1f) * taste * repeat;
        StringBuilder sb = new StringBuilder("§8(worth ").append(fmt(base)).append(" base");
        sb.append(" ×").append(fmt(app)).append(" warmth");
        if (desperate) sb.append(" ×").append(fmt(2.5f)).append(" dire-need");
        // A taste factor of exactly 1.0 is left out; MISC's 0.9 is labelled "plain".
        if (taste != 1f) sb.append(" ×").append(fmt(taste)).append(' ')
                .append(loved ? "loved" : disliked ? "disliked" : (taste > 1f ? "liked" : "plain"));
        if (recentSameKind > 0) sb.append(" ×").append(fmt(repeat)).append(" repeat");
        sb.append(" = ").append(fmt(value)).append(')');
        return sb.toString();
    }

    private static String fmt(float v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }

    /** Explains a blow's trauma: amount/10 base, ×1.8 betrayal, noting when the severity is capped. */
    public static String hitBreakdownLine(float amount, boolean betrayed) {
        float base = amount / 10.0f;
        float severity = hitTraumaSeverity(amount, betrayed);
        StringBuilder sb = new StringBuilder("§8(wound ").append(fmt(base)).append(" base");
        if (betrayed) sb.append(" ×").append(fmt(1.8f)).append(" betrayal");
        sb.append(" = ").append(fmt(severity));
        // "capped" is added only when severity reached 1 and the raw product was above 1. Example:
        // amount 8 with betrayal gives 0.8 × 1.8 = 1.44.
        if (severity >= 1.0f && base * (betrayed ? 1.8f : 1.0f) > 1.0f) sb.append(" capped");
        sb.append(')');
        return sb.toString();
    }

    /** Explains an apology's outcome against the forgiveness gates (warmth above 0.35, grudge under 0.85). */
    public static String apologyBreakdownLine(float agreeableness, float grudge, boolean forgave) {
        if (forgave) return "§8(forgiven: warmth " + fmt(agreeableness) + " clears 0.35, grudge "
                + fmt(grudge) + " under the 0.85 limit)";
        // When not forgiven, low warmth is reported first. A warmth of exactly 0.35 counts as too
        // low. Otherwise the grudge is given as the reason.
        if (agreeableness <= 0.35f) return "§8(refused: warmth " + fmt(agreeableness)
                + " is below the 0.35 needed to forgive)";
        return "§8(refused: grudge " + fmt(grudge) + " is past the 0.85 point of no return)";
    }

    /** Sorts a gift stack into a gift category. */
    private static GiftCategory categorizeGift(class_1799 s) {
        // Checks run in order and the first match wins. An item matching several groups takes the
        // earlier category, and any food not matched above falls to FOOD.
        if (s.method_31574(class_1802.field_8880) || s.method_31574(class_1802.field_8491)
                || s.method_31574(class_1802.field_17499) || s.method_31574(class_1802.field_17500)
                || s.method_31574(class_1802.field_17501) || s.method_31574(class_1802.field_17512)
                || s.method_31574(class_1802.field_17513) || s.method_31574(class_1802.field_17514)
                || s.method_31574(class_1802.field_17502) || s.method_31574(class_1802.field_17509)
                || s.method_31574(class_1802.field_17510) || s.method_31574(class_1802.field_17511)
                || s.method_31574(class_1802.field_17525) || s.method_31574(class_1802.field_17526)
                || s.method_31574(class_1802.field_17527)
                || s.method_31574(class_1802.field_17529))
            return GiftCategory.FLOWER;
        if (s.method_31573(class_3489.field_42611) || s.method_31574(class_1802.field_8102)
                || s.method_31574(class_1802.field_8399)) return GiftCategory.WEAPON;
        if (s.method_31573(class_3489.field_42612) || s.method_31573(class_3489.field_42614)
                || s.method_31573(class_3489.field_42613) || s.method_31573(class_3489.field_42615))
            return GiftCategory.TOOL;
        if (s.method_31574(class_1802.field_8529) || s.method_31574(class_1802.field_8674)
                || s.method_31574(class_1802.field_8360) || s.method_31574(class_1802.field_8598))
            return GiftCategory.BOOK;
        if (s.method_31574(class_1802.field_8477) || s.method_31574(class_1802.field_8687)
                || s.method_31574(class_1802.field_8695) || s.method_31574(class_1802.field_27063))
            return GiftCategory.SHINY;
        if (s.method_57826(class_9334.field_50075)) return GiftCategory.FOOD;
        return GiftCategory.MISC;
    }

    /** The gift kind this villager's strongest trait favours. */
    private GiftCategory favoriteGift() {
        // The first trait over its threshold wins in this fixed order, not the highest value.
        // Agreeableness and sociability use a lower 0.6 bar, and FOOD is the fallback.
        if (personality.getBravery() > 0.66f) return GiftCategory.WEAPON;
        if (personality.getWorkEthic() > 0.66f) return GiftCategory.TOOL;
        if (personality.getCuriosity() > 0.66f) return GiftCategory.BOOK;
        if (personality.getCreativity() > 0.66f) return GiftCategory.SHINY;
        if (personality.getAgreeableness() > 0.6f || personality.getSociability() > 0.6f)
            return GiftCategory.FLOWER;
        return GiftCategory.FOOD;
    }

    /** A confirmed alarm mobilization lasts while the alarm is known, the villager is ready, and the
     *  deadline has not passed. */
    public static boolean confirmedAlarmMobilizationActive(
            long now, long mobilizationUntil, boolean confirmed, boolean physicallyReady) {
        // The deadline is exclusive. Long.MIN_VALUE means no mobilization is active.
        return confirmed && physicallyReady && now < mobilizationUntil;
    }

    /** Only a ready, non-civilian, assigned village defender that is not already fighting or escaping,
     *  and whose threat lies within the defense bounds, answers a confirmed alarm. */
    public static boolean shouldMobilizeForConfirmedAlarm(
            CombatSystem.CombatRole role, boolean assignedVillageDefender, boolean physicallyReady,
            boolean alreadyFighting, boolean alreadyEscaping, boolean outsideCivicResponseBounds) {
        // A null combat role never mobilizes.
        return assignedVillageDefender
                && role != null && role != CombatSystem.CombatRole.CIVILIAN
                && physicallyReady && !alreadyFighting && !alreadyEscaping
                && !outsideCivicResponseBounds;
    }

    /**
     * Hear an alarm. Every villager feels fear and anticipation and remembers the alarm's location;
     * an assigned warrior fit for duty, within defense bounds, also wakes up, drops its task and goes
     * to investigate.
     */
    public void receiveAlert(class_2338 threatPos) {
        // With combat off, no fear, anticipation or alarm memory is recorded either.
        if (!SapienceConfig.get().enableCombat) return;
        emotionState.trigger(Emotion.FEAR, 0.2f);
        emotionState.trigger(Emotion.ANTICIPATION, 0.2f);
        // Every villager remembers the alarm spot, including those who will not mobilize.
        if (threatPos != null) memoryBank.rememberLocation("alarm", threatPos, villager.method_37908(), "firsthand", 0.95f);

        if (threatPos != null && villager.method_37908() != null) {
            long now = villager.method_37908().method_8510();
            // && binds tighter than ||, so either a FLEE_DANGER goal or an escape commitment
            // counts as fleeing.
            boolean fleeing = currentGoal != null && currentGoal.getType() == Goal.Type.FLEE_DANGER
                    || hasEscapeCommitment(now);
            boolean outsideResponseBounds = !CombatSystem.ordinaryDefenseWithinBounds(
                    getDefenseAnchor(), villager.method_24515(), threatPos,
                    CombatSystem.villageDefenderMusterLeash(), CombatSystem.villageDefenseLeash());
            boolean assignedDefender = com.allerel.sapience.villager.village.VillageManager
                    .getInstance().getRole(villager.method_5667())
                    == com.allerel.sapience.villager.village.VillageManager.VillageRole.WARRIOR;
            if (!shouldMobilizeForConfirmedAlarm(combatSystem.getRole(), assignedDefender,
                    readyForMilitaryDuty(), combatSystem.isInCombat(), fleeing, outsideResponseBounds)) {
                return;
            }
            // This is checked before the deadline moves, so only an alarm that arrives outside an
            // active window counts as a new order and is logged. Repeats inside the window stay
            // quiet.
            boolean newDefensiveOrder = !confirmedAlarmMobilizationActive(
                    now, confirmedAlarmMobilizationUntil, true, true);
            // Taking the maximum means a repeated alarm can only extend the window and never
            // shorten it. An alarm at tick 1000 runs to 1120, and a second at 1050 moves it to
            // 1170.
            confirmedAlarmMobilizationUntil = Math.max(
                    confirmedAlarmMobilizationUntil, now + 120L);
            // Wake up before the movement goal is chosen.
            if (isAsleepForBehavior()) {
                // Only a villager in bed is woken this way; riseFromGroundSleep handles the other
                // sleep state.
                if (villager.method_6113()) {
                    villager.method_18400();
                }
                riseFromGroundSleep();
            }
            // The current task is dropped before the investigate goal replaces it.
            gatheringSystem.stopTask();
            setGoal(Goal.Type.INVESTIGATE, 1.25f);
            if (newDefensiveOrder) {
                Diagnostics.get().event("ALARM_MOBILIZED", villager,
                        "fit defender answered confirmed civic alarm at " + threatPos.method_23854());
            }
        }
    }

    /** If the fire is inside a village structure and no alert for it has been claimed yet, alerts
     *  every villager of the same village and calls out the fire. */
    private void broadcastStructureFireIfProved(class_2338 firePos, long now) {
        // Structure fires are only looked up in a server world.
        if (!(villager.method_37908() instanceof class_3218 world)) return;
        VillageManager villages = VillageManager.getInstance();
        VillageManager.StructureFire fire = villages.structureFireAt(
                villager.method_5667(), world, firePos);
        // Claiming is only attempted for a real structure fire. A failed claim stops this villager
        // from broadcasting or calling out the fire again.
        if (fire == null || !villages.claimStructureFireAlert(world, fire, now)) return;
        // Null entries in the brain list are skipped.
        for (VillagerBrain receiver : SmartVillagerManager.getInstance().getAllBrains()) {
            if (receiver != null && villages.sameVillage(
                    villager.method_5667(), receiver.villager.method_5667())) {
                receiver.receiveStructureFireAlert(fire, now);
            }
        }
        if (SapienceConfig.get().enableSpeech) {
            speech.say(villager, "Fire in the " + fire.structure().type().getDisplayName() + "!",
                    emotionState, true);
        }
        Diagnostics.get().event("STRUCTURE_FIRE_ALERT", villager,
                fire.structure().type().name() + " origin=" + fire.structure().origin().method_23854()
                        + " fire=" + fire.firePos().method_23854());
    }

    /** Remembers the fire, reacts with fear and glances at it; a villager inside the burning
     *  structure wakes up and flees. */
    void receiveStructureFireAlert(VillageManager.StructureFire fire, long now) {
        if (fire == null || fire.structure() == null || fire.firePos() == null
                || villager.method_37908() == null) return;
        // A repeat alert for the same structure is dropped up to and including tick
        // structureFireAlertUntil, 100 ticks after the first.
        if (fire.structure().origin().equals(lastStructureFireOrigin)
                && now <= structureFireAlertUntil) return;
        lastStructureFireOrigin = fire.structure().origin().method_10062();
        structureFireAlertUntil = now + 100L;
        memoryBank.rememberEnvironmentalHazard(Memory.EventKind.WITNESSED_HAZARD,
                HazardMemoryPolicy.Cause.FIRE,
                villager.method_37908().method_27983().method_29177().toString(),
                fire.firePos(), null, now, 0.85f);
        emotionState.trigger(Emotion.FEAR, 0.35f);
        emotionState.trigger(Emotion.ANTICIPATION, 0.25f);
        transientGazePoint = class_243.method_24953(fire.firePos());
        // Max keeps a longer glance already under way from being cut short.
        transientGazeTicks = Math.max(transientGazeTicks, 20);
        // Villagers outside the burning structure only remember, fear and look. Only those inside
        // wake and flee.
        if (!VillageManager.getInstance().isInsideStructure(fire.structure(), villager.method_24515())) return;
        if (isAsleepForBehavior()) {
            if (villager.method_6113()) villager.method_18400();
            riseFromGroundSleep();
        }
        breakAndFlee(fire.firePos());
    }

    /** Rescue credit requires the defeated entity to be the tracked threat, this villager alive, in the
     *  same world, within 12 blocks and escaping. */
    public static boolean rescueCreditEligible(java.util.UUID trackedThreat,
            java.util.UUID defeatedThreat, boolean victimAlive, boolean sameWorld,
            double distanceSquared, boolean fleeingEngagement) {
        // 144 is 12 squared, so the distance check uses squared distance.
        return trackedThreat != null && trackedThreat.equals(defeatedThreat)
                && victimAlive && sameWorld && distanceSquared <= 144.0d && fleeingEngagement;
    }

    /** A player defeated the threat this villager was escaping from. Builds trust, loyalty and a
     *  firsthand memory of the rescue. Returns true when the rescue was credited. */
    public boolean recognizePlayerRescue(class_1657 helper, class_1309 defeated, boolean allowVoice) {
        if (helper == null || defeated == null || villager.method_37908() == null) return false;
        long now = villager.method_37908().method_8510();
        boolean fleeingEngagement = currentGoal != null && currentGoal.getType() == Goal.Type.FLEE_DANGER
                || hasEscapeCommitment(now);
        // With no tracked threat, lastThreatEntityId is null and no rescue is ever credited.
        if (!rescueCreditEligible(lastThreatEntityId, defeated.method_5667(),
                villager.method_5805(), villager.method_37908() == defeated.method_37908(),
                villager.method_5858(defeated), fleeingEngagement)) return false;
        java.util.UUID id = helper.method_5667();
        socialNetwork.getOrCreate(id).onPositiveInteraction(0.6f);
        psychologySystem.addLoyalty(id, 0.25f);
        knowledge.witness(id, KnowledgeSystem.Topic.HELPED_VILLAGER, now);
        emotionState.trigger(Emotion.TRUST, 0.45f);
        emotionState.trigger(Emotion.JOY, 0.25f);
        memoryBank.store(new Memory(MemoryType.SOCIAL,
                Memory.EventKind.RESCUED_FROM_ATTACK, Memory.Provenance.FIRSTHAND,
                "rescued_from_attack", now, defeated.method_24515(), id,
                Emotion.TRUST, 0.9f));
        transientGazePoint = helper.method_33571();
        // A rescuer holds the villager's glance for at least 30 ticks.
        transientGazeTicks = Math.max(transientGazeTicks, 30);
        if (allowVoice && SapienceConfig.get().enableSpeech) {
            speech.say(villager, "You got it off me. I won't forget that.", emotionState, true);
        }
        Diagnostics.get().event("PLAYER_RESCUE_RECOGNIZED", villager,
                "helper=" + id + " defeated=" + defeated.method_5667());
        return true;
    }

    /** Called when this villager witnesses a nearby villager's death. */
    public void onNearbyVillagerDeath(class_1646 deceased) {
        onNearbyVillagerDeath(deceased, true);
    }

    /**
     * @param allowSpeech whether this villager may voice its reaction
     */
    public void onNearbyVillagerDeath(class_1646 deceased, boolean allowSpeech) {
        onKnownVillagerDeath(deceased.method_5667(), deceased.method_24515(),
                dramaLabel(deceased), allowSpeech);
    }

    /**
     * Reacts to the death of a villager known only by id, position and name.
     */
    public void onTransformedVillagerDeath(
            java.util.UUID deceasedId, class_2338 deathPos, String deceasedName,
            boolean allowSpeech
    ) {
        // Deaths without an id or position are ignored; the entity-based overload does not
        // null-check its argument.
        if (deceasedId == null || deathPos == null) return;
        onKnownVillagerDeath(deceasedId, deathPos, deceasedName, allowSpeech);
    }

    private void onKnownVillagerDeath(
            java.util.UUID deceasedId, class_2338 deathPos, String deadLabel,
            boolean allowSpeech
    ) {
        Relationship rel = socialNetwork.get(deceasedId);
        float disp = rel != null ? rel.getOverallDisposition() : 0f;
        float grudge = psychologySystem.getGrudge(deceasedId);
        // The world is assumed present here.
        long now = villager.method_37908().method_8510();

        // Recorded before the relief branch, so a disliked villager's death is still known and
        // grieved-over in the record.
        knowledge.witness(deceasedId, KnowledgeSystem.Topic.DIED, now);
        rememberGrieved(deceasedId);

        // A dead partner ends the marriage.
        if (deceasedId.equals(familySystem.getPartnerId())) familySystem.onPartnerDeath();

        // The funeral starts whatever this villager felt toward the deceased, and only in a server
        // world.
        if (villager.method_37908() instanceof class_3218 sw)
            ReligionSystem.getInstance().startFuneral(sw, deceasedId);

        // The boundary values, grudge of exactly 0.25 or disposition of exactly -0.2, still lead
        // to grief. Relief is 0.12 plus up to 0.25 more: a grudge of 0.5 gives 0.12 + 0.15 = 0.27,
        // and from about 0.84 upward it stays at 0.37. The early return skips the stimulus, trauma
        // and death memory.
        if (grudge > 0.25f || disp < -0.2f) {
            // A resented or disliked villager's death brings relief rather than grief.
            emotionState.trigger(Emotion.JOY, 0.12f + Math.min(0.25f, grudge * 0.3f));
            psychologySystem.catharticRelease(deceasedId);
            if (allowSpeech) speech.sayDeathReaction(villager, false, emotionState);
            return;
        }

        // Grief scales with disposition toward the deceased.
        float closeness = Math.max(0f, disp);
        // Negative disposition is floored to zero, so intensity never drops below 0.2. Across
        // disposition 0..1 it runs 0.2..1.0; 0.5 gives 0.6.
        float intensity = 0.2f + closeness * 0.8f;

        Stimulus stimulus = new Stimulus(
                StimulusType.VILLAGER_DEATH, deathPos, deceasedId, intensity, now
        );
        emotionEngine.processStimulus(stimulus, socialNetwork);

        psychologySystem.addTrauma("witnessed_death", now, intensity);
        // Grief starts above 0.3 closeness but speech needs more than 0.35, so closeness in (0.3,
        // 0.35] grieves in silence.
        if (closeness > 0.3f) psychologySystem.beginGrief(closeness);

        // Placeholder names are left out of the memory description so only real names are kept.
        String deathDesc = deadLabel != null && !deadLabel.isBlank()
                && !deadLabel.equals("someone") && !deadLabel.equals("A villager")
                ? "witnessed_death:" + deadLabel : "witnessed_death";
        memoryBank.store(new Memory(
                MemoryType.EPISODIC,
                Memory.EventKind.WITNESSED_DEATH, Memory.Provenance.FIRSTHAND,
                deathDesc,
                now, deathPos, deceasedId, Emotion.SADNESS, intensity
        ));

        if (allowSpeech && closeness > 0.35f) {
            speech.sayDeathReaction(villager, true, emotionState);
        }
    }

}
