/*
 * Keeps a villager's fixed 27-slot item store and tracks a weapon moved out of it into the
 * villager's main hand. Items come in by merging into equivalent stacks or filling empty slots,
 * either directly, all-or-nothing on a scratch copy, or with overflow spawned as a dropped item.
 * They leave by item type, by equivalent stack, or by category (building blocks, mining drops,
 * food), and queries rank food and weapons and find tools. The weaponDrawn flag links storage to
 * the hand: equipBestWeapon moves one unit into the hand and unequipWeapon returns it. toNbt saves
 * the flag, a version marker and a copy of the held weapon; loadFromNbt reads them back into
 * weaponOwnershipMarkerPresent and persistedDrawnWeapon. reconcileLoadedWeaponOwnership must run
 * after loadFromNbt, once the hand is readable, to settle who owns the weapon.
 */
package com.allerel.sapience.villager.inventory;

import com.allerel.sapience.villager.diagnostics.Diagnostics;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1542;
import net.minecraft.class_1646;
import net.minecraft.class_1738;
import net.minecraft.class_1743;
import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_1794;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1810;
import net.minecraft.class_1821;
import net.minecraft.class_1829;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2371;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3489;
import net.minecraft.class_4174;
import net.minecraft.class_5455;
import net.minecraft.class_7923;
import net.minecraft.class_9334;

public class VillagerInventory {

    /**
     * Every slot loop, copyOf and loadFromNbt's range check assume the list holds exactly this
     * many entries.
     */
    private static final int INVENTORY_SIZE = 27;
    /**
     * loadFromNbt trusts a saved WeaponDrawn flag only when the stored version is at least this
     * value.
     */
    private static final int WEAPON_OWNERSHIP_VERSION = 1;

    private final class_2371<class_1799> items;
    private final class_1646 villager;
    /**
     * Holds the held-weapon copy read by loadFromNbt until reconcileLoadedWeaponOwnership consumes
     * it; every other weapon path resets it to empty.
     */
    private class_1799 persistedDrawnWeapon = class_1799.field_8037;
    /**
     * Starts true, so an inventory that was never loaded takes the flag-based path in
     * reconcileLoadedWeaponOwnership.
     */
    private boolean weaponOwnershipMarkerPresent = true;

    /**
     * villager may be null here; toNbt, loadFromNbt, addOrDrop and reconcileLoadedWeaponOwnership
     * check for that before using it.
     */
    public VillagerInventory(class_1646 villager) {
        this.items = class_2371.method_10213(INVENTORY_SIZE, class_1799.field_8037);
        this.villager = villager;
    }

    /**
     * Writes straight into the live slots. On a partial fit the placed part stays, addTo shrinks
     * the caller's stack to the leftover, and the result is false.
     */
    public boolean addItem(class_1799 stack) {
        return addTo(items, stack);
    }

    /**
     * All-or-nothing: the merge runs on deep copies of the slots and of the stack and is committed
     * slot by slot only when everything fit. On false, neither the inventory nor the caller's
     * stack has changed. A null or empty stack counts as success.
     */
    public boolean addItemAtomically(class_1799 stack) {
        if (stack == null || stack.method_7960()) return true;
        class_2371<class_1799> next = copyOf(items);
        class_1799 copy = stack.method_7972();
        if (!addTo(next, copy)) return false;
        for (int i = 0; i < INVENTORY_SIZE; i++) items.set(i, next.get(i));
        return true;
    }

    /**
     * One pass in slot order, shrinking the argument in place. An empty slot takes up to a full
     * stack, and an equivalent, non-full stack takes up to its free room. An empty slot earlier in
     * the list is therefore filled before a partial match further on. Example with max 64: 70
     * items, slot 0 holding 60 equivalent, slots 1 and 2 empty: slot 0 takes 4, slot 1 takes 64,
     * slot 2 takes 2, and the method returns true.
     */
    private static boolean addTo(class_2371<class_1799> destination, class_1799 stack) {
        if (stack == null || stack.method_7960()) return true;

        for (int i = 0; i < destination.size(); i++) {
            class_1799 existing = destination.get(i);
            if (existing.method_7960()) {
                // Capped at the max stack size, so an oversized incoming count is split across
                // several empty slots.
                int toAdd = Math.min(stack.method_7947(), stack.method_7914());
                class_1799 inserted = stack.method_7972();
                inserted.method_7939(toAdd);
                destination.set(i, inserted);
                stack.method_7934(toAdd);
                if (stack.method_7960()) return true;
            } else if (class_1799.method_31577(existing, stack) && existing.method_7947() < existing.method_7914()) {
                int space = existing.method_7914() - existing.method_7947();
                int toAdd = Math.min(space, stack.method_7947());
                existing.method_7933(toAdd);
                stack.method_7934(toAdd);
                if (stack.method_7960()) return true;
            }
        }

        // Reached only with items left over; whatever was already placed is not rolled back.
        return false;
    }

