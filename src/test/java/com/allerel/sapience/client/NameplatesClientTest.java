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
        List<String> frame = host.frame();
        // The crosshair villager always; then the nearest in front within 24 blocks, at most three in all.
        assertTrue(labelShown(villager(frame, ClientFrames.GUARD)), frame::toString);
        assertTrue(labelShown(villager(frame, ClientFrames.FARMER)));
        assertTrue(labelShown(villager(frame, ClientFrames.EATER)));
        assertFalse(labelShown(villager(frame, ClientFrames.SLEEPER)), "fourth nearest: over the cap");
        assertFalse(labelShown(villager(frame, ClientFrames.BEHIND)), "behind the camera");
        assertFalse(labelShown(villager(frame, ClientFrames.FAR)), "beyond 24 blocks (vanilla would show it)");
        assertEquals(NameplateLayout.MAX_VISIBLE_LABELS, visible().size());

        assertEquals(List.of("Disconnected."), host.disconnect());
        assertTrue(visible().isEmpty());
        assertEquals(List.of("Not in a world."), host.frame());

        // Names not always shown: on rejoining, only the crosshair villager's label shows (vanilla's rule).
        host = ClientHost.start(gameDir);
        host.press("Always show names");
        host.press("Done");
        host.disconnect();
        host = ClientHost.start(gameDir);
        frame = host.frame();
        assertTrue(labelShown(villager(frame, ClientFrames.GUARD)));
        assertFalse(labelShown(villager(frame, ClientFrames.FARMER)));
        assertFalse(labelShown(villager(frame, ClientFrames.EATER)));
        host.disconnect();
    }

    @SuppressWarnings("unchecked")
    private static Set<Object> visible() throws ReflectiveOperationException {
        Field field = VillagerNameplateVisibility.class.getDeclaredField("visible");
        field.setAccessible(true);
        return (Set<Object>) field.get(null);
    }
}
