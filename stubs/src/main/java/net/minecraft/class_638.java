// Stand-in for Minecraft 1.21.1 client/world/ClientWorld (intermediary class_638): the client's copy of the world.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;

/** The world as the client sees it; the host adds the entities the server would send. */
public class class_638 extends class_1937 {
    public class_638(class_5321<class_1937> registryKey, long seed) {
        super(registryKey, true, seed);
    }

    /** getServer(): a client world has none. */
    @Override
    public MinecraftServer method_8503() {
        return null;
    }

    /** getPlayers(): the players among the world's entities. */
    @Override
    public List<? extends class_1657> method_18456() {
        List<class_1657> players = new ArrayList<>();
        for (class_1297 entity : allEntities()) {
            if (entity instanceof class_1657 player) {
                players.add(player);
            }
        }
        return players;
    }

    /** addEntity(entity): an entity the server sent (a spawn packet) joins the client's world. */
    public void method_53875(class_1297 entity) {
        method_8649(entity);
    }

    /** getEntities(): every entity the client knows. */
    public Iterable<class_1297> method_18112() {
        return allEntities();
    }
}
