/*
 * Saves the villages, society, religion and chronicle singletons as one pretty-printed JSON
 * document, and restores them from it. Loading first clears all four, then fills them section by
 * section; if any read fails, they are cleared again, so a half-applied load never survives.
 * Saving builds the whole document in memory, writes it to a sibling .tmp file and moves that over
 * the state file. The overloads taking a server only resolve the path; the Path overloads do the
 * work, and a successful load records the restored society identity for later readers.
 */
package com.allerel.sapience.villager.village;

import com.allerel.sapience.SapienceMod;
import com.allerel.sapience.villager.diagnostics.Diagnostics;
import com.allerel.sapience.villager.religion.ReligionSystem;
import com.allerel.sapience.villager.society.SocietySystem;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_2338;
import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

/**
 * The civilization's durable state in one JSON file in the world's save folder: the villages
 * ({@link VillageManager}), the society (name, government, ruler, council, plots, election
 * cooldown), religion (ritual days, harvest credit, last funeral) and the {@link Chronicle}.
 *
 * <p>No file means a fresh start. A damaged file is logged, kept beside the state file as
 * {@code .damaged}, and the civilization starts fresh.
 */
public final class CivilizationState {

    /**
     * Also the base name of the .tmp and .damaged sibling files.
     */
    static final String FILE_NAME = "sapience_civilization.json";
    /**
     * Written as the document's "version" property.
     */
    private static final int FORMAT_VERSION = 1;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** The society identity the last successful load restored. */
    public record LoadedIdentity(String villageName, String government, UUID rulerId) {}

    /**
     * Volatile, so a thread that did not run the load still sees the latest identity or null; it
     * is set only after every section has been read.
     */
    private static volatile LoadedIdentity lastLoadedIdentity;

    private CivilizationState() {}

    /** Null until a saved state has been loaded this session, and after a fresh start. */
    public static LoadedIdentity getLastLoadedIdentity() {
        return lastLoadedIdentity;
    }

    public static void load(MinecraftServer server) {
        Path file = stateFile(server);
        // With no save folder, the state is still reset, so a civilization from a previous world
        // is not carried into this one.
        if (file == null) {
            resetAll();
            lastLoadedIdentity = null;
            return;
        }
        load(file);
    }

    public static void save(MinecraftServer server) {
        Path file = stateFile(server);
        // Without a save folder, nothing is written and nothing is reported.
        if (file != null) save(file);
    }

    private static Path stateFile(MinecraftServer server) {
        if (server == null) return null;
        try {
            // A runtime failure while resolving the world folder is logged and treated the same as
            // having no folder.
            return server.method_27050(class_5218.field_24188).resolve(FILE_NAME);
        } catch (RuntimeException e) {
            SapienceMod.LOGGER.warn("Sapience: no world save folder for the civilization state", e);
            return null;
        }
    }

    // ── Load ───────────────────────────────────────────────────────────────

    static void load(Path file) {
        // Clearing before reading means nothing from a previously loaded world can mix with this
        // file's contents.
        resetAll();
        lastLoadedIdentity = null;
        // A missing path, or a directory at that path, is an ordinary fresh start, not damage.
        if (!Files.isRegularFile(file)) {
            SapienceMod.LOGGER.info("Sapience: no saved civilization at {}; starting fresh", file);
            return;
        }
        try {
            // Apart from "ruler", "harvestCenter" and "version", every key is required: a missing
            // key or a wrong JSON type throws a RuntimeException, and the catch below treats the
            // file as damaged.
            JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            VillageManager.getInstance().loadJson(root.getAsJsonObject("villages"));
            readSociety(root.getAsJsonObject("society"));
            readReligion(root.getAsJsonObject("religion"));
            List<String> chronicle = new ArrayList<>();
            for (JsonElement line : root.getAsJsonArray("chronicle")) chronicle.add(line.getAsString());
            Chronicle.load(chronicle);
            SocietySystem society = SocietySystem.getInstance();
            // Set only after every section has been read, so a failed load leaves it null.
            lastLoadedIdentity = new LoadedIdentity(society.getVillageName(), society.getGovernment().name(),
                    society.getRulerId());
            SapienceMod.LOGGER.info("Sapience: loaded civilization '{}' ({} villages, {} chronicle entries)",
                    society.getVillageName(), VillageManager.getInstance().getVillageCount(), Chronicle.size());
        } catch (IOException | RuntimeException e) {
            SapienceMod.LOGGER.warn("Sapience: civilization state at {} is damaged ({}); starting fresh", file, e.toString());
            Diagnostics.get().exception("CivilizationState.load", e);
            // The copy is made before the reset, so the broken file stays available for inspection
            // while the civilization starts over.
            keepDamagedCopy(file);
            // The second reset discards sections applied before the failure. For example, if
            // villages and society were read but the religion section is malformed, all of them
            // are cleared again.
            resetAll();
        }
    }

