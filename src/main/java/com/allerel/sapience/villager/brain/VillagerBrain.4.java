package com.allerel.sapience.villager.brain;
import com.allerel.sapience.config.SapienceConfig;
import com.allerel.sapience.villager.building.BuildingSystem;
import com.allerel.sapience.villager.combat.CombatSystem;
import com.allerel.sapience.villager.communication.PresentationBudget;
import com.allerel.sapience.villager.communication.VillagerSpeech;
import com.allerel.sapience.villager.diagnostics.Diagnostics;
import com.allerel.sapience.villager.economy.EconomySystem;
import com.allerel.sapience.villager.emotion.Emotion;
import com.allerel.sapience.villager.emotion.EmotionState;
import com.allerel.sapience.villager.gathering.GatheringSystem;
import com.allerel.sapience.villager.goals.Goal;
import com.allerel.sapience.villager.inventory.VillagerInventory;
import com.allerel.sapience.villager.math.DeterministicRandom;
import com.allerel.sapience.villager.military.MilitarySystem;
import com.allerel.sapience.villager.needs.NeedSystem;
import com.allerel.sapience.villager.needs.NeedType;
import com.allerel.sapience.villager.perception.PerceptionSystem;
import com.allerel.sapience.villager.personality.Personality;
import com.allerel.sapience.villager.psychology.PsychologySystem;
import com.allerel.sapience.villager.schedule.DailySchedule;
import com.allerel.sapience.villager.social.HumanContinuity;
import com.allerel.sapience.villager.social.SocialContactLedger;
import com.allerel.sapience.villager.social.SocialNetwork;
import net.minecraft.class_1297;
import net.minecraft.class_1646;
import net.minecraft.class_1657;
import net.minecraft.class_243;

/**
 * The per-villager brain. Integrates the psychological systems and drives
 * behavior through goals and actions.
 */
public class VillagerBrain {

    final class_1646 villager;

    // Core components
    final Personality personality;
    final EmotionState emotionState;
    final NeedSystem needSystem;
    final SocialNetwork socialNetwork;
    private final HumanContinuity humanContinuity;
    final PerceptionSystem perception;
    final VillagerInventory inventory;
    private final BuildingSystem buildingSystem;
    final CombatSystem combatSystem;
    private final GatheringSystem gatheringSystem;
    private final MilitarySystem militarySystem;
    private final EconomySystem economySystem;
    final PsychologySystem psychologySystem;
    final VillagerSpeech speech;
    private final DailySchedule schedule;

    private int tickCounter = 0;

    Goal currentGoal;

    private final DeterministicRandom rng;

    // ================================================================
    // NAMEPLATE
    // ================================================================
    private String villagerName;

    // ================================================================
    // REALISTIC BODY & SPEECH STATE
    // ================================================================

    /** Base movement speed, captured on the first body update and capped at 0.5. */
    private double baseMoveSpeed = -1;

    /** Tracks combat so we can detect disengagement. */
    private boolean wasInCombat;

    /** World-time deadline of the current full panic. */
    private long panicUntil = Long.MIN_VALUE;
    private int repeatContactPursuerHits;
    private int fleeEpisodeMeleeContactHits;
    private long waryUntil = Long.MIN_VALUE;

    /** Entity age until which the display mask is held instead of updated. */
    private int leakHoldUntilAge = Integer.MIN_VALUE;

    /** Composure mask applied to the emotions shown on the nameplate.
     *  displayMask < 0 = not yet initialized (first update snaps it); afterwards
     *  it eases toward the current composure. */
    private float displayMask = -1f;
    int eatingTicks;
    private int gazeTimer;
    private class_243 gazeTarget;
    private class_243 transientGazePoint;
    private int transientGazeTicks;
    private class_1297 socialLookTarget;
    private int socialLookTicks;