    /**
     * Adds the stack to the inventory. Whatever does not fit is first dropped at the
     * villager's position; if that drop fails, nothing is added.
     */
    public boolean addOrDrop(class_1799 stack) {
        // availableCapacityFor predicts exactly what addItem will take, so a stack that fits goes
        // straight in. Example: 100 items with room for 40 spawn an entity of 60, the stack
        // shrinks to 40, and addItem stores those 40.
        if (stack == null || stack.method_7960()) return true;
        int capacity = availableCapacityFor(stack);
        if (capacity >= stack.method_7947()) return addItem(stack);
        // Spawning needs the server-side world. Without it, or without a villager, the method
        // returns false before anything changes.
        if (villager == null || !(villager.method_37908() instanceof class_3218 sw)) return false;
        int overflowCount = stack.method_7947() - capacity;
        class_1799 overflow = stack.method_7972();
        overflow.method_7939(overflowCount);
        // The overflow entity is placed half a block above the villager's position, the same
        // offset dropAll uses.
        if (!sw.method_8649(new class_1542(sw,
                villager.method_23317(), villager.method_23318() + 0.5, villager.method_23321(),
                overflow))) return false;
        // The caller's stack shrinks only after the spawn succeeds, so a failed spawn leaves its
        // count whole.
        stack.method_7934(overflowCount);
        return addItem(stack);
    }

    /**
     * Each empty slot adds the template's full max size and each equivalent stack adds its free
     * room. A null or empty template gives 0. The long total is clamped at Integer.MAX_VALUE so
     * the int result cannot wrap.
     */
    public int availableCapacityFor(class_1799 template) {
        if (template == null || template.method_7960()) return 0;
        long capacity = 0;
        for (class_1799 slot : items) {
            if (slot.method_7960()) capacity += template.method_7914();
            else if (class_1799.method_31577(slot, template)) {
                capacity += Math.max(0, slot.method_7914() - slot.method_7947());
            }
            if (capacity >= Integer.MAX_VALUE) return Integer.MAX_VALUE;
        }
        return (int) capacity;
    }

    /**
     * Matches by item type alone, ignoring components, and takes across slots in order until count
     * is met. The result is a fresh stack of the item, so components of the taken stacks are not
     * carried over. It may hold fewer than count, and it is empty when nothing matches or count is
     * zero or less.
     */
    public class_1799 removeItem(class_1792 item, int count) {
        int remaining = count;
        class_1799 result = class_1799.field_8037;
        for (int i = 0; i < INVENTORY_SIZE && remaining > 0; i++) {
            class_1799 slot = items.get(i);
            if (slot.method_7909() == item) {
                int toTake = Math.min(remaining, slot.method_7947());
                if (result.method_7960()) {
                    result = new class_1799(item, toTake);
                } else {
                    result.method_7933(toTake);
                }
                slot.method_7934(toTake);
                if (slot.method_7960()) {
                    items.set(i, class_1799.field_8037);
                }
                remaining -= toTake;
            }
        }
        return result;
    }

    /**
     * Takes only from the first equivalent slot and never spans slots, so the result can be
     * smaller than count even when later slots hold more. The result is a copy of that slot and
     * keeps its components. equipBestWeapon calls it with count 1.
     */
    class_1799 removeMatchingStack(class_1799 template, int count) {
        if (template == null || template.method_7960() || count <= 0) return class_1799.field_8037;
        for (int i = 0; i < INVENTORY_SIZE; i++) {
            class_1799 slot = items.get(i);
            if (!slot.method_7960() && class_1799.method_31577(slot, template)) {
                int taken = Math.min(count, slot.method_7947());
                class_1799 result = slot.method_7972();
                result.method_7939(taken);
                slot.method_7934(taken);
                if (slot.method_7960()) items.set(i, class_1799.field_8037);
                return result;
            }
        }
        return class_1799.field_8037;
    }

    /**
     * Equivalence, not item type, so a held weapon whose components differ from every stored stack
     * is not found. reconcileLoadedWeaponOwnership relies on this for markerless saves.
     */
    private boolean containsEquivalentStack(class_1799 template) {
        if (template == null || template.method_7960()) return false;
        for (class_1799 stack : items) {
            if (!stack.method_7960() && class_1799.method_31577(stack, template)) return true;
        }
        return false;
    }

    /**
     * Counts by item type whatever the components are; both hasItem overloads rest on this total.
     */
    public int countItem(class_1792 item) {
        int count = 0;
        for (class_1799 stack : items) {
            if (stack.method_7909() == item) {
                count += stack.method_7947();
            }
        }
        return count;
    }

    /**
     * Counts only stacks equivalent to a fresh stack of the item, so stacks with extra components
     * are excluded, unlike countItem. Null and class_1802.field_8162, the value the load paths
     * treat as an unresolved id, return 0.
     */
    public int countPlainItem(class_1792 item) {
        if (item == null || item == class_1802.field_8162) return 0;
        class_1799 plain = new class_1799(item);
        int count = 0;
        for (class_1799 stack : items) {
            if (!stack.method_7960() && class_1799.method_31577(stack, plain)) count += stack.method_7947();
        }
        return count;
    }

