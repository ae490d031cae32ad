package com.allerel.sapience.villager.brain;
import com.allerel.sapience.config.SapienceConfig;
import com.allerel.sapience.villager.combat.CombatSystem;
import com.allerel.sapience.villager.communication.ConversationEngine;
import com.allerel.sapience.villager.communication.VillagerSpeech;
import com.allerel.sapience.villager.coordination.TaskClaimRegistry;
import com.allerel.sapience.villager.diagnostics.Diagnostics;
import com.allerel.sapience.villager.emotion.Emotion;
import com.allerel.sapience.villager.emotion.EmotionState;
import com.allerel.sapience.villager.goals.Goal;
import com.allerel.sapience.villager.memory.Memory;
import com.allerel.sapience.villager.memory.MemoryBank;
import com.allerel.sapience.villager.needs.NeedSystem;
import com.allerel.sapience.villager.needs.NeedType;
import com.allerel.sapience.villager.perception.PerceptionSystem;
import com.allerel.sapience.villager.personality.Personality;
import com.allerel.sapience.villager.psychology.PsychologySystem;
import com.allerel.sapience.villager.religion.ReligionSystem;
import com.allerel.sapience.villager.religion.RitualParticipationPolicy;
import com.allerel.sapience.villager.schedule.DailySchedule;
import com.allerel.sapience.villager.skills.SkillSystem;
import com.allerel.sapience.villager.skills.SkillType;
import com.allerel.sapience.villager.social.HumanContinuity;
import com.allerel.sapience.villager.social.Relationship;
import com.allerel.sapience.villager.social.SocialContactLedger;
import com.allerel.sapience.villager.social.SocialNetwork;
import com.allerel.sapience.villager.society.SocietySystem;
import com.allerel.sapience.villager.village.VillageManager;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.class_1268;
import net.minecraft.class_1646;
import net.minecraft.class_2338;

public class VillagerBrain {

    // Core references
    final class_1646 villager;
    final Personality personality;
    final EmotionState emotionState;
    final MemoryBank memoryBank;
    final NeedSystem needSystem;
    final SocialNetwork socialNetwork;
    private final HumanContinuity humanContinuity;
    final PerceptionSystem perception;
    private final SkillSystem skillSystem;
    final CombatSystem combatSystem;
    final PsychologySystem psychologySystem;
    final VillagerSpeech speech;
    private final DailySchedule schedule;

    // State
    private int tickCounter = 0;
    Goal currentGoal;
    boolean intentionalStillness;
    /**
     * Long.MIN_VALUE means no gossip has been recorded yet.
     */
    private long recentConversationGossipTick = Long.MIN_VALUE;

    // Active chat partner tracking
    private UUID chatPartnerId;
    private long chatLastTick;
    private ConversationEngine.Activity recentConversationActivity = ConversationEngine.Activity.NONE;

    private long recentConversationActivityTick = Long.MIN_VALUE;
    private ConversationEngine.Session conversationSession;
    private UUID conversationRestPartnerId;
    /**
     * Long.MIN_VALUE means no rest is active, since no tick is ever below it.
     */
    private long conversationRestUntil = Long.MIN_VALUE;
    private ConversationEngine.Session suspendedConversationSession;

