package com.allerel.sapience.villager.brain;
import com.allerel.sapience.config.SapienceConfig;
import com.allerel.sapience.villager.combat.CombatSystem;
import com.allerel.sapience.villager.communication.ConversationEngine;
import com.allerel.sapience.villager.communication.PresentationBudget;
import com.allerel.sapience.villager.diagnostics.Diagnostics;
import com.allerel.sapience.villager.emotion.Emotion;
import com.allerel.sapience.villager.emotion.EmotionState;
import com.allerel.sapience.villager.goals.Goal;
import com.allerel.sapience.villager.inventory.VillagerInventory;
import com.allerel.sapience.villager.knowledge.KnowledgeSystem;
import com.allerel.sapience.villager.memory.HazardMemoryPolicy;
import com.allerel.sapience.villager.memory.Memory;
import com.allerel.sapience.villager.memory.MemoryBank;
import com.allerel.sapience.villager.memory.MemoryType;
import com.allerel.sapience.villager.military.MilitarySystem;
import com.allerel.sapience.villager.needs.NeedSystem;
import com.allerel.sapience.villager.needs.NeedType;
import com.allerel.sapience.villager.perception.PerceptionSystem;
import com.allerel.sapience.villager.perception.Stimulus;
import com.allerel.sapience.villager.personality.Personality;
import com.allerel.sapience.villager.psychology.PsychologySystem;
import com.allerel.sapience.villager.skills.SkillSystem;
import com.allerel.sapience.villager.skills.SkillType;
import com.allerel.sapience.villager.social.Relationship;
import com.allerel.sapience.villager.social.SocialContactLedger;
import com.allerel.sapience.villager.social.SocialNetwork;
import com.allerel.sapience.villager.spatial.SpatialQuery;
import com.allerel.sapience.villager.village.VillageManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1588;
import net.minecraft.class_1646;
import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_7923;

public class VillagerBrain {

    final class_1646 villager;
    final Personality personality;
    final EmotionState emotionState;
    final MemoryBank memoryBank;
    final NeedSystem needSystem;
    final SocialNetwork socialNetwork;

    final PerceptionSystem perception;
    private final KnowledgeSystem knowledge;
    final VillagerInventory inventory;
    private final SkillSystem skillSystem;
    final CombatSystem combatSystem;
    private final MilitarySystem militarySystem;
    final PsychologySystem psychologySystem;

    private int tickCounter = 0;

    Goal currentGoal;

    private List<Stimulus> lastStimuli = Collections.<Stimulus>emptyList();
    private UUID recentConversationGossipSubject;
    private UUID recentConversationGossipListener;
    private KnowledgeSystem.Topic recentConversationGossipTopic;
    private boolean recentConversationGossipFirsthand;
    private long recentConversationGossipTick = Long.MIN_VALUE;

    private UUID chatPartnerId;

    private ConversationEngine.Session conversationSession;

    private UUID conversationRestPartnerId;
    private long conversationRestUntil = Long.MIN_VALUE;
    private ConversationEngine.Session suspendedConversationSession;
    private UUID suspendedConversationPartnerId;
    private long suspendedConversationUntil = Long.MIN_VALUE;

    private ConversationEngine.Gossip recentGossipFor(UUID listenerId, long now) {
        if (recentConversationGossipSubject == null || recentConversationGossipTopic == null
                || !listenerId.equals(recentConversationGossipListener)) return null;
        // The sentinel is checked before subtracting because now - Long.MIN_VALUE would overflow.
        // A never-recorded tick gives age Long.MAX_VALUE, which fails the 2400-tick limit.
        // Math.max clamps a clock that went backwards to age 0.
        long age = recentConversationGossipTick == Long.MIN_VALUE
                ? Long.MAX_VALUE : Math.max(0L, now - recentConversationGossipTick);
        if (age > 2400L) return null;
        String subjectName = resolveConversationSubjectName(recentConversationGossipSubject);
        if (subjectName == null) return null;
        return new ConversationEngine.Gossip(villager.method_5667(), subjectName,
                recentConversationGossipTopic, recentConversationGossipFirsthand, age);
    }

