// Stand-in for Brigadier's IntegerArgumentType: an integer argument with bounds, only the members the mod uses.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;

/** An integer argument; a value outside [minimum, maximum] is a syntax error. */
public class IntegerArgumentType implements ArgumentType<Integer> {
    private final int minimum;
    private final int maximum;
    private final DynamicCommandExceptionType tooLow;
    private final DynamicCommandExceptionType tooHigh;

    private IntegerArgumentType(int minimum, int maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
        this.tooLow = new DynamicCommandExceptionType(found ->
                new LiteralMessage("Integer must not be less than " + minimum + ", found " + found));
        this.tooHigh = new DynamicCommandExceptionType(found ->
                new LiteralMessage("Integer must not be more than " + maximum + ", found " + found));
    }

    public static IntegerArgumentType integer(int min) {
        return integer(min, Integer.MAX_VALUE);
    }

    public static IntegerArgumentType integer(int min, int max) {
        return new IntegerArgumentType(min, max);
    }

    public static int getInteger(CommandContext<?> context, String name) {
        return context.getArgument(name, Integer.class);
    }

    @Override
    public Integer parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        int result = reader.readInt();
        if (result < minimum) {
            reader.setCursor(start);
            throw tooLow.createWithContext(reader, result);
        }
        if (result > maximum) {
            reader.setCursor(start);
            throw tooHigh.createWithContext(reader, result);
        }
        return result;
    }

    @Override
    public String toString() {
        // Always prints both bounds, e.g. integer(0, 2147483647) for integer(0), where Brigadier
        // prints integer(0), and integer() when neither bound is set.
        return "integer(" + minimum + ", " + maximum + ")";
    }
}
