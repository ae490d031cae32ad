// Stand-in for Minecraft 1.21.1 component/type/FoodComponent (intermediary class_4174): only the members the mod uses.
package net.minecraft;

/**
 * What eating an item gives.
 *
 * @param comp_2491 nutrition
 * @param comp_2492 saturation
 * @param comp_2493 canAlwaysEat
 * @param comp_2494 eatSeconds
 */
public record class_4174(int comp_2491, float comp_2492, boolean comp_2493, float comp_2494) {
}
