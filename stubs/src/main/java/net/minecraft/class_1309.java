// Stand-in for Minecraft 1.21.1 entity/LivingEntity (intermediary class_1309): only the members the mod uses.
package net.minecraft;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * A living entity: health, attributes, equipment, hands, damage and death, knockback and sleeping.
 * Damage runs vanilla's order (invulnerability frames, shield blocking, armour, attacker, knockback,
 * death) and fires Fabric API's ALLOW_DAMAGE and AFTER_DAMAGE where Fabric API's own mixin does.
 */
public abstract class class_1309 extends class_1297 {
    private final Map<class_6880<class_1320>, class_1324> attributes = new LinkedHashMap<>();
    private final EnumMap<class_1304, class_1799> equipment = new EnumMap<>(class_1304.class);
    private float health;
    private boolean dead;
    /** deathTime: ticks since death */
    public int field_6213;
    /** hurtTime: ticks left of the hurt animation */
    public int field_6235;
    /** maxHurtTime */
    public int field_6254;
    private float lastDamageTaken;
    private class_1309 attacker;
    private int lastAttackedTime;
    private class_1268 activeHand = class_1268.field_5808;
    private class_1799 activeItemStack = class_1799.field_8037;
    private int itemUseTicks;
    private boolean handSwinging;
    private int handSwingTicks;
    private class_1268 preferredHand = class_1268.field_5808;
    private class_2338 sleepingPosition;
    private float forwardSpeed;
    private float sidewaysSpeed;
    protected boolean jumping;

    protected class_1309(class_1299<? extends class_1309> type, class_1937 world) {
        super(type, world);
        Map<class_6880<class_1320>, Double> defaults = new LinkedHashMap<>();
        method_26827(defaults);
        for (Map.Entry<class_6880<class_1320>, Double> e : defaults.entrySet()) {
            attributes.put(e.getKey(), new class_1324(e.getKey(), this, e.getValue()));
        }
        this.health = method_6063();
    }

    /**
     * Registers no tracked data, unlike Minecraft, which tracks health, living flags and the
     * sleeping position here; in this stub those are plain fields.
     */
    @Override
    protected void method_5693(class_2945.class_9222 builder) {
    }

    /**
     * createLivingAttributes: the attributes this kind has, with their base values. Kinds add theirs after
     * calling super.
     */
    protected void method_26827(Map<class_6880<class_1320>, Double> attributes) {
        // Gives only these five attributes, while Minecraft 1.21 also adds gravity, scale, step
        // height, safe fall distance, jump strength and more, so reading those here throws.
        attributes.put(class_5134.field_23716, 20.0);
        attributes.put(class_5134.field_23718, 0.0);
        attributes.put(class_5134.field_23719, 0.7);
        attributes.put(class_5134.field_23724, 0.0);
        attributes.put(class_5134.field_23725, 0.0);
    }

    // --- attributes -----------------------------------------------------------------------------

    /** getAttributeInstance: null for an attribute this kind does not have. */
    public class_1324 method_5996(class_6880<class_1320> attribute) {
        return attributes.get(attribute);
    }

    /** getAttributeValue: fails for an attribute this kind does not have, as Minecraft does. */
    public double method_45325(class_6880<class_1320> attribute) {
        class_1324 instance = attributes.get(attribute);
        if (instance == null) {
            throw new IllegalArgumentException("Can't find attribute " + attribute.method_40230().map(k -> k.method_29177().toString()).orElse("?"));
        }
        return instance.method_6194();
    }

    /** What the equipment adds to an attribute: armour and toughness of worn armour, the held weapon's damage. */
    double equipmentBonus(class_6880<class_1320> attribute) {
        double bonus = 0.0;
        if (attribute == class_5134.field_23724 || attribute == class_5134.field_23725) {
            for (class_1304 slot : class_1304.values()) {
                if (!slot.method_46643()) continue;
                if (method_6118(slot).method_7909() instanceof class_1738 armor && armor.method_7685() == slot) {
                    bonus += attribute == class_5134.field_23724 ? armor.method_7687() : armor.method_26353();
                }
            }
        } else if (attribute == class_5134.field_23721) {
            if (method_6047().method_7909() instanceof class_1831 tool) bonus += tool.attackDamage() - 1.0F;
        }
        return bonus;
    }

    /** getArmor */
    public int method_6096() { return class_3532.method_15357(method_45325(class_5134.field_23724)); }

    /** getMovementSpeed */
    public float method_6029() { return (float) method_45325(class_5134.field_23719); }

