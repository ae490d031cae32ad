package com.allerel.sapience.villager.perception;

import com.allerel.sapience.villager.brain.SmartVillagerManager;
import com.allerel.sapience.villager.brain.VillagerBrain;
import com.allerel.sapience.villager.combat.CombatSystem;
import com.allerel.sapience.villager.emotion.Emotion;
import com.allerel.sapience.villager.social.Relationship;
import com.allerel.sapience.villager.social.SocialNetwork;
import com.allerel.sapience.villager.spatial.SharedNeighborIndex;
import com.allerel.sapience.villager.spatial.SpatialQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1588;
import net.minecraft.class_1646;
import net.minecraft.class_1657;
import net.minecraft.class_1743;
import net.minecraft.class_1753;
import net.minecraft.class_1764;
import net.minecraft.class_1792;
import net.minecraft.class_1829;
import net.minecraft.class_1835;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_2769;

/**
 * The villager's senses. Filters raw world state into an
 * intensity-weighted list of {@link Stimulus} objects: what this one villager
 * plausibly notices right now.
 *
 * <h3>Perceptual model</h3>
 * <ul>
 *   <li><b>Vision</b>: 24 blocks within a wide cone (facing dot > -0.5, ~240° total),
 *       gated by actual line of sight. Threats in peripheral vision register
 *       at a fraction of central intensity.</li>
 *   <li><b>Hearing</b>: 16 blocks regardless of facing, within 4 blocks of
 *       height. Hostile mobs within range produce a heard-only alarm at a
 *       coarse direction anchor, not their exact tile.</li>
 *   <li><b>Familiarity-gated recognition</b>: each seen entity is resolved
 *       through the social network — 8 blocks for strangers, widening to
 *       24 for fully familiar ones. Strongly disliked entities are recognized
 *       at full sight range.</li>
 *   <li><b>Threat perception distinctions</b>: startle, outnumbered, and
 *       relation-gated injured-ally are tracked separately.</li>
 * </ul>
 *
 * <p>Cost shaping: entity and time-of-day perception run every call;
 * environment perception (block scan, light, weather) runs every 8th call.
 */
public class PerceptionSystem {

    private final class_1646 villager;
    private final List<Stimulus> currentStimuli = new ArrayList<>();
    /**
     * Incremented after the cadence check, so the first call runs the environment scan. On int
     * wraparound the every-8th cadence holds, because 2^32 is a multiple of 8.
     */
    private int perceiveCount = 0;

    // ---------------------------------------------------------------- tuning

    private static final double SIGHT_RANGE = 24.0;
    private static final double HEARING_RANGE = 16.0;
    private static final double STRANGER_RECOGNITION = 8.0;

    public PerceptionSystem(class_1646 villager) {
        this.villager = villager;
    }

    // ---------------------------------------------------------------- perceive

    /**
     * Scan the world and return the current stimulus list. Social perception
     * needs the network, so it is passed in; the returned list is rebuilt on each call.
     */
    public List<Stimulus> perceive(SocialNetwork social) {
        // The same list object is cleared and refilled on every call, so a list returned earlier
        // changes under its holder.
        currentStimuli.clear();
        class_1937 world = villager.method_37908();
        long time = world.method_8510();

        perceiveEntities(world, time, social);
        // Environment stimuli (fire, smells, darkness, weather) appear only on every 8th call. On
        // the other seven calls they are absent from the list.
        if (perceiveCount % 8 == 0) {
            perceiveEnvironment(world, time);
        }
        perceiveTimeOfDay(world, time);

        perceiveCount++;
        return currentStimuli;
    }

