/* Stand-in for the host's BlockPos (intermediary class_2338): an immutable block position. */
package net.minecraft;

public record class_2338(int x, int y, int z) {
    public String method_23854() {
        return x + ", " + y + ", " + z;
    }
}