    // --- health ---------------------------------------------------------------------------------

    /** getHealth */
    public float method_6032() { return health; }

    /** setHealth */
    public void method_6033(float health) { this.health = class_3532.method_15363(health, 0.0F, method_6063()); }

    /** getMaxHealth */
    public float method_6063() { return (float) method_45325(class_5134.field_23716); }

    /** heal */
    public void method_6025(float amount) {
        if (health > 0.0F) method_6033(health + amount);
    }

    /** isDead */
    public boolean method_29504() { return health <= 0.0F; }

    @Override
    public boolean method_5805() { return !method_31481() && health > 0.0F; }

    /** isBaby */
    public boolean method_6109() { return false; }

    @Override
    public float method_55693() { return method_6109() ? 0.5F : 1.0F; }

    // --- equipment and hands --------------------------------------------------------------------

    /** getEquippedStack */
    public class_1799 method_6118(class_1304 slot) {
        return equipment.getOrDefault(slot, class_1799.field_8037);
    }

    /** equipStack */
    public void method_5673(class_1304 slot, class_1799 stack) {
        equipment.put(slot, stack == null ? class_1799.field_8037 : stack);
    }

    /** getMainHandStack */
    public class_1799 method_6047() { return method_6118(class_1304.field_6173); }

    /** getOffHandStack */
    public class_1799 method_6079() { return method_6118(class_1304.field_6171); }

    /** getStackInHand */
    public class_1799 method_5998(class_1268 hand) {
        return method_6118(hand == class_1268.field_5808 ? class_1304.field_6173 : class_1304.field_6171);
    }

    /** getPreferredEquipmentSlot: an armour piece's slot, the off hand for a shield, else the main hand. */
    public class_1304 method_32326(class_1799 stack) {
        // Only armour items and shields are handled, while Minecraft also sends elytra to the
        // chest and heads and carved pumpkins to the head slot.
        if (stack.method_7909() instanceof class_1738 armor) return armor.method_7685();
        if (stack.method_31574(class_1802.field_8255)) return class_1304.field_6171;
        return class_1304.field_6173;
    }

    /** setCurrentHand: starts using the item in the hand. */
    public void method_6019(class_1268 hand) {
        class_1799 stack = method_5998(hand);
        if (stack.method_7960() || method_6115()) return;
        activeItemStack = stack;
        activeHand = hand;
        itemUseTicks = 0;
    }

    /** clearActiveItem */
    public void method_6021() {
        activeItemStack = class_1799.field_8037;
        itemUseTicks = 0;
    }

    /** isUsingItem */
    public boolean method_6115() { return !activeItemStack.method_7960(); }

    /** getActiveHand */
    public class_1268 method_6058() { return activeHand; }

    /** isBlocking: raising a shield for at least 5 ticks. */
    public boolean method_6039() {
        return method_6115() && activeItemStack.method_31574(class_1802.field_8255) && itemUseTicks >= 5;
    }

    /** swingHand */
    public void method_6104(class_1268 hand) {
        // The 6-tick swing is fixed here, while Minecraft lengthens or shortens it with Haste and
        // Mining Fatigue and, on a server, sends the swing to watching players.
        if (!handSwinging || handSwingTicks >= 3 || handSwingTicks < 0) {
            handSwingTicks = -1;
            handSwinging = true;
            preferredHand = hand;
        }
    }

    /** getHandSwingProgress(tickDelta): 0..1 through the 6-tick swing. */
    public float method_6055(float tickDelta) {
        if (!handSwinging) return 0.0F;
        return Math.max(0.0F, Math.min(1.0F, (handSwingTicks + tickDelta) / 6.0F));
    }

    // --- combat ---------------------------------------------------------------------------------

    /** getAttacker: the last entity that hurt this one, within 100 ticks. */
    public class_1309 method_6065() { return attacker; }

    /** setAttacker */
    public void method_6015(class_1309 attacker) {
        this.attacker = attacker;
        this.lastAttackedTime = this.field_6012;
    }

    /** tryAttack: a melee hit with this entity's attack damage. */
    public boolean method_6121(class_1297 target) {
        // Deals damage for any living entity, unlike Minecraft's LivingEntity.tryAttack, which
        // only records the attack and returns false, leaving real hits to mob and player code.
        float damage = method_5996(class_5134.field_23721) != null ? (float) method_45325(class_5134.field_23721) : 1.0F;
        class_1282 source = this instanceof class_1657 player ? method_48923().method_48802(player)
                : method_48923().method_48812(this);
        boolean hit = target.method_5643(source, damage);
        method_6104(class_1268.field_5808);
        return hit;
    }

