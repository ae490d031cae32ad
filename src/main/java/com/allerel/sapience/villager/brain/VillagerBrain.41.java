package com.allerel.sapience.villager.brain;
import com.allerel.sapience.config.DevelopmentSettings;
import com.allerel.sapience.config.SapienceConfig;
import com.allerel.sapience.villager.combat.CombatSystem;
import com.allerel.sapience.villager.communication.DramaDirector;
import com.allerel.sapience.villager.communication.PresentationBudget;
import com.allerel.sapience.villager.communication.VillagerSpeech;
import com.allerel.sapience.villager.emotion.Emotion;
import com.allerel.sapience.villager.emotion.EmotionState;
import com.allerel.sapience.villager.goals.Goal;
import com.allerel.sapience.villager.inventory.VillagerInventory;
import com.allerel.sapience.villager.memory.MemoryBank;
import com.allerel.sapience.villager.needs.NeedSystem;
import com.allerel.sapience.villager.needs.NeedType;
import com.allerel.sapience.villager.personality.Personality;
import com.allerel.sapience.villager.personality.Trait;
import com.allerel.sapience.villager.psychology.PsychologySystem;
import com.allerel.sapience.villager.social.Relationship;
import com.allerel.sapience.villager.social.SocialNetwork;
import java.util.List;
import java.util.UUID;

public class VillagerBrain {

    final net.minecraft.class_1646 villager;
    final Personality personality;
    final EmotionState emotionState;
    final MemoryBank memoryBank;
    final NeedSystem needSystem;
    final SocialNetwork socialNetwork;
    final VillagerInventory inventory;
    final CombatSystem combatSystem;
    final PsychologySystem psychologySystem;
    final VillagerSpeech speech;
    Goal currentGoal;

    /** A villager hears at most one real apology per cooldown span;
     *  remorse does not become a generic reusable beg.     */
    private long lastApologyTick = -100000;

    // --- Following: a deliberate, on-their-terms accompaniment. -------------
    /** Null when following no one. */
    private UUID followingPlayer = null;

    private long followMissingGraceUntil = Long.MIN_VALUE;
    private long followStartTick = 0;
    private long lastFollowRemarkTick = -100000;
    /** Last gift this villager made to the player they were following; rate-
     *  limited so it does not become an item fountain. */
    private long lastGiftToPlayerTick = -100000;

