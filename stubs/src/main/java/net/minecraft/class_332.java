// Stand-in for Minecraft 1.21.1 client/gui/DrawContext (intermediary class_332): records what a screen draws.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** A GUI frame being drawn; the stand-in keeps one line of text per drawn thing, in order. */
public class class_332 {
    private final List<String> drawn = new ArrayList<>();

    /** drawCenteredTextWithShadow(textRenderer, text, centerX, y, color) */
    public void method_27534(class_327 textRenderer, class_2561 text, int centerX, int y, int color) {
        drawn.add(String.format("text \"%s\" centered at %d,%d color #%06X", text.getString(), centerX, y,
                color & 0xFFFFFF));
    }

    /** Records a drawn thing (widgets use it). */
    void add(String what) {
        drawn.add(what);
    }

    /** Stand-in member for a host: the lines drawn so far. */
    public List<String> lines() {
        return List.copyOf(drawn);
    }
}
