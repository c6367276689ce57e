/*
 * Stand-in for Brigadier's CommandDispatcher: holds the registered trees and runs a typed command line
 * by matching its words against the nodes the source may use, then running the last node's command.
 */
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(new StringReader(input), source, roots, new HashMap<>());
    }

    private int execute(StringReader reader, S source, List<ArgumentBuilder<S, ?>> nodes, Map<String, Object> arguments)
            throws CommandSyntaxException {
        int start = reader.getCursor();
        CommandSyntaxException failure = null;
        for (ArgumentBuilder<S, ?> node : nodes) {
            if (!node.requirement.test(source)) continue;
            reader.setCursor(start);
            Object value;
            try {
                value = node.parse(reader);
                if (reader.canRead()) reader.expect(' ');
            } catch (CommandSyntaxException mismatch) {
                // A failed literal only means another sibling may match; a failed argument is kept.
                if (!(node instanceof LiteralArgumentBuilder)) failure = mismatch;
                continue;
            }
            Map<String, Object> parsed = new HashMap<>(arguments);
            parsed.put(node.getName(), value);
            if (reader.canRead()) return execute(reader, source, node.children, parsed);
            if (node.command == null) break;
            return node.command.run(new CommandContext<>(source, parsed));
        }
        throw failure != null ? failure : new CommandSyntaxException("Unknown or incomplete command");
    }
}