    /**
     * Sources are tried in order: live brain name, loaded world entity, then a death description
     * in memory. Null makes recentGossipFor drop the gossip.
     */
    private String resolveConversationSubjectName(UUID subjectId) {
        VillagerBrain liveBrain = SmartVillagerManager.getInstance().getBrain(subjectId);
        if (liveBrain != null && liveBrain.getVillagerName() != null) return liveBrain.getVillagerName();
        if (villager.method_37908() instanceof class_3218 world) {
            var entity = world.method_14190(subjectId);
            if (entity instanceof class_1657 player) return player.method_5477().getString();
            if (entity != null && entity.method_5797() != null) return entity.method_5797().getString();
        }
        for (Memory memory : memoryBank.recallAboutEntity(subjectId)) {
            String dead = deadNameFromDesc(memory.getDescription());
            if (dead != null) return dead;
        }
        return null;
    }

    private void finishJointConversation(UUID partnerId, long now) {
        // The rest length is read from the session before it is nulled. Any suspended session is
        // dropped, so a finished talk can never be resumed.
        int rest = ConversationEngine.restTicks(conversationSession);
        conversationSession = null;
        clearSuspendedConversation();
        conversationRestPartnerId = partnerId;
        conversationRestUntil = now + rest;
    }

    private void cancelJointConversationWith(UUID partnerId) {
        cancelJointConversationWith(partnerId, "conversation conditions changed");
    }

    private void cancelJointConversationWith(UUID partnerId, String reason) {
        // This does nothing unless partnerId takes part in the active session. Callers may pass
        // any partner without ending an unrelated conversation.
        if (conversationSession != null && conversationSession.context().participant(partnerId) != null) {
            Diagnostics.get().event("CONVERSATION_CANCEL", villager,
                    "partner=" + partnerId + " reason=" + reason);
            conversationSession = null;
        }
    }

    private void discardJointConversationWith(UUID partnerId, String reason) {
        // Besides the active session, a suspended one with the same partner is dropped too, so it
        // cannot be resumed later.
        cancelJointConversationWith(partnerId, reason);
        if (partnerId != null && partnerId.equals(suspendedConversationPartnerId)) {
            Diagnostics.get().event("CONVERSATION_RESUME_DISCARD", villager,
                    "partner=" + partnerId + " reason=" + reason);
            clearSuspendedConversation();
        }
    }

    private void clearSuspendedConversation() {
        suspendedConversationSession = null;
        suspendedConversationPartnerId = null;
        suspendedConversationUntil = Long.MIN_VALUE;
    }

    private boolean hasSuspendedConversationWith(UUID partnerId, long now) {
        if (suspendedConversationSession == null || suspendedConversationPartnerId == null) return false;
        // Any stale suspension is cleared here even when the query names a different partner. A
        // deadline more than 1200 ticks ahead is also rejected, since suspension never sets one
        // further out. For example, suspending at tick 5000 gives until=6200, and at tick 6200 the
        // session has expired.
        if (now < 0L || now >= suspendedConversationUntil
                || suspendedConversationUntil - now > 1_200L
                || !ConversationEngine.canSuspend(suspendedConversationSession)) {
            clearSuspendedConversation();
            return false;
        }
        return suspendedConversationPartnerId.equals(partnerId);
    }

    private UUID resumableConversationPartner(long now) {
        // Passing our own suspended partner just revalidates our own record, so our suspension
        // takes precedence over ones held by neighbours.
        if (hasSuspendedConversationWith(suspendedConversationPartnerId, now)) {
            return suspendedConversationPartnerId;
        }
        List<class_1646> nearby = new ArrayList<>(perception.getCachedNearbyVillagers());
        // Candidates are sorted by UUID so the resumed partner does not depend on perception order
        // when several qualify.
        nearby.sort(Comparator.comparing(class_1297::method_5667));
        for (class_1646 candidate : nearby) {
            VillagerBrain owner = SmartVillagerManager.getInstance().getBrain(candidate);
            if (owner != null && owner.hasSuspendedConversationWith(villager.method_5667(), now)) {
                return candidate.method_5667();
            }
        }
        return null;
    }

