/*
 * Plans and voices a short scripted exchange between two adult participants, built from a snapshot
 * of their traits, feelings, needs, gossip and shared memories. start scores one candidate topic
 * per participant and keeps the higher one, which fixes the initiator, the topic and a length of
 * six or eight turns. currentTurn then maps the turn index to a discourse act, alternates speakers
 * and renders the line, and the attempt index rotates among three phrasings. advance, retry and
 * resume each return a fresh immutable Session, so the caller must keep the latest one and call
 * currentTurn before advance on each turn. The engine only computes nextTurnTick and delayTicks;
 * it never waits on them.
 */
package com.allerel.sapience.villager.communication;

import com.allerel.sapience.villager.emotion.Emotion;
import com.allerel.sapience.villager.knowledge.KnowledgeSystem;
import com.allerel.sapience.villager.memory.Memory;
import com.allerel.sapience.villager.needs.NeedType;

import java.util.Objects;
import java.util.UUID;

/**
 * Deterministic conversation selector and per-turn renderer.
 *
 * <p>Every utterance is assembled from structured state supplied by the caller.
 * The engine owns discourse order and social timing; it does not infer facts.
 * Variation comes only from the attempt index the caller passes in, so rendering
 * remains testable.
 */
public final class ConversationEngine {

    /**
     * Holds only static methods and nested types, so no instance is ever created.
     */
    private ConversationEngine() {}

    /**
     * Subjects a conversation can take. The constants are listed in the same order as the
     * descending score bands that candidate assigns them, so an earlier topic wins whenever it
     * qualifies.
     */
    public enum Topic {
        SAFETY,
        GRIEF,
        GOSSIP,
        NEED,
        VILLAGE,
        SHARED_PAST,
        ACTIVITY,
        WEATHER,
        CHECK_IN
    }

    /**
     * Discourse moves in the order a conversation plays them. actAt maps a turn index to one of
     * these, and only the eight-turn script uses FOLLOW_UP and ACKNOWLEDGE.
     */
    public enum Act {
        OPEN,
        OPEN_ACK,
        TOPIC,
        RESPONSE,
        FOLLOW_UP,
        ACKNOWLEDGE,
        PRE_CLOSE,
        CLOSE
    }

    /**
     * Speaking manner that style derives from a participant's traits. It picks the wording for
     * several acts and sets the base reply delay.
     */
    public enum Style {
        RESERVED,
        BLUNT,
        REFLECTIVE,
        WARM,
        PLAIN
    }

    /**
     * What a participant was doing just before. The ACTIVITY topic counts it only while its age is
     * within 2,400 ticks.
     */
    public enum Activity {
        NONE,
        FARMING,
        MINING,
        WOODCUTTING,
        BUILDING,
        CRAFTING,
        GUARDING
    }

    /**
     * Snapshot of one villager as the engine sees it. The renderers only read these fields after
     * the constructor has normalized them.
     */
    public record Participant(
            UUID id,
            String name,
            boolean child,
            float openness,
            float conscientiousness,
            float extraversion,
            float agreeableness,
            float neuroticism,
            Emotion emotion,
            float emotionIntensity,
            NeedType urgentNeed,
            float needUrgency,
            Activity recentActivity,
            long activityAgeTicks,
            String deadName,
            float disposition,
            int interactionCount,
            boolean betrayed
    ) {
        /**
         * Normalizes inputs so the renderers can skip checks. Traits, intensity and urgency become
         * 0..1, with non-finite values turned to 0. Negative ages and counts become 0, and a null
         * activity becomes NONE. Disposition is clamped to -1..1 with a non-finite value taken as
         * 0, so 1.7 becomes 1.0 and NaN becomes 0.0.
         */
        public Participant {
            Objects.requireNonNull(id, "participant id");
            // A name that is null or sanitizes to nothing is stored as null, and start then
            // refuses the pair.
            name = safeName(name);
            openness = clamp01(openness);
            conscientiousness = clamp01(conscientiousness);
            extraversion = clamp01(extraversion);
            agreeableness = clamp01(agreeableness);
            neuroticism = clamp01(neuroticism);
            emotionIntensity = clamp01(emotionIntensity);
            needUrgency = clamp01(needUrgency);
            recentActivity = recentActivity == null ? Activity.NONE : recentActivity;
            activityAgeTicks = Math.max(0L, activityAgeTicks);
            // deadName goes through the same sanitizer; a null result keeps this participant out
            // of the GRIEF topic.
            deadName = safeName(deadName);
            disposition = Math.max(-1.0F, Math.min(1.0F,
                    Float.isFinite(disposition) ? disposition : 0.0F));
            interactionCount = Math.max(0, interactionCount);
        }
    }

    /** Gossip carried by one participant into the meeting. */
    public record Gossip(
            UUID sourceId,
            String subjectName,
            KnowledgeSystem.Topic topic,
            boolean firsthand,
            long ageTicks
    ) {
        /**
         * The subject name can come out null after sanitizing; Context then drops the gossip
         * rather than render a missing name.
         */
        public Gossip {
            Objects.requireNonNull(sourceId, "gossip source");
            subjectName = safeName(subjectName);
            Objects.requireNonNull(topic, "gossip topic");
            ageTicks = Math.max(0L, ageTicks);
        }
    }

    /** One strongly encoded recollection that qualifies for deliberate recall. */
    public record SharedPast(UUID sourceId, Memory.EventKind eventKind, float intensity, long memoryTick) {
        /**
         * Intensity is clamped here, and Context later discards a recollection below 0.50. A raw
         * value of 1.4 is kept as 1.0, while 0.3 never reaches topic selection.
         */
        public SharedPast {
            Objects.requireNonNull(sourceId, "shared-past source");
            Objects.requireNonNull(eventKind, "shared-past event");
            intensity = clamp01(intensity);
        }
    }