    private void perceiveEntities(class_1937 world, long time, SocialNetwork social) {
        // The query box is a cube; each entity's actual distance is checked later against sight or
        // hearing range.
        class_238 box = villager.method_5829().method_1014(SIGHT_RANGE);
        List<class_1297> nearby = world.method_8335(villager, box);
        class_243 facing = villager.method_5828(1.0f);
        class_243 selfPos = villager.method_19538();

        // Refilled in place on every sweep, so getCachedNearbyVillagers callers see the new
        // contents.
        cachedNearbyVillagers.clear();
        List<class_1297> hostiles = new ArrayList<>();
        List<class_1297> villagers = new ArrayList<>();
        for (class_1297 entity : nearby) {
            if (entity instanceof class_1588 hostile) {
                if (CombatSystem.isProactiveVillagerThreat(hostile, villager)) hostiles.add(entity);
            } else if (entity instanceof class_1657 player) {
                // Players are not capped and are appraised directly. Hostiles and villagers are
                // first trimmed to the nearest few.
                perceivePlayer(player, villager.method_5739(player), facing, selfPos, social, time);
            } else if (entity instanceof class_1646 other && other != villager) {
                villagers.add(entity);
            }
        }
        int hostilesSeen = 0;
        // Only the nearest 8 qualifying hostiles are appraised, and hostilesSeen counts only those
        // actually seen, not merely heard.
        for (class_1297 e : nearest(hostiles, PERCEPTION_MAX_THREATS)) {
            if (perceiveHostile((class_1588) e, villager.method_5739(e), facing, selfPos, time)) hostilesSeen++;
        }
        int alliesSeen = 0;
        // Only the nearest 10 villagers are appraised. Contagion eligibility additionally requires
        // perception within 8 blocks.
        for (class_1297 e : nearest(villagers, PERCEPTION_MAX_NEARBY)) {
            double dist = villager.method_5739(e);
            boolean perceived = perceiveVillager((class_1646) e, dist, facing, selfPos, social, time);
            if (perceived) alliesSeen++;
            if (eligibleForEmotionContagion(perceived, dist)) cachedNearbyVillagers.add((class_1646) e);
        }
        // Outnumbered: at least two seen hostiles and more than the seen allies plus one.
        if (hostilesSeen >= 2 && hostilesSeen > alliesSeen + 1) {
            // Example: 3 seen hostiles against 1 seen ally gives 3 > 2, so intensity is 0.6. Five
            // or more saturates at 1. The stimulus is anchored at the perceiver with no source.
            add(StimulusType.OUTNUMBERED, villager.method_24515(), null,
                    Math.min(1f, hostilesSeen / 5f), time);
        }
    }

    private static final int PERCEPTION_MAX_THREATS = 8;
    private static final int PERCEPTION_MAX_NEARBY = 10;

    private List<class_1297> nearest(List<class_1297> list, int k) {
        // Sorts the caller's list in place. The UUID tie-break keeps equal-distance order
        // deterministic. The returned subList is a view over that list.
        list.sort((a, b) -> SpatialQuery.byDistanceThenUuid(villager.method_5858(a), a.method_5667(),
                villager.method_5858(b), b.method_5667()));
        return list.subList(0, Math.min(k, list.size()));
    }

