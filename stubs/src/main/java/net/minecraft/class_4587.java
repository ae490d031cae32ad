// Stand-in for Minecraft 1.21.1 client/util/math/MatrixStack (intermediary class_4587): a stack of transform matrices.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** The model-view transforms of rendering: push/pop and translate, scale and rotate the top one. */
public class class_4587 {
    private final Deque<Matrix4f> stack = new ArrayDeque<>();

    public class_4587() {
        stack.push(new Matrix4f());
    }

    /** push() */
    public void method_22903() {
        stack.push(new Matrix4f(stack.peek()));
    }

    /** pop() */
    public void method_22909() {
        if (stack.size() == 1) {
            throw new IllegalStateException("MatrixStack pop without a matching push");
        }
        stack.pop();
    }

    /** translate(x, y, z) */
    public void method_46416(float x, float y, float z) {
        stack.peek().translate(x, y, z);
    }

    /** scale(x, y, z) */
    public void method_22905(float x, float y, float z) {
        stack.peek().scale(x, y, z);
    }

    /** multiply(quaternion) */
    public void method_22907(Quaternionf quaternion) {
        stack.peek().rotate(quaternion);
    }

    /** Where the current transform puts the origin (for the records of what was drawn). */
    Vector3f position() {
        return stack.peek().transformPosition(new Vector3f());
    }
}