    /**
     * A two-way swap that is all or nothing. Both inventories are deep-copied, exact counts of
     * plain items are removed from each copy, and each side's items are added to the other copy.
     * The live lists change only if every step succeeds. Because the giving side's items are
     * removed first, the slots it frees can hold what it receives.
     */
    public static boolean exchangePlainItems(VillagerInventory first, class_1792 firstGives, int firstCount,
                                             VillagerInventory second, class_1792 secondGives, int secondCount) {
        if (first == null || second == null || first == second || firstGives == null || secondGives == null
                || firstGives == secondGives || firstCount <= 0 || secondCount <= 0) return false;
        class_2371<class_1799> firstNext = copyOf(first.items);
        class_2371<class_1799> secondNext = copyOf(second.items);
        class_1799 fromFirst = removePlain(firstNext, firstGives, firstCount);
        class_1799 fromSecond = removePlain(secondNext, secondGives, secondCount);
        // A shortfall aborts the swap. Example: first must give 3 but holds only 2 plain units, so
        // fromFirst has count 2 and both inventories stay as they were.
        if (fromFirst.method_7947() != firstCount || fromSecond.method_7947() != secondCount) return false;
        if (!addTo(firstNext, fromSecond.method_7972()) || !addTo(secondNext, fromFirst.method_7972())) {
            return false;
        }
        // Both live lists are written in the same loop, so on success neither side is left
        // half-updated.
        for (int i = 0; i < INVENTORY_SIZE; i++) {
            first.items.set(i, firstNext.get(i));
            second.items.set(i, secondNext.get(i));
        }
        return true;
    }

    /**
     * Deep-copies every stack because addTo grows existing stacks in place; without copies the
     * scratch work would change the live items. The source must hold at least INVENTORY_SIZE
     * entries.
     */
    private static class_2371<class_1799> copyOf(class_2371<class_1799> source) {
        class_2371<class_1799> copy = class_2371.method_10213(INVENTORY_SIZE, class_1799.field_8037);
        for (int i = 0; i < INVENTORY_SIZE; i++) copy.set(i, source.get(i).method_7972());
        return copy;
    }

    /**
     * Like removeItem, but it skips stacks carrying components and works on a scratch list. The
     * result starts at count zero and grows with each take, so callers compare its count with the
     * request.
     */
    private static class_1799 removePlain(class_2371<class_1799> source, class_1792 item, int count) {
        class_1799 plain = new class_1799(item);
        class_1799 removed = new class_1799(item, 0);
        int remaining = count;
        for (int i = 0; i < source.size() && remaining > 0; i++) {
            class_1799 slot = source.get(i);
            if (slot.method_7960() || !class_1799.method_31577(slot, plain)) continue;
            int take = Math.min(remaining, slot.method_7947());
            removed.method_7933(take);
            slot.method_7934(take);
            if (slot.method_7960()) source.set(i, class_1799.field_8037);
            remaining -= take;
        }
        return removed;
    }

    public boolean hasItem(class_1792 item) {
        return countItem(item) > 0;
    }

    /**
     * Counts by item type, so stacks with components count. A count of zero or less is always met.
     */
    public boolean hasItem(class_1792 item, int count) {
        return countItem(item) >= count;
    }

    // Room for at least one more of this item.
    public boolean canAccept(class_1792 item) {
        // Counts every slot (excludedSlot -1) against a fresh stack of the item, so free room in a
        // stack carrying components does not count.
        return item != null && capacityFor(item, -1) > 0;
    }

    /**
     * Any item whose registry id path ends in "_log" counts. This can be a wider set than
     * planksFromLog knows, so more logs may be counted than millLogsIntoPlanks can convert.
     */
    public int countLogs() {
        int c = 0;
        for (class_1799 s : items) {
            if (!s.method_7960() && class_7923.field_41178.method_10221(s.method_7909()).method_12832().endsWith("_log")) {
                c += s.method_7947();
            }
        }
        return c;
    }

    /**
     * A fixed set of eight items; countStone matches by item type only.
     */
    private static final Set<class_1792> STONE_ITEMS = Set.of(
            class_1802.field_20412, class_1802.field_20391, class_1802.field_28866, class_1802.field_29025,
            class_1802.field_20394, class_1802.field_20401, class_1802.field_20407, class_1802.field_27021);

    public int countStone() {
        int c = 0;
        for (class_1799 s : items) if (!s.method_7960() && STONE_ITEMS.contains(s.method_7909())) c += s.method_7947();
        return c;
    }

    /**
     * Uses the same component check as countFood and takeFood, so the three always agree on what
     * counts as food.
     */
    public boolean hasAnyFood() {
        for (class_1799 stack : items) {
            if (stack.method_57826(class_9334.field_50075)) return true;
        }
        return false;
    }

    /** Total food items (all stacks). */
    public int countFood() {
        int c = 0;
        for (class_1799 stack : items) {
            if (stack.method_57826(class_9334.field_50075)) c += stack.method_7947();
        }
        return c;
    }

    /**
     * Returns the live stored stack, not a copy, so shrinking it changes the inventory. Only a
     * strictly higher nutrition replaces the current pick, so ties go to the earliest slot, and
     * food with zero nutrition is never chosen.
     */
    public class_1799 getBestFood() {
        class_1799 best = class_1799.field_8037;
        int bestNutrition = 0;

        for (class_1799 stack : items) {
            class_4174 food = stack.method_57824(class_9334.field_50075);
            if (food != null && food.comp_2491() > bestNutrition) {
                bestNutrition = food.comp_2491();
                best = stack;
            }
        }

        return best;
    }