    private boolean perceiveHostile(class_1588 hostile, double dist, class_243 facing, class_243 selfPos, long time) {
        double dot = facingDot(hostile, facing, selfPos, dist);
        // dot is the cosine to the target. Above 0.5 (within about 60°) counts as front, down to
        // -0.5 counts as periphery, and anything lower is unseen.
        boolean inFront = dot > 0.5;                 // vision cone (narrow)
        boolean inPeriphery = dot > -0.5;            // beyond this: behind

        // Sight: cone-gated, intensity falling with distance, weaker at the edge.
        float seen = 0f;
        if (dist <= SIGHT_RANGE && inPeriphery && villager.method_6057(hostile)) {
            // Example: at 12 blocks, front gives 0.5 and periphery gives 0.3. At exactly 24 it is
            // 0, and add() drops it.
            seen = (1f - (float) (dist / SIGHT_RANGE)) * (inFront ? 1f : 0.6f);
        }
        // Hearing: any facing, but weak, and only when roughly level.
        boolean sameLevel = Math.abs(hostile.method_24515().method_10264()
                - villager.method_24515().method_10264()) <= 4;
        float heard = (dist <= HEARING_RANGE && sameLevel)
                ? (1f - (float) (dist / HEARING_RANGE)) * 0.45f : 0f;

        // Sight takes precedence, so a seen hostile never also produces SOUND_ALARM. Only
        // sightings count toward hostilesSeen.
        if (seen > 0f) {
            add(StimulusType.HOSTILE_ENTITY_NEARBY, hostile.method_24515(),
                    hostile.method_5667(), seen, time);
            // Startle: seen only peripherally at close range.
            if (!inFront && dist < 6.0) {
                // STARTLED has a fixed 0.8 intensity, independent of the falloff above.
                add(StimulusType.STARTLED, hostile.method_24515(), hostile.method_5667(), 0.8f, time);
            }
            return true;
        }
        // Heard but not seen: a quiet, direction-coded alarm without a source identity.
        if (heard > 0f) {
            add(StimulusType.SOUND_ALARM, heardDirectionAnchor(villager.method_24515(), hostile.method_24515()),
                    null, heard, time);
        }
        return false;
    }

    /**
     * A hearing-only position three blocks from the listener toward the source,
     * separate from vision's exact location. Quantization preserves gross direction
     * and removes the false precision of tile-perfect hearing.
     */
    public static class_2338 heardDirectionAnchor(class_2338 listener, class_2338 source) {
        // With a null argument the listener is returned unchanged, which may itself be null.
        if (listener == null || source == null) return listener;
        // dx and dz are each -1, 0 or 1, so the anchor is one of 8 points 3 blocks out (about 4.2
        // on a diagonal). Y is kept as the listener's. A source in the same column anchors at the
        // listener.
        int dx = Integer.compare(source.method_10263(), listener.method_10263());
        int dz = Integer.compare(source.method_10260(), listener.method_10260());
        return listener.method_10069(dx * 3, 0, dz * 3);
    }

    private void perceivePlayer(class_1657 player, double dist, class_243 facing, class_243 selfPos,
                                SocialNetwork social, long time) {
        // Without a network, everyone is treated as a stranger and recognized only within 8
        // blocks.
        Relationship rel = social != null ? social.get(player.method_5667()) : null;
        double recog = recognitionRange(rel);
        double dot = facingDot(player, facing, selfPos, dist);
        // The line-of-sight test runs last, after the cheaper range, recognition and cone checks.
        if (dist > SIGHT_RANGE || dist > recog || dot <= -0.5 || !villager.method_6057(player)) return;

        float intensity = 1f - (float) (dist / SIGHT_RANGE);
        add(StimulusType.PLAYER_NEARBY, player.method_24515(), player.method_5667(), intensity, time);
        if (isArmed(player)) {
            // Armed is a second stimulus at 0.6 of the sighting intensity, added alongside
            // PLAYER_NEARBY.
            add(StimulusType.ARMED_PLAYER, player.method_24515(), player.method_5667(), intensity * 0.6f, time);
        }
    }