    // Only issue the metadata write when the shown color/label changes.
    private String lastNameplateKey = null;
    /** The plain name last written here, so a player rename can be told apart
     *  from our own write — a player rename must stick. */
    private String lastSetPlainName = null;
    private boolean playerNamed = false;
    /**
     * An empty glyph with an expired deadline means no trend marker is shown.
     */
    private String relationshipTrendGlyph = "";
    private long relationshipTrendUntil = Long.MIN_VALUE;

    /** Shows the villager's name, colored by its expressed mood, with a
     *  temporary relationship-trend glyph. Nameless villagers stay bare. */
    private void updateNameplate() {
        // Name visibility is player/server-controlled display.
        if (!SapienceConfig.get().alwaysShowNames) return;
        // No name, no nameplate.
        if (villagerName == null || villagerName.isBlank()) return;

        // Respect a player rename: if the current custom name no longer matches
        // the label last written here, a player changed it; stop overwriting it.
        if (!playerNamed && lastSetPlainName != null) {
            net.minecraft.class_2561 cur = villager.method_5797();
            // A missing custom name is not treated as a rename. Once set, playerNamed is never
            // cleared here, so this villager's nameplate stays the player's for good.
            if (cur != null && !cur.getString().equals(lastSetPlainName)) {
                playerNamed = true;
            }
        }
        if (playerNamed) return;

        // While the hold is active the mask is frozen at its last value. The first update snaps to
        // the target so easing never starts from the -1 marker, and after that it eases with
        // factor 0.35.
        if (villager.field_6012 >= leakHoldUntilAge) {
            float targetMask = composure();
            displayMask = displayMask < 0f ? targetMask
                    : net.minecraft.class_3532.method_16439(0.35f, displayMask, targetMask);
        }
        net.minecraft.class_124 color = moodColor();
        String label = displayName();
        if (villager.method_37908().method_8510() <= relationshipTrendUntil) {
            label = label + relationshipTrendGlyph;
        } else {
            relationshipTrendGlyph = "";
        }
        String key = color.name() + '|' + label;
        if (key.equals(lastNameplateKey)) return;
        lastNameplateKey = key;
        villager.method_5665(net.minecraft.class_2561.method_43470(label).method_27692(color));
        // Stores the full label, including any trend glyph, because the rename check compares the
        // whole displayed string against this value.
        lastSetPlainName = label;
        villager.method_5880(true);
    }

    /** The nameplate color: the strongest emotion as EXPRESSED through the
     *  composure mask. Only a salient expressed mood colors it; else white. */
    private net.minecraft.class_124 moodColor() {
        // While the mask is held, no masking is applied.
        float mask = (villager.field_6012 < leakHoldUntilAge) ? 0f
                : (displayMask < 0f ? composure() : displayMask);
        Emotion best = null;
        float bestExp = 0f;
        for (Emotion e : Emotion.values()) {
            float exp = EmotionState.expressedIntensity(e,
                    emotionState.getIntensity(e), mask);
            if (exp > bestExp) { bestExp = exp; best = e; }
        }
        // The 0.05 gate only decides between a mood and null. moodColorFor still needs 0.45, so a
        // best mood at 0.3 also shows white.
        return moodColorFor(bestExp > 0.05f ? best : null, bestExp);
    }

    /** How well this villager shields what they feel, 0 (shows everything) ..
     *  1 (composed). From willpower, conscientiousness and pride, scaled by how
     *  public the moment is (nearby players and villagers). */
    private float composure() {
        float pub = 0f;
        // Each player within 12 blocks adds 1 - distance/12, so a player at 6 blocks adds 0.5.
        // Adding three villagers (0.375) would give 0.875.
        for (class_1657 pl : perception.getNearbyPlayers(12.0)) {
            pub += (float) Math.max(0.0, 1.0 - villager.method_5739(pl) / 12.0);
        }
        int vc = perception.getCachedNearbyVillagers().size();
        // Nearby villagers count for at most four.
        float publicness = Math.min(1f, pub + Math.min(vc, 4) * 0.125f);
        return composureFrom(psychologySystem.getWillpower(),
                personality.getConscientiousness(), psychologySystem.getPride(), publicness);
    }

