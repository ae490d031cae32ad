package com.allerel.sapience.villager.village;

import com.allerel.sapience.config.SapienceConfig;
import com.allerel.sapience.villager.brain.SmartVillagerManager;
import com.allerel.sapience.villager.brain.VillagerBrain;
import com.allerel.sapience.villager.building.BiomeAdapter;
import com.allerel.sapience.villager.building.Blueprint;
import com.allerel.sapience.villager.diagnostics.Diagnostics;
import com.allerel.sapience.villager.gathering.GatheringSystem;
import com.allerel.sapience.villager.inventory.VillagerInventory;
import com.allerel.sapience.villager.personality.Personality;
import com.allerel.sapience.villager.religion.ReligionSystem;
import com.allerel.sapience.villager.skills.SkillSystem;
import com.allerel.sapience.villager.skills.SkillType;
import com.allerel.sapience.villager.social.HumanValueShift;
import com.allerel.sapience.villager.social.Relationship;
import com.allerel.sapience.villager.society.SocietySystem;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.class_1646;
import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2244;
import net.minecraft.class_2246;
import net.minecraft.class_2323;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2595;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3481;
import net.minecraft.class_5321;
import net.minecraft.class_9334;

/**
 * The village-level state of the civilization: which villages exist and who lives in each,
 * village roles, registered structures, households, the shared store, build coordination,
 * defence, killers, burials and the town square.
 *
 * <p>Villages form around clusters of living villagers ({@code villageClusterRadius}); every
 * structure, home and chest belongs to the village whose centre is nearest it. The durable part
 * of this state is written by {@link CivilizationState}; claims, alerts and leases are session
 * state only.
 */
public final class VillageManager {

    private static VillageManager instance;

    // ── Tuning ─────────────────────────────────────────────────────────────
    /** Residents are re-clustered and counted every second. */
    private static final int RESIDENT_REFRESH_TICKS = 20;
    /** Storage chests are checked and counted every five seconds. */
    private static final int STORAGE_REFRESH_TICKS = 100;
    /** Roles are re-evaluated once a minute; stable pending changes are tried more often. */
    private static final int ROLE_REVIEW_TICKS = 1200;
    private static final int ROLE_COMMIT_TICKS = 100;
    /** A proposed role change must hold this long before it is carried out. */
    private static final long ROLE_STABILITY_TICKS = 2400L;
    /** An earned-fit change needs this much more aptitude than the current role. */
    private static final float EARNED_FIT_MARGIN = 0.2f;
    /** A resident counts toward its village's population while seen this recently. */
    private static final long PRESENCE_TICKS = 1200L;
    /** A dead resident's village, role and burial lookups last one day. */
    private static final long DEAD_RETENTION_TICKS = 24_000L;
    /** A villager this far (in cluster radii) from its village's centre leaves it. */
    private static final double STRAY_RADII = 2.0;
    /** A defence alert holds this long after the last threat report. */
    private static final long ALERT_TICKS = 600L;
    /** Guard drills train for threats of the last three days. */
    private static final long RECENT_DEFENSE_TICKS = 72_000L;
    private static final long MUSTER_COOLDOWN_TICKS = 100L;
    private static final long FIRE_ALERT_COOLDOWN_TICKS = 200L;
    private static final int PATROL_PATHS_PER_TICK = 2;
    private static final long SITE_SCAN_LEASE_TICKS = 600L;
    /** The first thousand ticks of the day are dawn; the dawn watch lasts two minutes. */
    private static final long DAWN_WINDOW_TICKS = 1000L;
    private static final long DAWN_WATCH_TICKS = 2400L;
    private static final long NIGHT_START_DAY_TIME = 13_000L;
    /** A villager's killing is remembered for five days. */
    private static final long KILLER_MEMORY_TICKS = 120_000L;
    private static final float KILL_REPUTATION_COST = 0.35f;
    /** A mining trip that brought back this many stones and ores proves its mine. */
    private static final int PRODUCTIVE_MINE_YIELD = 12;
    private static final double MINE_MOUTH_SEPARATION = 8.0;
    /** Blocks below a structure's floor that still count as under it. */
    private static final int UNDER_DEPTH = 16;
    private static final int STORAGE_FAILURE_LIMIT = 3;
    private static final long STORAGE_FAILURE_WINDOW_TICKS = 1200L;
    private static final long STORAGE_BACKOFF_TICKS = 1200L;
    private static final int MAX_BURIALS = 256;
    /** Cemetery anchors are tried on these rings around the centre, in eight directions. */
    private static final int[] GRAVEYARD_RINGS = {18, 24, 30};
    private static final int TOWN_SQUARE_MIN_POPULATION = 3;

    /** Roles a village staffs by quota, in tie-break order. */
    private static final VillageRole[] STAFFED_ROLES = {
        VillageRole.FARMER, VillageRole.WOODCUTTER, VillageRole.BUILDER,
        VillageRole.MINER, VillageRole.WARRIOR, VillageRole.TRADER
    };
    /** Roles with a real work vacancy that a player may offer. */
    private static final Set<VillageRole> PRODUCTION_ROLES = EnumSet.of(
        VillageRole.FARMER, VillageRole.WOODCUTTER, VillageRole.MINER,
        VillageRole.BUILDER, VillageRole.WARRIOR);

    // ── Public types ───────────────────────────────────────────────────────

    /** A villager's work in its village. CITIZEN is unspecialised (children, newcomers). */
    public enum VillageRole {
        CITIZEN, FARMER, WOODCUTTER, MINER, BUILDER, WARRIOR, TRADER, LEADER
    }

    /** How the village answers a player who killed villagers: one killing is WANTED, more MURDEROUS. */
    public enum KillerThreat { NONE, WANTED, MURDEROUS }

    /** A registered structure; {@code completed} is false for a started or breached shell. */
    public record StructureRecord(Blueprint.Type type, class_2338 origin, boolean completed) {}

    /**
     * A dig that brought back {@code yield} stones and ores: the open cell where it was entered
     * and the spot where the first stone came out.
     */
    public record ProductiveMineRecord(class_2338 mouth, class_2338 firstStone, int yield) {}

    /** A fire (or lava) proven to be in or beside a village structure. */
    public record StructureFire(StructureRecord structure, class_2338 firePos) {}

    /**
     * A role change waiting to be carried out. It is carried out once it has held for
     * {@link #ROLE_STABILITY_TICKS} and the villager can safely hand over its work.
     */
    public record PendingRoleChange(VillageRole from, VillageRole target,
                                    RoleTransitionPolicy.Reason reason, long since,
                                    boolean stableEnough) {
        public String readout() {
            return RoleTransitionPolicy.pendingReadout(target, reason, stableEnough);
        }
    }

    /** Where a villager fell and, when a grave was raised, its marker. */
    public record BurialRecord(UUID villagerId, String name, class_2338 deathPos,
                               class_2338 gravePos, int day) {}

    /** The next free cemetery plot: the headstone cell and the way the grave faces. */
    public record GraveSlot(class_2338 markerPos, class_2350 facing) {}

    /** A storage chest (west half) holding a plain stack of {@code item}. */
    public record PlainItemSource(class_2338 chest, class_1792 item) {}

    /**
     * A home the world generated (a village house) that villagers sleep in: its origin and the
     * safe, reachable beds it was recognised with. It is never rebuilt, only lived in.
     */
    public record GeneratedHome(class_2338 origin, List<class_2338> beds) {
        public int capacity() { return beds == null ? 0 : beds.size(); }
    }

    /** A villager's position and age as seen by one resident refresh. */
    record Sighting(class_2338 pos, boolean adult) {}

    // ── Internal state types ───────────────────────────────────────────────

    private static final class Village {
        final int id;
        final class_2338 center;
        final long foundedTick;
        /** BiomeAdapter.Palette name, fixed once the village's vernacular is known. */
        String palette;
        /** Living residents seen within PRESENCE_TICKS; refreshed with the residents. */
        int population;
        /** Building blocks the builders of the village carry; refreshed with the residents. */
        int builderCarried;
        /** Building blocks counted in the village's storage chests at the last check. */
        int stockedBlocks;
        int threatsSurvived;
        int deaths;
        boolean alertActive;
        long alertUntil = Long.MIN_VALUE;
        long lastAlertTick = Long.MIN_VALUE;
        long lastMuster = Long.MIN_VALUE;
        long lastDawnDay = Long.MIN_VALUE;
        long groupHouseDeferredUntil = Long.MIN_VALUE;
        UUID fundingHolder;
        long fundingUntil = Long.MIN_VALUE;
        UUID scanHolder;
        long scanUntil = Long.MIN_VALUE;
        class_2338 graveAnchor;
        ProductiveMineRecord mine;
        final EnumSet<Blueprint.Type> completedTypes = EnumSet.noneOf(Blueprint.Type.class);

        Village(int id, class_2338 center, long foundedTick) {
            this.id = id;
            this.center = center;
            this.foundedTick = foundedTick;
        }
    }

    private static final class Resident {
        /** 0 means no village. */
        int villageId;
        class_2338 pos;
        long lastSeen = Long.MIN_VALUE;
        boolean adult = true;
        boolean dead;
        long diedAt;
    }

    /** Blueprint fittings of a structure, derived once from its layout. */
    private static final class Fittings {
        final Set<Long> doors = new HashSet<>();
        final Set<Long> beds = new HashSet<>();
        /** West halves of the chests (a chest whose west neighbour is a chest is an east half). */
        final List<class_2338> chests = new ArrayList<>();
    }

    private static final class StorageAccess {
        int failures;
        long lastFailure = Long.MIN_VALUE;
        long blockedUntil = Long.MIN_VALUE;
    }

    private static final class MiningSession {
        final int baseline;
        class_2338 mouth;
        class_2338 firstStone;
        int peak;
        MiningSession(int baseline) { this.baseline = baseline; }
    }

    private static final class PatrolBudget {
        long tick = Long.MIN_VALUE;
        final Set<UUID> granted = new HashSet<>();
    }

    // ── State ──────────────────────────────────────────────────────────────

    private final TreeMap<Integer, Village> villages = new TreeMap<>();
    private final Map<UUID, Resident> residents = new LinkedHashMap<>();
    private final Map<UUID, VillageRole> roles = new LinkedHashMap<>();
    private final Map<UUID, PendingRoleChange> pendingRoles = new LinkedHashMap<>();
    /** Every registered structure origin, started or finished (packed positions). */
    private final LinkedHashSet<Long> sites = new LinkedHashSet<>();
    /** Typed structures by packed origin. */
    private final LinkedHashMap<Long, StructureRecord> records = new LinkedHashMap<>();
    private final Map<Long, Fittings> fittingsCache = new HashMap<>();
    private final LinkedHashMap<Long, GeneratedHome> generatedHomes = new LinkedHashMap<>();
    private final LinkedHashMap<Long, LinkedHashSet<UUID>> households = new LinkedHashMap<>();
    private final Map<UUID, Long> householdOf = new HashMap<>();
    private final Set<Long> missingChests = new HashSet<>();
    private final Map<UUID, StorageAccess> storageAccess = new HashMap<>();
    private final Map<UUID, MiningSession> miningSessions = new HashMap<>();
    /** Mouths whose mine entrance is built (packed positions). */
    private final Set<Long> builtMineMouths = new LinkedHashSet<>();
    private final Map<UUID, List<Long>> killMarks = new LinkedHashMap<>();
    private final LinkedHashMap<UUID, BurialRecord> burials = new LinkedHashMap<>();
    private final LinkedHashSet<Long> burialSites = new LinkedHashSet<>();
    private final Map<Long, Long> fireAlerts = new HashMap<>();
    private final Map<class_5321<class_1937>, PatrolBudget> patrolBudgets = new HashMap<>();
    private int nextVillageId = 1;
    /** Game time the first village was founded; the civilization's day zero. */
    private long civFoundedTick = Long.MIN_VALUE;
    /** Game time of the last tick (or of the saved state before the first tick). */
    private long lastTick;
    private long lastProcessedTick = Long.MIN_VALUE;

