package com.allerel.sapience.client;

import static com.allerel.sapience.client.ClientFrames.labelShown;
import static com.allerel.sapience.client.ClientFrames.villager;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import net.fabricmc.loader.impl.launch.ClientHost;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 20: which villager labels show, as VillagerNameplateVisibility and NameplateLayout decide; cleared on disconnect. */
class NameplatesClientTest {

    @Test
    void labelsFollowTheLayoutAndClearOnDisconnect(@TempDir Path gameDir) throws Exception {
        ClientHost host = ClientHost.start(gameDir);
        String guard;
        String farmer;
        String eater;
        String sleeper;
        try {
            ClientScene scene = ClientScene.setUp(host);
            guard = ClientScene.name(scene.guard);
            farmer = ClientScene.name(scene.farmer);
            eater = ClientScene.name(scene.eater);
            sleeper = ClientScene.name(scene.sleeper);
            // The brain names every villager with its name always shown (alwaysShowNames is on by default).
            assertTrue(scene.far.method_5733(), scene.far::toString);
            List<String> frame = host.frame();
            assertTrue(frame.get(0).endsWith("crosshair on " + scene.guard.method_5797().getString()), frame.get(0));
            // The crosshair villager always; then the nearest in front within 24 blocks, at most three in all.
            assertTrue(labelShown(villager(frame, guard)), frame::toString);
            assertTrue(labelShown(villager(frame, farmer)));
            assertTrue(labelShown(villager(frame, eater)));
            assertFalse(labelShown(villager(frame, sleeper)), "fourth nearest: over the cap");
            assertFalse(labelShown(villager(frame, scene.behind)), "behind the camera");
            assertFalse(labelShown(villager(frame, scene.far)), "beyond 24 blocks (vanilla would show it)");
            assertEquals(NameplateLayout.MAX_VISIBLE_LABELS, visible().size());

            // The farmer is killed on the server; a tick later (the layout is kept for the rest of a tick) its dead
            // body gets no label and the sleeper, now third, gets one.
            host.server().runCommand("kill " + scene.farmer.method_5667());
            host.server().tick(1);
            frame = host.frame();
            assertFalse(labelShown(villager(frame, farmer)), frame::toString);
            assertTrue(labelShown(villager(frame, sleeper)), frame::toString);
            assertTrue(labelShown(villager(frame, guard)));

            // The player turns round on the server (as the client's look would): the camera follows, the
            // villager behind is in front now and the guard is behind.
            host.server().player().method_36456(180.0F);
            frame = host.frame();
            assertTrue(labelShown(villager(frame, scene.behind)), frame::toString);
            assertFalse(labelShown(villager(frame, guard)));
            host.server().player().method_36456(0.0F);
        } finally {
            assertEquals(List.of("Disconnected."), host.disconnect());
        }
        assertTrue(visible().isEmpty());
        assertEquals(List.of("Not in a world."), host.frame());

        // Names not always shown: on reopening the saved world the brains apply the setting, and only the
        // crosshair villager's label shows (vanilla's rule).
        host = ClientHost.start(gameDir);
        try {
            host.press("Always show names");
            host.press("Done");
        } finally {
            host.disconnect();
        }
        host = ClientHost.start(gameDir);
        try {
            List<String> frame = host.frame();
            assertTrue(labelShown(villager(frame, guard)), frame::toString);
            assertFalse(labelShown(villager(frame, eater)));
            assertFalse(labelShown(villager(frame, sleeper)));
        } finally {
            host.disconnect();
        }
    }

    @SuppressWarnings("unchecked")
    private static Set<Object> visible() throws ReflectiveOperationException {
        Field field = VillagerNameplateVisibility.class.getDeclaredField("visible");
        field.setAccessible(true);
        return (Set<Object>) field.get(null);
    }
}
