// Stand-in for Minecraft 1.21.1 client/model/ModelPartData (intermediary class_5610): a part definition with its children.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A named part's cuboids and starting transform, and its child parts; builds {@link class_630}s. */
public class class_5610 {
    private final String name;
    private final List<class_630.class_628> cuboids;
    private final class_5603 transform;
    private final Map<String, class_5610> children = new LinkedHashMap<>();

    class_5610(String name, List<class_630.class_628> cuboids, class_5603 transform) {
        this.name = name;
        this.cuboids = List.copyOf(cuboids);
        this.transform = transform;
    }

    /** addChild(name, builder, transform): adds (or replaces) the child and returns it. */
    public class_5610 method_32117(String name, class_5606 builder, class_5603 transform) {
        class_5610 child = new class_5610(name, builder.cuboids, transform);
        children.put(name, child);
        return child;
    }

    /** createPart(textureWidth, textureHeight): a fresh part tree in its starting transform. */
    class_630 method_32112(int textureWidth, int textureHeight) {
        Map<String, class_630> parts = new LinkedHashMap<>();
        for (Map.Entry<String, class_5610> child : children.entrySet()) {
            parts.put(child.getKey(), child.getValue().method_32112(textureWidth, textureHeight));
        }
        class_630 part = new class_630(name, cuboids, parts);
        part.setDefaultTransform(transform);
        return part;
    }
}
