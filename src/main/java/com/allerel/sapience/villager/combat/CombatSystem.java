package com.allerel.sapience.villager.combat;

import com.allerel.sapience.config.SapienceConfig;
import com.allerel.sapience.villager.brain.SmartVillagerManager;
import com.allerel.sapience.villager.brain.VillagerBrain;
import com.allerel.sapience.villager.diagnostics.Diagnostics;
import com.allerel.sapience.villager.emotion.Emotion;
import com.allerel.sapience.villager.inventory.VillagerInventory;
import com.allerel.sapience.villager.personality.Personality;
import com.allerel.sapience.villager.skills.SkillSystem;
import com.allerel.sapience.villager.skills.SkillType;
import com.allerel.sapience.villager.social.RememberingWitch;
import com.allerel.sapience.villager.social.WitchCommunity;
import com.allerel.sapience.villager.social.WitchContinuity;
import com.allerel.sapience.villager.spatial.RouteSafety;
import com.allerel.sapience.villager.spatial.SpatialQuery;
import com.allerel.sapience.villager.village.Chronicle;
import com.allerel.sapience.villager.village.VillageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.class_11;
import net.minecraft.class_1268;
import net.minecraft.class_1280;
import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1547;
import net.minecraft.class_1548;
import net.minecraft.class_1551;
import net.minecraft.class_1560;
import net.minecraft.class_1588;
import net.minecraft.class_1639;
import net.minecraft.class_1640;
import net.minecraft.class_1646;
import net.minecraft.class_1657;
import net.minecraft.class_1743;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1829;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5134;

/**
 * CombatSystem: manages villager combat behavior.
 *
 * <p>
 * Responsibilities:
 * <ul>
 * <li>Detect hostile mobs and other threats</li>
 * <li>Select combat targets (distance, threat level, vendetta priority)</li>
 * <li>Equip best available weapon and armor</li>
 * <li>Attack with melee approach and footwork</li>
 * <li>Retreat when health is low</li>
 * <li>Raise shield for defense, and periodically switch to a clearly greater
 * threat</li>
 * <li>Rally nearby villagers to defend against spotted threats</li>
 * <li>Pursue non-lethal vendetta targets only until they are beaten</li>
 * </ul>
 *
 * <p>
 * The system respects personality traits: bravery shapes the combat role,
 * and the role's courage sets how early the villager retreats.
 *
 * <p>
 * <strong>Vendetta rules:</strong>
 * <ul>
 * <li>{@code vendettaTarget} names the villager's revenge target; only lethal
 * vendettas persist across saves</li>
 * <li>A <em>non-lethal</em> vendetta (NOT {@code vendettaLethal}) never kills:
 * the pursuer's melee damage is capped so the target survives at ≥1 HP.</li>
 * <li>A <em>lethal</em> vendetta uses full damage; on a confirmed killing blow
 * ({@link #onLandedKillingBlow}) the KILL diagnostic is recorded and the
 * revenge target is cleared.</li>
 * </ul>
 */
public class CombatSystem {

    private final class_1646 villager;
    private final VillagerInventory inventory;
    private final SkillSystem skills;
    private final Personality personality;
    /** Stable per-villager value for reproducible per-tick staggering. */
    private final int uuidPhase;

    // ===== COMBAT STATE =====
    private boolean inCombat;
    private class_1309 currentTarget;
    private boolean retreating;
    private int attackCooldown;
    private int combatTicks;
    /** Brief wind-up at combat entry during which the villager squares up before approaching. */
    private int aimTicks;

    // ===== RALLY ANCHOR =====
    /** Victim position used as the defense anchor while answering a damage alarm. */
    private class_2338 rallyDefenseAnchor;
    private long rallyDefenseAnchorUntil = Long.MIN_VALUE;
    private static final long RALLY_DEFENSE_ANCHOR_TICKS = 200L;

    // ===== CORNERED SELF-DEFENSE =====
    private UUID corneredSelfDefenseTargetId;
    /**
     * Long.MIN_VALUE marks that no cornered lease is set, and corneredSelfDefenseLeaseActive tests
     * for it explicitly.
     */
    private long corneredSelfDefenseUntil = Long.MIN_VALUE;
    /**
     * NaN marks that no cornered lease is set; every wound-floor check rejects it.
     */
    private float corneredSelfDefenseWoundFloor = Float.NaN;

    // ===== RANGED RECOVERY =====
    /** Set after a ranged foe wounded the villager; cleared once health recovers. */
    private boolean rangedDisengaging;
    private UUID rangedDisengagingThreatId;
    private long tacticalDisengageUntil = Long.MIN_VALUE;
    private float lastHealth;

    /**
     * Effective-performance fraction (0.3-1.0) that scales <em>damage</em> dealt, so a
     * struggling villager is less lethal. Neutral 1.0 until set.
     */
    private float performanceModifier = 1.0f;

    // ===== VENDETTA STATE =====
    private UUID vendettaTarget = null;
    /** Whether this vendetta may kill; {@code false} means never-kill. */
    private boolean vendettaLethal = false;
    /** First non-lethal catharsis lease for the current vendetta target. */
    private boolean nonLethalVendettaCatharsisApplied = false;

    // ===== HISTORY / NOTABLE-DEED MARKERS =====
    /** Recorded once per villager: first successful defence of the village. */
    private boolean firstStandRecorded = false;

    // ===== TARGETING HYSTERESIS / PATH-FAIL / WATER =====
    /** Number of consecutive failed repath attempts against the current target. */
    private int pathFails;
    /** Target whose repeated unreachable lease we are honoring. */
    private UUID unreachableTargetId;
    /** Game-time tick after which a target we failed to reach becomes retryable. */
    private long unreachableUntil;
    private static final int UNREACHABLE_PATH_FAILS = 6;
    /** Consecutive ticks stalled in front of a waterborne target. */
    private int waterStallTicks;
    private static final int WATER_STALL_TICKS = 10;
    private long shieldDisabledUntil = Long.MIN_VALUE;
    private static final long SHIELD_DISABLE_TICKS = 100L;
    // ===== COMBAT THRESHOLDS =====
    private static final int BASE_ATTACK_COOLDOWN = 20; // 1 second at 20 TPS
    private static final float RETREAT_HEALTH_THRESHOLD = 0.3f; // Allies at or below 30% health are not counted
    private static final float FLEE_DISTANCE = 20.0f;
    // Tactical disengage lasts 200 ticks (~10 seconds) minimum.
    private static final int OUTNUMBERED_REENGAGE_COOLDOWN = 200;
    private static final int MAX_COMBAT_TICKS = 600; // 30 seconds
    private static final int VILLAGE_DEFENSE_LEASH = 32;
    private static final int VILLAGE_DEFENDER_MUSTER_LEASH = 40;

    /** Current combat role */
    private CombatRole role;

    /**
     * Set the effective-performance modifier (0.3-1.0) that scales damage dealt.
     * Clamped to a sane band so performance never fully disarms or over-buffs.
     */
    public void setPerformanceModifier(float modifier) {
        this.performanceModifier = Math.max(0.3f, Math.min(1.0f, modifier));
    }

    /** Health ratio at which the villager retreats; braver roles hold longer (clamped 0.3-0.5). */
    public static float retreatHealthFloor(float courage) {
        // Example: WARRIOR courage 0.8 gives 0.40 and DEFENDER 1.2 gives 0.32. SCOUT 0.5 gives
        // 0.46 and CIVILIAN 0.3 gives 0.50. Any courage above 1.3 clamps to 0.30.
        float floor = 0.56f - 0.2f * courage;
        return Math.max(0.3f, Math.min(0.5f, floor));
    }

    /** Health ratio that must be exceeded before a fresh engagement (capped at 0.65). */
    public static float reengageHealthFloor(float courage) {
        return Math.min(0.65f, retreatHealthFloor(courage) + 0.25f);
    }

    /** Non-finite inputs count as having reached the floor. */
    public static boolean reachedRetreatHealthFloor(float healthRatio, float retreatFloor) {
        // The 1e-6 slack makes a ratio equal to the floor after float rounding count as reached. A
        // NaN from a zero max health also counts as reached.
        return !Float.isFinite(healthRatio) || !Float.isFinite(retreatFloor) || healthRatio <= retreatFloor + 1e-06f;
    }

    public static boolean committedPostHitHealthAllows(float healthRatio, float retreatFloor, float seriousWoundFloor) {
        // A serious wound floor that is NaN, infinite or outside 0..1 denies the continued fight
        // outright.
        if (Float.isFinite(seriousWoundFloor) && !(seriousWoundFloor < 0.0f) && !(seriousWoundFloor > 1.0f)) {
            // The stricter of the two floors applies. Example: retreat floor 0.40 with a serious
            // wound floor of 0.55 requires health above 0.55.
            return !reachedRetreatHealthFloor(healthRatio, Math.max(retreatFloor, seriousWoundFloor));
        }
        return false;
    }

    public static boolean committedPostHitBodyAllows(float healthRatio, float retreatFloor, float seriousWoundFloor,
            boolean exactCorneredContact) {
        if (Float.isFinite(healthRatio) && !(healthRatio <= 0.0f)) {
            // An exact cornered contact lets the fight continue at any positive finite health,
            // even below both floors.
            return exactCorneredContact || committedPostHitHealthAllows(healthRatio, retreatFloor, seriousWoundFloor);
        }
        return false;
    }

    /**
     * Whether current health outlasts the expected hits while closing to melee: three hits with
     * ready allies, four alone.
     */
    public static boolean freshMeleeSurvivalMargin(float currentHealth, float expectedPostArmorHit, int readyAllies) {
        // Example: health 20 against an expected hit of 4.5 needs more than 13.5 with ready allies
        // (3 hits) and more than 18.0 alone (4 hits). A zero hit always passes; a negative hit or
        // negative ally count always fails.
        if (Float.isFinite(currentHealth) && Float.isFinite(expectedPostArmorHit) && !(currentHealth <= 0.0f)
                && !(expectedPostArmorHit < 0.0f) && readyAllies >= 0) {
            if (expectedPostArmorHit == 0.0f) {
                return true;
            }
            int exposureHits = readyAllies > 0 ? 3 : 4;
            return currentHealth > expectedPostArmorHit * exposureHits;
        }
        return false;
    }

    public static float rangedFleeFloor(float courage) {
        return 0.85f;
    }

    /**
     * Record a hit from a ranged foe. Below the ranged flee floor the villager latches ranged
     * recovery and treats the attacker as unreachable for a while.
     *
     * @return whether ranged recovery is now active for this hit
     */
    public boolean noteRangedHit(class_1309 attacker, boolean projectileDamage) {
        if (attacker != null && confirmedRangedHit(isRangedFoe(attacker), projectileDamage)) {
            float healthRatio = villager.method_6032() / villager.method_6063();
            // Above the ranged flee floor a ranged hit changes nothing.
            if (healthRatio > rangedFleeFloor(role.courage)) {
                return false;
            }
            // The event is logged only when recovery is first latched, not on every later ranged
            // hit.
            boolean newlyLatched = !rangedDisengaging;
            rangedDisengaging = true;
            rangedDisengagingThreatId = attacker.method_5667();
            unreachableTargetId = attacker.method_5667();
            // The holdoff is 100 ticks; Math.max keeps any longer holdoff already set.
            unreachableUntil = Math.max(unreachableUntil, villager.method_37908().method_8510() + 100L);
            if (newlyLatched) {
                Diagnostics.get().event("RANGED_HIT_RETREAT", villager,
                        "wounded by a ranged foe; seeking screened ground until recovered");
            }
            return true;
        }
        return false;
    }

    public static boolean confirmedRangedHit(boolean visibleRangedWeapon, boolean projectileDamage) {
        return visibleRangedWeapon || projectileDamage;
    }

    public boolean isRangedRecoveryThreat(class_1309 threat) {
        return threat != null
                && (isRangedFoe(threat) || rangedDisengaging && threat.method_5667().equals(rangedDisengagingThreatId));
    }

    /** Squared reach to keep clear of while recovering; falls back to the mob's usual weapon reach. */
    public double rangedRecoveryReachSquared(class_1309 threat) {
        double liveWeaponReach = rangedAttackReachSquared(threat);
        if (!(liveWeaponReach > 0.0) && isRangedRecoveryThreat(threat)) {
            // Without a live ranged weapon, the fallback reach is 225 (15 blocks) for this type
            // and 100 (10 blocks) for class_1551. Any other recovery threat gets 0.
            if (threat instanceof class_1547 && !(threat instanceof class_1639)) {
                return 225.0;
            }
            if (threat instanceof class_1551) {
                return 100.0;
            }
            return 0.0;
        }
        return liveWeaponReach;
    }

    private void clearRangedRecovery() {
        rangedDisengaging = false;
        rangedDisengagingThreatId = null;
    }

    public boolean isRecoveringFromRangedAttack() {
        float healthRatio = villager.method_6032() / villager.method_6063();
        float floor = rangedFleeFloor(role.courage);
        if (rangedDisengaging && rangedRecoveryComplete(healthRatio, floor)) {
            clearRangedRecovery();
        }
        return rangedDisengaging;
    }

    public static boolean rangedRecoveryComplete(float healthRatio, float floor) {
        // Recovery ends only above min(0.85, floor + 0.1). Example: a floor of 0.5 needs more than
        // 0.6, and any floor of 0.75 or more needs more than 0.85.
        return Float.isFinite(healthRatio) && healthRatio > Math.min(0.85f, floor + 0.1f);
    }