    /**
     * The player offered the villager an apology. The villager decides
     * whether to take it. That depends on agreeableness, how deep the
     * grudge runs, and, for grave grievances, whether enough time has passed
     * or the player has since made amends.
     * Acceptance releases the grudge and restores trust; a refusal angers
     * the villager and leaves the grudge standing.
     *
     * autonomy is preserved : the villager chooses, the action never forces.
     */
    public void onPlayerApology(net.minecraft.class_1657 player) {
        long reactionStarted = villager.method_37908().method_8510();
        // Null is rejected before the danger check reads the player.
        if (player == null || yieldPlayerInteractionToDanger(player, reactionStarted, "APOLOGY")) return;
        UUID id = player.method_5667();
        // Guard : only villagers with real negative feeling can be apologized
        // to ; otherwise this degenerates into a repeat of ordinary interaction.
        Relationship rel = socialNetwork.getOrCreate(id);
        float grudge = psychologySystem.getGrudge(id);
        // This is the same 0.12 threshold as in onSneakInteract. If they matched no longer, a
        // sneak tap routed here as an apology would fall straight back to ordinary interaction.
        boolean hasGrievance = grudge > 0.12f || rel.wasBetrayed();
        if (!hasGrievance) {
            // Nothing to heal ; a sneak tap is ordinary friendly contact.
            onPlayerInteract(player);
            recordReactionLatency("APOLOGY", player, reactionStarted, "greeting");
            return;
        }
        // Cooldown : one real apology per ≈ 1 minute.
        long now = villager.method_37908().method_8510();
        if (now - lastApologyTick < 1200) {
            sendActionBar(player, "§7" + selfName() + " isn't ready to hear it yet.");
            recordReactionLatency("APOLOGY", player, reactionStarted, "actionbar");
            return;
        }
        // The stamp is taken before the decision, so a refused apology uses up the cooldown just
        // as an accepted one does. The grievance guard above runs first, so a friendly tap never
        // touches it.
        lastApologyTick = now;
        if (interactionMayOwnMovement(now)) villager.method_5942().method_6340();
        lookAtSustained(player, 40);

        float agree = personality.getAgreeableness();
        long latestHarm = memoryBank.latestFirsthandHarmTick(id);
        boolean repairEvidence = memoryBank.hasRepairEvidenceAfter(id, latestHarm);
        boolean seriousReady = seriousApologyEligible(grudge, latestHarm, now, repairEvidence);
        // Both gates must pass. seriousReady is kept separately so the refusal message can tell a
        // plain no from "not yet".
        boolean accepts = apologyAccepted(agree, grudge) && seriousReady;
        if (accepts) {
            // Reconciliation : grudges release, trust returns, feeling softens.
            psychologySystem.catharticRelease(id);
            // A highly agreeable villager lets go more fully.
            if (agree > 0.6f) psychologySystem.catharticRelease(id);
            rel.onApologyAccepted(0.10f);
            // Acceptance moves the villager toward trust rather than joy.
            emotionState.trigger(
                    Emotion.TRUST, 0.15f);
            if (SapienceConfig.get().enableSpeech) {
                speech.say(villager,
                        speech.generateApologyResponse(personality,
                                player.method_5477().getString(), true, grudge),
                        emotionState);
            }
            if (villager.method_37908() instanceof net.minecraft.class_3218 sw) {
                PresentationBudget.emitParticle(sw, villager.method_24515(),
                        net.minecraft.class_2398.field_11201,
                        PresentationBudget.Priority.SOCIAL,
                        villager.method_23317(), villager.method_23318() + 2.2, villager.method_23321(),
                        4, 0.3, 0.2, 0.3, 0);
            }
            sendActionBar(player, "§a" + selfName() + " accepts your apology.");
        } else {
            // Refusal : anger rises, and the grudge stands.
            emotionState.trigger(Emotion.ANGER, 0.10f);
            shakeHeadNo(true);
            if (SapienceConfig.get().enableSpeech) {
                speech.say(villager,
                        speech.generateApologyResponse(personality,
                                player.method_5477().getString(), false, grudge),
                        emotionState);
            }
            // When seriousReady is true, the refusal came from the villager's own weighing. When
            // it is false, the time-or-repair gate blocked it.
            sendActionBar(player, "§c" + selfName() + (seriousReady
                    ? " refuses your apology."
                    : " isn't ready for words alone. Give it time or show that you've changed."));
        }
        // Diagnostic-only visible account of what the villager weighed.
        if (DevelopmentSettings.interactionAnalysis()
                && player instanceof net.minecraft.class_3222 sp) {
            sp.method_7353(net.minecraft.class_2561.method_43470(
                    apologyBreakdownLine(agree, grudge, accepts)), false);
        }
        recordReactionLatency("APOLOGY", player, reactionStarted,
                "gesture+speech+actionbar");
    }

    /** Test hook: ends combat and flight and resets the apology cooldown so
     *  an interaction self-test starts from a calm state. */
    public void debugResolveDangerForInteractionSelfTest() {
        long now = villager.method_37908().method_8510();
        if (combatSystem.isInCombat()) combatSystem.exitCombat();
        // Only a flee goal is dropped; any other goal stays.
        if (currentGoal != null && currentGoal.getType() == Goal.Type.FLEE_DANGER) {
            currentGoal = null;
        }
        clearResolvedFleeState(now);
        // This is the same value the field starts with, so the next apology skips the cooldown.
        lastApologyTick = -100000L;
    }

    public static boolean heldFoodInterestEligible(float hungerSatisfaction,
                                            boolean canSeePlayer,
                                            boolean danger,
                                            double distance,
                                            boolean relevantFood) {
        // Interest needs hunger in [0, 0.45), visible food within 6 blocks, and no danger.
        return relevantFood
                && canSeePlayer
                && !danger
                && distance <= 6.0D
                && hungerSatisfaction >= 0.0f
                && hungerSatisfaction < 0.45f;
    }

    public static boolean personalFavorEligible(float hungerSatisfaction,
                                         float disposition,
                                         long now,
                                         long lastRequest) {
        // now >= lastRequest rejects a request stamped in the future. 24_000 ticks is one in-game
        // day. Negative satisfaction never qualifies.
        return hungerSatisfaction >= 0.0f
                && hungerSatisfaction < 0.25f
                && disposition >= 0.30f
                && now >= lastRequest
                && now - lastRequest >= 24_000L;
    }