    private UUID findEarnedConfidant() {
        // Distress is any one of stress, grief, sadness or fear at the 0.55 level. Without it, or
        // while fighting, fleeing or critically hungry or tired, no confidant is sought.
        boolean distressed = psychologySystem.getStress() >= 0.55f
            || psychologySystem.isGrieving()
            || emotionState.getIntensity(Emotion.SADNESS) >= 0.55f
            || emotionState.getIntensity(Emotion.FEAR) >= 0.55f;
        long now = villager.method_37908().method_8510();
        if (!distressed || combatSystem.isInCombat()
            || hasEscapeCommitment(now)
            || needSystem.isCritical(NeedType.HUNGER)
            || needSystem.isCritical(NeedType.REST)) {
            return null;
        }
        Set<UUID> available = new HashSet<>();
        for (class_1646 candidate : perception.getNearbyVillagers(12.0)) {
            VillagerBrain helper = SmartVillagerManager.getInstance().getBrain(candidate);
            if (helper == null || candidate.method_6113() || helper.combatSystem.isInCombat()
                || helper.hasEscapeCommitment(now)
                || helper.needSystem.isCritical(NeedType.HUNGER)
                || helper.needSystem.isCritical(NeedType.REST)
                || refusesToTalk(helper)) continue;
            // Helpers busy with trade work, child care, helping a friend or following a player are
            // never pulled away to listen.
            Goal.Type helperGoal = helper.currentGoal != null ? helper.currentGoal.getType() : null;
            if (helperGoal != null && (isTradeWork(helperGoal)
                || helperGoal == Goal.Type.CARE_FOR_CHILD
                || helperGoal == Goal.Type.HELP_FRIEND
                || helperGoal == Goal.Type.FOLLOW_PLAYER)) {
                continue;
            }
            Relationship mine = socialNetwork.get(candidate.method_5667());
            Relationship theirs = helper.socialNetwork.get(villager.method_5667());
            // Both relationships must already exist. The thresholds are asymmetric: this villager
            // needs a disposition of at least 0.35 toward the helper, while the helper needs only
            // 0.2 back.
            if (mine == null || theirs == null
                || mine.getOverallDisposition() < 0.35f
                || theirs.getOverallDisposition() < 0.2f
                || TaskClaimRegistry.get()
                    .isEntityClaimedByOther(candidate.method_5667(), villager.method_5667(), now)) continue;
            available.add(candidate.method_5667());
        }
        UUID best = humanContinuity.bestEarnedConfidant(available);
        // The claim keeps other villagers from choosing this confidant, since they skip entities
        // claimed by someone else. If the claim fails, null is returned even though a confidant
        // was chosen.
        return best != null && TaskClaimRegistry.get()
            .tryClaimEntity(best, villager.method_5667(), now, 120) ? best : null;
    }

    private Goal applyEarnedCopingPreference(Goal proposed) {
        // Continuity reshapes the goal only off work, with stress in [0.40, 0.85) and no burnout.
        // At stress 0.9, for example, the proposed goal is returned unchanged.
        if (proposed == null || schedule.shouldWork()
            || psychologySystem.getStress() < 0.40f
            || psychologySystem.getStress() >= 0.85f
            || psychologySystem.isBurnedOut()) {
            return proposed;
        }
        // Continuity may only choose among coping acts the current displayed
        // pressure and local world already make legal. Non-coping goals are
        // left unchanged.
        Set<Goal.Type> legal = EnumSet.noneOf(Goal.Type.class);
        Goal.Type type = proposed.getType();
        if (type == Goal.Type.RELAX || type == Goal.Type.WANDER
            || type == Goal.Type.SOCIALIZE || type == Goal.Type.GO_HOME
            || type == Goal.Type.MOURN) {
            legal.add(type);
        }
        // Non-coping goals such as work pass through untouched.
        if (legal.isEmpty()) return proposed;
        // The proposed coping type is already in the set, so continuity may keep it. RELAX and
        // WANDER are always legal; the other coping goals are legal only when their condition
        // below holds.
        legal.add(Goal.Type.RELAX);
        legal.add(Goal.Type.WANDER);
        if (hasWillingSocialPartner()) legal.add(Goal.Type.SOCIALIZE);
        if (psychologySystem.getGriefStage() != PsychologySystem.GriefStage.NONE) {
            legal.add(Goal.Type.MOURN);
        }
        if (memoryBank.recallLocation("home") != null) {
            legal.add(Goal.Type.GO_HOME);
        }
        Goal.Type preferred = humanContinuity.preferredCopingGoal(
            legal, villager.method_37908().method_8510());
        // A replacement never drops below priority 0.31: a proposed 0.2 becomes 0.31, and a
        // proposed 0.6 stays 0.6.
        return preferred == null || preferred == type ? proposed
            : new Goal(preferred).withPriority(Math.max(0.31f, proposed.getPriority()));
    }

