// Stand-in for Minecraft 1.21.1 item/trim/ArmorTrim (intermediary class_8053): only the members the mod uses.
package net.minecraft;

/** A trim on a piece of armour: a material and a pattern, with the model texture ids the renderer uses. */
public class class_8053 {
    private final class_6880<class_8054> material;
    private final class_6880<class_8056> pattern;

    public class_8053(class_6880<class_8054> material, class_6880<class_8056> pattern) {
        this.material = material;
        this.pattern = pattern;
    }

    /** getPattern */
    public class_6880<class_8056> method_48424() { return pattern; }

    /** getGenericModelId(armor material): trims/models/armor/PATTERN_MATERIAL */
    public class_2960 method_48436(class_6880<class_1741> armorMaterial) {
        return modelId("trims/models/armor/", "");
    }

    /** getLeggingsModelId(armor material): trims/models/armor/PATTERN_leggings_MATERIAL */
    public class_2960 method_48434(class_6880<class_1741> armorMaterial) {
        return modelId("trims/models/armor/", "_leggings");
    }

    private class_2960 modelId(String prefix, String part) {
        class_2960 asset = pattern.comp_349().assetId();
        return class_2960.method_60655(asset.method_12836(),
                prefix + asset.method_12832() + part + "_" + material.comp_349().comp_1207());
    }
}
