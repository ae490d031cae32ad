package com.allerel.sapience.villager.brain;

import com.allerel.sapience.villager.inventory.VillagerInventory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_7923;

/**
 * Pure trade math for villager-to-villager barter.
 *
 * <p>Each tradeable item has a fixed <em>civic</em> value per item; trades are sized so
 * both sides exchange the same total value.
 */
public final class BarterMath {

    /** Items of stock a villager must have on hand before it offers it away. */
    private static final int MIN_SURPLUS = 8;
    /** A partner must keep LESS than this to be a worthwhile buyer of the same item. */
    private static final int PARTNER_STOCK_CAP = 4;
    /** Max items traded each way per deal. */
    private static final int MAX_BUNDLE_ITEMS = 8;

    private BarterMath() {}

    private static final Map<class_1792, Integer> CIVIC_VALUE = Map.ofEntries(
            Map.entry(class_1802.field_8600, 1),
            Map.entry(class_1802.field_8861, 2),
            Map.entry(class_1802.field_8179, 2),
            Map.entry(class_1802.field_8567, 2),
            Map.entry(class_1802.field_8186, 2),
            Map.entry(class_1802.field_8229, 6),
            Map.entry(class_1802.field_8118, 2),
            Map.entry(class_1802.field_8113, 2),
            Map.entry(class_1802.field_8191, 2),
            Map.entry(class_1802.field_8842, 2),
            Map.entry(class_1802.field_8651, 2),
            Map.entry(class_1802.field_8404, 2),
            Map.entry(class_1802.field_37507, 2),
            Map.entry(class_1802.field_42687, 2),
            Map.entry(class_1802.field_8583, 8),
            Map.entry(class_1802.field_8684, 8),
            Map.entry(class_1802.field_8170, 8),
            Map.entry(class_1802.field_8125, 8),
            Map.entry(class_1802.field_8820, 8),
            Map.entry(class_1802.field_8652, 8),
            Map.entry(class_1802.field_37512, 8),
            Map.entry(class_1802.field_42692, 8),
            Map.entry(class_1802.field_20412, 2),
            Map.entry(class_1802.field_20391, 2),
            Map.entry(class_1802.field_20394, 2),
            Map.entry(class_1802.field_20401, 2),
            Map.entry(class_1802.field_20407, 2),
            Map.entry(class_1802.field_27021, 2),
            Map.entry(class_1802.field_8713, 8),
            Map.entry(class_1802.field_8665, 8),
            Map.entry(class_1802.field_33401, 8),
            Map.entry(class_1802.field_33400, 12)
    );

    /** A resolved lot: {@code giveCount} of {@code give} for {@code receiveCount} of {@code receive}. */
    public record TradePlan(class_1792 give, int giveCount, class_1792 receive, int receiveCount, int valueUnits) {}

    /** Civic value of {@code item} per item; 0 means "not a tradeable good". */
    public static int tradeValue(class_1792 item) {
        // Items absent from the map score 0, which eligibleSurpluses excludes, so every value
        // reaching gcd is positive.
        return CIVIC_VALUE.getOrDefault(item, 0);
    }

    /**
     * The item {@code mine} can spare relative to {@code theirs}: among the eligible
     * surpluses, the largest mine-over-theirs stock gap wins, with the lower item id
     * breaking ties. Null when nothing is eligible.
     */
    public static class_1792 surplusItem(VillagerInventory mine, VillagerInventory theirs) {
        if (mine == null || theirs == null) return null;
        class_1792 best = null;
        // Eligibility forces mine ≥ 8 and theirs < 4, so every gap is at least 5 and the 0 start
        // never blocks a candidate.
        int bestGap = 0;
        String bestId = null;
        for (class_1792 item : eligibleSurpluses(mine, theirs)) {
            int gap = mine.countPlainItem(item) - theirs.countPlainItem(item);
            String id = class_7923.field_41178.method_10221(item).toString();
            // Equal gaps go to the smaller registry id string, so inventory order never picks the
            // winner.
            if (gap > bestGap || (gap == bestGap && (bestId == null || id.compareTo(bestId) < 0))) {
                best = item;
                bestGap = gap;
                bestId = id;
            }
        }
        return best;
    }

