package com.allerel.sapience.villager.military;

import com.allerel.sapience.villager.combat.CombatSystem;
import com.allerel.sapience.villager.inventory.VillagerInventory;
import com.allerel.sapience.villager.skills.SkillSystem;
import com.allerel.sapience.villager.skills.SkillType;
import com.allerel.sapience.villager.spatial.RouteSafety;
import com.allerel.sapience.villager.spatial.SpatialQuery;
import com.allerel.sapience.villager.village.VillageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_11;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1542;
import net.minecraft.class_1588;
import net.minecraft.class_1646;
import net.minecraft.class_1743;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1829;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2398;
import net.minecraft.class_2487;
import net.minecraft.class_2680;
import net.minecraft.class_2902;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

/**
 * Military system for villager defense. Supports ranks, patrol routes,
 * sparring training and equipment management.
 */
public class MilitarySystem {
    private final class_1646 villager;
    private final SkillSystem skills;
    private final VillagerInventory inventory;

    public enum Rank {
        RECRUIT(1.0f, 0), SOLDIER(1.3f, 1), SERGEANT(1.6f, 2),
        CAPTAIN(2.0f, 3), COMMANDER(2.5f, 4);
        /**
         * authority values 0..4 are the thresholds nextDutyEquipmentNeed checks against.
         */
        public final float combatBonus; public final int authority;
        Rank(float cb, int a) { this.combatBonus = cb; this.authority = a; }
    }

    public enum Assignment { PATROL, GUARD_POST, TRAINING, ESCORT, GARRISON, OFF_DUTY }

    public enum DutyEquipmentNeed {
        STONE_SWORD,
        IRON_SWORD,
        IRON_HELMET,
        IRON_CHESTPLATE,
        IRON_LEGGINGS,
        IRON_BOOTS;

        public class_1792 item() {
            return switch (this) {
                case STONE_SWORD -> class_1802.field_8528;
                case IRON_SWORD -> class_1802.field_8371;
                case IRON_HELMET -> class_1802.field_8743;
                case IRON_CHESTPLATE -> class_1802.field_8523;
                case IRON_LEGGINGS -> class_1802.field_8396;
                case IRON_BOOTS -> class_1802.field_8660;
            };
        }
    }

    private Rank rank = Rank.RECRUIT;
    private Assignment assignment = Assignment.OFF_DUTY;
    /**
     * getPatrolRoute hands out this live list, so changes made by callers affect the patrol
     * directly.
     */
    private List<class_2338> patrolRoute = new ArrayList<>();
    private int patrolWaypointIndex = 0;
    private class_2338 lastPatrolTarget;
    private int patrolNoProgressTicks = 0;
    /**
     * A negative value means no distance has been measured for the current target yet.
     */
    private double lastPatrolDistSq = -1.0;
    /**
     * Consecutive no-progress ticks allowed before
     * {@link #advancePatrolWaypoint()}. ~3 s.
     */
    private static final int PATROL_STUCK_TICKS = 60;
    private int patrolRepathCooldown = 0;
    /**
     * Ticks a patroller waits at a reached waypoint before moving on.
     */
    private static final int PATROL_POST_PAUSE_TICKS = 20;
    private int patrolPostPauseTicks = 0;

    private UUID sparringPartner;
    private int sparringCooldown;
    private int trainingTicks;
    private int combatExperience;

    public MilitarySystem(class_1646 villager, SkillSystem skills, VillagerInventory inventory) {
        this.villager = villager;
        this.skills = skills;
        this.inventory = inventory;
    }

    public void tick() {
        if (sparringCooldown > 0) sparringCooldown--;
        // Rank is recomputed on every tick from skill and experience, so a rank loaded from NBT
        // only stands until the next tick.
        updateRank();
    }