    private void suspendJointConversationWith(UUID partnerId, long now, String reason) {
        if (conversationSession == null || partnerId == null
                || conversationSession.context().participant(partnerId) == null) return;
        // A session that cannot be suspended is discarded outright instead of kept for resumption.
        if (!ConversationEngine.canSuspend(conversationSession)) {
            discardJointConversationWith(partnerId, reason + "; no heard resumable turn");
            return;
        }
        suspendedConversationSession = conversationSession;
        suspendedConversationPartnerId = partnerId;
        suspendedConversationUntil = now + 1_200L;
        conversationSession = null;
        Diagnostics.get().event("CONVERSATION_SUSPEND", villager,
                "partner=" + partnerId + " reason=" + reason
                        + " turn=" + suspendedConversationSession.turnIndex());
    }

    private static boolean conversationSafetyGoal(Goal.Type type) {
        return type == Goal.Type.FLEE_DANGER
                || type == Goal.Type.FIGHT
                || type == Goal.Type.DEFEND_VILLAGE
                || type == Goal.Type.SEEK_SHELTER;
    }

    /**
     * A missing brain counts as no interruption.
     */
    private static boolean conversationSafetyInterruption(VillagerBrain brain, long now) {
        if (brain == null) return false;
        Goal.Type type = brain.currentGoal == null ? null : brain.currentGoal.getType();
        return conversationSafetyGoal(type)
                || brain.combatSystem.isInCombat()
                || brain.hasEscapeCommitment(now)
                || brain.activeFleeOwnsPhysicalResolution();
    }

    private void suspendPairConversationForSafety(Goal.Type incoming) {
        if (!conversationSafetyGoal(incoming) || chatPartnerId == null
                || villager.method_37908() == null) return;
        VillagerBrain partner = SmartVillagerManager.getInstance().getBrain(chatPartnerId);
        if (partner == null) return;
        // Exactly one brain of the pair, the one with the lower or equal UUID, handles the shared
        // session. A safety goal arriving on either side therefore suspends the same record.
        VillagerBrain owner = villager.method_5667().compareTo(partner.villager.method_5667()) <= 0
                ? this : partner;
        UUID otherId = owner == this ? partner.villager.method_5667() : villager.method_5667();
        owner.suspendJointConversationWith(otherId, villager.method_37908().method_8510(),
                "acute " + incoming.name().toLowerCase(Locale.ROOT)
                        + " interrupted the exchange");
    }

    boolean refusesToTalk(VillagerBrain target) {
        // This uses the target's view of us, not ours of them: their disposition below -0.2 or
        // their grudge above 0.4.
        Relationship theirView = target.socialNetwork.get(villager.method_5667());
        return (theirView != null && theirView.getOverallDisposition() < -0.2f)
                || target.psychologySystem.getGrudge(villager.method_5667()) > 0.4f;
    }