    /** Pure composure: a base from willpower, conscientiousness and pride
     *  (centered on 0.5), clamped to [0,1] and gated by publicness. */
    public static float composureFrom(float willpower, float conscientiousness,
                                       float pride, float publicness) {
        // Example: willpower, conscientiousness and pride all at 0.5 give 0.15 + 0.225 + 0.15 + 0
        // = 0.525. The top case of 1.05 is clamped to 1.
        float base = 0.15f + 0.45f * willpower + 0.30f * conscientiousness
                + 0.30f * (pride - 0.5f);
        base = Math.max(0f, Math.min(1f, base));
        // With no one around, publicness is 0, so composure is 0 regardless of personality.
        return base * Math.max(0f, Math.min(1f, publicness));
    }

    /** Emotional labor: masking a felt negative mood (fear or sadness) adds stress. */
    private void checkEmotionalLabor() {
        float feltNeg = Math.max(emotionState.getIntensity(Emotion.FEAR),
                                 emotionState.getIntensity(Emotion.SADNESS));
        float charge = emotionalLaborCharge(feltNeg, composure());
        if (charge > 0f) {
            psychologySystem.addStress(charge);
        }
    }

    /** Pure emotional-labor charge: only a negative feeling above 0.35 masked by
     *  composure above 0.3 costs anything. */
    public static float emotionalLaborCharge(float feltNeg, float composure) {
        // Both thresholds are strict. Example: fear 0.6 masked with composure 0.8 adds 0.6 × 0.8 ×
        // 0.02 = 0.0096 stress per call.
        if (feltNeg <= 0.35f || composure <= 0.3f) return 0f;
        return feltNeg * composure * 0.02f;
    }

    /** Pure mood→color map. Null or weak mood → white. */
    public static net.minecraft.class_124 moodColorFor(
            Emotion d, float intensity) {
        if (d == null || intensity < 0.45f) return net.minecraft.class_124.field_1068;
        return switch (d) {
            case JOY, TRUST -> net.minecraft.class_124.field_1060;
            case ANGER -> net.minecraft.class_124.field_1061;
            case SADNESS -> net.minecraft.class_124.field_1080;
            case FEAR -> net.minecraft.class_124.field_1054;
            case DISGUST -> net.minecraft.class_124.field_1077;
            case SURPRISE -> net.minecraft.class_124.field_1075;
            case ANTICIPATION -> net.minecraft.class_124.field_1065;
            default -> net.minecraft.class_124.field_1068;
        };
    }

    /** An apology is accepted by an agreeable villager whose grudge is not too deep. */
    public static boolean apologyAccepted(float agreeableness, float grudge) {
        return agreeableness > 0.35f && grudge < 0.85f;
    }

    /** Willing to follow: warm disposition and almost no grudge. */
    public static boolean eligibleToFollow(float disposition, float grudge) {
        return disposition > 0.55f && grudge < 0.15f;
    }

    /** Trauma severity of a hit: scales with damage, heavier for a betrayal. Capped at 1. */
    public static float hitTraumaSeverity(float amount, boolean betrayal) {
        return Math.min(1f, amount / 10f * (betrayal ? 1.8f : 1f));
    }

    /** Grudge from a blow, scaling with damage. Capped at 1. */
    public static float blowGrudge(float amount) {
        return Math.min(1f, amount / 8f);
    }

    /** Intimacy tier: 0 formal → 1 warm → 2 intimate. */
    public static int bondTier(float humanDisposition) {
        return humanDisposition > 0.6f ? 2 : humanDisposition > 0.3f ? 1 : 0;
    }

