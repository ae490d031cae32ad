package com.allerel.sapience.villager.brain;
import com.allerel.sapience.config.SapienceConfig;
import com.allerel.sapience.villager.awareness.AwarenessSystem;
import com.allerel.sapience.villager.combat.CombatSystem;
import com.allerel.sapience.villager.communication.PresentationBudget;
import com.allerel.sapience.villager.communication.VillagerSpeech;
import com.allerel.sapience.villager.diagnostics.Diagnostics;
import com.allerel.sapience.villager.emotion.Emotion;
import com.allerel.sapience.villager.emotion.EmotionState;
import com.allerel.sapience.villager.family.FamilySystem;
import com.allerel.sapience.villager.goals.Goal;
import com.allerel.sapience.villager.knowledge.KnowledgeSystem;
import com.allerel.sapience.villager.math.DeterministicRandom;
import com.allerel.sapience.villager.memory.Memory;
import com.allerel.sapience.villager.memory.MemoryBank;
import com.allerel.sapience.villager.needs.NeedSystem;
import com.allerel.sapience.villager.needs.NeedType;
import com.allerel.sapience.villager.perception.PerceptionSystem;
import com.allerel.sapience.villager.personality.Personality;
import com.allerel.sapience.villager.psychology.PsychologySystem;
import com.allerel.sapience.villager.skills.SkillSystem;
import com.allerel.sapience.villager.skills.SkillType;
import com.allerel.sapience.villager.social.Relationship;
import com.allerel.sapience.villager.social.SocialContactLedger;
import com.allerel.sapience.villager.social.SocialNetwork;
import com.allerel.sapience.villager.village.VillageManager;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import net.minecraft.class_1268;
import net.minecraft.class_1646;
import net.minecraft.class_1657;
import net.minecraft.class_1743;
import net.minecraft.class_1799;
import net.minecraft.class_1829;
import net.minecraft.class_2338;
import net.minecraft.class_2394;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_4050;

public class VillagerBrain {

    final class_1646 villager;
    final Personality personality;
    final EmotionState emotionState;
    final MemoryBank memoryBank;
    final NeedSystem needSystem;
    final SocialNetwork socialNetwork;
    /**
     * Reciprocal meaningful-contact ledger. Conversation and family presence both
     * become evidence here, and loneliness is updated from its current quality.
     */
    private final SocialContactLedger contactLedger;
    final PerceptionSystem perception;
    private final KnowledgeSystem knowledge;
    private final SkillSystem skillSystem;
    final CombatSystem combatSystem;
    private final FamilySystem familySystem;
    final PsychologySystem psychologySystem;
    final VillagerSpeech speech;

    Goal currentGoal;
    private String currentState = "idle";

    private final DeterministicRandom rng;
    private final AwarenessSystem awareness = new AwarenessSystem();
    private double nearestPlayerDist = Double.MAX_VALUE;
    private String villagerName;
    /** Whether this villager is currently busy doing something. */
    private boolean actuallyEngaged;
    /** Game time until which this villager stays wary; {@code Long.MIN_VALUE} means not wary. */
    private long waryUntil = Long.MIN_VALUE;
    /** Remaining ticks of eating; while positive the villager is eating. */
    int eatingTicks;
    private class_243 transientGazePoint;
    private int transientGazeTicks;
    /** The last belief passed on in conversation, and to whom. */
    private UUID recentConversationGossipSubject;
    private UUID recentConversationGossipListener;
    private KnowledgeSystem.Topic recentConversationGossipTopic;
    private boolean recentConversationGossipFirsthand;
    /** When each watching player was last greeted on sight; oldest entries are evicted first. */
    private final LinkedHashMap<UUID, Long> onSightGreetAt = new LinkedHashMap<>();

