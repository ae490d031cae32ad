// Stand-in for Minecraft 1.21.1 entity/Entity (intermediary class_1297): only the members the mod uses.
package net.minecraft;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * An entity in a world: position, velocity, rotation, UUID, custom name, command tags and a data tracker.
 * Movement is plain: velocity moves the entity, blocks with a collision shape stop it (a step of up to
 * 0.6 is climbed), gravity pulls entities that have it, and landing hands the fall to the block below.
 */
public abstract class class_1297 {
    private static final double STEP_HEIGHT = 0.6;

    private final class_1299<?> type;
    private class_1937 world;
    private double x;
    private double y;
    private double z;
    private class_243 velocity = class_243.field_1353;
    private float yaw;
    private float pitch;
    private UUID uuid = UUID.randomUUID();
    private class_5529 removalReason;
    private class_2561 customName;
    private boolean customNameVisible;
    private final Set<String> commandTags = new HashSet<>();
    protected final class_2945 field_6011;
    private boolean onGround;
    private int fireTicks;
    private class_4050 pose = class_4050.field_18076;
    private boolean sneaking;
    private boolean sprinting;
    private boolean invisible;
    private boolean silent;
    private boolean noGravity;
    private boolean invulnerable;

    /** age: ticks lived */
    public int field_6012;
    /** timeUntilRegen: ticks of invulnerability left after a hit */
    public int field_6008;
    /** fallDistance */
    public float field_6017;

    protected class_1297(class_1299<?> type, class_1937 world) {
        this.type = type;
        this.world = world;
        class_2945.class_9222 builder = new class_2945.class_9222(this);
        method_5693(builder);
        this.field_6011 = builder.method_56911();
    }

    /** initDataTracker: adds the tracked values of the entity kind. */
    protected abstract void method_5693(class_2945.class_9222 builder);

    // --- identity -------------------------------------------------------------------------------

    /** getType */
    public class_1299<?> method_5864() { return type; }

    /** getUuid */
    public UUID method_5667() { return uuid; }

    /** setUuid: as in the game, the world's index of an entity already added keeps the old UUID. */
    public void method_5826(UUID uuid) { this.uuid = uuid; }

    /** getUuidAsString */
    public String method_5845() { return uuid.toString(); }

    /** getWorld */
    public class_1937 method_37908() { return world; }

    /** setWorld */
    public void method_51502(class_1937 world) { this.world = world; }

    /** getDataTracker */
    public class_2945 method_5841() { return field_6011; }

    // --- names ----------------------------------------------------------------------------------

    /** getName: the custom name, else the kind's name. */
    public class_2561 method_5477() {
        class_2561 custom = method_5797();
        return custom != null ? custom : method_23315();
    }

    /** getDefaultName */
    protected class_2561 method_23315() { return type.method_5897(); }

    /** getDisplayName */
    public class_2561 method_5476() { return method_5477(); }

    /** getCustomName */
    public class_2561 method_5797() { return customName; }

    /** hasCustomName */
    public boolean method_16914() { return customName != null; }

    /** setCustomName */
    public void method_5665(class_2561 name) { this.customName = name; }

    /** isCustomNameVisible */
    public boolean method_5807() { return customNameVisible; }

    /** setCustomNameVisible */
    public void method_5880(boolean visible) { this.customNameVisible = visible; }

    /** shouldRenderName: a visible custom name. */
    public boolean method_5733() { return customNameVisible && method_16914(); }

    /** getCommandTags */
    public Set<String> method_5752() { return commandTags; }

    /** addCommandTag: false when the tag was there already or there are 1024 tags. */
    public boolean method_5780(String tag) {
        if (commandTags.size() >= 1024) return false;
        return commandTags.add(tag);
    }

    // --- position -------------------------------------------------------------------------------

    /** getX */
    public double method_23317() { return x; }

    /** getY */
    public double method_23318() { return y; }

    /** getZ */
    public double method_23321() { return z; }

    /** getPos */
    public class_243 method_19538() { return new class_243(x, y, z); }

    /** getBlockPos */
    public class_2338 method_24515() { return class_2338.method_49637(x, y, z); }

    /** getBlockX */
    public int method_31477() { return class_3532.method_15357(x); }

    /** getBlockY */
    public int method_31478() { return class_3532.method_15357(y); }

    /** getBlockZ */
    public int method_31479() { return class_3532.method_15357(z); }

