// Stand-in for Minecraft 1.21.1 client/model/ModelData (intermediary class_5609): the root of a model definition.
package net.minecraft;

import java.util.List;

/** Holds the root part definition that parts are added to. */
public class class_5609 {
    private final class_5610 root = new class_5610("root", List.of(), class_5603.field_27701);

    /** getRoot() */
    public class_5610 method_32111() {
        return root;
    }
}