    private float executeSocialize() {
        boolean holdForJointConversation = false;
        // Ritual participants and town-square participants first walk to the
        // gathering place before socializing.
        boolean ritual = ritualParticipationReason() != RitualParticipationPolicy.Reason.NONE
            && ReligionSystem.getInstance().getRitualLocation() != null;
        boolean civicHeartbeat = schedule.shouldSocialize()
            && VillageManager.getInstance().isTownSquareParticipant(villager.method_5667());
        if (civicHeartbeat || ritual) {
            class_2338 gather = ritual
                    ? ReligionSystem.getInstance().getRitualLocation()
                    : VillageManager.getInstance().getVillageCenter(villager.method_5667());
            // Ritual goers settle within 4 blocks of the ritual location, town-square participants
            // within 10 of the village centre.
            double settle = ritual ? 4.0 : 10.0;
            if (gather != null && !villager.method_24515().method_19771(gather, settle)) {
                // Returning 0 keeps the goal active while walking; path restarts are throttled by
                // fixedPathRefreshReady.
                if (!fixedPathRefreshReady(40)) return 0f;
                if (startSafePathTo(gather, 1, 0.5)) {
                    villager.method_5988().method_6230(gather.method_10263() + 0.5,
                            gather.method_10264() + 1, gather.method_10260() + 0.5, 20.0f, 20.0f);
                    return 0f;
                }
                // If no safe path starts, navigation stops and socializing goes on from the
                // current spot.
                villager.method_5942().method_6340();
            }
        }

        List<class_1646> nearby = perception.getNearbyVillagers(16.0);
        if (nearby.isEmpty()) return executeSolitaryFallback("no one is physically nearby");

        UUID preferredConfidant = currentGoal != null
            ? (UUID) currentGoal.getContextValue("confidant") : null;
        UUID committedConversationPartner = ConversationEngine.committedPartner(
            conversationSession, villager.method_5667());
        long socialNow = villager.method_37908().method_8510();
        UUID resumableConversationPartner = resumableConversationPartner(socialNow);
        // Prefer a committed or resumable conversation partner, then the
        // confidant, then the most liked villager willing to talk.
        class_1646 target = nearby.get(0);
        float bestAff = -2.0f;
        for (class_1646 v : nearby) {
            VillagerBrain vb = SmartVillagerManager.getInstance().getBrain(v);
            if (vb != null && refusesToTalk(vb)) continue;
            // The first committed, resumable or confidant match in list order ends the search. The
            // scores 4, 3.5 and 3 only lift bestAff above the sentinel.
            if (committedConversationPartner != null
                    && committedConversationPartner.equals(v.method_5667())) {
                target = v;
                bestAff = 4.0f;
                break;
            }
            if (resumableConversationPartner != null
                    && resumableConversationPartner.equals(v.method_5667())) {
                target = v;
                bestAff = 3.5f;
                break;
            }
            if (preferredConfidant != null && preferredConfidant.equals(v.method_5667())) {
                target = v;
                bestAff = 3.0f;
                break;
            }
            Relationship r = socialNetwork.get(v.method_5667());
            float aff = r != null ? r.getAffection() : 0f;
            // Bonus affinity for villagers already chatting with this one (back-and-forth)
            if (vb != null && villager.method_5667().equals(vb.chatPartnerId)) aff += 1f;
            if (aff > bestAff) { bestAff = aff; target = v; }
        }
        if (bestAff <= -2.0f && !ritual) {
            // Logging only when tickCounter is a multiple of 20 keeps this event from firing every
            // tick.
            if (tickCounter % 20 == 0) {
                Diagnostics.get()
                    .event("SOCIAL_REBUFF_WANDER", villager,
                        "no willing partner among " + nearby.size()
                            + " neighbours, drifting off at "
                            + villager.method_24515().method_23854());
            }
            return executeSolitaryFallback("no nearby person is willing to talk");
        }

        VillagerBrain targetBrain = SmartVillagerManager.getInstance().getBrain(target);
        if (villager.method_5739(target) > 4.0f) {
            // Separation during a safety interruption suspends the exchange;
            // otherwise it is discarded.
            if (conversationSafetyInterruption(this, socialNow)
                    || conversationSafetyInterruption(targetBrain, socialNow)) {
                suspendJointConversationWith(
                    target.method_5667(), socialNow, "safety movement separated the speakers");
            } else {
                discardJointConversationWith(
                    target.method_5667(), "partners moved beyond speaking distance");
            }
            // Repath only when navigation is idle or every fourth tick.
            if ((villager.method_5942().method_6357() || tickCounter % 4 == 0)
                    && !startSafePathTo(target, 1, 0.6)) {
                return executeSolitaryFallback("the willing partner is unreachable");
            }
        } else {
            villager.method_5942().method_6340();
            // Marks standing still as deliberate while the pair is within speaking distance.
            intentionalStillness = true;
            villager.method_5988().method_6226(target, 30f, 30f);
            Relationship rel = socialNetwork.getOrCreate(target.method_5667());

            if (targetBrain != null && refusesToTalk(targetBrain)) {
                discardJointConversationWith(
                    target.method_5667(), "the partner refused the exchange");
                emotionState.approachToward(Emotion.SADNESS, 0.25f, 0.05f);
                // The relationship penalty and head shake come only every 100 ticks, not on every
                // tick the partner refuses.
                if (tickCounter % 100 == 0) {
                    rel.onNegativeInteraction(0.02f);
                    targetBrain.shakeHeadNo(false);
                }
                return 0f;
            }
            long chatNow = villager.method_37908().method_8510();
            chatPartnerId = target.method_5667();
            chatLastTick = chatNow;
            driveJointConversation(target, targetBrain, chatNow);
            holdForJointConversation = shouldHoldSocialGoalForConversation(
                targetBrain, chatNow);

            needSystem.satisfy(NeedType.SOCIAL, 0.01f);
            if (tickCounter % 100 == 0) {
                rel.onNeutralInteraction();
                if (targetBrain != null) {
                    // Compatibility is the mean agreeableness. For example, 0.6 and 0.2 give 0.4,
                    // which is above 0.35, so affection gains 0.02 × 0.4 = 0.008.
                    float compat = (personality.getAgreeableness() +
                        targetBrain.personality.getAgreeableness()) / 2;
                    if (compat > 0.35f) rel.onPositiveInteraction(0.02f * compat);
                }
            }
            if (targetBrain != null) {
                recordMeaningfulContact(
                    targetBrain, SocialContactLedger.Kind.CONVERSATION);
                // The partner holds eye contact on this villager during the conversation.
                targetBrain.lookAtSustained(villager, 35);
                targetBrain.needSystem.satisfy(NeedType.SOCIAL, 0.004f);
            }
            skillSystem.practice(SkillType.SOCIAL);
            psychologySystem.relieveStress(0.003f);
            psychologySystem.receiveTherapy(0.005f);
            if (rel.getOverallDisposition() > 0.3f && tickCounter % 600 == 0) {
                emotionState.trigger(Emotion.JOY, 0.15f);
                rel.onPositiveInteraction(0.05f);
            }
            VillagerBrain listener = SmartVillagerManager.getInstance().getBrain(target);
            if (listener != null && tickCounter % 500 == 0) shareStory(listener);
            UUID ruler = SocietySystem.getInstance().getRulerId();
            if (target.method_5667().equals(ruler)) psychologySystem.addLoyalty(ruler, 0.01f);
        }
        // Returns 0.4 only once the social need is above 0.8 and no joint conversation needs
        // holding; otherwise it returns 0.
        return !holdForJointConversation && needSystem.getSatisfaction(NeedType.SOCIAL) > 0.8f ? 0.4f : 0.0f;
    }