    public static String tradeRefusalReason(float disposition,
                                     boolean danger,
                                     boolean urgentNeed,
                                     boolean protectedInventory) {
        // Reasons are checked in order; the first that holds is the one reported.
        if (danger) return "danger comes first";
        if (disposition < -0.10f) return "they do not trust you enough";
        if (urgentNeed) return "their own household needs the supplies";
        if (protectedInventory) return "their personal pack is not shop stock";
        return "they have nothing they can fairly offer";
    }

    /** A grave grudge is settled by words only once two in-game days have
     *  passed since the harm, or once the player has shown repair since. */
    static boolean seriousApologyEligible(float grudge, long latestHarmTick, long now,
                                          boolean hasRepairEvidence) {
        if (grudge < 0.65f) return true;        // minor and moderate hurt use the normal social path
        if (hasRepairEvidence) return true;       // lived proof after the harm, not a new spoken claim
        // Long.MIN_VALUE means no recorded harm, and words alone then never suffice. The explicit
        // check also keeps now - MIN_VALUE from overflowing into a large negative. now >=
        // latestHarmTick rejects a harm stamped in the future. Example: harm at 10_000 and now
        // 58_000 gives exactly 48_000, which passes.
        return latestHarmTick != Long.MIN_VALUE && now >= latestHarmTick && now - latestHarmTick >= 48_000L;
    }

    // ===================================================================
    //  I. SOCIAL INTERACTION
    // ===================================================================

    private void shakeHeadNo(boolean withSound) {
        villager.method_20507(40);   // head-shake animation
        if (withSound) villager.method_37908().method_43128(null,
                villager.method_23317(), villager.method_23318(), villager.method_23321(),
                net.minecraft.class_3417.field_15008, net.minecraft.class_3419.field_15254, 0.7f, 1);
    }

    private void sendActionBar(net.minecraft.class_1657 player, String msg) {
        if (villager.method_37908() instanceof net.minecraft.class_3218 sw) {
            for (var p : sw.method_18456()) {
                // Players are matched by UUID in this world. A player who is elsewhere receives
                // nothing.
                if (p.method_5667().equals(player.method_5667())) {
                    p.method_7353(net.minecraft.class_2561.method_43470(msg), true);
                }
            }
        }
    }

    // ===================================================================
    //  FOLLOWING — accompany a player who has earned their trust.
    //  A villager follows by choice, never compulsion ; it can always end the
    //  walk on their own terms (dark, distance from home, having had enough).
    // ===================================================================

    public boolean isFollowing() { return followingPlayer != null; }

    /** A player sneak-interacts: this toggles following, or becomes an
     *  apology when the villager holds a grievance. */
    public void onSneakInteract(net.minecraft.class_1657 player) {
        long reactionStarted = villager.method_37908().method_8510();
        if (player == null) return;
        UUID id = player.method_5667();
        // Already following this exact player → toggle off (sneak again to dismiss).
        if (isFollowing() && id.equals(followingPlayer)) {
            stopFollowing(player, "you parted ways");
            recordReactionLatency("FOLLOW", player, reactionStarted, "speech+actionbar");
            return;
        }
        if (yieldPlayerInteractionToDanger(player, reactionStarted, "CONTEXT")) return;

        // A grudge or betrayal turns this into an apology.
        Relationship rel = socialNetwork.getOrCreate(id);
        float disp = rel.getOverallDisposition();
        float grudge = psychologySystem.getGrudge(id);
        if (grudge > 0.12f || rel.wasBetrayed()) {
            onPlayerApology(player); // sneak-interaction doubles as an apology
            return;
        }
        // Only one companion at a time. A different player is refused while the walk lasts.
        if (isFollowing()) {
            lookAtSustained(player, 30);
            shakeHeadNo(true);
            sendActionBar(player, "§7" + selfName() + " is already accompanying someone else.");
            recordReactionLatency("FOLLOW", player, reactionStarted, "gesture+actionbar");
            return;
        }

        if (!isFollowing() && SapienceConfig.get().enableFollowing
                && eligibleToFollow(disp, grudge)) {
            // They agree — but only if it isn't too dark, threatening or tiring.
            String no = reasonToDecline();
            if (no == null) {
                startFollowing(player);
            } else {
                if (interactionMayOwnMovement(reactionStarted)) villager.method_5942().method_6340();
                lookAtSustained(player, 30);
                shakeHeadNo(true);
                if (SapienceConfig.get().enableSpeech) speech.say(villager, no, emotionState);
                sendActionBar(player, "§7" + selfName() + " won't come along right now.");
            }
            recordReactionLatency("FOLLOW", player, reactionStarted,
                    "gesture+speech+actionbar");
        } else {
            // Ordinary conversation.
            onPlayerInteract(player);
            // The hint appears only when following is enabled and disposition is 0.55 or lower,
            // whatever blocked eligibility.
            if (SapienceConfig.get().enableFollowing && disp <= 0.55f) {
                sendActionBar(player, "§7" + selfName()
                        + " doesn't trust you enough to come along. §8"
                        + "(earn it with gifts, kindness, time)");
            }
            recordReactionLatency("FOLLOW", player, reactionStarted, "speech-or-actionbar");
        }
    }

