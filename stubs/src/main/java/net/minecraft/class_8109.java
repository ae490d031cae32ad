// Stand-in for Minecraft 1.21.1 entity/damage/DamageSources (intermediary class_8109): only the members the mod uses.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

/** Makes the damage sources of a world. */
public class class_8109 {
    private final Map<String, class_6880<class_8110>> types = new HashMap<>();

    private class_6880<class_8110> type(String id, String msgId) {
        return types.computeIfAbsent(id, k -> class_6880.of(
                class_5321.method_29179(class_7924.field_42534, class_2960.method_60656(id)), new class_8110(msgId)));
    }

    private class_1282 of(String id, String msgId) {
        return new class_1282(type(id, msgId));
    }

    /** playerAttack */
    public class_1282 method_48802(class_1657 attacker) {
        return new class_1282(type("player_attack", "player"), attacker);
    }

    /** mobAttack */
    public class_1282 method_48812(class_1309 attacker) {
        return new class_1282(type("mob_attack", "mob"), attacker);
    }

    /** An arrow or other projectile fired by the attacker. */
    public class_1282 arrow(class_1297 projectile, class_1297 attacker) {
        return new class_1282(type("arrow", "arrow"), projectile, attacker);
    }

    /** Indirect magic, as a witch's thrown potion deals. */
    public class_1282 indirectMagic(class_1297 source, class_1297 attacker) {
        return new class_1282(type("indirect_magic", "indirectMagic"), source, attacker);
    }

    /** fall */
    public class_1282 method_48827() { return of("fall", "fall"); }

    /** Generic damage. */
    public class_1282 generic() { return of("generic", "generic"); }

    /** The damage of /kill. */
    public class_1282 genericKill() { return of("generic_kill", "genericKill"); }

    /** A lightning strike. */
    public class_1282 lightningBolt() { return of("lightning_bolt", "lightningBolt"); }

    /** Burning. */
    public class_1282 onFire() { return of("on_fire", "onFire"); }

    /** Lava. */
    public class_1282 lava() { return of("lava", "lava"); }

    /** Suffocating in a block. */
    public class_1282 inWall() { return of("in_wall", "inWall"); }

    /** Drowning. */
    public class_1282 drown() { return of("drown", "drown"); }

    /** Falling out of the world. */
    public class_1282 outOfWorld() { return of("out_of_world", "outOfWorld"); }
}