    private boolean shouldHoldSocialGoalForConversation(VillagerBrain other, long now) {
        if (other == null) return false;
        // Both villagers pick the same owner by UUID order: the driver of the exchange. Rest state
        // is only written on the driver, so it must be read from there, whichever side calls this.
        VillagerBrain owner = villager.method_5667().compareTo(other.villager.method_5667()) <= 0
            ? this : other;
        boolean resting = other.villager.method_5667().equals(owner.conversationRestPartnerId)
            || villager.method_5667().equals(owner.conversationRestPartnerId);
        return ConversationEngine.shouldHoldSocialGoal(
            SapienceConfig.get().enableSpeech,
            !villager.method_6109() && !other.villager.method_6109(),
            speech.canBeOverheard(villager),
            other.currentGoal != null && other.currentGoal.getType() == Goal.Type.SOCIALIZE,
            resting, now, owner.conversationRestUntil);
    }

    private void driveJointConversation(class_1646 target, VillagerBrain targetBrain, long now) {
        // Only the lower-UUID villager advances the session, so each turn runs once per pair, and
        // rest and suspended-session state are kept on that villager alone.
        if (targetBrain == null || villager.method_5667().compareTo(target.method_5667()) > 0) {
            return; // Only the villager with the lower UUID drives the exchange.
        }
        if (villager.method_6109() || target.method_6109() || !speech.canBeOverheard(villager)) {
            discardJointConversationWith(
                target.method_5667(),
                villager.method_6109() || target.method_6109()
                    ? "a participant is a child"
                    : "no player remains within earshot");
            return;
        }
        if (targetBrain.currentGoal == null
                || targetBrain.currentGoal.getType() != Goal.Type.SOCIALIZE) {
            // A partner who left for safety gets a suspended session that can resume later; any
            // other departure discards it.
            if (conversationSafetyInterruption(targetBrain, now)) {
                suspendJointConversationWith(
                    target.method_5667(), now, "the partner left the exchange for safety");
            } else {
                discardJointConversationWith(
                    target.method_5667(), "the partner left socializing");
            }
            return;
        }

        // Drop a live session that no longer involves both of these villagers.
        if (conversationSession != null
                && (conversationSession.context().participant(villager.method_5667()) == null
                || conversationSession.context().participant(target.method_5667()) == null)) {
            Diagnostics.get().event("CONVERSATION_CANCEL",
                    villager, "partner=" + target.method_5667()
                            + " reason=selected target no longer matches the live session");
            conversationSession = null;
        }
        // Resuming is tried only when no live session exists. The suspended copy is cleared even
        // if resume yields null, so it can never resume twice.
        if (conversationSession == null && hasSuspendedConversationWith(target.method_5667(), now)) {
            conversationSession = ConversationEngine.resume(suspendedConversationSession, now);
            clearSuspendedConversation();
            if (conversationSession != null) {
                Diagnostics.get().event(
                        "CONVERSATION_RESUME", villager, "partner=" + target.method_5667()
                                + " topic=" + conversationSession.topic()
                                + " turn=" + conversationSession.turnIndex());
            }
        }
        if (conversationSession == null) {
            // A rest after an abort blocks only this partner, and only until
            // conversationRestUntil. The MIN_VALUE default never blocks.
            if (target.method_5667().equals(conversationRestPartnerId)
                    && now < conversationRestUntil) {
                return;
            }
            Relationship mine = socialNetwork.get(target.method_5667());
            Relationship theirs = targetBrain.socialNetwork.get(villager.method_5667());
            ConversationEngine.Context context = new ConversationEngine.Context(
                conversationParticipant(this, mine, now),
                conversationParticipant(targetBrain, theirs, now),
                conversationGossipWith(targetBrain, now),
                conversationSharedPastWith(targetBrain, now),
                !villager.method_37908().method_8530(),
                villager.method_37908().method_8419(),
                villager.method_37908().method_8546(),
                VillageManager.getInstance().homesNeeded(villager.method_5667()));
            conversationSession = ConversationEngine.start(context, now);
            if (conversationSession == null) return;
        }
        if (conversationSession.complete()) {
            finishJointConversation(target.method_5667(), now);
            return;
        }
        // Turns wait for nextTurnTick so lines are spaced by the engine's delays instead of firing
        // every tick.
        if (now < conversationSession.nextTurnTick()) return;

        ConversationEngine.Turn turn = ConversationEngine.currentTurn(conversationSession);
        VillagerBrain speaker = turn.speakerId().equals(villager.method_5667())
            ? this : targetBrain;
        if (!speaker.speech.canBeOverheard(speaker.villager)) {
            // Without a player in earshot of the speaker the exchange is
            // discarded rather than suspended.
            discardJointConversationWith(
                target.method_5667(), "the scheduled speaker is outside player earshot");
            return;
        }
        if (speaker.speech.sayConversationLine(
                speaker.villager, turn.listenerId(), turn.text(), speaker.emotionState)) {
            // The speaker holds its gaze for at least 35 ticks, or for the turn's delay if that is
            // longer.
            class_1646 listenerEntity = speaker == this ? target : villager;
            speaker.lookAtSustained(listenerEntity, Math.max(35, turn.delayTicks()));
            if (ConversationEngine.shouldGesture(
                    turn.act(), speaker.villager.method_6047().method_7960())) {
                speaker.villager.method_6104(class_1268.field_5808);
            }
            if (turn.topic() == ConversationEngine.Topic.SHARED_PAST
                    && turn.act() == ConversationEngine.Act.TOPIC) {
                // Record the memory this line drew on as shared with the partner.
                markConversationSharedPast(
                    targetBrain, conversationSession.context().sharedPast(), now);
            }
            Diagnostics.get().event("CONVERSATION_TURN",
                    speaker.villager, "speaker=" + turn.speakerId()
                            + " topic=" + turn.topic() + " act=" + turn.act()
                            + " partner=" + turn.listenerId() + " text=" + turn.text());
            conversationSession = ConversationEngine.advance(conversationSession, turn, now);
            // Finishing here ends the exchange on the tick of its last line, instead of on the
            // next call.
            if (conversationSession.complete()) finishJointConversation(target.method_5667(), now);
        } else if (conversationSession.failedDeliveries() >= 2) {
            // Give up after repeated failed deliveries and rest before
            // starting again with this partner.
            Diagnostics.get().event("CONVERSATION_ABORT",
                    villager, "visible turn blocked three times; topic="
                            + turn.topic() + " act=" + turn.act());
            // A failed delivery while failedDeliveries is already 2 is the third block, matching
            // the logged text.
            conversationSession = null;
            clearSuspendedConversation();
            conversationRestPartnerId = target.method_5667();
            // This 200-tick rest blocks a new session with this partner until it expires, and
            // shouldHoldSocialGoalForConversation reads it through the owner.
            conversationRestUntil = now + 200L;
        } else {
            // Below the abort threshold, the same turn is rescheduled through retry rather than
            // skipped.
            conversationSession = ConversationEngine.retry(conversationSession, now);
        }
    }

