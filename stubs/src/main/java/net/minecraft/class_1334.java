// Stand-in for Minecraft 1.21.1 entity/ai/control/JumpControl (intermediary class_1334): only the members the mod uses.
package net.minecraft;

/** Makes its mob jump on the next tick. */
public class class_1334 {
    private final class_1308 entity;
    protected boolean field_6368;

    public class_1334(class_1308 entity) {
        this.entity = entity;
    }

    /** setActive */
    public void method_6233() { field_6368 = true; }

    /** tick */
    public void method_6234() {
        entity.method_6100(field_6368);
        field_6368 = false;
    }
}