    /**
     * Three items that getMealFood passes over while any other food remains.
     */
    private static final Set<class_1792> PRIZED_FOOD = Set.of(
            class_1802.field_8463, class_1802.field_8367, class_1802.field_8071);

    /**
     * The food a villager sits down to eat: the most nutritious food that isn't in
     * PRIZED_FOOD. Falls back to the best food only when nothing ordinary remains.
     */
    public class_1799 getMealFood() {
        // The fallback also covers the case where every ordinary food has zero nutrition;
        // getBestFood may then return a prized food.
        class_1799 best = class_1799.field_8037;
        int bestNutrition = 0;
        for (class_1799 stack : items) {
            class_4174 food = stack.method_57824(class_9334.field_50075);
            if (food == null || PRIZED_FOOD.contains(stack.method_7909())) continue;
            if (food.comp_2491() > bestNutrition) {
                bestNutrition = food.comp_2491();
                best = stack;
            }
        }
        return best.method_7960() ? getBestFood() : best;
    }

    /**
     * Empty slots and non-weapons score -1 and never beat the starting -1, so the result is empty
     * when no weapon is stored. Ties go to the earliest slot, and the live stack is returned.
     */
    public class_1799 getBestWeapon() {
        class_1799 best = class_1799.field_8037;
        int bestTier = -1;

        for (class_1799 stack : items) {
            int tier = weaponTier(stack.method_7909());
            if (tier > bestTier) {
                bestTier = tier;
                best = stack;
            }
        }

        return best;
    }

    // Swords rank above axes; the material rank orders weapons of the same kind. -1 means no weapon.
    private int weaponTier(class_1792 item) {
        int materialRank = materialRank(item);

        if (item instanceof class_1829) {
            return 100 + materialRank;
        } else if (item instanceof class_1743) {
            return 50 + materialRank;
        }

        return -1;
    }

    /**
     * Reads the item's string form, and the first substring that matches wins, checked in this
     * order. A name containing both "diamond" and "iron" ranks 5, and a name with none of these
     * ranks 0.
     */
    private int materialRank(class_1792 item) {
        String id = item.toString().toLowerCase();
        if (id.contains("netherite")) return 6;
        if (id.contains("diamond")) return 5;
        if (id.contains("iron")) return 4;
        if (id.contains("stone")) return 3;
        if (id.contains("golden") || id.contains("gold")) return 2;
        if (id.contains("wood")) return 1;
        return 0;
    }

    /**
     * Like findAxe, findShovel and findHoe, returns the live stack in the first slot whose item is
     * of the given class, with no ranking by material, or empty.
     */
    public class_1799 findPickaxe() {
        for (class_1799 stack : items) {
            if (stack.method_7909() instanceof class_1810) {
                return stack;
            }
        }
        return class_1799.field_8037;
    }

    public class_1799 findAxe() {
        for (class_1799 stack : items) {
            if (stack.method_7909() instanceof class_1743) {
                return stack;
            }
        }
        return class_1799.field_8037;
    }

    public class_1799 findShovel() {
        for (class_1799 stack : items) {
            if (stack.method_7909() instanceof class_1821) {
                return stack;
            }
        }
        return class_1799.field_8037;
    }

    public class_1799 findHoe() {
        for (class_1799 stack : items) {
            if (stack.method_7909() instanceof class_1794) {
                return stack;
            }
        }
        return class_1799.field_8037;
    }

    /**
     * True for any block item at all, a wider test than the isBuildingBlock list the other
     * building-block methods use.
     */
    public boolean hasBlocks() {
        for (class_1799 stack : items) {
            if (stack.method_7909() instanceof class_1747) {
                return true;
            }
        }
        return false;
    }

    /** The actual stored stack of this block's item, or empty. */
    public class_1799 getBlockStack(class_2248 block) {
        class_1792 blockItem = block.method_8389();
        for (class_1799 stack : items) {
            if (stack.method_7909() == blockItem) {
                return stack;
            }
        }
        return class_1799.field_8037;
    }

    /**
     * Returns the first stored stack whose block passes isBuildingBlock, live, or empty.
     */
    public class_1799 getAnyBuildingBlock() {
        for (class_1799 stack : items) {
            if (stack.method_7909() instanceof class_1747 bi && isBuildingBlock(bi.method_7711())) {
                return stack;
            }
        }
        return class_1799.field_8037;
    }

    // Total number of building blocks carried.
    public int countBuildingBlocks() {
        int count = 0;
        for (class_1799 stack : items) {
            if (stack.method_7909() instanceof class_1747 bi && isBuildingBlock(bi.method_7711())) {
                count += stack.method_7947();
            }
        }
        return count;
    }

