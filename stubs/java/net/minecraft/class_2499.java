/* Stand-in for the host's NbtList (intermediary class_2499), holding compounds only. */
package net.minecraft;

import java.util.ArrayList;

public final class class_2499 extends ArrayList<class_2487> {
    private static final long serialVersionUID = 1L;

    public class_2487 method_10602(int index) {
        return index >= 0 && index < size() ? get(index) : new class_2487();
    }
}
