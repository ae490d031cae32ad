package com.allerel.sapience.villager.brain;
import com.allerel.sapience.config.SapienceConfig;
import com.allerel.sapience.villager.building.BuildingSystem;
import com.allerel.sapience.villager.combat.CombatSystem;
import com.allerel.sapience.villager.communication.VillagerSpeech;
import com.allerel.sapience.villager.diagnostics.Diagnostics;
import com.allerel.sapience.villager.economy.EconomySystem;
import com.allerel.sapience.villager.emotion.EmotionState;
import com.allerel.sapience.villager.family.FamilySystem;
import com.allerel.sapience.villager.gathering.GatheringSystem;
import com.allerel.sapience.villager.goals.Goal;
import com.allerel.sapience.villager.inventory.VillagerInventory;
import com.allerel.sapience.villager.memory.MemoryBank;
import com.allerel.sapience.villager.military.MilitarySystem;
import com.allerel.sapience.villager.needs.NeedSystem;
import com.allerel.sapience.villager.needs.NeedType;
import com.allerel.sapience.villager.perception.PerceptionSystem;
import com.allerel.sapience.villager.perception.Stimulus;
import com.allerel.sapience.villager.perception.StimulusType;
import com.allerel.sapience.villager.psychology.PsychologySystem;
import com.allerel.sapience.villager.schedule.DailySchedule;
import com.allerel.sapience.villager.village.VillageManager;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1588;
import net.minecraft.class_1646;
import net.minecraft.class_1743;
import net.minecraft.class_1829;
import net.minecraft.class_2338;
import net.minecraft.class_3218;

/**
 * The brain of a villager. It ties together the villager's needs, emotions,
 * memory, perception and goals, makes decisions and guides its behavior.
 */
public class VillagerBrain {

    final class_1646 villager;
    final EmotionState emotionState;
    final MemoryBank memoryBank;
    final NeedSystem needSystem;
    final PerceptionSystem perception;
    final VillagerInventory inventory;
    private final BuildingSystem buildingSystem;
    final CombatSystem combatSystem;
    private final GatheringSystem gatheringSystem;
    private final FamilySystem familySystem;
    private final MilitarySystem militarySystem;
    private final EconomySystem economySystem;
    final PsychologySystem psychologySystem;
    final VillagerSpeech speech;
    private final DailySchedule schedule;

    private int tickCounter = 0;
    Goal currentGoal;
    private String currentState = "idle";
    private List<Stimulus> lastStimuli = Collections.emptyList();
    private long appliedThreatApproachLearnedAt = Long.MIN_VALUE;
    boolean intentionalStillness = false;

    /**
     * While set, gathered surplus is kept instead of being taken to storage.
     */
    private boolean buildFundingCommitted;

    /**
     * Village block a guard drills at. Chosen in {@link #shouldStartGuardDrill}
     * and cleared when the drill is credited or abandoned.
     */
    private class_2338 guardDrillTarget;
    private int guardDrillTicks;
    private int guardDrillReadiness;

    private enum WithdrawResult { WITHDREW, WALKING, UNAVAILABLE }

    private float finishGatherBatchOrFallback() {
        // Items are stored only when no build is running, no funding is committed, a storage chest
        // exists and there is surplus. In every other case gathering continues.
        if (!buildingSystem.isBuilding() && !buildFundingCommitted && VillageManager.getInstance()
                .getStorageChest(villager.method_5667()) != null && gatheredSurplusReadyForStorage(
                inventory.countBuildingBlocks(), personalBuildKeep(), inventory.countMiningDrops(),
                inventory.countFood(), 8)) {
            // The goal is switched before storing, so later ticks follow the store goal and not
            // the gather goal.
            currentGoal = new Goal(Goal.Type.STORE_ITEMS).withPriority(0.75F);
            return executeStoreItems();
        }
        return executeGatherAndAdoptGoal();
    }

