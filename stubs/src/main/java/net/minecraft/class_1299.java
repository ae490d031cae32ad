// Stand-in for Minecraft 1.21.1 entity/EntityType (intermediary class_1299): only the members the mod uses.
package net.minecraft;

import java.util.Optional;

/** An entity kind: its id, size and factory. */
public final class class_1299<T extends class_1297> {
    /** VILLAGER */
    public static final class_1299<class_1646> field_6077 = register("villager", class_1646::new, 0.6F, 1.95F);
    /** ZOMBIE_VILLAGER */
    public static final class_1299<class_1641> field_6054 = register("zombie_villager", class_1641::new, 0.6F, 1.95F);
    /** ZOMBIE */
    public static final class_1299<class_1642> field_6051 = register("zombie", class_1642::new, 0.6F, 1.95F);
    /** DROWNED */
    public static final class_1299<class_1551> field_6123 = register("drowned", class_1551::new, 0.6F, 1.95F);
    /** WITCH */
    public static final class_1299<class_1640> field_6145 = register("witch", class_1640::new, 0.6F, 1.95F);
    /** PILLAGER */
    public static final class_1299<class_1604> field_6105 = register("pillager", class_1604::new, 0.6F, 1.95F);
    /** SKELETON */
    public static final class_1299<class_1613> field_6137 = register("skeleton", class_1613::new, 0.6F, 1.99F);
    /** WITHER_SKELETON */
    public static final class_1299<class_1639> field_6076 = register("wither_skeleton", class_1639::new, 0.7F, 2.4F);
    /** CREEPER */
    public static final class_1299<class_1548> field_6046 = register("creeper", class_1548::new, 0.6F, 1.7F);
    /** ENDERMAN */
    public static final class_1299<class_1560> field_6091 = register("enderman", class_1560::new, 0.6F, 2.9F);
    /** IRON_GOLEM */
    public static final class_1299<class_1439> field_6147 = register("iron_golem", class_1439::new, 1.4F, 2.7F);
    /** ITEM */
    public static final class_1299<class_1542> field_6052 = register("item", class_1542::new, 0.25F, 0.25F);
    /** TEXT_DISPLAY */
    public static final class_1299<class_8113.class_8123> field_42457 = register("text_display", class_8113.class_8123::new, 0.0F, 0.0F);
    /** LIGHTNING_BOLT */
    public static final class_1299<class_1538> field_6112 = register("lightning_bolt", class_1538::new, 0.0F, 0.0F);
    /** PLAYER: players are made by the server for a connection, not by this factory. */
    public static final class_1299<class_1657> field_6097 = register("player", null, 0.6F, 1.8F);

    private final class_4049<T> factory;
    private final float width;
    private final float height;

    private class_1299(class_4049<T> factory, float width, float height) {
        this.factory = factory;
        this.width = width;
        this.height = height;
    }

    private static <T extends class_1297> class_1299<T> register(String id, class_4049<T> factory, float width, float height) {
        return class_7923.field_41177.register(class_2960.method_60656(id), new class_1299<>(factory, width, height));
    }

    /** Loads this class, which registers every entity type. */
    static void bootstrap() {
    }

    /** create(World): a new entity of this type in the world (not yet spawned), or null. */
    public T method_5883(class_1937 world) {
        return factory == null ? null : factory.create(this, world);
    }

    /** getWidth */
    public float method_17685() { return width; }

    /** getHeight */
    public float method_17686() { return height; }

    /** getTranslationKey: "entity.minecraft.villager". */
    public String method_5882() {
        class_2960 id = class_7923.field_41177.method_10221(this);
        return "entity." + id.method_12836() + "." + id.method_12832();
    }

    /** getName */
    public class_2561 method_5897() { return class_2561.method_43471(method_5882()); }

    /** getUntranslatedName: the last part of the translation key. */
    public String method_5876() {
        String key = method_5882();
        return key.substring(key.lastIndexOf('.') + 1);
    }

    /** getId(EntityType) */
    public static class_2960 method_5890(class_1299<?> type) {
        return class_7923.field_41177.method_10221(type);
    }

    /** get(String): the type of an id. */
    public static Optional<class_1299<?>> method_5898(String id) {
        class_2960 key = class_2960.method_60654(id);
        return class_7923.field_41177.method_10250(key) ? Optional.of(class_7923.field_41177.method_10223(key)) : Optional.empty();
    }

    /**
     * getEntityFromNbt(NbtCompound, World): creates the entity the "id" of a saved compound names and reads
     * the compound into it.
     */
    public static Optional<class_1297> method_5892(class_2487 nbt, class_1937 world) {
        return method_5898(nbt.method_10558("id")).map(type -> {
            class_1297 entity = type.method_5883(world);
            if (entity != null) entity.method_5651(nbt);
            return entity;
        });
    }

    @Override
    public String toString() {
        return method_5876();
    }

    /** EntityType.EntityFactory */
    @FunctionalInterface
    public interface class_4049<T extends class_1297> {
        /** create */
        T create(class_1299<T> type, class_1937 world);
    }
}
