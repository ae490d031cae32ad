// Stand-in for Brigadier's CommandDispatcher: a small working replacement, only the members the mod uses.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Holds the command tree; parses a command line word by word into literal and argument nodes
 * (skipping nodes whose {@code requires} rejects the source) and runs the handler of the last node.
 */
public class CommandDispatcher<S> {
    private static final SimpleCommandExceptionType UNKNOWN_COMMAND =
            new SimpleCommandExceptionType(new LiteralMessage("Unknown or incomplete command"));
    private static final SimpleCommandExceptionType UNKNOWN_ARGUMENT =
            new SimpleCommandExceptionType(new LiteralMessage("Incorrect argument for command"));
    private static final SimpleCommandExceptionType EXPECTED_SEPARATOR = new SimpleCommandExceptionType(
            new LiteralMessage("Expected whitespace to end one argument, but found trailing data"));

    private final RootCommandNode<S> root = new RootCommandNode<>();

    /** Adds a top-level command; registering the same literal again merges into it. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    /** Parses and runs {@code input} (without a leading slash) as {@code source}. */
    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        StringReader reader = parse.getReader();
        if (reader.canRead()) {
            if (parse.getExceptions().size() == 1) {
                throw parse.getExceptions().values().iterator().next();
            }
            if (parse.getContext().getNodes().isEmpty()) {
                throw UNKNOWN_COMMAND.createWithContext(reader);
            }
            throw UNKNOWN_ARGUMENT.createWithContext(reader);
        }
        Command<S> command = parse.getContext().getCommand();
        if (command == null) {
            throw UNKNOWN_COMMAND.createWithContext(reader);
        }
        return command.run(parse.getContext());
    }

    public ParseResults<S> parse(String command, S source) {
        StringReader reader = new StringReader(command);
        return parseNodes(root, reader, source, new ArrayList<>(), new ArrayList<>(), new LinkedHashMap<>());
    }

    /**
     * Tries every relevant child of {@code node} at the reader's cursor and keeps the best result:
     * one that reads the whole line, else the one that reads furthest.
     */
    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader reader, S source,
                                       List<CommandNode<S>> path, List<Integer> starts,
                                       Map<String, Object> arguments) {
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        ParseResults<S> best = null;
        int start = reader.getCursor();
        for (CommandNode<S> child : node.getRelevantNodes(reader)) {
            if (!child.canUse(source)) {
                continue;
            }
            StringReader childReader = new StringReader(reader);
            Map<String, Object> childArguments = new LinkedHashMap<>(arguments);
            try {
                child.parse(childReader, childArguments);
                if (childReader.canRead() && childReader.peek() != ' ') {
                    throw EXPECTED_SEPARATOR.createWithContext(childReader);
                }
            } catch (CommandSyntaxException ex) {
                errors.put(child, ex);
                continue;
            }
            List<CommandNode<S>> childPath = new ArrayList<>(path);
            childPath.add(child);
            List<Integer> childStarts = new ArrayList<>(starts);
            childStarts.add(start);
            ParseResults<S> result;
            if (childReader.canRead(2)) {
                childReader.skip();
                result = parseNodes(child, childReader, source, childPath, childStarts, childArguments);
            } else {
                result = results(source, childReader, childPath, childStarts, childArguments, Map.of());
            }
            if (best == null || better(result, best)) {
                best = result;
            }
        }
        if (best != null) {
            return best;
        }
        return results(source, new StringReader(reader), path, starts, arguments, errors);
    }

    private boolean better(ParseResults<S> candidate, ParseResults<S> current) {
        boolean candidateDone = !candidate.getReader().canRead();
        boolean currentDone = !current.getReader().canRead();
        if (candidateDone != currentDone) {
            return candidateDone;
        }
        return candidate.getReader().getCursor() > current.getReader().getCursor();
    }

    private ParseResults<S> results(S source, StringReader reader, List<CommandNode<S>> path, List<Integer> starts,
                                    Map<String, Object> arguments,
                                    Map<CommandNode<S>, CommandSyntaxException> errors) {
        Command<S> command = path.isEmpty() ? null : path.get(path.size() - 1).getCommand();
        CommandContext<S> context = new CommandContext<>(source, reader.getString(), arguments, path, command);
        return new ParseResults<>(context, reader, errors, starts);
    }

    /**
     * Completions for the end of the parsed line: the words and argument suggestions that the
     * source may use after the last fully typed node, filtered by the partly typed word.
     */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        CommandContext<S> context = parse.getContext();
        StringReader reader = parse.getReader();
        String input = reader.getString();
        List<CommandNode<S>> nodes = context.getNodes();
        CommandNode<S> parent;
        int start;
        if (!reader.canRead() && !nodes.isEmpty()) {
            // The last word was read in full: offer alternatives for it.
            parent = nodes.size() > 1 ? nodes.get(nodes.size() - 2) : root;
            start = parse.nodeStarts.get(nodes.size() - 1);
        } else {
            parent = nodes.isEmpty() ? root : nodes.get(nodes.size() - 1);
            start = reader.canRead() && reader.peek() == ' ' ? reader.getCursor() + 1 : reader.getCursor();
        }
        List<CompletableFuture<Suggestions>> futures = new ArrayList<>();
        for (CommandNode<S> child : parent.getChildren()) {
            if (!child.canUse(context.getSource())) {
                continue;
            }
            try {
                futures.add(child.listSuggestions(context, new SuggestionsBuilder(input, start)));
            } catch (CommandSyntaxException ignored) {
                // A provider that cannot complete here adds nothing.
            }
        }
        return CompletableFuture.allOf(futures.toArray(new CompletableFuture<?>[0]))
                .thenApply(done -> {
                    List<Suggestions> all = new ArrayList<>();
                    for (CompletableFuture<Suggestions> future : futures) {
                        all.add(future.join());
                    }
                    return Suggestions.merge(all);
                });
    }
}