    /**
     * Everything one conversation can talk about, fixed for its whole life. Each Session carries
     * the same Context forward, so the topic chosen at start still finds its gossip, memory and
     * weather when later turns render.
     */
    public record Context(
            Participant first,
            Participant second,
            Gossip gossip,
            SharedPast sharedPast,
            boolean night,
            boolean raining,
            boolean thundering,
            int homesNeeded
    ) {
        /**
         * Validates the pair and quietly drops optional inputs that cannot be voiced, so later
         * code only needs a null check on them.
         */
        public Context {
            Objects.requireNonNull(first, "first participant");
            Objects.requireNonNull(second, "second participant");
            // Identity is decided by id alone, so two records with the same id count as one person
            // even if their other fields differ.
            if (first.id().equals(second.id())) {
                throw new IllegalArgumentException("conversation needs two participants");
            }
            homesNeeded = Math.max(0, homesNeeded);
            // Gossip survives only when its subject has a usable name and one of the two
            // participants is its source; otherwise it is discarded rather than rejected.
            if (gossip != null) {
                boolean knownParticipant = gossip.subjectName() != null
                        && (gossip.sourceId().equals(first.id()) || gossip.sourceId().equals(second.id()));
                if (!knownParticipant) gossip = null;
            }
            // A shared memory is kept only when it belongs to one of the pair, its event kind
            // reports isSharedPast, and its intensity is at least 0.50.
            if (sharedPast != null && (!(sharedPast.sourceId().equals(first.id())
                    || sharedPast.sourceId().equals(second.id()))
                    || !sharedPast.eventKind().isSharedPast()
                    || sharedPast.intensity() < 0.50F)) {
                sharedPast = null;
            }
        }

        /** Convenience constructor without shared-past recall. */
        public Context(Participant first, Participant second, Gossip gossip,
                       boolean night, boolean raining, boolean thundering, int homesNeeded) {
            // Delegates with a null sharedPast, which the canonical constructor accepts as having
            // nothing to recall.
            this(first, second, gossip, null, night, raining, thundering, homesNeeded);
        }

        /**
         * Returns the participant with this id, or null when the id belongs to neither; Session
         * relies on that null to reject a foreign initiator.
         */
        public Participant participant(UUID id) {
            if (first.id().equals(id)) return first;
            if (second.id().equals(id)) return second;
            return null;
        }

        /**
         * Returns the partner of the given id. An id outside the pair yields null, which
         * committedPartner passes on.
         */
        public Participant other(UUID id) {
            if (first.id().equals(id)) return second;
            if (second.id().equals(id)) return first;
            return null;
        }
    }

    /**
     * Immutable progress of one conversation. Every step builds a new instance, so callers must
     * replace their copy with the returned one.
     */
    public record Session(
            Context context,
            UUID initiatorId,
            Topic topic,
            int turnIndex,
            int maxTurns,
            long nextTurnTick,
            int failedDeliveries
    ) {
        public Session {
            Objects.requireNonNull(context, "conversation context");
            Objects.requireNonNull(initiatorId, "conversation initiator");
            Objects.requireNonNull(topic, "conversation topic");
            // The initiator must be one of the two participants, because turn parity decides each
            // speaker relative to it.
            if (context.participant(initiatorId) == null) {
                throw new IllegalArgumentException("initiator is not present");
            }
            turnIndex = Math.max(0, turnIndex);
            // Only six-turn and eight-turn scripts exist in actAt, so any other length is forced
            // onto one of them: 7 becomes 6 and 20 becomes 8.
            maxTurns = maxTurns >= 8 ? 8 : 6;
            // Kept within 0..3 because currentTurn uses it as the phrasing attempt and canSuspend
            // compares it with 2.
            failedDeliveries = Math.max(0, Math.min(3, failedDeliveries));
        }

        /**
         * True once every scripted turn has been delivered; most operations then return null or
         * hand the session back unchanged.
         */
        public boolean complete() {
            return turnIndex >= maxTurns;
        }
    }

    /**
     * One rendered line ready for delivery; delayTicks is the pause that advance adds after the
     * line is spoken.
     */
    public record Turn(UUID speakerId, UUID listenerId, Topic topic, Act act, String text, int delayTicks) {}

    /**
     * A proposed topic, the participant who would raise it, and a score used only for comparison
     * in better.
     */
    private record Candidate(Topic topic, Participant speaker, float score) {}

    /**
     * Returns null when the context is null, either participant is a child, or either name is
     * missing. Each participant proposes its best topic, and the higher score wins and makes its
     * proposer the initiator. The first turn is due at now.
     */
    public static Session start(Context context, long now) {
        if (context == null || context.first().child() || context.second().child()
                || context.first().name() == null || context.second().name() == null) return null;
        Candidate firstCandidate = candidate(context.first(), context);
        Candidate secondCandidate = candidate(context.second(), context);
        Candidate chosen = better(firstCandidate, secondCandidate);
        if (chosen == null) return null;

        // A pair counts as close when both dispositions are at least 0.30 and their interactions
        // total at least 12. For example, 7 and 5 meetings with dispositions 0.4 and 0.3 give
        // eight turns, while 0.29 on either side gives six.
        boolean close = context.first().disposition() >= 0.30F
                && context.second().disposition() >= 0.30F
                && context.first().interactionCount() + context.second().interactionCount() >= 12;
        return new Session(context, chosen.speaker().id(), chosen.topic(), 0, close ? 8 : 6, now, 0);
    }

    /**
     * Prefers the higher score. On a tie, the candidate whose speaker UUID sorts lower under
     * UUID.compareTo wins, so the result does not depend on which participant is passed first.
     * When both candidates have the same speaker and score, the first argument is kept.
     */
    private static Candidate better(Candidate first, Candidate second) {
        if (first == null) return second;
        if (second == null) return first;
        if (first.score() != second.score()) return first.score() > second.score() ? first : second;
        return first.speaker().id().compareTo(second.speaker().id()) <= 0 ? first : second;
    }