    /** Why this villager can't tag along right now, or null if they can. */
    private String reasonToDecline() {
        long tod = villager.method_37908().method_8532() % 24000;
        // The dark window runs from 12201 to 22999 of the 24000-tick day. The same test is
        // repeated in maybeEndFollowingOnOwnTerms and executeFollowPlayer, and they must agree.
        boolean dark = tod > 12200 && tod < 23000;
        // The checks run in order, so at night a timid villager gives the darkness reason even
        // when threats are present.
        if (dark && personality.getBravery() < 0.55f) return "Not tonight. It's too dark. Ask me in the morning.";
        if (!combatSystem.detectThreats().isEmpty() && personality.getBravery() < 0.50f)
            return "Not now. Something's wrong here.";
        if (needSystem.getSatisfaction(NeedType.REST) < 0.30f) return "I'm worn out. Another time.";
        return null;
    }

    private void startFollowing(net.minecraft.class_1657 p) {
        followingPlayer = p.method_5667();
        // Patience and remarks are counted from the world tick at the start.
        followStartTick = villager.method_37908().method_8510();
        lastFollowRemarkTick = followStartTick;
        // This drops any grace left from an earlier pairing.
        followMissingGraceUntil = Long.MIN_VALUE;
        if (interactionMayOwnMovement(followStartTick)) {
            villager.method_5942().method_6340();
        }
        emotionState.trigger(Emotion.JOY, 0.15f);
        String yes = speech.generateFollowAcceptance(personality, p.method_5477().getString());
        if (SapienceConfig.get().enableSpeech) speech.say(villager, yes, emotionState);
        sendActionBar(p, "§a"
                + selfName() + " agrees to come along for a while. §7(sneak + empty hand to part ways)");
    }

    /** Test hook: starts following through the normal trust-gated path and
     *  reports whether the villager now follows this player. */
    public boolean debugStartFollowingForSelfTest(net.minecraft.class_1657 player) {
        if (player == null || isFollowing() || !SapienceConfig.get().enableFollowing) return false;
        Relationship relationship = socialNetwork.getOrCreate(player.method_5667());
        if (!eligibleToFollow(relationship.getOverallDisposition(),
                psychologySystem.getGrudge(player.method_5667()))) return false;
        startFollowing(player);
        return isFollowing() && player.method_5667().equals(followingPlayer);
    }

    private void stopFollowing(net.minecraft.class_1657 p, String reason) {
        // This is captured before clearing, so speech, gift and message happen only when a walk
        // actually ended. Passing a null player (the GONE case) skips them all.
        boolean was = followingPlayer != null;
        followingPlayer = null;
        followMissingGraceUntil = Long.MIN_VALUE;
        if (interactionMayOwnMovement(villager.method_37908().method_8510())) villager.method_5942().method_6340();
        // This clears the follow goal so the brain does not keep executing it after the walk ends.
        if (currentGoal != null && currentGoal.getType() == Goal.Type.FOLLOW_PLAYER) currentGoal = null;
        if (p != null && was) {
            if (SapienceConfig.get().enableSpeech) {
                speech.say(villager, speech.generateParting(personality, p.method_5477().getString()),
                        emotionState);
            }
            // Parting gift, rate-limited inside offerPartingGift().
            offerPartingGift(p);
            sendActionBar(p, "§7" + selfName() + " parts ways. §8(" + reason + ")");
        }
    }