    /**
     * True when the villager carries more building blocks or food than it keeps,
     * or any mining drops.
     */
    public static boolean gatheredSurplusReadyForStorage(int buildingBlocks, int buildingKeep, int miningDrops, int food,
                                                         int foodReserve) {
        // A negative keep is clamped to 0. Examples: 10 blocks with keep 8 counts as surplus,
        // while 8 food with reserve 8 does not. Any mining drop at all is surplus.
        return buildingBlocks > Math.max(0, buildingKeep) || miningDrops > 0 || food > Math.max(0, foodReserve);
    }

    private float executeGatherAndAdoptGoal() {
        float reward = executeGather();
        Goal.Type actual = switch (gatheringSystem.getCurrentTask()) {
            case MINING -> Goal.Type.MINE;
            case WOODCUTTING -> Goal.Type.CHOP_WOOD;
            case FARMING -> Goal.Type.FARM;
            case PICKING_UP_ITEMS -> Goal.Type.PICK_UP_ITEMS;
            case HERDING, FISHING -> Goal.Type.GATHER_RESOURCES;
            default -> null;
        };
        // The goal is set only when its type changes, so a steady task does not recreate its goal
        // every tick. Tasks with no mapping leave the current goal as it is.
        if (actual != null && (currentGoal == null || currentGoal.getType() != actual)) {
            setGoal(actual, 0.7F);
        }
        return reward;
    }

    private float executePickUpItems() {
        gatheringSystem.startPickingUpItems();
        gatheringSystem.tick();
        // The 0.2 reward comes only once the pickup task has stopped working.
        return gatheringSystem.isWorking() ? 0.0F : 0.2F;
    }

    private float executeCraft() {
        if (!economySystem.isCrafting()) {
            EconomySystem.Recipe recipe = economySystem.planNextCraft();
            if (recipe == null) {
                // Nothing can be crafted yet; try to fetch the missing raw material from storage.
                WithdrawResult withdrawal = executeWithdrawCraftingInput(economySystem.neededRawMaterialNeed());
                // While the withdrawal is still walking there is no penalty. Only an unavailable
                // input costs reward.
                return withdrawal == WithdrawResult.UNAVAILABLE ? -0.1F : 0.0F;
            }
            net.minecraft.class_2338 workshopPos = economySystem.findWorkshopBlock(recipe.workshop());
            if (workshopPos == null || !economySystem.startCrafting(recipe, workshopPos)) {
                return -0.1F;
            }
            // The weapon is unequipped only when a new craft starts.
            inventory.unequipWeapon();
        }

        EconomySystem.CraftTickResult result = economySystem.tickCrafting();
        // The weapon comes back only once no craft remains and the villager has proactive defense
        // duty.
        if (result == EconomySystem.CraftTickResult.COMPLETED && !economySystem.isCrafting()
                && hasProactiveDefenseDuty()) {
            militarySystem.equipForDuty();
        }
        if (result == EconomySystem.CraftTickResult.WORKING
                || result == EconomySystem.CraftTickResult.COMPLETED) {
            needSystem.satisfy(NeedType.PURPOSE, 0.004F);
        }

        // This enum switch has no default, so a new result constant will not compile until it is
        // handled here.
        return switch (result) {
            case TRAVELLING -> 0.0F;
            case WORKING -> 0.0F;
            case COMPLETED -> 0.4F;
            case INACTIVE, ABANDONED -> -0.1F;
        };
    }

    private float executeRomance() {
        UUID partnerId = familySystem.getPartnerId();
        if (partnerId == null) {
            return executeSolitaryFallback("there is no actual partner to court");
        }
        class_1646 partner = findVillager(partnerId);
        if (partner == null) {
            return executeSolitaryFallback("the remembered partner is not physically present");
        }
        if (villager.method_5739(partner) > 4.0F) {
            // The path is re-requested when method_6357 reports true, or every fourth tick. If no
            // safe path is found, the solitary fallback runs.
            if ((villager.method_5942().method_6357() || tickCounter % 4 == 0)
                    && !startSafePathTo(partner, 1, 0.6)) {
                return executeSolitaryFallback("the partner cannot be reached safely");
            }
        } else {
            villager.method_5942().method_6340();
            intentionalStillness = true;
            villager.method_5988().method_6226(partner, 30.0F, 30.0F);
            VillagerBrain partnerBrain = SmartVillagerManager.getInstance().getBrain(partner);
            if (partnerBrain != null) {
                partnerBrain.lookAtSustained(villager, 35);
            }
            needSystem.satisfy(NeedType.SOCIAL, 0.01F);
            psychologySystem.relieveStress(0.005F);
        }

        // A child is attempted on every call, near the partner or not.
        if (familySystem.isMarried() && SapienceConfig.get().enableChildren) {
            familySystem.tryHaveChild();
        }
        return 0.0F;
    }