    /** getBodyY(double): the height at a fraction of the body. */
    public double method_23323(double heightScale) { return y + method_17682() * heightScale; }

    /** getStandingEyeHeight */
    public float method_5751() {
        return method_18376() == class_4050.field_18078 ? 0.2F : method_17682() * 0.85F;
    }

    /** getEyeY */
    public double method_23320() { return y + method_5751(); }

    /** getEyePos */
    public class_243 method_33571() { return new class_243(x, method_23320(), z); }

    /** setPosition(double, double, double) */
    public void method_5814(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        if (world != null) world.onEntityMoved(this);
    }

    /** refreshPositionAndAngles(double, double, double, float, float) */
    public void method_5808(double x, double y, double z, float yaw, float pitch) {
        method_36456(yaw);
        method_36457(pitch);
        method_5814(x, y, z);
    }

    /** requestTeleport: moves the entity to the position. */
    public void method_5859(double x, double y, double z) {
        method_5814(x, y, z);
        field_6017 = 0.0F;
    }

    /**
     * teleport(ServerWorld, x, y, z, flags, yaw, pitch): moves the entity, into another world when
     * needed; flags make the named coordinates relative.
     */
    public boolean method_48105(class_3218 destination, double x, double y, double z, Set<class_2709> flags,
                                float yaw, float pitch) {
        double nx = flags.contains(class_2709.field_12400) ? this.x + x : x;
        double ny = flags.contains(class_2709.field_12398) ? this.y + y : y;
        double nz = flags.contains(class_2709.field_12403) ? this.z + z : z;
        float nyaw = flags.contains(class_2709.field_12401) ? this.yaw + yaw : yaw;
        float npitch = flags.contains(class_2709.field_12397) ? this.pitch + pitch : pitch;
        if (destination != world) {
            if (world != null) world.removeEntity(this);
            world = destination;
            method_5808(nx, ny, nz, nyaw, npitch);
            destination.method_8649(this);
        } else {
            method_5808(nx, ny, nz, nyaw, npitch);
        }
        field_6017 = 0.0F;
        return true;
    }