    /**
     * Update body state each tick: movement speed from emotion, schedule, mood,
     * needs and health, panic/wary posture, work performance and the held item.
     */
    private void updateBodyState() {
        net.minecraft.class_1324 speedAttr = villager.method_5996(net.minecraft.class_5134.field_23719);
        if (speedAttr == null) return;
        // A negative value marks "not captured yet"; the first reading is kept for the life of
        // this brain, and it is capped at 0.5.
        if (baseMoveSpeed < 0) baseMoveSpeed = Math.min(speedAttr.method_6201(), 0.5);

        // COMBAT DISENGAGEMENT: on leaving a fight, look ahead along the facing
        // direction instead of staying fixed on the old target.
        boolean inCombatNow = combatSystem.isInCombat();
        // Fires only on the tick combat ends, pointing the look 4 blocks ahead along the current
        // yaw.
        if (wasInCombat && !inCombatNow) {
            double rad = Math.toRadians(villager.method_36454());
            villager.method_5988().method_20248(
                    villager.method_23317() - Math.sin(rad) * 4.0,
                    villager.method_23320(),
                    villager.method_23321() + Math.cos(rad) * 4.0);
        }
        wasInCombat = inCombatNow;

        // MULTIPLIER on base speed: emotion × schedule × mood × needs × health.
        Emotion dom = emotionState.getDominantEmotion();
        float domInt = dom != null ? emotionState.getIntensity(dom) : 0f;
        float sadness = emotionState.getMood(Emotion.SADNESS);
        float joy = emotionState.getMood(Emotion.JOY);
        float rest = needSystem.getSatisfaction(NeedType.REST);
        float hpFrac = villager.method_6032() / villager.method_6063();
        long bodyNow = villager.method_37908().method_8510();
        // The initial Long.MIN_VALUE deadline means no panic until one is set; the same holds for
        // waryUntil.
        boolean panicking = panicUntil > bodyNow;
        boolean fastMovement = inCombatNow || panicking;
        float mult = causalMovementMultiplier(dom, domInt, sadness, joy,
                schedule.getActivityModifier(), rest, hpFrac, fastMovement);
        // The multiplier is applied to the speed captured once, never to the attribute's current
        // value, so each tick's result replaces the last instead of compounding.
        speedAttr.method_6192(baseMoveSpeed * mult);

        // Posture outside combat: sprint while panicking, crouch while wary.
        boolean shaking = !panicking && waryUntil > bodyNow;
        if (!combatSystem.isInCombat()) {
            villager.method_5728(panicking);
            villager.method_5660(shaking);
        }

        // Example: full rest, health at or above 0.3 and no sadness give 1.0. Rest 0, health below
        // 0.3 and full sadness give 0.7 × 0.5 × 0.8 = 0.28.
        float perf = (0.7f + rest * 0.3f) * (hpFrac < 0.3f ? 0.5f : 1.0f)
                * (1.0f - sadness * 0.2f);
        gatheringSystem.setPerformanceModifier(perf);
        combatSystem.setPerformanceModifier(perf);

        updateHeldItemVisual();
    }

