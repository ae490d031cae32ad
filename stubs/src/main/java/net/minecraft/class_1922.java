// Stand-in for Minecraft 1.21.1 world/BlockView (intermediary class_1922): only the members the mod uses.
package net.minecraft;

/** Read access to the blocks of a world. */
public interface class_1922 {
    /** getBlockState */
    class_2680 method_8320(class_2338 pos);

    /** getFluidState */
    class_3610 method_8316(class_2338 pos);

    /** getBlockEntity */
    class_2586 method_8321(class_2338 pos);

    /** raycast(RaycastContext) */
    class_3965 method_17742(class_3959 context);
}
