// Stand-in for Minecraft 1.21.1 entity/ai/control/MoveControl (intermediary class_1335): only the members the mod uses.
package net.minecraft;

/** Walks its mob toward a wanted position at a speed, turning it to face the way. */
public class class_1335 {
    protected final class_1308 field_6371;
    protected double field_6370;
    protected double field_6369;
    protected double field_6367;
    protected double field_6372;
    private boolean moving;

    public class_1335(class_1308 entity) {
        this.field_6371 = entity;
    }

    /** moveTo(x, y, z, speed) */
    public void method_6239(double x, double y, double z, double speed) {
        this.field_6370 = x;
        this.field_6369 = y;
        this.field_6367 = z;
        this.field_6372 = speed;
        this.moving = true;
    }

    /** Stops wanting to move. */
    public void stop() { moving = false; }

    /**
     * tick: one step toward the wanted position; jumps when the way up is a block high. As vanilla's
     * MOVE_TO state turns to WAIT once applied, each moveTo moves the mob for one tick: the navigation
     * asks again every tick while it has a path, and a stopped navigation stops the mob.
     */
    public void method_6240() {
        if (!moving) return;
        double dx = field_6370 - field_6371.method_23317();
        double dz = field_6367 - field_6371.method_23321();
        double dy = field_6369 - field_6371.method_23318();
        double dist = Math.sqrt(dx * dx + dz * dz);
        if (dist < 1.0E-4) {
            moving = false;
            return;
        }
        float yaw = (float) (Math.atan2(dz, dx) * 180.0 / Math.PI) - 90.0F;
        field_6371.method_36456(yaw);
        double step = Math.min(dist, field_6372 * field_6371.method_6029() * 0.45);
        double beforeX = field_6371.method_23317();
        double beforeZ = field_6371.method_23321();
        field_6371.method_5784(dx / dist * step, 0.0, dz / dist * step);
        boolean blocked = Math.abs(field_6371.method_23317() - beforeX) < 1.0E-6 && Math.abs(field_6371.method_23321() - beforeZ) < 1.0E-6;
        if ((blocked || dy > 0.6) && dy > 0.0) field_6371.method_5993().method_6233();
        moving = false;
    }
}
