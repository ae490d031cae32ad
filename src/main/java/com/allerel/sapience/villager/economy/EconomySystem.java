/*
 * Runs one villager's crafting economy. It chooses what to make, finds and reserves a workstation,
 * walks to a standing cell beside it, times the work, and trades inputs for output in the
 * villager's inventory. Planning runs from desiredItem, which ranks goals, through resolve, which
 * walks recipe inputs back to the first craftable step or the first raw material nothing produces,
 * and then to findWorkshopBlock, which picks a bench. startCrafting must succeed before
 * tickCrafting does anything; each tick then rechecks the bench, its TaskClaimRegistry claim, the
 * inputs and the standing cell, and completeCraft may chain straight into the next planned step at
 * the same bench. Repeated successes at one bench earn it a remembered tenure, and
 * toNbt/loadFromNbt carry tenure, torch demand and an unfinished craft across saves.
 */
package com.allerel.sapience.villager.economy;

import com.allerel.sapience.villager.building.Blueprint;
import com.allerel.sapience.villager.communication.PresentationBudget;
import com.allerel.sapience.villager.coordination.TaskClaimRegistry;
import com.allerel.sapience.villager.diagnostics.Diagnostics;
import com.allerel.sapience.villager.gathering.GatheringSystem;
import com.allerel.sapience.villager.inventory.VillagerInventory;
import com.allerel.sapience.villager.skills.SkillSystem;
import com.allerel.sapience.villager.skills.SkillType;
import com.allerel.sapience.villager.spatial.RouteSafety;
import com.allerel.sapience.villager.village.VillageManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_11;
import net.minecraft.class_1268;
import net.minecraft.class_1542;
import net.minecraft.class_1646;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_7923;

/**
 * Keeps all crafting state in per-villager instance fields; coordination with other villagers
 * happens through claims on workstation positions in TaskClaimRegistry.
 */
public class EconomySystem {

    /**
     * tickCrafting returns INACTIVE with no craft set, TRAVELLING while out of reach and WORKING
     * while in reach. It returns COMPLETED when a craft finished, even if another step was
     * chained, and ABANDONED when a check failed and the craft state was cleared.
     */
    public enum CraftTickResult { INACTIVE, TRAVELLING, WORKING, COMPLETED, ABANDONED }

    /**
     * Each kind names the skill that sets its work speed and lists the block types accepted as its
     * workstation. One block type may appear under several kinds, so benches are matched to work
     * through accepts rather than a fixed type.
     */
    public enum Workshop {
        BLACKSMITH("Blacksmith", SkillType.CRAFTING, class_2246.field_9980),
        BAKERY("Kitchen", SkillType.COOKING, class_2246.field_16334, class_2246.field_10181),
        KITCHEN_PREP("Kitchen prep", SkillType.COOKING, class_2246.field_9980),
        BREWERY("Brewery", SkillType.COOKING, class_2246.field_10333),
        CARPENTRY("Carpentry", SkillType.BUILDING, class_2246.field_9980),
        STONEWORKS("Stoneworks", SkillType.MINING, class_2246.field_16335, class_2246.field_9980),
        TANNERY("Tannery", SkillType.CRAFTING, class_2246.field_10593),
        SMELTERY("Smeltery", SkillType.MINING, class_2246.field_16333, class_2246.field_10181);

        public final String name;
        public final SkillType requiredSkill;
        /**
         * List order matters: preferenceRank reads the index, so the first block listed gets the
         * lowest rank value in bench selection.
         */
        private final class_2248[] workstations;

        Workshop(String name, SkillType skill, class_2248... workstations) {
            this.name = name;
            this.requiredSkill = skill;
            this.workstations = workstations;
        }

        /**
         * A null state is rejected, so callers may pass a state without checking it first;
         * otherwise the state must match one of the listed blocks.
         */
        public boolean accepts(class_2680 state) {
            if (state == null) return false;
            for (class_2248 workstation : workstations) {
                if (state.method_27852(workstation)) return true;
            }
            return false;
        }

        /**
         * Returns the block's index, for example 0 for the first BAKERY block and 1 for the
         * second. A block not in the list gets Integer.MAX_VALUE, which is above every listed
         * rank.
         */
        public int preferenceRank(class_2248 block) {
            for (int i = 0; i < workstations.length; i++) {
                if (workstations[i] == block) return i;
            }
            return Integer.MAX_VALUE;
        }
    }

    /**
     * inputs and inputCounts are parallel arrays of equal length: inputCounts[i] units of
     * inputs[i] make outputCount units of output. skillRequired only feeds
     * UtilityWorkPolicy.requiredTicks; it never blocks a craft.
     */
    public record Recipe(String name, class_1792[] inputs, int[] inputCounts, class_1792 output, int outputCount,
                         Workshop workshop, float skillRequired) {}

    // Interchangeable wood species for log and plank inputs.
    private static final class_1792[] ANY_LOG = {
            class_1802.field_8583, class_1802.field_8684, class_1802.field_8170, class_1802.field_8125,
            class_1802.field_8820, class_1802.field_8652, class_1802.field_37512, class_1802.field_42692};
    /**
     * Species are listed in the same order as ANY_LOG, and consumeInput drains them in this order.
     */
    private static final class_1792[] ANY_PLANKS = {
            class_1802.field_8118, class_1802.field_8113, class_1802.field_8191, class_1802.field_8842,
            class_1802.field_8651, class_1802.field_8404, class_1802.field_37507, class_1802.field_42687};

    /**
     * The wood/plank recipes are authored with one representative species, but a real
     * stockpile is interchangeable. Treating them the same makes crafting possible
     * with any species and prevents a village from holding material it can never use.
     */
    private static class_1792[] inputFamily(class_1792 item) {
        if (item == class_1802.field_8583) return ANY_LOG;
        if (item == class_1802.field_8118) return ANY_PLANKS;
        return null;
    }
    /**
     * Public view of inputFamily. Null or field_8162 yields an empty list, the log or plank
     * representative yields its whole family, and any other item yields just itself. The family is
     * returned as an unmodifiable copy, so callers cannot change the arrays.
     */
    public static List<class_1792> acceptableInputs(class_1792 canonical) {
        if (canonical == null || canonical == class_1802.field_8162) return List.of();
        class_1792[] family = inputFamily(canonical);
        return family == null ? List.of(canonical) : List.copyOf(Arrays.asList(family));
    }

    /**
     * Counts an input across its whole family. A recipe asking for 6 of the representative plank
     * is therefore met by, say, 4 of one species and 2 of another.
     */
    private int countInput(class_1792 item) {
        class_1792[] fam = inputFamily(item);
        if (fam == null) return inventory.countItem(item);
        int n = 0;
        for (class_1792 f : fam) n += inventory.countItem(f);
        return n;
    }
    /**
     * Removes count units, draining family members in array order. Example: 5 planks are needed,
     * with 3 of the first species and 4 of the second; it takes all 3, then 2 of the second,
     * leaving 2. Callers check countInput first, and removal simply stops when the family runs
     * out.
     */
    private void consumeInput(class_1792 item, int count) {
        class_1792[] fam = inputFamily(item);
        if (fam == null) { inventory.removeItem(item, count); return; }
        for (class_1792 f : fam) {
            if (count <= 0) return;
            int have = inventory.countItem(f);
            if (have > 0) {
                int take = Math.min(have, count);
                inventory.removeItem(f, take);
                count -= take;
            }
        }
    }