    // --- Patrol ---
    public void generatePatrolRoute(class_2338 center, int radius, int waypoints) {
        patrolRoute.clear();
        class_1937 world = villager.method_37908();
        for (int i = 0; i < waypoints; i++) {
            // For 4 waypoints around (0,0) with radius 10, index 0 gives angle -pi/2 and lands at
            // (0,-10), and index 1 gives angle 0 and lands at (10,0). The (int) cast truncates
            // toward zero.
            double angle = patrolAngle(i, waypoints);
            int x = center.method_10263() + (int) (Math.cos(angle) * radius);
            int z = center.method_10260() + (int) (Math.sin(angle) * radius);
            patrolRoute.add(landWaypoint(world, x, z, center));
        }
        // The assignment becomes PATROL even when waypoints <= 0 leaves the route empty. In that
        // case tickPatrol returns false on every call.
        assignment = Assignment.PATROL;
        patrolWaypointIndex = 0;
        patrolNoProgressTicks = 0;
        lastPatrolDistSq = -1.0;
        lastPatrolTarget = null;
        patrolRepathCooldown = 0;
        patrolPostPauseTicks = 0;
    }

    static double patrolAngle(int index, int waypoints) {
        if (waypoints <= 0) return -Math.PI / 2.0;
        // The route is clockwise in Minecraft's world coordinates
        // (+X east, +Z south), starting north: N -> E -> S -> W.
        return -Math.PI / 2.0 + (2.0 * Math.PI * index / waypoints);
    }

    /**
     * Walks from the ring point toward the center and returns the first
     * standable surface position; falls back to the villager's own position.
     */
    private class_2338 landWaypoint(class_1937 world, int x, int z, class_2338 center) {
        double dx = center.method_10263() - x;
        double dz = center.method_10260() - z;
        double len = Math.sqrt(dx * dx + dz * dz);
        double ux = len > 0.01 ? dx / len : 0;
        double uz = len > 0.01 ? dz / len : 0;
        // The loop includes s == steps, so the center column itself is the last candidate.
        int steps = (int) Math.ceil(len);
        for (int s = 0; s <= steps; s++) {
            int cx = x + (int) Math.round(ux * s);
            int cz = z + (int) Math.round(uz * s);
            int cy = world.method_8624(class_2902.class_2903.field_13203, cx, cz);
            class_2338 stand = new class_2338(cx, cy, cz);
            if (isStandable(world, stand)) return stand;
        }
        // The fallback is wherever the villager stands now, so a route can contain a waypoint at
        // the spot where it was generated.
        return villager.method_24515();
    }

    private boolean isStandable(class_1937 world, class_2338 stand) {
        class_2680 below = world.method_8320(stand.method_10074());
        class_2680 feet = world.method_8320(stand);
        class_2680 head = world.method_8320(stand.method_10084());
        boolean supported = below.method_26227().method_15769()
                && !below.method_26215() && !below.method_45474();
        boolean feetClear = feet.method_26227().method_15769()
                && feet.method_26220(world, stand).method_1110();
        boolean headClear = head.method_26227().method_15769()
                && head.method_26220(world, stand.method_10084()).method_1110();
        return standableParts(supported, feetClear, headClear);
    }

    static boolean standableParts(boolean supported, boolean feetClear, boolean headClear) {
        return supported && feetClear && headClear;
    }