    /**
     * Ambient proximity contact: just being near someone else warms or chills the
     * relationship a little, and may lead to gossip. This is what lets relationships
     * form between villagers rather than only between villager and player.
     */
    private void ambientSocialTick() {
        if (isAsleepForBehavior()) return;

        List<class_1646> near = perception.getCachedNearbyVillagers();
        if (near.isEmpty()) return;

        class_1646 other = null;
        double best = Double.MAX_VALUE;
        for (class_1646 n : near) {
            if (n.method_18376() == class_4050.field_18078) continue;
            double d = villager.method_5858(n);
            if (d < best) { best = d; other = n; }
        }
        // 16.0 is measured in method_5858's units. Villagers in the excluded pose are never
        // candidates, even if they are nearest.
        if (other == null || best > 16.0) return;

        // getOrCreate means simply standing near another villager creates a relationship entry.
        Relationship mine = socialNetwork.getOrCreate(other.method_5667());
        VillagerBrain ob = SmartVillagerManager.getInstance().getBrain(other);
        // When the other villager has no brain, only this side's relationship and emotions change.
        Relationship theirs = ob != null ? ob.socialNetwork.getOrCreate(villager.method_5667()) : null;
        float disp = mine.getOverallDisposition();

        // Contact is recorded across the neutral band as well as the warm one; only a disposition
        // at or below -0.25 records none.
        if (ob != null && disp > -0.25F) recordMeaningfulContact(ob, SocialContactLedger.Kind.CONVERSATION);

        if (disp > 0.3F) {
            mine.onPositiveInteraction(0.05F);
            if (theirs != null) theirs.onPositiveInteraction(0.04F);
            emotionState.trigger(Emotion.JOY, 0.08F);
            if (ob != null) ob.emotionState.trigger(Emotion.JOY, 0.06F);
            socialParticle(other, net.minecraft.class_2398.field_11211);
        } else if (disp < -0.25F) {
            // A bad encounter sours the relationship on both sides.
            mine.onNegativeInteraction(0.06F);
            if (theirs != null) theirs.onNegativeInteraction(0.05F);
            emotionState.trigger(Emotion.ANGER, 0.1F);
            if (ob != null) ob.emotionState.trigger(Emotion.ANGER, 0.08F);

            // — Conflict doesn't end at words. A deeply disagreeable, neurotic villager
            // escalates — shoving them. And the other side doesn't all react the same:
            // a brave one answers in kind, a timid one flinches and goes wary.
            boolean hotHeaded = personality.getAgreeableness() < 0.35f && personality.getNeuroticism() > 0.6f;
            // Escalation needs both the hot-headed traits and a disposition below -0.5, which is
            // stricter than the -0.25 that opens this branch.
            if (hotHeaded && disp < -0.5F) {
                psychologySystem.addGrudge(other.method_5667(), 0.3F);

                // Escalate physically: a slap, and a shove where the target can safely take one.
                villager.method_6104(class_1268.field_5808);
                if (socialShoveAllowed(other)) {
                    other.method_6005(0.30000001192092896, villager.method_23317() - other.method_23317(), villager.method_23321() - other.method_23321());
                }
                socialParticle(other, net.minecraft.class_2398.field_11231);

                // — They don't all answer the same way.
                if (ob != null) {
                    ob.psychologySystem.addGrudge(villager.method_5667(), 0.25F);
                    if (ob.personality.getBravery() > 0.5f) {
                        // Answer in kind: hot blood for hot blood.
                        ob.emotionState.trigger(Emotion.ANGER, 0.2F);
                        ob.lookAtSustained(villager, 40);
                    } else {
                        // Flinch: fear, and wariness for a while.
                        ob.emotionState.trigger(Emotion.FEAR, 0.2F);
                        // This writes the other brain's field directly: it stays wary for 100
                        // ticks from now.
                        ob.waryUntil = villager.method_37908().method_8510() + 100;
                    }
                }
            }
         } else {
             mine.onNeutralInteraction();
             if (theirs != null) theirs.onNeutralInteraction();
         }

         // Gossip never follows the escalation above in the same call: the shove needs disposition
         // below -0.5, while gossip needs it above -0.25, so a grudge added at 134 can only block
         // gossip on later encounters.
         if (ob != null && disp > -0.25F && psychologySystem.getGrudge(other.method_5667()) < 0.4F) {
             gossipWith(ob);
         }
    }

    /** Game time of the last belief passed on in conversation. */
    private long recentConversationGossipTick = Long.MIN_VALUE;
    /**
     * One-shot log latch for the combat gaze-skip: one line per fight. Reset once
     * neither combat nor an escape commitment is active.
     */
    private boolean gazeCombatSkipLogged;