    private float executePatrol() {
        if (!readyForMilitaryDuty()) {
            villager.method_5942().method_6340();
            return -0.01F;
        }
        // Build a patrol route around the patrol hub when none exists.
        if (militarySystem.getPatrolRoute().isEmpty()) {
            militarySystem.generatePatrolRoute(patrolHub(), 12, 6);
        }

        // A recently learned danger approach in this dimension is swept first,
        // once per lesson.
        var learnedApproach = memoryBank.recallDirection("danger_approach");
        long patrolNow = villager.method_37908().method_8510();
        // A lesson is applied only if it has not been applied yet, was learned in this dimension,
        // and is not in the future. It must also be at most 168 000 ticks old, which is seven 24
        // 000-tick days.
        if (learnedApproach != null
                && learnedApproach.learnedAt() != appliedThreatApproachLearnedAt
                && learnedApproach.dimension().equals(villager.method_37908().method_27983().method_29177().toString())
                && patrolNow >= learnedApproach.learnedAt()
                && patrolNow - learnedApproach.learnedAt() <= 168_000L) {
            militarySystem.prioritizePatrolBearing(learnedApproach.position());
            // Recording the timestamp keeps one lesson from re-prioritising the route on every
            // patrol tick. The Long.MIN_VALUE start lets the first real lesson through.
            appliedThreatApproachLearnedAt = learnedApproach.learnedAt();
        }

        boolean atWaypoint = militarySystem.tickPatrol();

        // Hostiles are scanned only between waypoints.
        if (!atWaypoint) {
            List<class_1309> threats = militarySystem.scanForHostiles(20.0);
            if (!threats.isEmpty()) {
                class_1309 threat = threats.get(0);
                // The muster call does not depend on whether this villager then stands or flees.
                if (canCallDefenseMuster() && combatSystem.canAcceptFreshCombatTarget(threat)) {
                    combatSystem.mobilizeNearbyVillagers(threat);
                }
                if (!canStandAndFight(threat)) {
                    breakAndFlee(threat);
                    return 0.0F;
                }
                combatSystem.enterCombat(threat);
                if (!combatSystem.isInCombat()) {
                    // If combat was refused, the villager flees only when no escape is already
                    // committed, so a running escape is not restarted.
                    if (!hasEscapeCommitment(villager.method_37908().method_8510())) {
                        breakAndFlee(threat);
                    }
                    return 0.0F;
                }
                militarySystem.equipForDuty();
                return -0.01F;
            }
        }

        needSystem.satisfy(NeedType.PURPOSE, 0.002F);
        needSystem.satisfy(NeedType.SAFETY, 0.001F);
        return 0.0F;
    }

    /**
     * All conditions a guard must meet to take part in a guard drill.
     */
    public static boolean guardDrillEligible(boolean warrior, boolean freetime, boolean recentDefense,
                                              boolean safeState, boolean needsReady, boolean equippedWeapon) {
        return warrior && freetime && recentDefense && safeState && needsReady && equippedWeapon;
    }

    public boolean acknowledgeCleanNight() {
        long now = this.villager.method_37908().method_8510();
        if (!this.combatSystem.isInCombat() && !this.hasEscapeCommitment(now) && !this.isAsleepForBehavior()
                && !this.needSystem.isCritical(NeedType.HUNGER) && !this.needSystem.isCritical(NeedType.REST)) {
            // The squared distance is compared with 144, which is 12 blocks. With no villager that
            // close, nothing is said.
            boolean hasWitness = this.perception.getCachedNearbyVillagers().stream()
                    .anyMatch(other -> this.villager.method_5858(other) <= 144.0);
            if (!hasWitness) return false;
            this.speech.say(this.villager, "We made it through the night. That's enough for this morning.", this.emotionState, true);
            return true;
        }
        return false;
    }