    private float executeTrade() {

        class_2338 market = VillageManager.getInstance().getVillageCenter(villager.method_5667());
        // Walk to the village center first. The path is refreshed only when
        // fixedPathRefreshReady(40) allows it, and a failed path falls back to socialising.
        if (market != null && !villager.method_24515().method_19771(market, 6.0)) {
            if (fixedPathRefreshReady(40)) {
                if (!startSafePathTo(market, 1, 0.55)) return executeSocialize();
            }
            return 0.0f;
        }

        class_1646 bestV = null;
        VillagerBrain bestPartner = null;
        double bestSq = Double.MAX_VALUE;
        for (class_1646 v : perception.getCachedNearbyVillagers()) {
            VillagerBrain partner = SmartVillagerManager.getInstance().getBrain(v);
            if (partner == null || !canBarter(partner)) continue;
            double sq = villager.method_5858(v);
            // Strict less-than keeps the first villager seen when squared distances tie.
            if (sq < bestSq) { bestSq = sq; bestV = v; bestPartner = partner; }
        }
        if (bestV == null) return 0.2f;

        if (villager.method_5739(bestV) > 4.0f) {
            // Outside 4 blocks, repath only when navigation is idle or on every fourth tick.
            if (!villager.method_5942().method_6357() && tickCounter % 4 != 0) return 0.0f;
            if (!startSafePathTo(bestV, 1, 0.55)) return executeSocialize();
            return 0.0f;
        }
        villager.method_5988().method_6226(bestV, 20.0f, 20.0f);
        if (tryBarter(bestPartner)) {
            villager.method_6104(class_1268.field_5808);
            bestPartner.lookAtSustained(villager, 30);
            bestV.method_6104(class_1268.field_5808);
            // Both sides gain purpose, 0.05 for the initiator and 0.03 for the partner, and each
            // raises its relationship with the other by 0.1.
            needSystem.satisfy(NeedType.PURPOSE, 0.05f);
            bestPartner.needSystem.satisfy(NeedType.PURPOSE, 0.03f);
            skillSystem.practiceCompletedWork(SkillType.TRADING);
            socialNetwork.getOrCreate(bestV.method_5667()).onPositiveInteraction(0.1f);
            bestPartner.socialNetwork.getOrCreate(villager.method_5667()).onPositiveInteraction(0.1f);
            recordMeaningfulContact(bestPartner, SocialContactLedger.Kind.TRADE);
            if (villager.method_37908() instanceof class_3218 sw) {
                PresentationBudget.emitParticle(sw, bestV.method_24515(),
                        class_2398.field_11211, PresentationBudget.Priority.SOCIAL,
                        bestV.method_23317(), bestV.method_23318() + 2.0,
                        bestV.method_23321(), 3, 0.3, 0.3, 0.3, 0.0);
            }
            return 0.3f;
        }
        return 0.2f;
    }

    private boolean canBarter(VillagerBrain partner) {
        return BarterMath.canTrade(inventory, partner.inventory);
    }

    private boolean tryBarter(VillagerBrain partner) {
        BarterMath.TradePlan plan = BarterMath.tradePlan(inventory, partner.inventory);
        // Nothing is logged or rewarded unless a plan exists and the exchange succeeds.
        if (plan == null || !VillagerInventory.exchangePlainItems(inventory, plan.give(),
                plan.giveCount(), partner.inventory, plan.receive(), plan.receiveCount())) return false;
        Diagnostics.get().event("TRADE", villager,
                "bartered " + plan.giveCount() + "x "
                        + String.valueOf(class_7923.field_41178.method_10221(plan.give()))
                        + " for " + plan.receiveCount() + "x "
                        + String.valueOf(class_7923.field_41178.method_10221(plan.receive()))
                        + " (equal value " + plan.valueUnits() + ")");
        return true;
    }

    private void shareStory(VillagerBrain listener) {
        Memory m = memoryBank.getMostNotableMemory();
        if (m == null || m.getEmotionalTag() == null) return;
        long now = villager.method_37908().method_8510();
        String heard = "heard: " + m.getDescription();
        // A repeat telling reinforces the listener's existing copy instead of storing a duplicate.
        // Without a related entity it can't be found, so the call just returns.
        if (listener.memoryBank.hasMemoryOf(heard)) {
            if (m.getRelatedEntity() != null) {
                for (Memory existing : listener.memoryBank.recallAboutEntity(m.getRelatedEntity())) {
                    if (existing.getDescription().equals(heard)) { existing.reinforce(); break; }
                }
            }
            return;
        }
        // The secondhand copy keeps half the intensity, for example 0.8 becomes 0.4.
        listener.memoryBank.store(new Memory(
                MemoryType.SEMANTIC, m.getEventKind(), Memory.Provenance.SECONDHAND, heard,
                now, m.getLocation(), m.getRelatedEntity(),
                m.getEmotionalTag(), m.getEmotionalIntensity() * 0.5f));
        Emotion tag = m.getEmotionalTag();
        boolean negative = tag == Emotion.FEAR
                || tag == Emotion.ANGER || tag == Emotion.DISGUST;
        // Only fear, anger or disgust about a related entity lowers the listener's view of it by
        // 0.08. Hazard kinds are excluded. The spoken reaction also needs speech enabled and a
        // non-null lookup around the listener within speechRadius.
        if (m.getRelatedEntity() != null && negative
                && !HazardMemoryPolicy.isHazardKind(m.getEventKind())) {
            listener.socialNetwork.getOrCreate(m.getRelatedEntity()).onNegativeInteraction(0.08f);
            if (SapienceConfig.get().enableSpeech
                    && listener.villager.method_37908() instanceof class_3218 lw
                    && lw.method_18460(listener.villager, SapienceConfig.get().speechRadius) != null) {
                listener.voiceReaction(gossipReactionLine(tag));
            }
        }
    }

