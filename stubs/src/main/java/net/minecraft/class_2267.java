// Stand-in for Minecraft 1.21.1 command/argument/PosArgument (intermediary class_2267): only the members the mod uses.
package net.minecraft;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

/** A typed position: absolute or relative (~) coordinates, resolved against the source. */
public final class class_2267 {
    private final double x;
    private final double y;
    private final double z;
    private final boolean relX;
    private final boolean relY;
    private final boolean relZ;

    private static final SimpleCommandExceptionType INCOMPLETE =
            new SimpleCommandExceptionType(new LiteralMessage("Incomplete (expected 3 coordinates)"));

    /**
     * Three coordinates, each a number, "~" or "~number". For a block position each absolute number is a whole
     * block, taken at its middle; otherwise a whole absolute x or z is taken as the middle of its block.
     */
    public static class_2267 parse(StringReader reader, boolean blockPos) throws CommandSyntaxException {
        double[] values = new double[3];
        boolean[] relative = new boolean[3];
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                if (!reader.canRead() || reader.peek() != ' ') throw INCOMPLETE.createWithContext(reader);
                reader.skip();
            }
            if (!reader.canRead()) throw INCOMPLETE.createWithContext(reader);
            if (reader.peek() == '~') {
                reader.skip();
                relative[i] = true;
                values[i] = reader.canRead() && reader.peek() != ' ' ? reader.readDouble() : 0.0;
            } else if (blockPos) {
                values[i] = reader.readInt() + 0.5;
            } else {
                int start = reader.getCursor();
                values[i] = reader.readDouble();
                boolean whole = reader.getString().substring(start, reader.getCursor()).indexOf('.') < 0;
                if (whole && i != 1) values[i] += 0.5;
            }
        }
        return new class_2267(values[0], relative[0], values[1], relative[1], values[2], relative[2]);
    }

    public class_2267(double x, boolean relX, double y, boolean relY, double z, boolean relZ) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.relX = relX;
        this.relY = relY;
        this.relZ = relZ;
    }

    /** toAbsolutePos */
    public class_243 method_9302(class_2168 source) {
        class_243 p = source.method_9222();
        return new class_243(relX ? p.field_1352 + x : x, relY ? p.field_1351 + y : y, relZ ? p.field_1350 + z : z);
    }

    /** toAbsoluteBlockPos */
    public class_2338 method_9704(class_2168 source) {
        return class_2338.method_49638(method_9302(source));
    }
}
