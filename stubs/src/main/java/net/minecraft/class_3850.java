// Stand-in for Minecraft 1.21.1 village/VillagerData (intermediary class_3850): only the members the mod uses.
package net.minecraft;

/** A villager's type, profession and level (1 to 5). */
public class class_3850 {
    private final class_3854 type;
    private final class_3852 profession;
    private final int level;

    public class_3850(class_3854 type, class_3852 profession, int level) {
        this.type = type;
        this.profession = profession;
        this.level = Math.max(1, level);
    }

    /** getType */
    public class_3854 method_16919() { return type; }

    /** getProfession */
    public class_3852 method_16924() { return profession; }

    /** getLevel */
    public int method_16925() { return level; }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_3850 d && d.type == type && d.profession.equals(profession) && d.level == level;
    }

    @Override
    public int hashCode() { return (type.hashCode() * 31 + profession.hashCode()) * 31 + level; }

    @Override
    public String toString() { return "VillagerData{" + type + ", " + profession + ", " + level + "}"; }
}