    private boolean perceiveVillager(class_1646 other, double dist, class_243 facing, class_243 selfPos,
                                     SocialNetwork social, long time) {
        Relationship rel = social != null ? social.get(other.method_5667()) : null;
        double recog = recognitionRange(rel);
        double dot = facingDot(other, facing, selfPos, dist);
        if (dist > SIGHT_RANGE || dist > recog || dot <= -0.5 || !villager.method_6057(other)) return false;

        add(StimulusType.VILLAGER_NEARBY, other.method_24515(), other.method_5667(),
                1f - (float) (dist / SIGHT_RANGE), time);

        // Ally in distress: a neighbour who is fighting, or openly afraid AND in motion.
        VillagerBrain otherBrain = SmartVillagerManager.getInstance().getBrain(other);
        if (otherBrain != null) {
            boolean fighting = otherBrain.getCombatSystem().isInCombat();
            // Fear alone does not count; the neighbour must also be moving above a small velocity
            // threshold.
            boolean panicking = otherBrain.getEmotionState().getIntensity(Emotion.FEAR) > 0.5f
                    && other.method_18798().method_37268() > 0.02;
            if (fighting || panicking) {
                add(StimulusType.ALLY_IN_DISTRESS, other.method_24515(), other.method_5667(),
                        1f - (float) (dist / SIGHT_RANGE), time);
            }
        }

        // Injured ally: only someone known and not disliked.
        if (other.method_6032() < other.method_6063() * 0.5f
                && rel != null && rel.getOverallDisposition() >= 0f) {
            add(StimulusType.INJURED_ALLY, other.method_24515(), other.method_5667(), 0.4f, time);
        }
        return true;
    }

    /** Contagion requires actual perception within 8 blocks, not network membership. */
    static boolean eligibleForEmotionContagion(boolean perceived, double distance) {
        // Negative distances are rejected, as are unperceived villagers even when close.
        return perceived && distance >= 0.0 && distance <= 8.0;
    }

    // ---------------------------------------------------------------- environment

    private final class_2338.class_2339 scanCursor = new class_2338.class_2339();

    private void perceiveEnvironment(class_1937 world, long time) {
        class_2338 pos = villager.method_24515();
        // Scans a 9 × 4 × 9 box (y from -1 to +2), 324 blocks per environment pass.
        int range = 4;
        int bx = pos.method_10263(), by = pos.method_10264(), bz = pos.method_10260();
        boolean foundFire = false;
        boolean foundCooking = false;
        boolean foundSmoke = false;
        for (int x = -range; x <= range; x++) {
            for (int y = -1; y <= 2; y++) {
                for (int z = -range; z <= range; z++) {
                    // One mutable cursor is reused to avoid allocating per block.
                    scanCursor.method_10103(bx + x, by + y, bz + z);   // reused, no per-tile alloc
                    class_2680 bs = world.method_8320(scanCursor);
                    // At most one stimulus of each kind; fire takes precedence on the same block.
                    if (!foundFire && (bs.method_27852(class_2246.field_10036)
                            || bs.method_27852(class_2246.field_10164))) {
                        // Example: offset (2,1,2) gives 3/4, so intensity is 0.25. Offsets of 4 or
                        // more give zero or negative intensity, which add() discards. foundFire stays
                        // unset then, so a later block in this scan may still add fire.
                        float d = (float) Math.sqrt(x * x + y * y + z * z) / range;
                        // Stored as an immutable copy because the cursor moves on the next
                        // iteration.
                        foundFire = add(StimulusType.FIRE_NEARBY, scanCursor.method_10062(), null, 1f - d, time);
                    } else if (!foundCooking && isLitCooker(bs)) {
                        add(StimulusType.SMELL_COOKING, scanCursor.method_10062(), null, 0.6f, time);
                        foundCooking = true;
                    } else if (!foundSmoke && isLitHearth(bs)) {
                        add(StimulusType.SMELL_SMOKE, scanCursor.method_10062(), null, 0.5f, time);
                        foundSmoke = true;
                    }
                }
            }
        }

        int light = world.method_22339(pos);
        if (light < 7) {
            // Light 0 gives 0.8 and light 6 gives about 0.11. Light 7 and above adds nothing.
            add(StimulusType.DARKNESS, pos, null, ((7 - light) / 7f) * 0.8f, time);
        }
        if (world.method_8419()) {
            // Thunder replaces rain rather than adding to it: 0.6 for thunder, 0.3 for plain rain.
            add(world.method_8546() ? StimulusType.WEATHER_THUNDER : StimulusType.WEATHER_RAIN,
                    pos, null, world.method_8546() ? 0.6f : 0.3f, time);
        }
    }