    /**
     * recipeByName returns the first entry with a matching name and recipeProducing the first with
     * the same output item. Each output appears once here, so both lookups are unambiguous. Many
     * recipes take the Stick output as a second input, so short sticks are planned through the
     * Stick and then Planks recipes.
     */
    private static final List<Recipe> RECIPES = List.of(
        new Recipe("Bread", new class_1792[]{class_1802.field_8861}, new int[]{3}, class_1802.field_8229, 1, Workshop.KITCHEN_PREP, 0.1f),
        new Recipe("Cooked Chicken", new class_1792[]{class_1802.field_8726, class_1802.field_8600}, new int[]{1, 2}, class_1802.field_8544, 1, Workshop.BAKERY, 0.1f),
        new Recipe("Cooked Cod", new class_1792[]{class_1802.field_8429, class_1802.field_8600}, new int[]{1, 2}, class_1802.field_8373, 1, Workshop.BAKERY, 0.1f),
        new Recipe("Cooked Salmon", new class_1792[]{class_1802.field_8209, class_1802.field_8600}, new int[]{1, 2}, class_1802.field_8509, 1, Workshop.BAKERY, 0.1f),
        new Recipe("Cooked Rabbit", new class_1792[]{class_1802.field_8504, class_1802.field_8600}, new int[]{1, 2}, class_1802.field_8752, 1, Workshop.BAKERY, 0.1f),
        new Recipe("Cooked Mutton", new class_1792[]{class_1802.field_8748, class_1802.field_8600}, new int[]{1, 2}, class_1802.field_8347, 1, Workshop.BAKERY, 0.1f),
        new Recipe("Cooked Porkchop", new class_1792[]{class_1802.field_8389, class_1802.field_8600}, new int[]{1, 2}, class_1802.field_8261, 1, Workshop.BAKERY, 0.1f),
        new Recipe("Cooked Beef", new class_1792[]{class_1802.field_8046, class_1802.field_8600}, new int[]{1, 2}, class_1802.field_8176, 1, Workshop.BAKERY, 0.1f),
        new Recipe("Iron Ingot", new class_1792[]{class_1802.field_33400, class_1802.field_8600}, new int[]{1, 2}, class_1802.field_8620, 1, Workshop.SMELTERY, 0.2f),
        new Recipe("Stone Sword", new class_1792[]{class_1802.field_20412, class_1802.field_8600}, new int[]{2, 1}, class_1802.field_8528, 1, Workshop.BLACKSMITH, 0.2f),
        new Recipe("Iron Sword", new class_1792[]{class_1802.field_8620, class_1802.field_8600}, new int[]{2, 1}, class_1802.field_8371, 1, Workshop.BLACKSMITH, 0.4f),
        new Recipe("Iron Helmet", new class_1792[]{class_1802.field_8620}, new int[]{5}, class_1802.field_8743, 1, Workshop.BLACKSMITH, 0.5f),
        new Recipe("Iron Chestplate", new class_1792[]{class_1802.field_8620}, new int[]{8}, class_1802.field_8523, 1, Workshop.BLACKSMITH, 0.6f),
        new Recipe("Iron Leggings", new class_1792[]{class_1802.field_8620}, new int[]{7}, class_1802.field_8396, 1, Workshop.BLACKSMITH, 0.5f),
        new Recipe("Iron Boots", new class_1792[]{class_1802.field_8620}, new int[]{4}, class_1802.field_8660, 1, Workshop.BLACKSMITH, 0.4f),

        new Recipe("Wooden Pickaxe", new class_1792[]{class_1802.field_8118, class_1802.field_8600}, new int[]{3, 2}, class_1802.field_8647, 1, Workshop.CARPENTRY, 0.05f),
        new Recipe("Stone Pickaxe", new class_1792[]{class_1802.field_20412, class_1802.field_8600}, new int[]{3, 2}, class_1802.field_8387, 1, Workshop.BLACKSMITH, 0.2f),
        new Recipe("Iron Pickaxe", new class_1792[]{class_1802.field_8620, class_1802.field_8600}, new int[]{3, 2}, class_1802.field_8403, 1, Workshop.BLACKSMITH, 0.5f),
        new Recipe("Stone Axe", new class_1792[]{class_1802.field_20412, class_1802.field_8600}, new int[]{3, 2}, class_1802.field_8062, 1, Workshop.BLACKSMITH, 0.2f),

        new Recipe("Planks", new class_1792[]{class_1802.field_8583}, new int[]{1}, class_1802.field_8118, 4, Workshop.CARPENTRY, 0.05f),
        new Recipe("Stick", new class_1792[]{class_1802.field_8118}, new int[]{2}, class_1802.field_8600, 4, Workshop.CARPENTRY, 0.05f),
        new Recipe("Bookshelf", new class_1792[]{class_1802.field_8118, class_1802.field_8529}, new int[]{6, 3}, class_1802.field_8536, 1, Workshop.CARPENTRY, 0.4f),
        new Recipe("Torch", new class_1792[]{class_1802.field_8600, class_1802.field_8713}, new int[]{1, 1}, class_1802.field_8810, 4, Workshop.CARPENTRY, 0.05f),
        new Recipe("Composter", new class_1792[]{class_1802.field_8118}, new int[]{7}, class_2246.field_17563.method_8389(), 1, Workshop.CARPENTRY, 0.1f),
        new Recipe("Stone Bricks", new class_1792[]{class_1802.field_20391}, new int[]{4}, class_1802.field_20395, 4, Workshop.STONEWORKS, 0.2f));

    // Raw foods are tried in this order; the first one in stock is cooked.
    private static final String[] COOKING_PRIORITY = {
        "Cooked Chicken", "Cooked Cod", "Cooked Salmon", "Cooked Rabbit",
        "Cooked Mutton", "Cooked Porkchop", "Cooked Beef"
    };

    private final class_1646 villager;
    private final VillagerInventory inventory;
    private final SkillSystem skills;

    /**
     * Active-craft state. A non-null currentRecipe means a craft is under way. startCrafting sets
     * these fields together, abandonCraft and loadFromNbt clear them, and completeCraft either
     * swaps in the next recipe or clears them.
     */
    private Workshop currentWorkshop;
    private Recipe currentRecipe;
    private class_2338 workshopLocation;
    private class_2338 workshopApproach;
    /**
     * craftingTicks counts in-reach work ticks only. craftFailTicks counts travel ticks without
     * real progress, craftTravelTicks counts every travel tick, and craftBestDistanceSq is the
     * closest squared distance to the approach cell reached so far.
     */
    private int craftingTicks;
    private int craftFailTicks;
    private int craftTravelTicks;
    private double craftBestDistanceSq = Double.MAX_VALUE;
    /**
     * Lifetime count of completed crafts; it is floored at zero when saved and loaded.
     */
    private int craftedCount;
    // A bench earns a long memory only after repeated completed occupations.
    private class_2338 tenureCandidate;
    /**
     * Bench on a success streak and the length of that streak; a success at a different position
     * restarts it at 1.
     */
    private Workshop tenureCandidateType;
    private int tenureCandidateSuccesses;
    /**
     * Bench earned through tenure, checked first by findWorkshopBlock. The two timestamps below
     * use Long.MIN_VALUE to mean unset.
     */
    private class_2338 primaryWorkshop;
    private Workshop primaryWorkshopType;
    private long primaryLastSuccess = Long.MIN_VALUE;
    private long primaryInvalidSince = Long.MIN_VALUE;
    /**
     * Game time until which a safety torch is wanted; Long.MIN_VALUE means no request.
     */
    private long safetyTorchRequestedUntil = Long.MIN_VALUE;
    /**
     * Item asked for through requestDutyEquipment; only an item some recipe produces is stored.
     */
    private class_1792 dutyEquipmentRequest;
    /**
     * Length of one torch-demand window; also the cap applied to a restored window.
     */
    private static final long SAFETY_TORCH_REQUEST_TICKS = 1_200L;
    /**
     * Clamp for the streak count written to and read from NBT.
     */
    private static final int TENURE_SUCCESSES = 3;
    /**
     * How long the primary bench may stay unusable before tenure is dropped.
     */
    private static final long TENURE_INVALID_GRACE = 1_200L;
    /**
     * Ticks since the last success after which the primary bench is dropped.
     */
    private static final long TENURE_STALE_TICKS = 120_000L;
    /**
     * Base time handed to UtilityWorkPolicy.requiredTicks.
     */
    private static final int BASE_CRAFT_TIME = 40;
    // Ticks without getting closer, and total travel ticks, before a bench is
    // given up as unreachable.
    private static final int CRAFT_REACH_TIMEOUT = 120;
    private static final int CRAFT_TOTAL_TRAVEL_TIMEOUT = 400;
    // Claim length; the claim is renewed on every crafting tick.
    private static final int WORKSTATION_CLAIM_TICKS = 200;
    // Exclusive upper bound on crafting progress kept across a save.
    private static final int MAX_PERSISTED_CRAFT_TICKS = 1_600;

    /**
     * Only stores references; no world access or scanning happens until a method is called.
     */
    public EconomySystem(class_1646 villager, VillagerInventory inventory, SkillSystem skills) {
        this.villager = villager;
        this.inventory = inventory;
        this.skills = skills;
    }

