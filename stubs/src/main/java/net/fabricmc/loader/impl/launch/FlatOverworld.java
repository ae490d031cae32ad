// Stand-in for the game's world generation: the small overworld the server host part makes on a first start.
package net.fabricmc.loader.impl.launch;

import java.util.Random;

import net.minecraft.class_1299;
import net.minecraft.class_1646;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3218;

/**
 * A flat square of land around the spawn: a bedrock floor, stone, dirt and grass on top; a few oak trees and a
 * pond placed from the world seed; and a few villagers standing near the spawn, as a village's would.
 */
final class FlatOverworld {
    /** Half the side of the generated square, in blocks. */
    static final int RADIUS = 64;
    static final int BEDROCK_Y = -64;
    static final int STONE_TOP = -56;
    static final int DIRT_TOP = -53;
    /** The grass layer; things stand at one above it. */
    static final int SURFACE_Y = -52;
    static final int VILLAGERS = 4;

    private FlatOverworld() {}

    /** Where players appear: on the grass at the centre. */
    static class_2338 spawn() {
        return new class_2338(0, SURFACE_Y + 1, 0);
    }

    /** Lays out the ground, trees and pond, then places the villagers. */
    static void generate(class_3218 world, long seed) {
        Random random = new Random(seed);
        class_2680 bedrock = class_2246.field_9987.method_9564();
        class_2680 stone = class_2246.field_10340.method_9564();
        class_2680 dirt = class_2246.field_10566.method_9564();
        class_2680 grass = class_2246.field_10219.method_9564();
        for (int x = -RADIUS; x < RADIUS; x++) {
            for (int z = -RADIUS; z < RADIUS; z++) {
                world.method_8652(new class_2338(x, BEDROCK_Y, z), bedrock, 2);
                for (int y = BEDROCK_Y + 1; y <= STONE_TOP; y++) world.method_8652(new class_2338(x, y, z), stone, 2);
                for (int y = STONE_TOP + 1; y <= DIRT_TOP; y++) world.method_8652(new class_2338(x, y, z), dirt, 2);
                world.method_8652(new class_2338(x, SURFACE_Y, z), grass, 2);
            }
        }
        pond(world, 10 + random.nextInt(6), -14 - random.nextInt(6));
        int[][] trees = {{-12, -9}, {-16, 8}, {13, 12}, {20, -2}, {-6, 18}, {-22, -18}};
        for (int[] t : trees) tree(world, t[0] + random.nextInt(3) - 1, t[1] + random.nextInt(3) - 1, 4 + random.nextInt(2));
        for (int i = 0; i < VILLAGERS; i++) {
            double angle = Math.PI * 2 * i / VILLAGERS + random.nextDouble() * 0.5;
            double distance = 4.0 + random.nextDouble() * 3.0;
            villager(world, Math.cos(angle) * distance, Math.sin(angle) * distance, random.nextFloat() * 360.0F);
        }
    }

    /** An oval pond two blocks deep in the middle, rimmed with sand. */
    private static void pond(class_3218 world, int cx, int cz) {
        class_2680 water = class_2246.field_10382.method_9564();
        class_2680 sand = class_2246.field_10102.method_9564();
        for (int dx = -4; dx <= 4; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                double d = dx * dx / 16.0 + dz * dz / 9.0;
                if (d > 1.3) continue;
                int x = cx + dx;
                int z = cz + dz;
                if (d > 0.85) {
                    world.method_8652(new class_2338(x, SURFACE_Y, z), sand, 2);
                    continue;
                }
                world.method_8652(new class_2338(x, SURFACE_Y, z), water, 2);
                world.method_8652(new class_2338(x, SURFACE_Y - 1, z), d < 0.4 ? water : sand, 2);
                if (d < 0.4) world.method_8652(new class_2338(x, SURFACE_Y - 2, z), sand, 2);
            }
        }
    }

    /** An oak: a trunk of the height given and a rounded crown of leaves around its top. */
    private static void tree(class_3218 world, int x, int z, int height) {
        class_2680 log = class_2246.field_10431.method_9564();
        class_2680 leaves = class_2246.field_10503.method_9564();
        world.method_8652(new class_2338(x, SURFACE_Y, z), class_2246.field_10566.method_9564(), 2);
        int top = SURFACE_Y + height;
        for (int y = top - 2; y <= top + 1; y++) {
            int r = y >= top ? 1 : 2;
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (r == 2 && Math.abs(dx) == 2 && Math.abs(dz) == 2) continue;
                    if (y == top + 1 && Math.abs(dx) + Math.abs(dz) > 1) continue;
                    world.method_8652(new class_2338(x + dx, y, z + dz), leaves, 2);
                }
            }
        }
        for (int y = SURFACE_Y + 1; y <= top; y++) world.method_8652(new class_2338(x, y, z), log, 2);
    }

    private static void villager(class_3218 world, double x, double z, float yaw) {
        class_1646 villager = class_1299.field_6077.method_5883(world);
        if (villager == null) return;
        villager.method_5808(Math.floor(x) + 0.5, SURFACE_Y + 1, Math.floor(z) + 0.5, yaw, 0.0F);
        villager.method_24830(true);
        world.method_8649(villager);
    }
}
