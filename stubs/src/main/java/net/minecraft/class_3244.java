// Stand-in for Minecraft 1.21.1 server/network/ServerPlayNetworkHandler (intermediary class_3244): only the members the mod uses.
package net.minecraft;

import net.minecraft.server.MinecraftServer;

/** A player's connection to the server. */
public class class_3244 {
    /** player */
    public class_3222 field_14140;
    private final MinecraftServer server;
    private boolean connected = true;

    public class_3244(MinecraftServer server, class_3222 player) {
        this.server = server;
        this.field_14140 = player;
        player.field_13987 = this;
    }

    /** The server of the connection. */
    public MinecraftServer server() { return server; }

    /** disconnect: closes the connection. */
    public void method_52396(class_2561 reason) { connected = false; }
}