    /**
     * Starts a craft only when all of these hold: the recipe, bench and world are present; the
     * bench passes the loaded check; its block is accepted by the recipe's workshop; every input
     * is held; a standing cell with a safe exact path exists; and the claim is won. Any failure
     * returns false and leaves the previous craft as it was. The one side effect is that a bench
     * with no path is marked unreachable.
     */
    public boolean startCrafting(Recipe recipe, class_2338 location) {
        class_1937 world = villager.method_37908();
        if (recipe == null || location == null || world == null
                || !world.method_8393(location.method_10263() >> 4, location.method_10260() >> 4)
                || !recipe.workshop.accepts(world.method_8320(location))
                || !canCraftRecipe(recipe)) return false;
        // Passes requirePath true because the villager is about to walk there. The bench scans in
        // findWorkshopBlock pass false and skip the path query.
        class_2338 approach = findUsePosition(location, true);
        if (approach == null) {
            markBenchUnreachable(location);
            return false;
        }
        long now = world.method_8510();
        // The claim comes after every other check, so a failed precondition never holds a
        // reservation. Losing the claim to another villager returns false without marking the
        // bench unreachable.
        if (!TaskClaimRegistry.get().tryClaim(
                world, location, villager.method_5667(), now, WORKSTATION_CLAIM_TICKS)) {
            return false;
        }
        // The old bench is released only after the new claim succeeds, so a failed start keeps the
        // existing reservation. Restarting at the same bench keeps the one claim it already has.
        if (workshopLocation != null && !workshopLocation.equals(location)) releaseWorkshopClaim();
        currentWorkshop = recipe.workshop;
        currentRecipe = recipe;
        workshopLocation = location.method_10062();
        workshopApproach = approach;
        craftingTicks = 0;
        craftFailTicks = 0;
        craftTravelTicks = 0;
        craftBestDistanceSq = Double.MAX_VALUE;
        return true;
    }

    /**
     * Releases this villager's claim at workshopLocation. It reads that field, so callers release
     * before clearing location state.
     */
    private void releaseWorkshopClaim() {
        if (workshopLocation != null && villager.method_37908() != null) {
            TaskClaimRegistry.get().release(
                    villager.method_37908(), workshopLocation, villager.method_5667());
        }
    }

    /**
     * Full reset used on every failure path. Clearing lastWorkshopType makes the next
     * findWorkshopBlock bypass its 40-tick cache and rescan instead of returning the bench that
     * just failed.
     */
    private void abandonCraft() {
        releaseWorkshopClaim();
        currentRecipe = null;
        currentWorkshop = null;
        workshopLocation = null;
        workshopApproach = null;
        craftingTicks = 0;
        craftFailTicks = 0;
        craftTravelTicks = 0;
        craftBestDistanceSq = Double.MAX_VALUE;
        // A null type never equals a requested Workshop, which is what disables the cache.
        lastWorkshopType = null;
    }

    /**
     * One step of the craft, called each tick. It rechecks the loaded chunk, the block, the claim,
     * the inputs and the standing cell, and any failure abandons the craft. Out of reach it steers
     * the villager and returns TRAVELLING. In reach it counts work ticks until
     * UtilityWorkPolicy.requiredTicks is met, then finishes through completeCraft.
     */
    public CraftTickResult tickCrafting() {
        if (currentRecipe == null || workshopLocation == null) return CraftTickResult.INACTIVE;
        // An unloaded bench cannot be inspected, so the craft is dropped rather than waited on.
        if (!villager.method_37908().method_8393(
                workshopLocation.method_10263() >> 4, workshopLocation.method_10260() >> 4)) {
            abandonCraft();
            return CraftTickResult.ABANDONED;
        }
        class_2680 stationState = villager.method_37908().method_8320(workshopLocation);
        // This tryClaim is where the per-tick renewal happens. If another villager now holds the
        // bench, or the block was replaced, the craft ends here.
        if (currentWorkshop == null || !currentWorkshop.accepts(stationState)
                || !TaskClaimRegistry.get().tryClaim(villager.method_37908(), workshopLocation,
                        villager.method_5667(), villager.method_37908().method_8510(),
                        WORKSTATION_CLAIM_TICKS)) {
            abandonCraft();
            return CraftTickResult.ABANDONED;
        }
        // Inputs can be consumed, spoiled, stored, or moved during the journey.
        if (!canCraftRecipe(currentRecipe)) {
            abandonCraft();
            return CraftTickResult.ABANDONED;
        }
        // A saved approach can be invalidated by navigation obstacles while the
        // workstation itself is unchanged. Re-resolve that lightweight cache before
        // committing to a completion countdown rather than testing a stale tile.
        if (!isSupportedUseCell(villager.method_37908(), workshopApproach)
                || !hasUseLineFrom(workshopApproach, workshopLocation)) {
            // This also runs on the first tick after loadFromNbt, which leaves workshopApproach
            // null: isSupportedUseCell rejects null, so a fresh cell with a checked path is found.
            workshopApproach = findUsePosition(workshopLocation, true);
            if (workshopApproach == null) {
                markBenchUnreachable(workshopLocation);
                abandonCraft();
                return CraftTickResult.ABANDONED;
            }
        }
        // Reach is judged on two measures passed to UtilityWorkPolicy.withinUseReach: the squared
        // 3D distance to the approach cell's floor centre, and the horizontal squared distance and
        // height offset to the station. Being close is not enough; hasClearUseLine must also trace
        // to the station from where the villager actually is.
        double approachDistanceSq = villager.method_5649(
                workshopApproach.method_10263() + 0.5, workshopApproach.method_10264(),
                workshopApproach.method_10260() + 0.5);
        double stationDx = villager.method_23317() - (workshopLocation.method_10263() + 0.5);
        double stationDz = villager.method_23321() - (workshopLocation.method_10260() + 0.5);
        double stationHorizontalDistanceSq = stationDx * stationDx + stationDz * stationDz;
        double stationVerticalDistance = villager.method_23318() - workshopLocation.method_10264();
        if (!UtilityWorkPolicy.withinUseReach(approachDistanceSq,
                stationHorizontalDistanceSq, stationVerticalDistance) || !hasClearUseLine(workshopLocation)) {
            // An approach counts as progress only when it beats the best distance by more than
            // 0.05, so shuffling in place keeps craftFailTicks rising. Example: with a best of
            // 9.00, a new 8.97 is not progress, while 8.90 is and resets the stall counter.
            craftTravelTicks++;
            if (approachDistanceSq + 0.05 < craftBestDistanceSq) {
                craftBestDistanceSq = approachDistanceSq;
                craftFailTicks = 0;
            } else {
                craftFailTicks++;
            }
            // Re-issues the move order on travel ticks 1, 11, 21 and so on, or whenever
            // method_6357 is true, at speed 0.6 toward the approach cell's centre.
            if (villager.method_5942().method_6357() || craftTravelTicks % 10 == 1) {
                villager.method_5942().method_6337(workshopApproach.method_10263() + 0.5,
                        workshopApproach.method_10264(), workshopApproach.method_10260() + 0.5, 0.6);
            }
            villager.method_5988().method_6230(workshopLocation.method_10263() + 0.5,
                    workshopLocation.method_10264() + 0.5, workshopLocation.method_10260() + 0.5, 30f, 30f);
            // Gives up after 121 ticks without progress or 401 travel ticks in total. The bench is
            // marked unreachable so the next selection passes over it for UNREACHABLE_BENCH_TTL.
            if (craftFailTicks > CRAFT_REACH_TIMEOUT
                    || craftTravelTicks > CRAFT_TOTAL_TRAVEL_TIMEOUT) {
                markBenchUnreachable(workshopLocation);
                abandonCraft();
                return CraftTickResult.ABANDONED;
            }
            return CraftTickResult.TRAVELLING;
        }
        // Reaching the bench resets the travel budgets, so if the villager is pushed away later,
        // the stall and total limits count from zero again.
        craftFailTicks = 0;
        craftTravelTicks = 0;
        craftBestDistanceSq = approachDistanceSq;
        // In reach: stop moving and work at the station.
        villager.method_5942().method_6340();
        villager.method_5988().method_6230(workshopLocation.method_10263() + 0.5,
                workshopLocation.method_10264() + 0.5, workshopLocation.method_10260() + 0.5, 30f, 30f);
        // Work accumulates only while in reach; travel ticks never count toward requiredTicks.
        craftingTicks++;
        if (craftingTicks % 8 == 0) villager.method_6104(class_1268.field_5808);
        // requiredTicks is recomputed every tick from the skill's current speed and level, the
        // recipe's skillRequired and the station factor, so a skill change mid-craft moves the
        // finish line. Because the test is >=, a restored craftingTicks already past the
        // requirement completes on the first in-reach tick.
        int requiredTicks = UtilityWorkPolicy.requiredTicks(BASE_CRAFT_TIME,
                skills.getSpeed(currentWorkshop.requiredSkill),
                skills.getLevel(currentWorkshop.requiredSkill), currentRecipe.skillRequired,
                stationEfficiency(currentWorkshop, stationState));
        // A false result from completeCraft has already cleared state through abandonCraft, so
        // ABANDONED is reported.
        if (craftingTicks >= requiredTicks) return completeCraft() ? CraftTickResult.COMPLETED : CraftTickResult.ABANDONED;

        // Every tenth work tick at a station that isHeatedStation accepts, three field_11251
        // particles appear one block above it; this needs a class_3218 world.
        if (craftingTicks % 10 == 0 && isHeatedStation(stationState)
                && villager.method_37908() instanceof class_3218 sw) {
            sw.method_14199(class_2398.field_11251, workshopLocation.method_10263() + 0.5,
                    workshopLocation.method_10264() + 1.0, workshopLocation.method_10260() + 0.5,
                    3, 0.2, 0.2, 0.2, 0.01);
        }
        return CraftTickResult.WORKING;
    }