    /**
     * Advances the patrol. Returns {@code true} while the patrol drives the
     * villager this tick (walking, pausing at a waypoint or waiting for a path
     * slot), so the caller must not set a competing walk target; {@code false}
     * when there is no route or hostiles are near, so the caller runs normally.
     */
    public boolean tickPatrol() {
        if (patrolRoute.isEmpty()) return false;
        // The cooldown keeps counting down during the post-waypoint pause as well.
        if (patrolRepathCooldown > 0) patrolRepathCooldown--;

        if (patrolPostPauseTicks > 0) {
            List<class_1309> threats = scanForHostiles(20.0);
            if (!threats.isEmpty()) {
                patrolPostPauseTicks = 0;
                return false; // immediate threats have priority over the patrol pause
            }
            // Navigation is stopped on every pause tick, so nothing started elsewhere keeps the
            // villager moving.
            villager.method_5942().method_6340();
            patrolPostPauseTicks--;
            return true;
        }

        class_2338 target = patrolRoute.get(patrolWaypointIndex);
        // At most one full lap of skips, so a route with no standable waypoint cannot loop
        // forever. In that case it settles on whichever waypoint it reached last.
        for (int checked = 0; checked < patrolRoute.size() && !isStandable(villager.method_37908(), target); checked++) {
            advancePatrolWaypoint();
            target = patrolRoute.get(patrolWaypointIndex);
        }
        if (villager.method_24515().method_19771(target, 3.0)) {
            villager.method_5942().method_6340();
            // The index advances before the pause starts, so once the pause ends the next waypoint
            // is already the target.
            advancePatrolWaypoint();
            skills.practice(SkillType.COMBAT);
            List<class_1309> threats = scanForHostiles(20.0);
            // When hostiles are near, the pause is skipped and false hands control back to the
            // caller. The waypoint has still been advanced and practice still counted.
            if (!threats.isEmpty()) return false;
            patrolPostPauseTicks = PATROL_POST_PAUSE_TICKS;
            return true;
        }
        // Track progress toward the current target and skip it after too long
        // without getting closer.
        double dSq = villager.method_24515().method_10262(target);
        // lastPatrolDistSq is only lowered on progress, so it holds the best distance so far. For
        // example, with a best of 100.0, the next measurement must be below 99.75 to count.
        if (patrolMadeProgress(dSq, lastPatrolDistSq)) {
            patrolNoProgressTicks = 0;
            lastPatrolDistSq = dSq;
        } else {
            patrolNoProgressTicks++;
        }
        // Strictly greater, so a waypoint is abandoned on the 61st consecutive tick without
        // progress.
        if (patrolNoProgressTicks > PATROL_STUCK_TICKS) {
            advancePatrolWaypoint();
            target = patrolRoute.get(patrolWaypointIndex);
            // Falls through to (re)route to the new waypoint below.
        }
        // (Re)issue a patrol path when the target changed, or when navigation
        // is idle and the retry cooldown has run out.
        boolean targetChanged = !target.equals(lastPatrolTarget);
        if (shouldIssuePatrolPath(villager.method_5942().method_6357(), targetChanged, patrolRepathCooldown)) {
            if (!claimPatrolPath()) {
                // The stuck counter was already bumped earlier this tick, so this takes that tick
                // back. Waiting for a shared path slot never skips a waypoint, and Math.max keeps
                // the counter from going negative. Off the server world no slot is ever claimed,
                // so the patrol only waits.
                patrolNoProgressTicks = Math.max(0, patrolNoProgressTicks - 1);
                return true; // no path slot this tick; wait without counting it as stuck
            }
            class_11 path = villager.method_5942().method_6348(target, 1);
            // Only follow the path if RouteSafety accepts it; otherwise skip
            // this waypoint.
            if (RouteSafety.isSafeReachable(villager.method_37908(), path)) {
                villager.method_5942().method_6334(path, 0.5);
                lastPatrolTarget = target;
                // Until this runs out, an unchanged target is only re-pathed if navigation is not
                // idle... in effect, idle navigation waits up to 20 ticks before retrying.
                patrolRepathCooldown = 20; // 1s grace before re-issuing a path
            } else {
                villager.method_5942().method_6340();
                // lastPatrolTarget is left unchanged, so the next tick sees a changed target and
                // requests a path to the following waypoint at once.
                advancePatrolWaypoint();
            }
        }
        return true; // navigating / probing -- the caller must not override it
    }

    private boolean claimPatrolPath() {
        if (villager.method_37908() instanceof class_3218 world) {
            return VillageManager.getInstance().claimPatrolPath(
                    world,
                    villager.method_5667(),
                    world.method_8510());
        }
        return false;
    }

    /** A changed target always gets a path; an unchanged one only once
     *  navigation is idle and the retry cooldown has run out. */
    static boolean shouldIssuePatrolPath(boolean navigationIdle, boolean targetChanged,
                                         int retryCooldown) {
        return targetChanged || (navigationIdle && retryCooldown <= 0);
    }

    /** The first measurement after any reset always counts; later ones must
     *  improve by more than 0.25. */
    static boolean patrolMadeProgress(double currentDistanceSq, double bestDistanceSq) {
        return bestDistanceSq < 0.0 || currentDistanceSq < bestDistanceSq - 0.25;
    }

    /** Move to the next waypoint and reset all per-target stuck/re-path state so
     *  the new target gets a fresh, full budget. */
    private void advancePatrolWaypoint() {
        if (patrolRoute.isEmpty()) return;
        patrolWaypointIndex = (patrolWaypointIndex + 1) % patrolRoute.size();
        patrolNoProgressTicks = 0;
        lastPatrolDistSq = -1.0;
        patrolRepathCooldown = 0;
    }