    /**
     * Mill up to {@code maxLogs} of whatever logs they carry into planks, 1 log -> 4
     * planks, converting only as many logs as the resulting planks have room for.
     * Returns the logs consumed.
     */
    public int millLogsIntoPlanks(int maxLogs) {
        // Per slot: limit is capped by the stack and the remaining budget, and convert is how many
        // logs fit at four planks each in the other slots. A whole stack may also count its own
        // freed slot. Example with max 64: slot 3 holds 10 logs, the budget is 64 and the other
        // slots have room for 20 planks. convert = min(10, 20/4) = 5, but 10*4 = 40 <= 20 + 64, so
        // all 10 logs become 40 planks.
        if (maxLogs <= 0) return 0;
        int milled = 0;
        for (int i = 0; i < INVENTORY_SIZE && milled < maxLogs; i++) {
            class_1799 source = items.get(i);
            // Slots whose item is not one of the known logs give null and are skipped.
            class_1792 plank = planksFromLog(source.method_7909());
            if (source.method_7960() || plank == null) continue;

            int limit = Math.min(source.method_7947(), maxLogs - milled);
            // Room for planks in every slot except the source slot.
            int outsideCapacity = capacityFor(plank, i);
            int convert = Math.min(limit, outsideCapacity / 4);
            if (limit == source.method_7947() && source.method_7947() * 4
                    <= outsideCapacity + source.method_7914()) {
                convert = source.method_7947(); // whole stack: its own emptied slot counts too
            }
            if (convert <= 0) continue;

            // The logs are removed before the planks are added, so addItem can use the emptied
            // source slot.
            source.method_7934(convert);
            if (source.method_7960()) items.set(i, class_1799.field_8037);
            class_1799 output = new class_1799(plank, convert * 4);
            // When this throws, the logs of the current slot are already gone and earlier slots
            // have already been converted.
            if (!addItem(output) || !output.method_7960()) {
                // The capacity count slipped out of sync with what addItem could store.
                throw new IllegalStateException("milling capacity preflight drifted");
            }
            milled += convert;
        }
        return milled;
    }

    /**
     * Capacity for {@code item} across all slots except {@code excludedSlot}
     * (-1 counts every slot).
     */
    private int capacityFor(class_1792 item, int excludedSlot) {
        // The fresh default stack both supplies the max size for empty slots and serves as the
        // equivalence template. canAccept passes -1; millLogsIntoPlanks excludes the source slot.
        class_1799 plain = item.method_7854();
        int capacity = 0;
        for (int i = 0; i < INVENTORY_SIZE; i++) {
            if (i == excludedSlot) continue;
            class_1799 stack = items.get(i);
            if (stack.method_7960()) {
                // Stored stacks match only when equivalent to a fresh stack of the item, as
                // addItem would merge them.
                capacity += plain.method_7914();
            } else if (class_1799.method_31577(stack, plain)) {
                capacity += stack.method_7914() - stack.method_7947();
            }
        }
        return capacity;
    }

    /** The planks made from this log, or null if it is not one of the known logs. */
    private static class_1792 planksFromLog(class_1792 log) {
        // Eight fixed log-to-plank pairs, matched by identity.
        if (log == class_1802.field_8583) return class_1802.field_8118;
        if (log == class_1802.field_8684) return class_1802.field_8113;
        if (log == class_1802.field_8170) return class_1802.field_8191;
        if (log == class_1802.field_8125) return class_1802.field_8842;
        if (log == class_1802.field_8820) return class_1802.field_8651;
        if (log == class_1802.field_8652) return class_1802.field_8404;
        if (log == class_1802.field_37512) return class_1802.field_37507;
        if (log == class_1802.field_42692) return class_1802.field_42687;
        return null;
    }

    /**
     * Splits off up to max items across slots in slot order, resetting any slot left empty. The
     * list can hold several stacks of the same item, one per slot. A max of zero or less returns
     * an empty list.
     */
    public List<class_1799> takeBuildingBlocks(int max) {
        List<class_1799> out = new ArrayList<>();
        int taken = 0;
        for (int i = 0; i < items.size() && taken < max; i++) {
            class_1799 s = items.get(i);
            if (s.method_7960() || !(s.method_7909() instanceof class_1747 bi) || !isBuildingBlock(bi.method_7711())) continue;
            int n = Math.min(s.method_7947(), max - taken);
            out.add(s.method_7971(n));
            if (s.method_7960()) items.set(i, class_1799.field_8037);
            taken += n;
        }
        return out;
    }

    /**
     * A fixed identity list. getAnyBuildingBlock, countBuildingBlocks and takeBuildingBlocks all
     * use it, so changing it changes all three.
     */
    public static boolean isBuildingBlock(class_2248 b) {
        return b == class_2246.field_10445 || b == class_2246.field_9989 || b == class_2246.field_10340
                || b == class_2246.field_10056 || b == class_2246.field_10104 || b == class_2246.field_10566
                || b == class_2246.field_10253 || b == class_2246.field_10474 || b == class_2246.field_10508
                || b == class_2246.field_10115 || b == class_2246.field_28888 || b == class_2246.field_29031
                || b == class_2246.field_9979 || b == class_2246.field_10361 || b == class_2246.field_10467
                || b == class_2246.field_10344 || b == class_2246.field_10518 || b == class_2246.field_10483
                || b == class_2246.field_10415 || b == class_2246.field_10491 || b == class_2246.field_10225
                || b == class_2246.field_10161 || b == class_2246.field_9975 || b == class_2246.field_10148
                || b == class_2246.field_10218 || b == class_2246.field_10334 || b == class_2246.field_10075
                || b == class_2246.field_37577 || b == class_2246.field_42751 || b == class_2246.field_10431
                || b == class_2246.field_10037 || b == class_2246.field_10511 || b == class_2246.field_10533
                || b == class_2246.field_10306 || b == class_2246.field_10010 || b == class_2246.field_37545
                || b == class_2246.field_42729;
    }