    /**
     * Finishing order keeps items from vanishing: recheck the inputs, size the output to free pack
     * space, drop any overflow, and only then consume the inputs and add the kept part.
     */
    private boolean completeCraft() {
        if (currentRecipe == null) return false;
        Recipe completedRecipe = currentRecipe;
        Workshop completedWorkshop = currentWorkshop;
        class_2338 completedAt = workshopLocation;
        class_2680 stationState = villager.method_37908().method_8320(completedAt);
        for (int i = 0; i < currentRecipe.inputs.length; i++) {
            if (countInput(currentRecipe.inputs[i]) < currentRecipe.inputCounts[i]) {
                abandonCraft();
                return false;
            }
        }
        class_1799 out = new class_1799(currentRecipe.output, currentRecipe.outputCount);
        // Inputs are not consumed until there is a safe place for the finished product.
        int packCapacity = Math.min(out.method_7947(), inventory.availableCapacityFor(out));
        // Overflow example: Torch yields 4. With room for 1, packCapacity is 1 and overflowCount
        // 3, so 3 drop as an item entity one block above the bench and 1 goes into the pack. With
        // no room, the whole output drops and out is trimmed to zero, which skips addItem.
        int overflowCount = out.method_7947() - packCapacity;
        // Dropping needs a class_3218 world. Without one, or if spawning the entity fails, the
        // craft is abandoned before any input is consumed.
        if (overflowCount > 0) {
            if (!(villager.method_37908() instanceof class_3218 dropWorld)) {
                abandonCraft(); return false;
            }
            class_1799 overflow = out.method_7972();
            overflow.method_7939(overflowCount);
            if (!dropWorld.method_8649(new class_1542(dropWorld,
                    workshopLocation.method_10263() + 0.5, workshopLocation.method_10264() + 1.0,
                    workshopLocation.method_10260() + 0.5, overflow))) { abandonCraft(); return false; }
        }
        // The pack's share is whatever availableCapacityFor allowed, never more than the recipe's
        // output count.
        out.method_7939(packCapacity);
        // The output now has a place, so the inputs are consumed.
        for (int i = 0; i < currentRecipe.inputs.length; i++) {
            consumeInput(currentRecipe.inputs[i], currentRecipe.inputCounts[i]);
        }
        // The amount was capped by availableCapacityFor, so addItem is expected to succeed. If it
        // does not, the inputs are already spent, the mismatch is logged as
        // UTILITY_OUTPUT_CONTRACT and the craft is abandoned.
        if (!out.method_7960() && !inventory.addItem(out)) {
            Diagnostics.get().event("UTILITY_OUTPUT_CONTRACT", villager,
                    completedRecipe.name + " output no longer fit reserved capacity");
            abandonCraft();
            return false;
        }

        // Skill practice, the count and the tenure streak are recorded only after the output has
        // been placed, so abandoned crafts earn nothing.
        skills.practiceCompletedWork(completedWorkshop.requiredSkill);
        craftedCount++;
        // Tenure needs repeated successes at the same bench.
        recordWorkshopSuccess(completedWorkshop, completedAt,
                villager.method_37908().method_8510());
        if (villager.method_37908() instanceof class_3218 sw) {
            sw.method_8396(null, completedAt, class_3417.field_15197,
                    class_3419.field_15245, 0.35f, 1.1f);
            PresentationBudget.emitParticle(sw, completedAt, class_2398.field_11211,
                    PresentationBudget.Priority.SOCIAL, completedAt.method_10263() + 0.5,
                    completedAt.method_10264() + 1.5, completedAt.method_10260() + 0.5, 3, 0.3, 0.3, 0.3, 0.0);
        }
        Diagnostics.get().event("UTILITY_USE", villager, completedRecipe.name + " at "
                + class_7923.field_41175.method_10221(stationState.method_26204()) + " " + completedAt.method_23854());

        // With room in the pack, the next planned step continues at this same bench if the bench's
        // block is accepted by that step's workshop. It keeps the claim, location and approach;
        // for example, Stick can follow Planks at a carpentry bench without walking.
        Recipe next = inventory.isFull() ? null : planNextCraft();
        if (next != null && next.workshop.accepts(stationState)) {
            currentRecipe = next;
            currentWorkshop = next.workshop;
            craftingTicks = 0;
        } else {
            // Otherwise the claim is released and the craft state cleared. The travel counters
            // keep the values reset when the bench was reached.
            releaseWorkshopClaim();
            currentRecipe = null;
            currentWorkshop = null;
            workshopLocation = null;
            workshopApproach = null;
        }
        return true;
    }

    /**
     * Accepts the first BAKERY block, the first SMELTERY block and the second block shared by
     * BAKERY and SMELTERY. Only the working particles depend on it.
     */
    private static boolean isHeatedStation(class_2680 state) {
        return state.method_27852(class_2246.field_10181) || state.method_27852(class_2246.field_16334)
                || state.method_27852(class_2246.field_16333);
    }

    /**
     * Sight test from the villager's current position. The trace toward the station must end in a
     * field_1332 hit on the station's own cell, so any block in between, or a miss, counts as
     * blocked.
     */
    private boolean hasClearUseLine(class_2338 station) {
        class_3959 context = new class_3959(
                villager.method_33571(), class_243.method_24953(station),
                class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348, villager);
        class_3965 hit = villager.method_37908().method_17742(context);
        return hit.method_17783() == class_239.class_240.field_1332
                && hit.method_17777().equals(station);
    }

    /**
     * A standing cell is valid when three things hold. The cell and the one below both pass the
     * loaded check. The feet and head cells pass the method_1110 shape test and the fluid test.
     * The cell below fails the shape test, so it gives support. A null world or cell is rejected.
     */
    private static boolean isSupportedUseCell(class_1937 world, class_2338 feet) {
        if (world == null || feet == null || !world.method_8393(feet.method_10263() >> 4, feet.method_10260() >> 4)
                || !world.method_8393(feet.method_10074().method_10263() >> 4,
                        feet.method_10074().method_10260() >> 4)) return false;
        class_2338 head = feet.method_10084();
        class_2338 support = feet.method_10074();
        return world.method_8320(feet).method_26220(world, feet).method_1110()
                && world.method_8320(head).method_26220(world, head).method_1110()
                && world.method_8316(feet).method_15769()
                && world.method_8316(head).method_15769()
                && !world.method_8320(support).method_26220(world, support).method_1110();
    }

    /**
     * Same trace as hasClearUseLine, but from a chosen standing cell, so candidate cells can be
     * judged before the villager stands in them.
     */
    private boolean hasUseLineFrom(class_2338 feet, class_2338 station) {
        if (feet == null || station == null) return false;
        // The trace starts 1.62 above the centre of the standing cell's floor.
        class_243 eye = new class_243(feet.method_10263() + 0.5, feet.method_10264() + 1.62,
                feet.method_10260() + 0.5);
        class_3959 context = new class_3959(
                eye, class_243.method_24953(station),
                class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348, villager);
        class_3965 hit = villager.method_37908().method_17742(context);
        return hit.method_17783() == class_239.class_240.field_1332
                && hit.method_17777().equals(station);
    }