    public enum CombatRole {
        WARRIOR(2.0f, 3.0f, 0.8f), // Heavy attack, long range
        DEFENDER(1.5f, 2.0f, 1.2f), // Medium attack, medium range, high courage
        SCOUT(1.0f, 1.5f, 0.5f), // Low attack
        CIVILIAN(0.5f, 1.0f, 0.3f); // Minimal combat capability

        public final float attackMultiplier;
        public final float detectionRange;
        public final float courage;

        CombatRole(float attackMultiplier, float detectionRange, float courage) {
            this.attackMultiplier = attackMultiplier;
            this.detectionRange = detectionRange;
            this.courage = courage;
        }
    }

    // ===== CONSTRUCTOR =====

    public CombatSystem(class_1646 villager, VillagerInventory inventory,
            SkillSystem skills, Personality personality) {
        this.villager = villager;
        // The UUID hash may be negative. Every cadence test pairs it with Math.floorMod, so the
        // phase stays in 0..n-1. A plain % would give a negative remainder that the non-negative
        // combatTicks % n never equals, and that villager would never hit its phase.
        this.uuidPhase = villager.method_5667().hashCode();
        this.inventory = inventory;
        this.skills = skills;
        this.personality = personality;
        this.role = determineRole();
        this.lastHealth = villager.method_6032();
    }

    /** Determine combat role based on personality + skills */
    private CombatRole determineRole() {
        float bravery = personality.getBravery();
        float combat = skills.getLevel(SkillType.COMBAT);

        // WARRIOR needs both bravery above 0.7 and combat level above 0.3. A brave but unskilled
        // villager falls through to DEFENDER.
        if (bravery > 0.7f && combat > 0.3f)
            return CombatRole.WARRIOR;
        if (bravery > 0.5f)
            return CombatRole.DEFENDER;
        if (personality.getCuriosity() > 0.6f)
            return CombatRole.SCOUT;
        return CombatRole.CIVILIAN;
    }

    /** Tether distance for ordinary village defense, measured from current village anchor. */
    public static int villageDefenseLeash() {
        return VILLAGE_DEFENSE_LEASH;
    }

    /** Larger distance that lets an assigned defender answer a visible local alarm. */
    public static int villageDefenderMusterLeash() {
        return VILLAGE_DEFENDER_MUSTER_LEASH;
    }

    // ===== COMBAT TICK =====
    /**
     * Main combat loop, called every tick. Handles targeting, movement, attacking and
     * retreat. Returns true while a threat is engaged this tick.
     */
    public boolean tick() {
        // Swimming villagers cannot hold an engagement.
        if (inCombat && villager.method_5869()) {
            // The swimming check runs only while in combat and before any counter changes, so a
            // swimming villager never advances combatTicks.
            breakOffForWater();
            return false;
        }
        // Nothing to engage → stand down.
        if (!inCombat)
            return false;
        combatTicks++;

        // Lease status is read once and reused for every gate this tick, so the leash, retreat,
        // hysteresis and outnumbered checks all agree on whether the cornered fight still holds.
        boolean corneredSelfDefense = corneredSelfDefenseHoldActive();
        // A lease that was set but no longer holds counts as just ended: it has expired, its
        // target is more than 6 blocks away, or its target is dead. Its fields are cleared here so
        // it cannot be revived on a later tick.
        boolean corneredSelfDefenseEnded = corneredSelfDefenseTargetId != null && !corneredSelfDefense;
        // The wound floor is copied before clearCorneredSelfDefense runs, because that reset sets
        // it back to NaN. The recovery check below needs the floor the lease ended with.
        float endedCorneredWoundFloor = corneredSelfDefenseWoundFloor;
        if (corneredSelfDefenseEnded) {
            clearCorneredSelfDefense();
        }

        // The defense leash applies unless a cornered self-defense lease holds the fight.
        if (!corneredSelfDefense && ordinaryDefenseLeashBroken()) {
            breakOffForDefenseLeash();
            return false;
        }

        // combatTicks is reset on every target switch, so this 600-tick cap applies per target,
        // not per fight.
        if (combatTicks > MAX_COMBAT_TICKS) {
            exitCombat();
            return false;
        }

        // Charging a creeper is suicide: every hop collapses toward its detonation.
        if (currentTarget instanceof class_1548 && currentTarget.method_5805()) {
            fleeFromCreeper();
            return false;
        }

        // A foe in water must not cost breath: disengage instead of following it in.
        if (currentTarget != null && currentTarget.method_5805() && isUnsafeWaterEngagement(currentTarget)) {
            breakOffForWater();
            return false;
        }

        // A fall-chase is self-harm, not pursuit: disengage and hold higher ground.
        if (currentTarget != null && currentTarget.method_5805() && isUnsafeDownhillPursuit(currentTarget)) {
            breakOffForDownhillPursuit();
            return false;
        }

        // A ranged foe at a distance is broken off once it has worn the villager down.
        if (isRangedFoe(currentTarget) && currentTarget.method_5805()) {
            // Breaking off from this ranged foe needs both more than 5 blocks of distance and
            // health at or below the ranged flee floor. At closer range the villager keeps
            // fighting.
            float hr = villager.method_6032() / villager.method_6063();
            float rangedFleeFloor = rangedFleeFloor(role.courage);
            if (villager.method_5739(currentTarget) > 5.0 && hr <= rangedFleeFloor) {
                rangedDisengaging = true;
                rangedDisengagingThreatId = currentTarget.method_5667();
                breakOffFromRanged();
                return false;
            }
        }

        float currentHealth = villager.method_6032();
        float healthRatio = currentHealth / villager.method_6063();
        // A cornered lease that just ended below its wound floor goes straight to recovery.
        if (corneredSelfDefenseReleaseNeedsRecovery(corneredSelfDefenseEnded, healthRatio, endedCorneredWoundFloor)) {
            if (currentTarget != null && currentTarget.method_5805() && !currentTarget.method_31481()) {
                breakOffWoundedToShelter();
            } else {
                exitCombat();
            }
            return false;
        }

        // Retreat when health is critically low (courage-adjusted)
        float retreatFloor = retreatHealthFloor(role.courage);
        // Lethal vendetta targets also have a lower retreat floor.
        if (lethalVendettaOnCurrentTarget())
            retreatFloor *= 0.5f;
        // A lethal vendetta halves the floor. Example: WARRIOR 0.40 becomes 0.20.
        if (reachedRetreatHealthFloor(healthRatio, retreatFloor)) {
            // A villager pinned by its cornered attacker keeps fighting instead of turning its back.
            boolean corneredPressureStillUnresolved = shouldHoldCorneredSelfDefenseAtWound(corneredSelfDefense,
                    currentTarget == null ? Double.POSITIVE_INFINITY : villager.method_5858(currentTarget));
            // While the cornered hold applies, the villager is not marked retreating even though
            // it is below the floor.
            retreating = !corneredPressureStillUnresolved;
            boolean lethalVendetta = lethalVendettaOnCurrentTarget();
            // If the shelter break-off does not fire (the target is dead or removed), the
            // retreating flag set above routes this tick into executeRetreat, which then ends
            // combat.
            if (!corneredPressureStillUnresolved && !lethalVendetta && breakOffWoundedToShelter())
                return false;
        } else if (retreating && healthRatio > retreatFloor * 2) {
            retreating = false; // Recovered enough; re-engage.
        }

        if (retreating) {
            return executeRetreat();
        }

        // Current target gone? -> re-find, vendetta first.
        if (currentTarget == null || !currentTarget.method_5805() || currentTarget.method_31481()) {
            class_1309 v = reacquireVendetta();
            class_1309 next = v != null ? v : findNewTarget();
            if (next == null) {
                exitCombat(); // Nothing left worth fighting → stand down.
                return false;
            }
            // switchTarget may refuse the replacement and end combat with a flight. The tick must
            // stop because currentTarget is then null.
            if (!switchTarget(next))
                return false;
        }

        // Wind-up: square up to the target and hold still before the first approach.
        if (aimTicks > 0) {
            // Navigation is stopped during the wind-up so the villager squares up in place before
            // its first approach.
            aimTicks--;
            villager.method_5988().method_6226(currentTarget, 28.0f, 28.0f);
            villager.method_5942().method_6340();
            return true;
        }

        double distance = villager.method_5739(currentTarget);
        updateShield(distance);

        // While cornered and wounded, hold ground and face the attacker rather than closing the gap.
        if (corneredSelfDefenseGapGuardActive(corneredSelfDefense, healthRatio, corneredSelfDefenseWoundFloor,
                distance)) {
            // In the gap guard the villager stops, faces the attacker and lets the cooldown tick,
            // so it can strike as soon as the attacker closes within 2.5 blocks.
            villager.method_5728(false);
            villager.method_5942().method_6340();
            villager.method_5988().method_6226(currentTarget, 45.0f, 45.0f);
            if (attackCooldown > 0) {
                attackCooldown--;
            }
            lastHealth = currentHealth;
            return true;
        }

        // Target drifted out of any sane engagement window: re-target to a nearby threat
        // rather than chasing a stale position forever.
        if (distance > 24.0) {
            // A vendetta target in line of sight within 24 blocks takes priority over the nearest
            // hostile.
            class_1309 v = reacquireVendetta();
            class_1309 next = v != null ? v : findNewTarget();
            if (next == null) {
                exitCombat();
                return false;
            }
            if (!switchTarget(next))
                return false;
            distance = villager.method_5739(currentTarget);
        }

        // Hysteresis for TARGETING: re-evaluate the worst threat every 20 ticks and
        // only switch when a challenger is a clearly bigger threat than the current
        // target. Skipped while cornered or while a lethal vendetta owns the target.
        // The cadence is offset by the villager's own identity so several defenders
        // do not all compare their targets on exactly the same game tick.
        if (!corneredSelfDefense && !lethalVendettaOnCurrentTarget()
                && combatTicks % THREAT_REEVAL_INTERVAL == Math.floorMod(uuidPhase, THREAT_REEVAL_INTERVAL)) {
            class_1309 worse = highestThreat();
            // Example: a current target scoring 15 is replaced only by a challenger scoring above
            // 19.5. A target that drops to 0 (dead or removed) is replaced by any engageable
            // hostile that scores above 0.
            if (worse != null && worse != currentTarget
                    && threatScore(worse) > threatScore(currentTarget) * THREAT_HYSTERESIS) {
                // switchTarget can refuse the challenger and end combat entirely, in which case
                // the tick stops here.
                if (!switchTarget(worse))
                    return false;
                // The distance is refreshed because the shield, approach and footwork below all
                // work from it.
                distance = villager.method_5739(currentTarget);
            }
        }

        // Re-check the leash after any retarget.
        if (!corneredSelfDefense && ordinaryDefenseLeashBroken()) {
            // A switch above may have chosen a target outside the 32-block threat leash, so the
            // leash is tested again before moving.
            breakOffForDefenseLeash();
            return false;
        }

        // Outnumbered re-evaluation (cadenced, not per-tick: the scan is entity iteration).
        // Only while the target is still above a quarter of its health; lethal vendetta and
        // cornered defense skip it.
        if (!corneredSelfDefense && !lethalVendettaOnCurrentTarget()
                && combatTicks % 20 == Math.floorMod(uuidPhase, 20)
                && currentTarget.method_6032() > currentTarget.method_6063() * 0.25f) {
            // Example: bravery 0.6 × courage 1.2 = 0.72, plus one ready ally (+0.35) = 1.07. Four
            // hostiles exceed allies + 1 by 2, costing 0.8, so resolve is 0.27 and the villager
            // stays.
            int[] ah = countNearbyAlliesAndHostiles(16.0, currentTarget);
            if (combatResolve(personality.getBravery(), role.courage, ah[0], ah[1]) <= 0.0f) {
                // Math.max keeps any longer disengage already set. shouldFight refuses every fresh
                // target until this 200-tick window has passed.
                tacticalDisengageUntil = Math.max(tacticalDisengageUntil,
                        villager.method_37908().method_8510() + OUTNUMBERED_REENGAGE_COOLDOWN);
                breakOffOutnumberedToFlight();
                return false;
            }
        }

        // Move toward target or execute swing when in range
        if (distance > 2.5) {
            villager.method_5988().method_6226(currentTarget, 90.0f, 90.0f);
            // Never chase blindly into water: a hostile in water is unreachable for our land
            // pathfinding.
            if (!isUnsafeWaterEngagement(currentTarget)) {
            // Any tick on which the target is not in unsafe water resets the stall counter. Only
            // 10 consecutive stalled ticks force the water break-off below.
            waterStallTicks = 0;
            double approach = 0.6;
            // Sprinting applies only beyond 3 blocks, so between 2.5 and 3 blocks the villager
            // walks in.
            villager.method_5728(distance > 3.0); // Sprint when far, walk when close.
            // Repathing every tick is both wrong (the path never settles before it is discarded)
            // and expensive. One deterministic phase per villager spreads a crowd across five ticks.
            boolean rephase = combatTicks % 5 == Math.floorMod(uuidPhase, 5);
            // A new path is requested only on this villager's phase tick, one tick in five;
            // between those ticks the last issued path keeps running. Example: phase 3 repaths on
            // combat ticks 3, 8, 13 and so on.
            if (rephase) {
            class_11 path = villager.method_5942().method_6349(currentTarget, 1);
            boolean reachable = RouteSafety.isSafeTacticalReachable(villager.method_37908(), path);
            // Ordinary defense checks every waypoint of the route against the leash before
            // accepting it; lethal vendetta may carry the pursuit beyond it.
            if (reachable && !ordinaryDefensePathAllowed(path)) {
                breakOffForDefenseLeash();
                return false;
            }
            // No safe path to the target. Repeated failures mean give up and move on,
            // not pace back and forth forever.
            if (!reachable) {
                // A cornered villager with the attacker close holds its ground instead.
                if (corneredContactPathFailureShouldHold(corneredSelfDefense, distance)) {
                    // While the cornered hold applies, path failures are not counted, so holding
                    // ground cannot build up into an unreachable break-off.
                    pathFails = 0;
                    villager.method_5728(false);
                    villager.method_5942().method_6340();
                    villager.method_5988().method_6226(currentTarget, 45.0f, 45.0f);
                    if (attackCooldown > 0) {
                        attackCooldown--;
                    }
                    lastHealth = currentHealth;
                    return true;
                }
                // Failures are counted only on phase ticks, so six consecutive failures span about
                // 30 ticks. The counter resets on any safe path and on a target switch.
                if (++pathFails >= UNREACHABLE_PATH_FAILS) {
                    breakOffForUnreachablePath();
                    return false;
                }
                villager.method_5942().method_6340(); // Stop thrashing while it waits.
            } else {
                pathFails = 0;
                // Several defenders on one target spread to distinct ring slots; fall back
                // to the direct path when the slot is not safely reachable.
                class_2338 slot = surroundApproach();
                // The ring-slot path must pass both the safety and the leash checks. Otherwise the
                // direct path is used, which has already passed both.
                if (slot != null) {
                    class_11 slotPath = villager.method_5942().method_6348(slot, 0);
                    if (RouteSafety.isSafeTacticalReachable(villager.method_37908(), slotPath)
                            && ordinaryDefensePathAllowed(slotPath)) {
                        villager.method_5942().method_6334(slotPath, approach);
                    } else {
                        villager.method_5942().method_6334(path, approach);
                    }
                } else {
                    villager.method_5942().method_6334(path, approach);
                }
            }
            }
            } else {
                villager.method_5728(false);
                villager.method_5942().method_6340();
                // The villager stands still while stalled rather than pathing into water, and
                // gives up after WATER_STALL_TICKS (10) such ticks in a row.
                if (++waterStallTicks >= WATER_STALL_TICKS) {
                    breakOffForWater();
                    return false;
                }
            }
        } else {
            // Close enough: stop sprinting, swing, then use footwork between swings.
            villager.method_5728(false);
            executeAttack();
            // Footwork between swings: back-pedal while the cooldown is fresh, otherwise
            // strafe perpendicular during half of each 20-tick cycle. Phase is deterministic
            // per villager so a crowd does not move in lockstep.
            if (inCombat && currentTarget != null && currentTarget.method_5805()) {
                villager.method_5988().method_6226(currentTarget, 30.0f, 30.0f);
            }
            if (inCombat && currentTarget != null && currentTarget.method_5805()
                    && villager.method_5942().method_6357()) {
                class_243 toT = currentTarget.method_19538().method_1020(villager.method_19538());
                // Squared length 0.0001 means the two are under 0.01 blocks apart. Below that,
                // normalising would yield no usable direction, so no footwork is issued.
                if (toT.method_37268() >= 0.0001) {
                    // A swing leaves the cooldown at 12 or more, so back-pedal covers the first
                    // ticks after each swing. With a 16-tick cooldown it runs while the counter
                    // reads 16 down to 11, then strafing takes over.
                    if (attackCooldown > 10) {
                        // Back-pedal: step about 2 blocks directly away from the target.
                        class_243 away = toT.method_1021(-1.0).method_1029();
                        // The away vector is unit length, so each rounded axis offset lies in
                        // -2..2 at the villager's own Y. Example: away (0.6, 0, 0.8) gives a step
                        // of (+1, 0, +2).
                        class_2338 step = villager.method_24515().method_10069(
                                (int) Math.round(away.field_1352 * 2.0),
                                0,
                                (int) Math.round(away.field_1350 * 2.0));
                        if (startSafeFootwork(step)) {
                            Diagnostics.get().event("COMBAT_SPACING", villager,
                                    "back-pedalled out of reach between swings");
                        }
                    } else if (combatTicks % 20 < 10) {
                        // Strafe: sidestep on the tangent, alternating direction per 20-tick
                        // cycle (villager-unique phase breaks swarm synchrony).
                        boolean left = ((uuidPhase * 7 + combatTicks / 20) & 1) == 0;
                        // (-z, 0, x) and (z, 0, -x) are the two horizontal perpendiculars to the
                        // target direction, rotated 90° either way.
                        class_243 perp = left
                                ? new class_243(-toT.field_1350, 0.0, toT.field_1352).method_1029()
                                : new class_243(toT.field_1350, 0.0, -toT.field_1352).method_1029();
                        class_2338 step = villager.method_24515().method_10069(
                                (int) Math.round(perp.field_1352 * 2.0),
                                0,
                                (int) Math.round(perp.field_1350 * 2.0));
                        startSafeFootwork(step);
                    }
                }
            }
        }
        lastHealth = currentHealth;
        return true;
    }

