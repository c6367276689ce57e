/*
 * Stand-in for the host's ServerCommandSource (intermediary class_2168): who runs a command, with a
 * permission level, the world it acts in, and where its feedback and errors are printed.
 */
package net.minecraft;

import java.io.PrintStream;
import java.util.function.Supplier;

public final class class_2168 {
    private final class_3218 world;
    private final int level;
    private final PrintStream out;

    public class_2168(class_3218 world, int level, PrintStream out) {
        this.world = world;
        this.level = level;
        this.out = out;
    }

    public boolean method_9259(int required) {
        return level >= required;
    }

    public class_3218 method_9225() {
        return world;
    }

    public void method_9226(Supplier<class_2561> feedback, boolean broadcastToOps) {
        out.println(feedback.get().getString());
    }

    public void method_9213(class_2561 error) {
        out.println("error: " + error.getString());
    }
}
