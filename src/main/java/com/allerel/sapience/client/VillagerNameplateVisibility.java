/*
 * Decides, per villager and per call, whether a villager's nameplate is drawn, keeping a static
 * cache that all calls share. shouldRender settles the simple cases directly: null villagers,
 * villagers failing two checks, a missing client world, player or renderer, and the villager under
 * field_1692. For the rest it calls refresh, then asks NameplateLayout.shouldShow using the shared
 * visible set. refresh scans the world once per unchanged world, tick, camera position, camera
 * angles and target, so every villager drawn in one frame reuses the same scan. clear empties the
 * cache so the next refresh rescans.
 */
package com.allerel.sapience.client;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1646;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4184;

public final class VillagerNameplateVisibility {
	private static Object cachedWorld;
	private static long cachedTick = Long.MIN_VALUE;
	/**
	 * NaN never equals any value, so the first refresh always misses the cache and runs a full
	 * scan.
	 */
	private static double cachedX = Double.NaN;
	private static double cachedY = Double.NaN;
	private static double cachedZ = Double.NaN;
	private static float cachedYaw = Float.NaN;
	private static float cachedPitch = Float.NaN;
	private static UUID cachedTarget;
	/**
	 * Replaced as a whole by each rescan, never changed in place.
	 */
	private static Set<UUID> visible = Set.of();

	private VillagerNameplateVisibility() {
	}

	public static boolean shouldRender(class_1646 villager) {
		class_310 client = class_310.method_1551();
		if (villager == null || !villager.method_5805() || !villager.method_16914()) {
			return false;
		}
		// Without a world, player or renderer no layout can be computed, so the villager's own
		// method_5733 decides alone.
		if (client.field_1687 == null || client.field_1724 == null || client.field_1773 == null) {
			return villager.method_5733();
		}
		if (villager.method_5756(client.field_1724)) {
			return false;
		}

		UUID targeted = client.field_1692 instanceof class_1646 target ? target.method_5667() : null;
		if (villager.method_5667().equals(targeted)) {
			return true;
		}

		refresh(client, targeted);
		return NameplateLayout.shouldShow(villager.method_5667(), targeted, visible);
	}

	private static void refresh(class_310 client, UUID targeted) {
		class_4184 camera = client.field_1773.method_19418();
		class_243 pos = camera.method_19326();
		long tick = client.field_1687.method_8510();
		// Skip recomputation while world, tick, camera and target are unchanged
		if (cachedWorld == client.field_1687
				&& cachedTick == tick
				&& cachedX == pos.field_1352
				&& cachedY == pos.field_1351
				&& cachedZ == pos.field_1350
				&& cachedYaw == camera.method_19330()
				&& cachedPitch == camera.method_19329()
				&& Objects.equals(cachedTarget, targeted)) {
			return;
		}

		cachedWorld = client.field_1687;
		cachedTick = tick;
		cachedX = pos.field_1352;
		cachedY = pos.field_1351;
		cachedZ = pos.field_1350;
		cachedYaw = camera.method_19330();
		cachedPitch = camera.method_19329();
		cachedTarget = targeted;

		class_243 forward = class_243.method_1030(camera.method_19329(), camera.method_19330()).method_1029();
		List<NameplateLayout.Candidate> candidates = new ArrayList<>();
		// Guards against an id listed twice; because add runs before the method_5756 check, a
		// hidden duplicate still consumes its id.
		Set<UUID> seen = new HashSet<>();
		for (class_1297 entity : client.field_1687.method_18112()) {
			if (!(entity instanceof class_1646 other)
					|| !other.method_5805()
					|| !other.method_16914()
					|| !other.method_5733()) {
				continue;
			}
			UUID id = other.method_5667();
			if (!seen.add(id) || other.method_5756(client.field_1724)) {
				continue;
			}
			class_243 delta = other.method_33571().method_1020(pos);
			double distanceSq = delta.method_1027();
			// Within 0.01 blocks (squared distance 0.0001) counts as in front, since direction is
			// ill-defined there; otherwise the dot product with forward must exceed 0.2.
			boolean inFront = distanceSq < 0.0001 || delta.method_1029().method_1026(forward) > 0.2;
			double horizontal = Math.sqrt(delta.field_1352 * delta.field_1352 + delta.field_1350 * delta.field_1350);
			// atan2(z, x) in degrees: a delta of (0, 0, 1) gives 90.
			double yawDeg = Math.toDegrees(Math.atan2(delta.field_1350, delta.field_1352));
			// Keeps the divisor positive, so a villager straight overhead gives close to +90
			// degrees.
			double pitchDeg = Math.toDegrees(Math.atan2(delta.field_1351, Math.max(0.0001, horizontal)));
			candidates.add(new NameplateLayout.Candidate(id, distanceSq, inFront, yawDeg, pitchDeg));
		}
		visible = Set.copyOf(NameplateLayout.selectVisible(candidates, targeted));
	}

	/**
	 * Camera fields are left as they are; a null cachedWorld alone forces the next refresh to
	 * miss, since refresh only runs with a world present.
	 */
	public static void clear() {
		cachedWorld = null;
		cachedTick = Long.MIN_VALUE;
		cachedTarget = null;
		visible = Set.of();
	}
}