    /**
     * A footwork step is taken only when its path is tactically safe and stays inside the defense
     * leash. Otherwise the villager simply keeps its current movement and the call reports false.
     */
    private boolean startSafeFootwork(class_2338 step) {
        class_11 path = villager.method_5942().method_6348(step, 0);
        if (RouteSafety.isSafeTacticalReachable(villager.method_37908(), path)
                && ordinaryDefensePathAllowed(path)) {
            villager.method_5942().method_6334(path, 0.6);
            return true;
        }
        return false;
    }

    /** Stop chasing a threat we cannot reach, and stand down from the fight. */
    private void breakOffForUnreachablePath() {
        class_1309 threat = currentTarget;
        if (threat != null) {
            unreachableTargetId = threat.method_5667();
            unreachableUntil = villager.method_37908().method_8510() + 100; // ~5s retry holdoff
        }
        exitCombat();
        if (threat != null) {
            VillagerBrain brain = SmartVillagerManager.getInstance().getBrain(villager);
            // A completed home may screen the villager from an attacker it cannot reach.
            if (brain != null && brain.holdCompletedShelterAgainstUnreachableThreat(threat)) {
                Diagnostics.get().event("COVERED_DEFENSE_HOLD", villager,
                        "unreachable distant attacker remained screened by a completed home");
                return;
            }
            Diagnostics.get().event("COMBAT_PATH_BREAK", villager,
                    "could not reach the threat; withdrew instead of resuming routine movement");
            if (brain != null) {
                brain.breakAndFlee(threat);
            }
        }
    }

    /**
     * Adopt {@code t} as the current target. A new target that is not the lethal vendetta
     * target must pass {@link #shouldFight}; otherwise combat ends and the villager flees.
     * A switch resets the per-target counters (combat ticks, path fails, water stall).
     *
     * @return whether adoption happened
     */
    private boolean switchTarget(class_1309 t) {
        // Only a non-null target different from the current one is vetted. A target named by a
        // lethal vendetta skips shouldFight.
        if (t != null && t != currentTarget
                && !lethalVendettaDecision(vendettaLethal, vendettaTarget, t.method_5667())
                && !shouldFight(t)) {
            exitCombat();
            Diagnostics.get().event("ARMED_MELEE_BREAKOFF", villager,
                    "refused a lethal replacement target at "
                            + t.method_24515().method_23854());
            VillagerBrain brain = SmartVillagerManager.getInstance().getBrain(villager);
            if (brain != null && t.method_5805() && !t.method_31481()) {
                brain.breakAndFlee(t);
            } else {
                // Nothing live to flee from: just stop moving.
                villager.method_5942().method_6340();
            }
            return false;
        }
        // Re-adopting the same target keeps its combat ticks and path-fail count.
        if (t != currentTarget) {
            combatTicks = 0;
            retreating = false;
            pathFails = 0;
            waterStallTicks = 0;
        }
        // A non-lethal vendetta is dropped as soon as the fight moves to someone else. A lethal
        // one is kept.
        if (t != null && vendettaTarget != null && !vendettaLethal && !vendettaTarget.equals(t.method_5667())) {
            vendettaTarget = null;
        }
        currentTarget = t;
        return true;
    }

    /**
     * Raise the offhand shield when one is held, it is not disabled, the target is within
     * 5 blocks and the villager is not submerged; lower it otherwise.
     */
    private void updateShield(double distance) {
        boolean hasShield = villager.method_6118(class_1304.field_6171).method_31574(class_1802.field_8255);
        long now = villager.method_37908().method_8510();
        boolean wantBlock =
                hasShield && now >= shieldDisabledUntil && distance <= 5.0 && !villager.method_5869();
        if (wantBlock) {
            if (!villager.method_6115()) {
                villager.method_6019(class_1268.field_5810);
            }
        } else if (villager.method_6115() && villager.method_6058() == class_1268.field_5810) {
            villager.method_6021();
        }
        // Log a SHIELD_BLOCK event at most once per 40 ticks while blocking.
        if (villager.method_6039() && now >= shieldBlockNotedTick + 40) {
            shieldBlockNotedTick = now;
            Diagnostics.get().event("SHIELD_BLOCK", villager, "raised+blocking in combat");
        }
    }

    /** Tick of the last "SHIELD_BLOCK" event. */
    private long shieldBlockNotedTick = Long.MIN_VALUE;
    /** Ticks between threat re-evaluations (deterministic, never per-tick). */
    private static final int THREAT_REEVAL_INTERVAL = 20;
    /**
     * A threat this many times heavier than the current target wins the switch — prevents
     * flapping between two near-equal attackers while still answering a clear escalation.
     * Re-evaluation is skipped while a lethal vendetta owns the current target.
     */
    private static final double THREAT_HYSTERESIS = 1.3;

    /**
     * Lower the shield and keep it down for {@link #SHIELD_DISABLE_TICKS} ticks.
     */
    public void disableShield() {
        shieldDisabledUntil = villager.method_37908().method_8510() + SHIELD_DISABLE_TICKS;
        if (villager.method_6115()) {
            villager.method_6021();
        }
    }

    /**
     * Execute an attack on the current target if cooldown permits.
     */
    private void executeAttack() {
        // The cooldown counts down only on ticks that reach executeAttack or one of the hold
        // branches. While the villager is approaching beyond 2.5 blocks it stays where it is.
        if (attackCooldown > 0) {
            attackCooldown--;
            return;
        }

        if (currentTarget == null || !currentTarget.method_5805())
            return;
        // A non-lethal grudge stands down once the target is nearly beaten.
        if (vendettaTarget != null && !vendettaLethal && vendettaTarget.equals(currentTarget.method_5667())
                && currentTarget.method_6032() < currentTarget.method_6063() * 0.2f) {
            vendettaTarget = null;
            vendettaLethal = false;
            exitCombat();
            return;
        }

        // Calculate damage (skill-based + weapon bonus)
        float combatSkill = skills.getEfficiency(SkillType.COMBAT);
        // Example: WARRIOR (multiplier 2.0) at efficiency 1.0 gives 4.0. With a class_1829 weapon
        // that becomes 7.0; without one it is 2.0. Both are then scaled by performanceModifier
        // (0.3–1.0).
        float baseDamage = 2.0f * role.attackMultiplier * combatSkill;
        class_1799 weapon = villager.method_6118(class_1304.field_6173);
        if (weapon.method_7909() instanceof class_1829) {
            baseDamage += 3.0f;
        } else {
            // Without a sword the blow hits about half as hard.
            baseDamage *= 0.5f;
        }
        // A struggling villager deals less per blow.
        baseDamage *= performanceModifier;

        // Vendetta aggression bonus
        if (vendettaTarget != null && currentTarget != null && vendettaTarget.equals(currentTarget.method_5667())) {
            // The 1.5× bonus applies to both lethal and non-lethal vendettas. The non-lethal cap
            // below runs afterwards, so the cap always wins.
            baseDamage *= 1.5f;
        }

        // NON-LETHAL VENDETTA CAP: cap damage so the victim survives at ≥ 1 HP.
        if (vendettaTarget != null && !vendettaLethal && vendettaTarget.equals(currentTarget.method_5667())) {
            // Example: intended 6.0 against a target at 4.0 HP deals 3.0, leaving exactly 1 HP. At
            // 1 HP or below the cap is 0 and the pursuer stands down.
            baseDamage = capNonLethalDamage(baseDamage, currentTarget.method_6032());
            if (baseDamage <= 0.0f) { // target already at last heartbeat: stand down, do not finish them
                vendettaTarget = null;
                vendettaLethal = false;
                exitCombat();
                return;
            }
        }

        // Unless lethal feuds are enabled, a villager target is never dealt a killing blow.
        if (currentTarget instanceof class_1646 && !SapienceConfig.get().enableLethalVillagerFeuds) {
            // A target at 1 HP or less leaves nothing survivable to deal, so combat ends instead
            // of landing a zero-damage swing.
            float survivable = currentTarget.method_6032() - 1.0f;
            if (survivable <= 0.0f) { exitCombat(); return; }
            baseDamage = Math.min(baseDamage, survivable);
        }

        // Swing weapon
        villager.method_6104(class_1268.field_5808);
        villager.method_5988().method_6226(currentTarget, 60.0f, 60.0f); // Look hard
        skills.practice(SkillType.COMBAT);

        // Deal damage (server side only)
        if (villager.method_37908() instanceof class_3218 sw) {
            boolean landed = currentTarget.method_5643(
                    villager.method_48923().method_48812(villager), baseDamage);
            // Only a landed strike against the non-lethal vendetta target grants catharsis.
            if (shouldApplyNonLethalCatharsis(landed, vendettaLethal, nonLethalVendettaCatharsisApplied,
                    vendettaTarget, currentTarget.method_5667())) {
                VillagerBrain brain = SmartVillagerManager.getInstance().getBrain(villager);
                if (brain != null) {
                    brain.getPsychologySystem().catharticRelease(vendettaTarget);
                }
                nonLethalVendettaCatharsisApplied = true;
            }

            // Knock the target back away from the villager.
            currentTarget.method_6005(0.4f,
                    villager.method_23317() - currentTarget.method_23317(),
                    villager.method_23321() - currentTarget.method_23321());
            // Impact particle + sound
            sw.method_14199(
                    class_2398.field_11209,
                    currentTarget.method_23317(), currentTarget.method_23323(0.5), currentTarget.method_23321(),
                    2, 0.1, 0.0, 0.1, 0.2);
            sw.method_8396(null, villager.method_24515(),
                    class_3417.field_14706, class_3419.field_15251, 0.5f, 1.0f);

            // A confirmed kill is processed immediately.
            if (!currentTarget.method_5805()) {
                onLandedKillingBlow(currentTarget);
            }
        }

        // Cooldown: higher combat skill & speed = faster attacks
        float speedMod = skills.getSpeed(SkillType.COMBAT);
        // Example: speed 1.25 gives 20 / 1.25 = 16 ticks; speed 2.0 would give 10 but is floored
        // to 12. A speed above 20/12 never shortens the cooldown further.
        attackCooldown = Math.max(12, (int) (BASE_ATTACK_COOLDOWN / speedMod));
    }

