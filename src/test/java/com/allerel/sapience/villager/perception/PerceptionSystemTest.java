/*
 * Checks that PerceptionSystem.perceive reports a FIRE_NEARBY stimulus at the fire next to the
 * villager, even when another fire placed first lies farther out. The villager stands at (0.5, 0,
 * 0.5) in an anonymous class_1937 with the same two overrides used in the gathering tests. An
 * empty SocialNetwork is passed, so only block-based stimuli can match.
 */
package com.allerel.sapience.villager.perception;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.allerel.sapience.villager.social.SocialNetwork;

import java.util.List;

import net.minecraft.class_1299;
import net.minecraft.class_1646;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;

class PerceptionSystemTest {

    @Test
    void aFireBesideTheVillagerIsPerceivedThoughAnotherBurnsBeyondReach() {
        class_1937 world = new class_1937(class_1937.field_25179, false, 0L) {
            @Override
            public MinecraftServer method_8503() { return null; }

            @Override
            public List<? extends class_1657> method_18456() { return List.of(); }
        };
        class_1646 villager = new class_1646(class_1299.field_6077, world);
        villager.method_5814(0.5, 0, 0.5);
        // The far fire lies at the edge of the scan and is reached first.
        world.method_8501(new class_2338(-4, 0, 0), class_2246.field_10036.method_9564());
        // This fire is one block along x from the villager's block. The assertion needs a stimulus
        // at exactly this location, so a scan that stopped at the first fire it met would fail.
        world.method_8501(new class_2338(1, 0, 0), class_2246.field_10036.method_9564());

        List<Stimulus> stimuli = new PerceptionSystem(villager).perceive(new SocialNetwork());
        assertTrue(stimuli.stream().anyMatch(s -> s.getType() == StimulusType.FIRE_NEARBY
                && s.getLocation().equals(new class_2338(1, 0, 0))));
    }
}