    /** Each side passes on one belief the other may hear; newly heard beliefs can nudge reputation. */
    private void gossipWith(VillagerBrain other) {
        long now = villager.method_37908().method_8510();
        KnowledgeSystem.Belief mine = knowledge.pickGossipFor(other.knowledge, other.villager.method_5667());
        // Only a belief the listener reports as newly heard is remembered or can shift reputation,
        // and the shift also needs claimReputationNudge to return true.
        if (mine != null && other.knowledge.hear(mine.subject, mine.topic, mine.confidence, now)) {
            // The record lives on the speaker's side and names the listener; the reverse exchange
            // below records onto the other brain, with this villager as listener.
            rememberConversationGossip(mine, other.villager.method_5667(), now);
            if (other.knowledge.claimReputationNudge(mine.subject, mine.topic)) {
                // Heard reputation is scaled twice: 0.7 here and 0.3 in applyHeardReputation. With
                // sentiment 1 and confidence 0.8, the relationship moves by 0.8 * 0.7 * 0.3 =
                // 0.168.
                other.applyHeardReputation(mine.subject, mine.topic, mine.confidence * 0.7f);
            }
        }
        KnowledgeSystem.Belief theirs = other.knowledge.pickGossipFor(knowledge, villager.method_5667());
        if (theirs != null && knowledge.hear(theirs.subject, theirs.topic, theirs.confidence, now)) {
            other.rememberConversationGossip(theirs, villager.method_5667(), now);
            if (knowledge.claimReputationNudge(theirs.subject, theirs.topic)) {
                applyHeardReputation(theirs.subject, theirs.topic, theirs.confidence * 0.7f);
            }
        }
    }

    /** Whether the stack is a sword or an axe. */
    private static boolean currentHandIsWeapon(class_1799 stack) {
        // A null stack counts as unarmed.
        return stack != null && (stack.method_7909() instanceof class_1829
                || stack.method_7909() instanceof class_1743);
    }

    private void rememberConversationGossip(KnowledgeSystem.Belief belief, UUID listenerId, long now) {
        recentConversationGossipSubject = belief.subject;
        recentConversationGossipListener = listenerId;
        recentConversationGossipTopic = belief.topic;
        recentConversationGossipFirsthand = belief.firsthand;
        recentConversationGossipTick = now;
    }

    /** Hearsay shifts this villager's view of the subject by the topic's sentiment, scaled by confidence. */
    private void applyHeardReputation(UUID subject, KnowledgeSystem.Topic topic, float conf) {
        Relationship r = socialNetwork.getOrCreate(subject);
        float delta = topic.sentiment * conf;
        // The ±0.001 dead band means a topic with near-zero sentiment leaves the relationship
        // unchanged.
        if (delta > 0.001f) r.onPositiveInteraction(delta * 0.3f);
        else if (delta < -0.001f) r.onNegativeInteraction(-delta * 0.3f);
    }

    void witnessKindness(UUID kindActor) {
        if (kindActor == null) return;
        knowledge.witness(kindActor, KnowledgeSystem.Topic.IS_KIND, villager.method_37908().method_8510());
    }

    private void socialParticle(class_1646 other, class_2394 p) {
        if (villager.method_37908() instanceof class_3218 sw) {
            PresentationBudget.emitParticle(sw, other.method_24515(), p, PresentationBudget.Priority.SOCIAL,
                    other.method_23317(), other.method_23318() + 2.2, other.method_23321(), 1, 0.2, 0.2, 0.2, 0.0);
        }
    }

    /** Working alongside a nearby villager in the same state practises the skill and feeds social needs. */
    private void applyCooperationBonus(SkillType skill) {
        for (class_1646 v : perception.getNearbyVillagers(8.0)) {
            VillagerBrain other = SmartVillagerManager.getInstance().getBrain(v);
            // A partner must have a brain and exactly the same state string. Villagers without a
            // brain are skipped.
            if (other == null || !currentState.equals(other.currentState)) continue;
            skillSystem.practice(skill);
            needSystem.satisfy(NeedType.SOCIAL, 0.004f);
            needSystem.satisfy(NeedType.PURPOSE, 0.003f);
            if (other.skillSystem.getLevel(skill) >= 0.85f) {
                knowledge.witness(v.method_5667(), KnowledgeSystem.Topic.GOOD_WORKER,
                        villager.method_37908().method_8510());
            }
            // Only the first matching partner counts, so the bonus is applied at most once per
            // call however many villagers share the state.
            return;
        }
    }

