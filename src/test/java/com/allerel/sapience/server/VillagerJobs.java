package com.allerel.sapience.server;

import com.allerel.sapience.villager.brain.SmartVillagerManager;
import com.allerel.sapience.villager.brain.VillagerBrain;
import com.allerel.sapience.villager.memory.Memory;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.fabricmc.loader.impl.launch.ServerHost;
import net.minecraft.class_1297;
import net.minecraft.class_1646;

/** What the job tests look up in the hosted world: the living villagers, their brains and memories. */
final class VillagerJobs {
    private VillagerJobs() {}

    /** The living villagers, nearest to the player first. */
    static List<class_1646> villagers(ServerHost host) {
        List<class_1646> all = host.server().method_30002().method_8390(class_1646.class,
                host.player().method_5829().method_1014(96.0), class_1646::method_5805);
        all.sort(Comparator.comparingDouble(v -> v.method_5858(host.player())));
        return all;
    }

    static VillagerBrain brain(class_1646 villager) {
        return SmartVillagerManager.getInstance().getBrain(villager);
    }

    /** Whether the villager's brain holds a memory of this kind about the entity. */
    static boolean remembers(class_1646 villager, Memory.EventKind kind, UUID about) {
        VillagerBrain brain = brain(villager);
        return brain != null && brain.getMemoryBank().recallAboutEntity(about).stream()
                .anyMatch(m -> m.getEventKind() == kind);
    }

    /** The player steps (teleports) next to the entity, 1.5 blocks south of it. */
    static void stepTo(ServerHost host, class_1297 e) {
        host.runCommand(String.format(Locale.ROOT, "tp %.3f %.3f %.3f", e.method_23317(), e.method_23318(), e.method_23321() + 1.5));
    }
}
