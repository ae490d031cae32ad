// Stand-in for Minecraft 1.21.1 particle/SimpleParticleType (intermediary class_2400): only the members the mod uses.
package net.minecraft;

/** A particle kind without parameters; it is its own effect. */
public class class_2400 extends class_2396<class_2400> implements class_2394 {
    protected class_2400(class_2960 id) {
        super(id);
    }

    @Override
    public class_2400 method_10295() { return this; }
}
