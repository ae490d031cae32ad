// Stand-in for Minecraft 1.21.1 client/texture/Sprite (intermediary class_1058): one texture inside an atlas.
package net.minecraft;

/** A sprite of an atlas; drawing through it notes the sprite it samples. */
public class class_1058 {
    private final class_2960 atlas;
    private final class_2960 id;

    class_1058(class_2960 atlas, class_2960 id) {
        this.atlas = atlas;
        this.id = id;
    }

    /** getTextureSpecificVertexConsumer(consumer): draws into {@code consumer} with this sprite's UVs. */
    public class_4588 method_24108(class_4588 consumer) {
        return what -> consumer.drawn(what + " sprite " + id);
    }

    @Override
    public String toString() {
        return atlas + "/" + id;
    }
}
