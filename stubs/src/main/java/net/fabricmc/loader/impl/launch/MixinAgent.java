// Stand-in for Fabric Loader's launcher: a Java agent that applies the mods' mixins with the real Mixin library.
package net.fabricmc.loader.impl.launch;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;

import net.fabricmc.loader.impl.ModDescriptors;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Started with {@code -javaagent:sapience-stubs.jar[=client|server]} before any game class loads: boots Mixin
 * through {@link StandInMixinService}, adds every mixin config that a {@code fabric.mod.json} on the class path
 * names, and then passes each Minecraft class through the Mixin transformer as it is loaded. The program and the
 * tests use the same agent, so every class runs with its mixins applied, as in the game.
 */
public final class MixinAgent {

    /** "CLIENT" or "SERVER": the side whose mixins apply (a config's "client" or "server" list). */
    static String side = "SERVER";
    private static IMixinTransformer transformer;

    private MixinAgent() {}

    public static void premain(String args, Instrumentation inst) throws Exception {
        if ("client".equalsIgnoreCase(args)) side = "CLIENT";
        System.setProperty("fabric.side", side.toLowerCase());
        MixinBootstrap.init();
        for (String config : ModDescriptors.mixinConfigs(side)) Mixins.addConfiguration(config);
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        transformer = StandInMixinService.transformerFactory.createTransformer();
        inst.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain,
                                    byte[] bytes) {
                if (name == null || !name.startsWith("net/minecraft/")) return null;
                try {
                    String dotted = name.replace('/', '.');
                    byte[] out = transformer.transformClassBytes(dotted, dotted, bytes);
                    return out == bytes ? null : out;
                } catch (Throwable t) {
                    // The JVM drops a transformer's exception silently; say it before the class loads unmixed.
                    System.err.println("Mixin failed on " + name);
                    t.printStackTrace();
                    throw t;
                }
            }
        });
    }
}
