// Stand-in for Brigadier (Mojang's command library): reads a whole word as a signed integer.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class IntegerArgumentType implements ArgumentType<Integer> {
    public static IntegerArgumentType integer() { return new IntegerArgumentType(); }

    public static int getInteger(CommandContext<?> context, String name) {
        return context.getArgument(name, Integer.class);
    }

    @Override
    public Integer parse(StringReader reader) throws CommandSyntaxException {
        String word = reader.readUnquotedString();
        try {
            return Integer.parseInt(word);
        } catch (NumberFormatException e) {
            // Brigadier reports this as "Invalid integer"; this stub uses its own wording.
            throw new CommandSyntaxException("Incorrect argument: '" + word + "' is not an integer");
        }
    }
}