    // ===== Dawn guard-post relief (Role.WARRIOR only) =====================
    // A warrior near the civic center can be sent to a post beside it for a
    // daytime watch. The watch ends at its end time, at nightfall, or when
    // trade work, combat, an escape or a critical need takes over, or when
    // the post cannot be reached.
    private long lastGuardDrillDay = Long.MIN_VALUE;
    private net.minecraft.class_2338 dawnGuardHandoffPoint;
    private long dawnGuardHandoffAfter = Long.MIN_VALUE;
    private long dawnGuardHandoffUntil = Long.MIN_VALUE;

    public boolean beginDawnGuardHandoff(net.minecraft.class_2338 civicCenter, long freeAt, long untilTime) {
        if (civicCenter == null || VillageManager.getInstance().getRole(this.villager.method_5667())
                != VillageManager.VillageRole.WARRIOR
                || !this.villager.method_24515().method_19771(civicCenter, 24.0)) return false;
        // floorMod keeps the slot in 0..3 even for negative hash codes. Slots 0 and 2 shift the
        // first coordinate by +3 and -3, slots 1 and 3 the third coordinate, which spreads
        // warriors to four posts.
        int slot = Math.floorMod(this.villager.method_5667().hashCode(), 4);
        this.dawnGuardHandoffPoint = civicCenter.method_10069(
                slot == 0 ? 3 : slot == 2 ? -3 : 0, 0, slot == 1 ? 3 : slot == 3 ? -3 : 0);
        long now = this.villager.method_37908().method_8510();
        // Start is never earlier than now, and end is at least 40 ticks after start. Example: now
        // 1000, freeAt 900, until 1010 gives after 1000 and until 1040.
        this.dawnGuardHandoffAfter = Math.max(now, freeAt);
        this.dawnGuardHandoffUntil = Math.max(this.dawnGuardHandoffAfter + 40L, untilTime);
        return true;
    }

    /**
     * Returns true while the dawn guard handoff owns the villager.
     */
    private boolean driveDawnGuardHandoff(long now) {
        if (this.dawnGuardHandoffPoint == null) return false;
        boolean committedWork = this.currentGoal != null && isTradeWork(this.currentGoal.getType());
        // All three fields are cleared together. A null point alone is what marks no handoff.
        if (now >= this.dawnGuardHandoffUntil || !this.villager.method_37908().method_8530()
                || committedWork || this.combatSystem.isInCombat()
                || this.hasEscapeCommitment(now) || this.needSystem.isCritical(NeedType.HUNGER)
                || this.needSystem.isCritical(NeedType.REST)) {
            this.dawnGuardHandoffPoint = null;
            this.dawnGuardHandoffAfter = Long.MIN_VALUE;
            this.dawnGuardHandoffUntil = Long.MIN_VALUE;
            return false;
        }
        // Before the start time the handoff stays pending and does not take control of the
        // villager.
        if (now < this.dawnGuardHandoffAfter) return false;
        this.currentState = "guard handoff";
        if (!this.villager.method_24515().method_19771(this.dawnGuardHandoffPoint, 3.0)) {
            if (this.fixedPathRefreshReady(40)
                    && !startSafePathTo(this.dawnGuardHandoffPoint, 1, 0.55)) {
                this.dawnGuardHandoffPoint = null;
                this.dawnGuardHandoffAfter = Long.MIN_VALUE;
                this.dawnGuardHandoffUntil = Long.MIN_VALUE;
                return false;
            }
            // Returning true while walking keeps other behaviour from taking over the villager
            // mid-route.
            return true;
        }
        this.villager.method_5942().method_6340();
        this.intentionalStillness = true;
        var center = VillageManager.getInstance().getVillageCenter(this.villager.method_5667());
        if (center != null) {
            this.villager.method_5988().method_6230(center.method_10263() + 0.5,
                    center.method_10264() + 1.0, center.method_10260() + 0.5, 20f, 20f);
        }
        return true;
    }

