// Stand-in for Minecraft 1.21.1 client/render/VertexConsumer (intermediary class_4588): receives what a render call drew.
package net.minecraft;

/**
 * Where drawing goes. The stand-in renderer does not make vertices: each model part, item or label
 * tells its consumer what it drew, in one line of text.
 */
public interface class_4588 {
    /** Stand-in member: one drawn piece, e.g. "part head [1 cuboid] pivot ... at ...". */
    void drawn(String what);
}
