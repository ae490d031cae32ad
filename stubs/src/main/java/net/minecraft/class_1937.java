// Stand-in for Minecraft 1.21.1 world/World (intermediary class_1937): only the members the mod uses.
package net.minecraft;

import net.minecraft.server.MinecraftServer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * A world: a map of block positions to block states (air where nothing is stored), the block entities,
 * and a list of entities; plus time, weather and difficulty. Queries do plain work over these maps.
 * Light is the sky (open above) and the block light of light-giving blocks, falling off one level per
 * block of distance; there is no light engine.
 */
public abstract class class_1937 implements class_4538 {
    /** OVERWORLD */
    public static final class_5321<class_1937> field_25179 = class_5321.method_29179(class_7924.field_41223, class_2960.method_60656("overworld"));

    private static final int BOTTOM_Y = -64;
    private static final int HEIGHT = 384;

    private final class_5321<class_1937> registryKey;
    private final boolean isClient;
    private final Random random;
    private final Map<Long, class_2680> blocks = new HashMap<>();
    private final Map<Long, class_2586> blockEntities = new HashMap<>();
    private final Map<Long, Integer> columnTops = new HashMap<>();
    private final Map<Long, Integer> lightSources = new HashMap<>();
    private final Set<Long> loadedChunks = new HashSet<>();
    protected final Set<Long> randomTickingBlocks = new HashSet<>();
    private final List<class_1297> entities = new ArrayList<>();
    private final Map<UUID, class_1297> entitiesByUuid = new LinkedHashMap<>();
    private final class_8109 damageSources = new class_8109();
    private final Deque<String> recentEvents = new ArrayDeque<>();
    private class_6880<class_1959> biome = class_1959.PLAINS;
    private long time;
    private long timeOfDay;
    private boolean raining;
    private boolean thundering;
    private int clearWeatherTime;
    private int rainTime;
    private int thunderTime;
    private class_1267 difficulty = class_1267.field_5802;

    protected class_1937(class_5321<class_1937> registryKey, boolean isClient, long seed) {
        this.registryKey = registryKey;
        this.isClient = isClient;
        this.random = new Random(seed);
    }

    // --- identity -------------------------------------------------------------------------------

    /** getRegistryKey */
    public class_5321<class_1937> method_27983() { return registryKey; }

    @Override
    public boolean method_8608() { return isClient; }

    /** The world's random source (Minecraft's World.random). */
    public Random random() { return random; }

    /** getServer: null on a client world. */
    public abstract MinecraftServer method_8503();

    /** getDamageSources */
    public class_8109 method_48963() { return damageSources; }

    /** getRegistryManager */
    public class_5455 method_30349() { return class_5455.field_40585; }

    /** getBiome: one biome for the whole world here. */
    public class_6880<class_1959> method_23753(class_2338 pos) { return biome; }

    /** Sets the biome of the world. */
    public void setBiome(class_6880<class_1959> biome) { this.biome = biome; }

    /** getDifficulty */
    public class_1267 method_8407() { return difficulty; }

    /** Sets the difficulty. */
    public void setDifficulty(class_1267 difficulty) { this.difficulty = difficulty; }

    // --- height ---------------------------------------------------------------------------------

    @Override
    public int method_31607() { return BOTTOM_Y; }

    @Override
    public int method_31600() { return BOTTOM_Y + HEIGHT; }

    /** isOutOfHeightLimit */
    public boolean method_31606(class_2338 pos) {
        return pos.method_10264() < method_31607() || pos.method_10264() >= method_31600();
    }

    // --- blocks ---------------------------------------------------------------------------------

    private static long column(int x, int z) { return ((long) x << 32) | (z & 0xFFFFFFFFL); }

    private static long chunk(int cx, int cz) { return column(cx, cz); }

    @Override
    public class_2680 method_8320(class_2338 pos) {
        class_2680 state = blocks.get(pos.method_10063());
        return state != null ? state : class_2246.field_10124.method_9564();
    }

    @Override
    public class_3610 method_8316(class_2338 pos) { return method_8320(pos).method_26227(); }

