/*
 * Keeps evidence scores for at most eight food ids. Each score is capped at 255. A shared meal
 * adds 2 and a caregiver's choice adds 1. Ids must pass normalize, or they are ignored. When an
 * entry is added past the limit, the weakest entry is evicted. favorite returns the
 * highest-scoring food once its score reaches 4. toNbt writes the entries in sorted key order, and
 * loadFromNbt rebuilds them from valid, positive, sorted keys.
 */
package com.allerel.sapience.villager.culture;

/** Bounded, deterministic food-preference evidence. */
public final class FoodCulture {
	static final int MAX_FOODS = 8;
	static final int MAX_EVIDENCE = 255;
	static final int FAVORITE_EVIDENCE = 4;
	/**
	 * Choosing the favorite or the entry to evict uses comparators, so insertion order does not
	 * affect those results.
	 */
	private final java.util.LinkedHashMap<String, Integer> evidence = new java.util.LinkedHashMap<>();

	/** Records one shared meal. */
	public void observeMeal(String itemId) {
		addEvidence(itemId, 2);
	}

	/** Records a caregiver's food choice. */
	public void observeCaregiverPreference(String itemId) {
		addEvidence(itemId, 1);
	}

	private void addEvidence(String itemId, int amount) {
		String normalized = normalize(itemId);
		if (normalized == null || amount <= 0) return;
		int previous = evidence.getOrDefault(normalized, 0);
		int separator = normalized.indexOf(':');
		if (separator >= 0) {
			// A namespaced id takes over the score stored under its bare path. For example, if
			// "bread" holds 3, observeMeal("minecraft:bread") gives 3 + 2 = 5 under
			// "minecraft:bread" and removes "bread".
			Integer legacy = evidence.remove(normalized.substring(separator + 1));
			if (legacy != null) previous = Math.min(MAX_EVIDENCE, previous + legacy);
		}
		int next = Math.min(MAX_EVIDENCE, previous + amount);
		evidence.put(normalized, next);
		// The lowest score is evicted first, and ties go to the alphabetically first key. A new
		// entry scoring 2 can therefore be evicted at once if every other entry scores higher.
		while (evidence.size() > MAX_FOODS) {
			String weakest = evidence.entrySet().stream()
				.min(java.util.Map.Entry.<String, Integer>comparingByValue(java.util.Comparator.comparingInt(i -> i))
					.thenComparing(java.util.Map.Entry.comparingByKey()))
				.map(java.util.Map.Entry::getKey)
				.orElse(null);
			if (weakest == null) break;
			evidence.remove(weakest);
		}
	}

	public String favorite() {
		// Because the key comparator is reversed inside max, equal scores resolve to the
		// alphabetically first key. If no score reaches 4, the result is null.
		return evidence.entrySet().stream()
			.filter(entry -> entry.getValue() >= FAVORITE_EVIDENCE)
			.max(java.util.Map.Entry.<String, Integer>comparingByValue(java.util.Comparator.comparingInt(i -> i))
				.thenComparing(java.util.Map.Entry.<String, Integer>comparingByKey().reversed()))
			.map(java.util.Map.Entry::getKey)
			.orElse(null);
	}

	public int evidenceFor(String itemId) {
		String normalized = normalize(itemId);
		return normalized == null ? 0 : evidence.getOrDefault(normalized, 0);
	}

	public net.minecraft.class_2487 toNbt() {
		net.minecraft.class_2487 nbt = new net.minecraft.class_2487();
		for (String item : new java.util.TreeSet<>(evidence.keySet())) nbt.method_10569(item, evidence.get(item));
		return nbt;
	}

	public void loadFromNbt(net.minecraft.class_2487 nbt) {
		evidence.clear();
		if (nbt == null) return;
		// Keys are read in sorted order, so the eight that survive a load are chosen by key order,
		// not by score. Rejected keys do not count toward the eight. Bare paths are not merged
		// into namespaced ids on load.
		for (String key : new java.util.TreeSet<>(nbt.method_10541())) {
			if (evidence.size() >= MAX_FOODS) break;
			String normalized = normalize(key);
			// The stored int is clamped to the range 0 to 255, and a score of 0 is then skipped.
			int score = Math.max(0, Math.min(MAX_EVIDENCE, nbt.method_10550(key)));
			if (normalized != null && score > 0) evidence.put(normalized, score);
		}
	}

	private static String normalize(String itemId) {
		if (itemId == null) return null;
		String value = itemId.trim();
		// An id is rejected if it is empty, longer than 256 characters, or contains uppercase
		// letters.
		if (value.isEmpty() || value.length() > 256 || !value.equals(value.toLowerCase(java.util.Locale.ROOT))) return null;
		int separator = value.indexOf(':');
		// At most one colon is allowed, and it may not be the first or last character.
		if (separator == 0 || separator == value.length() - 1 || separator >= 0 && value.indexOf(':', separator + 1) >= 0) {
			return null;
		}
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// Only a-z, 0-9, '_', '-', '.', '/' and ':' are allowed.
			if ((c < 'a' || c > 'z') && (c < '0' || c > '9') && c != '_' && c != '-' && c != '.' && c != '/' && c != ':') {
				return null;
			}
		}
		return value;
	}
}
