// Stand-in for Minecraft 1.21.1 client/network/ClientPlayNetworkHandler (intermediary class_634): the client's play connection.
package net.minecraft;

/** The client's connection to the server it plays on; the disconnect event passes it. */
public class class_634 {
    private final class_310 client;

    public class_634(class_310 client) {
        this.client = client;
    }

    @Override
    public String toString() {
        return "ClientPlayNetworkHandler[" + client + "]";
    }
}
