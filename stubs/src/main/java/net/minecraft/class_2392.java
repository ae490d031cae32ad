// Stand-in for Minecraft 1.21.1 particle/ItemStackParticleEffect (intermediary class_2392): only the members the mod uses.
package net.minecraft;

/** Item crumbs of a stack. */
public class class_2392 implements class_2394 {
    private final class_2396<class_2392> type;
    private final class_1799 stack;

    public class_2392(class_2396<class_2392> type, class_1799 stack) {
        this.type = type;
        this.stack = stack.method_7972();
    }

    @Override
    public class_2396<class_2392> method_10295() { return type; }

    @Override
    public String toString() { return type + "[" + stack + "]"; }
}
