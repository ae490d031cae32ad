// Stand-in for Minecraft 1.21.1 item/ArmorMaterial (intermediary class_1741): only the members the mod uses.
package net.minecraft;

import java.util.List;
import java.util.Map;

/** An armour material: protection per piece, toughness and the texture layers the renderer draws. */
public final class class_1741 {
    private final Map<class_1738.class_8051, Integer> defense;
    private final List<class_9196> layers;
    private final float toughness;

    public class_1741(Map<class_1738.class_8051, Integer> defense, List<class_9196> layers, float toughness) {
        this.defense = Map.copyOf(defense);
        this.layers = List.copyOf(layers);
        this.toughness = toughness;
    }

    /** defense(Type): the armour points of a piece. */
    public int defense(class_1738.class_8051 type) { return defense.getOrDefault(type, 0); }

    /** layers */
    public List<class_9196> comp_2302() { return layers; }

    /** toughness */
    public float toughness() { return toughness; }

    /** ArmorMaterial.Layer: one texture layer of a material; leather's first layer is dyeable. */
    public static final class class_9196 {
        private final class_2960 id;
        private final String suffix;
        private final boolean dyeable;

        public class_9196(class_2960 id, String suffix, boolean dyeable) {
            this.id = id;
            this.suffix = suffix;
            this.dyeable = dyeable;
        }

        /** isDyeable */
        public boolean method_56692() { return dyeable; }

        /** getTexture(boolean secondLayer): textures/models/armor/NAME_layer_1|2SUFFIX.png */
        public class_2960 method_56693(boolean secondLayer) {
            return class_2960.method_60655(id.method_12836(), "textures/models/armor/" + id.method_12832()
                    + "_layer_" + (secondLayer ? 2 : 1) + suffix + ".png");
        }
    }
}