    enum FollowExit { NONE, GONE, LOST, NIGHTFALL, TOO_FAR_FROM_HOME, HAD_THEIR_FILL }

    /** Pure exit policy, checked in order: the companion is gone, lost in the
     *  distance, nightfall for a timid and not very loyal villager, too far
     *  from home, and finally patience run out. */
    static FollowExit decideFollowExit(boolean playerValid,
                                       double playerDistance,
                                       boolean dark,
                                       float bravery,
                                       float loyalty,
                                       boolean hasHome,
                                       double homeDistanceSq,
                                       double maximumHomeDistance,
                                       long elapsed,
                                       long patience) {
        // GONE is checked first, so distance is never judged for an invalid player; the caller
        // passes infinity then anyway.
        if (!playerValid) return FollowExit.GONE;
        if (playerDistance > 40.0D) return FollowExit.LOST;
        if (dark && bravery < 0.55f && loyalty < 0.70f) return FollowExit.NIGHTFALL;
        // Squared distances avoid a square root. Example: a limit of 100 compares against 10_000.
        if (hasHome && homeDistanceSq > maximumHomeDistance * maximumHomeDistance) {
            return FollowExit.TOO_FAR_FROM_HOME;
        }
        if (elapsed > patience) return FollowExit.HAD_THEIR_FILL;
        return FollowExit.NONE;
    }

    /** Defensive persistence: corrupt/future ticks cannot create immortal
     *  accompaniment or hours of fabricated elapsed following. */
    static long restorePastTick(boolean sourceHadTick, long storedTick,
                                long fallbackNow, long currentTime) {
        // A stored tick later than the current time is clamped to now. Example: stored 90_000 with
        // current 50_000 restores 50_000, so elapsed starts at zero instead of going negative.
        // Without a stored tick the fallback is used.
        return sourceHadTick ? Math.min(storedTick, currentTime) : fallbackNow;
    }

    static boolean shouldAwaitCompanionLoad(boolean playerLoaded, long now, long graceUntil) {
        return !playerLoaded && now < graceUntil;
    }

    /** Owns the complete departure decision. While the companion is missing
     *  within the grace period, the villager keeps waiting instead of leaving. */
    private boolean maybeEndFollowingOnOwnTerms() {
        if (followingPlayer == null) return false;
        net.minecraft.class_1657 p = villager.method_37908().method_18470(followingPlayer);
        long now = villager.method_37908().method_8510();
        // With the grace deadline at Long.MIN_VALUE, which is its value after start and after any
        // sighting, this never waits. An unloaded companion then ends the walk at once as GONE.
        // Only a deadline set elsewhere buys waiting time.
        if (shouldAwaitCompanionLoad(p != null, now, followMissingGraceUntil)) return false;
        // Once the companion is seen again, the old deadline is dropped, so a later absence is not
        // covered by a stale grace.
        if (p != null) followMissingGraceUntil = Long.MIN_VALUE;
        boolean valid = p != null && p.method_5805() && !p.method_7325()
                && p.method_37908() == villager.method_37908();
        long tod = villager.method_37908().method_8532() % 24000;
        boolean dark = tod > 12200 && tod < 23000;
        net.minecraft.class_2338 home = memoryBank.recallLocation("home");
        float bravery = personality.getBravery();
        float loyalty = psychologySystem.getLoyalty(followingPlayer);
        // Example: bravery 0.5 and sociability 0.5 give 60 + 40 + 20 = 120.
        double comfort = 60 + bravery * 80 + personality.getSociability() * 40;
        // Example: sociability 0.5 and loyalty 0.5 give 1800 + 2400 + 1800 = 6000 ticks of
        // patience.
        long patience = 1800
                + (long) (personality.getSociability() * 4800)
                + (long) (loyalty * 3600);
        FollowExit exit = decideFollowExit(valid,
                valid ? villager.method_5739(p) : Double.POSITIVE_INFINITY, dark, bravery,
                loyalty, home != null,
                home != null ? home.method_10262(villager.method_24515()) : 0.0D, comfort,
                now - followStartTick, patience);
        switch (exit) {
            case NONE:
                return false;
            case GONE:
                stopFollowing(null, "companion unavailable");
                break;
            case LOST:
                stopFollowing(p, "lost you in the distance");
                break;
            case NIGHTFALL:
                sayFollow("It's getting dark. I should head home.");
                stopFollowing(p, "nightfall");
                break;
            case TOO_FAR_FROM_HOME:
                sayFollow("I've wandered far enough from home. Take care.");
                stopFollowing(p, "too far from home");
                break;
            case HAD_THEIR_FILL:
                sayFollow("I've enjoyed this, but I've my own day to get back to.");
                stopFollowing(p, "had their fill");
                break;
        }
        // Every exit other than NONE has already called stopFollowing.
        return true;
    }