    /**
     * Tracks whether a nearby player is looking at this villager. During combat or an
     * escape the gaze is ignored so the villager keeps its eyes on the threat.
     */
    private void updateAwareness() {
        if (!SapienceConfig.get().enableConsciousness) return;
        // While fighting or escaping, awareness is fed "unwatched" and the method returns before
        // introspection, so no thoughts happen mid-fight.
        if (combatSystem.isInCombat() || hasEscapeCommitment(villager.method_37908().method_8510())) {
            awareness.update(false, null, 10);
            // The latch makes this log once per fight. It is cleared at 259 on the first tick
            // outside combat and escape, so the next fight logs again.
            if (shouldLogCombatGazeSkip(true, gazeCombatSkipLogged)) {
                Diagnostics.get().event("GAZE_COMBAT_SKIP", villager,
                        "kept eyes on the threat, not a bystander, at " + villager.method_24515().method_23854());
                gazeCombatSkipLogged = true;
            }
            return;
        }
        gazeCombatSkipLogged = false;

        class_1657 watcher = null;
        // The first player found looking wins, not the nearest one.
        for (class_1657 p : perception.getNearbyPlayers(16.0)) {
            if (AwarenessSystem.isLookingAt(p, villager)) { watcher = p; break; }
        }
        awareness.update(watcher != null, watcher != null ? watcher.method_5667() : null, 10);
        if (watcher != null) {
            lookAtSustained(watcher, 15);
            if (awareness.isBeingStaredAt()) reactToBeingWatched(watcher);
        }
        maybeIntrospect();
    }

    /** Greets a watching stranger now and then, and reacts to a long stare by mood and personality. */
    private void reactToBeingWatched(class_1657 watcher) {
        Relationship rel = socialNetwork.get(watcher.method_5667());
        float disp = rel != null ? rel.getOverallDisposition() : 0.0f;
        long now = villager.method_37908().method_8510();
        boolean stranger = rel == null || rel.getFamiliarity() < 0.2f;
        Long lastGreet = onSightGreetAt.get(watcher.method_5667());
        if (!villager.method_6109() && stranger && (lastGreet == null || now - lastGreet > 6000L)) {
            Emotion mood = emotionState.getDominantEmotion();
            float moodIntensity = mood != null ? emotionState.getIntensity(mood) : 0.0f;
            String hello = speech.generateGreeting(rel, personality, watcher.method_5477().getString(),
                    !villager.method_37908().method_8530(), mood, moodIntensity);
            // The time is stored only when sayGreeting accepts the line, so a refused greeting is
            // tried again on a later stare instead of waiting out the 6000 ticks.
            if (hello != null && speech.sayGreeting(villager, hello, emotionState)) {
                onSightGreetAt.put(watcher.method_5667(), now);
                // The map keeps insertion order, and put on an existing key does not move it, so
                // eviction drops the player first greeted longest ago, not the one greeted least
                // recently. The cap is 8 players.
                while (onSightGreetAt.size() > 8) {
                    onSightGreetAt.remove(onSightGreetAt.keySet().iterator().next());
                }
            }
        }

        int gazeTicks = awareness.getGazeTicks();
        // Surprise fires only at exactly 50 gaze ticks. The mood reaction repeats every 50 ticks
        // and the spoken line every 80, so both land together at 400.
        if (gazeTicks == 50) emotionState.trigger(Emotion.SURPRISE, 0.08f);
        if (gazeTicks % 50 == 0) {
            if (disp < -0.2f || personality.getAnxietyProneness() > 0.6f) {
                emotionState.triggerRecurring(Emotion.FEAR, 0.35f);
            } else if (disp > 0.3f) {
                emotionState.triggerRecurring(Emotion.JOY, 0.25f);
            } else if (personality.getCuriosity() > 0.5f) {
                emotionState.triggerRecurring(Emotion.ANTICIPATION, 0.25f);
            }
        }
        if (awareness.getGazeTicks() % 80 == 0) {
            String line = observationLine(watcher.method_5667(), disp);
            if (line != null) speech.say(villager, line, emotionState);
        }
    }

    private String strongestNamedDead() {
        Memory m = strongestNamedDeadMemory();
        return m == null ? null : deadNameFromDesc(m.getDescription());
    }

    /** The strongest vivid, named witnessed-death memory, or null. */
    private Memory strongestNamedDeadMemory() {
        Memory best = null;
        // A candidate needs a "witnessed_death" description with a name that can be read from it
        // and an intensity of at least 0.5. The strongest is chosen by intensity times strength.
        for (Memory m : memoryBank.recallByEmotion(Emotion.SADNESS)) {
            String d = m.getDescription();
            if (d == null || !d.startsWith("witnessed_death")) continue;
            if (deadNameFromDesc(d) == null) continue;
            if (m.getEmotionalIntensity() < 0.5f) continue;
            if (best == null || m.getEmotionalIntensity() * m.getStrength()
                    > best.getEmotionalIntensity() * best.getStrength()) best = m;
        }
        return best;
    }

