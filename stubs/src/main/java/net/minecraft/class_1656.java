// Stand-in for Minecraft 1.21.1 entity/player/PlayerAbilities (intermediary class_1656): only the members the mod uses.
package net.minecraft;

/** What a player may do: creative mode, invulnerability, flight. */
public class class_1656 {
    /** invulnerable */
    public boolean field_7480;
    /** flying */
    public boolean field_7479;
    /** allowFlying */
    public boolean field_7478;
    /** creativeMode */
    public boolean field_7477;
    /** allowModifyWorld */
    public boolean field_7476 = true;
}
