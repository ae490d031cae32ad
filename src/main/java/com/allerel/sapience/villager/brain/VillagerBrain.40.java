package com.allerel.sapience.villager.brain;
import com.allerel.sapience.villager.diagnostics.Diagnostics;
import com.allerel.sapience.villager.emotion.Emotion;
import com.allerel.sapience.villager.emotion.EmotionState;
import com.allerel.sapience.villager.memory.Memory;
import com.allerel.sapience.villager.memory.MemoryType;
import com.allerel.sapience.villager.social.Relationship;
import com.allerel.sapience.villager.village.Chronicle;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class VillagerBrain {

    final net.minecraft.class_1646 villager;
    final com.allerel.sapience.villager.personality.Personality personality;
    final EmotionState emotionState;
    final com.allerel.sapience.villager.memory.MemoryBank memoryBank;
    final com.allerel.sapience.villager.needs.NeedSystem needSystem;
    final com.allerel.sapience.villager.social.SocialNetwork socialNetwork;
    private final com.allerel.sapience.villager.social.SocialContactLedger contactLedger;
    private final com.allerel.sapience.villager.skills.SkillSystem skillSystem;
    final com.allerel.sapience.villager.combat.CombatSystem combatSystem;
    private final com.allerel.sapience.villager.family.FamilySystem familySystem;
    final com.allerel.sapience.villager.communication.VillagerSpeech speech;

    private com.allerel.sapience.villager.brain.ThreatApproachLearning.State threatApproachState =
        com.allerel.sapience.villager.brain.ThreatApproachLearning.State.empty();
    private final LinkedHashMap<UUID, long[]> interactWindow = new LinkedHashMap<>();
    // Teaching hints fire at most once per player per session.

    private static final java.util.Set<UUID> FIRST_CONTACT_HINTED =
        java.util.concurrent.ConcurrentHashMap.newKeySet();
    private static final java.util.Set<UUID> GIFT_HINTED =
        java.util.concurrent.ConcurrentHashMap.newKeySet();
    private static final java.util.Set<UUID> HIT_HINTED =
        java.util.concurrent.ConcurrentHashMap.newKeySet();
    private final Map<UUID, Integer> playerStrikes = new HashMap<>();
    // The first hostile hit starts a short grace window; once it expires,
    // ordinary consequences take over.
    private final Map<UUID, Long> tutorialFirstHarmTick = new HashMap<>();
    private static final int MAX_TUTORIAL_ATTACKERS = 16;
    private static final long TUTORIAL_GRACE_TICKS = 12000L;
    /**
     * Keeps strikes and firstHarm aligned and makes room for one new attacker, so that after the
     * call strikes holds fewer than maximum entries. A maximum of zero or less empties both maps.
     */
    static void makeRoomForTutorialAttacker(Map<UUID, Integer> strikes,
                                            Map<UUID, Long> firstHarm,
                                            UUID incoming,
                                            int maximum) {
        if (strikes == null || firstHarm == null) return;
        // Drops first-harm ticks whose attacker no longer has a strike entry, so that orphans
        // cannot build up or sway the eviction order below.
        firstHarm.keySet().removeIf(k -> !strikes.containsKey(k));
        int cap = Math.max(0, maximum);
        if (cap == 0) {
            strikes.clear();
            firstHarm.clear();
            return;
        }
        // A null or already tracked attacker needs no free slot, so nothing is evicted.
        if (incoming == null || strikes.containsKey(incoming)) return;
        // Uses >= so that one slot is free afterwards: with a cap of 16 and 16 tracked attackers,
        // one is evicted. A null or negative strike count ranks as 0, and a missing first-harm
        // tick ranks as Long.MIN_VALUE, the oldest.
        while (strikes.size() >= cap) {
            // Evict the attacker with the fewest strikes; ties go to the
            // oldest first harm, then to the UUID.
            UUID evicted = strikes.entrySet().stream()
                .min(Comparator
                    .comparingInt((Map.Entry<UUID, Integer> e) -> Math.max(0,
                        e.getValue() == null ? 0 : e.getValue()))
                    .thenComparingLong(e -> firstHarm.getOrDefault(e.getKey(),
                        Long.MIN_VALUE))
                    .thenComparing(Map.Entry::getKey))
                .map(Map.Entry::getKey)
                .orElse(null);
            // Stops the loop if no entry can be chosen.
            if (evicted == null) break;
            strikes.remove(evicted);
            firstHarm.remove(evicted);
        }
    }

    private void recordEnvironmentalHazardLearning(String sourceName, float amount, long now) {
        com.allerel.sapience.villager.memory.HazardMemoryPolicy.Cause cause =
            com.allerel.sapience.villager.memory.HazardMemoryPolicy.classify(sourceName);
        // Damage from an unclassified source, or below 1, leaves no memory for anyone, witnesses
        // included.
        if (cause == null || amount < 1.0F) return;
        net.minecraft.class_2338 impact = villager.method_24515().method_10062();
        String dimension = villager.method_37908().method_27983().method_29177().toString();
        // Intensity is 0.65 plus amount over the value of method_6063 (floored at 4), capped at
        // 0.95. An amount of 4 with a divisor of 20 gives 0.85. An amount of 10 gives 1.15, which
        // is capped to 0.95.
        float intensity = Math.min(0.95F, 0.65F + amount / Math.max(4.0F, villager.method_6063()));
        // Only a living villager records surviving, but nearby witnesses are still processed.
        if (villager.method_5805()) {
            memoryBank.rememberEnvironmentalHazard(
                com.allerel.sapience.villager.memory.Memory.EventKind.SURVIVED_HAZARD,
                cause, dimension, impact, null, now, intensity);
        }
        for (net.minecraft.class_1646 witness :
             com.allerel.sapience.villager.spatial.SharedNeighborIndex.getInstance().nearby(villager, 12.0)) {
            VillagerBrain w = SmartVillagerManager.getInstance().getBrain(witness);
            // Only brains in the ACTIVE tier take in what they witness.
            if (w == null || w.getSimulationTier() != SimulationBand.Tier.ACTIVE) continue;
            boolean canSee = witness.method_6057(villager);
            if (!com.allerel.sapience.villager.memory.HazardMemoryPolicy.mayWitness(
                    amount, true, canSee, witness.method_5858(villager))) {
                continue;
            }
            if (w.memoryBank.rememberEnvironmentalHazard(
                    com.allerel.sapience.villager.memory.Memory.EventKind.WITNESSED_HAZARD,
                    cause, dimension, impact, villager.method_5667(), now, intensity)) {
                // The witness turns to look only when the memory was actually stored.
                witness.method_5988().method_6226(villager, 45F, 45F);
            }
        }
    }

    /**
     * A danger location is stored only on the hit that newly learns an approach direction. Later
     * hits from the same side update the learning state but store nothing more.
     */
    private void noteHostileApproach(net.minecraft.class_1309 attacker, long now) {
        net.minecraft.class_2338 centre = com.allerel.sapience.villager.village.VillageManager.getInstance()
            .getVillageCenter(villager.method_5667());
        int octant = com.allerel.sapience.villager.brain.ThreatApproachLearning.octant(
            centre, attacker == null ? null : attacker.method_24515());
        var previous = threatApproachState;
        threatApproachState = com.allerel.sapience.villager.brain.ThreatApproachLearning
            .observe(previous, octant, now);
        if (!com.allerel.sapience.villager.brain.ThreatApproachLearning
                .newlyLearned(previous, threatApproachState)) return;
        memoryBank.rememberLocation(
            "danger_approach",
            attacker.method_24515(), villager.method_37908(), "firsthand-repeated", 0.9F);
        Diagnostics.get().event("THREAT_APPROACH_LEARNED", villager,
            "octant=" + threatApproachState.octant()
            + " after=" + threatApproachState.observations() + " firsthand hits");
    }

    /**
     * Whether a first-time attacker should still receive the short, soft
     * onboarding response.  Grace starts only after an actual strike, expires
     * automatically, and covers at most the first three strikes inside its
     * window.
     */
    public static boolean tutorialGraceApplies(boolean enabled, int strikes,
                                               long firstHarmTick, long now) {
        // Grace covers strikes 1 to 3 and a first-harm tick that is set (non-negative), not in the
        // future, and at most TUTORIAL_GRACE_TICKS old. With first harm at tick 1000, grace still
        // applies at 13000 and ends at 13001.
        return enabled && strikes > 0 && strikes <= 3
            && firstHarmTick >= 0L && now >= firstHarmTick
            && now - firstHarmTick <= TUTORIAL_GRACE_TICKS;
    }

    /**
     * Damage rallies run at most every forty ticks; critically low health (a
     * quarter or less) has its own cadence of the same length.  Invalid health
     * values never rally.
     */
    public static boolean shouldRunDamageRally(long now, long lastOrdinaryRally,
                                               long lastCriticalRally,
                                               float health, float maxHealth) {
        // Rejects NaN, infinite, non-positive health, and health above its maximum.
        if (!Float.isFinite(health) || !Float.isFinite(maxHealth)
                || health <= 0F || maxHealth <= 0F || health > maxHealth) {
            return false;
        }
        // The ordinary cadence is checked first. The critical path keeps its own timestamp, so at
        // low health a rally can still run when only the critical window has passed.
        if (rallyCadenceElapsed(now, lastOrdinaryRally)) return true;
        return criticalDamageRallyHealth(health, maxHealth)
            && rallyCadenceElapsed(now, lastCriticalRally);
    }

    /**
     * Critical means a quarter of the maximum or less: with a maximum of 20, health 5 or below
     * qualifies.
     */
    private static boolean criticalDamageRallyHealth(float health, float maxHealth) {
        return Float.isFinite(health) && Float.isFinite(maxHealth)
            && health > 0F && maxHealth > 0F
            && health <= maxHealth * 0.25F;
    }

    private static boolean rallyCadenceElapsed(long now, long previous) {
        // Long.MIN_VALUE means no rally has run yet. It must be tested before the subtraction,
        // because now - Long.MIN_VALUE overflows. A clock that went backwards (now < previous)
        // also counts as elapsed, so the cadence cannot stall.
        return previous == Long.MIN_VALUE || now < previous || now - previous >= 40L;
    }

    /**
     * The start values lie far in the past, so the first cooldown check (for example the 600-tick
     * held-food gate) passes at once.
     */
    private long lastApologyTick = -100000L;
    private long lastHeldFoodInterestTick = -100000L;
    private long lastFavorRequestTick = -100000L;
    /**
     * Long.MIN_VALUE is the "never rallied" sentinel that rallyCadenceElapsed checks for.
     */
    private long lastRallyTick = Long.MIN_VALUE;
    private long lastCriticalRallyTick = Long.MIN_VALUE;

    // ===== Player-responsive social layer =========================================
    // The player this villager is currently following, if any.
    private UUID followingPlayer = null;

    /** Why following a player ended. */
    enum FollowExit { NONE, GONE, LOST, NIGHTFALL, TOO_FAR_FROM_HOME, HAD_THEIR_FILL }

    private long followMissingGraceUntil = Long.MIN_VALUE;
    private long followStartTick = 0L;
    private long lastFollowRemarkTick = -100000L;

    // ===== Gifts, on-sight greetings, career offers ==========================
    private long lastGiftToPlayerTick = -100000L;
    private final LinkedHashMap<UUID, Long> onSightGreetAt = new LinkedHashMap<>();
    private static final long ON_SIGHT_GREET_COOLDOWN = 6000L;

    /** Recent gifts, per player. */
    private final LinkedHashMap<UUID, java.util.ArrayDeque<long[]>> recentGifts =
        new LinkedHashMap<>();
    private static final int GIFT_MEMORY = 8;
    private static final long GIFT_FADE_TICKS = 24_000L; // one in-game day
    private static final long RECOGNITION_GAP_TICKS = 24_000L;

    /** Pending career offer: the role, who offered it and when. */
    private com.allerel.sapience.villager.village.VillageManager.VillageRole careerOfferRole;
    private UUID careerOfferFrom;
    private long careerOfferTick = Long.MIN_VALUE;

    /**
     * The hint sets are static and shared by every brain, so this clears hints for all players at
     * once.
     */
    public static void resetSession() {
        FIRST_CONTACT_HINTED.clear();
        GIFT_HINTED.clear();
        HIT_HINTED.clear();
    }

    /** Forgets the session hints already given to one player. */
    public static void forgetPlayerSession(UUID playerId) {
        if (playerId == null) return;
        FIRST_CONTACT_HINTED.remove(playerId);
        GIFT_HINTED.remove(playerId);
        HIT_HINTED.remove(playerId);
    }

    /**
     * Relies on the map's insertion order: removes entries from the oldest end until at most
     * maximum remain. A negative maximum empties the map.
     */
    static <V> void trimOldestUuidEntries(LinkedHashMap<UUID, V> map, int maximum) {
        int cap = Math.max(0, maximum);
        while (map.size() > cap) {
            var it = map.keySet().iterator();
            if (!it.hasNext()) return;
            it.next();
            it.remove();
        }
    }

    /** A witness withdraws from an attack when it cannot defend itself or lacks bravery. */
    public static boolean shouldWithdrawFromWitnessedAttack(boolean unableToDefend, float bravery) {
        return unableToDefend || bravery < 0.5F;
    }

    /** Immediate danger takes precedence over player interaction. */
    public static boolean immediateDangerOwnsPlayerInteraction(
        boolean inCombat, boolean escapeCommitted, boolean activeFleeResolution) {
        return inCombat || escapeCommitted || activeFleeResolution;
    }

    private boolean immediateDangerOwnsPlayerInteraction(long now) {
        return immediateDangerOwnsPlayerInteraction(
            combatSystem.isInCombat(),
            hasEscapeCommitment(now),
            activeFleeOwnsPhysicalResolution());
    }

    /**
     * Movement is given to the interaction only when neither immediate danger nor non-acute
     * recovery owns it.
     */
    private boolean interactionMayOwnMovement(long now) {
        return !immediateDangerOwnsPlayerInteraction(now) && !nonAcuteRecoveryOwnsMovement();
    }

    private boolean yieldPlayerInteractionToDanger(
        net.minecraft.class_1657 player, long startedAt, String verb) {
        // When danger wins, the player gets an action-bar notice and the latency is still
        // recorded, so that every interaction gets a recorded reaction.
        if (!immediateDangerOwnsPlayerInteraction(villager.method_37908().method_8510())) return false;
        sendActionBar(player, "§c" + selfName() + " is dealing with immediate danger.");
        recordReactionLatency(verb, player, startedAt, "urgent-actionbar");
        return true;
    }

    public void onPlayerInteract(net.minecraft.class_1657 player) {
        long reactionStarted = villager.method_37908().method_8510();
        if (player == null) return;

        if (yieldPlayerInteractionToDanger(player, reactionStarted, "GREET")) return;

        long pnow = villager.method_37908().method_8510();
        // Windows older than 200 ticks are dropped, so pestering counts only clicks that come
        // close together.
        interactWindow.values().removeIf(w -> pnow - w[0] > 200);
        // Removing and reinserting the entry moves this player to the newest end, so the trim
        // below drops the least recent player.
        long[] pw = interactWindow.remove(player.method_5667());
        if (pw == null) pw = new long[]{pnow, 0};
        interactWindow.put(player.method_5667(), pw);
        trimOldestUuidEntries(interactWindow, 32);
        if (pnow - pw[0] > 200) { pw[0] = pnow; pw[1] = 0; }
        pw[1]++;
        // A second click within 200 ticks of the window start counts as pestering and skips the
        // greeting. Clicks at ticks 1000 and 1150 give a count of 2. A click at 1250 falls outside
        // the window and starts a new one at count 1.
        if (pw[1] >= 2) { onPlayerPester(player, pw[1]); recordReactionLatency("GREET", player, reactionStarted, "speech-or-hud"); return; }
        Relationship rel = socialNetwork.getOrCreate(player.method_5667());
        // Worked out before noteContact updates the last-interaction tick. Otherwise the gap would
        // read as zero and recognition could never fire. It requires an earlier interaction, a gap
        // above one in-game day and familiarity above 0.2.
        boolean remembered = rel.getInteractionCount() > 0
            && rel.getLastInteraction() > 0L
            && pnow - rel.getLastInteraction()
            > RECOGNITION_GAP_TICKS
            && rel.getFamiliarity() > 0.2F;
        // Record the greeting as a neutral contact.
        rel.onNeutralInteraction();
        rel.noteContact(pnow);
        contactLedger.note(player.method_5667(),
            com.allerel.sapience.villager.social.SocialContactLedger.Kind.PLAYER_INTERACTION,
            pnow,
            com.allerel.sapience.villager.social.SocialContactLedger.Kind.PLAYER_INTERACTION
                .defaultQuality(),
            villager.method_24515(),
            villager.method_37908().method_27983().method_29177().toString());
        needSystem.satisfy(com.allerel.sapience.villager.needs.NeedType.SOCIAL, 0.10F);
        skillSystem.practice(com.allerel.sapience.villager.skills.SkillType.SOCIAL);
        // Stop walking to face the player, unless danger or recovery owns movement.
        if (interactionMayOwnMovement(pnow)) {
            villager.method_5942().method_6340();
        }
        lookAtSustained(player, 70);
        // A hungry villager that can see held food glances at it, and when
        // willing asks for it outright.
        net.minecraft.class_1799 offered = player.method_6047();
        boolean relevantHeldFood = offered.method_57826(net.minecraft.class_9334.field_50075);
        boolean safeHeldFoodInterest = heldFoodInterestEligible(
            needSystem.getSatisfaction(
                com.allerel.sapience.villager.needs.NeedType.HUNGER),
            villager.method_6057(player),
            combatSystem.isInCombat() || hasEscapeCommitment(pnow),
            villager.method_5739(player),
            relevantHeldFood);
        String heldFoodReadout = null;
        // The held-food glance repeats at most every 600 ticks per villager, whichever player
        // holds the food.
        if (safeHeldFoodInterest && pnow - lastHeldFoodInterestTick >= 600) {
            lastHeldFoodInterestTick = pnow;
            villager.method_5988().method_6230(player.method_23317(),
                player.method_23318() + 0.8, player.method_23321(), 30F, 30F);
            heldFoodReadout = "§7" + selfName() + " glances at the "
                + offered.method_7964().getString() + ".";
            Relationship existing = socialNetwork.get(player.method_5667());
            float disposition = existing != null ? existing.getOverallDisposition() : 0f;
            boolean willing = personalFavorEligible(
                needSystem.getSatisfaction(
                    com.allerel.sapience.villager.needs.NeedType.HUNGER),
                disposition, pnow, lastFavorRequestTick);
            // A willing request replaces the glance line and starts the favor-request cooldown.
            if (willing) {
                lastFavorRequestTick = pnow;
                heldFoodReadout = "§e" + selfName() + " could use that "
                    + offered.method_7964().getString()
                    + ". Sneak-right-click to offer it.";
            }
        }
        // Recognition after a long absence, otherwise an ordinary greeting.
        boolean atNight = !villager.method_37908().method_8530();
        Emotion greetingMood = emotionState.getDominantEmotion();
        float greetingIntensity = greetingMood != null
            ? emotionState.getIntensity(greetingMood) : 0F;
        String greeting = remembered
            ? speech.generateRecognition(rel, personality, player.method_5477().getString(), atNight)
            : speech.generateGreeting(rel, personality, player.method_5477().getString(), atNight,
                greetingMood, greetingIntensity);

        if (villager.method_37908() instanceof net.minecraft.class_3218 serverWorld) {
            // Children use their own greeting; adults speak the generated one.
            if (villager.method_6109()) {
                speech.sayChildGreeting(villager, player.method_5477().getString(),
                    rel.getFamiliarity() >= 0.1f, emotionState, atNight);
            } else {
                speech.sayGreeting(villager, greeting, emotionState);
            }

            // Title, mood and disposition toward the player.
            var socialClass = com.allerel.sapience.villager.society.SocietySystem.getInstance()
                .getSocialClass(villager.method_5667());
            String title = socialClass.title;
            if (socialClass == com.allerel.sapience.villager.society.SocietySystem.SocialClass.LEADER) {
                title = "§6" + title; // the leader's title in gold
            }
            String emo = emotionState.getDominantEmotion() != null
                ? emotionState.getDominantEmotion().adjective() : "calm";
            String info = String.format("§7[%s] §8feeling %s §7· toward you: %s",
                title, emo, dispositionWord(rel, player.method_5667()));
            for (net.minecraft.class_3222 watcher : serverWorld.method_18456()) {
                // Every player in the world is scanned, but only the interacting player receives
                // the readout and hints.
                if (watcher.method_5667().equals(player.method_5667())) {
                    // A held-food line takes the action bar over the title readout.
                    watcher.method_7353(net.minecraft.class_2561.method_43470(
                        heldFoodReadout != null ? heldFoodReadout : info), true);
                    // Hints fire at most once per player per session.
                    if (FIRST_CONTACT_HINTED.add(player.method_5667())) {
                        // Explain why this villager does not trade.
                        String refusal = tradeRefusalReason(
                            rel.getOverallDisposition(),
                            combatSystem.isInCombat() || hasEscapeCommitment(pnow)
                                || com.allerel.sapience.villager.village.VillageManager
                                        .getInstance().isUnderAttack(villager.method_5667()),
                            needSystem.getSatisfaction(
                                com.allerel.sapience.villager.needs.NeedType.HUNGER) < 0.4f,
                            true);
                        watcher.method_7353(net.minecraft.class_2561.method_43470(
                            "§e[Sapience] §7No trade: " + refusal
                            + ". §f/villager §7reads this person; §fsneak + gift §7builds a real bond."), false);
                    }
                    // The gift hint needs the held item to carry that component, and is given once
                    // per player per session.
                    if (player.method_6047().method_57826(net.minecraft.class_9334.field_50075)
                            && GIFT_HINTED.add(player.method_5667())) {
                        watcher.method_7353(net.minecraft.class_2561.method_43471(
                            "text.sapiencelv.hint.gift"), false);
                    }
                }
            }
        }

        memoryBank.store(new Memory(MemoryType.SOCIAL,
            Memory.EventKind.PLAYER_INTERACTION,
            Memory.Provenance.FIRSTHAND,
            "player_interaction", villager.method_37908().method_8510(), villager.method_24515(),
            player.method_5667(), Emotion.TRUST, 0.3f));

        recordReactionLatency("GREET", player, reactionStarted, "speech+actionbar");
    }

    /**
     * Pester counts start at 2. Children protest up to the fourth click, add family at 2 and
     * history at 3, and never move away. Adults give soft replies for 2 and 3.
     */
    private void onPlayerPester(net.minecraft.class_1657 player, long pesterCount) {
        if (villager.method_37908() instanceof net.minecraft.class_3218 serverWorld) {
            lookAtSustained(player, 25);
            // Children protest and share family or history, but never walk away.
            if (villager.method_6109()) {
                if (pesterCount <= 4) {
                    speech.sayChildPester(villager, player.method_5477().getString(),
                        pesterCount, emotionState);
                }
                if (pesterCount == 2) {
                    sendActionBar(player, familySummary());
                } else if (pesterCount == 3) {
                    sendActionBar(player, historyHighlight());
                }
                return;
            }
            // Progressive consequence: 1–3 softer rejections, then real withdrawal.
            if (pesterCount <= 3) {
                speech.sayDirectReply(villager,
                    speech.generatePester(personality, player.method_5477().getString(), pesterCount),
                    emotionState);
                if (pesterCount == 2) sendActionBar(player, familySummary());
                else if (pesterCount == 3) sendActionBar(player, historyHighlight());
                return;
            }
            // Agreeable villagers only complain.
            if (personality.getAgreeableness() >= 0.4f) {
                // Speaks only on the fourth click. Later clicks from an agreeable villager get no
                // reaction.
                if (pesterCount == 4)
                    speech.sayDirectReply(villager,
                        speech.generatePester(personality, player.method_5477().getString(), pesterCount), emotionState);
                return;
            }
            // Others complain, show anger, step away and lose a little trust.
            if (pesterCount == 4)
                speech.sayDirectReply(villager,
                    speech.generatePester(personality, player.method_5477().getString(), pesterCount), emotionState);
            // From the fourth click on, every further click shows particles, may step the villager
            // away and takes 0.01 of relationship through onNegativeInteraction.
            com.allerel.sapience.villager.communication.PresentationBudget.emitParticle(serverWorld,
                villager.method_24515(),
                net.minecraft.class_2398.field_11231, com.allerel.sapience.villager.communication.PresentationBudget.Priority.SOCIAL,
                villager.method_23317(), villager.method_23318() + 2.2,
                villager.method_23321(), 3, 0.3, 0.3, 0.3, 0.0);
            net.minecraft.class_243 away = villager.method_19538().method_1020(player.method_19538());
            // The step away uses the same movement gate as the greeting, so danger or recovery
            // keeps control of movement.
            if (interactionMayOwnMovement(villager.method_37908().method_8510())
                    && away.method_1027() > 0.01) {
                // Moves to a point 4 blocks directly away from the player, keeping the current
                // height.
                away = away.method_1029().method_1021(4.0);
                villager.method_5942().method_6337(villager.method_23317() + away.field_1352,
                    villager.method_23318(), villager.method_23321() + away.field_1350, 0.6);
            }
            socialNetwork.getOrCreate(player.method_5667()).onNegativeInteraction(0.01f);
        }
    }


    /**
     * A parent or partner whose name cannot be resolved is left out. An unresolved partner still
     * produces "married".
     */
    private String familySummary() {
        String pa = familyName(familySystem.getParentA());
        String pb = familyName(familySystem.getParentB());
        String partner = familyName(familySystem.getPartnerId());
        int kids = familySystem.getChildren().size();
        java.util.List<String> parts = new java.util.ArrayList<>();
        if (pa != null && pb != null) parts.add("child of " + pa + " and " + pb);
        else if (pa != null || pb != null) parts.add("child of " + (pa != null ? pa : pb));
        if (partner != null) parts.add("married to " + partner);
        else if (familySystem.getPartnerId() != null) parts.add("married");
        if (kids > 0) parts.add(kids == 1 ? "1 child" : kids + " children");
        if (parts.isEmpty()) return "§7" + selfName() + " has no kin you can see here.";
        return "§7" + selfName() + " · " + String.join(" · ", parts) + ".";
    }

    private String familyName(UUID id) {
        // Names resolve only on a server world and only for entities that are villagers.
        if (id == null || !(villager.method_37908() instanceof net.minecraft.class_3218 sw)) return null;
        net.minecraft.class_1297 kin = sw.method_14190(id);
        return kin instanceof net.minecraft.class_1646 && kin.method_5797() != null
            ? kin.method_5797().getString() : null;
    }

    private String historyHighlight() {
        // Looks at up to 8 chronicle entries and picks the one with the largest absolute valence.
        // Because of >=, ties go to the later entry.
        java.util.List<Chronicle.ChronicleEntry> story = Chronicle.forVillager(villager.method_5667(), 8);
        if (story.isEmpty()) return "§7" + selfName() + " has lived a quiet life so far.";
        Chronicle.ChronicleEntry best = story.get(story.size() - 1);
        for (Chronicle.ChronicleEntry entry : story) {
            if (Math.abs(entry.valence()) >= Math.abs(best.valence())) best = entry;
        }
        return "§7" + best.render();
    }

}