    /** Debug read of the name the grief lines would use, or null. */
    public String debugStrongestNamedDead() { return strongestNamedDead(); }


    /** Whether the first thought, which uses a halved gate, has already happened. */
    private boolean firstThoughtTaken = false;

    private class_2338 curioPos;
    private long curioAt;
    private int curioGazeTicks;
    private int curioTriesTicks;

    /**
     * Spontaneous internal-state moment: the villager drifts into a quiet observation of
     * its interior state. Gated by introspectionFrequency and personality (Openness and
     * Neuroticism raise it).
     */
    private void maybeIntrospect() {
        float freq = (float) com.allerel.sapience.config.SapienceConfig.get().introspectionFrequency;
        // A frequency of zero or below returns here, which also keeps the division below away from
        // zero.
        if (freq <= 0.0f) return;
        // Openness and Neuroticism raise the tendency to muse.
        float fold = 0.5f + personality.getOpenness() * 0.5f + personality.getNeuroticism() * 0.5f;
        // Example: with frequency 1 and openness and neuroticism both 0.5, fold is 1.0 and the
        // gate is 1200 ticks, so the first thought comes at 600. With both traits at 0, fold is
        // 0.5 and the gate doubles to 2400. The int cast truncates, and a very large frequency
        // gives a gate of 0, which fires on every call.
        int gate = (int) (1200.0f / freq / fold);
        // The very first thought comes after half the steady gate.
        int effectiveGate = firstThoughtTaken ? gate : gate / 2;
        if (awareness.getTicksSinceLastThought() < effectiveGate) return;
        // The latch and markThought both happen before introspect runs, so a null thought still
        // uses up a full gate.
        firstThoughtTaken = true;
        awareness.markThought();

        String thought = introspect();
        if (thought != null) speech.say(villager, thought, emotionState);
    }

    /** A self-observation noticed by a mind with no one to tell yet, or null. */
    private String introspect() {
        // A blank name is treated as no name, so the drift line falls back to the unnamed wording.
        String name = (villagerName != null && !villagerName.isBlank()) ? villagerName : null;
        // Most pressing interior state first — a person thinks about what hurts.
        float hp = villager.method_6032() / villager.method_6063();
        if (hp < 0.4f) return pick("I don't want to die.", "Am I going to make it through this?", "I need help.", "Please. Not yet.");
        if (psychologySystem.isGrieving()) {
            // Name the dead when the grief is anchored to a specific death — otherwise
            // fall back to lines that don't name anyone.
            String lost = strongestNamedDead();
            if (lost != null) return pick("I still expect to see " + lost + ".",
                    "Why did " + lost + " have to go?",
                    "I keep thinking about losing " + lost + ".",
                    "Part of me is still waiting for " + lost + " to walk back in.");
            return pick("I still expect to see them.", "Why does it hurt this much?", "They're really gone, aren't they?", "I keep replaying it in my head.");
        }
        if (psychologySystem.getLoneliness() > 0.5f) return pick("It's been too long since I had company.", "I'm tired of being alone.", "I could really use a friend.", "I miss having someone to talk to.");
        if (psychologySystem.getStress() > 0.7f) return pick("I can't keep this pace forever.", "It never seems to stop.", "I need a moment to breathe.");
        if (familySystem.isMarried() && !familySystem.getChildren().isEmpty()) return pick("My family is everything to me.", "I'd do anything to keep them safe.", "I have something to live for now.");
        // Otherwise mull the dominant emotion, or drift to a quiet general thought.
        Emotion dom = emotionState.getDominantEmotion();
        if (dom != null && emotionState.getIntensity(dom) > 0.5f) return "Why do I feel so " + dom.adjective() + "?";
        // A small pool of quiet drift for calm moments.
        if (rng.nextFloat() < 0.22f) return pick(
                "Funny how a place slowly becomes home.",
                "I wonder what tomorrow will ask of me.",
                "What will this village look like in a year?",
                "Some days pass quietly. I think I like that.",
                "I wonder what people will remember of me.",
                name != null ? "I've grown into the name " + name + "." : "I've changed more than I notice.");
        return null;
    }