    private static void readSociety(JsonObject o) {
        SocietySystem society = SocietySystem.getInstance();
        society.setVillageName(o.get("name").getAsString());
        society.setGovernment(SocietySystem.GovernmentType.valueOf(o.get("government").getAsString()));
        // When "ruler" is absent, the ruler is null, which matches writeSociety leaving the key
        // out for a null ruler.
        society.setRulerId(o.has("ruler") ? UUID.fromString(o.get("ruler").getAsString()) : null);
        society.setCouncilMembers(uuids(o.getAsJsonArray("council")));
        society.setElectionCooldown(o.get("electionCooldown").getAsInt());
        List<SocietySystem.CoupPlot> plots = new ArrayList<>();
        for (JsonElement el : o.getAsJsonArray("plots")) {
            JsonObject p = el.getAsJsonObject();
            // Each plot is built from its target and instigator, and its conspirators, progress
            // and suspicion are then restored onto it.
            SocietySystem.CoupPlot plot = new SocietySystem.CoupPlot(UUID.fromString(p.get("target").getAsString()),
                    UUID.fromString(p.get("instigator").getAsString()));
            plot.conspirators.addAll(uuids(p.getAsJsonArray("conspirators")));
            plot.progressTicks = p.get("progress").getAsInt();
            plot.suspicion = p.get("suspicion").getAsFloat();
            plots.add(plot);
        }
        society.restorePlots(plots);
    }