    /** takeKnockback(strength, x, z): pushed away from the direction (x, z). */
    public void method_6005(double strength, double x, double z) {
        strength *= 1.0 - method_45325(class_5134.field_23718);
        if (strength <= 0.0) return;
        class_243 v = method_18798();
        class_243 push = new class_243(x, 0.0, z).method_1029().method_1021(strength);
        method_18800(v.field_1352 / 2.0 - push.field_1352,
                method_24828() ? Math.min(0.4, v.field_1351 / 2.0 + strength) : v.field_1351,
                v.field_1350 / 2.0 - push.field_1350);
    }

    /** canSee: nothing solid between the eyes, within 128 blocks. */
    public boolean method_6057(class_1297 entity) {
        if (entity.method_37908() != method_37908()) return false;
        class_243 from = method_33571();
        class_243 to = entity.method_33571();
        if (to.method_1022(from) > 128.0) return false;
        return method_37908().method_17742(new class_3959(from, to, class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348, this)).method_17783() == class_239.class_240.field_1333;
    }

    @Override
    public void method_5768() {
        method_5643(method_48923().genericKill(), Float.MAX_VALUE);
    }

    /**
     * damage: vanilla's order. Returns whether the hit went through; a blocked hit reports false.
     */
    @Override
    public boolean method_5643(class_1282 source, float amount) {
        if (method_5679(source)) return false;
        if (method_37908().method_8608()) return false;
        if (method_29504()) return false;
        if (source.method_48789(class_8103.field_42246) && method_5753()) return false;
        if (!ServerLivingEntityEvents.ALLOW_DAMAGE.invoker().allowDamage(this, source, amount)) return false;
        if (method_6113()) method_18400();
        float baseDamage = amount;
        boolean blocked = false;
        // A blocked hit here costs the shield no durability and skips the attacker's
        // takeShieldHit, both of which Minecraft does.
        if (amount > 0.0F && blockedByShield(source)) {
            amount = 0.0F;
            blocked = true;
        }
        boolean fresh = true;
        float dealt;
        if (field_6008 > 10 && !source.method_48789(class_8103.field_42249)) {
            if (amount <= lastDamageTaken) return false;
            dealt = applyDamage(source, amount - lastDamageTaken);
            lastDamageTaken = amount;
            fresh = false;
        } else {
            lastDamageTaken = amount;
            field_6008 = 20;
            dealt = applyDamage(source, amount);
            field_6254 = 10;
            field_6235 = field_6254;
        }
        class_1297 responsible = source.method_5529();
        if (responsible instanceof class_1309 living) method_6015(living);
        // Knockback ignores the no-knockback damage type tag that Minecraft checks before pushing.
        if (fresh && responsible != null && !blocked) {
            double dx = responsible.method_23317() - method_23317();
            double dz = responsible.method_23321() - method_23321();
            if (dx * dx + dz * dz < 1.0E-4) {
                dx = (method_37908().random().nextDouble() - method_37908().random().nextDouble()) * 0.01;
                dz = (method_37908().random().nextDouble() - method_37908().random().nextDouble()) * 0.01;
            }
            method_6005(0.4, dx, dz);
        }
        if (method_29504()) {
            method_6078(source);
        } else {
            ServerLivingEntityEvents.AFTER_DAMAGE.invoker().afterDamage(this, source, baseDamage, dealt, blocked);
        }
        return !blocked;
    }

    /** blockedByShield: a raised shield stops a hit whose source is in front. */
    private boolean blockedByShield(class_1282 source) {
        class_1297 from = source.method_5526();
        if (!method_6039() || from == null) return false;
        class_243 look = method_5828(1.0F);
        class_243 toSource = from.method_19538().method_1020(method_19538());
        toSource = new class_243(toSource.field_1352, 0.0, toSource.field_1350).method_1029();
        return toSource.method_1026(new class_243(look.field_1352, 0.0, look.field_1350)) > 0.0;
    }

    /** applyDamage: armour, then health; returns the health taken. */
    private float applyDamage(class_1282 source, float amount) {
        if (method_5655() && !source.method_48789(class_8103.field_42249)) return 0.0F;
        // Only armour lowers the hit here, while Minecraft also applies Resistance, protection
        // enchantments and absorption, wears the armour and records the hit in the damage tracker.
        if (!source.method_48789(class_8103.field_42241)) {
            amount = class_1280.method_5496(this, amount, source, (float) method_6096(),
                    (float) method_45325(class_5134.field_23725));
        }
        if (amount <= 0.0F) return 0.0F;
        float before = health;
        method_6033(health - amount);
        return before - health;
    }

