// Stand-in for Minecraft 1.21.1 command/argument/BlockPosArgumentType (intermediary class_2262): only the members the mod uses.
package net.minecraft;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A block position argument: three coordinates, each a number, "~" or "~number". */
public class class_2262 implements ArgumentType<class_2267> {
    /** blockPos */
    public static class_2262 method_9698() { return new class_2262(); }

    /** getBlockPos(CommandContext, String) */
    public static class_2338 method_48299(CommandContext<class_2168> context, String name) {
        return context.getArgument(name, class_2267.class).method_9704(context.getSource());
    }

    @Override
    public class_2267 parse(StringReader reader) throws CommandSyntaxException {
        return class_2267.parse(reader, true);
    }
}