    /** Pure body-state speed multiplier. Normal activity stays within
     *  [.45,1.4]; urgent movement inside [1,1.1]. */
    public static float causalMovementMultiplier(Emotion dominant, float emotionIntensity,
            float sadness, float joy, float activityModifier, float rest, float healthFraction,
            boolean urgent) {
        emotionIntensity = clamp01(emotionIntensity);
        sadness = clamp01(sadness);
        joy = clamp01(joy);
        activityModifier = clamp01(activityModifier);
        rest = clamp01(rest);
        healthFraction = clamp01(healthFraction);
        float mult = 1.0f;
        // Example: dominant FEAR at 0.5 gives 1.15. With no sadness or joy, activity 1, rest 0.25
        // (factor 0.85) and full health, the result is 1.15 × 0.85 ≈ 0.98.
        if (dominant != null && emotionIntensity > 0.3f) {
            mult *= switch (dominant) {
                case FEAR -> 1.15f;
                case JOY -> 1.10f;
                case ANGER -> 1.05f;
                case SADNESS -> 0.85f;
                default -> 1.0f;
            };
        }
        mult *= (1.0f - sadness * 0.15f + joy * 0.05f);
        mult *= (0.8f + activityModifier * 0.2f);
        // At rest 0.5 this factor is exactly 1.0 and at rest 0 it is 0.7, so speed does not jump
        // at the threshold. The health factor below runs the same way, from 1.0 down to 0.55.
        if (rest < 0.5f) mult *= 0.7f + rest * 0.6f;
        if (healthFraction < 0.5f) mult *= 0.55f + healthFraction * 0.9f;
        // Urgent movement is clamped to [1, 1.1], so exhaustion or injury never slows a panicking
        // or fighting villager below base speed.
        return urgent ? Math.max(1.0f, Math.min(1.1f, mult))
                : Math.max(0.45f, Math.min(1.4f, mult));
    }

    private static float clamp01(float value) {
        // NaN or infinite input counts as 0, not 1. An undefined health fraction therefore acts as
        // no health and gives the slowest speed.
        if (!Float.isFinite(value)) return 0.0f;
        return Math.max(0f, Math.min(1f, value));
    }

    private void clearStuckCombat() {
        if (!combatSystem.isInCombat()) return;
        net.minecraft.class_1309 current = combatSystem.getCurrentTarget();
        // A missing, dead or removed target leaves combat here; otherwise combat would keep owning
        // the hand and the look.
        if (current == null || !current.method_5805() || current.method_31481()) {
            combatSystem.exitCombat();
            restoreActiveDutyWeaponAfterCombat();
            return;
        }
        // Creepers and ranged foes are not fought in melee: disengage and flee.
        if (current instanceof net.minecraft.class_1548 || CombatSystem.isRangedFoe(current)) {
            combatSystem.exitCombat();
            // The weapon is restored before fleeing, so duty state is settled before the flee goal
            // takes over.
            restoreActiveDutyWeaponAfterCombat();
            breakAndFlee(current);
        }
    }

    /** Redraws an owned weapon after combat when village defence duty continues. */
    private void restoreActiveDutyWeaponAfterCombat() {
        if (militarySystem.restoreActiveDutyWeapon(hasProactiveDefenseDuty(), combatSystem.isInCombat(),
                economySystem.isCrafting())) {
            Diagnostics.get().event("DUTY_WEAPON_REDRAW", villager,
                    "redrew an owned weapon because active village defence duty continued after combat");
        }
    }