    /** A reply to being watched, shaped by the villager's inner state. Memory-grounded
     *  when there is something real to hold — never invented. */
    private String observationLine(UUID watcherId, float disp) {
        // When I've actually lived something with them, that past can shape the line.
        // Kept sparse so history enriches the texture without becoming a recitation.
        String history = playerHistoryLine(watcherId);
        // A real shared-past line is used only 45% of the time, so it does not repeat on every
        // stare.
        if (history != null && rng.nextFloat() < 0.45f) return history;
        if (disp > 0.3f) return pick("Everything alright, friend?", "You look like you want to say something.", "Need me for something?");
        if (disp < -0.2f) return pick("Stop watching me.", "I don't trust you.", "Leave me be.", "What do you want from me?");
        String[] base = {"Why are you watching me?", "You've been staring for a while.", "Can I help you?", "Something on my face?", "Did you need me?"};
        // Nervous / otherworldly villagers notice it in stranger ways.
        if (personality.getNeuroticism() > 0.6f || personality.getOpenness() > 0.7f) {
            String[] eerie = {"You're making me uneasy.", "What are you looking for?", "You notice a lot, don't you?", "Why do you keep watching me?"};
            return rng.nextFloat() < 0.5f ? pick(eerie) : pick(base);
        }
        return pick(base);
    }

    /**
     * A line grounded in the strongest first-hand shared-past memory of that player,
     * or null if there isn't one worth speaking.
     */
    private String playerHistoryLine(UUID playerId) {
        Memory best = null;
        float bestScore = 0f;
        for (Memory m : memoryBank.recallAboutEntity(playerId)) {
            // Only first-hand lived history of a shared-past kind is speakable.
            if (m.getProvenance() != com.allerel.sapience.villager.memory.Memory.Provenance.FIRSTHAND
                    || !m.getEventKind().isSharedPast()) continue;
            float score = m.getEmotionalIntensity() * m.getStrength();
            // The score must be strictly above zero, so memories with zero intensity or strength
            // are never spoken.
            if (score > bestScore) { bestScore = score; best = m; }
        }
        if (best == null) return null;

        Relationship rel = socialNetwork.get(playerId);
        // With no relationship on record, the player counts as not hostile, so grievances take the
        // reconciled wording.
        boolean hostileNow = rel != null && rel.getOverallDisposition() < 0.0f;

        return switch (best.getEventKind()) {
            case HELPED_WHEN_STARVING, SAVED_WHEN_STARVING -> "You fed me when I was starving. I'll never forget that.";
            case RESCUED_FROM_ATTACK -> "You pulled that thing off me. I remember.";
            case RECEIVED_GIFT -> "You were kind to me once. I remember.";
            // Grievances are spoken according to how the relationship stands now.
            case BETRAYED -> hostileNow
                    ? "You betrayed me. I haven't forgotten."
                    : "We had our reckoning, you and I. But it's behind us now.";
            case ATTACKED -> hostileNow
                    ? "You hurt me before. I remember your face."
                    : "You hurt me once. I've chosen to let it go.";
            default -> null;
        };
    }

    private String pick(String... options) {
        // options must not be empty, since nextInt(0) would throw; every call here passes at least
        // three lines.
        return options[rng.nextInt(options.length)];
    }

    /** 0–1 bodily wellbeing: the mean satisfaction of hunger and rest. */
    private float bodilyWellbeing01() {
        // Example: hunger 0.6 and rest 0.2 give 0.4.
        return (needSystem.getSatisfaction(NeedType.HUNGER) + needSystem.getSatisfaction(NeedType.REST)) * 0.5f;
    }

