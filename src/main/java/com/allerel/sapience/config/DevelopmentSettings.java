/*
 * Re-reads each switch on every call with no caching, so a changed system property applies from
 * the next check.
 */
package com.allerel.sapience.config;

import java.util.Locale;

import net.fabricmc.loader.api.FabricLoader;

/** Development-only switches read from system properties or environment variables. */
public final class DevelopmentSettings {
	private DevelopmentSettings() {
	}

	public static boolean forceActive() {
		return flag("sapience.forceActive", "SAPIENCE_FORCE_ACTIVE");
	}

	public static boolean interactionAnalysis() {
		return flag("sapience.interactionAnalysis", "SAPIENCE_INTERACTION_ANALYSIS");
	}

	/**
	 * Always true in a development environment, whatever the flags say.
	 */
	public static boolean developmentCommandsEnabled() {
		return FabricLoader.getInstance().isDevelopmentEnvironment()
				|| flag("sapience.devcommands", "SAPIENCE_DEV_COMMANDS");
	}

	/**
	 * Trimmed and case-insensitive, so " YES " is true; null and any other text are false.
	 */
	static boolean truthy(String value) {
		if (value == null) return false;
		return switch (value.trim().toLowerCase(Locale.ROOT)) {
			case "1", "true", "yes", "on" -> true;
			default -> false;
		};
	}

	/**
	 * Either source being truthy enables the switch, so a false property cannot override a truthy
	 * environment variable.
	 */
	private static boolean flag(String property, String environment) {
		return truthy(System.getProperty(property)) || truthy(System.getenv(environment));
	}
}