    /**
     * Walks every topic this participant qualifies for and keeps the best through better. Each
     * topic sits in its own band (100, 90, 80, 70, 60, 55, 50, 45/42/38, 10), adjusted by at most
     * one point. A qualifying higher band therefore always beats a lower one, and the fraction
     * only separates the two participants on the same topic.
     */
    private static Candidate candidate(Participant p, Context c) {
        Candidate best = null;

        // Danger is fear intensity, raised to the safety-need urgency when safety is the urgent
        // need. For example, fear at 0.3 with safety urgency 0.6 gives 0.6 and a score of 100.6.
        float danger = p.emotion() == Emotion.FEAR ? p.emotionIntensity() : 0.0F;
        if (p.urgentNeed() == NeedType.SAFETY) danger = Math.max(danger, p.needUrgency());
        // A betrayed participant raises SAFETY even with no danger and scores exactly 100;
        // otherwise danger must reach 0.45.
        if (danger >= 0.45F || p.betrayed()) best = new Candidate(Topic.SAFETY, p, 100.0F + danger);

        // Grief needs a remembered name, a disposition of at least 0.15 and sadness of at least
        // 0.35; sadness at 0.8 scores 90.8.
        if (p.deadName() != null && p.disposition() >= 0.15F && p.emotion() == Emotion.SADNESS
                && p.emotionIntensity() >= 0.35F) {
            best = better(best, new Candidate(Topic.GRIEF, p, 90.0F + p.emotionIntensity()));
        }
        // Only the gossip's own source can raise it, and only while it is at most 2,400 ticks old.
        // Fresher news scores higher, so age 1,200 gives 79.5 and age 2,400 gives 79.0.
        if (c.gossip() != null && c.gossip().sourceId().equals(p.id()) && c.gossip().ageTicks() <= 2_400L) {
            best = better(best, new Candidate(Topic.GOSSIP, p, 80.0F - c.gossip().ageTicks() / 2_400.0F));
        }
        // Safety is excluded here because it already feeds the danger score above. Any other need
        // at urgency 0.50 or more scores 70 plus the urgency.
        if (p.urgentNeed() != null && p.urgentNeed() != NeedType.SAFETY && p.needUrgency() >= 0.50F) {
            best = better(best, new Candidate(Topic.NEED, p, 70.0F + p.needUrgency()));
        }
        // Both participants qualify equally when homes are short, so conscientiousness decides who
        // brings the subject up.
        if (c.homesNeeded() > 0) {
            best = better(best, new Candidate(Topic.VILLAGE, p, 60.0F + p.conscientiousness()));
        }
        // Only the participant who holds the memory can raise it; Context has already required an
        // intensity of at least 0.50.
        if (c.sharedPast() != null && c.sharedPast().sourceId().equals(p.id())) {
            best = better(best, new Candidate(Topic.SHARED_PAST, p, 55.0F + c.sharedPast().intensity()));
        }
        // Recent work counts up to 2,400 ticks old and loses up to one point with age, so work 600
        // ticks old scores 49.75.
        if (p.recentActivity() != Activity.NONE && p.activityAgeTicks() <= 2_400L) {
            best = better(best, new Candidate(Topic.ACTIVITY, p, 50.0F - p.activityAgeTicks() / 2_400.0F));
        }
        // Weather is shared, so both participants get the same score and the UUID tie-break picks
        // the speaker. Thunder outranks rain, which outranks night.
        if (c.thundering() || c.raining() || c.night()) {
            best = better(best, new Candidate(Topic.WEATHER, p,
                    c.thundering() ? 45.0F : c.raining() ? 42.0F : 38.0F));
        }
        // CHECK_IN is added unconditionally, so every participant yields a candidate. Extraversion
        // only settles the contest when both sides fall back to it.
        return better(best, new Candidate(Topic.CHECK_IN, p, 10.0F + p.extraversion()));
    }

    /**
     * Renders with the failure count as the attempt, so each retry of the same turn picks the next
     * phrasing. After one failed delivery, the second option of each choice is used.
     */
    public static Turn currentTurn(Session session) {
        return currentTurn(session, session.failedDeliveries());
    }

    /**
     * Returns null for a null or finished session. Even turn indices belong to the initiator and
     * odd ones to the partner, so the initiator raises the topic and the partner answers it. The
     * attempt is floored at 0 before rendering.
     */
    public static Turn currentTurn(Session session, int attempt) {
        if (session == null || session.complete()) return null;
        boolean initiatorSpeaks = (session.turnIndex() & 1) == 0;
        UUID speakerId = initiatorSpeaks ? session.initiatorId()
                : session.context().other(session.initiatorId()).id();
        Participant speaker = session.context().participant(speakerId);
        Participant listener = session.context().other(speakerId);
        Act act = actAt(session.turnIndex(), session.maxTurns());
        String text = render(session, speaker, listener, act, Math.max(0, attempt));
        // The delay depends on the rendered text, so the same turn can carry a different delay on
        // a different attempt.
        int delay = delayTicks(speaker, text);
        return new Turn(speaker.id(), listener.id(), session.topic(), act, text, delay);
    }

    /**
     * Moves to the next turn after a delivery. The next turn falls due at spokenAtTick plus the
     * delivered turn's delay, and the failure count resets to 0. A null or finished session is
     * returned as is; otherwise deliveredTurn must be non-null.
     */
    public static Session advance(Session session, Turn deliveredTurn, long spokenAtTick) {
        if (session == null || session.complete()) return session;
        Objects.requireNonNull(deliveredTurn, "delivered turn");
        return new Session(
                session.context(),
                session.initiatorId(),
                session.topic(),
                session.turnIndex() + 1,
                session.maxTurns(),
                spokenAtTick + deliveredTurn.delayTicks(),
                0
        );
    }

    /**
     * Keeps the same turn but reschedules it 12 ticks from now and raises the failure count,
     * capped at 3. This also moves currentTurn on to another phrasing.
     */
    public static Session retry(Session session, long now) {
        if (session == null || session.complete()) return session;
        return new Session(session.context(), session.initiatorId(), session.topic(),
                session.turnIndex(), session.maxTurns(), now + 12L,
                Math.min(3, session.failedDeliveries() + 1));
    }

    /** Conversations may only pause after a progressed turn while retry attempts remain. */
    public static boolean canSuspend(Session session) {
        // The opening turn cannot be paused because turnIndex must exceed 0. Two or more failed
        // deliveries also block a pause, so a turn retried twice cannot be suspended.
        return session != null && !session.complete()
                && session.turnIndex() > 0 && session.failedDeliveries() < 2;
    }

    /** Resumes a suspendable session; the failure counter starts fresh. */
    public static Session resume(Session session, long now) {
        // Refuses anything canSuspend rejects; otherwise the same turn becomes due 20 ticks from
        // now.
        if (!canSuspend(session)) return null;
        return new Session(session.context(), session.initiatorId(), session.topic(),
                session.turnIndex(), session.maxTurns(), now + 20L, 0);
    }

    /**
     * Names the partner that selfId is bound to while the session is unfinished. Returns null for
     * a finished session or for an id outside the pair.
     */
    public static UUID committedPartner(Session session, UUID selfId) {
        if (session == null || session.complete() || selfId == null) return null;
        Participant other = session.context().other(selfId);
        return other == null ? null : other.id();
    }

    /**
     * Pause after a conversation, longer for quieter pairs: 900 ticks plus up to 500 more, scaled
     * by how far mean extraversion falls short of 1. Extraversions 0.2 and 0.6 average 0.4, giving
     * 900 + 300 = 1200, while two fully extraverted participants rest 900.
     */
    public static int restTicks(Session session) {
        Participant a = session.context().first();
        Participant b = session.context().second();
        float ext = (a.extraversion() + b.extraversion()) * 0.5F;
        return 900 + Math.round((1.0F - ext) * 500.0F);
    }

    /** Preconditions for keeping the social goal held for the same pair. */
    public static boolean shouldHoldSocialGoal(boolean speechEnabled, boolean adultPair,
                                               boolean audible, boolean otherIsSocializing,
                                               boolean pairResting, long now, long restUntil) {
        // A resting pair keeps the goal only once now has reached restUntil, and every other flag
        // must be true.
        return speechEnabled && adultPair && audible && otherIsSocializing
                && (!pairResting || now >= restUntil);
    }

    /** Gestures accompany opening, follow-up and pre-close turns when the hands are free. */
    public static boolean shouldGesture(Act act, boolean handsFree) {
        // Opening, follow-up and pre-close fall on even turns in both scripts, so only the
        // initiator ever gestures.
        return handsFree && (act == Act.OPEN || act == Act.FOLLOW_UP || act == Act.PRE_CLOSE);
    }