    private VillageManager() {}

    public static VillageManager getInstance() {
        if (instance == null) instance = new VillageManager();
        return instance;
    }

    // =====================================================================
    // LIFECYCLE
    // =====================================================================

    /** Runs once per world tick: residents, storage, alerts, dawn relief and roles. */
    public void tick(class_3218 world) {
        if (world == null) return;
        long now = world.method_8510();
        if (now == lastProcessedTick) return;
        lastProcessedTick = now;
        lastTick = now;
        if (now % RESIDENT_REFRESH_TICKS == 0) {
            refreshResidents(world, now);
            dawnRelief(world, now);
        }
        if (now % STORAGE_REFRESH_TICKS == 0) refreshStorage(world);
        settleAlerts(now);
        if (now % ROLE_REVIEW_TICKS == 0) reviewRoles(now);
        if (now % ROLE_COMMIT_TICKS == 0) commitStableRoles(world, now);
        if (now % 6000 == 0) pruneMemory(now);
    }

    /** Drops all state; a later start begins from whatever CivilizationState loads. */
    public void clear() {
        villages.clear();
        residents.clear();
        roles.clear();
        pendingRoles.clear();
        sites.clear();
        records.clear();
        fittingsCache.clear();
        generatedHomes.clear();
        households.clear();
        householdOf.clear();
        missingChests.clear();
        storageAccess.clear();
        miningSessions.clear();
        builtMineMouths.clear();
        killMarks.clear();
        burials.clear();
        burialSites.clear();
        fireAlerts.clear();
        patrolBudgets.clear();
        nextVillageId = 1;
        civFoundedTick = Long.MIN_VALUE;
        lastTick = 0L;
        lastProcessedTick = Long.MIN_VALUE;
    }

    private void pruneMemory(long now) {
        for (Iterator<List<Long>> it = killMarks.values().iterator(); it.hasNext(); ) {
            List<Long> marks = it.next();
            marks.removeIf(t -> now >= t && now - t > KILLER_MEMORY_TICKS);
            if (marks.isEmpty()) it.remove();
        }
        fireAlerts.values().removeIf(t -> now >= t && now - t > FIRE_ALERT_COOLDOWN_TICKS);
        storageAccess.values().removeIf(a -> now >= a.blockedUntil
                && (a.lastFailure == Long.MIN_VALUE || now - a.lastFailure > STORAGE_FAILURE_WINDOW_TICKS));
    }

    // =====================================================================
    // VILLAGES AND RESIDENTS
    // =====================================================================

    private void refreshResidents(class_3218 world, long now) {
        List<VillagerBrain> brains = sortedBrains();
        Map<UUID, Sighting> seen = new LinkedHashMap<>();
        for (VillagerBrain brain : brains) {
            class_1646 v = brain.getVillager();
            if (v == null || !v.method_5805() || v.method_37908() != world) continue;
            seen.put(v.method_5667(), new Sighting(v.method_24515(), !v.method_6109()));
            trackMining(brain, v.method_5667(), v.method_24515());
        }
        assignResidents(seen, now);
        for (Village village : villages.values()) village.builderCarried = 0;
        for (VillagerBrain brain : brains) {
            class_1646 v = brain.getVillager();
            if (v == null || !seen.containsKey(v.method_5667())
                    || getRole(v.method_5667()) != VillageRole.BUILDER) continue;
            Village village = villageOf(v.method_5667());
            if (village != null) village.builderCarried += brain.getInventory().countBuildingBlocks();
        }
    }

    /**
     * Places seen villagers into villages. A resident stays in its village until it strays past
     * twice the cluster radius or settles within the radius of another village; the unplaced
     * found new villages around the lowest id among them.
     */
    void assignResidents(Map<UUID, Sighting> seen, long now) {
        double radius = clusterRadius();
        double radiusSq = radius * radius;
        List<UUID> unplaced = new ArrayList<>();
        for (Map.Entry<UUID, Sighting> e : seen.entrySet()) {
            Resident r = residents.computeIfAbsent(e.getKey(), k -> new Resident());
            r.pos = e.getValue().pos().method_10062();
            r.adult = e.getValue().adult();
            r.lastSeen = now;
            r.dead = false;
            Village own = villages.get(r.villageId);
            if (own == null || horizontalDistSq(own.center, r.pos) > radiusSq) {
                Village near = villageNear(r.pos, radius);
                if (near != null) own = near;
                else if (own != null && horizontalDistSq(own.center, r.pos) > STRAY_RADII * STRAY_RADII * radiusSq) {
                    own = null;
                }
            }
            r.villageId = own == null ? 0 : own.id;
            if (own == null) unplaced.add(e.getKey());
        }
        unplaced.sort(null);
        Set<UUID> placed = new HashSet<>();
        for (UUID seed : unplaced) {
            if (placed.contains(seed)) continue;
            class_2338 at = residents.get(seed).pos;
            List<UUID> founders = new ArrayList<>();
            for (UUID other : unplaced) {
                if (!placed.contains(other) && horizontalDistSq(residents.get(other).pos, at) <= radiusSq) {
                    founders.add(other);
                }
            }
            Village village = foundVillage(founders, now);
            for (UUID founder : founders) {
                residents.get(founder).villageId = village.id;
                placed.add(founder);
            }
        }
        recountPopulation(now);
        pruneResidentsAndVillages(now);
    }

    private Village foundVillage(List<UUID> founders, long now) {
        long x = 0, y = 0, z = 0;
        for (UUID id : founders) {
            class_2338 p = residents.get(id).pos;
            x += p.method_10263();
            y += p.method_10264();
            z += p.method_10260();
        }
        int n = founders.size();
        class_2338 center = new class_2338((int) Math.floorDiv(x, n), (int) Math.floorDiv(y, n),
                (int) Math.floorDiv(z, n));
        boolean first = civFoundedTick == Long.MIN_VALUE;
        if (first) civFoundedTick = now;
        Village village = new Village(nextVillageId++, center, now);
        villages.put(village.id, village);
        Diagnostics.get().event("VILLAGE_FOUNDED", "#" + village.id + " at " + center.method_23854()
                + " by " + n + " villager(s)");
        // The first village is chronicled when the society names it.
        if (!first) {
            Chronicle.record(Chronicle.Category.FOUNDING, "", "", 1, "A new settlement took root at "
                    + center.method_10263() + ", " + center.method_10260() + ".");
        }
        return village;
    }

    private void recountPopulation(long now) {
        for (Village v : villages.values()) v.population = 0;
        for (Resident r : residents.values()) {
            Village v = villages.get(r.villageId);
            if (v != null && !r.dead && r.lastSeen != Long.MIN_VALUE && now - r.lastSeen <= PRESENCE_TICKS) {
                v.population++;
            }
        }
    }

