// Stand-in for Minecraft 1.21.1 client/render/model/json/ModelTransformationMode (intermediary class_811): how an item model is placed.
package net.minecraft;

/** The item display contexts; only the one the mod uses. */
public enum class_811 {
    /** GROUND: as an item lying on the ground (vanilla villagers hold items this way). */
    field_4318("ground");

    private final String name;

    class_811(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
