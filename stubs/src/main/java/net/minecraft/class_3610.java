// Stand-in for Minecraft 1.21.1 fluid/FluidState (intermediary class_3610): only the members the mod uses.
package net.minecraft;

/** The fluid in a block: the empty fluid for most blocks, a source of water or lava for those. */
public final class class_3610 {
    private final class_3611 fluid;

    class_3610(class_3611 fluid) {
        this.fluid = fluid;
    }

    /** isEmpty */
    public boolean method_15769() { return fluid == class_3611.EMPTY; }

    /** isIn(TagKey) */
    public boolean method_15767(class_6862<class_3611> tag) { return tag.contains(fluid.id()); }

    @Override
    public String toString() { return "FluidState{" + fluid + "}"; }
}