    private ConversationEngine.Participant conversationParticipant(
            VillagerBrain brain, Relationship towardOther, long now) {
        Emotion dominant = brain.emotionState.getDominantEmotion();
        NeedType urgent = brain.needSystem.getMostUrgent();
        // A villager with no recorded activity gets Long.MAX_VALUE as its age. A tick stored ahead
        // of now is clamped to age 0.
        long activityAge = brain.recentConversationActivityTick == Long.MIN_VALUE
            ? Long.MAX_VALUE : Math.max(0L, now - brain.recentConversationActivityTick);
        return new ConversationEngine.Participant(
            brain.villager.method_5667(), brain.getVillagerName(),
            brain.villager.method_6109(),
            brain.personality.getOpenness(), brain.personality.getConscientiousness(),
            brain.personality.getExtraversion(), brain.personality.getAgreeableness(),
                brain.personality.getNeuroticism(),
            dominant, dominant != null ? brain.emotionState.getIntensity(dominant) : 0f,
            urgent, urgent != null ? brain.needSystem.getUrgency01(urgent) : 0f,
                brain.recentConversationActivity,
                activityAge,
            brain.strongestNamedDead(),
            towardOther != null ? towardOther.getOverallDisposition() : 0f,
            towardOther != null ? towardOther.getInteractionCount() : 0,
            towardOther != null && towardOther.wasBetrayed());
    }