    /**
     * Drive the main hand from explicit facts. Active combat and eating own the
     * hand. A drawn weapon is kept for defence duty or an unresolved cornered
     * flight (unless crafting); otherwise the hand shows the work tool, or a
     * weapon on patrol or at a guard post.
     */
    private void updateHeldItemVisual() {
        // Combat without a target does not own the hand, so the rules below still run.
        if ((combatSystem.isInCombat() && combatSystem.getCurrentTarget() != null) || eatingTicks > 0) {
            return;
        }

        if (inventory.hasDrawnWeapon()) {
            // Keep the weapon while fleeing from a pursuer that keeps landing hits.
            boolean preserveUnresolvableFlight = currentGoal != null
                    && currentGoal.getType() == Goal.Type.FLEE_DANGER
                    && contactPressureHitCount(repeatContactPursuerHits,
                        fleeEpisodeMeleeContactHits) >= 2
                    && liveRepeatContactPursuer() != null;
            // Crafting overrides both reasons to keep the weapon, so the weapon is always put away
            // while crafting.
            if ((hasProactiveDefenseDuty() || preserveUnresolvableFlight)
                    && !economySystem.isCrafting()) {
                return;
            }
            // Sheathed before the desired item is picked. On patrol or at a guard post it can be
            // re-equipped in the same call.
            inventory.unequipWeapon();
        }

        net.minecraft.class_1799 desired = net.minecraft.class_1799.field_8037;
        if (economySystem.isCrafting()) {
            desired = net.minecraft.class_1799.field_8037;
        } else if (gatheringSystem.isWorking()) {
            desired = switch (gatheringSystem.getCurrentTask()) {
                case MINING -> firstHeld(net.minecraft.class_1802.field_22024,
                        net.minecraft.class_1802.field_8377, net.minecraft.class_1802.field_8403,
                        net.minecraft.class_1802.field_8387, net.minecraft.class_1802.field_8647);
                case WOODCUTTING -> firstHeld(net.minecraft.class_1802.field_22025,
                        net.minecraft.class_1802.field_8556, net.minecraft.class_1802.field_8475,
                        net.minecraft.class_1802.field_8062, net.minecraft.class_1802.field_8406);
                case FARMING -> firstHeld(net.minecraft.class_1802.field_22026,
                        net.minecraft.class_1802.field_8527, net.minecraft.class_1802.field_8609,
                        net.minecraft.class_1802.field_8431, net.minecraft.class_1802.field_8167);
                default -> net.minecraft.class_1799.field_8037;
            };
        } else {
            MilitarySystem.Assignment assignment = militarySystem.getAssignment();
            if (assignment == MilitarySystem.Assignment.PATROL
                    || assignment == MilitarySystem.Assignment.GUARD_POST) {
                net.minecraft.class_1799 bestWeapon = inventory.getBestWeapon();
                if (!bestWeapon.method_7960()) {
                    inventory.equipBestWeapon();
                    desired = villager.method_6047().method_7972();
                } else if (currentHandIsWeapon(villager.method_6047())) {
                    // Keep a weapon that is already in hand.
                    desired = villager.method_6047().method_7972();
                }
            }
        }

        net.minecraft.class_1799 current = villager.method_6118(net.minecraft.class_1304.field_6173);
        if (desired.method_7960()) {
            if (!current.method_7960()) villager.method_5673(net.minecraft.class_1304.field_6173,
                    net.minecraft.class_1799.field_8037);
        } else if (current.method_7960() || current.method_7909() != desired.method_7909()) {
            villager.method_5673(net.minecraft.class_1304.field_6173, desired);
        }
    }

    /**
     * List order is preference: the first item the inventory holds wins. The stack is built fresh
     * for display and nothing is removed from the inventory here.
     */
    private net.minecraft.class_1799 firstHeld(net.minecraft.class_1792... items) {
        for (net.minecraft.class_1792 it : items) {
            if (inventory.hasItem(it)) return new net.minecraft.class_1799(it);
        }
        return net.minecraft.class_1799.field_8037;
    }

    // ================================================================
    // NATURAL LOOK DIRECTION
    // ================================================================
    /**
     * Idle gaze when calm and unoccupied: a brief transient gaze point first,
     * then a sustained social look, otherwise a periodically chosen gaze point.
     */
    private void updateNaturalLook() {
        if (combatSystem.isInCombat() || hasEscapeCommitment(villager.method_37908().method_8510())
                || eatingTicks > 0 || isAsleepForBehavior()) return;

        // Only when calm and not occupied by a deliberate activity.
        if (gatheringSystem.isWorking() || buildingSystem.isBuilding()
                || economySystem.isCrafting()) return;
        // Priority is transient point, then sustained social look, then the periodic gaze; each
        // earlier branch returns so only one look call happens per tick.
        if (transientGazeTicks > 0 && transientGazePoint != null) {
            transientGazeTicks--;
            villager.method_5988().method_6230(
                    transientGazePoint.field_1352, transientGazePoint.field_1351,
                    transientGazePoint.field_1350, 28.0f, 28.0f);
            return;
        }
        if (socialLookTicks > 0 && socialLookTarget != null && socialLookTarget.method_5805()) {
            socialLookTicks--;
            villager.method_5988().method_6230(
                    socialLookTarget.method_23317(), socialLookTarget.method_23320(),
                    socialLookTarget.method_23321(), 18.0f, 18.0f);
            return;
        }
        // Reached when the social look expired or its target died; zeroing the count ends the
        // eye-lock even if ticks remained.
        socialLookTicks = 0;

        if (--gazeTimer <= 0) {
            // Livelier villagers shift their gaze more often.
            float l = 0.5f + personality.getCuriosity() * 0.3f + personality.getExtraversion() * 0.2f;
            // The floor of 0.5 keeps the divisor from reaching zero or going negative. Example:
            // curiosity and extraversion at 0.5 give l = 0.75, and a draw of 20 gives 75 / 0.75 =
            // 100 ticks.
            gazeTimer = (int) ((55 + rng.nextInt(70)) / Math.max(0.5f, l));
            gazeTarget = pickGazePoint();
        }
        if (gazeTarget != null) {
            villager.method_5988().method_6230(
                    gazeTarget.field_1352, gazeTarget.field_1351, gazeTarget.field_1350, 12.0f, 12.0f);
        }
    }