    /**
     * The best trade between these inventories, as a resolved lot: value-balanced in
     * both directions, each side offering at most half its stock so neither can be
     * stripped bare. Selection maximizes traded value, then stock relief, then item ids
     * — pair iteration order never decides. Null when no trade fits within
     * {@link #MAX_BUNDLE_ITEMS}.
     */
    public static TradePlan tradePlan(VillagerInventory mine, VillagerInventory theirs) {
        // The same inventory on both sides is rejected, so a villager never trades with itself.
        if (mine == null || theirs == null || mine == theirs) return null;
        List<class_1792> mineOffers = eligibleSurpluses(mine, theirs);
        List<class_1792> theirOffers = eligibleSurpluses(theirs, mine);
        TradePlan best = null;
        // With best null, the first fitting pair always wins; later pairs must beat it on value,
        // then gap, then pair key.
        int bestGap = Integer.MIN_VALUE;
        String bestPair = null;
        for (class_1792 give : mineOffers) {
            for (class_1792 receive : theirOffers) {
                if (give == receive) continue;
                int giveValue = tradeValue(give);
                int receiveValue = tradeValue(receive);
                // Units balance the two values. Example: give worth 2 and receive worth 8 give gcd
                // 2, so 4 given for each 1 received, 8 value each way.
                int divisor = gcd(giveValue, receiveValue);
                int giveUnit = receiveValue / divisor;   // >= 1 in both directions
                int receiveUnit = giveValue / divisor;
                // Half the stock, capped at MAX_BUNDLE_ITEMS: 13 on hand allows 6, 20 allows 8.
                int giveLimit = Math.min(MAX_BUNDLE_ITEMS, mine.countPlainItem(give) / 2);
                int receiveLimit = Math.min(MAX_BUNDLE_ITEMS, theirs.countPlainItem(receive) / 2);
                // The scale is the number of whole units both sides can afford. Example: limits 8
                // and 4 with units 4 and 1 give scale 2, so 8 are given for 2, worth 16.
                int scale = Math.min(giveLimit / giveUnit, receiveLimit / receiveUnit);
                if (scale <= 0) continue;
                int giveCount = giveUnit * scale;
                int receiveCount = receiveUnit * scale;
                int value = giveCount * giveValue;       // equals receiveCount * receiveValue
                // Adds both items' stock imbalance; a larger sum means the trade relieves more
                // lopsided stock.
                int gap = (mine.countPlainItem(give) - theirs.countPlainItem(give))
                        + (theirs.countPlainItem(receive) - mine.countPlainItem(receive));
                String giveId = class_7923.field_41178.method_10221(give).toString();
                String receiveId = class_7923.field_41178.method_10221(receive).toString();
                // The key is ordered by id, so the same two items yield the same key whichever
                // side gives.
                String pair = giveId.compareTo(receiveId) <= 0 ? giveId + "|" + receiveId : receiveId + "|" + giveId;
                if (best == null || value > best.valueUnits()
                        || (value == best.valueUnits() && gap > bestGap)
                        || (value == best.valueUnits() && gap == bestGap && pair.compareTo(bestPair) < 0)) {
                    best = new TradePlan(give, giveCount, receive, receiveCount, value);
                    bestGap = gap;
                    bestPair = pair;
                }
            }
        }
        return best;
    }

    /** Whether any trade plan exists between the two inventories. */
    public static boolean canTrade(VillagerInventory a, VillagerInventory b) {
        // A full plan is built just to test whether one exists.
        return tradePlan(a, b) != null;
    }

    /** Tradeable items {@code mine} has at least {@link #MIN_SURPLUS} of, {@code theirs} under the cap, sorted by id. */
    private static List<class_1792> eligibleSurpluses(VillagerInventory mine, VillagerInventory theirs) {
        Set<class_1792> seen = new HashSet<>();
        List<class_1792> result = new ArrayList<>();
        for (class_1799 stack : mine.getAllItems()) {
            class_1792 item = stack.method_7909();
            // seen keeps an item listed once even when it fills several stacks.
            if (!seen.add(item) || tradeValue(item) <= 0) continue;
            // Example: 8 on hand against a partner holding 3 qualifies; a partner holding 4 does
            // not.
            if (mine.countPlainItem(item) >= MIN_SURPLUS && theirs.countPlainItem(item) < PARTNER_STOCK_CAP) {
                result.add(item);
            }
        }
        // Sorting by id makes the selection loops above deterministic.
        result.sort(Comparator.comparing(item -> class_7923.field_41178.method_10221(item).toString()));
        return result;
    }

    private static int gcd(int a, int b) {
        a = Math.abs(a);
        b = Math.abs(b);
        while (b != 0) {
            int next = a % b;
            a = b;
            b = next;
        }
        // The floor of 1 keeps callers' division defined even for gcd(0, 0).
        return Math.max(1, a);
    }
}