    private void perceiveTimeOfDay(class_1937 world, long time) {
        long dayTime = world.method_8532() % 24000;
        // Ticks 12000–12999 and 23000–23999 add neither stimulus.
        if (dayTime >= 13000 && dayTime < 23000) {
            add(StimulusType.NIGHT_TIME, villager.method_24515(), null, 0.3f, time);
        } else if (dayTime < 12000) {
            add(StimulusType.DAY_TIME, villager.method_24515(), null, 0.1f, time);
        }
    }

    // ---------------------------------------------------------------- helpers

    private boolean add(StimulusType type, class_2338 pos, UUID src, float intensity, long time) {
        // Zero or negative intensities from distance falloff are dropped, so such stimuli never
        // appear. Returns whether the stimulus was kept.
        if (intensity <= 0.0f) return false;
        return currentStimuli.add(new Stimulus(type, pos, src, intensity, time));
    }

    /** Dot between look direction and the unit vector to an entity; 1 at (near) zero distance. */
    private double facingDot(class_1297 e, class_243 facing, class_243 selfPos, double dist) {
        // Very close entities count as directly ahead, avoiding normalising a near-zero vector.
        if (dist < 0.1) return 1.0;
        class_243 to = e.method_19538().method_1020(selfPos);
        double len = to.method_1033();
        if (len < 1.0E-4) return 1.0;
        // Normalising the offset makes this the cosine of the angle between gaze and target.
        return facing.method_1026(to.method_1021(1.0 / len));
    }

    /** Wide vision cone (dot > -0.5, ~240°): peripheral threats still register. */
    private boolean inCone(class_1297 e, class_243 facing, class_243 selfPos, double dist) {
        return facingDot(e, facing, selfPos, dist) > -0.5;
    }

    /**
     * Familiarity-gated recognition: strangers are picked out close-up;
     * familiar ones recognized further away; anyone strongly disliked is
     * watched from full sight range.
     */
    private double recognitionRange(Relationship rel) {
        if (rel == null) return STRANGER_RECOGNITION;
        // Strong dislike (below -0.3) overrides familiarity. Otherwise range is linear, so
        // familiarity 0.5 gives 8 + 0.5 × 16 = 16 blocks.
        if (rel.getOverallDisposition() < -0.3f) return SIGHT_RANGE;
        return STRANGER_RECOGNITION + rel.getFamiliarity() * (SIGHT_RANGE - STRANGER_RECOGNITION);
    }

    private boolean isArmed(class_1309 e) {
        class_1792 held = e.method_6047().method_7909();
        return held instanceof class_1829 || held instanceof class_1743
                || held instanceof class_1835 || held instanceof class_1753
                || held instanceof class_1764;
    }

    private boolean isLitCooker(class_2680 bs) {
        boolean cooker = bs.method_27852(class_2246.field_10181)
                || bs.method_27852(class_2246.field_16334)
                || bs.method_27852(class_2246.field_16333);
        // The property is checked for presence first, since reading an absent block state property
        // throws.
        return cooker && bs.method_28498(class_2741.field_12548) && bs.method_11654(class_2741.field_12548);
    }

    private boolean isLitHearth(class_2680 bs) {
        boolean hearth = bs.method_27852(class_2246.field_17350)
                || bs.method_27852(class_2246.field_23860);
        return hearth && bs.method_28498(class_2741.field_12548) && bs.method_11654(class_2741.field_12548);
    }

    // ---------------------------------------------------------------- accessors

    /** Villagers perceived within contagion range during the latest entity sweep. */
    private final List<class_1646> cachedNearbyVillagers = new ArrayList<>();

    /** Nearby villagers from the most recent sweep, used for emotion contagion. */
    public List<class_1646> getCachedNearbyVillagers() { return cachedNearbyVillagers; }