    private ConversationEngine.Gossip conversationGossipWith(VillagerBrain other, long now) {
        ConversationEngine.Gossip mine = recentGossipFor(other.villager.method_5667(), now);
        ConversationEngine.Gossip theirs = other.recentGossipFor(villager.method_5667(), now);
        if (mine == null) return theirs;
        if (theirs == null) return mine;
        // Newer gossip wins, and an unset MIN_VALUE tick loses to any recorded one. Equal ticks
        // fall back to the lower sourceId, so the pick does not depend on which side computes it.
        long mineTick = recentConversationGossipTick;
        long theirTick = other.recentConversationGossipTick;
        if (mineTick != theirTick) return mineTick > theirTick ? mine : theirs;
        return mine.sourceId().compareTo(theirs.sourceId()) <= 0 ? mine : theirs;
    }

    private ConversationEngine.SharedPast conversationSharedPastWith(
            VillagerBrain other, long now) {
        // Pick the more formative memory either villager holds about the other;
        // ties go to the older memory, then to the lower UUID.
        Memory mine = memoryBank.getMostShareableMemoryAbout(
            other.villager.method_5667(), now, 72000L);
        Memory theirs = other.memoryBank.getMostShareableMemoryAbout(
            villager.method_5667(), now, 72000L);
        if (mine == null && theirs == null) return null;
        if (mine == null) return sharedPast(other.villager.method_5667(), theirs);
        if (theirs == null) return sharedPast(villager.method_5667(), mine);

        float mineScore = mine.getFormativeScore();
        float theirScore = theirs.getFormativeScore();
        if (mineScore != theirScore) {
            return mineScore > theirScore
                ? sharedPast(villager.method_5667(), mine)
                : sharedPast(other.villager.method_5667(), theirs);
        }
        // Equal formative scores go to the older memory, then to the lower UUID, so the result is
        // deterministic.
        if (mine.getTimestamp() != theirs.getTimestamp()) {
            return mine.getTimestamp() < theirs.getTimestamp()
                ? sharedPast(villager.method_5667(), mine)
                : sharedPast(other.villager.method_5667(), theirs);
        }
        return villager.method_5667().compareTo(other.villager.method_5667()) <= 0
            ? sharedPast(villager.method_5667(), mine)
            : sharedPast(other.villager.method_5667(), theirs);
    }

    private static ConversationEngine.SharedPast sharedPast(UUID sourceId, Memory memory) {
        return new ConversationEngine.SharedPast(
            sourceId, memory.getEventKind(), memory.getEmotionalIntensity(),
            memory.getTimestamp());
    }

    private void markConversationSharedPast(
            VillagerBrain other, ConversationEngine.SharedPast past, long now) {
        if (other == null || past == null) return;
        // Only the villager who owns the memory records it as shared with the other.
        VillagerBrain source = past.sourceId().equals(villager.method_5667()) ? this
            : past.sourceId().equals(other.villager.method_5667()) ? other : null;
        // A source matching neither villager records nothing.
        if (source == null) return;
        UUID subject = source == this ? other.villager.method_5667() : villager.method_5667();
        source.memoryBank.markSharedMemory(
            subject, past.eventKind(), past.memoryTick(), now);
    }
}
