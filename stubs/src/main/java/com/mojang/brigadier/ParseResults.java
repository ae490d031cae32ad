// Stand-in for Brigadier's ParseResults: how far a command line was parsed and what failed.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.List;
import java.util.Map;

/**
 * The result of {@link CommandDispatcher#parse}: the context of the nodes matched, the reader left
 * where matching stopped, and the error of each child that could not be parsed there.
 */
public class ParseResults<S> {
    private final CommandContext<S> context;
    private final StringReader reader;
    private final Map<CommandNode<S>, CommandSyntaxException> exceptions;
    /** The input index where each node of the context starts. */
    final List<Integer> nodeStarts;

    ParseResults(CommandContext<S> context, StringReader reader,
                 Map<CommandNode<S>, CommandSyntaxException> exceptions, List<Integer> nodeStarts) {
        this.context = context;
        this.reader = reader;
        this.exceptions = exceptions;
        this.nodeStarts = nodeStarts;
    }

    public CommandContext<S> getContext() {
        return context;
    }

    public StringReader getReader() {
        return reader;
    }

    public Map<CommandNode<S>, CommandSyntaxException> getExceptions() {
        return exceptions;
    }
}