    /**
     * A fixed identity list shared by countMiningDrops and takeMiningDrops.
     */
    public static boolean isMiningDrop(class_1792 it) {
        return it == class_1802.field_33400 || it == class_1802.field_33401 || it == class_1802.field_33402
                || it == class_1802.field_8620 || it == class_1802.field_8695
                || it == class_1802.field_27022 || it == class_1802.field_8713
                || it == class_1802.field_8665 || it == class_1802.field_8725
                || it == class_1802.field_8759 || it == class_1802.field_8477
                || it == class_1802.field_8687 || it == class_1802.field_8155
                || it == class_1802.field_27063 || it == class_1802.field_8145
                || it == class_1802.field_8601;
    }

    public int countMiningDrops() {
        int n = 0;
        for (class_1799 s : items)
            if (!s.method_7960() && isMiningDrop(s.method_7909())) n += s.method_7947();
        return n;
    }

    /** Takes up to max mining-drop items out of the inventory. */
    public List<class_1799> takeMiningDrops(int max) {
        // Uses the same slot-order split as takeBuildingBlocks.
        List<class_1799> out = new ArrayList<>();
        int taken = 0;
        for (int i = 0; i < items.size() && taken < max; i++) {
            class_1799 s = items.get(i);
            if (s.method_7960() || !isMiningDrop(s.method_7909())) continue;
            int n = Math.min(s.method_7947(), max - taken);
            out.add(s.method_7971(n));
            if (s.method_7960()) items.set(i, class_1799.field_8037);
            taken += n;
        }
        return out;
    }

    /** Takes up to max food items out of the inventory. */
    public List<class_1799> takeFood(int max) {
        // Same slot-order split, selecting stacks by the food component.
        List<class_1799> out = new ArrayList<>();
        int taken = 0;
        for (int i = 0; i < items.size() && taken < max; i++) {
            class_1799 s = items.get(i);
            if (s.method_7960() || !s.method_57826(class_9334.field_50075)) continue;
            int n = Math.min(s.method_7947(), max - taken);
            out.add(s.method_7971(n));
            if (s.method_7960()) items.set(i, class_1799.field_8037);
            taken += n;
        }
        return out;
    }

    /** Nearly full: at least 25 slots in use. */
    public boolean isNearFull() {
        // Counts occupied slots, not items, so a slot holding a single item counts as used.
        return getUsedSlots() >= 25;
    }

    /**
     * Set only by equipBestWeapon, or by loading and reconciliation. unequipWeapon stores the hand
     * item only when this flag is set.
     */
    private boolean weaponDrawn = false;
    public boolean hasDrawnWeapon() { return weaponDrawn; }

    public void equipBestWeapon() {
        // Keeps the current state when a weapon is already drawn and the hand still holds one.
        // Otherwise it takes exactly one unit of the best weapon out of storage into the hand. The
        // saved copy is cleared because the live hand now decides.
        if (weaponDrawn && weaponTier(villager.method_6118(class_1304.field_6173).method_7909()) >= 0) return;
        weaponDrawn = false;
        class_1799 weapon = getBestWeapon();
        if (weapon.method_7960()) return;
        class_1799 drawn = removeMatchingStack(weapon, 1);
        if (drawn.method_7960()) return;
        villager.method_5673(class_1304.field_6173, drawn);
        weaponDrawn = true;
        persistedDrawnWeapon = class_1799.field_8037;
    }

    /**
     * Fills each empty armor slot with the first stored piece the villager assigns to that slot,
     * without ranking, moving the whole slot's stack. Occupied equipment slots are left alone.
     */
    public void equipBestArmor() {
        class_1304[] armorSlots = {
                class_1304.field_6169, class_1304.field_6174,
                class_1304.field_6172, class_1304.field_6166
        };

        for (class_1304 slot : armorSlots) {
            if (villager.method_6118(slot).method_7960()) {
                for (int i = 0; i < INVENTORY_SIZE; i++) {
                    class_1799 stack = items.get(i);
                    if (stack.method_7909() instanceof class_1738 && villager.method_32326(stack) == slot) {
                        villager.method_5673(slot, stack.method_7972());
                        items.set(i, class_1799.field_8037);
                        break;
                    }
                }
            }
        }
    }

    /** If armed, put the hand weapon back into storage. */
    public void unequipWeapon() {
        // The weapon goes back through addOrDrop, so with full storage it is dropped at the
        // villager instead. The hand is cleared only after that succeeds.
        class_1799 held = villager.method_6118(class_1304.field_6173);
        if (!held.method_7960()) {
            if (weaponDrawn && !addOrDrop(held.method_7972())) {
                // Failure leaves the stack equipped and the state unchanged.
                return;
            }
            villager.method_5673(class_1304.field_6173, class_1799.field_8037);
        }
        weaponDrawn = false;
        persistedDrawnWeapon = class_1799.field_8037;
    }

    public int getUsedSlots() {
        int used = 0;
        for (class_1799 stack : items) {
            if (!stack.method_7960()) {
                used++;
            }
        }
        return used;
    }

