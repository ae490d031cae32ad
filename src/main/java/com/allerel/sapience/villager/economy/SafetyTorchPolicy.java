package com.allerel.sapience.villager.economy;

/** Decides whether a pending safety-torch request is still active. */
final class SafetyTorchPolicy {
	private SafetyTorchPolicy() {}

	static boolean demandActive(long now, long requestedUntil, int torchCount) {
		// Long.MIN_VALUE means no request. The deadline tick is still active, and any torch ends
		// the demand.
		return torchCount <= 0 && requestedUntil != Long.MIN_VALUE && now <= requestedUntil;
	}
}
