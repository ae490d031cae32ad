// Stand-in for Minecraft 1.21.1 server/network/ServerPlayerEntity (intermediary class_3222): only the members the mod uses.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.MinecraftServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

/**
 * A player connected to the server. Messages sent to it are kept (newest last) and handed to the
 * message sink, which prints them to standard output unless the host sets another.
 */
public class class_3222 extends class_1657 {
    /** Where every message to a player goes; prints "[name] text" by default. */
    public static volatile Consumer<Message> messageSink =
            m -> System.out.println("[" + m.player().method_7334().getName() + "] " + m.text().getString());

    /** A message sent to a player. */
    public record Message(class_3222 player, class_2561 text, boolean overlay) {
    }

    /** server */
    public final MinecraftServer field_13995;
    /** networkHandler */
    public class_3244 field_13987;
    /** interactionManager */
    public final class_3225 field_13974 = new class_3225(this);
    private class_1934 gameMode = class_1934.field_9215;
    private final List<class_2561> received = new ArrayList<>();

    public class_3222(MinecraftServer server, class_3218 world, GameProfile profile) {
        super(world, profile);
        this.field_13995 = server;
        gameMode.method_8382(method_31549());
    }

    /** getServer */
    public MinecraftServer method_5682() { return field_13995; }

    /** getServerWorld */
    public class_3218 method_51469() { return (class_3218) method_37908(); }

    /** changeGameMode */
    public boolean method_7336(class_1934 mode) {
        if (mode == gameMode) return false;
        gameMode = mode;
        mode.method_8382(method_31549());
        return true;
    }

    /** The current game mode. */
    public class_1934 gameMode() { return gameMode; }

    @Override
    public boolean method_7325() { return gameMode == class_1934.field_9219; }

    @Override
    public boolean method_7337() { return gameMode == class_1934.field_9220; }

    @Override
    protected int method_5691() { return field_13995.method_3835(method_7334()); }

    /** sendMessage(Text, boolean overlay): kept and handed to the message sink. */
    @Override
    public void method_7353(class_2561 message, boolean overlay) {
        received.add(message);
        Consumer<Message> sink = messageSink;
        if (sink != null) sink.accept(new Message(this, message, overlay));
    }

    /** sendMessage(Text) */
    public void method_43496(class_2561 message) { method_7353(message, false); }

    /** The messages this player received, oldest first. */
    public List<class_2561> receivedMessages() { return Collections.unmodifiableList(received); }
}