    /**
     * Family presence feeds the contact ledger and loneliness; unmet needs and open home
     * demand at night pull the mood down; a strong memory nearby echoes its emotion and
     * may briefly draw the villager's gaze.
     */
    private void updateEmotionalLife() {
        long now = villager.method_37908().method_8510();
        for (class_1646 nearby : perception.getCachedNearbyVillagers()) {
            // Only family or a romantic partner within 36.0 in method_5858's units counts as
            // family presence.
            if (villager.method_5858(nearby) > 36.0) continue;
            Relationship relationship = socialNetwork.get(nearby.method_5667());
            if (relationship == null || (relationship.getType() != Relationship.Type.FAMILY
                    && relationship.getType() != Relationship.Type.ROMANTIC_PARTNER)) continue;
            VillagerBrain other = SmartVillagerManager.getInstance().getBrain(nearby);
            if (other != null) recordMeaningfulContact(other, SocialContactLedger.Kind.FAMILY_PRESENCE);
        }

        // Loneliness is refreshed on every call from the ledger's current quality, even when no
        // family member is near.
        psychologySystem.updateLoneliness(contactLedger.currentQuality(now));

        // An unmet core need pulls the mood toward sadness (and, when hungry, fear).
        if (needSystem.getSatisfaction(NeedType.HUNGER) < 0.2f) {
            // Hunger and rest pulls stack: a villager low on both is pulled toward sadness twice
            // in one call.
            emotionState.approachToward(Emotion.SADNESS, 0.55f, 0.2f);
            emotionState.approachToward(Emotion.FEAR, 0.25f, 0.2f);
        }
        if (needSystem.getSatisfaction(NeedType.REST) < 0.2f) {
            emotionState.approachToward(Emotion.SADNESS, 0.55f, 0.12f);
        }
        // Housing friction: a modest sad pull at night while home demand is still open.
        if (!villager.method_37908().method_8530()
                && VillageManager.getInstance().homeDemand01(villager.method_5667()) > 0f) {
            emotionState.approachToward(Emotion.SADNESS, 0.55f, 0.1f);
        }

        // ── Emotional resonance: an emotionally-tagged memory you pass near faintly
        // re-activates that emotion — the place "carries" its feeling.
        Memory near = memoryBank.getStrongestMemoryNear(villager.method_24515(), 8.0);
        if (near != null && near.getEmotionalTag() != null) {
            emotionState.echoMemory(near.getEmotionalTag(), near.getEmotionalIntensity());

            // — Situated recall. A formative memory surfaces only in a quiet moment: not
            // busy, asleep, eating, fighting or fleeing, and with a player near enough to
            // see it. The eyes then turn toward the remembered place for a breath.
            boolean quietMoment = (currentGoal == null || currentGoal.getType() == Goal.Type.RELAX)
                    && !actuallyEngaged
                    && !isAsleepForBehavior() && eatingTicks <= 0
                    && !combatSystem.isInCombat() && !hasEscapeCommitment(now);
            // Besides a quiet moment, recall needs a player within 16, no gaze already running, a
            // formative memory, and the memory's 24000-tick surfacing allowance. nearestPlayerDist
            // starts at MAX_VALUE, so with no player measured this never fires.
            if (quietMoment && nearestPlayerDist <= 16.0 && transientGazeTicks <= 0
                    && near.isFormative() && near.canSurfaceSituatedAt(now, 24000L)) {
                transientGazePoint = class_243.method_24953(near.getLocation());
                transientGazeTicks = 30; // ~1.5 s of turned attention
                // Marking the recall starts the memory's cooldown, so the same place does not pull
                // the gaze again right away.
                near.markSituatedRecall(now);
                com.allerel.sapience.villager.diagnostics.Diagnostics.get().event("SITUATED_RECALL", villager,
                        "remembered " + near.getEventKind() + " at " + near.getLocation().method_23854());
            }
        }
    }

    /** Checks on partner and children, then on the most cherished social memory: joy when
     *  that person is present, sadness when they are missing and not found dead. */
    private void missSomeone() {
        if (familySystem.isMarried()) tryDiscoverDeath(familySystem.getPartnerId());
        // Iterate a copy: tryDiscoverDeath may remove the child from the live list.
        for (UUID childId : new ArrayList<>(familySystem.getChildren())) tryDiscoverDeath(childId);

        Memory cherished = memoryBank.getMostCherishedSocialMemory();
        if (cherished == null) return;
        UUID who = cherished.getRelatedEntity();
        if (who == null) return;
        // A person counts as present if found either as a known villager or by UUID in the world.
        boolean present = findVillager(who) != null || villager.method_37908().method_18470(who) != null;
        if (present) {
            emotionState.trigger(Emotion.JOY, 0.10f); emotionState.trigger(Emotion.TRUST, 0.05f);
        } else {
            // Once a death is discovered, grief takes over, and the missing-them sadness and
            // reinforcement are skipped.
            if (tryDiscoverDeath(who)) return; // grief takes over from here
            emotionState.trigger(Emotion.SADNESS, 0.15f);
            emotionState.trigger(Emotion.TRUST, 0.05f);
            // Only absence reinforces the memory; a present person brings joy without
            // strengthening it.
            cherished.reinforce();
        }
    }

}
