// Stand-in for Minecraft 1.21.1 util/math/RotationAxis (intermediary class_7833): only the members the mod uses.
package net.minecraft;

import org.joml.Quaternionf;

/** A rotation axis: makes the quaternion of a rotation about it. */
@FunctionalInterface
public interface class_7833 {
    /** POSITIVE_X */
    class_7833 field_40714 = rad -> new Quaternionf().rotationX(rad);
    /** POSITIVE_Y */
    class_7833 field_40716 = rad -> new Quaternionf().rotationY(rad);
    /** POSITIVE_Z */
    class_7833 field_40718 = rad -> new Quaternionf().rotationZ(rad);

    /** rotation(float radians) */
    Quaternionf rotation(float rad);

    /** rotationDegrees(float degrees) */
    default Quaternionf rotationDegrees(float deg) {
        return rotation((float) Math.toRadians(deg));
    }
}