    /** Make the waypoint nearest the observed approach point the current
     *  target; ties go to the lower packed position. */
    public void prioritizePatrolBearing(class_2338 approach) {
        if (approach == null || patrolRoute.isEmpty()) return;
        int best = 0;
        double bestDistance = patrolRoute.get(0).method_10262(approach);
        for (int i = 1; i < patrolRoute.size(); i++) {
            class_2338 candidate = patrolRoute.get(i);
            double distance = candidate.method_10262(approach);
            class_2338 incumbent = patrolRoute.get(best);
            if (distance < bestDistance
                    || (distance == bestDistance && candidate.method_10063() < incumbent.method_10063())) {
                best = i;
                bestDistance = distance;
            }
        }
        patrolWaypointIndex = best;
        patrolNoProgressTicks = 0;
        lastPatrolDistSq = -1.0;
        // A null last target counts as changed, so the next tickPatrol requests a path without
        // waiting for the cooldown.
        lastPatrolTarget = null; // forces a fresh path this tick
        patrolRepathCooldown = 0;
    }

    // --- Sparring Training ---
    public boolean canSpar() { return sparringCooldown == 0 && assignment != Assignment.TRAINING; }

    public boolean startSparring(class_1646 partner) {
        if (sparringCooldown > 0) return false;
        this.sparringPartner = partner.method_5667();
        this.assignment = Assignment.TRAINING;
        this.trainingTicks = 0;
        return true;
    }

    public boolean tickSparring() {
        if (sparringPartner == null) return false;
        trainingTicks++;
        class_1646 partner = findVillager(sparringPartner);
        // A partner not found within the 32-block search box also ends the session, as does
        // passing 400 ticks.
        if (partner == null || trainingTicks > 400) { finishSparring(); return false; }

        double dist = villager.method_5739(partner);
        if (dist > 3.0) {
            // While closing in, the path to the moving partner is refreshed when navigation goes
            // idle or every 4th tick.
            if (villager.method_5942().method_6357() || trainingTicks % 4 == 0) {
                villager.method_5942().method_6335(partner, 0.7);
            }
        } else {
            villager.method_5988().method_6226(partner, 30, 30);

            // Strafe around partner for realism
            int phase = Math.floorMod(villager.method_5667().hashCode(), 24);
            if (villager.method_5942().method_6357() && (trainingTicks + phase) % 32 == 0) {
                double dx = villager.method_23317() - partner.method_23317();
                double dz = villager.method_23321() - partner.method_23321();
                double len = Math.sqrt(dx * dx + dz * dz);
                if (len > 0.01) {
                    // Perpendicular direction (strafe left or right for this villager)
                    double side = (phase & 1) == 0 ? 1.0 : -1.0;
                    // The vector (-dz, dx) is perpendicular to the partner-to-self direction, so
                    // the strafe step circles the partner rather than closing in. For example,
                    // dx=2, dz=0 with side 1 gives px=0, pz=1, a step of 1.5 along +Z.
                    double px = -dz / len * side;
                    double pz = dx / len * side;
                    villager.method_5942().method_6337(
                        villager.method_23317() + px * 1.5,
                        villager.method_23318(),
                        villager.method_23321() + pz * 1.5, 0.45);
                }
            }

            if ((trainingTicks + phase) % 24 == 0) {
                villager.method_6104(class_1268.field_5808);
                skills.practice(SkillType.COMBAT);
                combatExperience++;

                if (villager.method_37908() instanceof class_3218 sw) {
                    sw.method_14199(class_2398.field_11205,
                            (villager.method_23317() + partner.method_23317()) / 2.0,
                            villager.method_23318() + 1.0,
                            (villager.method_23321() + partner.method_23321()) / 2.0,
                            3, 0.3, 0.3, 0.3, 0.1);
                    sw.method_8396(null, villager.method_24515(),
                            class_3417.field_14625, class_3419.field_15254, 0.3f, 1.2f);
                }
            }
        }
        return true;
    }

    private void finishSparring() {
        sparringPartner = null;
        sparringCooldown = 600;
        // The session always ends OFF_DUTY, whatever the assignment was before sparring.
        assignment = Assignment.OFF_DUTY;
        // The completion bonus is three extra practice calls on top of those made during the
        // session.
        for (int i = 0; i < 3; i++) skills.practice(SkillType.COMBAT);
    }