    /**
     * Checks the 24 cells around the station, with dy from -1 to 1 and the columns directly above
     * and below skipped. A candidate must be standable and have a trace line to the station; when
     * requirePath is true it also needs a safe path ending exactly on it. Survivors are compared
     * through UtilityStationPolicy.betterCandidate using squared distance from the villager, a
     * fixed preference of 0 and the packed position. Null when none qualify.
     */
    private class_2338 findUsePosition(class_2338 station, boolean requirePath) {
        if (station == null || villager == null || villager.method_37908() == null) return null;
        class_2338 best = null;
        double bestDistance = Double.MAX_VALUE;
        // The best-so-far values start at their maximums, so the first valid candidate is compared
        // against the largest possible values.
        long bestPosition = Long.MAX_VALUE;
        for (int dy = -1; dy <= 1; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx == 0 && dz == 0) continue;
                    class_2338 candidate = station.method_10069(dx, dy, dz);
                    if (!isSupportedUseCell(villager.method_37908(), candidate)
                            || !hasUseLineFrom(candidate, station)
                            || (requirePath && !safeExactUsePath(candidate))) continue;
                    double distance = villager.method_24515().method_10262(candidate);
                    long packed = candidate.method_10063();
                    if (UtilityStationPolicy.betterCandidate(distance, 0, packed,
                            bestDistance, 0, bestPosition)) {
                        best = candidate; bestDistance = distance; bestPosition = packed;
                    }
                }
            }
        }
        return best;
    }

    private boolean safeExactUsePath(class_2338 destination) {
        // Standing on the destination already counts as reachable, with no path query.
        if (destination.equals(villager.method_24515())) return true;
        class_11 path =
                villager.method_5942().method_6348(destination, 0);
        // A path is accepted only if RouteSafety approves it, it exists, it has nodes and its last
        // node is exactly the destination. A path ending short of the cell is refused, because the
        // villager must stand exactly there.
        return RouteSafety.isSafeReachable(villager.method_37908(), path) && path != null
                && path.method_38() != 0 && destination.equals(path.method_40(
                path.method_38() - 1).method_22879());
    }

    /**
     * Factor passed to UtilityWorkPolicy.requiredTicks: 0.5 for BAKERY or SMELTERY at their
     * first-listed block, and 0.75 for STONEWORKS at its first-listed block. Everything else gets
     * 1, including the shared second block of BAKERY and SMELTERY.
     */
    private static float stationEfficiency(Workshop workshop, class_2680 state) {
        if (workshop == Workshop.BAKERY && state.method_27852(class_2246.field_16334)) return 0.5f;
        if (workshop == Workshop.SMELTERY && state.method_27852(class_2246.field_16333)) return 0.5f;
        if (workshop == Workshop.STONEWORKS && state.method_27852(class_2246.field_16335)) return 0.75f;
        return 1f;
    }

    /**
     * Goals are ranked and the first match wins: a torch whose inputs are all held, while torch
     * demand is active; equipment the role lacks; an unowned duty request; cooking for raw food in
     * stock; an iron pickaxe for a miner; bread when no food is held; then farm items. The result
     * is a goal, which resolve turns into the next craftable step or a missing raw material.
     */
    private Recipe desiredItem() {
        Recipe safetyTorch = recipeByName("Torch");
        // A null world reads as time 0.
        long now = villager.method_37908() == null ? 0 : villager.method_37908().method_8510();
        if (SafetyTorchPolicy.demandActive(now, safetyTorchRequestedUntil,
                inventory.countItem(class_1802.field_8810)) && safetyTorch != null && canCraftRecipe(safetyTorch)) {
            return safetyTorch;
        }
        VillageManager.VillageRole role = VillageManager.getInstance().getRole(villager.method_5667());
        class_1792 missingRoleEquipment = missingRoleEquipment(
                role, inventory, villager.method_6047(), villager.method_6079());
        // Role equipment outranks duty requests and cooking; whichever recipe produces the missing
        // item is returned directly.
        if (missingRoleEquipment != null) return recipeProducing(missingRoleEquipment);
        // Duty equipment requests are explicit demand and go through the same
        // workshop and raw-material chain as any other goal.
        if (dutyEquipmentRequest != null && !ownsAny(inventory, villager.method_6047(),
                villager.method_6079(), dutyEquipmentRequest)) {
            Recipe dutyEquipment = recipeProducing(dutyEquipmentRequest);
            if (dutyEquipment != null) return dutyEquipment;
        }

        // Raw meat in stock is cooked before optional upgrades and bread.
        Recipe cooking = desiredCookingRecipe();
        if (cooking != null) return cooking;

        // The iron count adds field_33400, the first input of the Iron Ingot recipe, to ingots.
        // Example: with 1 ingot and 2 of the other, a miner holding the Stone Pickaxe output gets
        // the Iron Pickaxe goal, and resolve then finds ingots short and plans Iron Ingot.
        boolean hasIronOrBetterPick = ownsAny(inventory, villager.method_6047(),
                villager.method_6079(), class_1802.field_8403,
                class_1802.field_8377, class_1802.field_22024);
        boolean hasStonePick = ownsAny(inventory, villager.method_6047(),
                villager.method_6079(), class_1802.field_8387);
        int availableIron = inventory.countItem(class_1802.field_8620) + inventory.countItem(class_1802.field_33400);
        if (role == VillageManager.VillageRole.MINER
                && !hasIronOrBetterPick && hasStonePick && availableIron >= 3) {
            return recipeByName("Iron Pickaxe");
        }
        // Bread only when the villager holds no food at all.
        if (!inventory.hasAnyFood()) return recipeByName("Bread");
        // The last tier applies only when none of the goals above matched.
        return desiredFarmStewardshipItem();
    }

    /** Weapon and tool priority: sword, pickaxe, stone-tier pickaxe, axe. */
    static class_1792 missingCoreEquipment(VillagerInventory inventory,
                                           class_1799 mainHand, class_1799 offHand) {
        // Returns the first missing item, in order: the Stone Sword output unless it or any of
        // three other listed items is owned; the Wooden Pickaxe output unless any of six listed
        // items is; the Stone Pickaxe output unless any of four is; the Stone Axe output unless
        // any of four is. Returns null when all four checks pass. Ownership counts the inventory
        // and both hands through ownsAny.
        if (!ownsAny(inventory, mainHand, offHand, class_1802.field_8528, class_1802.field_8371,
                class_1802.field_8802, class_1802.field_22022)) return class_1802.field_8528;
        if (!ownsAny(inventory, mainHand, offHand, class_1802.field_8647,
                class_1802.field_8387, class_1802.field_8403, class_1802.field_8335, class_1802.field_8377,
                class_1802.field_22024))
            return class_1802.field_8647;
        if (!ownsAny(inventory, mainHand, offHand, class_1802.field_8387, class_1802.field_8403,
                class_1802.field_8377, class_1802.field_22024))
            return class_1802.field_8387;
        if (!ownsAny(inventory, mainHand, offHand, class_1802.field_8062, class_1802.field_8475,
                class_1802.field_8556, class_1802.field_22025))
            return class_1802.field_8062;
        return null;
    }

    /** Role-specific equipment demand used by planning. */
    static class_1792 missingRoleEquipment(VillageManager.VillageRole role,
            VillagerInventory inventory, class_1799 mainHand, class_1799 offHand) {
        // A null role demands nothing. A MINER with no listed pickaxe is asked for the Wooden
        // Pickaxe output. One holding only that output passes the first test but fails the second,
        // so the Stone Pickaxe output is asked for next. As a switch expression over the enum, it
        // needs a case for every role, so a new role needs one here too.
        if (role == null) return null;
        return switch (role) {
            case WARRIOR -> ownsAny(inventory, mainHand, offHand, class_1802.field_8528,
                class_1802.field_8371, class_1802.field_8802, class_1802.field_22022)
                    ? null : class_1802.field_8528;
            case MINER -> ownsAny(inventory, mainHand, offHand, class_1802.field_8647, class_1802.field_8387,
                    class_1802.field_8403, class_1802.field_8335, class_1802.field_8377, class_1802.field_22024)
                            ? (ownsAny(inventory, mainHand, offHand, class_1802.field_8387, class_1802.field_8403,
                                    class_1802.field_8377, class_1802.field_22024) ? null
                                            : class_1802.field_8387)
                            : class_1802.field_8647;
            case WOODCUTTER -> ownsAny(inventory, mainHand, offHand, class_1802.field_8062,
                    class_1802.field_8475, class_1802.field_8556, class_1802.field_22025)
                    ? null : class_1802.field_8062;
            case LEADER, FARMER, BUILDER, TRADER, CITIZEN -> null;
        };
    }

    /** True when the role or a duty request still needs equipment the villager lacks. */
    public boolean hasOutstandingEquipmentNeed() {
        // Uses the same role test as desiredItem, plus an unowned duty request. It does not ask
        // whether the item can be made now.
        VillageManager.VillageRole role = VillageManager.getInstance().getRole(villager.method_5667());
        if (missingRoleEquipment(role, inventory, villager.method_6047(),
                villager.method_6079()) != null) return true;
        return dutyEquipmentRequest != null && !ownsAny(inventory, villager.method_6047(),
                villager.method_6079(), dutyEquipmentRequest);
    }

    /**
     * An equipment need is actionable only when the ordinary planner has a goal
     * and a usable workshop for it.
     */
    public boolean hasActionableEquipmentNeed() {
        // Adds the bench check for the top-ranked goal. desiredItem can rank a craftable safety
        // torch above equipment, and then the torch's workshop is the one checked.
        if (!hasOutstandingEquipmentNeed()) return false;
        Recipe desired = desiredItem();
        return desired != null && findWorkshopBlock(desired.workshop()) != null;
    }
    /**
     * True when any non-null candidate is in the inventory or matches either hand stack. A null
     * inventory or candidate array gives false, and null hand stacks are skipped.
     */
    static boolean ownsAny(VillagerInventory inventory,
                                 class_1799 mainHand, class_1799 offHand, class_1792... candidates) {
        if (inventory == null || candidates == null) return false;
        for (class_1792 candidate : candidates) {
            if (candidate != null && (inventory.hasItem(candidate)
                    || (mainHand != null && mainHand.method_31574(candidate))
                    || (offHand != null && offHand.method_31574(candidate)))) return true;
        }
        return false;
    }

    /** Preference order for whichever raw animal food is actually present. */
    private Recipe desiredCookingRecipe() {
        // Returns the first recipe in COOKING_PRIORITY whose first input, the raw food, is held.
        // The Stick second input is not checked, so this goal can be chosen while sticks are
        // short, and resolve then plans the Stick step first.
        for (String name : COOKING_PRIORITY) {
            Recipe recipe = recipeByName(name);
            if (recipe != null && countInput(recipe.inputs[0]) > 0) return recipe;
        }
        return null;
    }

    /**
     * Opens a torch demand window, or extends it, to at least now plus 1200 ticks; it never
     * shortens one. Example: with the window ending at 2000 and now 1500, it ends at 2700. Returns
     * true only when SafetyTorchPolicy did not already see demand as active, which tells a new
     * request from a repeat.
     */
    public boolean requestSafetyTorch(long now) {
        boolean fresh = !SafetyTorchPolicy.demandActive(now, safetyTorchRequestedUntil,
                inventory.countItem(class_1802.field_8810));
        safetyTorchRequestedUntil = Math.max(safetyTorchRequestedUntil,
                now + SAFETY_TORCH_REQUEST_TICKS);
        return fresh;
    }

    /**
     * Long.MIN_VALUE is the unset marker, and toNbt omits the key for it.
     */
    public void clearSafetyTorchRequest() {
        safetyTorchRequestedUntil = Long.MIN_VALUE;
    }

    public void requestDutyEquipment(class_1792 requested) {
        // Null, or an item no recipe produces, clears the request instead of storing a goal that
        // planning could never meet.
        dutyEquipmentRequest = requested == null || recipeProducing(requested) == null
                ? null : requested;
    }

    public boolean hasDutyEquipmentRequest() { return dutyEquipmentRequest != null; }

    public class_1792 getDutyEquipmentRequest() { return dutyEquipmentRequest; }

    /** True when the duty equipment has a workshop, plus a smeltery if iron ingots are short. */
    public boolean hasDutyProvisioningInfrastructure() {
        // Only iron-ingot inputs trigger the smeltery check. Example: Iron Helmet needs 5 ingots,
        // so holding 3 requires a smeltery in range as well as a blacksmith. A null request finds
        // no recipe and returns false.
        Recipe equipment = recipeProducing(dutyEquipmentRequest);
        if (equipment == null || findWorkshopBlock(equipment.workshop) == null) return false;
        for (int i = 0; i < equipment.inputs.length; i++) {
            if (equipment.inputs[i] == class_1802.field_8620
                    && countInput(class_1802.field_8620) < equipment.inputCounts[i]) {
                return findWorkshopBlock(Workshop.SMELTERY) != null;
            }
        }
        return true;
    }

    /**
     * Farm upkeep goals. They apply only in a class_3218 world, once VillageManager reports the
     * village built out with no outstanding material demand, and only when the nearest completed
     * structure is a FARM_PLOT.
     */
    private Recipe desiredFarmStewardshipItem() {
        if (!(villager.method_37908() instanceof class_3218 world)) return null;
        VillageManager villages = VillageManager.getInstance();
        if (!villages.isBuiltOut(villager.method_5667())
                || villages.getMaterialDemand(villager.method_5667()) > 0) return null;
        VillageManager.StructureRecord farm = villages.nearestCompletedFarm(
                villager.method_5667(), villager.method_24515());
        if (farm == null || farm.type() != Blueprint.Type.FARM_PLOT) return null;

        // A composter is wanted when its spot passes the loaded check, the method_45474 test and
        // the placement test for the composter's default state, and none is held.
        class_2338 composter = GatheringSystem.farmComposterPosition(farm);
        if (composter != null && world.method_8393(
                composter.method_10263() >> 4, composter.method_10260() >> 4)
                && world.method_8320(composter).method_45474()
                && class_2246.field_17563.method_9564().method_26184(world, composter)
                && !inventory.hasItem(class_2246.field_17563.method_8389())) {
            return recipeByName("Composter");
        }

        // Counts torch spots that are loaded and pass the same kind of checks for field_10336's
        // default state.
        int missingLights = 0;
        for (class_2338 torch : GatheringSystem.farmTorchPositions(farm)) {
            if (world.method_8393(torch.method_10263() >> 4, torch.method_10260() >> 4)
                    && world.method_8320(torch).method_45474()
                    && class_2246.field_10336.method_9564().method_26184(world, torch)) missingLights++;
        }
        // Example: 3 open spots with 2 torches held gives the Torch goal; with 3 held it gives
        // null, since the held torches can fill them.
        if (missingLights > 0 && inventory.countItem(class_1802.field_8810) < missingLights) {
            return recipeByName("Torch");
        }
        return null;
    }

    /**
     * The bench checked is for the goal's workshop, even when resolve's first step belongs to
     * another workshop.
     */
    public boolean wantsToCraft() {
        Recipe desired = desiredItem();
        return desired != null && findWorkshopBlock(desired.workshop()) != null;
    }

    public Recipe planNextCraft() {
        Recipe goal = desiredItem();
        // Example: an Iron Sword goal with no ingots plans the Iron Ingot step, but only if a
        // blacksmith is in range; the smeltery itself is not checked here.
        return goal != null && findWorkshopBlock(goal.workshop()) != null
                ? resolve(goal, new HashSet<>()).step : null;
    }

    /**
     * Unlike planNextCraft, this ignores whether any bench exists, so gathering can start before
     * one is found.
     */
    public class_1792 neededRawMaterial() {
        Recipe goal = desiredItem();
        return goal == null ? null : resolve(goal, new HashSet<>()).missingRaw;
    }

    public record MaterialNeed(class_1792 item, int count) {}

    public MaterialNeed neededRawMaterialNeed() {
        Recipe goal = desiredItem();
        if (goal == null) return null;
        CraftPlan plan = resolve(goal, new HashSet<>());
        // A missing raw item always comes with a count of at least 1 from resolve, so null is
        // returned only when nothing raw is missing.
        return plan.missingRaw == null || plan.missingCount <= 0
                ? null : new MaterialNeed(plan.missingRaw, plan.missingCount);
    }

    /**
     * step set means that recipe can be crafted now. missingRaw set means the first short item
     * that nothing produces, with the shortfall. Both null means a dead end.
     */
    private record CraftPlan(Recipe step, class_1792 missingRaw, int missingCount) {}

    /**
     * Depth-first over inputs in array order; the first short input that leads anywhere decides
     * the plan. Example: Iron Ingot needs 1 of field_33400 and 2 sticks. Holding the first but no
     * sticks recurses into Stick, then Planks, and ends at the log with count max(1, 1 − held).
     */
    private CraftPlan resolve(Recipe r, Set<Recipe> visiting) {
        if (canCraftRecipe(r)) return new CraftPlan(r, null, 0);
        // visiting holds the recipes on the current path, so a recipe that leads back to itself
        // ends as a dead end instead of recursing forever.
        if (!visiting.add(r)) return new CraftPlan(null, null, 0);
        try {
            for (int i = 0; i < r.inputs.length; i++) {
                if (countInput(r.inputs[i]) < r.inputCounts[i]) {
                    Recipe sub = recipeProducing(r.inputs[i]);
                    if (sub == null) {
                        return new CraftPlan(null, r.inputs[i],
                                Math.max(1, r.inputCounts[i] - countInput(r.inputs[i])));
                    }
                    CraftPlan p = resolve(sub, visiting);
                    // A dead end from one input moves on to the next short input rather than
                    // ending the whole search.
                    if (p.step != null || p.missingRaw != null) return p;
                }
            }
            return new CraftPlan(null, null, 0);
        } finally {
            // Removal in finally keeps the set to the current path only, so one recipe may appear
            // on separate branches.
            visiting.remove(r);
        }
    }

    private Recipe recipeByName(String name) {
        for (Recipe r : RECIPES) if (r.name.equals(name)) return r;
        return null;
    }

    /**
     * Compares item identity, so only a family's representative finds a producer; any other
     * species, or null, returns null.
     */
    private Recipe recipeProducing(class_1792 output) {
        for (Recipe r : RECIPES) {
            if (r.output == output) return r;
        }
        return null;
    }

    /**
     * Family-aware check of every input, used both to gate starts and to end resolve's recursion.
     */
    private boolean canCraftRecipe(Recipe recipe) {
        for (int i = 0; i < recipe.inputs.length; i++) {
            if (countInput(recipe.inputs[i]) < recipe.inputCounts[i]) return false;
        }
        return true;
    }

    /**
     * Scan cache for findWorkshopBlock: last full-scan time, its result (possibly null) and the
     * kind scanned. A null kind disables reuse.
     */
    private long lastWorkshopScanTime = Long.MIN_VALUE;
    private class_2338 lastWorkshopResult;
    private Workshop lastWorkshopType;

    // Benches recently found unreachable (no safe path to a use position). Without
    // this memory the selector would keep picking the same nearest-but-cut-off bench.
    // A bench is excluded only for a while rather than forever, so that a wall built
    // around it can never permanently lock out the workstation.
    private static final long UNREACHABLE_BENCH_TTL = 200;
    /**
     * Keyed by packed position; the value is the game time the exclusion ends. Expired entries are
     * pruned only when findWorkshopBlock runs a full scan.
     */
    private final Map<Long, Long> unreachableBenches = new HashMap<>();

    /** Record a bench whose use position path was just refused, so selection skips it. */
    private void markBenchUnreachable(class_2338 pos) {
        // Example: marked at time 1000, the bench is skipped through 1199 and eligible again at
        // 1200.
        if (pos == null) return;
        unreachableBenches.put(pos.method_10063(),
                villager.method_37908().method_8510() + UNREACHABLE_BENCH_TTL);
        lastWorkshopType = null; // re-select rather than reuse the cached bench
    }

    private boolean isBenchUnreachable(long key, long now) {
        Long until = unreachableBenches.get(key);
        return until != null && now < until;
    }

    /**
     * Picks a bench for one workshop kind: first the tenure bench, then the 40-tick cache, then a
     * full scan of x and z within 10 and y within 3 of the villager, 21 × 7 × 21 = 3087 cells.
     * Each stage requires a loaded, accepted block not marked unreachable, not claimed by another
     * villager, and with a standing cell and trace line; no path is checked. A tenure hit returns
     * without updating the cache.
     */
    public class_2338 findWorkshopBlock(Workshop type) {
        long now = villager.method_37908().method_8510();
        class_1937 world = villager.method_37908();
        // Durable personal tenure is checked before the shared cache, within about
        // ten blocks. A bench that stays invalid or unused too long is forgotten.
        if (primaryWorkshop != null && primaryWorkshopType != null) {
            // physicalTenureValid needs loaded to be true, whatever the substitute state read for
            // an unloaded bench.
            boolean loaded = villager.method_37908().method_8393(
                    primaryWorkshop.method_10263() >> 4, primaryWorkshop.method_10260() >> 4);
            class_2680 primaryState = loaded
                    ? villager.method_37908().method_8320(primaryWorkshop)
                    : class_2246.field_10124.method_9564();
            boolean physicalTenureValid = loaded && primaryWorkshopType.accepts(primaryState);
            boolean requestedWorkFits = physicalTenureValid && type.accepts(primaryState);
            // 109 is about 10.44 squared, so the tenure bench is used only within roughly ten and
            // a half blocks, measured as squared 3D distance from the villager's block.
            boolean available = requestedWorkFits
                    && !isBenchUnreachable(primaryWorkshop.method_10063(), now)
                    && !TaskClaimRegistry.get().isClaimedByOther(villager.method_37908(),
                            primaryWorkshop, villager.method_5667(), now)
                    && villager.method_24515().method_10262(primaryWorkshop) <= 109D
                    && findUsePosition(primaryWorkshop, false) != null;
            if (available) {
                primaryInvalidSince = Long.MIN_VALUE;
                return primaryWorkshop;
            }
            // Tenure belongs to the physical bench, not to whichever work is currently
            // requested: a request for a different kind of work must never age away a
            // still-valid bench.
            if (physicalTenureValid && !requestedWorkFits) {
                primaryInvalidSince = Long.MIN_VALUE;
            } else {
                // The first unusable check stamps primaryInvalidSince, and any available result
                // clears it. Tenure is dropped after 1200 ticks of unavailability or 120000 ticks
                // since the last success. A bench that is merely far away or claimed by someone
                // else ages too; example: unusable from 5000 and still so at 6200 drops it.
                if (primaryInvalidSince == Long.MIN_VALUE) primaryInvalidSince = now;
                if (now - primaryInvalidSince >= TENURE_INVALID_GRACE
                        || (primaryLastSuccess != Long.MIN_VALUE
                        && now - primaryLastSuccess >= TENURE_STALE_TICKS)) {
                    primaryWorkshop = null;
                    primaryWorkshopType = null;
                    primaryLastSuccess = Long.MIN_VALUE;
                    primaryInvalidSince = Long.MIN_VALUE;
                }
            }
        }

        // The cache is keyed by workshop kind and also stores a null result, so a failed scan is
        // not retried for that kind for up to 40 ticks. A cached bench that fails its recheck
        // clears the kind and falls through to a fresh scan in the same call.
        if (type == lastWorkshopType && now - lastWorkshopScanTime < 40) {
            if (lastWorkshopResult == null) return null;
            boolean loaded = world.method_8393(
                    lastWorkshopResult.method_10263() >> 4, lastWorkshopResult.method_10260() >> 4);
            boolean valid = loaded && type.accepts(world.method_8320(lastWorkshopResult))
                    && !isBenchUnreachable(lastWorkshopResult.method_10063(), now)
                    && !TaskClaimRegistry.get().isClaimedByOther(
                            world, lastWorkshopResult, villager.method_5667(), now)
                    && findUsePosition(lastWorkshopResult, false) != null;
            if (valid) return lastWorkshopResult;
            lastWorkshopType = null;
        }
        // The stamp is set only on a full scan, so a cached result is never reused more than 40
        // ticks after the scan that produced it.
        lastWorkshopScanTime = now;
        lastWorkshopType = type;
        // Forget expired reachability verdicts so long-built structures are re-examined.
        unreachableBenches.values().removeIf(t -> t <= now);
        class_2338 center = villager.method_24515();
        int bx = center.method_10263(), by = center.method_10264(), bz = center.method_10260();

        // Candidates are compared through betterCandidate by squared offset from the villager's
        // block, preference rank and packed position.
        int range = 10;
        class_2338.class_2339 cursor = new class_2338.class_2339();
        class_2338 nearest = null;
        double bestDist = Double.MAX_VALUE;
        int bestPreference = Integer.MAX_VALUE;
        long bestPosition = Long.MAX_VALUE;
        for (int x = -range; x <= range; x++) {
            for (int y = -3; y <= 3; y++) {
                for (int z = -range; z <= range; z++) {
                    cursor.method_10103(bx + x, by + y, bz + z);
                    if (!world.method_8393(cursor.method_10263() >> 4, cursor.method_10260() >> 4)) continue;
                    class_2680 state = world.method_8320(cursor);
                    long position = cursor.method_10063();
                    if (type.accepts(state) && !isBenchUnreachable(position, now)
                            && !TaskClaimRegistry.get().isClaimedByOther(
                                    world, cursor, villager.method_5667(), now)
                            && findUsePosition(cursor, false) != null) {
                        // Example: a bench at offset (3, −1, 2) scores 9 + 1 + 4 = 14.
                        double distanceSq = x * x + y * y + z * z;
                        int preference = type.preferenceRank(state.method_26204());
                        if (UtilityStationPolicy.betterCandidate(distanceSq, preference,
                                position, bestDist, bestPreference, bestPosition)) {
                            bestDist = distanceSq; bestPreference = preference;
                            bestPosition = position; nearest = cursor.method_10062();
                        }
                    }
                }
            }
        }
        // Stored even when null, which is what makes a failed scan cached.
        lastWorkshopResult = nearest;
        return nearest;
    }

    /**
     * isCrafting reflects only currentRecipe, which loadFromNbt can set before any claim exists.
     */
    public boolean isCrafting() { return currentRecipe != null; }
    public int getCraftedCount() { return craftedCount; }
    public Recipe getCurrentRecipe() { return currentRecipe; }
    public class_2338 getPrimaryWorkshop() { return primaryWorkshop; }
    public Workshop getPrimaryWorkshopType() { return primaryWorkshopType; }

    /**
     * A success at the same position adds one to the streak and takes the latest type; another
     * position restarts it at 1. When WorkplaceTenurePolicy.earned accepts the count, the bench
     * becomes primary and its last-success time is refreshed, which restarts the stale timer. The
     * streak is not reset, so later successes there refresh it again while earned keeps accepting
     * the count.
     */
    private void recordWorkshopSuccess(Workshop type, class_2338 location, long now) {
        if (type == null || location == null) return;
        if (location.equals(tenureCandidate)) {
            tenureCandidateSuccesses++;
            tenureCandidateType = type;
        } else {
            tenureCandidate = location.method_10062();
            tenureCandidateType = type;
            tenureCandidateSuccesses = 1;
        }
        if (WorkplaceTenurePolicy.earned(tenureCandidateSuccesses)) {
            primaryWorkshop = location.method_10062();
            primaryWorkshopType = type;
            primaryLastSuccess = now;
            primaryInvalidSince = Long.MIN_VALUE;
        }
    }

    /**
     * Saves counts, the tenure streak, torch demand, an unfinished craft and the primary bench.
     * The standing cell, travel counters, caches, unreachable marks and claims are not saved.
     * Timestamps holding Long.MIN_VALUE are omitted, so a missing key means unset on load.
     */
    public class_2487 toNbt() {
        class_2487 nbt = new class_2487();
        nbt.method_10569("craftedCount", Math.max(0, craftedCount));
        if (tenureCandidate != null && tenureCandidateType != null) {
            nbt.method_10544("candidatePos", tenureCandidate.method_10063());
            nbt.method_10582("candidateType", tenureCandidateType.name());
            // Clamped to 0..3 so a long streak stays within the range loadFromNbt accepts.
            nbt.method_10569("candidateSuccesses",
                    Math.min(TENURE_SUCCESSES, Math.max(0, tenureCandidateSuccesses)));
        }
        if (safetyTorchRequestedUntil != Long.MIN_VALUE) {
            nbt.method_10544("safetyTorchRequestedUntil", safetyTorchRequestedUntil);
        }
        // Claims expire and are rediscovered deliberately; only the recipe identity,
        // location, and bounded elapsed work are persistent reservation state.
        if (currentRecipe != null && currentWorkshop != null && workshopLocation != null) {
            nbt.method_10582("activeRecipe", currentRecipe.name);
            nbt.method_10544("activeWorkshopPos", workshopLocation.method_10063());
            // Clamped to 0..1599; loadFromNbt applies the same bound.
            nbt.method_10569("activeCraftTicks",
                    Math.max(0, Math.min(MAX_PERSISTED_CRAFT_TICKS - 1, craftingTicks)));
        }
        if (primaryWorkshop != null && primaryWorkshopType != null) {
            nbt.method_10544("primaryPos", primaryWorkshop.method_10063());
            nbt.method_10582("primaryType", primaryWorkshopType.name());
            if (primaryLastSuccess != Long.MIN_VALUE) {
                nbt.method_10544("primaryLastSuccess", primaryLastSuccess);
            }
            if (primaryInvalidSince != Long.MIN_VALUE) {
                nbt.method_10544("primaryInvalidSince", primaryInvalidSince);
            }
        }
        return nbt;
    }

    /**
     * Every field it manages is reset before reading, so a missing key yields a default rather
     * than leftover state. now is the current game time, used to bound restored timestamps.
     */
    public void loadFromNbt(class_2487 nbt, long now) {
        craftedCount = Math.max(0, nbt.method_10550("craftedCount"));
        currentRecipe = null;
        currentWorkshop = null;
        workshopLocation = null;
        workshopApproach = null;
        craftingTicks = 0;
        craftFailTicks = 0;
        craftTravelTicks = 0;
        craftBestDistanceSq = Double.MAX_VALUE;
        safetyTorchRequestedUntil = Long.MIN_VALUE;
        if (nbt.method_10545("safetyTorchRequestedUntil")) {
            long savedUntil = nbt.method_10537("safetyTorchRequestedUntil");
            // The torch window is restored only if it lies in the future, and is capped at now
            // plus 1200. Example: saved at 9000 and loaded at 5000, it becomes 6200.
            if (savedUntil > now) {
                safetyTorchRequestedUntil = Math.min(savedUntil,
                        now + SAFETY_TORCH_REQUEST_TICKS);
            }
        }
        // Restore only a known recipe; the approach cell is resolved again on the next tick.
        if (nbt.method_10545("activeRecipe") && nbt.method_10545("activeWorkshopPos")) {
            // Unknown recipe names are ignored. workshopApproach stays null and no claim is taken
            // here, so the first tickCrafting must win tryClaim and find a standing cell, or it
            // abandons.
            Recipe restored = recipeByName(nbt.method_10558("activeRecipe"));
            if (restored != null) {
                currentRecipe = restored;
                currentWorkshop = restored.workshop;
                workshopLocation =
                        class_2338.method_10092(nbt.method_10537("activeWorkshopPos"));
                craftingTicks = Math.max(0, Math.min(MAX_PERSISTED_CRAFT_TICKS - 1,
                        nbt.method_10550("activeCraftTicks")));
            }
        }
        tenureCandidate = null;
        tenureCandidateType = null;
        tenureCandidateSuccesses = 0;
        primaryWorkshop = null;
        primaryWorkshopType = null;
        primaryLastSuccess = Long.MIN_VALUE;
        primaryInvalidSince = Long.MIN_VALUE;
        // An unknown workshop name makes valueOf throw IllegalArgumentException, which drops only
        // that record.
        try {
            if (nbt.method_10545("candidatePos") && nbt.method_10545("candidateType")) {
                tenureCandidate = class_2338.method_10092(nbt.method_10537("candidatePos"));
                tenureCandidateType = Workshop.valueOf(nbt.method_10558("candidateType"));
                tenureCandidateSuccesses = Math.min(TENURE_SUCCESSES,
                        Math.max(0, nbt.method_10550("candidateSuccesses")));
            }
        } catch (IllegalArgumentException ignored) {
            tenureCandidate = null; tenureCandidateType = null; tenureCandidateSuccesses = 0;
        }
        try {
            if (nbt.method_10545("primaryPos") && nbt.method_10545("primaryType")) {
                primaryWorkshop = class_2338.method_10092(nbt.method_10537("primaryPos"));
                primaryWorkshopType = Workshop.valueOf(nbt.method_10558("primaryType"));
                // Stamps later than now are pulled back to now, so the elapsed-time tests never
                // see negative ages. A missing last-success stamp becomes now, giving restored
                // tenure a full 120000-tick stale window.
                primaryLastSuccess = nbt.method_10545("primaryLastSuccess")
                        ? Math.min(now, nbt.method_10537("primaryLastSuccess")) : now;
                primaryInvalidSince = nbt.method_10545("primaryInvalidSince")
                        ? Math.min(now, nbt.method_10537("primaryInvalidSince"))
                        : Long.MIN_VALUE;
            }
        } catch (IllegalArgumentException ignored) {
            primaryWorkshop = null; primaryWorkshopType = null;
        }
    }
}
