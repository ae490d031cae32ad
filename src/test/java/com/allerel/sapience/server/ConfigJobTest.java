package com.allerel.sapience.server;

import static com.allerel.sapience.server.HostedServer.assertPrinted;
import static com.allerel.sapience.server.HostedServer.said;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.allerel.sapience.config.SapienceConfig;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.impl.launch.ServerHost;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 1: config/sapience.json, written with defaults when absent, kept when broken, reloaded by command. */
class ConfigJobTest {

    @Test
    void defaultsBrokenFileAndReload(@TempDir Path gameDir) throws Exception {
        Path config = HostedServer.configFile();
        ServerHost host = HostedServer.start(gameDir);
        try {
            // Absent: the reload writes the settings in use, here the defaults (as the first start does).
            Files.deleteIfExists(config);
            assertPrinted(host.runCommand("/sapience reload"), said("command.sapiencelv.reload.ok"));
            JsonObject written = JsonParser.parseString(Files.readString(config)).getAsJsonObject();
            assertEquals(5, written.get("configVersion").getAsInt());
            assertTrue(written.get("enabled").getAsBoolean());
            assertEquals(16, written.get("speechRadius").getAsInt());

            // A changed file is applied, clamped into range.
            written.addProperty("speechRadius", 20);
            written.addProperty("maxVillagePopulation", 1000);
            Files.writeString(config, written.toString());
            assertPrinted(host.runCommand("/sapience reload"), said("command.sapiencelv.reload.ok"));
            assertEquals(20, SapienceConfig.get().speechRadius);
            assertEquals(300, SapienceConfig.get().maxVillagePopulation);

            // Broken: the reload fails and the previous settings stay.
            Files.writeString(config, "{ \"speechRadius\": ");
            assertPrinted(host.runCommand("/sapience reload"), said("command.sapiencelv.reload.fail"));
            assertEquals(20, SapienceConfig.get().speechRadius);
        } finally {
            HostedServer.stopWithDefaultConfig(host);
        }
        assertEquals(16, SapienceConfig.get().speechRadius);
    }
}