    /**
     * A single counter-blow against a close, non-ranged hostile pursuer. Unarmed blows are
     * allowed only when {@code allowUnarmed} is set.
     *
     * @return whether the blow landed
     */
    public boolean performDefensiveFleeStrike(class_1309 pursuer, boolean allowUnarmed) {
        // 9.0 is 3 blocks squared. A pursuer that is ranged, removed or not class_1588 is never
        // struck.
        if (!(pursuer instanceof class_1588) || !pursuer.method_5805() || pursuer.method_31481()
                || isRangedFoe(pursuer) || villager.method_5858(pursuer) > 9.0) {
            return false;
        }
        class_1799 weapon = villager.method_6118(class_1304.field_6173);
        boolean sword = weapon.method_7909() instanceof class_1829;
        boolean axe = weapon.method_7909() instanceof class_1743;
        boolean armed = sword || axe;
        if (!armed && !allowUnarmed) {
            return false;
        }
        float combatSkill = skills.getEfficiency(SkillType.COMBAT);
        // Example: DEFENDER at efficiency 1.0 deals 3.0 + 3.0 = 6.0 with a class_1829 weapon and
        // 5.0 with a class_1743 weapon. Unarmed is a flat 1.0, unscaled by performance.
        float damage = armed ? 2.0f * role.attackMultiplier * combatSkill : 1.0f;
        if (armed) {
            damage += sword ? 3.0f : 2.0f;
        }
        if (armed) {
            damage *= performanceModifier;
        }
        // A non-finite or non-positive damage value aborts the strike before any swing or hit.
        if (!Float.isFinite(damage) || damage <= 0.0f) {
            return false;
        }
        villager.method_6104(class_1268.field_5808);
        villager.method_5988().method_6226(pursuer, 60.0f, 60.0f);
        boolean landed = pursuer.method_5643(villager.method_48923().method_48812(villager), damage);
        if (!landed) {
            return false;
        }
        // Keep at least a full swing of cooldown after the counter-blow.
        attackCooldown = Math.max(attackCooldown, BASE_ATTACK_COOLDOWN);
        skills.practice(SkillType.COMBAT);
        // Unarmed shoves carry a lighter knockback than a weapon swing.
        pursuer.method_6005(armed ? 0.55f : 0.4f,
                villager.method_23317() - pursuer.method_23317(),
                villager.method_23321() - pursuer.method_23321());
        if (villager.method_37908() instanceof class_3218 sw) {
            sw.method_14199(class_2398.field_11209,
                    pursuer.method_23317(), pursuer.method_23323(0.5), pursuer.method_23321(),
                    2, 0.1, 0.0, 0.1, 0.2);
            sw.method_8396(null, villager.method_24515(),
                    armed ? class_3417.field_14706 : class_3417.field_14840,
                    class_3419.field_15251, 0.45f, 1.0f);
        }
        if (!pursuer.method_5805()) {
            onLandedKillingBlow(pursuer);
        }
        return true;
    }

    /**
     * NON-LETHAL VENDETTA CAP (pure): the most damage we may deal this swing without
     * dropping the target below 1 HP. Returns 0 when the target is already at the last
     * heartbeat — the pursuer must stand down rather than finish the revenge.
     */
    public static float capNonLethalDamage(float intendedDamage, float targetHealth) {
        if (!Float.isFinite(intendedDamage) || !Float.isFinite(targetHealth)
                || intendedDamage <= 0.0f || targetHealth <= 1.0f) {
            return 0.0f;
        }
        return Math.min(intendedDamage, targetHealth - 1.0f);
    }

    /**
     * A non-lethal vendetta grants catharsis once, and only for a landed blow on the
     * vendetta target itself.
     */
    public static boolean shouldApplyNonLethalCatharsis(boolean damageLanded, boolean lethal,
                                                        boolean alreadyApplied, UUID vendettaTarget,
                                                        UUID damagedTarget) {
        return damageLanded && !lethal && !alreadyApplied && vendettaTarget != null
                && vendettaTarget.equals(damagedTarget);
    }

    /**
     * A blow by this villager has just killed {@code victim}. Clears a matching vendetta;
     * killing a person brings sadness and stress, killing a hostile relieves stress, adds
     * pride and records the villager's first stand once.
     */
    private void onLandedKillingBlow(class_1309 victim) {
        // A killing blow on the vendetta target clears it whether it was lethal or not.
        if (vendettaTarget != null && vendettaTarget.equals(victim.method_5667())) {
            vendettaTarget = null;
            vendettaLethal = false;
        }
        VillagerBrain brain = SmartVillagerManager.getInstance().getBrain(villager);
        if (brain == null) return;
        boolean wasPerson = victim instanceof class_1646 || victim instanceof class_1657;
        Diagnostics.get().event("KILL", villager, wasPerson ? "person felled" : "hostile felled");
        if (wasPerson) {
            // Killing a person is a tragedy: grief and moral cost, no catharsis.
            brain.getEmotionState().trigger(Emotion.SADNESS, 0.3f);
            brain.getPsychologySystem().addStress(0.25f);
        } else {
            // A felled hostile relieves stress and builds pride.
            brain.getPsychologySystem().relieveStress(0.15f);
            brain.getPsychologySystem().addPride(0.15f * role.courage);
            // The villager's first stand against a threat is recorded in the chronicle once.
            if (!firstStandRecorded) {
                firstStandRecorded = true;
                String foe = victim.method_5864().method_5897().getString();
                Chronicle.record(Chronicle.Category.DEED, villager.method_5667(), null, 1,
                        "\u00a7e" + villager.method_5477().getString()
                                + " made their first stand for the village, driving back a " + foe + ".");
            }
        }
    }

    /**
     * Execute retreat behavior — move away from the target.
     *
     * @return false when combat ends this tick (no target, or escaped far enough)
     */
    private boolean executeRetreat() {
        if (currentTarget == null || !currentTarget.method_5805() || currentTarget.method_31481()) {
            exitCombat();
            return false;
        }

        // A mob standing exactly on the villager has no away-direction; hold position
        // instead of normalising a zero vector.
        if (villager.method_5858(currentTarget) < 1.0e-4) {
            villager.method_5942().method_6340();
            return true;
        }
        class_243 awayDir = villager.method_19538().method_1020(currentTarget.method_19538()).method_1029();

        class_2338 retreatTarget = safeRetreatSpot(awayDir);
        if (retreatTarget != null) {
            // Sprint away
            villager.method_5728(true);
            villager.method_5942().method_6337(
                    retreatTarget.method_10263() + 0.5,
                    retreatTarget.method_10264(),
                    retreatTarget.method_10260() + 0.5,
                    0.6);
        } else {
            // No safe spot: hold position.
            villager.method_5942().method_6340();
        }

        // Check if we've escaped enough
        if (villager.method_5739(currentTarget) > FLEE_DISTANCE) {
            exitCombat();
            return false;
        }
        return true;
    }

