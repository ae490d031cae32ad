// Stand-in for Minecraft 1.21.1 entity/ai/control/LookControl (intermediary class_1333): only the members the mod uses.
package net.minecraft;

/** Turns its mob's head (here, its facing) toward a point. */
public class class_1333 {
    protected final class_1308 field_6361;
    protected float field_6359 = 10.0F;
    protected float field_6358 = 40.0F;
    protected double field_6360;
    protected double field_6357;
    protected double field_6356;
    private boolean looking;

    public class_1333(class_1308 entity) {
        this.field_6361 = entity;
    }

    /** lookAt(Entity, maxYawChange, maxPitchChange) */
    public void method_6226(class_1297 entity, float maxYawChange, float maxPitchChange) {
        method_6230(entity.method_23317(), entity.method_23320(), entity.method_23321(), maxYawChange, maxPitchChange);
    }

    /** lookAt(x, y, z) */
    public void method_20248(double x, double y, double z) {
        method_6230(x, y, z, field_6359, field_6358);
    }

    /** lookAt(x, y, z, maxYawChange, maxPitchChange) */
    public void method_6230(double x, double y, double z, float maxYawChange, float maxPitchChange) {
        field_6360 = x;
        field_6357 = y;
        field_6356 = z;
        field_6359 = maxYawChange;
        field_6358 = maxPitchChange;
        looking = true;
    }

    /** tick: turns toward the point by at most the allowed change. */
    public void method_6231() {
        if (!looking) return;
        looking = false;
        double dx = field_6360 - field_6361.method_23317();
        double dy = field_6357 - field_6361.method_23320();
        double dz = field_6356 - field_6361.method_23321();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        if (horizontal < 1.0E-5 && Math.abs(dy) < 1.0E-5) return;
        float targetYaw = (float) (Math.atan2(dz, dx) * 180.0 / Math.PI) - 90.0F;
        float targetPitch = (float) -(Math.atan2(dy, horizontal) * 180.0 / Math.PI);
        field_6361.method_36456(turn(field_6361.method_36454(), targetYaw, field_6359));
        field_6361.method_36457(turn(field_6361.method_36455(), targetPitch, field_6358));
    }

    private static float turn(float from, float to, float max) {
        float delta = class_3532.method_15393(to - from);
        return from + class_3532.method_15363(delta, -max, max);
    }
}
