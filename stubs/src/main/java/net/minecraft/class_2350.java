// Stand-in for Minecraft 1.21.1 util/math/Direction (intermediary class_2350): only the members the mod uses.
package net.minecraft;

import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

/** The six block faces, with Minecraft's offsets, horizontal indices and rotations. */
public enum class_2350 implements class_3542 {
    /** DOWN */
    field_11033("down", 0, -1, 0, -1),
    /** UP */
    field_11036("up", 0, 1, 0, -1),
    /** NORTH */
    field_11043("north", 0, 0, -1, 2),
    /** SOUTH */
    field_11035("south", 0, 0, 1, 0),
    /** WEST */
    field_11039("west", -1, 0, 0, 1),
    /** EAST */
    field_11034("east", 1, 0, 0, 3);

    private static final class_2350[] HORIZONTAL = {field_11035, field_11039, field_11043, field_11034};

    private final String id;
    private final int offsetX;
    private final int offsetY;
    private final int offsetZ;
    private final int horizontalIndex;

    class_2350(String id, int offsetX, int offsetY, int offsetZ, int horizontalIndex) {
        this.id = id;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.offsetZ = offsetZ;
        this.horizontalIndex = horizontalIndex;
    }

    /** getOffsetX */
    public int method_10148() { return offsetX; }

    /** getOffsetY */
    public int method_10164() { return offsetY; }

    /** getOffsetZ */
    public int method_10165() { return offsetZ; }

    /** asString */
    public String method_10151() { return id; }

    @Override
    public String method_15434() { return id; }

    /** fromHorizontal */
    public static class_2350 method_10139(int index) {
        // This stub wraps any index with floorMod, so -1 gives EAST. Minecraft's own method takes
        // the absolute value of the remainder, so there -1 gives WEST. Indices from 0 to 3, such
        // as those from method_10150, come out the same in both.
        return HORIZONTAL[Math.floorMod(index, HORIZONTAL.length)];
    }

    /** fromRotation(double): the horizontal direction a yaw faces. */
    public static class_2350 method_10150(double rotation) {
        return method_10139(class_3532.method_15357(rotation / 90.0 + 0.5) & 3);
    }

    /** asRotation: the yaw of this horizontal direction (SOUTH 0, WEST 90, NORTH 180, EAST 270). */
    public float method_10144() {
        return (float) ((horizontalIndex & 3) * 90);
    }

    /** getOpposite */
    public class_2350 method_10153() {
        return switch (this) {
            case field_11033 -> field_11036;
            case field_11036 -> field_11033;
            case field_11043 -> field_11035;
            case field_11035 -> field_11043;
            case field_11039 -> field_11034;
            case field_11034 -> field_11039;
        };
    }

    /** rotateYClockwise: NORTH to EAST to SOUTH to WEST. */
    public class_2350 method_10170() {
        return switch (this) {
            case field_11043 -> field_11034;
            case field_11034 -> field_11035;
            case field_11035 -> field_11039;
            case field_11039 -> field_11043;
            default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        };
    }

    /** rotateYCounterclockwise: NORTH to WEST to SOUTH to EAST. */
    public class_2350 method_10160() {
        return switch (this) {
            case field_11043 -> field_11039;
            case field_11039 -> field_11035;
            case field_11035 -> field_11034;
            case field_11034 -> field_11043;
            default -> throw new IllegalStateException("Unable to get CCW facing of " + this);
        };
    }

    /** getAxis */
    public class_2351 method_10166() {
        return offsetX != 0 ? class_2351.field_11048 : offsetY != 0 ? class_2351.field_11052 : class_2351.field_11051;
    }

    @Override
    public String toString() {
        return id;
    }

    /** Direction.Axis */
    public enum class_2351 {
        /** X */
        field_11048("x"),
        /** Y */
        field_11052("y"),
        /** Z */
        field_11051("z");

        private final String id;

        class_2351(String id) {
            this.id = id;
        }

        /** isVertical */
        public boolean method_10178() { return this == field_11052; }

        @Override
        public String toString() { return id; }
    }

    /** Direction.Type: the horizontal and vertical groups, iterable in Minecraft's order. */
    public enum class_2353 implements Iterable<class_2350>, Predicate<class_2350> {
        /** HORIZONTAL */
        field_11062(List.of(class_2350.field_11043, class_2350.field_11034, class_2350.field_11035, class_2350.field_11039)),
        /** VERTICAL */
        field_11064(List.of(class_2350.field_11036, class_2350.field_11033));

        private final List<class_2350> facings;

        class_2353(List<class_2350> facings) {
            this.facings = facings;
        }

        @Override
        public Iterator<class_2350> iterator() { return facings.iterator(); }

        @Override
        public boolean test(class_2350 direction) { return facings.contains(direction); }
    }
}
