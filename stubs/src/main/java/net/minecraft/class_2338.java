// Stand-in for Minecraft 1.21.1 util/math/BlockPos (intermediary class_2338): only the members the mod uses.
package net.minecraft;

/** An immutable block position, packed to a long the way Minecraft packs it (26 bits x, 26 bits z, 12 bits y). */
public class class_2338 extends class_2382 {
    /** ORIGIN */
    public static final class_2338 field_10980 = new class_2338(0, 0, 0);

    private static final int SIZE_BITS_XZ = 26;
    private static final int SIZE_BITS_Y = 12;
    private static final long BITS_X = (1L << SIZE_BITS_XZ) - 1L;
    private static final long BITS_Y = (1L << SIZE_BITS_Y) - 1L;
    private static final long BITS_Z = (1L << SIZE_BITS_XZ) - 1L;
    private static final int BIT_SHIFT_Z = SIZE_BITS_Y;
    private static final int BIT_SHIFT_X = SIZE_BITS_Y + SIZE_BITS_XZ;

    public class_2338(int x, int y, int z) {
        super(x, y, z);
    }

    public class_2338(class_2382 pos) {
        this(pos.method_10263(), pos.method_10264(), pos.method_10260());
    }

    /** ofFloored(double, double, double) */
    public static class_2338 method_49637(double x, double y, double z) {
        return new class_2338(class_3532.method_15357(x), class_3532.method_15357(y), class_3532.method_15357(z));
    }

    /** ofFloored(Position) */
    public static class_2338 method_49638(class_2374 pos) {
        return method_49637(pos.method_10216(), pos.method_10214(), pos.method_10215());
    }

    /** asLong(int, int, int) */
    public static long method_10064(int x, int y, int z) {
        long packed = 0L;
        packed |= ((long) x & BITS_X) << BIT_SHIFT_X;
        packed |= ((long) y & BITS_Y);
        packed |= ((long) z & BITS_Z) << BIT_SHIFT_Z;
        return packed;
    }

    /** fromLong */
    public static class_2338 method_10092(long packed) {
        int x = (int) (packed << (64 - BIT_SHIFT_X - SIZE_BITS_XZ) >> (64 - SIZE_BITS_XZ));
        int y = (int) (packed << (64 - SIZE_BITS_Y) >> (64 - SIZE_BITS_Y));
        int z = (int) (packed << (64 - BIT_SHIFT_Z - SIZE_BITS_XZ) >> (64 - SIZE_BITS_XZ));
        return new class_2338(x, y, z);
    }

    /** asLong */
    public long method_10063() {
        return method_10064(method_10263(), method_10264(), method_10260());
    }

    /** add(int, int, int) */
    public class_2338 method_10069(int dx, int dy, int dz) {
        // Minecraft's BlockPos.Mutable overrides add to return an immutable copy. This stub has no
        // such override, so a zero add on a mutable position returns that same mutable object.
        return dx == 0 && dy == 0 && dz == 0 ? this
                : new class_2338(method_10263() + dx, method_10264() + dy, method_10260() + dz);
    }

    /** up */
    public class_2338 method_10084() { return method_10079(class_2350.field_11036, 1); }

    /** up(int) */
    public class_2338 method_10086(int n) { return method_10079(class_2350.field_11036, n); }

    /** down */
    public class_2338 method_10074() { return method_10079(class_2350.field_11033, 1); }

    /** down(int) */
    public class_2338 method_10087(int n) { return method_10079(class_2350.field_11033, n); }

    /** north */
    public class_2338 method_10095() { return method_10079(class_2350.field_11043, 1); }

    /** south */
    public class_2338 method_10072() { return method_10079(class_2350.field_11035, 1); }

    /** west */
    public class_2338 method_10067() { return method_10079(class_2350.field_11039, 1); }

    /** east */
    public class_2338 method_10078() { return method_10079(class_2350.field_11034, 1); }

    /** offset(Direction) */
    public class_2338 method_10093(class_2350 direction) { return method_10079(direction, 1); }

    /** offset(Direction, int) */
    public class_2338 method_10079(class_2350 direction, int distance) {
        // A zero distance returns this very object, even for a mutable position. Minecraft's
        // BlockPos.Mutable overrides offset to return an immutable copy, but this stub does not.
        // Here, a later set on that mutable also moves the position that was returned.
        if (distance == 0) return this;
        return new class_2338(method_10263() + direction.method_10148() * distance,
                method_10264() + direction.method_10164() * distance,
                method_10260() + direction.method_10165() * distance);
    }

    /** toImmutable */
    public class_2338 method_10062() {
        return this;
    }

    @Override
    public String toString() {
        return "BlockPos{x=" + method_10263() + ", y=" + method_10264() + ", z=" + method_10260() + "}";
    }

    /** BlockPos.Mutable: a position that can be moved in place. */
    public static class class_2339 extends class_2338 {
        public class_2339() {
            this(0, 0, 0);
        }

        public class_2339(int x, int y, int z) {
            super(x, y, z);
        }

        /** set(int, int, int) */
        public class_2339 method_10103(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }

        @Override
        public class_2338 method_10062() {
            return new class_2338(this);
        }
    }
}