    private long guardTargetCheckedAt = Long.MIN_VALUE;
    private static final int FLEE_ROUTE_STALL_LIMIT = 40;
    private static final int CRITICAL_FLEE_ROUTE_STALL_LIMIT = 8;
    private static final double FLEE_PROGRESS_EPS = 0.5;
    private static final double FLEE_DIRECT_STEP_PROGRESS_EPS = 0.1;

    private boolean shouldStartGuardDrill() {
        if (!(this.villager.method_37908() instanceof net.minecraft.class_3218 world)) return false;
        long worldTicks = world.method_8510();
        // floorDiv by 24 000 gives the day index and stays correct for negative values.
        long now = Math.floorDiv(world.method_8532(), 24_000L);
        // Only a finished drill stamps the day. A drill already under way keeps going because its
        // target is still set.
        if (this.lastGuardDrillDay == now) return this.guardDrillTarget != null; // already trained today
        // Empty-target retry backoff: re-run the cache query at most every ~10s.
        if (worldTicks - this.guardTargetCheckedAt < 200L) return this.guardDrillTarget != null;
        // The timestamp is updated before the eligibility query, so a failed query also waits 200
        // ticks before it runs again.
        this.guardTargetCheckedAt = worldTicks;
        boolean hasWeapon = this.villager.method_6047().method_7909() instanceof class_1829
                || this.villager.method_6047().method_7909() instanceof class_1743;
        boolean eligible = guardDrillEligible(
                VillageManager.getInstance().getRole(this.villager.method_5667()) == VillageManager.VillageRole.WARRIOR,
                this.schedule.isFreeTime(),
                VillageManager.getInstance().hadRecentDefenseNeed(this.villager.method_5667(), worldTicks),
                !VillageManager.getInstance().isUnderAttack(this.villager.method_5667()),
                this.readyForMilitaryDuty(),
                hasWeapon);
        this.guardDrillTarget = eligible ? VillageManager.getInstance().findGuardDrillTarget(
                this.villager.method_5667(), world, this.villager.method_24515(), 24.0) : null;
        this.guardDrillTicks = 0;
        return this.guardDrillTarget != null;
    }

    /**
     * Walks to the drill target, then stands still and strikes at it. A full
     * drill raises readiness by one and marks the day as trained.
     */
    private float executeSparring() {
        // The target's chunk must be loaded (shifting by 4 gives the chunk coordinate) and the
        // block must still carry the tag. Otherwise the drill is dropped with a penalty.
        if (!(this.villager.method_37908() instanceof net.minecraft.class_3218 world)
                || this.guardDrillTarget == null
                || !world.method_8393(this.guardDrillTarget.method_10263() >> 4, this.guardDrillTarget.method_10260() >> 4)
                || !world.method_8320(this.guardDrillTarget).method_26164(net.minecraft.class_3481.field_15475)) {
            this.guardDrillTarget = null; this.guardDrillTicks = 0; return -0.1F;
        }
        long worldTicks = world.method_8510();
        boolean hasWeapon = this.villager.method_6047().method_7909() instanceof class_1829
                || this.villager.method_6047().method_7909() instanceof class_1743;
        // Eligibility is checked again on every tick, so the drill is dropped as soon as free time
        // ends, an attack starts or the weapon is gone. The target must also still be a protected
        // village block.
        if (!guardDrillEligible(
                VillageManager.getInstance().getRole(this.villager.method_5667()) == VillageManager.VillageRole.WARRIOR,
                this.schedule.isFreeTime(),
                VillageManager.getInstance().hadRecentDefenseNeed(this.villager.method_5667(), worldTicks),
                !VillageManager.getInstance().isUnderAttack(this.villager.method_5667()),
                this.readyForMilitaryDuty(), hasWeapon)
                || !VillageManager.getInstance().isProtectedVillageBlock(this.villager.method_5667(), this.guardDrillTarget)) {
            this.guardDrillTarget = null; this.guardDrillTicks = 0; return -0.1F;
        }
        if (this.villager.method_24515().method_10262(this.guardDrillTarget) > 9.0) {
            if (this.villager.method_5942().method_6357() || this.guardDrillTicks % 20 == 0) {
                this.villager.method_5942().method_6337(this.guardDrillTarget.method_10263() + 0.5,
                        this.guardDrillTarget.method_10264(), this.guardDrillTarget.method_10260() + 0.5, 0.55D);
            }
            // This counter also runs while walking, so the 160-tick total includes travel and a
            // long approach can finish the drill on the first tick in reach. The re-path cadence
            // above uses the same counter.
            this.guardDrillTicks++;
            return 0.0F;
        }
        this.villager.method_5942().method_6340();
        this.intentionalStillness = true;
        this.villager.method_5988().method_6230(this.guardDrillTarget.method_10263() + 0.5,
                this.guardDrillTarget.method_10264() + 0.5,
                this.guardDrillTarget.method_10260() + 0.5, 30.0F, 30.0F);
        this.guardDrillTicks++;
        // A swing comes every 24 ticks, which is at most six strikes within 160 ticks.
        if ((this.guardDrillTicks % 24) == 0) {
            // Swing at the target and play a strike sound there.
            this.villager.method_6104(net.minecraft.class_1268.field_5808);
            world.method_8396(null, this.guardDrillTarget, net.minecraft.class_3417.field_14625,
                    net.minecraft.class_3419.field_15254, 0.25F, 1.0F);
        }
        if (this.guardDrillTicks < 160) return 0.0F; // 160 ticks = 8 s
        // Readiness is capped at 255.
        this.guardDrillReadiness = Math.min(255, this.guardDrillReadiness + 1);
        // The day is recorded only on completion. An abandoned drill can be retried the same day
        // once the 200-tick backoff has passed.
        this.lastGuardDrillDay = Math.floorDiv(world.method_8532(), 24_000L);
        Diagnostics.get().event("GUARD_DRILL", this.villager, "target=" + this.guardDrillTarget.method_23854()
                + " readiness=" + this.guardDrillReadiness);
        this.guardDrillTarget = null; this.guardDrillTicks = 0;
        return 0.3F;
    }