    private static String gossipReactionLine(Emotion tag) {
        return switch (tag) {
            case FEAR -> "That's... worrying to hear.";
            case ANGER -> "I won't forget hearing that.";
            case DISGUST -> "How awful. I'll keep my distance.";
            default -> "Hmm. Good to know.";
        };
    }

    private float executeExplore() {
        needSystem.satisfy(NeedType.CURIOSITY, 0.003f);
        class_2338 self = villager.method_24515();
        class_243 dir;
        class_2338 alarm = memoryBank.recallLocation("alarm");
        class_2338 home = memoryBank.recallLocation("home");
        // Explore away from an alarm within 30, else away from home once beyond 2. The equality
        // check avoids normalising a zero vector.
        if (alarm != null && !alarm.equals(self)
                && alarm.method_19771(self, 30)) {
            dir = class_243.method_24953(self)
                    .method_1020(class_243.method_24953(alarm)).method_1029();
        } else if (home != null && !home.method_19771(self, 2)) {
            dir = class_243.method_24953(self)
                    .method_1020(class_243.method_24953(home)).method_1029();
        } else {
            dir = heading();
        }
        if (villager.method_5942().method_6357()
                || villager.method_37908().method_8510() % 10 == 0) {
            // Curiosity scales the leg length. Curiosity 0.6 gives 15 + 15 = 30 blocks, and the
            // int cast truncates.
            int range = 15 + (int) (personality.getCuriosity() * 25);
            class_2338 target = self.method_10069(
                    (int) (dir.field_1352 * range), 0, (int) (dir.field_1350 * range));
            if (startDryPathToward(target, 1, 0.5)) {
                memoryBank.store(new Memory(MemoryType.SPATIAL, Memory.EventKind.EXPLORED, Memory.Provenance.FIRSTHAND,
                        "explored", villager.method_37908().method_8510(),
                        self, null, Emotion.ANTICIPATION, 0.15f));
            }
        }
        return needSystem.getSatisfaction(NeedType.CURIOSITY) > 0.7f ? 0.2f : 0.0f;
    }

    private class_243 heading() {

        // The low 16 bits of the UUID hash give each villager its own phase. The 0.02 per tick
        // drift turns the heading fully in about 314 ticks.
        double a = (villager.method_5667().hashCode() & 0xFFFF) * 0.7 + tickCounter * 0.02;
        return new class_243(Math.cos(a), 0, Math.sin(a));
    }

