// Stand-in for Brigadier (Mojang's command library): parses space-separated input over the registered tree.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final LiteralArgumentBuilder<S> root = LiteralArgumentBuilder.literal("");

    /**
     * Returns the builder, not a built node as Brigadier does, and the builder stays live in the
     * tree, so children added later still match.
     */
    public LiteralArgumentBuilder<S> register(LiteralArgumentBuilder<S> command) {
        root.then(command);
        return command;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        CommandContext<S> context = walk(root, new StringReader(input), source, new HashMap<>());
        return context.getCommand().run(context);
    }

    // Matches the next word against the node's children, literals first, backtracking on failure.
    private CommandContext<S> walk(ArgumentBuilder<S, ?> node, StringReader reader, S source,
            Map<String, Object> arguments) throws CommandSyntaxException {
        node.getChildren().sort(Comparator.comparing(child -> child instanceof RequiredArgumentBuilder));
        int start = reader.getCursor();
        CommandSyntaxException error = null;
        for (ArgumentBuilder<S, ?> child : node.getChildren()) {
            reader.setCursor(start);
            Map<String, Object> found = new HashMap<>(arguments);
            try {
                Object value = child.getRequirement().test(source) ? child.match(reader) : null;
                if (value == null) {
                    continue;
                }
                if (child instanceof RequiredArgumentBuilder<?, ?> argument) {
                    found.put(argument.getName(), value);
                }
                if (reader.canRead()) {
                    reader.setCursor(reader.getCursor() + 1);
                    return walk(child, reader, source, found);
                }
                if (child.getCommand() != null) {
                    return new CommandContext<>(source, found, child.getCommand());
                }
            } catch (CommandSyntaxException e) {
                error = error == null ? e : error;
            }
        }
        // Brigadier throws its built-in "Unknown command" error here; this stub's wording differs.
        throw error != null ? error : new CommandSyntaxException("Unknown or incomplete command: " + reader.getString());
    }
}