    @Override
    public class_2586 method_8321(class_2338 pos) { return blockEntities.get(pos.method_10063()); }

    /** setBlockState(BlockPos, BlockState) */
    public boolean method_8501(class_2338 pos, class_2680 state) { return method_8652(pos, state, 3); }

    /**
     * setBlockState(BlockPos, BlockState, int flags): stores the state; false when out of the height limit
     * or nothing changed. The block entity follows the block.
     */
    public boolean method_8652(class_2338 pos, class_2680 state, int flags) {
        if (method_31606(pos)) return false;
        long key = pos.method_10063();
        class_2680 old = method_8320(pos);
        if (old == state) return false;
        if (state.method_26215()) blocks.remove(key);
        else blocks.put(key, state);
        loadedChunks.add(chunk(pos.method_10263() >> 4, pos.method_10260() >> 4));
        if (!state.method_26215()) {
            columnTops.merge(column(pos.method_10263(), pos.method_10260()), pos.method_10264(), Math::max);
        }
        int light = state.method_26213();
        if (light > 0) lightSources.put(key, light);
        else lightSources.remove(key);
        if (state.method_26229()) randomTickingBlocks.add(key);
        else randomTickingBlocks.remove(key);
        if (old.method_26204() != state.method_26204()) {
            blockEntities.remove(key);
            class_2586 be = state.method_26204().createBlockEntity(pos.method_10062(), state);
            if (be != null) {
                be.method_31662(this);
                blockEntities.put(key, be);
            }
        } else {
            class_2586 be = blockEntities.get(key);
            if (be != null) be.method_31664(state);
        }
        onBlockChanged(pos.method_10062(), old, state);
        if (old.method_26204() != state.method_26204()) {
            old.method_26204().method_9536(old, this, pos.method_10062(), state, false);
        }
        // What stands on the block (a plant, a torch) breaks when it can no longer stay, as a neighbour
        // update does in Minecraft.
        class_2338 up = pos.method_10084();
        class_2680 above = method_8320(up);
        if ((above.method_26204() instanceof class_2261 || above.method_26204() instanceof class_8810)
                && !above.method_26184(this, up)) {
            method_22352(up, true);
        }
        return true;
    }

    /** Called after a block changed. */
    protected void onBlockChanged(class_2338 pos, class_2680 oldState, class_2680 newState) {
    }

    /** removeBlock(BlockPos, boolean move): leaves the fluid (here: air). */
    public boolean method_8650(class_2338 pos, boolean move) {
        return method_8652(pos, class_2246.field_10124.method_9564(), 3);
    }

    /** breakBlock(BlockPos, boolean drop) */
    public boolean method_22352(class_2338 pos, boolean drop) {
        return method_8651(pos, drop, null);
    }

    /** breakBlock(BlockPos, boolean drop, Entity breakingEntity): drops what the block drops, then air. */
    public boolean method_8651(class_2338 pos, boolean drop, class_1297 breakingEntity) {
        class_2680 state = method_8320(pos);
        if (state.method_26215()) return false;
        if (drop && this instanceof class_3218 world) {
            for (class_1799 stack : class_2248.method_9562(state, world, pos, method_8321(pos))) {
                class_2248.method_9577(this, pos, stack);
            }
        }
        return method_8652(pos, class_2246.field_10124.method_9564(), 3);
    }

