/* Stand-in for the host's BlockEntity (intermediary class_2586): something placed at a position in a world. */
package net.minecraft;

public class class_2586 {
    private final class_2338 pos;
    class_1937 world;
    boolean removed;

    public class_2586(class_2338 pos) {
        this.pos = pos;
    }

    public boolean method_11015() {
        return removed;
    }

    public class_1937 method_10997() {
        return world;
    }

    public class_2338 method_11016() {
        return pos;
    }
}
