// Stand-in for Minecraft 1.21.1 village/VillagerType (intermediary class_3854): only the members the mod uses.
package net.minecraft;

/** The biome style of a villager. */
public final class class_3854 {
    /** PLAINS */
    public static final class_3854 field_17073 = new class_3854("plains");
    /** DESERT */
    public static final class_3854 field_17071 = new class_3854("desert");
    /** SNOW */
    public static final class_3854 field_17077 = new class_3854("snow");
    /** TAIGA */
    public static final class_3854 field_17078 = new class_3854("taiga");

    private final String name;

    private class_3854(String name) {
        this.name = name;
    }

    /** The type of a name, PLAINS for an unknown one. */
    public static class_3854 byName(String name) {
        for (class_3854 t : new class_3854[]{field_17073, field_17071, field_17077, field_17078}) {
            if (t.name.equals(name)) return t;
        }
        return field_17073;
    }

    @Override
    public String toString() { return name; }
}
