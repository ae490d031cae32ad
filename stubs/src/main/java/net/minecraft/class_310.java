// Stand-in for Minecraft 1.21.1 client/MinecraftClient (intermediary class_310): the client singleton, only the members the mod uses.
package net.minecraft;

/**
 * The client: its world, player, targeted entity, renderers and the open screen. A host sets the
 * world, player and targeted entity; {@link #method_1507} opens screens at the window's GUI size.
 */
public class class_310 {
    private static class_310 instance;

    /** The GUI size of an 854 x 480 window at GUI scale 2. */
    private static final int SCALED_WIDTH = 427;
    private static final int SCALED_HEIGHT = 240;

    /** world */
    public class_638 field_1687;
    /** targetedEntity */
    public class_1297 field_1692;
    /** player */
    public class_746 field_1724;
    /** gameRenderer */
    public final class_757 field_1773 = new class_757();
    /** textRenderer */
    public final class_327 field_1772 = new class_327();
    /** currentScreen */
    public class_437 field_1755;

    private final class_918 itemRenderer = new class_918();

    /** getInstance(): the one client, created on first use. */
    public static synchronized class_310 method_1551() {
        if (instance == null) {
            instance = new class_310();
        }
        return instance;
    }

    /** getItemRenderer() */
    public class_918 method_1480() {
        return itemRenderer;
    }

    /** setScreen(screen): opens {@code screen} (initialised at the window size), or closes with null. */
    public void method_1507(class_437 screen) {
        this.field_1755 = screen;
        if (screen != null) {
            screen.method_25423(this, SCALED_WIDTH, SCALED_HEIGHT);
        }
    }
}
