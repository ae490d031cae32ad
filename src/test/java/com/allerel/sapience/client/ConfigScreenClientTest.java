/*
 * Drives the Mod Menu config screen through a headless client host. Each press returns the printed
 * screen lines, which are matched verbatim, including coordinates and sizes. The saved JSON under
 * the temporary game directory is read back to confirm that Done writes the edits and Cancel
 * leaves the file unchanged.
 */
package com.allerel.sapience.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.impl.launch.ClientHost;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 18: the Mod Menu config screen; a toggle and a radius cycle change the labels, Done saves, Cancel discards. */
class ConfigScreenClientTest {

    @Test
    void toggleCycleDoneAndCancel(@TempDir Path gameDir) throws Exception {
        ClientHost host = ClientHost.start(gameDir);
        Path file = gameDir.resolve("config/sapience.json");
        // A fresh game directory opens straight on the config screen with speech bubbles on, so
        // moving or resizing the button breaks these exact strings.
        assertTrue(host.screen().contains("  button \"Speech bubbles: On\" at 58,50 150x20"), host.screen()::toString);

        assertTrue(host.press("Speech bubbles").contains("  button \"Speech bubbles: Off\" at 58,50 150x20"));
        // One press moves the radius cycle to 64.
        assertTrue(host.press("Full AI radius").contains("  button \"Full AI radius: 64\" at 58,136 150x20"));
        // Done returns to Mod Menu's list and writes enableSpeech and activeSimulationDistance
        // with both edits.
        List<String> back = host.press("Done");
        assertTrue(back.contains("  text \"Mods\" centered at 213,16 color #FFFFFF"), back::toString);
        JsonObject saved = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        assertFalse(saved.get("enableSpeech").getAsBoolean());
        assertEquals(64, saved.get("activeSimulationDistance").getAsInt());

        // Reopened from Mod Menu's screen it shows the saved values; an edit then Cancel leaves the file as it was.
        assertTrue(host.press("Configure Sapience").contains("  button \"Speech bubbles: Off\" at 58,50 150x20"));
        assertTrue(host.press("Trusted following").contains("  button \"Trusted following: On\" at 218,76 150x20"));
        // The snapshot is taken after the toggle but before Cancel, so equal contents show that
        // Cancel wrote nothing.
        String before = Files.readString(file);
        assertTrue(host.press("Cancel").contains("  button \"Configure Sapience\" at 138,40 150x20"));
        assertEquals(before, Files.readString(file));
        // Following is still off in the file, though the screen showed it On before Cancel.
        assertFalse(JsonParser.parseString(before).getAsJsonObject().get("enableFollowing").getAsBoolean());
        host.disconnect();
    }
}