    /**
     * Maps a turn index to its act. The eight-turn script inserts FOLLOW_UP and ACKNOWLEDGE at
     * turns 4 and 5, and any index past the script falls to CLOSE.
     */
    private static Act actAt(int turn, int maxTurns) {
        if (maxTurns >= 8) {
            return switch (turn) {
                case 0 -> Act.OPEN;
                case 1 -> Act.OPEN_ACK;
                case 2 -> Act.TOPIC;
                case 3 -> Act.RESPONSE;
                case 4 -> Act.FOLLOW_UP;
                case 5 -> Act.ACKNOWLEDGE;
                case 6 -> Act.PRE_CLOSE;
                default -> Act.CLOSE;
            };
        }
        // Six-turn script: the initiator speaks OPEN, TOPIC and PRE_CLOSE, and the partner speaks
        // OPEN_ACK, RESPONSE and CLOSE.
        return switch (turn) {
            case 0 -> Act.OPEN;
            case 1 -> Act.OPEN_ACK;
            case 2 -> Act.TOPIC;
            case 3 -> Act.RESPONSE;
            case 4 -> Act.PRE_CLOSE;
            default -> Act.CLOSE;
        };
    }

    /**
     * Dispatches on the act. Speaker and listener are already swapped on the partner's odd turns,
     * so the answering helpers treat the speaker as the one replying.
     */
    private static String render(Session s, Participant speaker, Participant listener, Act act, int attempt) {
        return switch (act) {
            case OPEN -> opening(speaker, listener, attempt);
            case OPEN_ACK -> openingAck(speaker, attempt);
            case TOPIC -> topicLine(s, speaker, listener, attempt);
            case RESPONSE -> responseLine(s, speaker, listener, attempt);
            case FOLLOW_UP -> followUpLine(s, speaker, listener, attempt);
            case ACKNOWLEDGE -> acknowledgeLine(s, speaker, attempt);
            case PRE_CLOSE -> preCloseLine(s, speaker, attempt);
            case CLOSE -> closeLine(s, speaker, listener, attempt);
        };
    }

    /**
     * The initiator addresses the listener by name, with wording chosen by the initiator's style.
     */
    private static String opening(Participant speaker, Participant listener, int attempt) {
        String name = listener.name();
        return switch (style(speaker)) {
            case RESERVED -> choose(attempt, name + ". A word?", name + ". Got a moment?", "Could I have a minute, " + name + "?");
            case BLUNT -> choose(attempt, name + ". Listen.", name + ". A moment.", "I need a word, " + name + ".");
            case REFLECTIVE -> choose(attempt, name + ", have you got a moment?", "Could we talk a minute, " + name + "?", name + ", can I ask you something?");
            case WARM -> choose(attempt, name + ", got a minute?", "Hey, " + name + ". Can we talk?", "There you are, " + name + ". A minute?");
            case PLAIN -> choose(attempt, name + ", got a moment?", "Can we talk, " + name + "?", "Mind if I join you, " + name + "?");
        };
    }

    /**
     * The partner agrees to listen; only the partner's style matters here, never the topic.
     */
    private static String openingAck(Participant speaker, int attempt) {
        return switch (style(speaker)) {
            case RESERVED -> choose(attempt, "A minute.", "Alright.", "I'm listening.");
            case BLUNT -> choose(attempt, "Go on.", "What is it?", "Say it.");
            case REFLECTIVE -> choose(attempt, "Of course. What's on your mind?", "Go on. I'm listening.", "Tell me.");
            case WARM -> choose(attempt, "Of course. What's on your mind?", "Always. Tell me.", "Yeah. I'm here.");
            case PLAIN -> choose(attempt, "Sure. What's up?", "Of course. Go on.", "Alright. I'm listening.");
        };
    }

    /**
     * Voices the initiator's reason for talking, reading the same state that made candidate pick
     * the topic.
     */
    private static String topicLine(Session s, Participant speaker, Participant listener, int attempt) {
        Context c = s.context();
        return switch (s.topic()) {
            // The betrayal wording wins whenever the initiator is betrayed, even if the topic was
            // raised by fear.
            case SAFETY -> speaker.betrayed()
                    ? choose(attempt, "I trusted someone I shouldn't have.",
                    "I keep thinking about that betrayal.", "Trust doesn't come easily now.")
                    : choose(attempt, "I don't feel safe out there.",
                    "I've been on edge.", "I can't seem to settle.");
            // deadName is non-null here because GRIEF is only proposed by a participant who has
            // one.
            case GRIEF -> choose(attempt, "I've been thinking about " + speaker.deadName() + " again.",
                    "I miss " + speaker.deadName() + " today.",
                    speaker.deadName() + " has been on my mind.");
            // Context keeps the gossip fixed, so gossip chosen at start is still present at this
            // turn.
            case GOSSIP -> gossipLine(c.gossip(), attempt);
            case NEED -> needLine(speaker.urgentNeed(), attempt);
            // VILLAGE is only chosen when homesNeeded is above 0. This picks singular wording for
            // 1 and a count for 2 or more.
            case VILLAGE -> c.homesNeeded() == 1
                    ? choose(attempt, "We still need room for one more person.",
                    "Someone here still needs a home.", "We're still short one home.")
                    : choose(attempt, "We still need homes for " + c.homesNeeded() + " people.",
                    "There are still " + c.homesNeeded() + " people without homes.",
                    "We're short " + c.homesNeeded() + " homes.");
            case SHARED_PAST -> sharedPastTopic(c.sharedPast(), attempt);
            case ACTIVITY -> activityLine(speaker.recentActivity(), attempt);
            // Checks thunder, then rain, then falls back to night, matching the score order in
            // candidate.
            case WEATHER -> c.thundering()
                    ? choose(attempt, "That thunder is hard to ignore.",
                    "The thunder keeps rolling.", "That's a rough storm.")
                    : c.raining()
                    ? choose(attempt, "This rain is hard to ignore.",
                    "It's raining.", "The rain keeps falling.")
                    : choose(attempt, "It is late.",
                    "The village feels different after dark.", "It's quiet tonight.");
            // An initiator with a disposition of 0.30 or more asks in a more personal way.
            case CHECK_IN -> speaker.disposition() >= 0.30F
                    ? choose(attempt, "How have you been, really?", "You doing alright?", "Tell me how you've been.")
                    : choose(attempt, "How's your day been?", "You keeping well?", "How have things been?");
        };
    }