    // ----------------------------------------------------- cached nearby queries (PERCEPTION)
    // One shared snapshot of villagers and players within 16 blocks, refreshed at most
    // every 5 ticks unless invalidated; smaller ranges are filtered from it.

    private static final double NEARBY_CACHE_RANGE = 16.0;
    private static final int NEARBY_CACHE_TTL = 5;

    private final List<class_1646> nearbyVillagerCache = new ArrayList<>();
    private final List<class_1657> nearbyPlayerCache = new ArrayList<>();
    /**
     * Long.MIN_VALUE marks a snapshot that has never been built.
     */
    private long nearbyCacheTick = Long.MIN_VALUE;

    /** Forces the next nearby query to rebuild the snapshot. */
    private boolean forceNearbyRescan = false;
    public void invalidateNearbyCache() { forceNearbyRescan = true; }

    private void refreshNearbyCache() {
        long now = villager.method_37908().method_8510();
        // Rebuilds when forced, when never built, when 5 or more ticks old, or when world time has
        // moved backwards.
        if (!forceNearbyRescan && nearbyCacheTick != Long.MIN_VALUE && now - nearbyCacheTick < NEARBY_CACHE_TTL&& now >= nearbyCacheTick) return;
        forceNearbyRescan = false;
        nearbyCacheTick = now;
        nearbyVillagerCache.clear();
        nearbyPlayerCache.clear();
        nearbyVillagerCache.addAll(com.allerel.sapience.villager.spatial.SharedNeighborIndex.getInstance()
                .nearby(villager, NEARBY_CACHE_RANGE));
        double playerRangeSq = NEARBY_CACHE_RANGE * NEARBY_CACHE_RANGE;
        for (class_1657 p : villager.method_37908().method_18456()) {
            // Removed and dead players are excluded. Squared distances avoid a square root.
            if (!p.method_31481() && p.method_5805() && villager.method_5858(p) <= playerRangeSq) nearbyPlayerCache.add(p);
        }
        // Nearest first; UUID tie-breaks make downstream choices deterministic.
        nearbyVillagerCache.sort((a, b) -> SpatialQuery.byDistanceThenUuid(
                villager.method_5858(a), a.method_5667(), villager.method_5858(b), b.method_5667()));
        nearbyPlayerCache.sort((a, b) -> SpatialQuery.byDistanceThenUuid(
                villager.method_5858(a), a.method_5667(), villager.method_5858(b), b.method_5667()));
    }

    /** Nearby villagers, nearest-first, from a ≤5-tick-stale snapshot; ranges of 16 or more return the whole snapshot. */
    public List<class_1646> getNearbyVillagers(double range) {
        refreshNearbyCache();
        // Returns the shared snapshot list itself, which is rebuilt in place on refresh. Smaller
        // ranges get a fresh filtered copy in the same nearest-first order.
        if (range >= NEARBY_CACHE_RANGE) return nearbyVillagerCache;
        double r2 = range * range;
        List<class_1646> out = new ArrayList<>();
        for (class_1646 v : nearbyVillagerCache) if (villager.method_5858(v) <= r2) out.add(v);
        return out;
    }

    /** Nearby players, nearest-first (up to 16 blocks, ≤5-tick-stale snapshot). */
    public List<class_1657> getNearbyPlayers(double range) {
        refreshNearbyCache();
        // The same sharing rule applies here as for villagers.
        if (range >= NEARBY_CACHE_RANGE) return nearbyPlayerCache;
        double r2 = range * range;
        List<class_1657> out = new ArrayList<>();
        for (class_1657 p : nearbyPlayerCache) if (villager.method_5858(p) <= r2) out.add(p);
        return out;
    }

    public boolean canSee(class_1297 target) {
        return villager.method_6057(target);
    }

    public List<Stimulus> getCurrentStimuli() {
        // This is the live list, cleared at the start of the next perceive call.
        return currentStimuli;
    }
}
