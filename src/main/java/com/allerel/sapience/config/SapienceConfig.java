package com.allerel.sapience.config;

import com.allerel.sapience.SapienceMod;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

public class SapienceConfig {
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	/**
	 * load replaces this reference wholesale. Callers that keep a reference from get() go on using
	 * the old object.
	 */
	private static volatile SapienceConfig INSTANCE = new SapienceConfig();

	/**
	 * Files whose version is below this value are migrated and rewritten on load.
	 */
	private static final int CURRENT_CONFIG_VERSION = 5;

	// --- General ---
	public boolean enabled = true;
	/** Internal schema version. 0 on files written before versioning existed; see {@link #load()}. */
	public int configVersion = 0;
	/** Spoken dialogue/chatter. */
	public boolean enableSpeech = true;
	public boolean enableBuilding = true;
	/** Autonomous structure repairs. */
	public boolean enableStructureRepair = true;
	public boolean enableGathering = true;
	/** Whether Sapience may clear/level/expose blocks while resolving a site. */
	public boolean allowTerrainModification = true;
	public boolean enableCombat = true;
	/** Whether villager vs. villager feuds may be lethal. */
	public boolean enableLethalVillagerFeuds = false;
	/** Whether villagers may fight players. */
	public boolean enableCombatVsPlayers = false;
	/** When true, prevent zombie villager conversion. */
	public boolean preventZombieConversion = true;
	/** Tutorial guidance for new players. */
	public boolean tutorialMode = true;
	/** Whether villagers may follow the player. */
	public boolean enableFollowing = false;
	public boolean enableMarriage = true;
	public boolean enableChildren = true;
	public boolean enableReligion = true;
	public boolean enablePolitics = true;
	public boolean enableMilitary = true;
	/** Whether Sapience gives villagers names. */
	public boolean nameVillagers = true;
	/** Whether villager names are always shown. */
	public boolean alwaysShowNames = true;
	/** Show the welcome message on joining a server/world. */
	public boolean showWelcome = true;
	/** Villager consciousness simulation. */
	public boolean enableConsciousness = true;
	/** Armor overlays for villagers. */
	public boolean enableVillagerArmor = true;
	/** Held item presentation for villagers. */
	public boolean enableHeldItems = true;
	/** Introspection frequency — how often each villager thinks about its own memories. */
	public double introspectionFrequency = 0.7;
	/** Active simulation radius. */
	public int activeSimulationDistance = 48;
	/** Background simulation radius; never below the active radius. */
	@SerializedName(value = "backgroundSimulationDistance", alternate = "simulationDistance")
	public int backgroundSimulationDistance = 96;
	/** Village cluster radius for grouping villagers into social circles. */
	public double villageClusterRadius = 64.0;
	public boolean performanceMode = false;
	public boolean enableDiagnostics = false;

	// --- Family & village caps ---
	/** Maximum children per family. */
	public int maxChildrenPerFamily = 3;
	/** Maximum village population. */
	public int maxVillagePopulation = 50;

	// --- Dialogue & social pacing ---
	/** Multiplier on how often villagers speak (0.0=never, 1.0=default). */
	public double speechFrequency = 1.0;
	/** Villager speech radius in blocks. */
	public int speechRadius = 16;
	/** Multiplier on social bond development pace. */
	public double socialBondSpeed = 1.0;
	/** Multiplier on family/courtship action cadence. */
	public double familyPacing = 1.0;

	public static SapienceConfig get() {
		return INSTANCE;
	}

	private static Path path() {
		return FabricLoader.getInstance().getConfigDir().resolve("sapience.json");
	}

	public static boolean load() {
		return load(false);
	}