    /**
     * The lead switches between what the source saw and what was only heard. Some options append a
     * matching closing remark instead.
     */
    private static String gossipLine(Gossip g, int attempt) {
        String lead = g.firsthand() ? "I saw " : "I heard ";
        return switch (g.topic()) {
            case HARMED_VILLAGER -> choose(attempt,
                    lead + g.subjectName() + " hurt one of ours.",
                    lead + g.subjectName() + " harm a villager.",
                    g.subjectName() + " hurt someone here. " + (g.firsthand() ? "I saw it." : "That's what I heard."));
            case DANGEROUS -> choose(attempt,
                    lead + "that " + g.subjectName() + " is dangerous.",
                    "Be careful around " + g.subjectName() + ".",
                    g.subjectName() + " may be dangerous. " + (g.firsthand() ? "I saw enough." : "That's what I heard."));
            case DIED -> choose(attempt,
                    lead + "that " + g.subjectName() + " died.",
                    g.subjectName() + " died. " + (g.firsthand() ? "I saw it happen." : "I only just heard."),
                    "There's bad news about " + g.subjectName() + ". They died.");
            case GOOD_WORKER -> choose(attempt,
                    lead + "that " + g.subjectName() + " works hard.",
                    g.subjectName() + " has been doing good work.",
                    "People have noticed how hard " + g.subjectName() + " works.");
            case IS_KIND -> choose(attempt,
                    lead + "that " + g.subjectName() + " is kind.",
                    g.subjectName() + " showed someone real kindness.",
                    "I've heard good things about " + g.subjectName() + ".");
            case HELPED_VILLAGER -> choose(attempt,
                    lead + "that " + g.subjectName() + " helped one of us.",
                    g.subjectName() + " helped someone here.",
                    "Someone here got help from " + g.subjectName() + ".");
        };
    }

    /**
     * Spoken by the partner. NEED answers the listener's need, which is the initiator's, while
     * CHECK_IN reports the partner's own state.
     */
    private static String responseLine(Session s, Participant speaker, Participant listener, int attempt) {
        return switch (s.topic()) {
            case SAFETY -> choose(attempt,
                    "I hear you. That feeling is hard to shake.",
                    "I understand. Stay careful.",
                    "I know. Take it one step at a time.");
            // Grief replies vary with the responder's style, and REFLECTIVE, WARM and PLAIN share
            // the default wording.
            case GRIEF -> switch (style(speaker)) {
                case RESERVED -> choose(attempt, "I'm sorry. I'm here.", "I hear you.", "You don't have to say more.");
                case BLUNT -> choose(attempt, "That's hard. I'm here.", "I know it hurts.", "You shouldn't carry it alone.");
                default -> choose(attempt, "I'm sorry. You don't have to carry that alone.",
                        "I'm here. Take your time.", "I know. Some losses stay with you.");
            };
            case GOSSIP -> gossipResponse(s.context().gossip().topic(), attempt);
            case NEED -> needResponse(listener.urgentNeed(), attempt);
            case VILLAGE -> choose(attempt,
                    "I know. Another roof would help.",
                    "I've noticed. It's getting crowded.",
                    "You're right. We can feel the strain.");
            case SHARED_PAST -> sharedPastResponse(s.context().sharedPast(), attempt);
            // Compares the responder's recent work with the initiator's.
            case ACTIVITY -> activityResponse(speaker, listener, attempt);
            case WEATHER -> s.context().thundering()
                    ? choose(attempt, "I heard it. Hard to ignore a storm like that.",
                    "I know. The thunder keeps coming.",
                    "I heard that one too.")
                    : s.context().raining()
                    ? choose(attempt, "I know. It keeps coming down.",
                    "I noticed the rain too.",
                    "I noticed. Best watch your footing.")
                    : choose(attempt,
                    "It is quiet tonight.",
                    "I know. It is late.",
                    "It is. Time to slow down.");
            case CHECK_IN -> stateReply(speaker, attempt);
        };
    }

    /**
     * Used only in eight-turn conversations, spoken by the initiator at turn 4 to extend the
     * topic.
     */
    private static String followUpLine(Session s, Participant speaker, Participant listener, int attempt) {
        return switch (s.topic()) {
            case SAFETY -> choose(attempt,
                    "The feeling hasn't left me.",
                    "I haven't been able to settle.",
                    "I needed someone else to know.");
            case GRIEF -> choose(attempt,
                    "It catches me off guard sometimes.",
                    "It comes back when things get quiet.",
                    "I needed to say the name aloud.");
            case GOSSIP -> choose(attempt,
                    "I thought you should know.",
                    "It seemed worth telling you.",
                    "I didn't want that kept quiet.");
            case NEED -> choose(attempt,
                    "I didn't want to keep it to myself.",
                    "It has been wearing on me.",
                    "I needed to say it aloud.");
            case VILLAGE -> choose(attempt,
                    "You can feel it when night comes.",
                    "It is hardest on the ones with nowhere to settle.",
                    "The crowding is hard to miss.");
            case SHARED_PAST -> sharedPastFollowUp(s.context().sharedPast(), attempt);
            case ACTIVITY -> activityFollowUp(speaker.recentActivity(), attempt);
            case WEATHER -> s.context().thundering()
                    ? choose(attempt, "The storm is still here.", "I can still hear the thunder.", "Weather like this changes the pace of things.")
                    : s.context().raining()
                    ? choose(attempt, "The rain is still falling.", "Rain changes the pace of things.", "It is hard to ignore the rain.")
                    : choose(attempt, "It is quiet now.", "Night changes the pace of things.", "The dark is hard to miss.");
            // The listener here is the partner who described their state at turn 3, so the
            // follow-up reacts to that partner's emotion.
            case CHECK_IN -> checkInFollowUp(listener, attempt);
        };
    }

    /**
     * The partner's turn 5 in eight-turn conversations. Six topics have fixed wording, while
     * SAFETY, GRIEF and NEED fall through to style, where REFLECTIVE and PLAIN share the default.
     */
    private static String acknowledgeLine(Session s, Participant speaker, int attempt) {
        if (s.topic() == Topic.CHECK_IN) return choose(attempt, "Thanks for asking.", "I'm glad you asked.", "It helps to say it.");
        if (s.topic() == Topic.ACTIVITY) return choose(attempt, "I hear you.", "Sounds like it.", "That sounds like real work.");
        if (s.topic() == Topic.VILLAGE) return choose(attempt, "We'll need to make room.", "You're right to raise it.", "The strain is plain enough.");
        if (s.topic() == Topic.WEATHER) return choose(attempt, "Best keep an eye on it.", "Let's hope it passes.", "No sense taking chances.");
        if (s.topic() == Topic.GOSSIP) return choose(attempt, "Good. Now I know.", "I'll keep it in mind.", "That was worth telling me.");
        if (s.topic() == Topic.SHARED_PAST) return choose(attempt, "I remember.", "I understand.", "I haven't forgotten either.");
        return switch (style(speaker)) {
            case RESERVED -> choose(attempt, "I hear you.", "Alright.", "I understand.");
            case BLUNT -> choose(attempt, "Good. I know now.", "Understood.", "I won't forget it.");
            case WARM -> choose(attempt, "I'm glad you told me.", "I hear you. I'm here.", "Thank you for telling me.");
            default -> choose(attempt, "I hear you.", "I'm glad you said something.", "Thanks for telling me.");
        };
    }