    private float executeInvestigate() {
        class_2338 target = memoryBank.recallLocation("alarm");
        if (target == null) return executeExplore();
        needSystem.satisfy(NeedType.CURIOSITY, 0.004f);
        boolean fighter = hasProactiveDefenseDuty() && readyForMilitaryDuty();
        // Fighters count as arrived at 6 blocks, others at 3.
        if (villager.method_24515().method_19771(target, fighter ? 6.0 : 3.0)) {
            if (fighter && SapienceConfig.get().enableCombat && !combatSystem.isInCombat()) {
                class_1309 foe = findThreatNear(target, 14);
                if (foe != null) {
                    // An unwinnable foe clears the alarm before fleeing, so the villager does not
                    // walk back into it.
                    if (!canStandAndFight(foe)) {
                        memoryBank.forgetLocation("alarm");
                        breakAndFlee(foe);
                        return 0.0f;
                    }
                    if (foe instanceof class_1657 p) {
                        combatSystem.setVendettaTarget(p.method_5667(), false);
                    }
                    combatSystem.enterCombat(foe);
                    militarySystem.equipForDuty();
                    emotionState.trigger(Emotion.ANGER, 0.25f);
                    return 0.3f;
                }
            }

            // The alarm is cleared whether or not a threat was seen. The last stimuli only choose
            // fear or joy.
            memoryBank.forgetLocation("alarm");
            boolean threatPresent = lastStimuli.stream().anyMatch(Stimulus::isThreatening);
            if (threatPresent) {
                emotionState.trigger(Emotion.FEAR, 0.3f);
            } else {
                emotionState.trigger(Emotion.JOY, 0.1f);
                needSystem.satisfy(NeedType.CURIOSITY, 0.1f);
            }
            return 0.3f;
        }
        // Repath only when navigation is idle or every fifth tick.
        if (!villager.method_5942().method_6357()
                && villager.method_37908().method_8510() % 5 != 0) return 0.0f;
        if (!startSafeAlarmApproach(target, fighter ? 5 : 2, fighter ? 1.6 : 0.55, fighter)) {
            // An alarm with no complete dry approach is dropped instead of retried every tick.
            memoryBank.forgetLocation("alarm");
            Diagnostics.get().event("INVESTIGATE_UNSAFE_ROUTE", villager,
                    "dismissed an alarm without a complete dry approach at "
                            + target.method_23854());
            return 0.4f;
        }
        return 0.0f;
    }

    /** Nearest living monster within radius that threatens villagers, or null. */
    private class_1309 findHostileNear(class_2338 pos, double radius) {
        class_238 box = new class_238(pos).method_1014(radius);
        class_1309 best = null;
        double bestD = Double.MAX_VALUE;
        for (class_1297 e : villager.method_37908().method_8335(villager, box)) {
            if (!(e instanceof class_1588 h) || !h.method_5805()
                    || !CombatSystem.isProactiveVillagerThreat(h, villager)) {
                continue;
            }
            // Ranking uses distance to the villager, not to pos, though the search box is centred
            // on pos. The box is a cube, so corners reach beyond radius. Equal distances are
            // broken by UUID, so the pick is deterministic.
            double d = h.method_5858(villager);
            if (best == null || SpatialQuery.byDistanceThenUuid(
                    d, h.method_5667(), bestD, best.method_5667()) < 0) {
                bestD = d;
                best = h;
            }
        }
        return best;
    }

    /** Nearest threatening entity: a hostile monster, or (config permitting) a
     *  living player who is not a spectator or in creative mode and counts as a
     *  threat. */
    private class_1309 findThreatNear(class_2338 pos, double radius) {
        // A hostile monster always wins over a player, even a closer one. Players are only
        // considered when enableCombatVsPlayers is on.
        class_1309 hostile = findHostileNear(pos, radius);
        if (hostile != null) return hostile;
        if (!SapienceConfig.get().enableCombatVsPlayers) return null;
        class_238 box = new class_238(pos).method_1014(radius);
        class_1657 best = null;
        double bestD = Double.MAX_VALUE;
        for (class_1297 e : villager.method_37908().method_8335(villager, box)) {
            if (!(e instanceof class_1657 p) || !p.method_5805()
                    || p.method_7325() || p.method_31549().field_7477) continue;
            if (!isPlayerThreat(p.method_5667())) continue;
            double d = p.method_5858(villager);
            if (best == null || SpatialQuery.byDistanceThenUuid(
                    d, p.method_5667(), bestD, best.method_5667()) < 0) {
                bestD = d;
                best = p;
            }
        }
        return best;
    }

    /** True if this villager holds a grudge against the player, knows the player
     *  harmed a villager, or the player's reputation is low. */
    private boolean isPlayerThreat(UUID playerId) {
        // Any one of the three tests is enough. Reputation exactly -0.3 already counts as a
        // threat.
        if (psychologySystem.getGrudge(playerId) > 0.4f) return true;
        if (knowledge.knows(playerId, KnowledgeSystem.Topic.HARMED_VILLAGER)) return true;
        return VillageManager.getInstance().getReputation(playerId) <= -0.3f;
    }
}