    /** isSpaceEmpty(Entity, Box): no block collision box overlaps the box. */
    public boolean method_8587(class_1297 entity, class_238 box) {
        int minX = class_3532.method_15357(box.field_1323);
        int maxX = class_3532.method_15357(box.field_1320 - 1.0E-7);
        int minY = class_3532.method_15357(box.field_1322) - 1;
        int maxY = class_3532.method_15357(box.field_1325 - 1.0E-7);
        int minZ = class_3532.method_15357(box.field_1321);
        int maxZ = class_3532.method_15357(box.field_1324 - 1.0E-7);
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    class_2338 pos = new class_2338(x, y, z);
                    class_265 shape = method_8320(pos).method_26220(this, pos);
                    if (shape.method_1110()) continue;
                    class_238 b = shape.method_1107().method_989(x, y, z);
                    if (b.method_994(box)) return false;
                }
            }
        }
        return true;
    }

    // --- chunks ---------------------------------------------------------------------------------

    /** isChunkLoaded(int, int): chunks holding blocks, or loaded through getChunk, are loaded. */
    public boolean method_8393(int chunkX, int chunkZ) { return loadedChunks.contains(chunk(chunkX, chunkZ)); }

    /** getChunk(int, int): loads the chunk. */
    public class_2818 method_8497(int chunkX, int chunkZ) {
        loadedChunks.add(chunk(chunkX, chunkZ));
        return new class_2818(this);
    }

    // --- heights and light ----------------------------------------------------------------------

    /** getTopY(Heightmap.Type, x, z): one above the highest block the heightmap counts. */
    public int method_8624(class_2902.class_2903 type, int x, int z) {
        Integer top = columnTops.get(column(x, z));
        if (top == null) return method_31607();
        for (int y = top; y >= method_31607(); y--) {
            class_2338 pos = new class_2338(x, y, z);
            if (type.counts(method_8320(pos))) return y + 1;
        }
        return method_31607();
    }

    /** isSkyVisible: nothing above blocks the sky (only air, glass-like and plants above). */
    public boolean method_8311(class_2338 pos) {
        Integer top = columnTops.get(column(pos.method_10263(), pos.method_10260()));
        if (top == null) return true;
        for (int y = top; y > pos.method_10264(); y--) {
            class_2680 state = method_8320(new class_2338(pos.method_10263(), y, pos.method_10260()));
            if (state.method_26212(this, pos) || !state.method_26227().method_15769()) return false;
        }
        return true;
    }

    /** getLightLevel(LightType, BlockPos) */
    public int method_8314(class_1944 type, class_2338 pos) {
        if (type == class_1944.field_9284) return method_8311(pos) ? 15 : 0;
        int best = 0;
        for (Map.Entry<Long, Integer> e : lightSources.entrySet()) {
            class_2338 source = class_2338.method_10092(e.getKey());
            int distance = Math.abs(source.method_10263() - pos.method_10263()) + Math.abs(source.method_10264() - pos.method_10264())
                    + Math.abs(source.method_10260() - pos.method_10260());
            best = Math.max(best, e.getValue() - distance);
        }
        return Math.max(0, best);
    }

    /** getLightLevel(BlockPos): the brighter of sky light (dimmed at night) and block light. */
    public int method_22339(class_2338 pos) {
        int sky = method_8314(class_1944.field_9284, pos) - method_8594();
        return Math.max(sky, method_8314(class_1944.field_9282, pos));
    }

    // --- time and weather -----------------------------------------------------------------------

    /** getTime */
    public long method_8510() { return time; }

    /** getTimeOfDay */
    public long method_8532() { return timeOfDay; }

    /** Sets the time of day. */
    protected void setTimeOfDayValue(long timeOfDay) { this.timeOfDay = timeOfDay; }

    /** Sets the world clock and the time of day, as the level data read when a world loads does. */
    public void setTimes(long time, long timeOfDay) {
        this.time = time;
        this.timeOfDay = timeOfDay;
    }

    /** Advances the world clock and the day by one tick. */
    protected void advanceTime() {
        time++;
        timeOfDay++;
    }

    /** getSkyAngle: 0 at noon, 0.5 at midnight. */
    public float method_30274(float tickDelta) {
        double d = (timeOfDay / 24000.0 - 0.25) - Math.floor(timeOfDay / 24000.0 - 0.25);
        double e = 0.5 - Math.cos(d * Math.PI) / 2.0;
        return (float) (d * 2.0 + e) / 3.0F;
    }

    /** getAmbientDarkness: 0 by day, 11 at night, more in rain and storm. */
    public int method_8594() {
        double d = 1.0 - (raining ? 5.0 : 0.0) / 16.0;
        double e = 1.0 - (thundering ? 5.0 : 0.0) / 16.0;
        double f = 0.5 + 2.0 * class_3532.method_15350(Math.cos(method_30274(1.0F) * (Math.PI * 2)), -0.25, 0.25);
        return (int) ((1.0 - f * d * e) * 11.0);
    }

    /** isDay */
    public boolean method_8530() { return method_8594() < 4; }

    /** getMoonPhase */
    public int method_30273() { return (int) Math.floorMod(timeOfDay / 24000L, 8L); }

    /** isRaining */
    public boolean method_8419() { return raining; }

    /** isThundering */
    public boolean method_8546() { return raining && thundering; }

    /** Sets the weather: durations in ticks, and whether it rains and storms. */
    protected void setWeatherValues(int clearDuration, int rainDuration, boolean raining, boolean thundering) {
        this.clearWeatherTime = clearDuration;
        this.rainTime = rainDuration;
        this.thunderTime = rainDuration;
        this.raining = raining;
        this.thundering = thundering;
    }

    /** Counts the weather durations down and flips the weather when they run out. */
    protected void tickWeather() {
        if (clearWeatherTime > 0) {
            clearWeatherTime--;
            return;
        }
        if (rainTime > 0 && --rainTime == 0) raining = !raining;
        if (thunderTime > 0 && --thunderTime == 0) thundering = !thundering;
    }

    // --- sounds ---------------------------------------------------------------------------------

    /** playSound(PlayerEntity except, x, y, z, sound, category, volume, pitch): heard by nearby players. */
    public void method_43128(class_1657 except, double x, double y, double z, class_3414 sound, class_3419 category,
                             float volume, float pitch) {
        noteEvent("sound " + sound + " at " + class_2338.method_49637(x, y, z).method_23854());
    }

    /** playSound(PlayerEntity except, BlockPos, sound, category, volume, pitch) */
    public void method_8396(class_1657 except, class_2338 pos, class_3414 sound, class_3419 category, float volume,
                            float pitch) {
        method_43128(except, pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5, sound,
                category, volume, pitch);
    }

    /** Keeps the last 64 sounds and particles, newest last, for the host to show. */
    protected void noteEvent(String event) {
        if (recentEvents.size() >= 64) recentEvents.removeFirst();
        recentEvents.addLast(event);
    }

    /** The last sounds and particles played, oldest first. */
    public List<String> recentEvents() { return List.copyOf(recentEvents); }

    // --- entities -------------------------------------------------------------------------------

    /** spawnEntity: false for a removed entity or a UUID already present. */
    public boolean method_8649(class_1297 entity) {
        if (entity.method_31481()) return false;
        if (entitiesByUuid.containsKey(entity.method_5667())) return false;
        entity.method_51502(this);
        entities.add(entity);
        entitiesByUuid.put(entity.method_5667(), entity);
        return true;
    }

    /** Takes an entity out of the world (removal or change of world). */
    void removeEntity(class_1297 entity) {
        if (entitiesByUuid.get(entity.method_5667()) == entity) entitiesByUuid.remove(entity.method_5667());
        entities.remove(entity);
    }

    /** Players load the chunk they are in. */
    void onEntityMoved(class_1297 entity) {
        if (entity instanceof class_1657) loadedChunks.add(chunk(entity.method_31477() >> 4, entity.method_31479() >> 4));
    }

    /** Every entity in the world, in spawn order (a copy). */
    public List<class_1297> allEntities() { return new ArrayList<>(entities); }

    /** The entity with the UUID, or null. */
    protected class_1297 entityByUuid(UUID uuid) {
        class_1297 e = entitiesByUuid.get(uuid);
        return e == null || e.method_31481() ? null : e;
    }

    /** getPlayers */
    public abstract List<? extends class_1657> method_18456();

    /** getPlayerByUuid */
    public class_1657 method_18470(UUID uuid) {
        for (class_1657 p : method_18456()) if (p.method_5667().equals(uuid)) return p;
        return null;
    }

    /** getClosestPlayer(x, y, z, maxDistance, ignoreCreative): a negative distance means no limit. */
    public class_1657 method_18459(double x, double y, double z, double maxDistance, boolean ignoreCreative) {
        class_1657 best = null;
        double bestDistance = -1.0;
        for (class_1657 p : method_18456()) {
            if (p.method_7325() || ignoreCreative && p.method_7337() || !p.method_5805()) continue;
            double d = p.method_5649(x, y, z);
            if ((maxDistance < 0.0 || d < maxDistance * maxDistance) && (bestDistance == -1.0 || d < bestDistance)) {
                bestDistance = d;
                best = p;
            }
        }
        return best;
    }

    /** getClosestPlayer(Entity, double) */
    public class_1657 method_18460(class_1297 entity, double maxDistance) {
        return method_18459(entity.method_23317(), entity.method_23318(), entity.method_23321(), maxDistance, false);
    }

    /** getEntitiesByClass(Class, Box, Predicate) */
    public <T extends class_1297> List<T> method_8390(Class<T> type, class_238 box, Predicate<? super T> predicate) {
        List<T> result = new ArrayList<>();
        for (class_1297 e : new ArrayList<>(entities)) {
            if (e.method_31481() || !type.isInstance(e)) continue;
            T t = type.cast(e);
            if (e.method_5829().method_994(box) && predicate.test(t)) result.add(t);
        }
        return result;
    }

    /** getOtherEntities(Entity except, Box, Predicate) */
    public List<class_1297> method_8333(class_1297 except, class_238 box, Predicate<? super class_1297> predicate) {
        List<class_1297> result = new ArrayList<>();
        for (class_1297 e : new ArrayList<>(entities)) {
            if (e == except || e.method_31481()) continue;
            if (e.method_5829().method_994(box) && predicate.test(e)) result.add(e);
        }
        return result;
    }

    /** getOtherEntities(Entity except, Box) */
    public List<class_1297> method_8335(class_1297 except, class_238 box) {
        return method_8333(except, box, e -> !e.method_7325());
    }

    // --- raycast --------------------------------------------------------------------------------

    /**
     * raycast: walks the cells the segment crosses and answers the first block shape (and, if asked, the
     * first fluid) it hits, or a miss at the end point.
     */
    @Override
    public class_3965 method_17742(class_3959 context) {
        class_243 start = context.method_17750();
        class_243 end = context.method_17747();
        if (start.equals(end)) {
            return class_3965.method_17778(end, class_2350.method_10150(0), class_2338.method_49638(end));
        }
        double dx = end.field_1352 - start.field_1352;
        double dy = end.field_1351 - start.field_1351;
        double dz = end.field_1350 - start.field_1350;
        int x = class_3532.method_15357(start.field_1352);
        int y = class_3532.method_15357(start.field_1351);
        int z = class_3532.method_15357(start.field_1350);
        int endX = class_3532.method_15357(end.field_1352);
        int endY = class_3532.method_15357(end.field_1351);
        int endZ = class_3532.method_15357(end.field_1350);
        int stepX = dx > 0 ? 1 : dx < 0 ? -1 : 0;
        int stepY = dy > 0 ? 1 : dy < 0 ? -1 : 0;
        int stepZ = dz > 0 ? 1 : dz < 0 ? -1 : 0;
        double tDeltaX = stepX == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dx);
        double tDeltaY = stepY == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dy);
        double tDeltaZ = stepZ == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dz);
        double tMaxX = stepX == 0 ? Double.MAX_VALUE : tDeltaX * (stepX > 0 ? (x + 1 - start.field_1352) : (start.field_1352 - x));
        double tMaxY = stepY == 0 ? Double.MAX_VALUE : tDeltaY * (stepY > 0 ? (y + 1 - start.field_1351) : (start.field_1351 - y));
        double tMaxZ = stepZ == 0 ? Double.MAX_VALUE : tDeltaZ * (stepZ > 0 ? (z + 1 - start.field_1350) : (start.field_1350 - z));
        int guard = 0;
        while (guard++ < 4096) {
            class_2338 pos = new class_2338(x, y, z);
            class_3965 hit = hitInCell(context, pos, start, end);
            if (hit != null) return hit;
            if (x == endX && y == endY && z == endZ) break;
            if (tMaxX < tMaxY && tMaxX < tMaxZ) {
                if (tMaxX > 1.0) break;
                x += stepX;
                tMaxX += tDeltaX;
            } else if (tMaxY < tMaxZ) {
                if (tMaxY > 1.0) break;
                y += stepY;
                tMaxY += tDeltaY;
            } else {
                if (tMaxZ > 1.0) break;
                z += stepZ;
                tMaxZ += tDeltaZ;
            }
        }
        class_243 d = start.method_1020(end);
        return class_3965.method_17778(end, class_2350.method_10150(Math.toDegrees(Math.atan2(-d.field_1352, d.field_1350))),
                class_2338.method_49638(end));
    }

    private class_3965 hitInCell(class_3959 context, class_2338 pos, class_243 start, class_243 end) {
        class_2680 state = method_8320(pos);
        class_265 shape = context.method_17748(state, this, pos);
        class_3965 blockHit = shape.method_1110() ? null : intersect(shape.method_1107().method_989(pos.method_10263(),
                pos.method_10264(), pos.method_10260()), start, end, pos);
        class_3965 fluidHit = null;
        if (context.method_17749(state.method_26227())) {
            fluidHit = intersect(new class_238(pos), start, end, pos);
        }
        if (blockHit == null) return fluidHit;
        if (fluidHit == null) return blockHit;
        return start.method_1025(blockHit.method_17784()) <= start.method_1025(fluidHit.method_17784()) ? blockHit : fluidHit;
    }

    private static class_3965 intersect(class_238 box, class_243 start, class_243 end, class_2338 pos) {
        double[] min = {box.field_1323, box.field_1322, box.field_1321};
        double[] max = {box.field_1320, box.field_1325, box.field_1324};
        double[] s = {start.field_1352, start.field_1351, start.field_1350};
        double[] d = {end.field_1352 - start.field_1352, end.field_1351 - start.field_1351, end.field_1350 - start.field_1350};
        double tEnter = 0.0;
        double tExit = 1.0;
        int enterAxis = -1;
        for (int axis = 0; axis < 3; axis++) {
            if (Math.abs(d[axis]) < 1.0E-12) {
                if (s[axis] < min[axis] || s[axis] > max[axis]) return null;
                continue;
            }
            double t1 = (min[axis] - s[axis]) / d[axis];
            double t2 = (max[axis] - s[axis]) / d[axis];
            if (t1 > t2) {
                double tmp = t1;
                t1 = t2;
                t2 = tmp;
            }
            if (t1 > tEnter) {
                tEnter = t1;
                enterAxis = axis;
            }
            tExit = Math.min(tExit, t2);
            if (tEnter > tExit) return null;
        }
        class_243 point = new class_243(s[0] + d[0] * tEnter, s[1] + d[1] * tEnter, s[2] + d[2] * tEnter);
        class_2350 side;
        if (enterAxis == 0) side = d[0] > 0 ? class_2350.field_11039 : class_2350.field_11034;
        else if (enterAxis == 1) side = d[1] > 0 ? class_2350.field_11033 : class_2350.field_11036;
        else if (enterAxis == 2) side = d[2] > 0 ? class_2350.field_11043 : class_2350.field_11035;
        else side = class_2350.field_11036;
        return new class_3965(point, side, pos, enterAxis < 0);
    }

    @Override
    public String toString() {
        return (isClient ? "ClientLevel" : "ServerLevel") + "[" + registryKey.method_29177() + "]";
    }

    /** Every stored (non-air) block, for saving. */
    public Map<class_2338, class_2680> storedBlocks() {
        Map<class_2338, class_2680> copy = new LinkedHashMap<>();
        for (Map.Entry<Long, class_2680> e : blocks.entrySet()) copy.put(class_2338.method_10092(e.getKey()), e.getValue());
        return copy;
    }
}