    /**
     * Retreat spot along {@code awayDir}, preferring the farthest (up to 20 blocks) that has
     * solid, dry ground below and two blocks of clear, dry space; null (hold position) when
     * none is found.
     *
     * @param awayDir a unit vector pointing away from the threat
     */
    private class_2338 safeRetreatSpot(class_243 awayDir) {
        class_1937 world = villager.method_37908();
        class_2338 origin = villager.method_24515();
        // Scan along the away direction, farthest first.
        for (int dist = 20; dist >= 2; dist--) {
            // The offset is rounded from the unit vector. Example: direction (0.6, 0.8) at 10
            // blocks gives (+6, +8).
            int x = origin.method_10263() + (int) Math.round(awayDir.field_1352 * dist);
            int z = origin.method_10260() + (int) Math.round(awayDir.field_1350 * dist);
            // Check a few heights around the villager's level, top down.
            for (int dy = 2; dy >= -3; dy--) {
                class_2338 g = new class_2338(x, origin.method_10264() + dy, z);
                class_2680 below = world.method_8320(g.method_10074());
                // A spot qualifies only with a solid, fluid-free block below, fluid-free empty
                // space at the spot, and empty space above. That gives two clear blocks to stand
                // in.
                if (below.method_26212(world, g.method_10074()) && below.method_26227().method_15769()) {
                    // Headroom: a flight spot the villager cannot stand IN is a trap.
                    if (world.method_8320(g).method_26215() && world.method_8320(g).method_26227().method_15769()
                            && world.method_8320(g.method_10084()).method_26215()) {
                        return g;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Surround-assignment approach: when several villagers fight the same target, each
     * takes a distinct ring slot by UUID rank among the engagers — a stable order that
     * needs no communication. Returns null for a private fight.
     */
    private class_2338 surroundApproach() {
        if (currentTarget == null) return null;
        UUID myId = villager.method_5667();
        UUID targetId = currentTarget.method_5667();
        int total = 1, index = 0;
        // Only villagers within 10 blocks of the target that are fighting the same target count
        // toward the ring.
        class_238 box = currentTarget.method_5829().method_1014(10.0);
        for (class_1297 e : villager.method_37908().method_8335(villager, box)) {
            if (!(e instanceof class_1646 v) || v == villager || !v.method_5805()) continue;
            VillagerBrain brain = SmartVillagerManager.getInstance().getBrain(v);
            if (brain == null) continue;
            CombatSystem cs = brain.getCombatSystem();
            class_1309 coTarget = cs.isInCombat() ? cs.getCurrentTarget() : null;
            if (coTarget == null || !targetId.equals(coTarget.method_5667())) continue;
            total++;
            // The index is the count of co-engagers with a smaller UUID. Example: three engagers
            // take slots 0, 1 and 2 of 3.
            if (v.method_5667().compareTo(myId) < 0) index++;
        }
        if (total <= 1) return null; // private fight: no choreography needed
        // Ring rotation seeded from the target's id so all engagers agree on it.
        double baseTurns = (targetId.hashCode() & 0xFFFF) / 65536.0;
        return SpatialQuery.ringSlot(villager.method_37908(), currentTarget.method_19538(), 2.0, index, total, baseTurns);
    }

    /**
     * Engage a hostile target (called from brain when a threat is detected).
     * Equips weapon + armor, enters combat mode.
     */
    public void enterCombat(class_1309 target) {
        if (target == null)
            return;
        // Already engaging this very threat: re-entering would restart combat and the alarm.
        if (inCombat && currentTarget == target) return;
        if (villager.method_5869()) {
            return;
        }
        if (target instanceof class_1588 hostile
                && !isProactiveVillagerThreat(hostile, villager)) {
            return;
        }
        // A target outside the defended ground is admitted only by a live cornered lease on that
        // same target.
        if (!freshDefenseBoundsAllow(target)
                && !corneredSelfDefenseAdmissionActive(target)) {
            return; // Outside the defended ground, and no cornered lease admits it.
        }
        if (target.method_5667().equals(unreachableTargetId)
                && villager.method_37908().method_8510() < unreachableUntil) {
            return; // Honor the unreachable holdoff.
        }
        if (isUnsafeDownhillPursuit(target)) {
            refuseDownhillPursuit(target);
            return;
        }
        if (isUnsafeWaterEngagement(target)) {
            // A 100-tick holdoff stops the next target search from re-picking the same waterborne
            // threat at once.
            unreachableTargetId = target.method_5667();
            unreachableUntil = villager.method_37908().method_8510() + 100;
            Diagnostics.get().event("WATER_THREAT_BREAKOFF", villager,
                    "refused to charge a waterborne threat at "
                            + target.method_24515().method_23854());
            VillagerBrain b = SmartVillagerManager.getInstance().getBrain(villager);
            if (b != null) {
                b.breakAndFlee(target);
            }
            return;
        }
        // A new target replaces any vendetta on someone else.
        if (vendettaTarget != null && !vendettaTarget.equals(target.method_5667())) {
            vendettaTarget = null;
            vendettaLethal = false;
        }
        // Wind-up before the first approach, skipped when the villager was just hurt.
        if (!inCombat) {
            // The wind-up is 4 + (hash & 3), that is 4 to 7 ticks, per villager. It is set only on
            // a fresh entry, so a retarget during combat never adds one.
            aimTicks = villager.field_6235 > 0 ? 0 : 4 + (villager.method_5667().hashCode() & 3);
        }
        currentTarget = target;
        inCombat = true;
        retreating = false;
        combatTicks = 0;
        // A fresh entry clears the cooldown, so the first swing can land as soon as the wind-up
        // ends and the target is within 2.5 blocks.
        attackCooldown = 0;
        pathFails = 0;
        waterStallTicks = 0;

        // Equip best weapon and armor.
        inventory.equipBestWeapon();
        inventory.equipBestArmor();

        // Re-evaluate role and immediately alert nearby villagers so a lone spooked villager
        // doesn't fight alone.
        role = determineRole();
        // The alarm is raised after the combat state is set. mobilizeNearbyVillagers repeats the
        // bounds check itself.
        mobilizeNearbyVillagers(target);
    }

    /**
     * Turn on a hostile melee pursuer within 3 blocks while health still allows, striking
     * once and holding the fight under a short cornered lease.
     */
    public boolean enterCorneredSelfDefense(class_1309 target, float seriousWoundFloor) {
        float maxHealth = villager.method_6063();
        // A zero max health yields NaN, which every eligibility test rejects.
        float healthRatio = maxHealth > 0.0f ? villager.method_6032() / maxHealth : Float.NaN;
        float retreatFloor = retreatHealthFloor(role.courage);
        if (!corneredSelfDefenseEligible(villager.method_6109(), villager.method_5869(),
                target instanceof class_1588, isRangedFoe(target),
                target == null ? Double.POSITIVE_INFINITY : villager.method_5858(target),
                healthRatio, retreatFloor, seriousWoundFloor)) {
            return false;
        }
        return commitCorneredSelfDefense(target, seriousWoundFloor,
                "turned on the exact pursuer and opened a physical gap before its third attack");
    }

    /**
     * After at least two uninterrupted melee hits while fleeing, defend before a third,
     * provided health sits above the critical and at or below the serious wound floor.
     */
    public boolean enterCorneredAttritionDefense(class_1309 target, int uninterruptedContactHits,
                                                 float criticalWoundFloor, float seriousWoundFloor) {
        float maxHealth = villager.method_6063();
        float healthRatio = maxHealth > 0.0f ? villager.method_6032() / maxHealth : Float.NaN;
        if (!corneredAttritionDefenseEligible(villager.method_6109(), villager.method_5869(),
                target instanceof class_1588, isRangedFoe(target),
                target == null ? Double.POSITIVE_INFINITY : villager.method_5858(target),
                uninterruptedContactHits, healthRatio, criticalWoundFloor, seriousWoundFloor)) {
            return false;
        }
        return commitCorneredSelfDefense(target, seriousWoundFloor,
                "two uninterrupted melee catches proved flight was failing; defended before a third blow");
    }

    /** Defend against a melee intruder that has cornered this resident inside their home. */
    public boolean enterCorneredHomeIntruderDefense(class_1309 target, float healthyFloor) {
        float maxHealth = villager.method_6063();
        float healthRatio = maxHealth > 0.0f ? villager.method_6032() / maxHealth : Float.NaN;
        if (!corneredHomeIntruderBodyEligible(villager.method_6109(), villager.method_5869(),
                target instanceof class_1588, isRangedFoe(target),
                target == null ? Double.POSITIVE_INFINITY : villager.method_5858(target),
                healthRatio, healthyFloor)) {
            return false;
        }
        return commitCorneredSelfDefense(target, healthyFloor,
                "four failed escape bearings proved a melee intruder had cornered this resident inside their home");
    }

    /**
     * Adult, not submerged, facing a non-ranged hostile within 3 blocks, with health above
     * the healthy floor.
     */
    public static boolean corneredHomeIntruderBodyEligible(boolean baby, boolean submerged, boolean hostile,
                                                           boolean ranged, double distanceSq,
                                                           float healthRatio, float healthyFloor) {
        // Health must lie in (healthyFloor, 1.0]; a floor of 1.0 or more admits nothing.
        return !baby && !submerged && hostile && !ranged
                && Double.isFinite(distanceSq) && distanceSq >= 0.0 && distanceSq <= 9.0
                && Float.isFinite(healthRatio) && Float.isFinite(healthyFloor)
                && healthyFloor >= 0.0f && healthyFloor < 1.0f
                && healthRatio > healthyFloor && healthRatio <= 1.0f;
    }

    private boolean commitCorneredSelfDefense(class_1309 target, float woundFloor,
                                              String receiptDetail) {
        // The wound floor must lie in [0, 1). Otherwise no lease is written and nothing changes.
        if (!Float.isFinite(woundFloor) || woundFloor < 0.0f || woundFloor >= 1.0f) {
            return false;
        }
        // The lease fields are written before enterCombat because enterCombat admits an
        // out-of-bounds target only through corneredSelfDefenseAdmissionActive, which reads these
        // fields. Writing them afterwards would let the defense-bounds gate refuse the very
        // attacker this lease exists for.
        corneredSelfDefenseTargetId = target.method_5667();
        corneredSelfDefenseUntil = villager.method_37908().method_8510()
                + CORNERED_SELF_DEFENSE_TICKS;
        corneredSelfDefenseWoundFloor = woundFloor;
        enterCombat(target);
        // enterCombat refuses by returning early without reporting it, so admission is confirmed
        // by checking that this exact target is now current. Otherwise the half-written lease is
        // wiped so it cannot admit the target on a later call.
        boolean admitted = inCombat && currentTarget == target;
        if (!admitted) {
            clearCorneredSelfDefense();
            return false;
        }
        // The lease stands only if the counter-blow lands. A refused or missed strike ends combat,
        // and exitCombat clears the lease along with it.
        if (!performDefensiveFleeStrike(target, true)) {
            exitCombat();
            return false;
        }
        Diagnostics.get().event("CORNERED_SELF_DEFENSE_COUNTERSTRIKE", villager,
                receiptDetail);
        return true;
    }

    /**
     * Adult, not submerged, facing a non-ranged hostile within 3 blocks, and health still
     * above both the retreat floor and the serious wound floor.
     */
    public static boolean corneredSelfDefenseEligible(boolean baby, boolean submerged, boolean hostile,
                                                      boolean ranged, double distanceSq,
                                                      float healthRatio, float retreatFloor,
                                                      float seriousWoundFloor) {
        // healthRatio <= 1.0 also rejects NaN, since every comparison with NaN is false.
        return !baby && !submerged && hostile && !ranged
                && Double.isFinite(distanceSq) && distanceSq >= 0.0 && distanceSq <= 9.0
                && healthRatio <= 1.0f
                && committedPostHitHealthAllows(healthRatio, retreatFloor, seriousWoundFloor);
    }

    /**
     * Adult, not submerged, facing a non-ranged hostile within 3 blocks after at least two
     * uninterrupted contact hits, with health above the critical floor and at or below the
     * serious wound floor.
     */
    public static boolean corneredAttritionDefenseEligible(boolean baby, boolean submerged, boolean hostile,
                                                           boolean ranged, double distanceSq,
                                                           int uninterruptedContactHits, float healthRatio,
                                                           float criticalWoundFloor,
                                                           float seriousWoundFloor) {
        // The critical floor must be strictly below the serious floor. Health must lie in
        // (critical, serious], so a healthier villager does not qualify here.
        return !baby && !submerged && hostile && !ranged
                && Double.isFinite(distanceSq) && distanceSq >= 0.0 && distanceSq <= 9.0
                && uninterruptedContactHits >= 2
                && Float.isFinite(criticalWoundFloor) && Float.isFinite(seriousWoundFloor)
                && criticalWoundFloor >= 0.0f && seriousWoundFloor <= 1.0f
                && criticalWoundFloor < seriousWoundFloor
                && Float.isFinite(healthRatio) && healthRatio > criticalWoundFloor
                && healthRatio <= seriousWoundFloor;
    }

    /** Whether a live cornered lease admits {@code target} at combat entry. */
    private boolean corneredSelfDefenseAdmissionActive(class_1309 target) {
        // Admission tests any target against the lease. The hold test below additionally requires
        // that target to be the current one while in combat.
        return target != null && target.method_5667().equals(corneredSelfDefenseTargetId)
                && corneredSelfDefenseLeaseActive(villager.method_37908().method_8510(),
                corneredSelfDefenseUntil, villager.method_5858(target),
                target.method_5805() && !target.method_31481());
    }

    /** Whether the current fight is the one held by a live cornered lease. */
    private boolean corneredSelfDefenseHoldActive() {
        return inCombat && currentTarget != null
                && currentTarget.method_5667().equals(corneredSelfDefenseTargetId)
                && corneredSelfDefenseLeaseActive(villager.method_37908().method_8510(),
                corneredSelfDefenseUntil, villager.method_5858(currentTarget),
                currentTarget.method_5805() && !currentTarget.method_31481());
    }

    /** Length of a cornered self-defense lease. */
    private static final long CORNERED_SELF_DEFENSE_TICKS = 40L;
    /** The lease lapses once the attacker is more than 6 blocks away. */
    private static final double CORNERED_SELF_DEFENSE_RELEASE_DISTANCE_SQ = 36.0;
    /** Distance at or within which the villager strikes rather than holds. */
    private static final double CORNERED_SELF_DEFENSE_STRIKE_DISTANCE = 2.5;

    public static boolean corneredSelfDefenseLeaseActive(long now, long until, double distanceSq,
                                                         boolean liveTarget) {
        if (!liveTarget || until == Long.MIN_VALUE || !Double.isFinite(distanceSq)
                || distanceSq < 0.0 || distanceSq > CORNERED_SELF_DEFENSE_RELEASE_DISTANCE_SQ) {
            return false;
        }
        // The lease is live only while 0 < remaining <= 40. A deadline further ahead than one
        // lease length is rejected rather than honoured, so a lease never reaches more than 40
        // ticks past the current clock.
        long remaining = until - now;
        // Live only within the lease window; a remaining time beyond it is rejected too.
        return remaining > 0 && remaining <= CORNERED_SELF_DEFENSE_TICKS;
    }

    /**
     * While the cornered lease holds and the attacker is within the release distance, a
     * wounded villager keeps fighting instead of retreating.
     */
    public static boolean shouldHoldCorneredSelfDefenseAtWound(boolean corneredLeaseActive,
                                                               double targetDistanceSq) {
        return corneredLeaseActive && Double.isFinite(targetDistanceSq)
                && targetDistanceSq >= 0.0
                && targetDistanceSq <= CORNERED_SELF_DEFENSE_RELEASE_DISTANCE_SQ;
    }

    /**
     * While cornered and at or below the wound floor, hold ground when the attacker is
     * beyond strike distance but still within the release distance.
     */
    public static boolean corneredSelfDefenseGapGuardActive(boolean corneredLeaseActive,
                                                            float healthRatio, float woundFloor,
                                                            double targetDistance) {
        // The hold applies only for an attacker between 2.5 and 6 blocks away (6 compared as 36
        // squared), with health above 0 and at or below the wound floor.
        return corneredLeaseActive && Float.isFinite(healthRatio)
                && Float.isFinite(woundFloor) && woundFloor >= 0.0f && woundFloor < 1.0f
                && healthRatio > 0.0f && healthRatio <= woundFloor
                && Double.isFinite(targetDistance) && targetDistance > CORNERED_SELF_DEFENSE_STRIKE_DISTANCE
                && targetDistance * targetDistance
                        <= CORNERED_SELF_DEFENSE_RELEASE_DISTANCE_SQ;
    }

    /**
     * While cornered, a failed path to an attacker beyond strike distance but within the
     * release distance means hold ground rather than count a path failure.
     */
    public static boolean corneredContactPathFailureShouldHold(boolean corneredLeaseActive,
                                                               double targetDistance) {
        // The window is the same as the gap guard, 2.5 < distance <= 6 blocks, but without the
        // health condition.
        return corneredLeaseActive && Double.isFinite(targetDistance)
                && targetDistance > CORNERED_SELF_DEFENSE_STRIKE_DISTANCE
                && targetDistance * targetDistance <= CORNERED_SELF_DEFENSE_RELEASE_DISTANCE_SQ;
    }

    /**
     * When a cornered lease has just ended with health at or below its wound floor, the
     * villager must withdraw to recover rather than fight on.
     */
    public static boolean corneredSelfDefenseReleaseNeedsRecovery(boolean corneredLeaseEnded,
                                                                  float healthRatio,
                                                                  float woundFloor) {
        // Recovery is forced only when the ended lease had a valid floor in [0, 1) and health sits
        // in (0, floor].
        return corneredLeaseEnded && Float.isFinite(healthRatio)
                && Float.isFinite(woundFloor) && woundFloor >= 0.0f && woundFloor < 1.0f
                && healthRatio > 0.0f && healthRatio <= woundFloor;
    }

    private void clearCorneredSelfDefense() {
        corneredSelfDefenseTargetId = null;
        corneredSelfDefenseUntil = Long.MIN_VALUE;
        corneredSelfDefenseWoundFloor = Float.NaN;
    }

    // ===== DEFENSE RALLY -------------------------------------------

    /**
     * Enter combat to answer a damage alarm, using the victim's position as the defense
     * anchor for {@link #RALLY_DEFENSE_ANCHOR_TICKS} ticks or until combat exits.
     */
    public boolean enterCombatForRally(class_1309 target, class_2338 victimAnchor) {
        // Any earlier rally anchor is dropped first. The new anchor is stored before enterCombat
        // because enterCombat's bounds check goes through defenseAnchor, which prefers a live
        // rally anchor over the village anchor.
        clearRallyDefenseAnchor();
        if (victimAnchor != null && villager.method_37908() != null) {
            rallyDefenseAnchor = victimAnchor;
            rallyDefenseAnchorUntil = villager.method_37908().method_8510()
                    + RALLY_DEFENSE_ANCHOR_TICKS;
        }
        enterCombat(target);
        // If enterCombat refused the target, the anchor would otherwise keep steering
        // defenseAnchor for up to 200 ticks with no fight behind it.
        if (!inCombat) {
            clearRallyDefenseAnchor();
        }
        return inCombat;
    }

    /**
     * Test hook: enter combat with the defense leash bypassed for a short window.
     */
    public boolean debugEnterCombatForOutnumberedProof(class_1309 target) {
        if (target == null || villager.method_37908() == null) {
            return false;
        }
        // The 40-tick bypass is set before enterCombat so freshDefenseBoundsAllow already sees it.
        // It is withdrawn again if combat was still refused.
        debugLeashBypassUntil = villager.method_37908().method_8510() + 40L;
        enterCombat(target);
        if (!inCombat) {
            debugLeashBypassUntil = Long.MIN_VALUE;
        }
        return inCombat;
    }

    /** Stand down: clear target, leases and non-lethal vendetta; lower shield, unequip weapon. */
    public void exitCombat() {
        // Exit clears the debug bypass, cornered lease and rally anchor, so none can carry over
        // into the next fight.
        inCombat = false;
        currentTarget = null;
        debugLeashBypassUntil = Long.MIN_VALUE;
        clearCorneredSelfDefense();
        clearRallyDefenseAnchor();
        // Clear non-lethal vendetta target on exit
        if (vendettaTarget != null && !vendettaLethal) {
            vendettaTarget = null; // One-shot sparring match
        }
        // The catharsis flag resets on every exit, even when a lethal vendetta survives.
        nonLethalVendettaCatharsisApplied = false;
        aimTicks = 0;
        retreating = false;
        combatTicks = 0;
        villager.method_5728(false);
        if (villager.method_6115())
            villager.method_6021(); // Lower shield
        // The weapon is unequipped on every exit, and enterCombat re-equips the best one on the
        // next entry.
        inventory.unequipWeapon();
    }

    /**
     * A wounded villager abandons a losing fight and seeks cover, treating the threat as
     * unreachable for a while.
     *
     * @return whether a breakoff fired this tick
     */
    private boolean breakOffWoundedToShelter() {
        class_1309 threat = currentTarget;
        if (threat == null || !threat.method_5805() || threat.method_31481()) {
            return false;
        }
        unreachableTargetId = threat.method_5667();
        // The wounded holdoff is 200 ticks, twice the 100 used for water, unreachable-path and
        // ranged break-offs.
        unreachableUntil = villager.method_37908().method_8510() + 200;
        exitCombat();
        Diagnostics.get().event("WOUNDED_BREAKOFF", villager,
                "left a losing fight to seek cover at " + villager.method_24515().method_23854());
        VillagerBrain brain = SmartVillagerManager.getInstance().getBrain(villager);
        if (brain != null) {
            brain.breakAndFlee(threat);
        } else {
            villager.method_5942().method_6340();
        }
        return true;
    }

    /** Outnumbered: leave the fight and flee from the current threat. */
    private void breakOffOutnumberedToFlight() {
        class_1309 threat = currentTarget;
        class_2338 from = villager.method_24515();
        exitCombat();
        Diagnostics.get().event("OUTNUMBERED_RETREAT", villager,
                "allies fell; broke contact with the losing fight at " + from.method_23854());
        VillagerBrain brain = SmartVillagerManager.getInstance().getBrain(villager);
        if (brain != null && threat != null && threat.method_5805() && !threat.method_31481()) {
            brain.breakAndFlee(threat);
        } else {
            villager.method_5942().method_6340();
        }
    }

    /**
     * Resolve to fight: bravery times courage, plus 0.35 per ally, minus 0.4 per enemy
     * beyond allies + 1.
     */
    public static float combatResolve(float bravery, float courage, int allies, int enemies) {
        // Only enemies beyond allies + 1 cost resolve. Example: 2 allies and 3 enemies cost
        // nothing; 2 allies and 5 enemies cost 2 × 0.4 = 0.8.
        return bravery * courage + allies * 0.35f
                - Math.max(0, enemies - allies - 1) * 0.4f;
    }

    /**
     * Whether another villager counts as a ready ally: not retreating, above 30% health, and
     * either engaged or available in a non-civilian role.
     */
    public static boolean combatReadyAlly(CombatRole role, boolean engaged, boolean available,
                                          boolean retreating, float healthRatio) {
        // An ally at or below 30% health, or retreating, never counts. An idle ally counts only
        // when available and not a CIVILIAN.
        return role != null && !retreating && !(healthRatio <= RETREAT_HEALTH_THRESHOLD)
                && (engaged || (available && role != CombatRole.CIVILIAN));
    }

    /**
     * An engaged ally supports this defense when it fights the same (or unscoped) target, or
     * when both targets are live hostiles and the ally's target is within the local range.
     */
    public static boolean engagedAllySupportsLocalDefense(boolean exactOrUnscopedTarget,
                                                          boolean intendedTargetHostile,
                                                          boolean allyTargetHostile,
                                                          boolean allyTargetAlive,
                                                          double allyTargetDistanceSquared,
                                                          double localRange) {
        if (exactOrUnscopedTarget) {
            return true;
        }
        // The ally's target must lie within localRange, compared squared. Example: range 16
        // accepts a squared distance of at most 256.
        return intendedTargetHostile && allyTargetHostile && allyTargetAlive
                && Double.isFinite(allyTargetDistanceSquared) && allyTargetDistanceSquared >= 0.0
                && Double.isFinite(localRange) && localRange >= 0.0
                && allyTargetDistanceSquared <= localRange * localRange;
    }

    private boolean hasFreshMeleeSurvivalMargin(class_1309 intendedTarget, int readyAllies) {
        if (!(intendedTarget instanceof class_1588) || isRangedFoe(intendedTarget)) {
            return true; // only non-ranged hostiles are judged by their melee hit
        }
        // A target without the attack-damage attribute cannot be judged by its hit, so it is not
        // refused on this ground.
        if (intendedTarget.method_5996(class_5134.field_23721) == null) {
            return true; // no attack damage attribute to judge by
        }
        double rawDamage = intendedTarget.method_45325(class_5134.field_23721);
        double armorToughness = villager.method_45325(class_5134.field_23725);
        // A non-finite damage or toughness value refuses the fight rather than letting a NaN pass
        // the margin test.
        if (!Double.isFinite(rawDamage) || !Double.isFinite(armorToughness)) {
            return false;
        }
        // The expected hit is the target's raw attack damage after this villager's armor and
        // toughness, which is what the survival margin compares against current health.
        float expectedHit = class_1280.method_5496(villager, (float) rawDamage,
                villager.method_48923().method_48812(intendedTarget),
                villager.method_6096(), (float) armorToughness);
        return freshMeleeSurvivalMargin(villager.method_6032(), expectedHit, readyAllies);
    }

    /**
     * Whether this villager is willing to take on {@code intendedTarget} right now, judged by
     * target admissibility, health, survival margin and resolve.
     */
    public boolean shouldFight(class_1309 intendedTarget) {
        return shouldFight(intendedTarget, false);
    }

    /**
     * As {@link #shouldFight(class_1309)}, for callers that have already checked the defense
     * bounds themselves.
     */
    public boolean shouldFightWithinProvenDefenseBounds(class_1309 intendedTarget) {
        return shouldFight(intendedTarget, true);
    }

    private boolean shouldFight(class_1309 intendedTarget, boolean defenseBoundsAlreadyProven) {
        if (defenseBoundsAlreadyProven
                ? !canAcceptFreshCombatTargetExceptDefenseBounds(intendedTarget)
                : !canAcceptFreshCombatTarget(intendedTarget)) return false;
        // A villager that walked away from a losing fight waits out its tactical disengage.
        if (tacticalDisengageActive(villager.method_37908().method_8510(),
                tacticalDisengageUntil)) {
            return false;
        }
        // Finish ranged recovery once health has come back; until then, refuse.
        float healthRatio = villager.method_6032() / villager.method_6063();
        float rangedFleeFloor = rangedFleeFloor(role.courage);
        // Recovery is cleared before the refusal check below, so a villager whose health has come
        // back is not refused on stale state.
        if (rangedDisengaging && rangedRecoveryComplete(healthRatio, rangedFleeFloor)) {
            clearRangedRecovery();
        }
        if (rangedDisengaging && healthRatio <= rangedFleeFloor) {
            return false;
        }
        // Example: WARRIOR courage 0.8 gives 0.40 + 0.25 = 0.65. DEFENDER courage 1.2 gives 0.32 +
        // 0.25 = 0.57. The result is capped at 0.65, so SCOUT and CIVILIAN also need more than
        // 0.65.
        if (healthRatio <= reengageHealthFloor(role.courage)) return false;
        int[] ah = countNearbyAlliesAndHostiles(16.0, intendedTarget);
        int allies = ah[0], enemies = ah[1];
        if (!hasFreshMeleeSurvivalMargin(intendedTarget, allies)) return false;
        float resolve = combatResolve(personality.getBravery(), role.courage, allies, enemies);
        if (role == CombatRole.CIVILIAN) {
            // A CIVILIAN needs both bravery above 0.82 and resolve above 1.0, double the 0.5 other
            // roles need.
            return personality.getBravery() > 0.82f && resolve > 1.0f;
        }
        return resolve > 0.5f;
    }

    public static boolean tacticalDisengageActive(long now, long until) {
        return now < until;
    }

    /**
     * Ready villager allies able to back this engagement vs proactive hostile mobs within
     * {@code range}.
     */
    private int[] countNearbyAlliesAndHostiles(double range, class_1309 intendedTarget) {
        int allies = 0, hostiles = 0;
        class_238 box = villager.method_5829().method_1014(range);
        for (class_1297 e : villager.method_37908().method_8335(villager, box)) {
            if (e instanceof class_1646 v && v != villager && v.method_5805()) {
                VillagerBrain brain = SmartVillagerManager.getInstance().getBrain(v);
                if (brain != null) {
                    CombatSystem ally = brain.getCombatSystem();
                    float health = v.method_6032() / v.method_6063();
                    class_1309 allyTarget = ally.getCurrentTarget();
                    // With no intended target, any engaged ally counts as committed. With one, an
                    // engaged ally counts if it fights the same entity or passes the local-hostile
                    // test.
                    boolean exactOrUnscopedTarget = intendedTarget == null || allyTarget == intendedTarget;
                    boolean committedToLocalDefense = ally.isInCombat()
                            && engagedAllySupportsLocalDefense(exactOrUnscopedTarget,
                            intendedTarget instanceof class_1588,
                            allyTarget instanceof class_1588,
                            allyTarget != null && allyTarget.method_5805()
                                    && !allyTarget.method_31481(),
                            allyTarget == null ? Double.POSITIVE_INFINITY
                                    : villager.method_5858(allyTarget),
                            range);
                    if (combatReadyAlly(ally.getRole(), committedToLocalDefense,
                            brain.canOfferCombatSupportAgainst(intendedTarget),
                            ally.isRetreating(), health)) {
                        allies++;
                    }
                }
            } else if (e instanceof class_1588 h && h.method_5805()
                    && isProactiveVillagerThreat(h, villager)) {
                hostiles++;
            }
        }
        return new int[] { allies, hostiles };
    }

    /**
     * Whether {@code target} may be engaged fresh: admissible, and inside the defense bounds
     * (unless a lethal vendetta or the debug bypass applies).
     */
    public boolean canAcceptFreshCombatTarget(class_1309 target) {
        return canAcceptFreshCombatTargetExceptDefenseBounds(target)
                && freshDefenseBoundsAllow(target);
    }

    private boolean canAcceptFreshCombatTargetExceptDefenseBounds(class_1309 target) {
        if (target == null || !target.method_5805() || target.method_31481()) return false;
        // An entity that is already the current target is accepted before the swim, holdoff,
        // downhill and water tests.
        if (inCombat && currentTarget == target) return true;
        if (villager.method_5869()) return false;
        if (target instanceof class_1588 hostile && !isProactiveVillagerThreat(hostile, villager)) {
            return false;
        }
        if (target.method_5667().equals(unreachableTargetId)
                && villager.method_37908().method_8510() < unreachableUntil) return false;
        // The downhill and water refusals apply to fresh targets as well as to targets already
        // being fought.
        return !isUnsafeDownhillPursuit(target) && !isUnsafeWaterEngagement(target);
    }

    /**
     * Whether the fight in progress may continue after being hit by {@code attacker}: the
     * attacker and current target are live, the attacker is no creeper and not in unsafe
     * water, and health (or an exact cornered contact) still allows it.
     */
    public boolean canContinueCommittedFightAfterHit(class_1309 attacker, boolean rangedWithdrawal,
                                                     float seriousWoundFloor) {
        float maxHealth = villager.method_6063();
        float healthRatio = maxHealth > 0.0f ? villager.method_6032() / maxHealth : Float.NaN;
        float retreatFloor = retreatHealthFloor(role.courage);
        if (lethalVendettaOnCurrentTarget()) retreatFloor *= 0.5f;
        boolean exactCorneredContact = attacker != null && attacker == currentTarget
                && shouldHoldCorneredSelfDefenseAtWound(corneredSelfDefenseHoldActive(),
                villager.method_5858(attacker));
        return inCombat && !retreating && !rangedWithdrawal && attacker != null
                && attacker.method_5805() && !attacker.method_31481()
                && currentTarget != null && currentTarget.method_5805()
                && !currentTarget.method_31481()
                && !(attacker instanceof class_1548)
                && !isUnsafeWaterEngagement(attacker)
                && committedPostHitBodyAllows(healthRatio, retreatFloor, seriousWoundFloor,
                exactCorneredContact);
    }

    /** Proactive hostiles within {@code range} and at most 3 blocks above or below the villager. */
    public int countImmediateSameLevelHostiles(double range) {
        int count = 0;
        double rangeSq = range * range;
        // The box spans 3 blocks up and down. The explicit Y test then limits it to feet within 3
        // blocks of the villager's own.
        class_238 box = villager.method_5829().method_1009(range, 3.0, range);
        for (class_1297 e : villager.method_37908().method_8335(villager, box)) {
            if (e instanceof class_1588 hostile && hostile.method_5805()
                    && Math.abs(hostile.method_23318() - villager.method_23318()) <= 3.0
                    && villager.method_5858(hostile) <= rangeSq && isProactiveVillagerThreat(hostile, villager)) {
                count++;
            }
        }
        return count;
    }

    /** Horizontal check: whether {@code target} lies beyond {@code radius} of {@code centre}. */
    public static boolean outsideDefenseLeash(class_2338 centre, class_2338 target, int radius) {
        if (centre == null || target == null || radius < 0) {
            return false;
        }
        // Coordinates are widened to long before squaring so large block offsets cannot overflow
        // int. The check is horizontal only, and a point exactly at the radius counts as inside.
        // Example: centre (0,0), target (30,20) gives 900 + 400 = 1300 > 32² = 1024, which is
        // outside.
        long dx = (long) target.method_10263() - centre.method_10263();
        long dz = (long) target.method_10260() - centre.method_10260();
        return dx * dx + dz * dz > (long) radius * radius;
    }

    /** Whether every node of a non-empty path stays within {@code radius} of {@code centre}. */
    public static boolean combatPathStaysWithinDefenseLeash(class_2338 centre, class_11 path, int radius) {
        // A null or empty path is rejected, so a path with no nodes never passes. Every node is
        // tested against the radius, not just the endpoint, so a route that loops outside and back
        // is refused.
        if (centre == null || path == null || path.method_38() <= 0 || radius < 0) {
            return false;
        }
        for (int i = 0; i < path.method_38(); i++) {
            if (outsideDefenseLeash(centre, path.method_40(i).method_22879(), radius)) {
                return false;
            }
        }
        return true;
    }

    /** Active rally anchor if any, otherwise the brain's defense anchor or the village centre. */
    private class_2338 defenseAnchor() {
        // With no world the clock reads Long.MAX_VALUE. That makes the remaining time negative, so
        // the rally anchor reads as inactive and is cleared.
        long now = villager.method_37908() == null ? Long.MAX_VALUE : villager.method_37908().method_8510();
        if (rallyDefenseAnchorActive(now, rallyDefenseAnchorUntil, rallyDefenseAnchor != null)) {
            return rallyDefenseAnchor;
        }
        clearRallyDefenseAnchor();
        VillagerBrain brain = SmartVillagerManager.getInstance().getBrain(villager);
        return brain != null ? brain.getDefenseAnchor()
                : VillageManager.getInstance().getVillageCenter(villager.method_5667());
    }

    private void clearRallyDefenseAnchor() {
        rallyDefenseAnchor = null;
        rallyDefenseAnchorUntil = Long.MIN_VALUE;
    }

    public static boolean rallyDefenseAnchorActive(long now, long until, boolean anchorKnown) {
        if (!anchorKnown || until == Long.MIN_VALUE) {
            return false;
        }
        long remaining = until - now;
        // This follows the same window rule as the cornered lease: active only while 0 < remaining
        // <= 200. A deadline set from a later clock cannot pin the anchor in place.
        return remaining > 0L && remaining <= RALLY_DEFENSE_ANCHOR_TICKS;
    }

    public static boolean rallyDefenseWithinAnchor(class_2338 anchor, class_2338 defender, class_2338 threat,
                                                   int radius) {
        return anchor != null && defender != null && threat != null
                && !outsideDefenseLeash(anchor, defender, radius)
                && !outsideDefenseLeash(anchor, threat, radius);
    }

    /**
     * The anchor for answering a damage alarm: the lived anchor when defender and threat are
     * both within it, otherwise the victim's position when the victim is badly hurt (at most
     * a quarter health), the defender is within 16 blocks and the threat within 4 of it.
     */
    public static class_2338 resolveDamageRallyAnchor(class_2338 livedAnchor, class_2338 victim,
                                                      class_2338 defender, class_2338 threat,
                                                      int ordinaryRadius, float victimHealthRatio) {
        if (rallyDefenseWithinAnchor(livedAnchor, defender, threat, ordinaryRadius)) {
            return livedAnchor;
        }
        // The victim path needs a victim health ratio in (0, 0.25], the defender within 16 blocks
        // of the victim and the threat within 4 blocks.
        if (victim == null || defender == null || threat == null || !Float.isFinite(victimHealthRatio)
                || victimHealthRatio <= 0.0f || victimHealthRatio > 0.25f) {
            return null;
        }
        if (outsideDefenseLeash(victim, defender, 16)) {
            return null;
        }
        if (outsideDefenseLeash(victim, threat, 4)) {
            return null;
        }
        return victim.method_10062();
    }

    public static boolean ordinaryDefenseWithinBounds(class_2338 centre, class_2338 defender, class_2338 threat,
                                                      int defenderRadius, int threatRadius) {
        return centre != null && defender != null && threat != null
                && !outsideDefenseLeash(centre, defender, defenderRadius)
                && !outsideDefenseLeash(centre, threat, threatRadius);
    }

    /**
     * Whether the defender or its live target has left the defended ground around the anchor.
     * A lethal vendetta on the current target or the debug bypass lifts the leash.
     */
    private boolean ordinaryDefenseLeashBroken() {
        if (lethalVendettaOnCurrentTarget() || debugLeashBypassActive()) return false;
        class_2338 centre = defenseAnchor();
        if (currentTarget != null && currentTarget.method_5805()) {
            // With a live target, the defender must stay within 40 blocks and the target within 32
            // blocks of the anchor. With no anchor at all, ordinaryDefenseWithinBounds is false,
            // so the leash counts as broken.
            return !ordinaryDefenseWithinBounds(centre, villager.method_24515(),
                    currentTarget.method_24515(), VILLAGE_DEFENDER_MUSTER_LEASH,
                    VILLAGE_DEFENSE_LEASH);
        }
        // Without a live target only the defender's position is tested. outsideDefenseLeash treats
        // a missing anchor as not outside, so no anchor means no break here.
        return outsideDefenseLeash(centre, villager.method_24515(), VILLAGE_DEFENDER_MUSTER_LEASH);
    }

    private boolean freshDefenseBoundsAllow(class_1309 target) {
        if (target == null) return false;
        // A lethal vendetta on this target or the debug bypass skips both leash radii at entry.
        if (debugLeashBypassActive()
                || lethalVendettaDecision(vendettaLethal, vendettaTarget, target.method_5667())) {
            return true;
        }
        return ordinaryDefenseWithinBounds(defenseAnchor(), villager.method_24515(),
                target.method_24515(), VILLAGE_DEFENDER_MUSTER_LEASH, VILLAGE_DEFENSE_LEASH);
    }

    private boolean ordinaryDefensePathAllowed(class_11 path) {
        return lethalVendettaOnCurrentTarget() || debugLeashBypassActive()
                || combatPathStaysWithinDefenseLeash(defenseAnchor(), path,
                VILLAGE_DEFENDER_MUSTER_LEASH);
    }

    /** Game-time horizon for the debug leash bypass. */
    private long debugLeashBypassUntil = Long.MIN_VALUE;

    private boolean debugLeashBypassActive() {
        return debugLeashBypassActive(villager.method_37908() == null
                        ? Long.MAX_VALUE : villager.method_37908().method_8510(),
                debugLeashBypassUntil);
    }

    /** The bypass holds while {@code now} is before {@code bypassUntil}. */
    public static boolean debugLeashBypassActive(long now, long bypassUntil) {
        return now < bypassUntil;
    }

    /** Whether a lethal vendetta names the current target. */
    private boolean lethalVendettaOnCurrentTarget() {
        return lethalVendettaDecision(vendettaLethal, vendettaTarget,
                currentTarget != null ? currentTarget.method_5667() : null);
    }

    /** Whether a lethal vendetta names the given target. */
    public static boolean lethalVendettaDecision(boolean lethal, UUID vendettaTarget,
                                                 UUID currentTarget) {
        // A null current target never matches, since equals(null) is false.
        return lethal && vendettaTarget != null && vendettaTarget.equals(currentTarget);
    }

    /**
     * The chase has left the defended ground: stop, hold off from this threat for a while,
     * and return to the village.
     */
    private void breakOffForDefenseLeash() {
        class_1309 threat = currentTarget;
        class_2338 centre = defenseAnchor();
        class_2338 body = villager.method_24515();
        class_2338 target = threat != null ? threat.method_24515() : null;
        if (threat != null) {
            unreachableTargetId = threat.method_5667();
            unreachableUntil = villager.method_37908().method_8510() + 200;
        }
        exitCombat();
        Diagnostics.get().event("COMBAT_LEASH_BREAK", villager,
                "stopped the chase beyond the village's defensible ground; anchor="
                        + (centre == null ? "none" : centre.method_23854())
                        + " body=" + body.method_23854()
                        + " target=" + (target == null ? "none" : target.method_23854()));
        VillagerBrain brain = SmartVillagerManager.getInstance().getBrain(villager);
        if (brain != null) {
            brain.returnToVillageAfterDefense();
        }
    }

    /**
     * Water breakoff: stand down, refuse this threat for a cooldown, and let the brain
     * flee from it.
     */
    public void breakOffForWater() {
        class_1309 threat = currentTarget;
        if (threat != null) {
            unreachableTargetId = threat.method_5667();
            unreachableUntil = villager.method_37908().method_8510() + 100;
        }
        exitCombat();
        if (threat != null) {
            VillagerBrain b = SmartVillagerManager.getInstance().getBrain(villager);
            if (b != null) b.breakAndFlee(threat);
        }
    }

    /**
     * Villagers break off from creepers and let the brain flee instead of hugging their
     * own executioner. Same disengage as {@link #breakOffForWater}: refuse the threat for a
     * cooldown, exit combat, hand off to flee.
     */
    private void fleeFromCreeper() {
        class_1309 threat = currentTarget;
        if (threat != null) {
            unreachableTargetId = threat.method_5667();
            unreachableUntil = villager.method_37908().method_8510() + 100;
        }
        exitCombat();
        Diagnostics.get().event("CREEPER_FLEE", villager, "broke off from a creeper");
        if (threat != null) {
            VillagerBrain b = SmartVillagerManager.getInstance().getBrain(villager);
            if (b != null) b.breakAndFlee(threat);
        }
    }

    /** Witches, skeletons holding a bow (not wither skeletons) and drowned holding a trident. */
    public static boolean isRangedFoe(class_1309 e) {
        // && binds tighter than ||, so the held-item tests apply only to their own type and a
        // class_1640 counts whatever it holds.
        return e instanceof class_1640
                || e instanceof class_1547 && !(e instanceof class_1639)
                        && e.method_6047().method_31574(class_1802.field_8102)
                || e instanceof class_1551 && e.method_6047().method_31574(class_1802.field_8547);
    }

    /** Squared reach of the foe's ranged weapon as currently held; 0 if none. */
    public static double rangedAttackReachSquared(class_1309 e) {
        if (e instanceof class_1640) {
            return 100.0;
        }
        if (e instanceof class_1547 && !(e instanceof class_1639)
                && e.method_6047().method_31574(class_1802.field_8102)) {
            return 225.0;
        }
        if (e instanceof class_1551 && e.method_6047().method_31574(class_1802.field_8547)) {
            return 100.0;
        }
        return 0.0;
    }

    public static boolean unsafeWaterEngagementDecision(boolean targetSubmerged, boolean drownedTouchingWater,
                                                        boolean villagerTouchingWater) {
        // A class_1551 target touching water is always unsafe. Any other target is unsafe only
        // when submerged while the villager is out of water.
        return drownedTouchingWater || targetSubmerged && !villagerTouchingWater;
    }

    private boolean isUnsafeWaterEngagement(class_1309 target) {
        return target != null && unsafeWaterEngagementDecision(target.method_5869(),
                target instanceof class_1551 && target.method_5799(), villager.method_5799());
    }

    /** At least 4 blocks downhill and more than 6 blocks away horizontally. */
    public static boolean unsafeDownhillPursuitDecision(int villagerY, int targetY, double horizontalDistanceSquared) {
        // Example: 5 blocks below and 7 away horizontally (49 > 36) is refused. 5 below and 5 away
        // (25) is allowed, as is 3 below at any distance.
        return villagerY - targetY >= 4 && horizontalDistanceSquared > 36.0;
    }

    private boolean isUnsafeDownhillPursuit(class_1309 target) {
        if (target == null) {
            return false;
        }
        double dx = target.method_23317() - villager.method_23317();
        double dz = target.method_23321() - villager.method_23321();
        return unsafeDownhillPursuitDecision(villager.method_31478(), target.method_31478(), dx * dx + dz * dz);
    }

    /** Refuse a downhill chase: hold off from the threat for a while and flee from it. */
    private void refuseDownhillPursuit(class_1309 threat) {
        if (threat == null) {
            return;
        }
        unreachableTargetId = threat.method_5667();
        // Math.max keeps a longer holdoff that is already running; this refusal sets at least 200
        // ticks.
        unreachableUntil = Math.max(unreachableUntil, villager.method_37908().method_8510() + 200L);
        if (inCombat) {
            exitCombat();
        }
        Diagnostics.get().event("DOWNHILL_CHASE_REFUSED", villager,
                "held defensible ground above threat at " + threat.method_24515().method_23854());
        VillagerBrain brain = SmartVillagerManager.getInstance().getBrain(villager);
        if (brain != null) {
            brain.breakAndFlee(threat);
        }
    }

    private void breakOffForDownhillPursuit() {
        // The refusal ends combat itself while a fight is running.
        refuseDownhillPursuit(currentTarget);
    }

    /**
     * Break off from a ranged foe that keeps its distance: refuse it for a cooldown and let
     * the brain flee.
     */
    private void breakOffFromRanged() {
        class_1309 threat = currentTarget;
        if (threat != null) {
            unreachableTargetId = threat.method_5667();
            unreachableUntil = villager.method_37908().method_8510() + 100;
        }
        exitCombat();
        Diagnostics.get().event("RANGED_BREAKOFF", villager,
                "broke off from a kiting archer at " + villager.method_24515().method_23854());
        if (threat != null) {
            VillagerBrain b = SmartVillagerManager.getInstance().getBrain(villager);
            if (b != null) b.breakAndFlee(threat);
        }
    }

    // ===== VENDETTA SYSTEM =====

    /**
     * Set a vendetta target.
     *
     * @param lethal true = lethal vendetta (may kill); false = non-lethal
     */
    public void setVendettaTarget(UUID target, boolean lethal) {
        // Catharsis resets only when the target or its lethality changes. Setting the same
        // vendetta again keeps it.
        if (!Objects.equals(vendettaTarget, target) || vendettaLethal != lethal) {
            nonLethalVendettaCatharsisApplied = false;
        }
        vendettaTarget = target;
        vendettaLethal = lethal;
    }

    // ===== PERSISTENCE =====

    /**
     * Save combat state to NBT.
     * Only LETHAL vendettas survive a reload; non-lethal vendettas are intentionally
     * one-shot sparring matches.
     */
    public class_2487 toNbt() {
        class_2487 nbt = new class_2487();
        // Nothing is written for a non-lethal vendetta, so it is gone after a reload.
        if (vendettaTarget != null && vendettaLethal) {
            nbt.method_25927("vendettaTarget", vendettaTarget);
            nbt.method_10556("vendettaLethal", vendettaLethal);
        }

        if (rangedDisengaging) {
            nbt.method_10556("rangedDisengaging", true);
        }
        // The threat id is written on its own, but loading reads it back only when the disengaging
        // flag was saved.
        if (rangedDisengagingThreatId != null) {
            nbt.method_25927("rangedDisengagingThreat", rangedDisengagingThreatId);
        }
        if (firstStandRecorded) {
            nbt.method_10556("firstStand", true);
        }

        return nbt;
    }

    /**
     * Load combat state from NBT.
     * Only LETHAL vendettas are restored; non-lethal ones are discarded.
     */
    public void loadFromNbt(class_2487 nbt) {
        // Without a saved lethal vendetta, loading leaves any vendetta already in memory
        // unchanged.
        if (nbt.method_10545("vendettaTarget") && nbt.method_10577("vendettaLethal")) {
            vendettaTarget = nbt.method_25926("vendettaTarget");
            vendettaLethal = true;
        }

        rangedDisengaging = nbt.method_10577("rangedDisengaging");
        rangedDisengagingThreatId = rangedDisengaging && nbt.method_25928("rangedDisengagingThreat")
                ? nbt.method_25926("rangedDisengagingThreat") : null;
        // Persisted so the first stand is recorded only once.
        firstStandRecorded = nbt.method_10577("firstStand");
    }

    /**
     * Re-acquire vendetta target if still present in the world.
     *
     * @return vendetta target if valid, null otherwise
     */
    private class_1309 reacquireVendetta() {
        if (vendettaTarget == null)
            return null;

        class_238 box = villager.method_5829().method_1014(24.0);
        for (class_1297 e : villager.method_37908().method_8335(villager, box)) {
            // Only a live entity with the vendetta UUID, within 24 blocks and in line of sight, is
            // reacquired.
            if (e instanceof class_1309 le
                    && (le.method_5805()
                    && vendettaTarget.equals(e.method_5667())
                    && villager.method_6057(le))) { // must be in line of sight
                return le;
            }
        }
        return null;
    }

    // ===== TARGET DETECTION =====

    /**
     * Find the nearest engageable hostile within the role's detection range.
     *
     * @return Nearest hostile, or null
     */
    private class_1309 findNewTarget() {
        // Range is 16 × detectionRange capped at 24: WARRIOR and DEFENDER 24, SCOUT 24, CIVILIAN
        // 16.
        double range = Math.min(24.0f, 16.0f * role.detectionRange);
        class_238 searchBox = villager.method_5829().method_1014(range);

        List<class_1297> nearby = villager.method_37908().method_8335(villager, searchBox);
        // Nearest first; ties broken by UUID.
        class_1309 closestThreat = null;
        double closestDist = Double.MAX_VALUE;
        for (class_1297 e : nearby) {
            if (e instanceof class_1588 hostile && canEngage(hostile)) {
                double dist = villager.method_5739(hostile);
                // Equal distances go to the smaller UUID, so the choice does not depend on entity
                // list order.
                if (dist < closestDist
                        || (dist == closestDist && closestThreat != null
                        && hostile.method_5667().compareTo(closestThreat.method_5667()) < 0)) {
                    closestDist = dist;
                    closestThreat = hostile;
                }
            }
        }

        return closestThreat;
    }

    /**
     * A nearby hostile may be engaged only when it is a proactive threat to this villager
     * ({@link #isProactiveVillagerThreat}) and either visible or the villager's last attacker.
     */
    private boolean canEngage(class_1588 hostile) {
        return hostile.method_5805()
                && isProactiveVillagerThreat(hostile, villager)
                && (villager.method_6057(hostile) || villager.method_6065() == hostile);
    }

    /**
     * Whether a hostile counts as a threat to the observing villager. Converted witches the
     * village accepts may be spared (per {@link WitchContinuity}); an enderman counts only
     * when it targets a villager or attacked the observer.
     */
    public static boolean isProactiveVillagerThreat(class_1588 hostile, class_1646 observer) {
        boolean attackedObserver = observer != null && observer.method_6065() == hostile;
        RememberingWitch memory = hostile instanceof class_1640
                && hostile instanceof RememberingWitch remembering ? remembering : null;
        boolean convertedWitch = memory != null && memory.sapience$originalVillagerId() != null;
        boolean villageAccepted = convertedWitch && WitchCommunity.protects(memory, observer);
        if (!WitchContinuity.shouldVillageTreatAsThreat(SapienceConfig.get().enabled, convertedWitch,
                villageAccepted, attackedObserver)) {
            return false;
        }
        boolean neutralEnderman = hostile instanceof class_1560;
        boolean targetingVillager = neutralEnderman
                && ((class_1560) hostile).method_5968() instanceof class_1646;
        return proactiveThreatDecision(neutralEnderman, targetingVillager, attackedObserver);
    }

    /**
     * Pure decision behind {@link #isProactiveVillagerThreat}: every hostile counts except an
     * enderman that neither targets a villager nor attacked the observer.
     */
    public static boolean proactiveThreatDecision(boolean neutralEnderman, boolean targetingVillager,
                                                  boolean attackedObserver) {
        return !neutralEnderman || targetingVillager || attackedObserver;
    }

    private double threatScore(class_1309 e) {
        if (e == null || !e.method_5805() || e.method_31481())
            return 0.0;
        // Example: a hostile 6 blocks away scores 18. If it was also the villager's last attacker
        // it scores 28. Beyond 24 blocks only the attacker bonus remains.
        double score = Math.max(0.0, 24.0 - villager.method_5739(e)); // nearer = heavier
        if (villager.method_6065() == e)
            score += 10.0; // a live attacker outweighs
        return score;
    }

    /** The single worst active threat by {@link #threatScore}, or null. */
    private class_1309 highestThreat() {
        double range = Math.min(24.0f, 16.0f * role.detectionRange);
        class_238 searchBox = villager.method_5829().method_1014(range);
        class_1309 best = null;
        // Starting from 0 means a hostile scoring exactly 0 is never chosen.
        double bestScore = 0.0;
        for (class_1297 e : villager.method_37908().method_8335(villager, searchBox)) {
            if (e instanceof class_1588 hostile && canEngage(hostile)) {
                double s = threatScore(hostile);
                if (s > bestScore
                        || (s == bestScore && best != null
                        && hostile.method_5667().compareTo(best.method_5667()) < 0)) {
                    bestScore = s;
                    best = hostile;
                }
            }
        }
        return best;
    }

    /**
     * Engageable hostiles within detection range, nearest first (ties by UUID).
     *
     * @return list of hostile entities within detection range
     */
    public List<class_1309> detectThreats() {
        // This scan uses 20 × detectionRange capped at 24, so a CIVILIAN sees 20 blocks here but
        // only 16 when choosing a target.
        double range = Math.min(24.0f, 20.0f * role.detectionRange);
        class_238 searchBox = villager.method_5829().method_1014(range);

        List<class_1309> threats = new ArrayList<>();
        for (class_1297 e : villager.method_37908().method_8335(villager, searchBox)) {
            if (e instanceof class_1588 hostile && canEngage(hostile)) {
                threats.add(hostile);
            }
        }
        threats.sort((a, b) -> SpatialQuery.byDistanceThenUuid(
                villager.method_5858(a), a.method_5667(), villager.method_5858(b), b.method_5667()));
        return threats;
    }

    /**
     * Raise the village defense alert for a live threat inside the defended ground and, when
     * this villager wins the muster broadcast claim, alert nearby villagers.
     */
    public void mobilizeNearbyVillagers(class_1309 threat) {
        if (threat == null || !threat.method_5805() || threat.method_31481()
                || !freshDefenseBoundsAllow(threat)) {
            return;
        }
        class_2338 threatPos = threat.method_24515();
        VillageManager villages = VillageManager.getInstance();
        // The alert is raised even when this villager does not win the broadcast claim. Only the
        // per-villager alerts depend on the claim.
        villages.raiseDefenseAlert(threatPos);
        long now = villager.method_37908() == null ? Long.MAX_VALUE : villager.method_37908().method_8510();
        if (!villages.claimDefenseMusterBroadcast(villager.method_5667(), now)) {
            return;
        }
        alertNearbyVillagers(threatPos);
        Diagnostics.get().event("DEFENSE_MUSTER_CALLED", villager,
                "assigned defenders called to visible threat at " + threatPos.method_23854());
    }

    /** Pass the threat position to every villager brain within 32 blocks. */
    private void alertNearbyVillagers(class_2338 threatPos) {
        if (threatPos == null) {
            return;
        }
        class_238 alertBox = villager.method_5829().method_1014(32.0);
        for (class_1297 e : villager.method_37908().method_8335(villager, alertBox)) {
            // Every class_1646 in the 32-block box with a brain is alerted, whatever its role or
            // current state.
            if (e instanceof class_1646 otherVillager) {
                VillagerBrain brain = SmartVillagerManager.getInstance().getBrain(otherVillager);
                if (brain != null) {
                    brain.receiveAlert(threatPos);
                }
            }
        }
    }

    /** True when this villager is actively in combat. */
    public boolean isInCombat() {
        return inCombat;
    }

    /** True when villager is disengaging from combat. */
    public boolean isRetreating() {
        return retreating;
    }

    /** Current combat role. */
    public CombatRole getRole() {
        return role;
    }

    /** Current combat target, or null if not fighting. */
    public class_1309 getCurrentTarget() {
        return currentTarget;
    }

    /** Ticks spent in the current engagement. */
    public int getCombatTicks() {
        return combatTicks;
    }
}