    public static boolean shouldRestoreActiveDutyWeapon(boolean defenseDuty, Assignment assignment, boolean inCombat,
                                                 boolean utilityBusy, boolean handEmpty,
                                                 boolean hasStoredWeapon) {
        return defenseDuty
            && assignment != null
            && assignment != Assignment.OFF_DUTY
            && !inCombat
            && !utilityBusy
            && handEmpty
            && hasStoredWeapon;
    }

    /**
     * Puts the best stored weapon back in the main hand while on active duty,
     * out of combat, not busy with other work and with an empty main hand. An
     * item already held is never displaced. Returns whether a sword or axe is
     * now held.
     */
    public boolean restoreActiveDutyWeapon(boolean defenseDuty, boolean inCombat, boolean utilityBusy) {
        boolean handEmpty = villager.method_6118(class_1304.field_6173).method_7960();
        boolean hasStoredWeapon = !inventory.getBestWeapon().method_7960();
        if (!shouldRestoreActiveDutyWeapon(defenseDuty, assignment, inCombat, utilityBusy,
                handEmpty, hasStoredWeapon)) {
            return false;
        }
        inventory.equipBestWeapon();
        class_1799 held = villager.method_6118(class_1304.field_6173);
        return held.method_7909() instanceof class_1829 || held.method_7909() instanceof class_1743;
    }

    /**
     * Next piece of duty equipment the rank requires, or null when complete.
     * Every rank needs at least a stone sword; higher ranks add iron gear.
     */
    public static DutyEquipmentNeed nextDutyEquipmentNeed(Rank rank,
                                                          boolean hasStoneSwordOrBetter,
                                                          boolean hasIronSwordOrBetter,
                                                          boolean hasIronHelmetOrBetter,
                                                          boolean hasIronChestplateOrBetter,
                                                          boolean hasIronLeggingsOrBetter,
                                                          boolean hasIronBootsOrBetter) {
        if (rank == null) return null;
        // Order matters: a missing sword always comes first, and rank 2+ asks for the iron sword
        // before any armor. SOLDIER ends after the helmet, SERGEANT adds chestplate and leggings,
        // and CAPTAIN and COMMANDER also need boots.
        if (!hasStoneSwordOrBetter) return DutyEquipmentNeed.STONE_SWORD;
        if (rank.authority >= 2 && !hasIronSwordOrBetter) return DutyEquipmentNeed.IRON_SWORD;
        if (rank.authority >= 1 && !hasIronHelmetOrBetter) return DutyEquipmentNeed.IRON_HELMET;
        if (rank.authority >= 2 && !hasIronChestplateOrBetter) return DutyEquipmentNeed.IRON_CHESTPLATE;
        if (rank.authority >= 2 && !hasIronLeggingsOrBetter) return DutyEquipmentNeed.IRON_LEGGINGS;
        if (rank.authority >= 3 && !hasIronBootsOrBetter) return DutyEquipmentNeed.IRON_BOOTS;
        return null;
    }

    /**
     * Current-tier shortfall among real inventory and worn equipment. Counting
     * a better item, and not only the named tier, prevents a captain who
     * already owns diamond armor from ratcheting backwards to iron.
     */
    public DutyEquipmentNeed nextMissingDutyEquipment() {
        // Off duty nothing is requested, whatever the rank.
        if (assignment == Assignment.OFF_DUTY) return null;
        return nextDutyEquipmentNeed(rank,
            ownsOrWears(class_1802.field_8528, class_1802.field_8371, class_1802.field_8802,
                class_1802.field_22022),
            ownsOrWears(class_1802.field_8371, class_1802.field_8802,
                class_1802.field_22022),
            ownsOrWears(class_1802.field_8743, class_1802.field_8805,
                class_1802.field_22027),
            ownsOrWears(class_1802.field_8523, class_1802.field_8058,
                class_1802.field_22028),
            ownsOrWears(class_1802.field_8396, class_1802.field_8348,
                class_1802.field_22029),
            ownsOrWears(class_1802.field_8660, class_1802.field_8285,
                class_1802.field_22030));
    }

