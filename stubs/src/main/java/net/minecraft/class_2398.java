// Stand-in for Minecraft 1.21.1 particle/ParticleTypes (intermediary class_2398): only the members the mod uses.
package net.minecraft;

/** The particle kinds the mod shows. */
public final class class_2398 {
    /** HEART */
    public static final class_2400 field_11201 = simple("heart");
    /** SPLASH */
    public static final class_2400 field_11202 = simple("splash");
    /** NOTE */
    public static final class_2400 field_11204 = simple("note");
    /** ENCHANTED_HIT */
    public static final class_2400 field_11205 = simple("enchanted_hit");
    /** CRIT */
    public static final class_2400 field_11209 = simple("crit");
    /** HAPPY_VILLAGER */
    public static final class_2400 field_11211 = simple("happy_villager");
    /** POOF */
    public static final class_2400 field_11215 = simple("poof");
    /** ITEM */
    public static final class_2396<class_2392> field_11218 = new class_2396<>(class_2960.method_60656("item"));
    /** ENCHANT */
    public static final class_2400 field_11220 = simple("enchant");
    /** ANGRY_VILLAGER */
    public static final class_2400 field_11231 = simple("angry_villager");
    /** SMOKE */
    public static final class_2400 field_11251 = simple("smoke");
    /** FALLING_WATER */
    public static final class_2400 field_18306 = simple("falling_water");
    /** SOUL */
    public static final class_2400 field_23114 = simple("soul");

    private class_2398() {
    }

    private static class_2400 simple(String id) {
        return new class_2400(class_2960.method_60656(id));
    }
}
