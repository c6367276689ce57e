/* Stand-in for the host's BlockPosArgumentType (intermediary class_2262): reads "x y z" as a block position. */
package net.minecraft;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class class_2262 implements ArgumentType<class_2338> {
    public static class_2262 method_9698() {
        return new class_2262();
    }

    @Override
    public class_2338 parse(StringReader reader) throws CommandSyntaxException {
        int x = reader.readInt();
        reader.expect(' ');
        int y = reader.readInt();
        reader.expect(' ');
        return new class_2338(x, y, reader.readInt());
    }

    /** The position argument, refused when its chunk is not loaded in the source's world. */
    public static class_2338 method_9696(CommandContext<class_2168> context, String name) throws CommandSyntaxException {
        class_2338 pos = context.getArgument(name, class_2338.class);
        if (!context.getSource().method_9225().method_22340(pos)) throw new CommandSyntaxException("That position is not loaded");
        return pos;
    }
}
