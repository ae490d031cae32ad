// Stand-in for Minecraft 1.21.1 entity/damage/DamageSource (intermediary class_1282): only the members the mod uses.
package net.minecraft;

/** A cause of damage: its type, the entity that dealt it directly and the one responsible. */
public class class_1282 {
    private final class_6880<class_8110> type;
    private final class_1297 source;
    private final class_1297 attacker;

    public class_1282(class_6880<class_8110> type, class_1297 source, class_1297 attacker) {
        this.type = type;
        this.source = source;
        this.attacker = attacker;
    }

    public class_1282(class_6880<class_8110> type, class_1297 attacker) {
        this(type, attacker, attacker);
    }

    public class_1282(class_6880<class_8110> type) {
        this(type, null, null);
    }

    /** getName: the message id of the damage type ("player", "mob", "fall"...). */
    public String method_5525() { return type.comp_349().comp_1242(); }

    /** getSource: the entity that directly dealt the damage (an arrow, or the attacker itself). */
    public class_1297 method_5526() { return source; }

    /** getAttacker: the entity responsible. */
    public class_1297 method_5529() { return attacker; }

    /** isIn(TagKey) */
    public boolean method_48789(class_6862<class_8110> tag) {
        return type.method_40230().map(k -> tag.contains(k.method_29177())).orElse(false);
    }

    @Override
    public String toString() {
        return "DamageSource (" + method_5525() + ")";
    }
}
