// Stand-in for Minecraft 1.21.1 server/command/ServerCommandSource (intermediary class_2168): only the members the mod uses.
package net.minecraft;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.server.MinecraftServer;

import java.util.function.Supplier;

/**
 * Who runs a command, and where: the output feedback goes to, the entity (a player for console lines
 * run as a player), world, position and permission level.
 */
public class class_2168 implements class_2172 {
    /** REQUIRES_PLAYER_EXCEPTION */
    public static final SimpleCommandExceptionType field_9820 =
            new SimpleCommandExceptionType(new LiteralMessage("A player is required to run this command here"));
    /** REQUIRES_ENTITY_EXCEPTION */
    public static final SimpleCommandExceptionType field_9823 =
            new SimpleCommandExceptionType(new LiteralMessage("An entity is required to run this command here"));

    private final class_2165 output;
    private final class_243 position;
    private final class_3218 world;
    private final int level;
    private final String name;
    private final class_2561 displayName;
    private final MinecraftServer server;
    private final class_1297 entity;
    private final boolean silent;

    public class_2168(class_2165 output, class_243 position, class_3218 world, int level, String name,
                      class_2561 displayName, MinecraftServer server, class_1297 entity) {
        this(output, position, world, level, name, displayName, server, entity, false);
    }

    private class_2168(class_2165 output, class_243 position, class_3218 world, int level, String name,
                       class_2561 displayName, MinecraftServer server, class_1297 entity, boolean silent) {
        this.output = output;
        this.position = position;
        this.world = world;
        this.level = level;
        this.name = name;
        this.displayName = displayName;
        this.server = server;
        this.entity = entity;
        this.silent = silent;
    }

    /** The source of a player: its position, world and permission level; feedback goes to the player. */
    public static class_2168 ofPlayer(class_3222 player) {
        return new class_2168(player::method_43496, player.method_19538(), player.method_51469(),
                player.method_5682().method_3835(player.method_7334()), player.method_7334().getName(),
                player.method_5476(), player.method_5682(), player);
    }

    /** getServer */
    public MinecraftServer method_9211() { return server; }

    /** getWorld */
    public class_3218 method_9225() { return world; }

    /** getPosition */
    public class_243 method_9222() { return position; }

    /** getEntity */
    public class_1297 method_9228() { return entity; }

    /** hasPermissionLevel */
    @Override
    public boolean method_9259(int level) { return this.level >= level; }

    /** sendFeedback(Supplier, boolean broadcastToOps): the text goes to the output unless silent. */
    public void method_9226(Supplier<class_2561> feedbackSupplier, boolean broadcastToOps) {
        if (!silent && output.method_9200()) output.method_43496(feedbackSupplier.get());
    }

    /** sendError: the text in red. */
    public void method_9213(class_2561 message) {
        if (!silent && output.method_9201()) {
            output.method_43496(class_2561.method_43473().method_10852(message).method_27692(class_124.field_1061));
        }
    }
}
