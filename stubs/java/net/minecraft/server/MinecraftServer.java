/* Stand-in for the host's MinecraftServer: the server whose thread runs ticks and commands, and its world. */
package net.minecraft.server;

import net.minecraft.class_3218;

public final class MinecraftServer {
    private final Thread thread = Thread.currentThread();
    public final class_3218 world = new class_3218();

    /** True on the server thread. */
    public boolean method_18854() {
        return Thread.currentThread() == thread;
    }
}
