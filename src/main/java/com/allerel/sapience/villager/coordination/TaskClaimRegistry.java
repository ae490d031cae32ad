/*
 * Holds one shared set of time-limited claims: block claims keyed by dimension and the long from
 * pos.method_10063(), and entity claims keyed by target UUID. Each claim stores its owner, issue
 * tick and expiry tick. Callers try to claim, ask whether another owner holds an active claim,
 * release their own, and call cleanup now and then to drop lapsed entries. A claim that has
 * expired or is not yet active counts as absent, so any owner may take it over. Every now value
 * must come from the same tick clock.
 */
package com.allerel.sapience.villager.coordination;

/**
 * Time-limited claims that keep villagers from acting on the same block or entity target.
 * This is a coordination hint, not authoritative ownership.
 */
public final class TaskClaimRegistry {
	/**
	 * A claim is active from issuedAtTick, inclusive, up to expiresAtTick, exclusive.
	 */
	private record Claim(java.util.UUID owner, long issuedAtTick, long expiresAtTick) {}

	/**
	 * The dimension is part of the key, so the same position value in two dimensions gives two
	 * separate claims.
	 */
	private record BlockClaimKey(net.minecraft.class_5321<net.minecraft.class_1937> dimension, long position) {}

	/**
	 * get always returns this one instance, so claims are shared by every caller until clear is
	 * called.
	 */
	private static final TaskClaimRegistry INSTANCE = new TaskClaimRegistry();

	public static TaskClaimRegistry get() {
		return INSTANCE;
	}

	private final java.util.concurrent.ConcurrentHashMap<BlockClaimKey, Claim> blockClaims =
		new java.util.concurrent.ConcurrentHashMap<>();
	private final java.util.concurrent.ConcurrentHashMap<java.util.UUID, Claim> entityClaims =
		new java.util.concurrent.ConcurrentHashMap<>();

	public boolean tryClaim(
		net.minecraft.class_1937 world,
		net.minecraft.class_2338 pos, java.util.UUID owner,
		long now, int durationTicks
	) {
		// With no world there is no dimension key, so the claim is refused rather than stored.
		if (world == null) return false;
		return tryClaim(world.method_27983(), pos, owner, now, durationTicks);
	}

	public boolean tryClaim(
		net.minecraft.class_5321<net.minecraft.class_1937> dimension,
		net.minecraft.class_2338 pos, java.util.UUID owner,
		long now, int durationTicks
	) {
		if (dimension == null || pos == null || owner == null) return false;
		BlockClaimKey key = new BlockClaimKey(dimension, pos.method_10063());
		Claim existing = blockClaims.get(key);
		// The same owner may claim again, which renews the expiry. For example, owner A claims at
		// tick 100 for 20 ticks, so the claim expires at 120. Owner B is refused at tick 119 and
		// succeeds at tick 120.
		if (active(existing, now) && !existing.owner.equals(owner)) return false;
		// This overwrites an expired claim or the caller's own claim with a fresh one.
		blockClaims.put(key, newClaim(owner, now, durationTicks));
		return true;
	}

	public boolean isClaimedByOther(
		net.minecraft.class_1937 world,
		net.minecraft.class_2338 pos, java.util.UUID self,
		long now
	) {
		if (world == null) return false;
		return isClaimedByOther(world.method_27983(), pos, self, now);
	}

	public boolean isClaimedByOther(
		net.minecraft.class_5321<net.minecraft.class_1937> dimension,
		net.minecraft.class_2338 pos, java.util.UUID self,
		long now
	) {
		if (dimension == null || pos == null || self == null) return false;
		Claim c = blockClaims.get(new BlockClaimKey(dimension, pos.method_10063()));
		// An absent or lapsed claim returns false, and so does the caller's own claim.
		return active(c, now) && !c.owner.equals(self);
	}

	public void release(net.minecraft.class_1937 world, net.minecraft.class_2338 pos, java.util.UUID owner) {
		if (world != null) release(world.method_27983(), pos, owner);
	}

	public void release(
		net.minecraft.class_5321<net.minecraft.class_1937> dimension,
		net.minecraft.class_2338 pos, java.util.UUID owner
	) {
		if (dimension == null || pos == null || owner == null) return;
		BlockClaimKey key = new BlockClaimKey(dimension, pos.method_10063());
		Claim c = blockClaims.get(key);
		// Only the recorded owner can remove the entry, even if the claim has already expired.
		if (c != null && c.owner.equals(owner)) {
			blockClaims.remove(key);
		}
	}

	public boolean tryClaimEntity(java.util.UUID target, java.util.UUID owner, long now, int durationTicks) {
		if (target == null || owner == null) return false;
		Claim existing = entityClaims.get(target);
		// Entity claims follow the same rules as block claims.
		if (active(existing, now) && !existing.owner.equals(owner)) return false;
		entityClaims.put(target, newClaim(owner, now, durationTicks));
		return true;
	}

	public boolean isEntityClaimedByOther(java.util.UUID target, java.util.UUID self, long now) {
		if (target == null || self == null) return false;
		Claim c = entityClaims.get(target);
		return active(c, now) && !c.owner.equals(self);
	}

	public void releaseEntity(java.util.UUID target, java.util.UUID owner) {
		if (target == null || owner == null) return;
		Claim c = entityClaims.get(target);
		if (c != null && c.owner.equals(owner)) {
			entityClaims.remove(target);
		}
	}

	/** Removes claims held by {@code owner}. */
	public void releaseAll(java.util.UUID owner) {
		// This removes the owner's claims whether they are active or not.
		blockClaims.values().removeIf(c -> c.owner.equals(owner));
		entityClaims.values().removeIf(c -> c.owner.equals(owner));
	}

	public void cleanup(long now) {
		// This drops every claim that is not active at now, including any claim issued after now.
		blockClaims.values().removeIf(c -> !active(c, now));
		entityClaims.values().removeIf(c -> !active(c, now));
	}

	private static Claim newClaim(java.util.UUID owner, long now, int durationTicks) {
		// A duration of zero or less becomes one tick. For example, a duration of 0 at tick 50
		// gives an expiry of 51.
		long duration = Math.max(1L, durationTicks);
		// The expiry is capped at Long.MAX_VALUE instead of wrapping to a negative tick.
		long expiry = now > Long.MAX_VALUE - duration ? Long.MAX_VALUE : now + duration;
		return new Claim(owner, now, expiry);
	}

	private static boolean active(Claim claim, long now) {
		// A null claim, or a now value before the issue tick, counts as inactive.
		return claim != null && now >= claim.issuedAtTick && now < claim.expiresAtTick;
	}

	public void clear() {
		blockClaims.clear();
		entityClaims.clear();
	}

	public int size() {
		// The count includes lapsed claims that cleanup has not yet removed.
		return blockClaims.size() + entityClaims.size();
	}
}