    private void pruneResidentsAndVillages(long now) {
        Iterator<Map.Entry<UUID, Resident>> it = residents.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Resident> e = it.next();
            Resident r = e.getValue();
            if (r.dead && now - r.diedAt > DEAD_RETENTION_TICKS) {
                roles.remove(e.getKey());
                pendingRoles.remove(e.getKey());
                it.remove();
            }
        }
        // A village nobody belongs to and nothing was built in is forgotten.
        Set<Integer> inhabited = new HashSet<>();
        for (Resident r : residents.values()) inhabited.add(r.villageId);
        villages.values().removeIf(v -> !inhabited.contains(v.id) && !hasLandmark(v));
    }

    private boolean hasLandmark(Village v) {
        for (long key : sites) if (villageAt(class_2338.method_10092(key)) == v) return true;
        for (long key : burialSites) if (villageAt(class_2338.method_10092(key)) == v) return true;
        return false;
    }

    private List<VillagerBrain> sortedBrains() {
        List<VillagerBrain> brains = new ArrayList<>();
        for (VillagerBrain b : SmartVillagerManager.getInstance().getAllBrains()) {
            if (b != null && b.getVillager() != null) brains.add(b);
        }
        brains.sort(Comparator.comparing(b -> b.getVillager().method_5667()));
        return brains;
    }

    private static double clusterRadius() {
        return Math.max(16.0, SapienceConfig.get().villageClusterRadius);
    }

    private static double horizontalDistSq(class_2338 a, class_2338 b) {
        double dx = a.method_10263() - b.method_10263();
        double dz = a.method_10260() - b.method_10260();
        return dx * dx + dz * dz;
    }

    private Village villageOf(UUID id) {
        if (id == null) return null;
        Resident r = residents.get(id);
        return r == null ? null : villages.get(r.villageId);
    }

    /** The village whose centre is horizontally nearest {@code pos}, within {@code reach}. */
    private Village villageNear(class_2338 pos, double reach) {
        if (pos == null) return null;
        Village best = null;
        double bestSq = reach * reach;
        for (Village v : villages.values()) {
            double d = horizontalDistSq(v.center, pos);
            if (d <= bestSq && (best == null || d < bestSq)) {
                best = v;
                bestSq = d;
            }
        }
        return best;
    }

    private Village villageAt(class_2338 pos) {
        return villageNear(pos, clusterRadius());
    }

    /** Whether {@code pos} belongs to the village of {@code id}; a villager without one is unbounded. */
    private boolean inScope(UUID id, class_2338 pos) {
        Village v = villageOf(id);
        return v == null || villageAt(pos) == v;
    }

    /** The first-founded village that has people, else the first-founded one. */
    private Village primaryVillage() {
        for (Village v : villages.values()) if (v.population > 0) return v;
        return villages.isEmpty() ? null : villages.firstEntry().getValue();
    }

    public boolean hasVillage(UUID id) {
        return villageOf(id) != null;
    }

    public boolean sameVillage(UUID a, UUID b) {
        Village va = villageOf(a);
        return va != null && va == villageOf(b);
    }

    public class_2338 getVillageCenter(UUID id) {
        Village v = villageOf(id);
        return v == null ? null : v.center;
    }

    /** Centre of the first-founded village that has people. */
    public class_2338 getVillageCenter() {
        Village v = primaryVillage();
        return v == null ? null : v.center;
    }

    public String getVillageLabel(UUID id) {
        Village v = villageOf(id);
        return v == null ? "no village" : label(v);
    }

    private String label(Village v) {
        return v == primaryVillage() ? SocietySystem.getInstance().getVillageName() : "Settlement " + v.id;
    }

    public int getVillageCount() {
        return villages.size();
    }

    /** One line per village: name, centre, people, age, housing, structures and alarm. */
    public List<String> describeVillages() {
        List<String> out = new ArrayList<>();
        for (Village v : villages.values()) {
            int structures = 0;
            for (StructureRecord r : records.values()) if (villageAt(r.origin()) == v) structures++;
            long days = Math.max(0L, Math.floorDiv(lastTick - v.foundedTick, 24_000L));
            out.add("§e" + label(v) + " §7centre §f" + v.center.method_23854()
                    + " §7pop §f" + v.population + " §7age §f" + days + "d"
                    + " §7beds §f" + homeCapacity(v) + " §7structures §f" + structures
                    + " §7deaths §f" + v.deaths
                    + (isAlerted(v) ? " §c⚔ under attack" : ""));
        }
        return out;
    }

    /** Living residents of one villager's village; a villager without a village counts itself. */
    public int getLocalPopulation(UUID id) {
        Village v = villageOf(id);
        if (v != null) return v.population;
        return id == null ? 0 : 1;
    }

    public int getPopulation() {
        int n = 0;
        for (Village v : villages.values()) n += v.population;
        return n;
    }

    /** Whole days since the first village was founded. */
    public int getDayAge() {
        if (civFoundedTick == Long.MIN_VALUE) return 0;
        return (int) Math.max(0L, Math.floorDiv(lastTick - civFoundedTick, 24_000L));
    }

    public int getThreatsSurvived() {
        int n = 0;
        for (Village v : villages.values()) n += v.threatsSurvived;
        return n;
    }

    /** A village is established once something stands finished in it: a built or a generated home. */
    public boolean isEstablishedVillage(UUID id) {
        Village v = villageOf(id);
        return v != null && isEstablished(v);
    }

    private boolean isEstablished(Village v) {
        for (StructureRecord r : records.values()) if (r.completed() && villageAt(r.origin()) == v) return true;
        for (GeneratedHome g : generatedHomes.values()) if (villageAt(g.origin()) == v) return true;
        return false;
    }

    /** Marks a villager dead; its village, role and household stay readable until pruned. */
    public void noteVillagerDeath(UUID id) {
        Resident r = id == null ? null : residents.get(id);
        pendingRoles.remove(id);
        miningSessions.remove(id);
        storageAccess.remove(id);
        if (r == null || r.dead) return;
        r.dead = true;
        r.diedAt = lastTick;
        Village v = villages.get(r.villageId);
        if (v != null) v.deaths++;
        recountPopulation(lastTick);
    }

    // =====================================================================
    // ROLES
    // =====================================================================

    public VillageRole getRole(UUID id) {
        VillageRole role = id == null ? null : roles.get(id);
        return role == null ? VillageRole.CITIZEN : role;
    }

    public void assignRole(UUID id, VillageRole role) {
        if (id == null) return;
        roles.put(id, role == null ? VillageRole.CITIZEN : role);
        pendingRoles.remove(id);
    }

    /** The role this villager's village most needs, weighed by the villager's aptitude for it. */
    public VillageRole determineOptimalRole(VillagerBrain brain) {
        if (brain == null || brain.getVillager() == null) return VillageRole.CITIZEN;
        class_1646 villager = brain.getVillager();
        RoleCensus census = census(villager.method_5667(), villager.method_24515());
        EnumMap<VillageRole, Float> aptitude = new EnumMap<>(VillageRole.class);
        for (VillageRole role : STAFFED_ROLES) aptitude.put(role, roleAptitude(brain, role));
        return chooseRole(aptitude, census.counts(), census.adults() + 1, SapienceConfig.get().enableMilitary);
    }

    /**
     * Vacant roles come first, the emptier the sooner; among them, and among filled roles when
     * nothing is vacant, the best aptitude wins. Ties keep {@link #STAFFED_ROLES} order.
     */
    static VillageRole chooseRole(Map<VillageRole, Float> aptitude, Map<VillageRole, Integer> counts,
                                  int adults, boolean military) {
        VillageRole best = VillageRole.CITIZEN;
        float bestScore = -Float.MAX_VALUE;
        for (VillageRole role : STAFFED_ROLES) {
            int want = desiredCount(role, adults, military);
            if (want <= 0) continue;
            int have = counts.getOrDefault(role, 0);
            float apt = aptitude.getOrDefault(role, 0f);
            float score = (Float.isFinite(apt) ? apt : 0f)
                    + (have < want ? 1f + (want - have) / (float) want : 0f);
            if (score > bestScore) {
                best = role;
                bestScore = score;
            }
        }
        return best;
    }

    /** How many villagers of a role a village of {@code adults} adults staffs. */
    static int desiredCount(VillageRole role, int adults, boolean military) {
        if (adults <= 0 || role == null) return 0;
        return switch (role) {
            case FARMER -> Math.max(1, Math.round(adults * 0.25f));
            case WOODCUTTER, BUILDER -> Math.max(1, Math.round(adults * 0.2f));
            case MINER -> adults >= 3 ? Math.max(1, Math.round(adults * 0.15f)) : 0;
            case WARRIOR -> military && adults >= 3 ? Math.max(1, Math.round(adults * 0.15f)) : 0;
            case TRADER -> adults >= 8 ? 1 : 0;
            case LEADER, CITIZEN -> 0;
        };
    }

    /** Fit for a role in 0..1: three parts temperament, two parts skill toward mastery. */
    public static float roleAptitude(VillagerBrain brain, VillageRole role) {
        if (brain == null || role == null) return 0f;
        SkillSystem skills = brain.getSkillSystem();
        Personality p = brain.getPersonality();
        if (skills == null || p == null) return 0f;
        float skill;
        float fit;
        switch (role) {
            case FARMER -> { skill = skills.getLevel(SkillType.FARMING); fit = p.getWorkEthic(); }
            case WOODCUTTER -> { skill = skills.getLevel(SkillType.WOODCUTTING); fit = p.getWorkEthic(); }
            case MINER -> {
                skill = skills.getLevel(SkillType.MINING);
                fit = (p.getWorkEthic() + p.getBravery()) * 0.5f;
            }
            case BUILDER -> {
                skill = skills.getLevel(SkillType.BUILDING);
                fit = (p.getCreativity() + p.getConscientiousness()) * 0.5f;
            }
            case WARRIOR -> {
                skill = Math.max(skills.getLevel(SkillType.COMBAT), skills.getLevel(SkillType.ARCHERY));
                fit = p.getBravery();
            }
            case TRADER -> { skill = skills.getLevel(SkillType.TRADING); fit = p.getSociability(); }
            case LEADER -> { skill = skills.getLevel(SkillType.SOCIAL); fit = p.getLeadership(); }
            default -> { return 0f; }
        }
        float aptitude = 0.6f * fit + 0.4f * Math.min(1f, skill / SkillSystem.MASTERY);
        return Float.isFinite(aptitude) ? Math.max(0f, Math.min(1f, aptitude)) : 0f;
    }

    /** Whether the villager's village has fewer of this production role than it staffs. */
    public boolean hasOpenProductionRole(UUID id, VillageRole role) {
        if (id == null || !PRODUCTION_ROLES.contains(role)) return false;
        return census(id, residentPos(id)).vacant(role);
    }

    public PendingRoleChange getPendingRoleChange(UUID id, long now) {
        PendingRoleChange p = id == null ? null : pendingRoles.get(id);
        if (p == null) return null;
        return new PendingRoleChange(p.from(), p.target(), p.reason(), p.since(),
                now >= p.since() && now - p.since() >= ROLE_STABILITY_TICKS);
    }

    /** Roles held and adults counted among a villager's neighbours, the villager left out. */
    private record RoleCensus(EnumMap<VillageRole, Integer> counts, int adults) {
        /** Fewer of the role than a village of these adults plus the villager staffs. */
        boolean vacant(VillageRole role) {
            return counts.getOrDefault(role, 0) < desiredCount(role, adults + 1, SapienceConfig.get().enableMilitary);
        }
    }

    /**
     * The present, living residents of the villager's village; before it has one (its first
     * ticks), the living villagers within the cluster radius of {@code pos}.
     */
    private RoleCensus census(UUID id, class_2338 pos) {
        EnumMap<VillageRole, Integer> counts = new EnumMap<>(VillageRole.class);
        int adults = 0;
        Village v = villageOf(id);
        if (v != null) {
            for (Map.Entry<UUID, Resident> e : residents.entrySet()) {
                if (e.getKey().equals(id) || !present(e.getValue(), v)) continue;
                counts.merge(getRole(e.getKey()), 1, Integer::sum);
                if (e.getValue().adult) adults++;
            }
        } else if (pos != null) {
            double reach = clusterRadius();
            for (VillagerBrain brain : SmartVillagerManager.getInstance().getAllBrains()) {
                class_1646 other = brain == null ? null : brain.getVillager();
                if (other == null || !other.method_5805() || other.method_5667().equals(id)
                        || horizontalDistSq(other.method_24515(), pos) > reach * reach) continue;
                counts.merge(getRole(other.method_5667()), 1, Integer::sum);
                if (!other.method_6109()) adults++;
            }
        }
        return new RoleCensus(counts, adults);
    }

    private boolean present(Resident r, Village v) {
        return r.villageId == v.id && !r.dead && r.lastSeen != Long.MIN_VALUE
                && lastTick - r.lastSeen <= PRESENCE_TICKS;
    }

    private record RoleProposal(VillageRole target, RoleTransitionPolicy.Reason reason) {}

    /** Re-evaluates every adult's role and keeps a pending change while its reason holds. */
    private void reviewRoles(long now) {
        UUID ruler = SapienceConfig.get().enablePolitics ? SocietySystem.getInstance().getRulerId() : null;
        for (VillagerBrain brain : sortedBrains()) {
            class_1646 v = brain.getVillager();
            UUID id = v.method_5667();
            if (!v.method_5805() || v.method_6109()) {
                pendingRoles.remove(id);
                continue;
            }
            VillageRole current = getRole(id);
            RoleProposal proposal = proposeRole(brain, id, current, ruler, now);
            if (proposal == null || proposal.target() == current) {
                pendingRoles.remove(id);
                continue;
            }
            PendingRoleChange prior = pendingRoles.get(id);
            long since = prior != null && prior.target() == proposal.target() && prior.from() == current
                    ? prior.since() : now;
            pendingRoles.put(id, new PendingRoleChange(current, proposal.target(), proposal.reason(), since, false));
        }
    }

    private RoleProposal proposeRole(VillagerBrain brain, UUID id, VillageRole current, UUID ruler, long now) {
        // Civic duty: the ruler leads, and a leader who no longer rules goes back to work.
        if (id.equals(ruler)) return new RoleProposal(VillageRole.LEADER, RoleTransitionPolicy.Reason.CIVIC_DUTY);
        VillageRole optimal = determineOptimalRole(brain);
        if (current == VillageRole.LEADER) return new RoleProposal(optimal, RoleTransitionPolicy.Reason.VILLAGE_NEED);
        // A trusted player's offer of a vacant role.
        for (VillageRole role : PRODUCTION_ROLES) {
            if (role != current && brain.careerOfferAdjustment(role, now) > 0f) {
                return new RoleProposal(role, RoleTransitionPolicy.Reason.PLAYER_OPPORTUNITY);
            }
        }
        if (optimal == current || optimal == VillageRole.CITIZEN) return null;
        RoleCensus census = census(id, brain.getVillager().method_24515());
        if (!census.vacant(optimal)) return null;
        boolean surplus = current == VillageRole.CITIZEN || census.counts().getOrDefault(current, 0) + 1
                > desiredCount(current, census.adults() + 1, SapienceConfig.get().enableMilitary);
        if (surplus) return new RoleProposal(optimal, RoleTransitionPolicy.Reason.VILLAGE_NEED);
        if (roleAptitude(brain, optimal) - roleAptitude(brain, current) >= EARNED_FIT_MARGIN) {
            return new RoleProposal(optimal, RoleTransitionPolicy.Reason.EARNED_FIT);
        }
        return null;
    }

    /** Carries out pending changes that have held long enough, once the villager can hand over. */
    private void commitStableRoles(class_3218 world, long now) {
        if (pendingRoles.isEmpty()) return;
        for (VillagerBrain brain : sortedBrains()) {
            class_1646 v = brain.getVillager();
            PendingRoleChange p = pendingRoles.get(v.method_5667());
            if (p == null || now < p.since() || now - p.since() < ROLE_STABILITY_TICKS
                    || v.method_37908() != world || !brain.isSafeForRoleTransition()) continue;
            assignRole(v.method_5667(), p.target());
            HumanValueShift.status(world, v, p.from(), p.target(), p.reason());
            brain.consumeCareerOffer(p.target());
            Diagnostics.get().event("ROLE_CHANGE", v, p.from() + " -> " + p.target() + " (" + p.reason() + ")");
        }
    }

    // =====================================================================
    // STRUCTURES
    // =====================================================================

    /** Reserves a build site as it starts; its type is registered when it is finished or left. */
    public void registerStructure(class_2338 location) {
        if (location != null) sites.add(location.method_10063());
    }

    public void registerStructure(Blueprint.Type type, class_2338 origin, boolean completed) {
        if (type == null || origin == null) return;
        long key = origin.method_10063();
        StructureRecord prior = records.put(key, new StructureRecord(type, origin.method_10062(), completed));
        sites.add(key);
        if (prior == null || prior.type() != type) fittingsCache.remove(key);
    }

    /** Credits a finished build; a village's first of a type goes into the chronicle. */
    public void recordCompletedType(UUID builder, Blueprint.Type type) {
        Village v = villageOf(builder);
        if (v == null || type == null || !v.completedTypes.add(type)) return;
        VillagerBrain brain = SmartVillagerManager.getInstance().getBrain(builder);
        String name = brain != null && brain.getVillagerName() != null ? brain.getVillagerName() : "A villager";
        Chronicle.record(Chronicle.Category.DEED, builder, null, 1,
                name + " finished the village's first " + type.getDisplayName().toLowerCase(java.util.Locale.ROOT) + ".");
    }

    public List<Long> getStructuresRaw() {
        return new ArrayList<>(sites);
    }

    public List<String> getRepairableEncoded() {
        List<String> out = new ArrayList<>();
        for (StructureRecord r : records.values()) out.add(encodeRecord(r));
        return out;
    }

    /** Structures whose origin lies within the squared radius; completed ones may be breached. */
    public List<StructureRecord> getRepairableNear(class_2338 pos, double radiusSq) {
        List<StructureRecord> out = new ArrayList<>();
        if (pos == null) return out;
        for (StructureRecord r : records.values()) if (r.origin().method_10262(pos) <= radiusSq) out.add(r);
        return out;
    }

    public boolean hasIncompleteStructureNear(class_2338 pos, double radiusSq) {
        if (pos == null) return false;
        for (StructureRecord r : records.values()) {
            if (!r.completed() && r.origin().method_10262(pos) <= radiusSq) return true;
        }
        return false;
    }

    public boolean hasStructureOfType(UUID id, Blueprint.Type type) {
        for (StructureRecord r : records.values()) {
            if (r.completed() && r.type() == type && inScope(id, r.origin())) return true;
        }
        return false;
    }

    /** No registered structure origin (started or finished) within {@code spacing} blocks. */
    public boolean isAreaClearOfStructures(class_2338 pos, int spacing) {
        if (pos == null) return false;
        for (long key : sites) if (class_2338.method_10092(key).method_19771(pos, spacing)) return false;
        return true;
    }

    /** In a structure's footprint (grown by {@code margin}) or down to 16 blocks beneath it. */
    public boolean isInOrUnderStructure(class_2338 pos, int margin) {
        if (pos == null) return false;
        for (StructureRecord r : records.values()) if (withinBounds(r, pos, margin, UNDER_DEPTH)) return true;
        return false;
    }

    /** Inside the structure's walls, floor to ceiling. */
    public boolean isInsideStructure(StructureRecord structure, class_2338 pos) {
        return structure != null && pos != null && insideNominal(structure, pos);
    }

    /** In a registered building other than a farm. */
    public boolean isInBuildingStructure(class_2338 pos, int margin) {
        if (pos == null) return false;
        for (StructureRecord r : records.values()) {
            if (!r.type().isFarm() && withinBounds(r, pos, margin, 0)) return true;
        }
        return false;
    }

    public boolean isInFarmStructure(class_2338 pos, int margin) {
        if (pos == null) return false;
        for (StructureRecord r : records.values()) {
            if (r.type().isFarm() && withinBounds(r, pos, margin, 0)) return true;
        }
        return false;
    }

    /** The middle of the nearest finished farm within the cluster radius, one block above its soil. */
    public class_2338 nearestFarmStructure(class_2338 pos) {
        double reach = clusterRadius();
        StructureRecord farm = nearest(pos, reach * reach, r -> r.completed() && r.type().isFarm());
        return farm == null ? null
                : farm.origin().method_10069(farm.type().sizeX / 2, 1, farm.type().sizeZ / 2);
    }

    public StructureRecord nearestCompletedFarm(UUID id, class_2338 pos) {
        return nearest(pos, Double.MAX_VALUE,
                r -> r.completed() && r.type().isFarm() && inScope(id, r.origin()));
    }

    /** Whether a footprint (plus {@code margin}) would cover the village's store. */
    public boolean footprintConflictsWithStorage(UUID id, class_2338 pos, Blueprint.Bounds bounds, int margin) {
        if (pos == null || bounds == null) return false;
        int minX = pos.method_10263() + bounds.minX() - margin, maxX = pos.method_10263() + bounds.maxX() + margin;
        int minZ = pos.method_10260() + bounds.minZ() - margin, maxZ = pos.method_10260() + bounds.maxZ() + margin;
        for (StructureRecord r : records.values()) {
            if (r.type() != Blueprint.Type.STORAGE_HUT || !inScope(id, r.origin())) continue;
            Blueprint.Bounds hut = Blueprint.getPlacementBounds(r.type());
            int hx = r.origin().method_10263(), hz = r.origin().method_10260();
            if (hx + hut.minX() <= maxX && hx + hut.maxX() >= minX
                    && hz + hut.minZ() <= maxZ && hz + hut.maxZ() >= minZ) return true;
        }
        return false;
    }

    /** The village's building style: the palette of the biome at its centre, fixed once known. */
    public BiomeAdapter.Palette architectureProfile(UUID id, class_1937 world, class_2338 pos) {
        Village v = villageOf(id);
        if (v == null) return world == null || pos == null ? BiomeAdapter.Palette.OAK : BiomeAdapter.paletteFor(world, pos);
        if (v.palette != null) {
            try {
                return BiomeAdapter.Palette.valueOf(v.palette);
            } catch (IllegalArgumentException ignored) {
                v.palette = null;
            }
        }
        if (world == null) return BiomeAdapter.Palette.OAK;
        BiomeAdapter.Palette palette = BiomeAdapter.paletteFor(world, v.center);
        v.palette = palette.name();
        return palette;
    }

    /** The village's proven mine that has no entrance yet. */
    public ProductiveMineRecord productiveMineFor(UUID id) {
        Village v = villageOf(id);
        return v == null ? null : v.mine;
    }

    public void markMineEntranceBuilt(class_2338 mouth) {
        if (mouth == null) return;
        builtMineMouths.add(mouth.method_10063());
        for (Village v : villages.values()) {
            if (v.mine != null && v.mine.mouth().method_19771(mouth, MINE_MOUTH_SEPARATION)) v.mine = null;
        }
    }

    /**
     * Follows mining trips: one that brings back enough proves its mine. The mouth is where the
     * miner began to dig down (else where the first stone came out).
     */
    private void trackMining(VillagerBrain brain, UUID id, class_2338 pos) {
        GatheringSystem gathering = brain.getGatheringSystem();
        VillagerInventory inventory = brain.getInventory();
        if (gathering == null || inventory == null) return;
        int held = inventory.countStone() + inventory.countMiningDrops();
        MiningSession session = miningSessions.get(id);
        if (gathering.getCurrentTask() == GatheringSystem.Task.MINING) {
            if (session == null) miningSessions.put(id, session = new MiningSession(held));
            if (session.mouth == null && gathering.isDiggingDown()) session.mouth = pos.method_10062();
            if (session.firstStone == null && held > session.baseline) session.firstStone = pos.method_10062();
            session.peak = Math.max(session.peak, held - session.baseline);
        } else if (session != null) {
            miningSessions.remove(id);
            if (session.firstStone != null && session.peak >= PRODUCTIVE_MINE_YIELD) {
                noteProductiveMine(id, new ProductiveMineRecord(
                        session.mouth != null ? session.mouth : session.firstStone, session.firstStone, session.peak));
            }
        }
    }

    private void noteProductiveMine(UUID miner, ProductiveMineRecord mine) {
        Village v = villageOf(miner);
        if (v == null) return;
        class_2338 mouth = mine.mouth();
        for (long key : builtMineMouths) {
            if (class_2338.method_10092(key).method_19771(mouth, MINE_MOUTH_SEPARATION)) return;
        }
        for (StructureRecord r : records.values()) {
            if (r.type() == Blueprint.Type.MINE_ENTRANCE
                    && r.origin().method_10069(2, 0, 2).method_19771(mouth, MINE_MOUTH_SEPARATION)) return;
        }
        if (v.mine != null && v.mine.yield() >= mine.yield()) return;
        v.mine = mine;
        Diagnostics.get().event("PRODUCTIVE_MINE", label(v) + " mine at " + mouth.method_23854()
                + " yield=" + mine.yield());
    }

    private StructureRecord nearest(class_2338 pos, double maxDistSq, Predicate<StructureRecord> filter) {
        if (pos == null) return null;
        StructureRecord best = null;
        double bestSq = maxDistSq;
        for (StructureRecord r : records.values()) {
            if (!filter.test(r)) continue;
            double d = r.origin().method_10262(pos);
            if (d <= bestSq && (best == null || d < bestSq)) {
                best = r;
                bestSq = d;
            }
        }
        return best;
    }

    /** Within the true placement bounds (eaves, stoop) grown by {@code margin}, or below by {@code depth}. */
    private static boolean withinBounds(StructureRecord r, class_2338 pos, int margin, int depth) {
        Blueprint.Bounds b = Blueprint.getPlacementBounds(r.type());
        int m = Math.max(0, margin);
        int dx = pos.method_10263() - r.origin().method_10263();
        int dy = pos.method_10264() - r.origin().method_10264();
        int dz = pos.method_10260() - r.origin().method_10260();
        return dx >= b.minX() - m && dx <= b.maxX() + m && dz >= b.minZ() - m && dz <= b.maxZ() + m
                && dy >= b.minY() - m - depth && dy <= b.maxY() + m;
    }

    /** Within the nominal walls, floor to ceiling (a dugout's two rooms lie below its origin). */
    private static boolean insideNominal(StructureRecord r, class_2338 pos) {
        Blueprint.Type t = r.type();
        int dx = pos.method_10263() - r.origin().method_10263();
        int dy = pos.method_10264() - r.origin().method_10264();
        int dz = pos.method_10260() - r.origin().method_10260();
        boolean vertical = t == Blueprint.Type.DUGOUT ? dy >= -2 && dy <= -1 : dy >= 0 && dy < t.sizeY;
        return vertical && dx >= 0 && dx < t.sizeX && dz >= 0 && dz < t.sizeZ;
    }

    private Fittings fittings(StructureRecord r) {
        return fittingsCache.computeIfAbsent(r.origin().method_10063(), key -> {
            Fittings f = new Fittings();
            List<class_2338> chestCells = new ArrayList<>();
            Set<Long> chestKeys = new HashSet<>();
            try {
                for (Blueprint.BlockPlacement p : new Blueprint(r.type(), r.origin()).getPlacements()) {
                    class_2680 s = p.state();
                    if (s.method_26204() instanceof class_2323) f.doors.add(p.pos().method_10063());
                    else if (s.method_26204() instanceof class_2244) f.beds.add(p.pos().method_10063());
                    else if (s.method_27852(class_2246.field_10034)) {
                        chestCells.add(p.pos().method_10062());
                        chestKeys.add(p.pos().method_10063());
                    }
                }
            } catch (RuntimeException e) {
                Diagnostics.get().exception("VillageManager.fittings " + r.type(), e);
            }
            for (class_2338 c : chestCells) {
                if (!chestKeys.contains(c.method_10067().method_10063())) f.chests.add(c);
            }
            return f;
        });
    }

    private static String encodeRecord(StructureRecord r) {
        return r.type().name() + ":" + r.origin().method_10063() + ":" + (r.completed() ? 1 : 0);
    }

    // =====================================================================
    // HOMES AND HOUSEHOLDS
    // =====================================================================

    /** Completed home capacity of a village: its finished homes and the generated homes in it. */
    private int homeCapacity(Village v) {
        int capacity = 0;
        for (StructureRecord r : records.values()) {
            if (r.completed() && r.type().isHome() && villageAt(r.origin()) == v) capacity += r.type().homeCapacity();
        }
        for (GeneratedHome g : generatedHomes.values()) if (villageAt(g.origin()) == v) capacity += g.capacity();
        return capacity;
    }

    /** Residents of the villager's village that completed homes cannot yet house. */
    public int homesNeeded(UUID id) {
        Village v = villageOf(id);
        return v == null ? 0 : Math.max(0, v.population - homeCapacity(v));
    }

    public int spareHomeCapacity(UUID id) {
        Village v = villageOf(id);
        return v == null ? 0 : Math.max(0, homeCapacity(v) - v.population);
    }

    /** Share of the village without a home, 0..1. */
    public float homeDemand01(UUID id) {
        Village v = villageOf(id);
        if (v == null || v.population <= 0) return 0f;
        return Math.min(1f, homesNeeded(id) / (float) v.population);
    }

    public class_2338 householdOf(UUID id) {
        Long key = id == null ? null : householdOf.get(id);
        return key == null ? null : class_2338.method_10092(key);
    }

    /** Joins a completed (or generated) home that has room, leaving any former household. */
    public boolean claimHousehold(UUID id, class_2338 origin) {
        if (id == null || origin == null) return false;
        long key = origin.method_10063();
        Set<UUID> members = households.get(key);
        if (members != null && members.contains(id)) return true;
        if ((members == null ? 0 : members.size()) >= householdCapacity(key)) return false;
        releaseHousehold(id);
        households.computeIfAbsent(key, k -> new LinkedHashSet<>()).add(id);
        householdOf.put(id, key);
        return true;
    }

    public void releaseHousehold(UUID id) {
        Long key = id == null ? null : householdOf.remove(id);
        if (key == null) return;
        Set<UUID> members = households.get(key);
        if (members != null) {
            members.remove(id);
            if (members.isEmpty()) households.remove(key);
        }
    }

    /** A member always has space; anyone else needs a free bed. */
    public boolean householdHasSpaceFor(UUID id, class_2338 origin) {
        if (origin == null) return false;
        long key = origin.method_10063();
        Set<UUID> members = households.get(key);
        if (members != null && id != null && members.contains(id)) return true;
        return (members == null ? 0 : members.size()) < householdCapacity(key);
    }

    /** A bed outside any home is free to all; a home's bed needs room in that household. */
    public boolean bedHasHouseholdSpaceFor(UUID id, class_2338 bed) {
        class_2338 home = completedHomeForBed(id, bed);
        return home == null || householdHasSpaceFor(id, home);
    }

    public boolean bedBelongsToCompletedHousehold(UUID id, class_2338 householdOrigin, class_2338 bed) {
        return householdOrigin != null && householdOrigin.equals(completedHomeForBed(id, bed));
    }

    private int householdCapacity(long key) {
        StructureRecord r = records.get(key);
        if (r != null && r.completed() && r.type().isHome()) return r.type().homeCapacity();
        GeneratedHome g = generatedHomes.get(key);
        return g == null ? 0 : g.capacity();
    }

    /** Records a recognised village house; returns its origin, the household to claim. */
    public class_2338 registerGeneratedHome(GeneratedHome home) {
        if (home == null || home.origin() == null || home.capacity() <= 0) return null;
        List<class_2338> beds = new ArrayList<>();
        for (class_2338 bed : home.beds()) if (bed != null) beds.add(bed.method_10062());
        if (beds.isEmpty()) return null;
        class_2338 origin = home.origin().method_10062();
        generatedHomes.put(origin.method_10063(), new GeneratedHome(origin, List.copyOf(beds)));
        sites.add(origin.method_10063());
        return origin;
    }

    public Blueprint.Type completedHomeType(UUID id, class_2338 origin) {
        if (origin == null) return null;
        StructureRecord r = records.get(origin.method_10063());
        return r != null && r.completed() && r.type().isHome() ? r.type() : null;
    }

    /** The completed home whose layout has a bed half at {@code bed}, or the generated home owning it. */
    public class_2338 completedHomeForBed(UUID id, class_2338 bed) {
        if (bed == null) return null;
        long key = bed.method_10063();
        for (StructureRecord r : records.values()) {
            if (r.completed() && r.type().isHome() && withinBounds(r, bed, 0, 0) && fittings(r).beds.contains(key)) {
                return r.origin();
            }
        }
        for (GeneratedHome g : generatedHomes.values()) {
            for (class_2338 b : g.beds()) {
                if (b.equals(bed) || (b.method_10264() == bed.method_10264() && b.method_10262(bed) == 1.0)) {
                    return g.origin();
                }
            }
        }
        return null;
    }

    /** The completed home whose layout has a door at {@code door} (either half; layouts hold the lower). */
    public class_2338 completedHomeForDoor(UUID id, class_2338 door) {
        if (door == null) return null;
        long lower = door.method_10063(), below = door.method_10074().method_10063();
        for (StructureRecord r : records.values()) {
            if (!r.completed() || !r.type().isHome() || !withinBounds(r, door, 1, 0)) continue;
            Set<Long> doors = fittings(r).doors;
            if (doors.contains(lower) || doors.contains(below)) return r.origin();
        }
        return null;
    }

    public StructureRecord completedHomeContaining(class_2338 pos) {
        if (pos == null) return null;
        for (StructureRecord r : records.values()) {
            if (r.completed() && r.type().isHome() && insideNominal(r, pos)) return r;
        }
        return null;
    }

    public boolean isInCompletedHome(class_2338 pos) {
        return completedHomeContaining(pos) != null;
    }

    public class_2338 nearestCompletedHome(UUID id, class_2338 pos, double maxDistSq) {
        return nearestCompletedHomeExcluding(id, pos, maxDistSq, Set.of());
    }

    public class_2338 nearestCompletedHomeExcluding(UUID id, class_2338 pos, double maxDistSq,
                                                    Set<class_2338> excluded) {
        StructureRecord home = nearest(pos, maxDistSq, r -> r.completed() && r.type().isHome()
                && (excluded == null || !excluded.contains(r.origin())) && inScope(id, r.origin()));
        return home == null ? null : home.origin();
    }

    /**
     * The home the homeless of a village shelter in at night: one with room for this villager
     * first, then the roomiest, then the one nearest the centre.
     */
    public class_2338 communityNightRefuge(UUID id) {
        Village v = villageOf(id);
        if (v == null) return null;
        StructureRecord best = null;
        for (StructureRecord r : records.values()) {
            if (!r.completed() || !r.type().isHome() || villageAt(r.origin()) != v) continue;
            if (best == null || refugeBefore(id, v, r, best)) best = r;
        }
        return best == null ? null : best.origin();
    }

    private boolean refugeBefore(UUID id, Village v, StructureRecord a, StructureRecord b) {
        boolean roomA = householdHasSpaceFor(id, a.origin()), roomB = householdHasSpaceFor(id, b.origin());
        if (roomA != roomB) return roomA;
        if (a.type().homeCapacity() != b.type().homeCapacity()) return a.type().homeCapacity() > b.type().homeCapacity();
        double da = a.origin().method_10262(v.center), db = b.origin().method_10262(v.center);
        if (da != db) return da < db;
        return a.origin().method_10063() < b.origin().method_10063();
    }

    // =====================================================================
    // STORAGE
    // =====================================================================

    /** The village's storage chests (west halves), nearest the centre first; none while backed off. */
    public List<class_2338> getStorageChests(UUID id) {
        if (storageBlocked(id)) return new ArrayList<>();
        Village v = villageOf(id);
        List<class_2338> out = villageChests(v, id);
        class_2338 ref = v != null ? v.center : residentPos(id);
        if (ref != null) {
            out.sort(Comparator.comparingDouble((class_2338 c) -> c.method_10262(ref))
                    .thenComparingLong(class_2338::method_10063));
        }
        return out;
    }

    public class_2338 getStorageChest(UUID id) {
        List<class_2338> chests = getStorageChests(id);
        return chests.isEmpty() ? null : chests.get(0);
    }

    /** Full when no slot of either half is empty; a missing chest counts as full. */
    public boolean isDoubleChestFull(class_3218 world, class_2338 chest) {
        List<class_2595> halves = chestHalves(world, chest);
        if (halves.isEmpty()) return true;
        for (class_2595 half : halves) {
            for (int i = 0; i < half.method_5439(); i++) if (half.method_5438(i).method_7960()) return false;
        }
        return true;
    }

    public class_2338 firstChestWithFood(class_3218 world, UUID id) {
        return firstChestWith(world, id, VillageManager::isFood);
    }

    public class_2338 firstChestWithBuildingBlocks(class_3218 world, UUID id) {
        return firstChestWith(world, id, VillageManager::isBuildingBlock);
    }

    /** The first chest (in store order) holding a plain stack of any listed item, items in list order. */
    public PlainItemSource firstChestWithAnyPlainItem(class_3218 world, UUID id, List<class_1792> items) {
        if (items == null || items.isEmpty()) return null;
        for (class_2338 chest : getStorageChests(id)) {
            List<class_2595> halves = chestHalves(world, chest);
            for (class_1792 item : items) {
                if (item != null && countIn(halves, plain(item)) > 0) return new PlainItemSource(chest, item);
            }
        }
        return null;
    }

    /** Building blocks held in the village's storage chests. */
    public int buildingBlocksInChest(class_3218 world, UUID id) {
        Village v = villageOf(id);
        int blocks = countAcross(world, villageChests(v, id), VillageManager::isBuildingBlock);
        if (v != null) v.stockedBlocks = blocks;
        return blocks;
    }

    public int depositBuildingBlocks(class_3218 world, class_2338 chest, VillagerInventory inventory, int max) {
        if (max <= 0 || inventory == null || chestHalves(world, chest).isEmpty()) return 0;
        int moved = deposit(world, chest, inventory, inventory.takeBuildingBlocks(max));
        recountStock(world, chest);
        return moved;
    }

    public int depositMiningSurplus(class_3218 world, class_2338 chest, VillagerInventory inventory, int max) {
        if (max <= 0 || inventory == null || chestHalves(world, chest).isEmpty()) return 0;
        return deposit(world, chest, inventory, inventory.takeMiningDrops(max));
    }

    public int depositFood(class_3218 world, class_2338 chest, VillagerInventory inventory, int max) {
        if (max <= 0 || inventory == null || chestHalves(world, chest).isEmpty()) return 0;
        return deposit(world, chest, inventory, inventory.takeFood(max));
    }

    public int withdrawFood(class_3218 world, class_2338 chest, VillagerInventory inventory, int max) {
        return withdraw(chestHalves(world, chest), inventory, VillageManager::isFood, max);
    }

    public int withdrawBuildingBlocks(class_3218 world, class_2338 chest, VillagerInventory inventory, int max) {
        int drawn = withdraw(chestHalves(world, chest), inventory, VillageManager::isBuildingBlock, max);
        if (drawn > 0) recountStock(world, chest);
        return drawn;
    }

    public int withdrawPlainItem(class_3218 world, class_2338 chest, VillagerInventory inventory,
                                 class_1792 item, int max) {
        if (item == null) return 0;
        return withdraw(chestHalves(world, chest), inventory, plain(item), max);
    }

    /** A successful store trip clears the villager's failure streak. */
    public void noteStorageAccess(UUID id, long now) {
        if (id != null) storageAccess.remove(id);
    }

    /**
     * A failed store trip. Three within a minute make the store unreachable for this villager
     * for a minute, so it stops walking at a chest it cannot reach.
     */
    public void noteStorageAccessFailure(UUID id, long now) {
        if (id == null) return;
        StorageAccess a = storageAccess.computeIfAbsent(id, k -> new StorageAccess());
        if (a.lastFailure == Long.MIN_VALUE || now < a.lastFailure
                || now - a.lastFailure > STORAGE_FAILURE_WINDOW_TICKS) a.failures = 0;
        a.failures++;
        a.lastFailure = now;
        if (a.failures >= STORAGE_FAILURE_LIMIT) {
            a.failures = 0;
            a.blockedUntil = now + STORAGE_BACKOFF_TICKS;
            Diagnostics.get().event("STORAGE_UNREACHABLE", id + " backs off the village store until " + a.blockedUntil);
        }
    }

    private boolean storageBlocked(UUID id) {
        StorageAccess a = id == null ? null : storageAccess.get(id);
        return a != null && lastTick < a.blockedUntil;
    }

    private class_2338 residentPos(UUID id) {
        Resident r = id == null ? null : residents.get(id);
        return r == null ? null : r.pos;
    }

    /** All storage chests of a village, whatever any villager's backoff. */
    private List<class_2338> villageChests(Village v, UUID id) {
        List<class_2338> out = new ArrayList<>();
        for (StructureRecord r : records.values()) {
            if (!r.completed() || r.type() != Blueprint.Type.STORAGE_HUT) continue;
            if (v != null ? villageAt(r.origin()) != v : !inScope(id, r.origin())) continue;
            for (class_2338 chest : fittings(r).chests) if (!missingChests.contains(chest.method_10063())) out.add(chest);
        }
        return out;
    }

    /** Notes chests that are gone and counts the building blocks each village holds. */
    private void refreshStorage(class_3218 world) {
        for (StructureRecord r : records.values()) {
            if (!r.completed() || r.type() != Blueprint.Type.STORAGE_HUT) continue;
            for (class_2338 chest : fittings(r).chests) {
                if (!loaded(world, chest)) continue;
                if (world.method_8321(chest) instanceof class_2595) missingChests.remove(chest.method_10063());
                else missingChests.add(chest.method_10063());
            }
        }
        for (Village v : villages.values()) {
            v.stockedBlocks = countAcross(world, villageChests(v, null), VillageManager::isBuildingBlock);
        }
    }

    private void recountStock(class_3218 world, class_2338 chest) {
        Village v = villageAt(chest);
        if (v != null) v.stockedBlocks = countAcross(world, villageChests(v, null), VillageManager::isBuildingBlock);
    }

    private class_2338 firstChestWith(class_3218 world, UUID id, Predicate<class_1799> match) {
        for (class_2338 chest : getStorageChests(id)) {
            if (countIn(chestHalves(world, chest), match) > 0) return chest;
        }
        return null;
    }

    private static boolean loaded(class_3218 world, class_2338 pos) {
        return world != null && pos != null && world.method_8393(pos.method_10263() >> 4, pos.method_10260() >> 4);
    }

    /** The chest at {@code chest} and the one east of it, those that are loaded chests. */
    private static List<class_2595> chestHalves(class_3218 world, class_2338 chest) {
        List<class_2595> halves = new ArrayList<>(2);
        if (chest == null) return halves;
        for (class_2338 cell : new class_2338[]{chest, chest.method_10078()}) {
            if (loaded(world, cell) && world.method_8321(cell) instanceof class_2595 half) halves.add(half);
        }
        return halves;
    }

    private static int countAcross(class_3218 world, List<class_2338> chests, Predicate<class_1799> match) {
        int n = 0;
        for (class_2338 chest : chests) n += countIn(chestHalves(world, chest), match);
        return n;
    }

    private static int countIn(List<class_2595> halves, Predicate<class_1799> match) {
        int n = 0;
        for (class_2595 half : halves) {
            for (int i = 0; i < half.method_5439(); i++) {
                class_1799 s = half.method_5438(i);
                if (!s.method_7960() && match.test(s)) n += s.method_7947();
            }
        }
        return n;
    }

    /** Moves the taken stacks into the chest; whatever does not fit goes back to the villager. */
    private static int deposit(class_3218 world, class_2338 chest, VillagerInventory inventory, List<class_1799> taken) {
        List<class_2595> halves = chestHalves(world, chest);
        int moved = 0;
        for (class_1799 stack : taken) {
            int before = stack.method_7947();
            for (class_2595 half : halves) {
                insert(half, stack);
                if (stack.method_7960()) break;
            }
            moved += before - stack.method_7947();
            if (!stack.method_7960()) inventory.addOrDrop(stack);
        }
        for (class_2595 half : halves) half.method_5431();
        return moved;
    }

    /** Tops up matching stacks first, then fills empty slots. */
    private static void insert(class_2595 chest, class_1799 stack) {
        for (int pass = 0; pass < 2 && !stack.method_7960(); pass++) {
            for (int i = 0; i < chest.method_5439() && !stack.method_7960(); i++) {
                class_1799 slot = chest.method_5438(i);
                if (pass == 0 && !slot.method_7960() && class_1799.method_31577(slot, stack)
                        && slot.method_7947() < slot.method_7914()) {
                    int n = Math.min(stack.method_7947(), slot.method_7914() - slot.method_7947());
                    slot.method_7933(n);
                    stack.method_7934(n);
                } else if (pass == 1 && slot.method_7960()) {
                    chest.method_5447(i, stack.method_7971(Math.min(stack.method_7947(), stack.method_7914())));
                }
            }
        }
    }

    /** Draws up to {@code max} matching items, never more than the villager can carry. */
    private static int withdraw(List<class_2595> halves, VillagerInventory inventory, Predicate<class_1799> match, int max) {
        if (inventory == null || max <= 0) return 0;
        int drawn = 0;
        for (class_2595 half : halves) {
            for (int i = 0; i < half.method_5439() && drawn < max; i++) {
                class_1799 slot = half.method_5438(i);
                if (slot.method_7960() || !match.test(slot)) continue;
                int n = Math.min(Math.min(slot.method_7947(), max - drawn), inventory.availableCapacityFor(slot));
                if (n <= 0) continue;
                class_1799 part = slot.method_7971(n);
                if (slot.method_7960()) half.method_5447(i, class_1799.field_8037);
                inventory.addItem(part);
                drawn += n - part.method_7947();
                if (!part.method_7960()) {
                    // The capacity check promised room; put back whatever still did not fit.
                    class_1799 back = half.method_5438(i);
                    if (back.method_7960()) half.method_5447(i, part);
                    else back.method_7933(part.method_7947());
                }
            }
            half.method_5431();
        }
        return drawn;
    }

    private static boolean isFood(class_1799 s) {
        return s.method_57826(class_9334.field_50075);
    }

    private static boolean isBuildingBlock(class_1799 s) {
        return s.method_7909() instanceof class_1747 item && VillagerInventory.isBuildingBlock(item.method_7711());
    }

    private static Predicate<class_1799> plain(class_1792 item) {
        class_1799 fresh = new class_1799(item);
        return s -> class_1799.method_31577(s, fresh);
    }

    // =====================================================================
    // BUILD COORDINATION
    // =====================================================================

    /**
     * Takes (or renews) the village's build-funding lease: one builder at a time draws on the
     * shared store. A villager without a village has no shared store to contend for.
     */
    public boolean claimBuildFunding(UUID id, long now, long duration) {
        if (id == null) return false;
        Village v = villageOf(id);
        if (v == null) return true;
        if (v.fundingHolder != null && !v.fundingHolder.equals(id) && now < v.fundingUntil && holderAlive(v.fundingHolder)) {
            return false;
        }
        v.fundingHolder = id;
        v.fundingUntil = now + Math.max(1L, duration);
        return true;
    }

    public void releaseBuildFunding(UUID id) {
        if (id == null) return;
        for (Village v : villages.values()) {
            if (id.equals(v.fundingHolder)) {
                v.fundingHolder = null;
                v.fundingUntil = Long.MIN_VALUE;
            }
        }
    }

    /** One villager of a village surveys for build sites at a time; the lease lasts 30 s per claim. */
    public boolean claimBuildSiteScan(class_3218 world, UUID id, long now) {
        if (id == null) return false;
        Village v = villageOf(id);
        if (v == null) return true;
        if (v.scanHolder != null && !v.scanHolder.equals(id) && now < v.scanUntil && holderAlive(v.scanHolder)) {
            return false;
        }
        v.scanHolder = id;
        v.scanUntil = now + SITE_SCAN_LEASE_TICKS;
        return true;
    }

    public boolean ownsBuildSiteScan(class_3218 world, UUID id, long now) {
        if (id == null) return false;
        Village v = villageOf(id);
        return v == null || (id.equals(v.scanHolder) && now < v.scanUntil);
    }

    public void releaseBuildSiteScan(UUID id) {
        if (id == null) return;
        for (Village v : villages.values()) {
            if (id.equals(v.scanHolder)) {
                v.scanHolder = null;
                v.scanUntil = Long.MIN_VALUE;
            }
        }
    }

    private boolean holderAlive(UUID holder) {
        Resident r = residents.get(holder);
        return r == null || !r.dead;
    }

    public void deferGroupHouse(UUID id, long now, long duration) {
        Village v = villageOf(id);
        if (v != null) v.groupHouseDeferredUntil = Math.max(v.groupHouseDeferredUntil, now + Math.max(0L, duration));
    }

    public boolean isGroupHouseDeferred(UUID id, long now) {
        Village v = villageOf(id);
        return v != null && now < v.groupHouseDeferredUntil;
    }

    /**
     * Building blocks the village still lacks for the next home it needs: that home's bill less
     * what its store and its builders hold.
     */
    public int getMaterialDemand(UUID id) {
        Village v = villageOf(id);
        int need = homesNeeded(id);
        if (v == null || need <= 0) return 0;
        Blueprint.Type next = need >= Blueprint.Type.GROUP_HOUSE.homeCapacity() && !isGroupHouseDeferred(id, lastTick)
                ? Blueprint.Type.GROUP_HOUSE : Blueprint.Type.FAMILY_COTTAGE;
        return Math.max(0, Blueprint.getConsumableBlockCount(next) - v.stockedBlocks - v.builderCarried);
    }

    /** Nothing left to build: every resident housed, a farm, a store, and no proven mine waiting. */
    public boolean isBuiltOut(UUID id) {
        if (villageOf(id) == null || homesNeeded(id) > 0 || productiveMineFor(id) != null) return false;
        boolean farm = false;
        for (Blueprint.Type type : Blueprint.Type.farmTypes()) farm |= hasStructureOfType(id, type);
        return farm && hasStructureOfType(id, Blueprint.Type.STORAGE_HUT);
    }

    // =====================================================================
    // DEFENCE
    // =====================================================================

    /** A threat near a village puts it on alert for the next 30 s. */
    public void raiseDefenseAlert(class_2338 threatPos) {
        Village v = villageNear(threatPos, clusterRadius() + 16.0);
        if (v == null) return;
        boolean fresh = !isAlerted(v);
        v.alertActive = true;
        v.alertUntil = lastTick + ALERT_TICKS;
        v.lastAlertTick = lastTick;
        if (fresh) Diagnostics.get().event("VILLAGE_ALERT", label(v) + " threat at " + threatPos.method_23854());
    }

    /** An alert that lapses is a threat survived. */
    private void settleAlerts(long now) {
        for (Village v : villages.values()) {
            if (!v.alertActive || now < v.alertUntil) continue;
            v.alertActive = false;
            v.threatsSurvived++;
            Diagnostics.get().event("VILLAGE_ALERT_END", label(v) + " threats survived=" + v.threatsSurvived);
            if (Chronicle.countToday(Chronicle.Category.BATTLE) == 0) {
                Chronicle.record(Chronicle.Category.BATTLE, "", "", 1,
                        "The people of " + label(v) + " stood together and the danger passed.");
            }
        }
    }

    private boolean isAlerted(Village v) {
        return v.alertActive && lastTick < v.alertUntil;
    }

    public boolean isUnderAttack(UUID id) {
        Village v = villageOf(id);
        return v != null && isAlerted(v);
    }

    public boolean isUnderAttack() {
        for (Village v : villages.values()) if (isAlerted(v)) return true;
        return false;
    }

    public boolean hadRecentDefenseNeed(UUID id, long now) {
        Village v = villageOf(id);
        return v != null && v.lastAlertTick != Long.MIN_VALUE && now >= v.lastAlertTick
                && now - v.lastAlertTick <= RECENT_DEFENSE_TICKS;
    }

    /** One muster call per village every five seconds. */
    public boolean claimDefenseMusterBroadcast(UUID id, long now) {
        Village v = villageOf(id);
        if (v == null) return id != null;
        if (v.lastMuster != Long.MIN_VALUE && now >= v.lastMuster && now - v.lastMuster < MUSTER_COOLDOWN_TICKS) {
            return false;
        }
        v.lastMuster = now;
        return true;
    }

    /** A per-world budget of patrol paths each tick; a villager granted this tick stays granted. */
    public boolean claimPatrolPath(class_3218 world, UUID id, long now) {
        if (world == null || id == null) return false;
        PatrolBudget budget = patrolBudgets.computeIfAbsent(world.method_27983(), k -> new PatrolBudget());
        if (budget.tick != now) {
            budget.tick = now;
            budget.granted.clear();
        }
        if (budget.granted.contains(id)) return true;
        if (budget.granted.size() >= PATROL_PATHS_PER_TICK) return false;
        budget.granted.add(id);
        return true;
    }

    /** The nearest log in a structure of the village, within {@code radius}, for a guard to strike. */
    public class_2338 findGuardDrillTarget(UUID id, class_3218 world, class_2338 from, double radius) {
        if (world == null || from == null || radius <= 0) return null;
        class_2338 best = null;
        double bestSq = radius * radius;
        for (StructureRecord r : records.values()) {
            if (!inScope(id, r.origin())) continue;
            Blueprint.Bounds b = Blueprint.getPlacementBounds(r.type());
            double reach = radius + Math.max(b.widthX(), b.widthZ());
            if (horizontalDistSq(r.origin(), from) > reach * reach) continue;
            for (int x = b.minX(); x <= b.maxX(); x++) {
                for (int y = b.minY(); y <= b.maxY(); y++) {
                    for (int z = b.minZ(); z <= b.maxZ(); z++) {
                        class_2338 cell = r.origin().method_10069(x, y, z);
                        double d = cell.method_10262(from);
                        if (d > bestSq || (best != null && d == bestSq && cell.method_10063() >= best.method_10063())) continue;
                        if (!loaded(world, cell) || !world.method_8320(cell).method_26164(class_3481.field_15475)) continue;
                        best = cell;
                        bestSq = d;
                    }
                }
            }
        }
        return best;
    }

    /** Village property: structure blocks, its store, its graves and generated homes' beds. */
    public boolean isProtectedVillageBlock(UUID id, class_2338 pos) {
        if (pos == null) return false;
        for (StructureRecord r : records.values()) {
            if (inScope(id, r.origin()) && withinBounds(r, pos, 0, 0)) return true;
        }
        for (class_2338 chest : villageChests(villageOf(id), id)) {
            if (chest.equals(pos) || chest.method_10078().equals(pos)) return true;
        }
        if (burialSites.contains(pos.method_10063()) && inScope(id, pos)) return true;
        for (GeneratedHome g : generatedHomes.values()) {
            if (inScope(id, g.origin()) && g.beds().contains(pos)) return true;
        }
        return false;
    }

    /** A fire (or lava) that really burns in or right beside a structure of the village. */
    public StructureFire structureFireAt(UUID id, class_3218 world, class_2338 firePos) {
        if (world == null || firePos == null) return null;
        class_2680 state = world.method_8320(firePos);
        if (!state.method_27852(class_2246.field_10036) && !state.method_27852(class_2246.field_10164)) return null;
        for (StructureRecord r : records.values()) {
            if (inScope(id, r.origin()) && withinBounds(r, firePos, 1, 0)) {
                return new StructureFire(r, firePos.method_10062());
            }
        }
        return null;
    }

    /** One fire alarm per structure every ten seconds. */
    public boolean claimStructureFireAlert(class_3218 world, StructureFire fire, long now) {
        if (fire == null || fire.structure() == null || fire.structure().origin() == null) return false;
        long key = fire.structure().origin().method_10063();
        Long last = fireAlerts.get(key);
        if (last != null && now >= last && now - last < FIRE_ALERT_COOLDOWN_TICKS) return false;
        fireAlerts.put(key, now);
        return true;
    }

    /**
     * At dawn, after a night with no alarm, one villager of each village says so; the village's
     * warriors take the posts around the centre for the morning watch.
     */
    private void dawnRelief(class_3218 world, long now) {
        long time = world.method_8532();
        long dayTime = Math.floorMod(time, 24_000L);
        if (dayTime >= DAWN_WINDOW_TICKS) return;
        long day = Math.floorDiv(time, 24_000L);
        long nightStart = now - dayTime - (24_000L - NIGHT_START_DAY_TIME);
        List<VillagerBrain> brains = null;
        for (Village v : villages.values()) {
            if (v.lastDawnDay == day) continue;
            v.lastDawnDay = day;
            if (v.foundedTick > nightStart || v.population <= 0) continue;
            if (brains == null) brains = sortedBrains();
            boolean cleanNight = v.lastAlertTick == Long.MIN_VALUE || v.lastAlertTick < nightStart;
            boolean acknowledged = !cleanNight;
            int post = 0;
            for (VillagerBrain brain : brains) {
                class_1646 villager = brain.getVillager();
                if (!villager.method_5805() || villager.method_37908() != world || villageOf(villager.method_5667()) != v) continue;
                if (!acknowledged) acknowledged = brain.acknowledgeCleanNight();
                if (getRole(villager.method_5667()) == VillageRole.WARRIOR
                        && brain.beginDawnGuardHandoff(v.center, now + 20L * post, now + DAWN_WATCH_TICKS)) post++;
            }
        }
    }

    // =====================================================================
    // KILLERS AND REPUTATION
    // =====================================================================

    /** A player killed a villager at {@code now}. */
    public void markKiller(UUID killer, long now) {
        if (killer == null) return;
        killMarks.computeIfAbsent(killer, k -> new ArrayList<>()).add(now);
        Diagnostics.get().event("KILLER_MARKED", killer + " threat=" + killerThreat(killer, now));
    }

    /** Killings remembered for five days: one makes a player WANTED, more make it MURDEROUS. */
    public KillerThreat killerThreat(UUID killer, long now) {
        int n = activeKills(killer, now);
        return n <= 0 ? KillerThreat.NONE : n == 1 ? KillerThreat.WANTED : KillerThreat.MURDEROUS;
    }

    public boolean isKnownKiller(UUID killer, long now) {
        return killerThreat(killer, now) != KillerThreat.NONE;
    }

    public void debugUnmarkKiller(UUID killer) {
        if (killer != null) killMarks.remove(killer);
    }

    private int activeKills(UUID killer, long now) {
        List<Long> marks = killer == null ? null : killMarks.get(killer);
        if (marks == null) return 0;
        int n = 0;
        for (long t : marks) if (now < t || now - t <= KILLER_MEMORY_TICKS) n++;
        return n;
    }

    /**
     * A player's standing, -1..1: how the villagers who know the player feel about them on
     * average, less a share for each villager they killed of late.
     */
    public float getReputation(UUID playerId) {
        if (playerId == null) return 0f;
        float sum = 0f;
        int known = 0;
        for (VillagerBrain brain : SmartVillagerManager.getInstance().getAllBrains()) {
            Relationship rel = brain == null || brain.getSocialNetwork() == null ? null
                    : brain.getSocialNetwork().get(playerId);
            if (rel == null) continue;
            sum += rel.getOverallDisposition();
            known++;
        }
        float rep = (known == 0 ? 0f : sum / known) - KILL_REPUTATION_COST * activeKills(playerId, lastTick);
        return Float.isFinite(rep) ? Math.max(-1f, Math.min(1f, rep)) : 0f;
    }

    public static String reputationTier(float reputation) {
        if (!Float.isFinite(reputation)) return "§7Neutral";
        if (reputation >= 0.6f) return "§2Honored";
        if (reputation >= 0.25f) return "§aTrusted";
        if (reputation > -0.1f) return "§7Neutral";
        if (reputation > -0.3f) return "§6Distrusted";
        if (reputation > -0.6f) return "§cHostile";
        return "§4Outcast";
    }

    // =====================================================================
    // BURIALS AND THE GRAVEYARD
    // =====================================================================

    public void recordBurial(UUID id, String name, class_2338 deathPos, class_2338 gravePos) {
        if (id == null) return;
        burials.remove(id);
        burials.put(id, new BurialRecord(id, name == null || name.isBlank() ? "A villager" : name,
                deathPos == null ? null : deathPos.method_10062(), gravePos == null ? null : gravePos.method_10062(),
                getDayAge()));
        while (burials.size() > MAX_BURIALS) burials.remove(burials.keySet().iterator().next());
        if (gravePos != null) burialSites.add(gravePos.method_10063());
    }

    public BurialRecord getBurial(UUID id) {
        return id == null ? null : burials.get(id);
    }

    /** A grave the village knows of (and protects) without a recorded burial. */
    public void addBurialSite(class_2338 grave) {
        if (grave != null) burialSites.add(grave.method_10063());
    }

    /**
     * The village's next free cemetery plot. The cemetery is laid out once per village on a ring
     * around the centre, where its first reserved plots are all legal, trying the side of the
     * first death first; later plots are the first legal ones in plan order.
     */
    public GraveSlot graveyardSlot(class_3218 world, class_2338 deathPos, class_2338 center) {
        if (world == null || center == null) return null;
        Village v = villageAt(center);
        class_2338 anchor = v == null ? null : v.graveAnchor;
        if (anchor == null) {
            anchor = chooseGraveAnchor(world, deathPos == null ? center : deathPos, center);
            if (anchor == null) return null;
            if (v != null) v.graveAnchor = anchor;
        }
        class_2350 facing = Graves.facingToward(center, anchor);
        for (int i = 0; i < Graves.MAX_CEMETERY_PLOTS; i++) {
            class_2338 head = Graves.plannedHeadAtSurface(world, anchor, center, i);
            if (head != null && loaded(world, head) && Graves.isLegalPlot(world, head, facing)) {
                return new GraveSlot(head, facing);
            }
        }
        return null;
    }

    private static class_2338 chooseGraveAnchor(class_3218 world, class_2338 deathPos, class_2338 center) {
        List<class_2338> candidates = new ArrayList<>();
        int[][] directions = {{1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}, {0, -1}, {1, -1}};
        for (int ring : GRAVEYARD_RINGS) {
            List<class_2338> onRing = new ArrayList<>();
            for (int[] d : directions) {
                class_2338 c = center.method_10069(d[0] * ring, 0, d[1] * ring);
                if (loaded(world, c)) onRing.add(c);
            }
            onRing.sort(Comparator.comparingDouble((class_2338 c) -> horizontalDistSq(c, deathPos))
                    .thenComparingLong(class_2338::method_10063));
            candidates.addAll(onRing);
        }
        class_2338 fallback = null;
        int fallbackPlots = 0;
        for (class_2338 candidate : candidates) {
            int plots = Graves.legalPrefixCount(world, candidate, center, Graves.INITIAL_RESERVED_PLOTS);
            if (plots >= Graves.INITIAL_RESERVED_PLOTS) return candidate;
            if (plots > fallbackPlots) {
                fallback = candidate;
                fallbackPlots = plots;
            }
        }
        return fallback;
    }

    // =====================================================================
    // FESTIVALS AND THE TOWN SQUARE
    // =====================================================================

    /** The harvest supper is the village festival. */
    public boolean isFestivalActive() {
        return ReligionSystem.getInstance().getActiveRitual() == ReligionSystem.Ritual.HARVEST_FESTIVAL;
    }

    /** Whether the festival under way is held by this villager's community. */
    public boolean isFestivalActive(UUID id) {
        return id != null && isFestivalActive() && ReligionSystem.getInstance().isRitualFor(id);
    }

    /**
     * In an established village of three or more, a third of the villagers meet on the town
     * square in their social hours, a different third each day.
     */
    public boolean isTownSquareParticipant(UUID id) {
        Village v = villageOf(id);
        if (v == null || v.population < TOWN_SQUARE_MIN_POPULATION || !isEstablished(v)) return false;
        return Math.floorMod(id.hashCode() + getDayAge(), 3) == 0;
    }

    // =====================================================================
    // PERSISTENCE (written and read by CivilizationState)
    // =====================================================================

    JsonObject toJson() {
        JsonObject root = new JsonObject();
        root.addProperty("civFoundedTick", civFoundedTick);
        root.addProperty("lastTick", lastTick);
        root.addProperty("nextVillageId", nextVillageId);
        JsonArray villageList = new JsonArray();
        for (Village v : villages.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("id", v.id);
            o.addProperty("center", v.center.method_10063());
            o.addProperty("founded", v.foundedTick);
            if (v.palette != null) o.addProperty("palette", v.palette);
            o.addProperty("threatsSurvived", v.threatsSurvived);
            o.addProperty("deaths", v.deaths);
            o.addProperty("lastAlert", v.lastAlertTick);
            o.addProperty("groupHouseDeferredUntil", v.groupHouseDeferredUntil);
            if (v.graveAnchor != null) o.addProperty("graveAnchor", v.graveAnchor.method_10063());
            if (v.mine != null) {
                o.addProperty("mineMouth", v.mine.mouth().method_10063());
                o.addProperty("mineFirstStone", v.mine.firstStone().method_10063());
                o.addProperty("mineYield", v.mine.yield());
            }
            JsonArray types = new JsonArray();
            for (Blueprint.Type t : v.completedTypes) types.add(t.name());
            o.add("completedTypes", types);
            villageList.add(o);
        }
        root.add("villages", villageList);
        JsonArray residentList = new JsonArray();
        for (Map.Entry<UUID, Resident> e : residents.entrySet()) {
            Resident r = e.getValue();
            JsonObject o = new JsonObject();
            o.addProperty("id", e.getKey().toString());
            o.addProperty("village", r.villageId);
            if (r.pos != null) o.addProperty("pos", r.pos.method_10063());
            o.addProperty("lastSeen", r.lastSeen);
            o.addProperty("adult", r.adult);
            if (r.dead) o.addProperty("diedAt", r.diedAt);
            residentList.add(o);
        }
        root.add("residents", residentList);
        JsonObject roleMap = new JsonObject();
        for (Map.Entry<UUID, VillageRole> e : roles.entrySet()) roleMap.addProperty(e.getKey().toString(), e.getValue().name());
        root.add("roles", roleMap);
        root.add("sites", longs(sites));
        JsonArray structureList = new JsonArray();
        for (StructureRecord r : records.values()) structureList.add(encodeRecord(r));
        root.add("structures", structureList);
        JsonArray homes = new JsonArray();
        for (GeneratedHome g : generatedHomes.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("origin", g.origin().method_10063());
            List<Long> beds = new ArrayList<>();
            for (class_2338 b : g.beds()) beds.add(b.method_10063());
            o.add("beds", longs(beds));
            homes.add(o);
        }
        root.add("generatedHomes", homes);
        JsonArray householdList = new JsonArray();
        for (Map.Entry<Long, LinkedHashSet<UUID>> e : households.entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("origin", e.getKey());
            JsonArray members = new JsonArray();
            for (UUID id : e.getValue()) members.add(id.toString());
            o.add("members", members);
            householdList.add(o);
        }
        root.add("households", householdList);
        JsonArray burialList = new JsonArray();
        for (BurialRecord b : burials.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("id", b.villagerId().toString());
            o.addProperty("name", b.name());
            if (b.deathPos() != null) o.addProperty("death", b.deathPos().method_10063());
            if (b.gravePos() != null) o.addProperty("grave", b.gravePos().method_10063());
            o.addProperty("day", b.day());
            burialList.add(o);
        }
        root.add("burials", burialList);
        root.add("burialSites", longs(burialSites));
        JsonObject killers = new JsonObject();
        for (Map.Entry<UUID, List<Long>> e : killMarks.entrySet()) killers.add(e.getKey().toString(), longs(e.getValue()));
        root.add("killers", killers);
        root.add("builtMineMouths", longs(builtMineMouths));
        return root;
    }

    /** Replaces the state with a saved one. Throws on a structurally damaged save. */
    void loadJson(JsonObject root) {
        clear();
        civFoundedTick = root.get("civFoundedTick").getAsLong();
        lastTick = root.get("lastTick").getAsLong();
        for (JsonElement el : root.getAsJsonArray("villages")) {
            JsonObject o = el.getAsJsonObject();
            Village v = new Village(o.get("id").getAsInt(), class_2338.method_10092(o.get("center").getAsLong()),
                    o.get("founded").getAsLong());
            v.palette = o.has("palette") ? o.get("palette").getAsString() : null;
            v.threatsSurvived = o.get("threatsSurvived").getAsInt();
            v.deaths = o.get("deaths").getAsInt();
            v.lastAlertTick = o.get("lastAlert").getAsLong();
            v.groupHouseDeferredUntil = o.get("groupHouseDeferredUntil").getAsLong();
            if (o.has("graveAnchor")) v.graveAnchor = class_2338.method_10092(o.get("graveAnchor").getAsLong());
            if (o.has("mineMouth")) {
                v.mine = new ProductiveMineRecord(class_2338.method_10092(o.get("mineMouth").getAsLong()),
                        class_2338.method_10092(o.get("mineFirstStone").getAsLong()), o.get("mineYield").getAsInt());
            }
            for (JsonElement t : o.getAsJsonArray("completedTypes")) {
                Blueprint.Type type = enumOrNull(Blueprint.Type.class, t.getAsString());
                if (type != null) v.completedTypes.add(type);
            }
            if (v.id > 0) villages.put(v.id, v);
        }
        nextVillageId = Math.max(root.get("nextVillageId").getAsInt(),
                villages.isEmpty() ? 1 : villages.lastKey() + 1);
        for (JsonElement el : root.getAsJsonArray("residents")) {
            JsonObject o = el.getAsJsonObject();
            Resident r = new Resident();
            r.villageId = o.get("village").getAsInt();
            r.pos = o.has("pos") ? class_2338.method_10092(o.get("pos").getAsLong()) : null;
            r.lastSeen = o.get("lastSeen").getAsLong();
            r.adult = o.get("adult").getAsBoolean();
            if (o.has("diedAt")) {
                r.dead = true;
                r.diedAt = o.get("diedAt").getAsLong();
            }
            residents.put(UUID.fromString(o.get("id").getAsString()), r);
        }
        for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("roles").entrySet()) {
            VillageRole role = enumOrNull(VillageRole.class, e.getValue().getAsString());
            if (role != null) roles.put(UUID.fromString(e.getKey()), role);
        }
        for (JsonElement el : root.getAsJsonArray("sites")) sites.add(el.getAsLong());
        for (JsonElement el : root.getAsJsonArray("structures")) {
            String[] parts = el.getAsString().split(":");
            Blueprint.Type type = enumOrNull(Blueprint.Type.class, parts[0]);
            if (type == null) continue;
            class_2338 origin = class_2338.method_10092(Long.parseLong(parts[1]));
            records.put(origin.method_10063(), new StructureRecord(type, origin, "1".equals(parts[2])));
            sites.add(origin.method_10063());
        }
        for (JsonElement el : root.getAsJsonArray("generatedHomes")) {
            JsonObject o = el.getAsJsonObject();
            List<class_2338> beds = new ArrayList<>();
            for (JsonElement b : o.getAsJsonArray("beds")) beds.add(class_2338.method_10092(b.getAsLong()));
            registerGeneratedHome(new GeneratedHome(class_2338.method_10092(o.get("origin").getAsLong()), beds));
        }
        for (JsonElement el : root.getAsJsonArray("households")) {
            JsonObject o = el.getAsJsonObject();
            long key = o.get("origin").getAsLong();
            LinkedHashSet<UUID> members = new LinkedHashSet<>();
            for (JsonElement m : o.getAsJsonArray("members")) {
                UUID id = UUID.fromString(m.getAsString());
                if (!householdOf.containsKey(id)) {
                    members.add(id);
                    householdOf.put(id, key);
                }
            }
            if (!members.isEmpty()) households.put(key, members);
        }
        for (JsonElement el : root.getAsJsonArray("burials")) {
            JsonObject o = el.getAsJsonObject();
            UUID id = UUID.fromString(o.get("id").getAsString());
            burials.put(id, new BurialRecord(id, o.get("name").getAsString(),
                    o.has("death") ? class_2338.method_10092(o.get("death").getAsLong()) : null,
                    o.has("grave") ? class_2338.method_10092(o.get("grave").getAsLong()) : null,
                    o.get("day").getAsInt()));
        }
        for (JsonElement el : root.getAsJsonArray("burialSites")) burialSites.add(el.getAsLong());
        for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("killers").entrySet()) {
            List<Long> marks = new ArrayList<>();
            for (JsonElement t : e.getValue().getAsJsonArray()) marks.add(t.getAsLong());
            if (!marks.isEmpty()) killMarks.put(UUID.fromString(e.getKey()), marks);
        }
        for (JsonElement el : root.getAsJsonArray("builtMineMouths")) builtMineMouths.add(el.getAsLong());
        recountPopulation(lastTick);
    }

    private static JsonArray longs(Iterable<Long> values) {
        JsonArray out = new JsonArray();
        for (Long v : values) out.add(v);
        return out;
    }

    private static <E extends Enum<E>> E enumOrNull(Class<E> type, String name) {
        try {
            return Enum.valueOf(type, name);
        } catch (IllegalArgumentException | NullPointerException e) {
            return null;
        }
    }
}
