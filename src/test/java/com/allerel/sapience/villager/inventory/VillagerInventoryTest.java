/*
 * Checks that millLogsIntoPlanks converts nothing when the only stack that could take its output
 * is a renamed one and the other slots are full. It also checks that the logs it would have used
 * are left untouched.
 */
package com.allerel.sapience.villager.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_9334;

import org.junit.jupiter.api.Test;

class VillagerInventoryTest {

    @Test
    void millingKeepsTheLogsWhenOnlyARenamedPlankStackHasRoom() {
        VillagerInventory inventory = new VillagerInventory(null);
        class_1799 named = new class_1799(class_1802.field_8118, 1);
        named.method_57379(class_9334.field_49631, class_2561.method_43470("Door"));
        inventory.addItem(named);
        for (int i = 0; i < 25; i++) inventory.addItem(new class_1799(class_1802.field_20391, 64));
        inventory.addItem(new class_1799(class_1802.field_8583, 32));

        // Fresh planks do not stack onto the renamed ones, so there is no room to mill into.
        assertEquals(0, inventory.millLogsIntoPlanks(16));
        // All 32 logs must remain, so a mill that finds no room for its output consumes no input
        // either.
        assertEquals(32, inventory.countLogs());
    }
}