    /**
     * The initiator's wind-down. Gossip tone depends on whether the news was negative, and SAFETY,
     * GRIEF and NEED share the default lines.
     */
    private static String preCloseLine(Session s, Participant speaker, int attempt) {
        return switch (s.topic()) {
            case GOSSIP -> negativeGossip(s.context().gossip().topic())
                    ? choose(attempt, "Just be careful.", "That's all I know.", "Keep your eyes open.")
                    : choose(attempt, "Thought you'd appreciate hearing it.", "Good news should travel too.", "That was all I wanted to say.");
            case VILLAGE -> choose(attempt, "We should keep it in mind.", "The others ought to know.", "It needed saying.");
            case SHARED_PAST -> choose(attempt, "I wanted to say it plainly.", "It mattered that we spoke of it.", "I needed you to know I remember.");
            case ACTIVITY -> choose(attempt, "I should get back to it.", "I'd better keep moving.", "A short rest, then.");
            // Rain or thunder selects the caution lines; a dry night selects the bedtime ones.
            case WEATHER -> s.context().raining() || s.context().thundering()
                    ? choose(attempt, "I'll keep an eye on it.", "Best stay careful in this weather.", "No sense ignoring it.")
                    : choose(attempt, "I should slow down for the night.", "It's getting late.", "Best not stay up too late.");
            case CHECK_IN -> choose(attempt, "I'm glad we talked.", "Good talking with you.", "Thanks for being honest with me.");
            default -> choose(attempt, "Thanks for hearing me.", "I'm glad I told you.", "That helped. Thank you.");
        };
    }

    /**
     * The partner's final line. Topic-specific endings come first, and CHECK_IN, SAFETY, GRIEF and
     * NEED fall to the style switch, where only WARM uses the listener's name.
     */
    private static String closeLine(Session s, Participant speaker, Participant listener, int attempt) {
        if (s.topic() == Topic.ACTIVITY) return choose(attempt, "See you around.", "Take it easy.", "Don't wear yourself out.");
        if (s.topic() == Topic.VILLAGE) return choose(attempt, "We'll manage.", "We'll talk again.", "Alright. It's worth remembering.");
        if (s.topic() == Topic.WEATHER) return s.context().thundering()
                ? choose(attempt, "Stay safe.", "Take care out there.", "Keep clear of the storm.")
                : s.context().raining()
                ? choose(attempt, "Stay dry.", "Watch your footing.", "Take care out there.")
                : choose(attempt, "Good night.", "Sleep well.", "See you in the morning.");
        if (s.topic() == Topic.GOSSIP) return negativeGossip(s.context().gossip().topic())
                ? choose(attempt, "Understood. Thanks.", "I hear you. Take care.", "Right. I'll remember that.")
                : choose(attempt, "Good to know. Thanks.", "I'm glad to hear it.", "That is good news.");
        if (s.topic() == Topic.SHARED_PAST) return choose(attempt, "Take care.", "I'm glad we spoke.", "We'll remember it.");
        return switch (style(speaker)) {
            case RESERVED -> choose(attempt, "Anytime. Take care.", "Of course. See you.", "Alright. Be well.");
            case BLUNT -> choose(attempt, "Anytime. Stay sharp.", "Good. See you around.", "Right. Take care.");
            case REFLECTIVE -> choose(attempt, "Anytime. Take care of yourself.", "I'm here when you need me.", "We'll talk again. Be well.");
            case WARM -> choose(attempt, "Anytime. Take care, " + listener.name() + ".", "Come find me again. See you.", "I'm here whenever you need me.");
            case PLAIN -> choose(attempt, "Anytime. Take care.", "Of course. See you soon.", "I'm around if you need me.");
        };
    }

    /**
     * Turns the memory's event kind into a first-person recollection from the initiator to the
     * listener. A null past or an unlisted kind gets neutral wording.
     */
    private static String sharedPastTopic(SharedPast past, int attempt) {
        if (past == null) {
            return choose(attempt, "Something from our past has been on my mind.",
                    "I've been thinking about what happened between us.",
                    "I remember what happened between us.");
        }
        return switch (past.eventKind()) {
            case HELPED_WHEN_STARVING, SAVED_WHEN_STARVING -> choose(attempt,
                    "I still remember when you brought me food. I was starving.",
                    "You fed me when I had nothing. I haven't forgotten.",
                    "I was in a bad way when you helped me find food.");
            case RESCUED_FROM_ATTACK -> choose(attempt,
                    "I still remember when you got that thing off me.",
                    "You stepped in when I was being hunted. I haven't forgotten.",
                    "I thought it had me until you came.");
            case RECEIVED_GIFT -> choose(attempt,
                    "I still remember the gift you gave me.",
                    "That gift you gave me stayed in my mind.",
                    "I haven't forgotten what you gave me.");
            case BETRAYED -> choose(attempt,
                    "I remember when you turned on me. I trusted you.",
                    "I haven't forgotten that betrayal.",
                    "What happened between us still matters to me.");
            case ATTACKED -> choose(attempt,
                    "I remember when you hurt me.",
                    "I haven't forgotten the day you attacked me.",
                    "What you did to me stayed with me.");
            case ROMANTIC_REJECTION -> choose(attempt,
                    "I remember when you turned me away.",
                    "I haven't forgotten what happened between us.",
                    "That rejection stayed with me.");
            default -> choose(attempt,
                    "Something from our past has been on my mind.",
                    "I've been thinking about what happened between us.",
                    "I remember what happened between us.");
        };
    }

    /**
     * The partner acknowledges their own part in the same event, matching sharedPastTopic kind for
     * kind.
     */
    private static String sharedPastResponse(SharedPast past, int attempt) {
        if (past == null) return choose(attempt, "I remember too.", "I know.", "I haven't forgotten.");
        return switch (past.eventKind()) {
            case HELPED_WHEN_STARVING, SAVED_WHEN_STARVING -> choose(attempt,
                    "I remember. You needed the food.",
                    "I remember. I'm glad you made it.",
                    "I know. You were starving.");
            case RESCUED_FROM_ATTACK -> choose(attempt,
                    "I remember. It was on you.",
                    "I remember. I'm glad I reached you.",
                    "I know. That was close.");
            case RECEIVED_GIFT -> choose(attempt,
                    "I remember giving it to you.",
                    "I remember. I'm glad it mattered.",
                    "I haven't forgotten either.");
            case BETRAYED -> choose(attempt,
                    "I remember what happened.",
                    "I know. I haven't forgotten it.",
                    "I remember. I hear you.");
            case ATTACKED -> choose(attempt,
                    "I remember. I hurt you.",
                    "I know what I did.",
                    "I remember it too.");
            case ROMANTIC_REJECTION -> choose(attempt,
                    "I remember. I turned you away.",
                    "I know. I remember it too.",
                    "I haven't forgotten that day.");
            default -> choose(attempt, "I remember too.", "I know.", "I haven't forgotten.");
        };
    }

