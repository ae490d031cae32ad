package com.allerel.sapience.client;

import com.allerel.sapience.SapienceMod;

import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.class_620;
import net.minecraft.class_630;

/**
 * Decides whether the overlays stand aside for a non-vanilla villager model. Each log message is
 * written at most once per process.
 */
public final class VillagerModelCompatibility {
	private static final AtomicBoolean ANNOUNCED_CUSTOM_MODEL = new AtomicBoolean();
	private static final AtomicBoolean ANNOUNCED_UNREADABLE_MODEL = new AtomicBoolean();

	private VillagerModelCompatibility() {}

	/**
	 * Returns true when the model's root part is not exactly the vanilla part class, or when the model
	 * cannot be inspected. Exact class matching is used, so any subtype counts as custom.
	 */
	public static boolean customModelOwnsBody(class_620<?> model) {
		// A null model counts as vanilla, while a model that cannot be read counts as custom.
		if (model == null) return false;
		try {
			class_630 root = model.method_32008();
			// A null root counts as vanilla, so the log call below never calls getClass on null.
			boolean custom = customRootOwnsBody(root == null ? null : root.getClass());
			if (custom && ANNOUNCED_CUSTOM_MODEL.compareAndSet(false, true)) {
				SapienceMod.LOGGER.info("Sapience: a custom villager model is active ({}); yielding body pose and equipment overlays to it.", root.getClass().getName());
			}
			return custom;
		} catch (RuntimeException | LinkageError failure) {
			if (ANNOUNCED_UNREADABLE_MODEL.compareAndSet(false, true)) {
				SapienceMod.LOGGER.warn("Sapience: could not inspect the active villager model; yielding body pose and equipment overlays.", failure);
			}
			return true;
		}
	}

	static boolean customRootOwnsBody(Class<?> rootType) {
		return rootType != null && rootType != class_630.class;
	}
}
