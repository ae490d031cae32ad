// Stand-in for Minecraft 1.21.1 client/network/ClientPlayerEntity (intermediary class_746): the client's own player.
package net.minecraft;

import com.mojang.authlib.GameProfile;

/** The player the client plays as; messages sent to it go to the chat, here standard output. */
public class class_746 extends class_1657 {
    public class_746(class_638 world, GameProfile profile) {
        super(world, profile);
    }

    /** isCreative(): from the player's abilities. */
    @Override
    public boolean method_7337() {
        return method_31549().field_7477;
    }

    /** sendMessage(message, overlay): shown in the chat (or above the hotbar when overlay). */
    @Override
    public void method_7353(class_2561 message, boolean overlay) {
        System.out.println((overlay ? "[overlay] " : "[chat] ") + message.getString());
    }
}