    /** Sustain an eye-lock on a target — holds updateNaturalLook's social look
     *  branch for `ticks` before the gaze drifts. */
    public void lookAtSustained(class_1297 target, int ticks) {
        this.socialLookTarget = target;
        this.socialLookTicks = ticks;
    }

    private class_243 pickGazePoint() {
        // Curious villagers tend to watch the nearest player.
        java.util.List<class_1657> players = perception.getNearbyPlayers(12);
        if (!players.isEmpty() && rng.nextFloat() < 0.4f + personality.getCuriosity() * 0.2f) {
            return players.get(0).method_33571();
        }
        java.util.List<class_1646> near = perception.getCachedNearbyVillagers();
        if (!near.isEmpty() && rng.nextFloat() < 0.3f + personality.getSociability() * 0.3f) {
            class_1646 n = near.get(rng.nextInt(near.size()));
            // Sometimes follow where that neighbor is looking.
            if (rng.nextFloat() < 0.4f) {
                return n.method_33571().method_1019(n.method_5828(1.0f).method_1021(6.0));
            }
            return n.method_33571();
        }
        // While walking, look along the direction of travel.
        net.minecraft.class_243 velocity = villager.method_18798();
        if (!villager.method_5942().method_6357() && velocity.method_37268() > 0.0015) {
            return villager.method_33571().method_1019(velocity.method_1029().method_1021(5.0));
        }
        // Around dawn and sunset, sometimes look up at the sky.
        long tod = villager.method_37908().method_8532() % 24000L;
        // The dawn band wraps past the end of the 24000-tick cycle, so it is an OR of two ranges;
        // the sunset band lies inside the cycle and uses AND.
        boolean notLikeNow = tod > 22_500L || tod < 600L;              // dawn band
        notLikeNow |= tod > 11_500L && tod < 13_200L;                 // sunset band
        if (notLikeNow && rng.nextFloat() < 0.25f) {
            return villager.method_33571().method_1019(
                    villager.method_5828(1.0f).method_1021(6.0)).method_1031(0.0, 6.0, 0.0);
        }
        // Otherwise glance around in a slow arc.
        double a = (villager.method_5667().hashCode() & 0xFFFF) * 0.0011 + tickCounter * 0.01;
        return villager.method_33571().method_1031(Math.cos(a) * 5.0, 0.0, Math.sin(a) * 5.0);
    }

