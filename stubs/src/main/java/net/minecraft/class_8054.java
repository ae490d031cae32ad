// Stand-in for Minecraft 1.21.1 item/trim/ArmorTrimMaterial (intermediary class_8054): only the members the mod uses.
package net.minecraft;

/**
 * The material of an armour trim.
 *
 * @param comp_1207 assetName
 */
public record class_8054(String comp_1207) {
}
