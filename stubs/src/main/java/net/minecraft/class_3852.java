// Stand-in for Minecraft 1.21.1 village/VillagerProfession (intermediary class_3852): only the members the mod uses.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A villager profession.
 *
 * @param comp_818 id
 */
public record class_3852(String comp_818) {
    private static final Map<String, class_3852> BY_ID = new LinkedHashMap<>();

    /** NONE */
    public static final class_3852 field_17051 = register("none");
    /** ARMORER */
    public static final class_3852 field_17052 = register("armorer");
    /** BUTCHER */
    public static final class_3852 field_17053 = register("butcher");
    /** CARTOGRAPHER */
    public static final class_3852 field_17054 = register("cartographer");
    /** CLERIC */
    public static final class_3852 field_17055 = register("cleric");
    /** FARMER */
    public static final class_3852 field_17056 = register("farmer");
    /** FISHERMAN */
    public static final class_3852 field_17057 = register("fisherman");
    /** FLETCHER */
    public static final class_3852 field_17058 = register("fletcher");
    /** LEATHERWORKER */
    public static final class_3852 field_17059 = register("leatherworker");
    /** LIBRARIAN */
    public static final class_3852 field_17060 = register("librarian");
    /** MASON */
    public static final class_3852 field_17061 = register("mason");
    /** NITWIT */
    public static final class_3852 field_17062 = register("nitwit");
    /** SHEPHERD */
    public static final class_3852 field_17063 = register("shepherd");
    /** TOOLSMITH */
    public static final class_3852 field_17064 = register("toolsmith");
    /** WEAPONSMITH */
    public static final class_3852 field_17065 = register("weaponsmith");

    private static class_3852 register(String id) {
        class_3852 profession = new class_3852(id);
        BY_ID.put(id, profession);
        return profession;
    }

    /** The profession of an id, NONE for an unknown one. */
    public static class_3852 byId(String id) {
        return BY_ID.getOrDefault(id, field_17051);
    }

    @Override
    public String toString() { return comp_818; }
}