    public boolean isFull() {
        // True only when all 27 slots are occupied; a merge into a partial stack may still fit,
        // which canAccept checks.
        return getUsedSlots() >= INVENTORY_SIZE;
    }

    /**
     * Each non-empty slot is cleared before anything is spawned, so no item is both stored and
     * dropped. Items spawn as copies half a block above the villager. The equipment slots are then
     * emptied without dropping their contents, and both weapon fields are reset.
     */
    public void dropAll(class_3218 world) {
        double x = villager.method_23317();
        double y = villager.method_23318() + 0.5;
        double z = villager.method_23321();

        for (int i = 0; i < INVENTORY_SIZE; i++) {
            class_1799 s = items.get(i);
            if (s.method_7960()) continue;
            items.set(i, class_1799.field_8037);
            // role tools are cleared but not dropped
            if (isRoleTool(s)) continue;
            world.method_8649(new class_1542(world, x, y, z, s.method_7972()));
        }

        for (class_1304 slot : class_1304.values()) {
            if (!villager.method_6118(slot).method_7960()) {
                villager.method_5673(slot, class_1799.field_8037);
            }
        }
        weaponDrawn = false;
        persistedDrawnWeapon = class_1799.field_8037;
    }

    /**
     * Decode and drop a saved inventory at the body's position. Each slot is decoded on its
     * own: one stale/corrupt stack must not discard the rest of the items.
     */
    public static void dropSavedInventory(class_3218 world, class_1297 body, class_2487 inventoryNbt) {
        // Works on saved data without a live inventory and reads both slot encodings toNbt writes,
        // ignoring the "Slot" index. A null world, body or tag does nothing.
        if (world == null || body == null || inventoryNbt == null) return;
        class_2499 list = inventoryNbt.method_10554("Items", 10);
        for (int i = 0; i < list.size(); i++) {
            try {
                class_2487 slotNbt = list.method_10602(i);
                class_1799 stack = class_1799.field_8037;
                if (slotNbt.method_10545("Stack")) {
                    // Registry-backed stack with its components.
                    stack = class_1799.method_57360(world.method_30349(), slotNbt.method_10580("Stack"))
                            .orElse(class_1799.field_8037);
                } else if (slotNbt.method_10545("id")) {
                    // Component-less id + count form.
                    class_1792 item = class_7923.field_41178.method_10223(
                            class_2960.method_60654(slotNbt.method_10558("id")));
                    int count = slotNbt.method_10550("Count");
                    // An unresolved id or a count of zero or less leaves the stack empty, so
                    // nothing is dropped for that slot.
                    if (item != class_1802.field_8162 && count > 0) stack = new class_1799(item, count);
                }
                // Role tools are skipped here as they are in dropAll.
                if (stack.method_7960() || isRoleTool(stack)) continue;
                world.method_8649(new class_1542(world, body.method_23317(), body.method_23318() + 0.5,
                        body.method_23321(), stack.method_7972()));
            } catch (Throwable t) {
                // Keep slots individually independent.
                Diagnostics.get().exception("VillagerInventory.dropSavedInventory", t);
            }
        }
    }

    /**
     * True when the stack carries any of these five item tags.
     */
    private static boolean isRoleTool(class_1799 stack) {
        return stack.method_31573(class_3489.field_42614) || stack.method_31573(class_3489.field_42612)
                || stack.method_31573(class_3489.field_42613) || stack.method_31573(class_3489.field_42615)
                || stack.method_31573(class_3489.field_42611);
    }

    /**
     * The list is new, but its entries are the live stacks, so editing one changes the inventory;
     * adding or removing entries does not.
     */
    public List<class_1799> getAllItems() {
        List<class_1799> result = new ArrayList<>();
        for (class_1799 stack : items) {
            if (!stack.method_7960()) {
                result.add(stack);
            }
        }
        return result;
    }

    /**
     * Only non-empty slots are written, each with its index, so loadFromNbt restores their
     * positions from "Slot".
     */
    public class_2487 toNbt() {
        class_2487 nbt = new class_2487();

        class_2499 list = new class_2499();
        // The real registry context when we have one; without it components are dropped
        // and the event is reported.
        class_5455 registries = villager != null && villager.method_37908() != null ? villager.method_37908().method_30349() : null;
        for (int i = 0; i < INVENTORY_SIZE; i++) {
            class_1799 stack = items.get(i);
            if (!stack.method_7960()) {
                class_2487 slotNbt = new class_2487();
                slotNbt.method_10569("Slot", i);
                if (registries != null) {
                    // Full stack, components included, via the registry-backed codec.
                    slotNbt.method_10566("Stack", stack.method_57358(registries));
                } else {
                    Diagnostics.get().event("INVENTORY_NO_REGISTRY",
                            "saved item without components (no registry at save time)");
                    slotNbt.method_10582("id", class_7923.field_41178.method_10221(stack.method_7909()).toString());
                    slotNbt.method_10569("Count", stack.method_7947());
                }
                list.add(slotNbt);
            }
        }
        nbt.method_10566("Items", list);
        // Always written, so loadFromNbt will trust the WeaponDrawn flag from these saves.
        nbt.method_10569("WeaponOwnershipVersion", WEAPON_OWNERSHIP_VERSION);
        if (weaponDrawn) {
            nbt.method_10556("WeaponDrawn", true);
            class_1799 held = villager == null ? class_1799.field_8037 : villager.method_6118(class_1304.field_6173);
            // The held weapon is saved only in codec form; without registries only the flag
            // survives, and reconcileLoadedWeaponOwnership then relies on the hand.
            if (!held.method_7960() && weaponTier(held.method_7909()) >= 0 && registries != null) {
                nbt.method_10566("DrawnWeapon", held.method_57358(registries));
            }
        }
        return nbt;
    }