    /** squaredDistanceTo(double, double, double) */
    public double method_5649(double x, double y, double z) {
        double dx = this.x - x;
        double dy = this.y - y;
        double dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    /** squaredDistanceTo(Vec3d) */
    public double method_5707(class_243 pos) { return method_5649(pos.field_1352, pos.field_1351, pos.field_1350); }

    /** squaredDistanceTo(Entity) */
    public double method_5858(class_1297 other) { return method_5707(other.method_19538()); }

    /** distanceTo(Entity) */
    public float method_5739(class_1297 other) { return (float) Math.sqrt(method_5858(other)); }

    // --- size and box ---------------------------------------------------------------------------

    /** getWidth */
    public float method_17681() {
        float w = method_18376() == class_4050.field_18078 ? 0.2F : type.method_17685();
        return w * method_55693();
    }

    /** getHeight */
    public float method_17682() {
        float h = method_18376() == class_4050.field_18078 ? 0.2F : type.method_17686();
        return h * method_55693();
    }

    /** getScale: babies are half size. */
    public float method_55693() { return 1.0F; }

    /** getBoundingBox */
    public class_238 method_5829() {
        double hw = method_17681() / 2.0;
        return new class_238(x - hw, y, z - hw, x + hw, y + method_17682(), z + hw);
    }

    // --- rotation -------------------------------------------------------------------------------

    /** getYaw */
    public float method_36454() { return yaw; }

    /** setYaw */
    public void method_36456(float yaw) { this.yaw = yaw; }

    /** getPitch */
    public float method_36455() { return pitch; }

    /** setPitch */
    public void method_36457(float pitch) { this.pitch = class_3532.method_15363(pitch % 360.0F, -90.0F, 90.0F); }

    /** getBodyYaw */
    public float method_43078() { return yaw; }

    /** getHorizontalFacing */
    public class_2350 method_5735() { return class_2350.method_10150(method_36454()); }

    /** getRotationVec(float tickDelta) */
    public class_243 method_5828(float tickDelta) { return class_243.method_1030(method_36455(), method_36454()); }

    // --- velocity -------------------------------------------------------------------------------

    /** getVelocity */
    public class_243 method_18798() { return velocity; }

    /** setVelocity(Vec3d) */
    public void method_18799(class_243 velocity) { this.velocity = velocity; }

    /** setVelocity(double, double, double) */
    public void method_18800(double x, double y, double z) { method_18799(new class_243(x, y, z)); }

    /** isOnGround */
    public boolean method_24828() { return onGround; }

    /** setOnGround */
    public void method_24830(boolean onGround) { this.onGround = onGround; }

    /** setNoGravity */
    public void method_5875(boolean noGravity) { this.noGravity = noGravity; }

    // --- state flags ----------------------------------------------------------------------------

    /** getPose */
    public class_4050 method_18376() { return pose; }

    /** setPose */
    public void method_18380(class_4050 pose) { this.pose = pose; }

    /** isInPose */
    public boolean method_41328(class_4050 pose) { return this.pose == pose; }

    /** isSneaking */
    public boolean method_5715() { return sneaking; }

    /** setSneaking */
    public void method_5660(boolean sneaking) { this.sneaking = sneaking; }

    /** isSprinting */
    public boolean method_5624() { return sprinting; }

    /** setSprinting */
    public void method_5728(boolean sprinting) { this.sprinting = sprinting; }

    /** isInvisible */
    public boolean method_5767() { return invisible; }

    /** setInvisible */
    public void method_5648(boolean invisible) { this.invisible = invisible; }

    /** isInvisibleTo(PlayerEntity): invisible, and the player is not a spectator. */
    public boolean method_5756(class_1657 player) {
        if (player != null && player.method_7325()) return false;
        return method_5767();
    }

    /** isInvulnerable */
    public boolean method_5655() { return invulnerable; }

    /** setInvulnerable */
    public void method_5684(boolean invulnerable) { this.invulnerable = invulnerable; }

    /** isSpectator */
    public boolean method_7325() { return false; }

    /** getPermissionLevel */
    protected int method_5691() { return 0; }

    /** hasPermissionLevel */
    public boolean method_5687(int level) { return method_5691() >= level; }

    // --- fire and fluids ------------------------------------------------------------------------

    /** getFireTicks */
    public int method_20802() { return fireTicks; }

    /** setOnFireFor(float seconds) */
    public void method_5639(float seconds) { fireTicks = Math.max(fireTicks, (int) (seconds * 20.0F)); }

    /** isOnFire */
    public boolean method_5809() { return fireTicks > 0; }

    /** extinguish */
    public void method_5646() { fireTicks = 0; }

    /** extinguishWithSound */
    public void method_46395() {
        if (method_5809() && world != null) {
            world.method_43128(null, x, y, z, class_3414.method_47908(class_2960.method_60656("entity.generic.extinguish_fire")),
                    class_3419.field_15254, 0.7F, 1.6F);
        }
        method_5646();
    }

    /** isTouchingWater: water at the feet or in the body. */
    public boolean method_5799() {
        if (world == null) return false;
        class_2338 feet = method_24515();
        return isWater(feet) || isWater(class_2338.method_49637(x, y + method_17682() * 0.5, z));
    }

    /** isSubmergedInWater: water at the eyes. */
    public boolean method_5869() {
        return world != null && isWater(class_2338.method_49637(x, method_23320(), z));
    }

    /** isInLava */
    public boolean method_5771() {
        return world != null && world.method_8316(method_24515()).method_15767(class_3486.field_15518);
    }

    private boolean isWater(class_2338 pos) {
        return world.method_8316(pos).method_15767(class_3486.field_15517);
    }

    /** isInsideWall: the eyes are inside a full solid block. */
    public boolean method_5757() {
        if (world == null || method_7325()) return false;
        class_2338 eyes = class_2338.method_49637(x, method_23320(), z);
        return world.method_8320(eyes).method_26212(world, eyes);
    }

    // --- life -----------------------------------------------------------------------------------

    /** isAlive */
    public boolean method_5805() { return !method_31481(); }

    /** isRemoved */
    public boolean method_31481() { return removalReason != null; }

    /** remove(RemovalReason) */
    public void method_5650(class_5529 reason) {
        if (removalReason == null) removalReason = reason;
        if (world != null) world.removeEntity(this);
    }

    /** discard */
    public void method_31472() { method_5650(class_5529.field_26999); }

    /** kill: lethal out-of-world damage for living entities; others are removed. */
    public void method_5768() { method_5650(class_5529.field_26998); }

    /** getDamageSources */
    public class_8109 method_48923() { return world.method_48963(); }

    /** isInvulnerableTo */
    public boolean method_5679(class_1282 source) {
        return method_31481() || invulnerable && !source.method_48789(class_8103.field_42249)
                || source.method_48789(class_8103.field_42246) && method_5753();
    }

    /** isFireImmune */
    public boolean method_5753() { return false; }

    /** damage: plain entities take no damage. */
    public boolean method_5643(class_1282 source, float amount) {
        return false;
    }

    /**
     * handleFallDamage(fallDistance, damageMultiplier, source): plain entities take none; living ones
     * override.
     */
    public boolean method_5747(float fallDistance, float damageMultiplier, class_1282 source) {
        return false;
    }

    /** onStruckByLightning: set on fire and hurt for 5. */
    public void method_5800(class_3218 world, class_1538 lightning) {
        fireTicks++;
        if (fireTicks == 0) method_5639(8.0F);
        method_5643(method_48923().lightningBolt(), 5.0F);
    }

    /** onKilledOther: whether the killed entity drops its loot. */
    public boolean method_5874(class_3218 world, class_1309 other) { return true; }

    /** interact(PlayerEntity, Hand): right-clicking the entity. */
    public class_1269 method_5688(class_1657 player, class_1268 hand) { return class_1269.field_5811; }

    // --- ticking --------------------------------------------------------------------------------

    /** tick: called by the world every tick. */
    public void method_5773() {
        method_5670();
    }

    /** baseTick: age, fire, suffocation checks; then gravity and movement for entities with gravity. */
    public void method_5670() {
        field_6012++;
        if (fireTicks > 0) {
            if (method_5799()) fireTicks = 0;
            else {
                if (fireTicks % 20 == 0 && !method_5753()) method_5643(method_48923().onFire(), 1.0F);
                fireTicks--;
            }
        }
        if (method_5771() && !method_5753()) {
            method_5639(15.0F);
            method_5643(method_48923().lava(), 4.0F);
        }
        if (field_6008 > 0) field_6008--;
    }

    /** The gravity of the entity per tick (0 for none). */
    protected double method_7490() { return noGravity ? 0.0 : 0.08; }

    /** Applies gravity and drag to the velocity and moves the entity by it. */
    protected void moveWithVelocity() {
        class_243 v = velocity;
        double gravity = method_7490();
        if (method_5799()) {
            v = v.method_18805(0.8, 0.8, 0.8).method_1031(0.0, -gravity / 4.0, 0.0);
        } else {
            v = v.method_1031(0.0, -gravity, 0.0).method_18805(0.91, 0.98, 0.91);
        }
        velocity = v;
        method_5784(velocity.field_1352, velocity.field_1351, velocity.field_1350);
        if (onGround) {
            velocity = new class_243(velocity.field_1352 * 0.6, 0.0, velocity.field_1350 * 0.6);
        }
    }

    /**
     * move(dx, dy, dz): moves through the blocks, against their collision boxes. A horizontal move into a
     * box reaching higher than a step (0.6) is stopped on that axis (the entity slides along the other);
     * a lower one is climbed. A downward move stops on the highest box top below and lands on it.
     */
    public void method_5784(double dx, double dy, double dz) {
        if (world == null) {
            x += dx;
            y += dy;
            z += dz;
            return;
        }
        double oldY = y;
        double embedded = highestTop(bodyBox(x, y, z), y, y + STEP_HEIGHT);
        if (!Double.isNaN(embedded) && embedded > y) y = embedded;
        if (dx != 0.0 || dz != 0.0) {
            if (!tryHorizontal(dx, dz)) {
                boolean movedX = dx != 0.0 && tryHorizontal(dx, 0.0);
                boolean movedZ = dz != 0.0 && tryHorizontal(0.0, dz);
                velocity = new class_243(movedX ? velocity.field_1352 : 0.0, velocity.field_1351, movedZ ? velocity.field_1350 : 0.0);
            }
        }
        boolean landed = false;
        if (dy < 0.0) {
            double target = y + dy;
            double floor = highestTop(bodyBox(x, target, z), target - 1.0E-7, y + 1.0E-7);
            if (!Double.isNaN(floor)) {
                y = floor;
                landed = true;
            } else {
                y = target;
            }
        } else if (dy > 0.0) {
            double h = method_17682();
            class_238 above = new class_238(x - method_17681() / 2.0 + 1.0E-4, y + h, z - method_17681() / 2.0 + 1.0E-4,
                    x + method_17681() / 2.0 - 1.0E-4, y + h + dy, z + method_17681() / 2.0 - 1.0E-4);
            if (collides(above)) velocity = new class_243(velocity.field_1352, 0.0, velocity.field_1350);
            else y += dy;
        }
        double fell = oldY - y;
        world.onEntityMoved(this);
        boolean wasOnGround = onGround;
        onGround = landed || standingOnSomething();
        if (onGround) {
            if (!wasOnGround || landed) {
                float distance = field_6017 + (float) Math.max(0.0, fell);
                class_2338 below = class_2338.method_49637(x, y - 0.2, z);
                class_2680 state = world.method_8320(below);
                if (distance > 0.0F) state.method_26204().method_9554(world, state, below, this, distance);
            }
            field_6017 = 0.0F;
            velocity = new class_243(velocity.field_1352, Math.max(0.0, velocity.field_1351), velocity.field_1350);
        } else if (fell > 0.0) {
            field_6017 += (float) fell;
        }
        if (method_5799()) field_6017 = 0.0F;
    }

    private boolean tryHorizontal(double dx, double dz) {
        double nx = x + dx;
        double nz = z + dz;
        double top = highestTop(bodyBox(nx, y, nz), y + 1.0E-7, Double.POSITIVE_INFINITY);
        if (Double.isNaN(top)) {
            x = nx;
            z = nz;
            return true;
        }
        if (top - y <= STEP_HEIGHT && !collides(bodyBox(nx, top, nz))) {
            x = nx;
            z = nz;
            y = top;
            return true;
        }
        return false;
    }

    /** The entity's box at a position, a hair narrower so touching faces do not collide. */
    private class_238 bodyBox(double px, double py, double pz) {
        double hw = method_17681() / 2.0 - 1.0E-4;
        return new class_238(px - hw, py, pz - hw, px + hw, py + Math.max(method_17682(), 1.0E-3), pz + hw);
    }

    /** Whether any block collision box overlaps the box. */
    private boolean collides(class_238 box) {
        return !Double.isNaN(highestTop(box, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY));
    }

    /**
     * The highest top among the block collision boxes overlapping the box (horizontally, and vertically
     * reaching into it) whose top lies in (minTop, maxTop]; NaN when there is none.
     */
    private double highestTop(class_238 box, double minTop, double maxTop) {
        double best = Double.NaN;
        int x0 = class_3532.method_15357(box.field_1323);
        int x1 = class_3532.method_15357(box.field_1320);
        int z0 = class_3532.method_15357(box.field_1321);
        int z1 = class_3532.method_15357(box.field_1324);
        int y0 = class_3532.method_15357(box.field_1322) - 1;
        int y1 = class_3532.method_15357(box.field_1325);
        for (int bx = x0; bx <= x1; bx++) {
            for (int bz = z0; bz <= z1; bz++) {
                for (int by = y0; by <= y1; by++) {
                    class_2338 pos = new class_2338(bx, by, bz);
                    class_265 shape = world.method_8320(pos).method_26220(world, pos);
                    if (shape.method_1110()) continue;
                    class_238 b = shape.method_1107().method_989(bx, by, bz);
                    boolean overlaps = b.field_1323 < box.field_1320 && b.field_1320 > box.field_1323
                            && b.field_1321 < box.field_1324 && b.field_1324 > box.field_1321
                            && b.field_1322 < box.field_1325 && b.field_1325 > box.field_1322;
                    if (!overlaps || b.field_1325 <= minTop || b.field_1325 > maxTop) continue;
                    if (Double.isNaN(best) || b.field_1325 > best) best = b.field_1325;
                }
            }
        }
        return best;
    }

    private boolean standingOnSomething() {
        double hw = method_17681() / 2.0 - 1.0E-4;
        class_238 feet = new class_238(x - hw, y - 1.0E-3, z - hw, x + hw, y, z + hw);
        return !Double.isNaN(highestTop(feet, y - 2.0E-3, y + 1.0E-7));
    }

    // --- saving ---------------------------------------------------------------------------------

    /** writeNbt: the common data, then the kind's own. */
    public class_2487 method_5647(class_2487 nbt) {
        nbt.method_10566("Pos", doubles(x, y, z));
        nbt.method_10566("Motion", doubles(velocity.field_1352, velocity.field_1351, velocity.field_1350));
        class_2499 rotation = new class_2499();
        rotation.add(class_2494.method_23244(yaw));
        rotation.add(class_2494.method_23244(pitch));
        nbt.method_10566("Rotation", rotation);
        nbt.method_10548("FallDistance", field_6017);
        nbt.method_10575("Fire", (short) fireTicks);
        nbt.method_10556("OnGround", onGround);
        nbt.method_10556("Invulnerable", invulnerable);
        nbt.method_25927("UUID", uuid);
        if (customName != null) nbt.method_10582("CustomName", class_2561.class_2562.method_10867(customName, class_5455.field_40585));
        if (customNameVisible) nbt.method_10556("CustomNameVisible", true);
        if (silent) nbt.method_10556("Silent", true);
        if (noGravity) nbt.method_10556("NoGravity", true);
        if (!commandTags.isEmpty()) {
            class_2499 tags = new class_2499();
            commandTags.stream().sorted().forEach(t -> tags.add(class_2519.method_23256(t)));
            nbt.method_10566("Tags", tags);
        }
        method_5652(nbt);
        return nbt;
    }

    /** saveSelfNbt: the entity's id and data; false for entities that are not saved (players). */
    public boolean method_5662(class_2487 nbt) {
        if (method_31481() || this instanceof class_1657) return false;
        nbt.method_10582("id", class_1299.method_5890(type).toString());
        method_5647(nbt);
        return true;
    }

    /** readNbt: the common data, then the kind's own. */
    public void method_5651(class_2487 nbt) {
        class_2499 pos = nbt.method_10554("Pos", 6);
        if (pos.size() == 3) {
            x = pos.method_10611(0);
            y = pos.method_10611(1);
            z = pos.method_10611(2);
            if (world != null) world.onEntityMoved(this);
        }
        class_2499 motion = nbt.method_10554("Motion", 6);
        if (motion.size() == 3) velocity = new class_243(motion.method_10611(0), motion.method_10611(1), motion.method_10611(2));
        class_2499 rotation = nbt.method_10554("Rotation", 5);
        if (rotation.size() == 2) {
            yaw = rotation.method_10604(0);
            pitch = rotation.method_10604(1);
        }
        field_6017 = nbt.method_10583("FallDistance");
        fireTicks = nbt.method_10568("Fire");
        onGround = nbt.method_10577("OnGround");
        invulnerable = nbt.method_10577("Invulnerable");
        if (nbt.method_25928("UUID")) method_5826(nbt.method_25926("UUID"));
        if (nbt.method_10573("CustomName", 8)) {
            customName = class_2561.class_2562.method_10877(nbt.method_10558("CustomName"), class_5455.field_40585);
        }
        customNameVisible = nbt.method_10577("CustomNameVisible");
        silent = nbt.method_10577("Silent");
        noGravity = nbt.method_10577("NoGravity");
        if (nbt.method_10573("Tags", 9)) {
            commandTags.clear();
            class_2499 tags = nbt.method_10554("Tags", 8);
            for (int i = 0; i < Math.min(tags.size(), 1024); i++) commandTags.add(tags.method_10608(i));
        }
        method_5749(nbt);
    }

    /** writeCustomDataToNbt: the kind's own data. */
    protected abstract void method_5652(class_2487 nbt);

    /** readCustomDataFromNbt: the kind's own data. */
    protected abstract void method_5749(class_2487 nbt);

    private static class_2499 doubles(double... values) {
        class_2499 list = new class_2499();
        for (double d : values) list.add(class_2489.method_23241(d));
        return list;
    }

    @Override
    public String toString() {
        String world = this.world == null ? "~NULL~" : this.world.toString();
        return getClass().getSimpleName() + "['" + method_5477().getString() + "'/" + uuid + ", l='" + world + "', x="
                + String.format(java.util.Locale.ROOT, "%.2f", x) + ", y=" + String.format(java.util.Locale.ROOT, "%.2f", y)
                + ", z=" + String.format(java.util.Locale.ROOT, "%.2f", z) + "]";
    }

    /** Entity.RemovalReason */
    public enum class_5529 {
        /** KILLED */
        field_26998,
        /** DISCARDED */
        field_26999,
        /** UNLOADED_TO_CHUNK */
        field_27000,
        /** CHANGED_DIMENSION */
        field_27002
    }
}