    /**
     * handleFallDamage: vanilla's fall damage, ceil((distance - 3) * multiplier), from the fall source.
     */
    @Override
    public boolean method_5747(float fallDistance, float damageMultiplier, class_1282 source) {
        // The 3-block allowance and the multiplier are fixed here, while Minecraft 1.21 reads the
        // safe fall distance and fall damage multiplier attributes and lets Jump Boost lower the
        // damage; a 7-block fall at multiplier 1 gives ceil(4) = 4.
        int damage = (int) Math.ceil((fallDistance - 3.0F) * damageMultiplier);
        if (damage <= 0) return false;
        method_5643(source, damage);
        return true;
    }

    /**
     * onDeath: marks the entity dead, wakes it, lets the attacker react (onKilledOther) and takes the dying
     * pose; the entity is removed 20 ticks later.
     */
    public void method_6078(class_1282 damageSource) {
        if (method_31481() || dead) return;
        if (method_6113()) method_18400();
        dead = true;
        class_1297 killer = damageSource.method_5529();
        // No loot, experience or death message comes from this stub's death, as they do in
        // Minecraft.
        if (method_37908() instanceof class_3218 world && killer != null) {
            killer.method_5874(world, this);
        }
        method_18380(class_4050.field_18082);
    }

    // --- sleeping -------------------------------------------------------------------------------

    /** getSleepingPosition */
    public Optional<class_2338> method_18398() { return Optional.ofNullable(sleepingPosition); }

    /** isSleeping */
    public boolean method_6113() { return sleepingPosition != null; }

    /** sleep: lies down in the bed (or on the spot) at the position. */
    public void method_18403(class_2338 pos) {
        class_2680 state = method_37908().method_8320(pos);
        if (state.method_26204() instanceof class_2244) {
            method_37908().method_8652(pos, state.method_11657(class_2244.field_9968, true), 3);
        }
        method_18380(class_4050.field_18078);
        method_5814(pos.method_10263() + 0.5, pos.method_10264() + 0.6875, pos.method_10260() + 0.5);
        sleepingPosition = pos.method_10062();
        method_18799(class_243.field_1353);
    }

    /** wakeUp: gets up beside the bed (or where it lay) and stands. */
    public void method_18400() {
        if (sleepingPosition != null) {
            class_2338 pos = sleepingPosition;
            class_2680 state = method_37908().method_8320(pos);
            if (state.method_26204() instanceof class_2244) {
                method_37908().method_8652(pos, state.method_11657(class_2244.field_9968, false), 3);
                // Stands the entity on the bed block here, while Minecraft looks for a free spot
                // around the bed and turns the entity toward it.
                method_5814(pos.method_10263() + 0.5, pos.method_10264() + 0.5625, pos.method_10260() + 0.5);
            } else {
                method_5814(pos.method_10263() + 0.5, pos.method_10264(), pos.method_10260() + 0.5);
            }
        }
        method_18380(class_4050.field_18076);
        sleepingPosition = null;
    }

    /** getSleepingDirection: the facing of the bed slept in, or null. */
    public class_2350 method_18401() {
        class_2338 pos = method_18398().orElse(null);
        if (pos == null) return null;
        class_2680 state = method_37908().method_8320(pos);
        return state.method_26204() instanceof class_2244 ? state.method_11654(class_2244.field_11177) : null;
    }

    // --- movement input -------------------------------------------------------------------------

    /** setForwardSpeed */
    public void method_5930(float speed) { this.forwardSpeed = speed; }

    /** setSidewaysSpeed */
    public void method_5938(float speed) { this.sidewaysSpeed = speed; }

    /** setJumping */
    public void method_6100(boolean jumping) { this.jumping = jumping; }

    // --- ticking --------------------------------------------------------------------------------

    @Override
    public void method_5773() {
        super.method_5773();
        if (method_6115()) itemUseTicks++;
        if (handSwinging) {
            handSwingTicks++;
            if (handSwingTicks >= 6) {
                handSwingTicks = 0;
                handSwinging = false;
            }
        }
        // A dead entity stops moving here, while Minecraft keeps running tickMovement until it is
        // removed, so bodies still fall.
        if (!method_29504()) method_6007();
        if (field_6235 > 0) field_6235--;
        if (attacker != null && (!attacker.method_5805() || field_6012 - lastAttackedTime > 100)) attacker = null;
        if (method_29504()) method_6108();
    }