    public void loadFromNbt(class_2487 nbt) {
        // All slots and weapon state are reset first, so loading replaces the contents rather than
        // merging into them.
        for (int i = 0; i < INVENTORY_SIZE; i++) {
            items.set(i, class_1799.field_8037);
        }
        weaponDrawn = false;
        persistedDrawnWeapon = class_1799.field_8037;
        // A stored version below WEAPON_OWNERSHIP_VERSION marks an older save whose flag is
        // ignored.
        weaponOwnershipMarkerPresent = nbt.method_10550("WeaponOwnershipVersion") >= WEAPON_OWNERSHIP_VERSION;

        // Without a registry, stacks can only come back from the id + count form below.
        class_5455 registries = villager != null && villager.method_37908() != null ? villager.method_37908().method_30349() : null;

        class_2499 list = nbt.method_10554("Items", 10);
        for (int i = 0; i < list.size(); i++) {
            class_2487 slotNbt = list.method_10602(i);
            int slot = slotNbt.method_10550("Slot");

            // Out-of-range slot indices are skipped and reported.
            if (slot >= 0 && slot < INVENTORY_SIZE) {
                if (slotNbt.method_10545("Stack") && registries != null) {
                    // A stack that fails to decode leaves its slot empty.
                    class_1799.method_57360(registries, slotNbt.method_10580("Stack"))
                            .ifPresent(s -> { if (!s.method_7960()) items.set(slot, s); });
                } else if (slotNbt.method_10545("id")) {
                    // Component-less id + count form.
                    String id = slotNbt.method_10558("id");
                    int count = slotNbt.method_10550("Count");
                    class_1792 item = class_7923.field_41178.method_10223(class_2960.method_60654(id));
                    if (item != class_1802.field_8162) {
                        // Unlike dropSavedInventory, the count is not checked here before the
                        // stack is stored.
                        items.set(slot, new class_1799(item, count));
                    }
                }
            } else {
                // The index must be in range. When two entries share an index, the later one
                // overwrites the earlier.
                Diagnostics.get().event("INVENTORY_SLOT_OOB", "slot " + slot + " of " + INVENTORY_SIZE);
            }
        }

        // Saves without the ownership marker are decided from the hand in reconcileLoadedWeaponOwnership.
        weaponDrawn = weaponOwnershipMarkerPresent && nbt.method_10577("WeaponDrawn");
        // The copy is kept only when the flag is set and it decodes to a weapon. Otherwise it
        // stays empty, which reconciliation reads as leaving the hand in charge.
        if (weaponDrawn && nbt.method_10545("DrawnWeapon") && registries != null) {
            persistedDrawnWeapon = class_1799.method_57360(registries, nbt.method_10580("DrawnWeapon"))
                    .filter(s -> !s.method_7960() && weaponTier(s.method_7909()) >= 0)
                    .orElse(class_1799.field_8037);
        }
    }

    /**
     * Settles weapon ownership from the saved flag, the saved copy and the actual hand. A matching
     * weapon in hand, or no copy, keeps the flag. With an empty hand the copy is put into the
     * hand. When the hand holds something else, the copy goes to storage through addOrDrop and the
     * flag clears. The saved copy is always cleared before returning.
     */
    public void reconcileLoadedWeaponOwnership() {
        if (villager == null) return;
        class_1799 held = villager.method_6118(class_1304.field_6173);
        boolean handIsWeapon = !held.method_7960() && weaponTier(held.method_7909()) >= 0;
        if (!weaponOwnershipMarkerPresent) {
            // Markerless saves: a weapon in hand with no equivalent stored stack counts as drawn;
            // an equivalent duplicate stays ordinary so no item is minted from ambiguous old state.
            weaponDrawn = handIsWeapon && !containsEquivalentStack(held);
            persistedDrawnWeapon = class_1799.field_8037;
            return;
        }
        if (!weaponDrawn) {
            persistedDrawnWeapon = class_1799.field_8037;
            return;
        }
        if (handIsWeapon && (persistedDrawnWeapon.method_7960()
                || class_1799.method_31577(held, persistedDrawnWeapon))) {
            persistedDrawnWeapon = class_1799.field_8037;
            return;
        }
        if (!persistedDrawnWeapon.method_7960()) {
            if (held.method_7960()) {
                villager.method_5673(class_1304.field_6173, persistedDrawnWeapon.method_7972());
                weaponDrawn = true;
            } else {
                addOrDrop(persistedDrawnWeapon.method_7972());
                weaponDrawn = false;
            }
        } else {
            // No saved copy and no weapon in hand, so nothing is drawn.
            weaponDrawn = false;
        }
        persistedDrawnWeapon = class_1799.field_8037;
    }
}