    /** A well-fed, agreeable villager with spare food gives some to a hungry,
     *  non-resented neighbor, walking over first if needed. A promised recipient
     *  is served first. */
    private void tryShareFood() {
        if (nonAcuteRecoveryOwnsMovement()) return;
        if (eatingTicks > 0) return;                                         // never while eating
        if (needSystem.getSatisfaction(NeedType.HUNGER) < 0.55f) return;   // never short yourself
        // Example: agreeableness 0.2 with a joy mood of 0.5 gives exactly 0.3, which passes.
        if (personality.getAgreeableness() + emotionState.getMood(Emotion.JOY) * 0.2f < 0.3f) return;
        if (inventory.countFood() < 6) return;                             // hold a safe stock
        java.util.UUID promisedRecipient = humanContinuity.promisedFoodRecipient();
        // Offer food to a hungry, non-resented neighbor; walk to them if out of reach.
        java.util.List<class_1646> near = new java.util.ArrayList<>(perception.getNearbyVillagers(8.0));
        // Put the promised recipient first; the same eligibility checks still apply.
        if (promisedRecipient != null) {
            // False sorts before true, so the promised recipient moves to the front. The sort is
            // stable, so the others keep their perception order.
            near.sort(java.util.Comparator.comparing(v -> !promisedRecipient.equals(v.method_5667())));
        }
        for (class_1646 v : near) {
            VillagerBrain other = SmartVillagerManager.getInstance().getBrain(v);
            if (other == null) continue;
            if (other.needSystem.getSatisfaction(NeedType.HUNGER) >= 0.4f) continue;  // they're okay
            if (psychologySystem.getGrudge(v.method_5667()) > 0.4f) continue; // not someone I resent
            // Only the first eligible neighbor is considered. If they are farther than 4 blocks,
            // the villager walks toward them and gives nothing this call.
            if (villager.method_5739(v) > 4.0f) {
                startSafePathTo(v, 1, 0.6);
                return;
            }
            net.minecraft.class_1799 give = inventory.getMealFood();
            // An empty meal stops the whole attempt rather than trying the next neighbor.
            if (give.method_7960()) return;          // nothing to give — try again later
            // Share 1-3, more when very agreeable.
            int count = 1 + (int) (personality.getAgreeableness() * 2f);
            net.minecraft.class_1799 gift = inventory.removeItem(give.method_7909(), count);
            if (gift.method_7960()) return;          // couldn't take it — still nothing to give
            villager.method_5988().method_6226(v, 30, 30);
            villager.method_6104(net.minecraft.class_1268.field_5808);   // hand-over swing

            other.lookAtSustained(villager, 30);  // the recipient looks back
            other.inventory.addOrDrop(gift);
            other.needSystem.satisfy(NeedType.HUNGER, 0.2f);       // a small warm meal
            recordMeaningfulContact(other, SocialContactLedger.Kind.SHARED_MEAL);
            socialNetwork.getOrCreate(v.method_5667()).onGift(0.3f);
            other.socialNetwork.getOrCreate(villager.method_5667()).onGift(0.4f);
            needSystem.satisfy(NeedType.PURPOSE, 0.05f);    // caring for someone gives purpose
            emotionState.trigger(Emotion.JOY, 0.2f);
            other.emotionState.trigger(Emotion.TRUST, 0.3f);
            // The promise line is spoken only when the gift went to the promised villager and the
            // ledger accepted the fulfillment.
            if (promisedRecipient != null && promisedRecipient.equals(v.method_5667())
                    && humanContinuity.fulfillFoodPromise(v.method_5667())) {
                // The promise is fulfilled only once its recipient has received the food.
                speech.say(villager, "I said I'd repay you. Here.", emotionState, true);
            }
            // Hearts over the recipient, drawn from the shared SOCIAL presentation budget.
            if (villager.method_37908() instanceof net.minecraft.class_3218 sgw) {
                PresentationBudget.emitParticle(sgw, v.method_24515(), net.minecraft.class_2398.field_11201,
                        PresentationBudget.Priority.SOCIAL, v.method_23317(), v.method_23318() + 2.0,
                        v.method_23321(), 2, 0.4, 0.3, 0.4, 0.0);
            }
            return;               // one gift per call
        }
    }

}