    private static void readReligion(JsonObject o) {
        ReligionSystem religion = ReligionSystem.getInstance();
        Map<ReligionSystem.Ritual, Long> days = new EnumMap<>(ReligionSystem.Ritual.class);
        for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("ritualDays").entrySet()) {
            try {
                // A non-numeric value throws NumberFormatException, which is also an
                // IllegalArgumentException, so such an entry is dropped silently as well.
                days.put(ReligionSystem.Ritual.valueOf(e.getKey()), e.getValue().getAsLong());
            } catch (IllegalArgumentException unknownRitual) {
                // A ritual this version does not hold is dropped.
            }
        }
        religion.restoreLastRitualDay(days);
        religion.restoreHarvestState(o.get("harvestCredits").getAsInt(), o.get("lastHarvestTick").getAsLong(),
                o.has("harvestCenter") ? class_2338.method_10092(o.get("harvestCenter").getAsLong()) : null);
        religion.setLastFuneralTick(o.get("lastFuneralTick").getAsLong());
    }

    private static List<UUID> uuids(JsonArray array) {
        List<UUID> out = new ArrayList<>();
        // A malformed UUID string throws IllegalArgumentException, which fails the whole load
        // rather than skipping one entry.
        for (JsonElement el : array) out.add(UUID.fromString(el.getAsString()));
        return out;
    }

    private static void keepDamagedCopy(Path file) {
        try {
            // REPLACE_EXISTING keeps only the most recent damaged file. If the copy fails, this is
            // logged, and the fresh start goes ahead anyway.
            Files.copy(file, file.resolveSibling(FILE_NAME + ".damaged"), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            SapienceMod.LOGGER.warn("Sapience: could not keep a copy of the damaged civilization state", e);
        }
    }

    private static void resetAll() {
        VillageManager.getInstance().clear();
        SocietySystem.getInstance().clear();
        ReligionSystem.getInstance().clear();
        Chronicle.clear();
    }

    // ── Save ───────────────────────────────────────────────────────────────

    /** Writes the state through a temporary file, so a crash mid-write keeps the previous save. */
    static boolean save(Path file) {
        try {
            JsonObject root = new JsonObject();
            root.addProperty("version", FORMAT_VERSION);
            root.add("villages", VillageManager.getInstance().toJson());
            root.add("society", writeSociety());
            root.add("religion", writeReligion());
            JsonArray chronicle = new JsonArray();
            for (String line : Chronicle.encodedForPersistence()) chronicle.add(line);
            root.add("chronicle", chronicle);
            // Making the path absolute first gives a bare file name a parent directory to create.
            Path parent = file.toAbsolutePath().getParent();
            if (parent != null) Files.createDirectories(parent);
            // The temporary file lives in the same directory, so the move below stays on one file
            // system and never touches the old save until the new text is fully written.
            Path temp = file.resolveSibling(FILE_NAME + ".tmp");
            Files.writeString(temp, GSON.toJson(root), StandardCharsets.UTF_8);
            try {
                // If the file system refuses atomic moves, the fallback is a plain replacing move.
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
            }
            // The server overload ignores this result; only the Path overload's callers can see
            // whether the save succeeded.
            return true;
        } catch (IOException | RuntimeException e) {
            // On failure, the previous state file is left as it was.
            SapienceMod.LOGGER.warn("Sapience: could not save the civilization state to {}", file, e);
            Diagnostics.get().exception("CivilizationState.save", e);
            return false;
        }
    }

    private static JsonObject writeSociety() {
        SocietySystem society = SocietySystem.getInstance();
        JsonObject o = new JsonObject();
        o.addProperty("name", society.getVillageName());
        o.addProperty("government", society.getGovernment().name());
        if (society.getRulerId() != null) o.addProperty("ruler", society.getRulerId().toString());
        JsonArray council = new JsonArray();
        for (UUID id : society.getCouncilMembers()) council.add(id.toString());
        o.add("council", council);
        o.addProperty("electionCooldown", society.getElectionCooldown());
        JsonArray plots = new JsonArray();
        for (SocietySystem.CoupPlot plot : society.getPlots()) {
            // Executed or discovered plots are left out, so they are gone after a reload.
            if (plot.executed || plot.discovered) continue;
            JsonObject p = new JsonObject();
            p.addProperty("target", plot.targetId.toString());
            p.addProperty("instigator", plot.instigatorId.toString());
            JsonArray conspirators = new JsonArray();
            for (UUID id : plot.conspirators) conspirators.add(id.toString());
            p.add("conspirators", conspirators);
            p.addProperty("progress", plot.progressTicks);
            // Gson, as built here, refuses NaN and infinities, which would fail the whole save, so
            // a non-finite suspicion is stored as 0.
            p.addProperty("suspicion", Float.isFinite(plot.suspicion) ? plot.suspicion : 0f);
            plots.add(p);
        }
        o.add("plots", plots);
        return o;
    }

    private static JsonObject writeReligion() {
        ReligionSystem religion = ReligionSystem.getInstance();
        JsonObject o = new JsonObject();
        JsonObject days = new JsonObject();
        for (Map.Entry<ReligionSystem.Ritual, Long> e : religion.getLastRitualDayMap().entrySet()) {
            // Rituals are keyed by enum name, which readReligion turns back with valueOf, so
            // renaming a ritual drops its saved day.
            days.addProperty(e.getKey().name(), e.getValue());
        }
        o.add("ritualDays", days);
        o.addProperty("harvestCredits", religion.getHarvestsSinceFestival());
        o.addProperty("lastHarvestTick", religion.getLastHarvestTick());
        if (religion.getHarvestCommunityCenter() != null) {
            // The position is saved as a single number, and readReligion reads it back from the
            // same "harvestCenter" key.
            o.addProperty("harvestCenter", religion.getHarvestCommunityCenter().method_10063());
        }
        o.addProperty("lastFuneralTick", religion.getLastFuneralTick());
        return o;
    }
}