	/** Initial startup falls back to defaults on failure; a runtime reload keeps the previous settings. */
	private static boolean load(boolean preserveExisting) {
		// Captured before INSTANCE is overwritten, so a failed reload can restore it.
		SapienceConfig previous = INSTANCE;
		Path p = path();
		try {
			if (Files.exists(p)) {
				String json = Files.readString(p);
				SapienceConfig loaded = GSON.fromJson(json, SapienceConfig.class);
				// Gson returns null for empty input. Throwing sends that case through the same
				// fallback as malformed JSON.
				if (loaded == null) {
					throw new JsonSyntaxException("config parsed to null (empty or malformed JSON)");
				}
				// Assigned before migration because save() serializes INSTANCE. Any later
				// exception still lands in the fallback.
				INSTANCE = loaded;
				INSTANCE.clamp();
				if (INSTANCE.configVersion < CURRENT_CONFIG_VERSION) {
					// Read before configVersion is overwritten, so migrate sees the file's real
					// version.
					int previousVersion = INSTANCE.configVersion;
					INSTANCE.migrate(previousVersion);
					INSTANCE.configVersion = CURRENT_CONFIG_VERSION;
					save(); // rewrite so the new fields + version persist
					SapienceMod.LOGGER.info("Sapience: migrated config to v{}", CURRENT_CONFIG_VERSION);
				}
				SapienceMod.LOGGER.info("Sapience: config loaded from {}", p);
			} else {
				// Write defaults on first load.
				INSTANCE.configVersion = CURRENT_CONFIG_VERSION;
				save();
				SapienceMod.LOGGER.info("Sapience: wrote default config to {}", p);
			}
			// save() logs and swallows write errors, so true does not mean the file was written.
			return true;
		} catch (Exception e) {
			INSTANCE = failedLoadFallback(previous, preserveExisting);
			SapienceMod.LOGGER.error(preserveExisting
					? "Sapience: failed to reload config; preserving the last known-good runtime settings"
					: "Sapience: failed to load config, using defaults", e);
			return false;
		}
	}

	/**
	 * Previous settings are kept only on reload and only when non-null. Otherwise fresh defaults
	 * are used.
	 */
	static SapienceConfig failedLoadFallback(SapienceConfig previous, boolean preserveExisting) {
		return preserveExisting && previous != null ? previous : new SapienceConfig();
	}

	public static void save() {
		try {
			java.nio.file.Files.createDirectories(path().getParent());
			Files.writeString(path(), GSON.toJson(INSTANCE));
		} catch (IOException e) {
			SapienceMod.LOGGER.error("Sapience: failed to save config", e);
		}
	}

	/**
	 * Re-read sapience.json from disk into the live instance,
	 * then re-run migrations + clamping so the reloaded values are valid.
	 */
	public static boolean reload() {
		return load(true);
	}

	/**
	 * Apply each missing schema step by comparing with the original input version.
	 */
	private void migrate(int previousVersion) {
		// Steps are cumulative, so a v0 file gets both. They overwrite whatever the old file held.
		if (previousVersion < 2) {
			enableSpeech = true;
			alwaysShowNames = true;
		}
		if (previousVersion < 3) {
			enableHeldItems = true;
		}
	}

	/** Clamp loaded values back into safe ranges. */
	private void clamp() {
		// Zero becomes the default before clamping. Examples: 0 -> 48, 300 -> 256, -5 -> 16.
		activeSimulationDistance = clampRadius(activeSimulationDistance, 16, 256, 48);
		backgroundSimulationDistance = clampRadius(backgroundSimulationDistance, 16, 256, 96);
		// Example: active 200 and background 100 becomes background 200.
		if (backgroundSimulationDistance < activeSimulationDistance) backgroundSimulationDistance = activeSimulationDistance;
		// NaN fails both comparisons and passes through; clampFinite below replaces it with 64.
		if (villageClusterRadius < 20) villageClusterRadius = 20;
		if (villageClusterRadius > 200) villageClusterRadius = 200;
		if (maxChildrenPerFamily < 0) maxChildrenPerFamily = 0;
		if (maxChildrenPerFamily > 32) maxChildrenPerFamily = 32;
		if (maxVillagePopulation < 4) maxVillagePopulation = 4;
		if (maxVillagePopulation > 300) maxVillagePopulation = 300;
		// Non-finite values fall back to defaults; finite values are clamped to their range.
		villageClusterRadius = clampFinite(villageClusterRadius, 20.0, 200.0, 64.0);
		speechFrequency = clampFinite(speechFrequency, 0.0, 10.0, 1.0);
		introspectionFrequency = clampFinite(introspectionFrequency, 0.0, 10.0, 0.7);
		socialBondSpeed = clampFinite(socialBondSpeed, 0.1, 10.0, 1.0);
		familyPacing = clampFinite(familyPacing, 0.1, 10.0, 1.0);
		if (speechRadius < 4) speechRadius = 4;
		if (speechRadius > 64) speechRadius = 64;
	}

	/** Reject non-finite numeric configuration that GSON can otherwise deserialize successfully. */
	public static double clampFinite(double value, double min, double max, double fallback) {
		// Example: Infinity returns the fallback rather than max.
		if (!Double.isFinite(value)) return fallback;
		return Math.max(min, Math.min(max, value));
	}

	/** A zero value falls back to the default before clamping. */
	private static int clampRadius(int value, int min, int max, int fallback) {
		if (value == 0) value = fallback;
		return Math.max(min, Math.min(max, value));
	}
}