    /**
     * Groups event kinds by tone: help and gifts, betrayal, and harm or rejection each share one
     * set of lines.
     */
    private static String sharedPastFollowUp(SharedPast past, int attempt) {
        if (past == null) return choose(attempt, "It stayed with me.", "It still matters to me.", "I needed to say it.");
        return switch (past.eventKind()) {
            case HELPED_WHEN_STARVING, SAVED_WHEN_STARVING, RESCUED_FROM_ATTACK, RECEIVED_GIFT -> choose(attempt,
                    "That kindness stayed with me.",
                    "It changed how I saw you.",
                    "It still means something to me.");
            case BETRAYED -> choose(attempt,
                    "It changed how I trust you.",
                    "Trust has not felt the same since.",
                    "I still carry it with me.");
            case ATTACKED, ROMANTIC_REJECTION -> choose(attempt,
                    "It stayed with me.",
                    "I still carry that memory.",
                    "I needed you to know I remember.");
            default -> choose(attempt, "It stayed with me.", "It still matters to me.", "I needed to say it.");
        };
    }

    /**
     * Shared by the NEED topic and by stateReply. A null need gets a vague line of unease.
     */
    private static String needLine(NeedType need, int attempt) {
        if (need == null) return choose(attempt, "I feel off.", "Something is weighing on me.", "I don't feel like myself.");
        return switch (need) {
            case HUNGER -> choose(attempt, "I'm hungry.", "I'm getting hungry.", "I could use a proper meal.");
            case REST -> choose(attempt, "I'm worn out.", "I haven't had enough rest.", "I'm more tired than I thought.");
            case SAFETY -> choose(attempt, "I don't feel safe out there.", "I've been on edge.", "Something has me worried.");
            case SOCIAL -> choose(attempt, "I feel alone.", "I could use more company.", "I don't want to be by myself.");
            case PURPOSE -> choose(attempt, "I need work that matters.", "I want to feel useful.", "I'm missing a sense of purpose.");
            case COMFORT -> choose(attempt, "I can't get comfortable.", "Nothing feels settled right now.", "I've been restless.");
            case CURIOSITY -> choose(attempt, "I need something new to think about.", "I want to see something new.", "I can't quiet the questions in my head.");
        };
    }

    /**
     * Reply to the initiator's need; a null need gets generic sympathy.
     */
    private static String needResponse(NeedType need, int attempt) {
        if (need == null) return choose(attempt, "I hear you.", "That sounds difficult.", "I'm glad you said something.");
        return switch (need) {
            case HUNGER -> choose(attempt, "I hear you. Don't ignore the hunger.", "I hear you. You need a meal.", "Then eating comes first.");
            case REST -> choose(attempt, "You sound exhausted. Take it easy.", "I hear you. You need rest.", "That kind of tiredness catches up with you.");
            case SAFETY -> choose(attempt, "I understand. Keep someone close.", "I know. Keep your eyes open.", "I hear you. Be careful out there.");
            case SOCIAL -> choose(attempt, "I'm here now. You can sit with me.", "I'm glad you told me.", "You don't have to be alone right now.");
            case PURPOSE -> choose(attempt, "I understand. Being useful matters.", "That sounds difficult.", "It is hard to feel without purpose.");
            case COMFORT -> choose(attempt, "I hear you. Restlessness wears you down.", "That sounds tiring.", "Maybe a quiet minute will help.");
            case CURIOSITY -> choose(attempt, "I understand. Questions don't stay quiet.", "What have you been wondering about?", "That sounds like you need a change of view.");
        };
    }

    /**
     * The initiator describes recent work. NONE still has wording, although candidate only
     * proposes ACTIVITY for other values.
     */
    private static String activityLine(Activity activity, int attempt) {
        return switch (activity) {
            case NONE -> choose(attempt,
                    "Nothing much before this.",
                    "No particular task before this.",
                    "I had a quiet spell before this.");
            case FARMING -> choose(attempt,
                    "I was in the fields before this.",
                    "I was farming a little while ago.",
                    "The fields had me busy before this.");
            case MINING -> choose(attempt,
                    "I was down in the mine before this.",
                    "I was mining a little while ago.",
                    "The stone had me busy before this.");
            case WOODCUTTING -> choose(attempt,
                    "I was cutting wood before this.",
                    "I was at the trees a little while ago.",
                    "Woodcutting had me busy before this.");
            case BUILDING -> choose(attempt,
                    "I was building before this.",
                    "I was on the building work a little while ago.",
                    "I came from the building work.");
            case CRAFTING -> choose(attempt,
                    "I was at the workbench before this.",
                    "I was crafting a little while ago.",
                    "The workbench had me busy before this.");
            case GUARDING -> choose(attempt,
                    "I was keeping watch before this.",
                    "I was on guard a little while ago.",
                    "I came from watching the village edge.");
        };
    }

    /**
     * The responder's answer. It gives a generic reply when the responder did nothing recently or
     * the work is older than 2,400 ticks, and says "same" when both did the same work. Otherwise
     * it names its own work through activityFragment.
     */
    private static String activityResponse(Participant speaker, Participant listener, int attempt) {
        if (speaker.recentActivity() == Activity.NONE || speaker.activityAgeTicks() > 2_400L) {
            return choose(attempt, "I hear you.", "That sounds like work.", "I wasn't doing the same just before this.");
        }
        if (speaker.recentActivity() == listener.recentActivity()) {
            return choose(attempt,
                    "I was at it too, a little while ago.",
                    "Same here. I was doing that before this.",
                    "I know. I was doing the same work.");
        }
        return choose(attempt,
                "I was " + activityFragment(speaker.recentActivity()) + " a little while ago.",
                "Before this, I was " + activityFragment(speaker.recentActivity()) + ".",
                "I was " + activityFragment(speaker.recentActivity()) + " before we spoke.");
    }

    /**
     * Used at the initiator's follow-up turn, keyed by the initiator's own recent activity.
     */
    private static String activityFollowUp(Activity activity, int attempt) {
        return switch (activity) {
            case NONE -> choose(attempt, "Nothing much to report.", "It was a quiet spell.", "I wasn't on a task just before this.");
            case FARMING -> choose(attempt, "Field work asks for patience.", "I was working the rows.", "I was tending the fields.");
            case MINING -> choose(attempt, "Stone makes you work for it.", "I was down among the stone.", "I was working in the mine.");
            case WOODCUTTING -> choose(attempt, "Woodcutting takes focus.", "I was working at the trees.", "I was cutting timber.");
            case BUILDING -> choose(attempt, "One block at a time.", "I was working on the build.", "I was placing blocks.");
            case CRAFTING -> choose(attempt, "Careful work takes focus.", "I was at the bench.", "I was crafting.");
            case GUARDING -> choose(attempt, "I was keeping watch.", "A watch asks for patience.", "I was on guard.");
        };
    }

