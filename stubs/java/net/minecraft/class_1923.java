/* Stand-in for the host's ChunkPos (intermediary class_1923): packs a block's 16x16 chunk column into a long. */
package net.minecraft;

public final class class_1923 {
    private class_1923() {
    }

    public static long method_37232(class_2338 pos) {
        return (long) (pos.x() >> 4) & 0xFFFFFFFFL | ((long) (pos.z() >> 4) & 0xFFFFFFFFL) << 32;
    }
}
