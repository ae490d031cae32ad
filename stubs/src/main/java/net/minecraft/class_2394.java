// Stand-in for Minecraft 1.21.1 particle/ParticleEffect (intermediary class_2394): only the members the mod uses.
package net.minecraft;

/** A particle to show: its type and parameters. */
public interface class_2394 {
    /** getType */
    class_2396<?> method_10295();
}
