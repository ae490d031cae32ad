// Stand-in for Minecraft 1.21.1 entity/passive/MerchantEntity (intermediary class_3988): only the members the mod uses.
package net.minecraft;

/** A mob that trades; here it keeps the head shaking of a refused trade. */
public abstract class class_3988 extends class_1296 {
    private int headRollingTimeLeft;

    protected class_3988(class_1299<? extends class_3988> type, class_1937 world) {
        super(type, world);
    }

    /** setHeadRollingTimeLeft */
    public void method_20507(int ticks) { this.headRollingTimeLeft = ticks; }

    @Override
    public void method_5773() {
        super.method_5773();
        if (headRollingTimeLeft > 0) headRollingTimeLeft--;
    }
}