    static boolean actionableSpatialFleeStimulus(
            StimulusType type,
            boolean exactHostileCanPress,
            boolean recentHitCommitment
    ) {
        if (type == null) return false;
        return switch (type) {
            // Hostile and startle stimuli count only if the hostile can press the villager. A hurt
            // counts only during an escape commitment, and fire always counts.
            case HOSTILE_ENTITY_NEARBY, STARTLED -> exactHostileCanPress;
            case HURT -> recentHitCommitment;
            case FIRE_NEARBY -> true;
            default -> false;
        };
    }

    private class_1588 pressingHostileForFleeStimulus(Stimulus stimulus) {
        if (stimulus == null || stimulus.getSourceEntity() == null
                || !(this.villager.method_37908() instanceof class_3218 world)) return null;
        class_1297 source = world.method_14190(stimulus.getSourceEntity());
        if (source instanceof class_1588 hostile
                && hostile.method_5805() && !hostile.method_31481()
                && !(this.villager.method_5858(hostile) > 24.0D * 24.0D)
                && this.villager.method_6057(hostile)
                && proactiveThreatCanPressBody(hostile)
                && CombatSystem.isProactiveVillagerThreat(hostile, this.villager)) {
            return hostile;
        }
        return null;
    }

    private Optional<Stimulus> strongestActionableFleeStimulus(long now) {
        Stimulus best = null;
        float bestSalience = Float.NEGATIVE_INFINITY;
        boolean recentHitCommitment = this.hasEscapeCommitment(now);
        for (Stimulus stimulus : this.lastStimuli) {
            // Non-anchor stimuli are skipped before the entity lookup.
            if (!stimulus.isSpatialThreatAnchor()) continue;
            class_1588 source = this.pressingHostileForFleeStimulus(stimulus);
            if (!actionableSpatialFleeStimulus(
                    stimulus.getType(), source != null, recentHitCommitment)) continue;
            float salience = stimulus.getEffectiveSalience();
            // The first qualifying stimulus is taken whatever its salience. On a tie the earlier
            // one is kept.
            if (best == null || salience > bestSalience) {
                best = stimulus;
                bestSalience = salience;
            }
        }
        return Optional.ofNullable(best);
    }

}