    private static String activityFragment(Activity activity) {
        return switch (activity) {
            case NONE -> "keeping busy";
            case FARMING -> "working the fields";
            case MINING -> "down in the mine";
            case WOODCUTTING -> "cutting wood";
            case BUILDING -> "building";
            case CRAFTING -> "at the workbench";
            case GUARDING -> "keeping watch";
        };
    }

    /**
     * Harm and danger get wary replies, death gets sympathy, and the three positive topics get
     * approval.
     */
    private static String gossipResponse(KnowledgeSystem.Topic topic, int attempt) {
        return switch (topic) {
            case HARMED_VILLAGER, DANGEROUS -> choose(attempt, "That's worth remembering.", "I'll keep that in mind.", "I'm glad you warned me.");
            case DIED -> choose(attempt, "That's hard news.", "I'm sorry to hear that.", "I didn't know. That's awful.");
            case GOOD_WORKER, IS_KIND, HELPED_VILLAGER -> choose(attempt, "That's good to hear.", "Good. People should know that.", "I'm glad you told me.");
        };
    }

    /**
     * Harm, danger and death count as negative; this choice steers the tone of the pre-close and
     * close lines.
     */
    private static boolean negativeGossip(KnowledgeSystem.Topic topic) {
        return topic == KnowledgeSystem.Topic.HARMED_VILLAGER
                || topic == KnowledgeSystem.Topic.DANGEROUS
                || topic == KnowledgeSystem.Topic.DIED;
    }

    /**
     * Reports the responder's state in priority order: an emotion at intensity 0.45 or more, then
     * a need at urgency 0.45 or more through needLine, then a style-based default. For example,
     * sadness at 0.5 gives a low-mood reply even when hunger is at 0.9.
     */
    private static String stateReply(Participant p, int attempt) {
        if (p.emotion() != null && p.emotionIntensity() >= 0.45F) {
            return switch (p.emotion()) {
                case JOY, TRUST -> choose(attempt, "Honestly, I feel good.", "I'm in good spirits, actually.", "I feel steady right now.");
                case SADNESS -> choose(attempt, "Honestly, I'm having a hard time.", "I'm feeling low.", "Not great. There's a lot on my mind.");
                case FEAR, ANTICIPATION -> choose(attempt, "I feel on edge.", "Restless. I can't quite settle.", "A little worried, if I'm honest.");
                case ANGER, DISGUST -> choose(attempt, "I'm wound tight right now.", "Not well. Something's been getting to me.", "My patience is thin at the moment.");
                case SURPRISE -> choose(attempt, "A little shaken, honestly.", "Something caught me off guard.", "I'm still taking it in.");
            };
        }
        if (p.urgentNeed() != null && p.needUrgency() >= 0.45F) return needLine(p.urgentNeed(), attempt);
        return switch (style(p)) {
            case RESERVED -> choose(attempt, "Getting by.", "Well enough.", "Quiet. That's alright.");
            case BLUNT -> choose(attempt, "Fine. Busy.", "Getting on with it.", "Can't complain.");
            case REFLECTIVE -> choose(attempt, "A little thoughtful, but alright.", "There's a lot on my mind.", "Steady enough. Just thinking.");
            case WARM -> choose(attempt, "I'm alright. Better now we're talking.", "Good, mostly. Thanks for asking.", "I'm doing alright.");
            case PLAIN -> choose(attempt, "I'm alright.", "Well enough. You know how it is.", "Can't complain.");
        };
    }

    /**
     * Sadness, fear, anger and disgust draw sympathy; any other emotion, or none, draws a glad
     * acknowledgment.
     */
    private static String checkInFollowUp(Participant listener, int attempt) {
        if (listener.emotion() == Emotion.SADNESS || listener.emotion() == Emotion.FEAR
                || listener.emotion() == Emotion.ANGER || listener.emotion() == Emotion.DISGUST) {
            return choose(attempt, "I'm sorry. I'm glad you told me.", "That sounds heavy. I'm here.", "You don't have to hide that from me.");
        }
        return choose(attempt, "I'm glad to hear it.", "Good. I wanted to make sure.", "I'm glad you told me.");
    }

    /**
     * The first matching check wins, so low extraversion makes anyone RESERVED before
     * agreeableness is considered. Extraversion 0.5, agreeableness 0.25 and openness 0.9 give
     * BLUNT. With agreeableness 0.7 they give REFLECTIVE instead, since openness is tested before
     * WARM.
     */
    private static Style style(Participant p) {
        if (p.extraversion() < 0.32F) return Style.RESERVED;
        if (p.agreeableness() < 0.30F) return Style.BLUNT;
        if (p.openness() > 0.72F) return Style.REFLECTIVE;
        if (p.agreeableness() > 0.68F) return Style.WARM;
        return Style.PLAIN;
    }

    /**
     * Base pause by style plus one tick per ten characters, up to ten extra. A 35-character line
     * from a PLAIN speaker gets 50 + 3 = 53 ticks, and a 140-character RESERVED line gets 58 + 10
     * = 68.
     */
    private static int delayTicks(Participant speaker, String text) {
        int base = switch (style(speaker)) {
            case RESERVED -> 58;
            case BLUNT -> 44;
            case REFLECTIVE -> 54;
            case WARM -> 48;
            case PLAIN -> 50;
        };
        return Math.min(70, base + Math.min(10, text.length() / 10));
    }

    /**
     * Picks an option by attempt modulo the count, and floorMod keeps negative attempts in range.
     * With three options, attempt 4 gives the second option and attempt -1 gives the third.
     */
    private static String choose(int attempt, String... options) {
        return options[Math.floorMod(attempt, options.length)];
    }

    /**
     * NaN and infinities become 0 rather than a bound, so an infinite trait reads as absent, not
     * maximal.
     */
    private static float clamp01(float value) {
        if (!Float.isFinite(value)) return 0.0F;
        return Math.max(0.0F, Math.min(1.0F, value));
    }

    /**
     * Copies at most 24 characters, skipping control characters and the section sign, then trims.
     * A name that ends up empty is returned as null.
     */
    private static String safeName(String raw) {
        if (raw == null) return null;
        StringBuilder clean = new StringBuilder(24);
        for (int i = 0; i < raw.length() && clean.length() < 24; i++) {
            char c = raw.charAt(i);
            if (!Character.isISOControl(c) && c != '§' && c != '\n' && c != '\r') clean.append(c);
        }
        // Trimming happens after the cut, so a 24-character prefix ending in a space comes out as
        // 23 characters.
        String out = clean.toString().trim();
        return out.isEmpty() ? null : out;
    }
}
