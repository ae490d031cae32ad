// Stand-in for Minecraft 1.21.1 client/texture/SpriteAtlasTexture (intermediary class_1059): an atlas of sprites.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A texture atlas; each sprite id gives the same sprite every time. */
public class class_1059 {
    private final class_2960 id;
    private final Map<class_2960, class_1058> sprites = new ConcurrentHashMap<>();

    class_1059(class_2960 id) {
        this.id = id;
    }

    /** getSprite(id) */
    public class_1058 method_4608(class_2960 sprite) {
        return sprites.computeIfAbsent(sprite, key -> new class_1058(id, key));
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
