// Stand-in for Brigadier's CommandExceptionType: the kind of a command syntax error.
package com.mojang.brigadier.exceptions;

/** Marks the factories that create {@link CommandSyntaxException}s of one kind. */
public interface CommandExceptionType {
}
