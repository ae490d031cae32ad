// Stand-in for Minecraft 1.21.1 client/render/entity/model/ModelWithHead (intermediary class_3881): a model that has a head part.
package net.minecraft;

/** A model with a head part (head-worn items and helmets follow it). */
public interface class_3881 {
    /** getHead() */
    class_630 method_2838();
}
