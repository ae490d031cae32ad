// Stand-in for Minecraft 1.21.1 server/world/ServerWorld (intermediary class_3218): only the members the mod uses.
package net.minecraft;

import net.minecraft.server.MinecraftServer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** A world on the server: its players, points of interest, particles, and the tick that runs it. */
public class class_3218 extends class_1937 {
    private final MinecraftServer server;
    private final class_4153 pointOfInterestStorage = new class_4153();

    public class_3218(MinecraftServer server, class_5321<class_1937> registryKey, long seed) {
        super(registryKey, false, seed);
        this.server = server;
    }

    @Override
    public MinecraftServer method_8503() { return server; }

    /** getPlayers: the players in this world. */
    @Override
    public List<class_3222> method_18456() {
        List<class_3222> players = new ArrayList<>();
        for (class_1297 e : allEntities()) {
            if (e instanceof class_3222 p && !p.method_31481()) players.add(p);
        }
        return players;
    }

    /** getEntity(UUID) */
    public class_1297 method_14190(UUID uuid) { return entityByUuid(uuid); }

    /** iterateEntities */
    public Iterable<class_1297> method_27909() { return allEntities(); }

    /** getPointOfInterestStorage */
    public class_4153 method_19494() { return pointOfInterestStorage; }

    @Override
    protected void onBlockChanged(class_2338 pos, class_2680 oldState, class_2680 newState) {
        pointOfInterestStorage.onBlockChanged(pos, newState);
    }

    /**
     * spawnParticles(effect, x, y, z, count, dx, dy, dz, speed): shown to the players within 32 blocks;
     * returns how many saw it.
     */
    public <T extends class_2394> int method_14199(T particle, double x, double y, double z, int count, double deltaX,
                                                   double deltaY, double deltaZ, double speed) {
        int seen = 0;
        for (class_3222 player : method_18456()) {
            if (player.method_5649(x, y, z) < 32.0 * 32.0) seen++;
        }
        noteEvent("particle " + particle.method_10295() + " x" + count + " at " + class_2338.method_49637(x, y, z).method_23854());
        return seen;
    }

    /** setTimeOfDay */
    public void method_29199(long timeOfDay) { setTimeOfDayValue(timeOfDay); }

    /** setWeather(clearDuration, rainDuration, raining, thundering) */
    public void method_27910(int clearDuration, int rainDuration, boolean raining, boolean thundering) {
        setWeatherValues(clearDuration, rainDuration, raining, thundering);
    }

    /**
     * tick: weather, the clock, random ticks (each ticking block has vanilla's 3 in 4096 chance per tick),
     * then every entity.
     */
    public void method_18765(BooleanSupplier shouldKeepTicking) {
        tickWeather();
        advanceTime();
        for (Long key : new ArrayList<>(randomTickingBlocks)) {
            if (random().nextInt(4096) < 3) {
                class_2338 pos = class_2338.method_10092(key);
                class_2680 state = method_8320(pos);
                if (state.method_26229()) state.method_26204().method_9514(state, this, pos, random());
            }
        }
        for (class_1297 entity : allEntities()) {
            if (!entity.method_31481()) entity.method_5773();
        }
    }

}
