// Stand-in for Minecraft 1.21.1 server/PlayerManager (intermediary class_3324): only the members the mod uses.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.MinecraftServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/** The connected players and the operator list. */
public class class_3324 {
    private final MinecraftServer server;
    private final List<class_3222> players = new ArrayList<>();
    private final Set<UUID> operators = new HashSet<>();
    private int viewDistance = 10;
    private int simulationDistance = 10;

    public class_3324(MinecraftServer server) {
        this.server = server;
    }

    /** getPlayerList */
    public List<class_3222> method_14571() { return Collections.unmodifiableList(players); }

    /** getPlayer(UUID) */
    public class_3222 method_14602(UUID uuid) {
        for (class_3222 p : players) if (p.method_5667().equals(uuid)) return p;
        return null;
    }

    /** getSimulationDistance */
    public int method_38651() { return simulationDistance; }

    /** isOperator */
    public boolean method_14569(GameProfile profile) { return operators.contains(profile.getId()); }

    /** addToOperators */
    public void method_14582(GameProfile profile) { operators.add(profile.getId()); }

    /**
     * onPlayerConnect: the player gets a connection, joins the list and is spawned into its world; returns
     * the connection.
     */
    public class_3244 connect(class_3222 player) {
        class_3244 handler = new class_3244(server, player);
        players.add(player);
        player.method_37908().method_8649(player);
        return handler;
    }

    /** remove: the player leaves the list and its world. */
    public void method_14611(class_3222 player) {
        players.remove(player);
        player.method_5650(class_1297.class_5529.field_27000);
        if (player.field_13987 != null) player.field_13987.method_52396(class_2561.method_43473());
    }
}
