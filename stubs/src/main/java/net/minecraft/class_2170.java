// Stand-in for Minecraft 1.21.1 server/command/CommandManager (intermediary class_2170): only the members the mod uses.
package net.minecraft;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.loader.impl.launch.HostCommands;

/**
 * The server's command dispatcher. Creating it fires Fabric API's CommandRegistrationCallback, as Fabric
 * API's own hook in this constructor does, so mods register their commands.
 */
public class class_2170 {
    private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();

    public class_2170(class_5364 environment) {
        // Vanilla registers its own commands here, before Fabric's callback; the host's console input
        // (the vanilla commands and player actions the server jobs need) stands in for them.
        HostCommands.register(dispatcher);
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, class_7157.method_46722(class_5455.field_40585),
                environment);
    }

    /** literal */
    public static LiteralArgumentBuilder<class_2168> method_9247(String literal) {
        return LiteralArgumentBuilder.literal(literal);
    }

    /** argument */
    public static <T> RequiredArgumentBuilder<class_2168, T> method_9244(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /** getDispatcher */
    public CommandDispatcher<class_2168> method_9235() { return dispatcher; }

    /**
     * executeWithPrefix: runs a command line (a leading slash is dropped); a syntax error or a failing
     * command is reported to the source as an error. Returns the command's result, 0 on failure.
     */
    public int method_44252(class_2168 source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        try {
            return dispatcher.execute(line, source);
        } catch (CommandSyntaxException e) {
            source.method_9213(class_2561.method_43470(e.getMessage()));
            return 0;
        } catch (RuntimeException e) {
            source.method_9213(class_2561.method_43470("An unexpected error occurred trying to execute that command"));
            e.printStackTrace();
            return 0;
        }
    }

    /** CommandManager.RegistrationEnvironment */
    public enum class_5364 {
        /** ALL */
        field_25419(true, true),
        /** DEDICATED */
        field_25421(false, true),
        /** INTEGRATED */
        field_25420(true, false);

        private final boolean integrated;
        private final boolean dedicated;

        class_5364(boolean integrated, boolean dedicated) {
            this.integrated = integrated;
            this.dedicated = dedicated;
        }

        /** integrated */
        public boolean field_25422() { return integrated; }

        /** dedicated */
        public boolean field_25423() { return dedicated; }
    }
}