    @Override
    public void method_5670() {
        super.method_5670();
        if (method_5805() && method_5757()) method_5643(method_48923().inWall(), 1.0F);
    }

    /** tickMovement: thinking, then moving: input speeds, jumping, gravity and velocity. */
    public void method_6007() {
        if (!method_6113()) {
            method_6023();
            if (jumping && (method_24828() || method_5799())) {
                method_18800(method_18798().field_1352, method_5799() ? 0.04 + Math.max(0.0, method_18798().field_1351) : 0.42,
                        method_18798().field_1350);
                method_24830(false);
            }
            if (forwardSpeed != 0.0F || sidewaysSpeed != 0.0F) {
                double speed = method_6029() * 0.45;
                double yawRad = Math.toRadians(method_36454());
                double fx = -Math.sin(yawRad) * forwardSpeed + Math.cos(yawRad) * sidewaysSpeed;
                double fz = Math.cos(yawRad) * forwardSpeed + Math.sin(yawRad) * sidewaysSpeed;
                method_5784(fx * speed, 0.0, fz * speed);
            }
            moveWithVelocity();
        }
    }

    /** tickNewAi: the thinking step; mobs override. */
    protected void method_6023() {
    }

    /** updatePostDeath: removes the body 20 ticks after death. */
    protected void method_6108() {
        field_6213++;
        if (field_6213 >= 20 && !method_31481()) method_5650(class_1297.class_5529.field_26998);
    }

    // --- saving ---------------------------------------------------------------------------------

    @Override
    protected void method_5652(class_2487 nbt) {
        // Saves no attributes, status effects, absorption or hurt timestamp, which Minecraft
        // writes here.
        nbt.method_10548("Health", health);
        nbt.method_10575("HurtTime", (short) field_6235);
        nbt.method_10575("DeathTime", (short) field_6213);
        if (sleepingPosition != null) {
            nbt.method_10569("SleepingX", sleepingPosition.method_10263());
            nbt.method_10569("SleepingY", sleepingPosition.method_10264());
            nbt.method_10569("SleepingZ", sleepingPosition.method_10260());
        }
        // Equipment is saved for every living entity here, while in Minecraft only MobEntity
        // writes ArmorItems and HandItems.
        class_2499 armor = new class_2499();
        for (class_1304 slot : new class_1304[]{class_1304.field_6166, class_1304.field_6172, class_1304.field_6174, class_1304.field_6169}) {
            armor.add(stackNbt(method_6118(slot)));
        }
        nbt.method_10566("ArmorItems", armor);
        class_2499 hands = new class_2499();
        hands.add(stackNbt(method_6047()));
        hands.add(stackNbt(method_6079()));
        nbt.method_10566("HandItems", hands);
    }

    @Override
    protected void method_5749(class_2487 nbt) {
        if (nbt.method_10573("Health", 99)) health = nbt.method_10583("Health");
        field_6235 = nbt.method_10568("HurtTime");
        field_6213 = nbt.method_10568("DeathTime");
        if (nbt.method_10573("SleepingX", 99) && nbt.method_10573("SleepingY", 99) && nbt.method_10573("SleepingZ", 99)) {
            sleepingPosition = new class_2338(nbt.method_10550("SleepingX"), nbt.method_10550("SleepingY"), nbt.method_10550("SleepingZ"));
            method_18380(class_4050.field_18078);
        }
        if (nbt.method_10573("ArmorItems", 9)) {
            class_2499 armor = nbt.method_10554("ArmorItems", 10);
            class_1304[] slots = {class_1304.field_6166, class_1304.field_6172, class_1304.field_6174, class_1304.field_6169};
            for (int i = 0; i < Math.min(armor.size(), 4); i++) method_5673(slots[i], stackFrom(armor.method_10602(i)));
        }
        if (nbt.method_10573("HandItems", 9)) {
            class_2499 hands = nbt.method_10554("HandItems", 10);
            if (hands.size() > 0) method_5673(class_1304.field_6173, stackFrom(hands.method_10602(0)));
            if (hands.size() > 1) method_5673(class_1304.field_6171, stackFrom(hands.method_10602(1)));
        }
    }

    private static class_2520 stackNbt(class_1799 stack) {
        return stack.method_7960() ? new class_2487() : stack.method_57358(class_5455.field_40585);
    }

    private static class_1799 stackFrom(class_2487 nbt) {
        return nbt.method_33133() ? class_1799.field_8037
                : class_1799.method_57360(class_5455.field_40585, nbt).orElse(class_1799.field_8037);
    }
}