    private boolean ownsOrWears(class_1792... accepted) {
        for (class_1792 item : accepted) {
            if (inventory.hasItem(item)) return true;
            for (class_1304 slot : class_1304.values()) {
                // Every slot is checked, main hand included, so a held weapon counts as owned.
                if (villager.method_6118(slot).method_31574(item)) return true;
            }
        }
        return false;
    }

    // --- Equipment ---
    public void equipForDuty() {
        inventory.equipBestWeapon();
        inventory.equipBestArmor();
    }

    public void unequipFromDuty() {
        inventory.unequipWeapon();
        for (class_1304 slot : class_1304.values()) {
            // The main hand is skipped here because unequipWeapon already handles it.
            if (slot == class_1304.field_6173) continue;
            class_1799 stack = villager.method_6118(slot);
            if (!stack.method_7960()) {
                class_1799 copy = stack.method_7972();
                // A slot is only cleared once its item went into the inventory or was dropped as
                // an entity. Off the server world with a full inventory, the piece stays worn.
                if (inventory.addItem(copy)) { villager.method_5673(slot, class_1799.field_8037); }
                else if (villager.method_37908() instanceof class_3218 sw) {
                    sw.method_8649(new class_1542(sw, villager.method_23317(), villager.method_23318(), villager.method_23321(), copy));
                    villager.method_5673(slot, class_1799.field_8037);
                }
            }
        }
    }

    private void updateRank() {
        float skill = skills.getLevel(SkillType.COMBAT);
        // Both thresholds must be exceeded, and the comparisons are strict. For example, skill 0.9
        // with 150 experience gives CAPTAIN, and skill 0.6 with 150 experience gives SERGEANT.
        if (skill > 0.8f && combatExperience > 200) rank = Rank.COMMANDER;
        else if (skill > 0.6f && combatExperience > 100) rank = Rank.CAPTAIN;
        else if (skill > 0.4f && combatExperience > 50) rank = Rank.SERGEANT;
        else if (skill > 0.2f && combatExperience > 10) rank = Rank.SOLDIER;
        else rank = Rank.RECRUIT;
    }

    public List<class_1309> scanForHostiles(double range) {
        class_238 box = villager.method_5829()
                .method_1014(range);

        // Collect live hostiles that count as threats to this villager
        List<class_1309> threats = new ArrayList<>();
        for (class_1297 e : villager.method_37908().method_8335(villager, box)) {
            if (e instanceof class_1588 h && h.method_5805()
                    && CombatSystem.isProactiveVillagerThreat(h, villager)) {
                threats.add(h);
            }
        }
        // Nearest first; ties broken by UUID for a deterministic order.
        threats.sort((a, b) -> SpatialQuery.byDistanceThenUuid(
            villager.method_5858(a), a.method_5667(),
            villager.method_5858(b), b.method_5667()));
        return threats;
    }

    private class_1646 findVillager(UUID id) {
        for (class_1297 e : villager.method_37908().method_8335(villager,
            villager.method_5829().method_1014(32.0))) {
            if (e instanceof class_1646 v && v.method_5667().equals(id)) return v;
        }
        return null;
    }

    /**
     * Only experience, rank and sparring cooldown are written, and loadFromNbt reads back the same
     * three keys.
     */
    public class_2487 toNbt() {
        class_2487 nbt = new class_2487();
        nbt.method_10569("combatXp", combatExperience);
        nbt.method_10582("rank", rank.name());
        nbt.method_10569("sparringCooldown", sparringCooldown);
        return nbt;
    }

    public void loadFromNbt(class_2487 nbt) {
        combatExperience = nbt.method_10550("combatXp");
        // A missing or unrecognised rank name leaves the current rank as it is.
        if (nbt.method_10545("rank")) try { rank = Rank.valueOf(nbt.method_10558("rank")); } catch (IllegalArgumentException ignored) {}
        sparringCooldown = nbt.method_10550("sparringCooldown");
    }

    public Rank getRank() { return rank; }
    public Assignment getAssignment() { return assignment; }
    public void setAssignment(Assignment a) { this.assignment = a; }
    public List<class_2338> getPatrolRoute() { return patrolRoute; }
    public int getCombatExperience() { return combatExperience; }
    public void addCombatExperience(int amount) { combatExperience += amount; }
}
