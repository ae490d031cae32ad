// Stand-in for Minecraft 1.21.1 item/trim/ArmorTrimPattern (intermediary class_8056): only the members the mod uses.
package net.minecraft;

/**
 * The pattern of an armour trim.
 *
 * @param assetId   the id its model textures are named after
 * @param comp_1905 decal: whether the pattern is drawn as a decal
 */
public record class_8056(class_2960 assetId, boolean comp_1905) {
}