    /** FOLLOW the followed player at a companionable distance, with commentary. */
    private float executeFollowPlayer() {
        if (maybeEndFollowingOnOwnTerms()) return 0.3f;
        net.minecraft.class_1657 p =
                followingPlayer != null ? villager.method_37908().method_18470(followingPlayer) : null;
        if (p == null) return 0.3f;   // still waiting through the reconnect grace
        long now = villager.method_37908().method_8510();
        double dist = villager.method_5739(p);

        // Darkness colours the occasional commentary.
        long tod = villager.method_37908().method_8532() % 24000;
        boolean dark = tod > 12200 && tod < 23000;
        // Walk beside them, not on top.
        if (dist > 3.2) {
            // Example: 8 blocks away gives 1.05. A sprinting player more than 5 away adds 0.2,
            // capped at 1.6.
            double speed = dist > 12 ? 1.45 : dist > 6 ? 1.05 : 0.75;
            if (p.method_5624() && dist > 5) speed = Math.min(1.6, speed + 0.2);
            // The target point moves with the player. It is re-sent at most every fifth tick
            // unless the first check holds.
            if (villager.method_5942().method_6357() || now % 5 == 0) {
                net.minecraft.class_243 beside = besidePoint(p);
                villager.method_5942().method_6337(beside.field_1352, beside.field_1351, beside.field_1350, speed);
            }
        } else {
            villager.method_5942().method_6340();
            villager.method_5988().method_6226(p, 30f, 30f);
        }
        if (now - lastFollowRemarkTick > 500 && SapienceConfig.get().enableSpeech) {
            lastFollowRemarkTick = now;
            boolean wet = villager.method_37908().method_8419()
                    && villager.method_37908().method_8311(villager.method_24515());
            speech.say(villager, followRemark(dark, wet, now), emotionState);
        }
        needSystem.satisfy(NeedType.SOCIAL, 0.004f);   // companionship eases loneliness
        return 0.0f;
    }

    /** A point a couple of blocks beside the companion. The side is stable
     *  for the pairing, so the villager does not path back and forth. */
    private net.minecraft.class_243 besidePoint(net.minecraft.class_1657 p) {
        double yaw = Math.toRadians(p.method_36454());
        double sx = -Math.cos(yaw), sz = -Math.sin(yaw);   // the player's right side
        // The sign depends only on the villager's UUID, so this villager takes the same side of
        // every player.
        double sign = ((villager.method_5667().hashCode() & 1) == 0) ? 1.0 : -1.0;
        return p.method_19538().method_1031(sx * 2.3 * sign, 0, sz * 2.3 * sign);
    }

    private void sayFollow(String line) {
        if (SapienceConfig.get().enableSpeech) speech.say(villager, line, emotionState);
    }

    /** Context-sensitive commentary lines for the accompaniment. */
    private String followRemark(boolean dark, boolean wet, long now) {
        String[] lines = dark
                ? new String[]{"We shouldn't stay out too long.", "It's getting dark."}
                : wet ? new String[]{"This rain is hard to ignore.", "Mind your footing in the rain."}
                : new String[]{"Where are we headed?", "Good to stretch my legs.", "Lead on, then.",
                        "It's good to get out."};
        // Rotate through the set so it isn't the same line each time.
        return lines[Math.floorMod(villager.method_5667().hashCode() + (int) (now / 500), lines.length)];
    }

