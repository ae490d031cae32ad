// Stand-in for Minecraft 1.21.1 client/render/model/BakedModelManager (intermediary class_1092): the loaded texture atlases.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Keeps one atlas per atlas id. */
public class class_1092 {
    private final Map<class_2960, class_1059> atlases = new ConcurrentHashMap<>();

    /** getAtlas(id) */
    public class_1059 method_24153(class_2960 id) {
        return atlases.computeIfAbsent(id, class_1059::new);
    }
}
