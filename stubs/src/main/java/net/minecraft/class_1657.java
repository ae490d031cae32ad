// Stand-in for Minecraft 1.21.1 entity/player/PlayerEntity (intermediary class_1657): only the members the mod uses.
package net.minecraft;

import com.mojang.authlib.GameProfile;

import java.util.Map;

/** A player: a game profile, abilities and an inventory that backs the hands and armour. */
public abstract class class_1657 extends class_1309 {
    private final GameProfile gameProfile;
    private final class_1656 abilities = new class_1656();
    private final class_1661 inventory = new class_1661(this);

    protected class_1657(class_1937 world, GameProfile profile) {
        super(class_1299.field_6097, world);
        this.gameProfile = profile;
        method_5826(profile.getId());
    }

    @Override
    protected void method_26827(Map<class_6880<class_1320>, Double> attributes) {
        super.method_26827(attributes);
        attributes.put(class_5134.field_23721, 1.0);
        attributes.put(class_5134.field_23719, 0.1);
    }

    /** getGameProfile */
    public GameProfile method_7334() { return gameProfile; }

    /** getAbilities */
    public class_1656 method_31549() { return abilities; }

    /** getInventory */
    public class_1661 method_31548() { return inventory; }

    /** isCreative */
    public abstract boolean method_7337();

    @Override
    protected class_2561 method_23315() { return class_2561.method_43470(gameProfile.getName()); }

    @Override
    public class_2561 method_5477() { return class_2561.method_43470(gameProfile.getName()); }

    /** sendMessage(Text, boolean overlay) */
    public abstract void method_7353(class_2561 message, boolean overlay);

    /** attack: hits the entity with the player's attack damage. */
    public void method_7324(class_1297 target) {
        // Minecraft's attack also weighs the attack cooldown, critical hits, enchantments,
        // knockback and sweeping, but this stub deals the plain attack damage attribute and swings
        // the main hand.
        target.method_5643(method_48923().method_48802(this), (float) method_45325(class_5134.field_23721));
        method_6104(class_1268.field_5808);
    }

    /** giveItemStack: into the inventory; true when all of it fitted. */
    public boolean method_7270(class_1799 stack) {
        return inventory.method_7394(stack);
    }

    @Override
    public class_1799 method_6118(class_1304 slot) {
        return switch (slot) {
            case field_6173 -> inventory.method_7391();
            case field_6171 -> inventory.field_7544.get(0);
            case field_6166 -> inventory.field_7548.get(0);
            case field_6172 -> inventory.field_7548.get(1);
            case field_6174 -> inventory.field_7548.get(2);
            case field_6169 -> inventory.field_7548.get(3);
            default -> class_1799.field_8037;
        };
    }

    @Override
    public void method_5673(class_1304 slot, class_1799 stack) {
        class_1799 value = stack == null ? class_1799.field_8037 : stack;
        switch (slot) {
            case field_6173 -> inventory.field_7547.set(inventory.field_7545, value);
            case field_6171 -> inventory.field_7544.set(0, value);
            case field_6166 -> inventory.field_7548.set(0, value);
            case field_6172 -> inventory.field_7548.set(1, value);
            case field_6174 -> inventory.field_7548.set(2, value);
            case field_6169 -> inventory.field_7548.set(3, value);
            default -> {
            }
        }
    }

    @Override
    public boolean method_5643(class_1282 source, float amount) {
        if (abilities.field_7480 && !source.method_48789(class_8103.field_42249)) return false;
        // Unlike Minecraft, this stub does not scale damage from difficulty-scaled sources by the
        // world's difficulty before passing it on.
        return super.method_5643(source, amount);
    }

    /** Players are not removed when they die; the server respawns them. */
    @Override
    protected void method_6108() {
        field_6213++;
    }

    @Override
    protected void method_5652(class_2487 nbt) {
        super.method_5652(nbt);
        // Only the selected slot is written here, whereas Minecraft also saves the inventory,
        // abilities and experience.
        nbt.method_10569("SelectedItemSlot", inventory.field_7545);
    }

    @Override
    protected void method_5749(class_2487 nbt) {
        super.method_5749(nbt);
        inventory.field_7545 = nbt.method_10550("SelectedItemSlot");
    }
}
