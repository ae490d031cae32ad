// Stand-in for Minecraft 1.21.1 client/render/Camera (intermediary class_4184): where the view is and where it looks.
package net.minecraft;

/** The camera: position and yaw/pitch in degrees. */
public class class_4184 {
    private class_243 pos = class_243.field_1353;
    private float yaw;
    private float pitch;

    /** getPos() */
    public class_243 method_19326() {
        return pos;
    }

    /** getYaw() */
    public float method_19330() {
        return yaw;
    }

    /** getPitch() */
    public float method_19329() {
        return pitch;
    }

    /** setPos(pos): protected in the game (the camera follows its entity); public for the host. */
    public void method_19322(class_243 pos) {
        this.pos = pos;
    }

    /** setRotation(yaw, pitch): protected in the game; public for the host. */
    public void method_19325(float yaw, float pitch) {
        this.yaw = yaw;
        this.pitch = pitch;
    }
}
