// Stand-in for Minecraft 1.21.1 entity/damage/DamageType (intermediary class_8110): only the members the mod uses.
package net.minecraft;

/**
 * A kind of damage.
 *
 * @param comp_1242 msgId
 */
public record class_8110(String comp_1242) {
}
