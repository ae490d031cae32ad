// Stand-in for Minecraft 1.21.1 entity/passive/VillagerEntity (intermediary class_1646): only the members the mod uses.
package net.minecraft;

import java.util.Map;

/**
 * A villager. Declares the methods the mod's mixins inject into: initDataTracker, mobTick, interactMob,
 * writeCustomDataToNbt, readCustomDataFromNbt, onStruckByLightning (which creates the witch through
 * EntityType.create) and onDeath.
 */
public class class_1646 extends class_3988 {
    private static final class_2940<class_3850> VILLAGER_DATA = class_2945.method_12791(class_1646.class, value -> value);
    private int experience;

    public class_1646(class_1299<? extends class_1646> type, class_1937 world) {
        super(type, world);
        ((class_1409) method_5942()).method_6363(true);
        method_5942().method_6354(true);
    }

    @Override
    protected void method_26827(Map<class_6880<class_1320>, Double> attributes) {
        super.method_26827(attributes);
        attributes.put(class_5134.field_23719, 0.5);
        attributes.put(class_5134.field_23717, 48.0);
    }

    /** initDataTracker: adds the villager data. */
    @Override
    protected void method_5693(class_2945.class_9222 builder) {
        super.method_5693(builder);
        builder.method_56912(VILLAGER_DATA, new class_3850(class_3854.field_17073, class_3852.field_17051, 1));
    }

    /** getVillagerData */
    public class_3850 method_7231() { return field_6011.method_12789(VILLAGER_DATA); }

    /** setVillagerData */
    public void method_7195(class_3850 data) { field_6011.method_12778(VILLAGER_DATA, data); }

    /**
     * mobTick: the vanilla villager looks at the nearest player within eight blocks; its brain (work,
     * gossip, trading) is not simulated here.
     */
    @Override
    protected void method_5958() {
        class_1657 player = method_37908().method_18460(this, 8.0);
        if (player != null) method_5988().method_6226(player, 30.0F, 30.0F);
        super.method_5958();
    }

    /**
     * interactMob: with no trade offers, a villager refuses (shakes its head) and the click is used up;
     * a spawn egg in hand goes to the mob's default handling.
     */
    @Override
    protected class_1269 method_5992(class_1657 player, class_1268 hand) {
        class_1799 stack = player.method_5998(hand);
        if (!(stack.method_7909() instanceof class_1826) && method_5805() && !method_6113()) {
            if (hand == class_1268.field_5808 || method_6109()) {
                method_20507(40);
                if (!method_37908().method_8608()) {
                    method_37908().method_43128(null, method_23317(), method_23318(), method_23321(),
                            class_3417.field_15008, class_3419.field_15254, 1.0F, 1.0F);
                }
            }
            return class_1269.method_29236(method_37908().method_8608());
        }
        return super.method_5992(player, hand);
    }

    /**
     * onStruckByLightning: unless the world is peaceful, the villager becomes a witch, created through
     * EntityType.create, placed where the villager stood and keeping its name; the villager is removed.
     */
    @Override
    public void method_5800(class_3218 world, class_1538 lightning) {
        if (world.method_8407() != class_1267.field_5801) {
            class_1640 witch = class_1299.field_6145.method_5883(world);
            if (witch != null) {
                witch.method_5808(method_23317(), method_23318(), method_23321(), method_36454(), method_36455());
                witch.method_5977(method_5987());
                if (method_16914()) {
                    witch.method_5665(method_5797());
                    witch.method_5880(method_5807());
                }
                witch.method_5971();
                world.method_8649(witch);
                method_31472();
            } else {
                super.method_5800(world, lightning);
            }
        } else {
            super.method_5800(world, lightning);
        }
    }

    /** onDeath */
    @Override
    public void method_6078(class_1282 damageSource) {
        super.method_6078(damageSource);
    }

    /** writeCustomDataToNbt: the villager data and experience. */
    @Override
    protected void method_5652(class_2487 nbt) {
        super.method_5652(nbt);
        class_3850 data = method_7231();
        class_2487 dataNbt = new class_2487();
        dataNbt.method_10582("type", "minecraft:" + data.method_16919());
        dataNbt.method_10582("profession", "minecraft:" + data.method_16924().comp_818());
        dataNbt.method_10569("level", data.method_16925());
        nbt.method_10566("VillagerData", dataNbt);
        nbt.method_10569("Xp", experience);
    }

    /** readCustomDataFromNbt: the villager data and experience. */
    @Override
    protected void method_5749(class_2487 nbt) {
        super.method_5749(nbt);
        if (nbt.method_10573("VillagerData", 10)) {
            class_2487 dataNbt = nbt.method_10562("VillagerData");
            method_7195(new class_3850(class_3854.byName(class_2960.method_60654(dataNbt.method_10558("type")).method_12832()),
                    class_3852.byId(class_2960.method_60654(dataNbt.method_10558("profession")).method_12832()),
                    dataNbt.method_10573("level", 99) ? dataNbt.method_10550("level") : 1));
        }
        if (nbt.method_10573("Xp", 3)) experience = nbt.method_10550("Xp");
    }
}