    /** Hand the departing companion spare food or, failing that, spare
     *  building blocks, always keeping a reserve of each for the villager. */
    private void offerPartingGift(net.minecraft.class_1657 p) {
        long now = villager.method_37908().method_8510();
        // The initial -100000 lets the first gift through.
        if (now - lastGiftToPlayerTick < 6000) return;   // at most once per 5 min
        if (!(villager.method_37908() instanceof net.minecraft.class_3218 sw)) return;

        net.minecraft.class_1799 give = net.minecraft.class_1799.field_8037;
        // Six meals stay in reserve. Example: 9 food gives min(4, 3) = 3. More than 6 is needed,
        // so at least one is given.
        if (inventory.countFood() > 6) {
            net.minecraft.class_1799 food = inventory.getMealFood();
            if (!food.method_7960()) give = inventory.removeItem(food.method_7909(),
                    Math.min(4, inventory.countFood() - 6));
        }
        // Blocks are offered only when no food was given and more than 48 are held. Eight go,
        // leaving at least 41.
        if (give.method_7960() && inventory.countBuildingBlocks() > 48) {
            net.minecraft.class_1799 block = inventory.getAnyBuildingBlock();
            if (!block.method_7960()) give = inventory.removeItem(block.method_7909(), 8);
        }
        if (give.method_7960()) return;

        // The cooldown starts only when something was actually dropped, so an empty-handed parting
        // can retry later.
        lastGiftToPlayerTick = now;
        villager.method_6104(net.minecraft.class_1268.field_5808);
        net.minecraft.class_1542 drop = new net.minecraft.class_1542(sw,
                villager.method_23317(), villager.method_23318() + 0.5,
                villager.method_23321(), give);
        drop.method_6982(10);
        sw.method_8649(drop);
        if (SapienceConfig.get().enableSpeech) speech.say(villager, "Here. Something for the road.", emotionState);
        sendActionBar(p, "§a"
                + selfName() + " leaves you " + give.method_7947() + "× "
                + give.method_7964().getString() + ".");
    }

    /** A plain-language read of how this villager feels about ONE player. */
    private String dispositionWord(Relationship rel, UUID playerId) {
        float grudge = psychologySystem.getGrudge(playerId);
        // Grudge tiers come before the null check, so a grudge shows even without a relationship.
        if (grudge > 0.60f) return "§4out for revenge";
        if (grudge > 0.25f) return "§cholds a grudge";
        if (rel == null) return "§7indifferent";
        if (rel.wasBetrayed()) return "§cwary (you broke their trust)";
        float disp = rel.getOverallDisposition();
        if (disp > 0.6f) return "§adevoted";
        if (disp > 0.3f) return "§afriendly";
        if (disp > 0.1f) return "§ewarming up";
        // The familiarity test sits after the positive tiers, so a barely known villager who
        // already likes the player still reads as warming up.
        if (rel.getFamiliarity() < 0.1f) return "§7a stranger";
        if (disp > -0.1f) return "§7neutral";
        if (disp > -0.35f) return "§6wary";
        return "§chostile";
    }

    /** Submit a notable event to the DramaDirector and show a sparse
     *  particle marker above it. */
    private void broadcastDrama(String message, double x, double y, double z,
                                net.minecraft.class_2394 marker) {
        if (villager.method_37908() instanceof net.minecraft.class_3218 sw) {
            DramaDirector.submit(sw, message, x, y, z, 34.0D);
            PresentationBudget.emitParticle(sw, net.minecraft.class_2338.method_49637(x, y, z), marker,
                    PresentationBudget.Priority.DRAMA, x, y + 2.3, z, 8, 0.1, 0.7, 0.1, 0.025);
        }
    }

    /**
     * Voice a quick in-world line contextual to what the villager is doing
     * or noticing, if speech is enabled in the config.
     */
    public void voiceReaction(String line) {
        if (!SapienceConfig.get().enableSpeech) return;
        speech.say(villager, line, emotionState);
    }

    /** Same as {@link #voiceReaction(String)}, but the line is passed on as
     *  an important one. */
    public void voiceImportantReaction(String line) {
        if (!SapienceConfig.get().enableSpeech) return;
        speech.say(villager, line, emotionState, true);
    }

    /** Detect a change to the villager's dominant personality trait and
     *  announce it. */
    private boolean traitShiftInit = false;
    private Trait lastDominantTrait;
    private void checkTraitShift() {
        List<Trait> traits =
                Trait.of(personality);
        Trait cur = traits.isEmpty() ? null : traits.get(0);
        // The first call only records a baseline, so the starting trait is never announced.
        if (!traitShiftInit) { lastDominantTrait = cur; traitShiftInit = true; return; }
        // This compares references; a null trait (empty list) counts as a value and can be
        // announced as a shift.
        if (cur == lastDominantTrait) return;
        Trait old = lastDominantTrait;
        lastDominantTrait = cur;
        announceTraitShift(old, cur);
    }

}
