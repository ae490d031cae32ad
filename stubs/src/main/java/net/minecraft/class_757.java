// Stand-in for Minecraft 1.21.1 client/render/GameRenderer (intermediary class_757): owns the camera.
package net.minecraft;

/** The world renderer's front: here, only its camera. */
public class class_757 {
    private final class_4184 camera = new class_4184();

    /** getCamera() */
    public class_4184 method_19418() {
        return camera;
    }
}
