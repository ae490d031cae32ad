// Stand-in for Minecraft 1.21.1 entity/mob/ZombieVillagerEntity (intermediary class_1641): only the members the mod uses.
package net.minecraft;

import java.util.UUID;

/**
 * A zombie villager. A golden apple given to it starts its cure; when the cure time runs out,
 * finishConversion turns it back into a villager of its old villager data.
 */
public class class_1641 extends class_1642 {
    private class_3850 villagerData = new class_3850(class_3854.field_17073, class_3852.field_17051, 1);
    private int conversionTimer;
    private UUID converter;

    public class_1641(class_1299<? extends class_1641> type, class_1937 world) {
        super(type, world);
    }

    /** getVillagerData */
    public class_3850 method_7231() { return villagerData; }

    /** setVillagerData */
    public void method_7195(class_3850 data) { this.villagerData = data; }

    /** isConverting */
    public boolean method_7198() { return conversionTimer > 0; }

    /** setConverting(UUID, int delay) */
    public void method_7199(UUID uuid, int delay) {
        this.converter = uuid;
        this.conversionTimer = delay;
    }

    /** interactMob: a golden apple starts the cure (3 to 5 minutes) and is used up. */
    @Override
    protected class_1269 method_5992(class_1657 player, class_1268 hand) {
        class_1799 stack = player.method_5998(hand);
        if (stack.method_31574(class_1802.field_8463)) {
            if (!method_7198()) {
                if (!player.method_31549().field_7477) stack.method_7934(1);
                if (!method_37908().method_8608()) {
                    method_7199(player.method_5667(), 3600 + method_37908().random().nextInt(2401));
                }
            }
            return class_1269.field_5812;
        }
        return super.method_5992(player, hand);
    }

    @Override
    public void method_5773() {
        if (!method_37908().method_8608() && method_5805() && method_7198()) {
            conversionTimer--;
            if (conversionTimer <= 0 && method_37908() instanceof class_3218 world) {
                method_7197(world);
                return;
            }
        }
        super.method_5773();
    }

    /** finishConversion: becomes a villager again (convertTo), of its old villager data. */
    protected void method_7197(class_3218 world) {
        class_1646 villager = this.method_29243(class_1299.field_6077, false);
        if (villager == null) return;
        villager.method_7195(villagerData);
    }

    @Override
    protected void method_5652(class_2487 nbt) {
        super.method_5652(nbt);
        class_2487 dataNbt = new class_2487();
        dataNbt.method_10582("type", "minecraft:" + villagerData.method_16919());
        dataNbt.method_10582("profession", "minecraft:" + villagerData.method_16924().comp_818());
        dataNbt.method_10569("level", villagerData.method_16925());
        nbt.method_10566("VillagerData", dataNbt);
        nbt.method_10569("ConversionTime", method_7198() ? conversionTimer : -1);
        if (converter != null) nbt.method_25927("ConversionPlayer", converter);
    }

    @Override
    protected void method_5749(class_2487 nbt) {
        super.method_5749(nbt);
        if (nbt.method_10573("VillagerData", 10)) {
            class_2487 dataNbt = nbt.method_10562("VillagerData");
            villagerData = new class_3850(class_3854.byName(class_2960.method_60654(dataNbt.method_10558("type")).method_12832()),
                    class_3852.byId(class_2960.method_60654(dataNbt.method_10558("profession")).method_12832()),
                    dataNbt.method_10573("level", 99) ? dataNbt.method_10550("level") : 1);
        }
        if (nbt.method_10573("ConversionTime", 99) && nbt.method_10550("ConversionTime") > -1) {
            method_7199(nbt.method_25928("ConversionPlayer") ? nbt.method_25926("ConversionPlayer") : null,
                    nbt.method_10550("ConversionTime"));
        }
    }
}
