/* Stand-in for the host's ItemStack (intermediary class_1799): an item, a count and an optional NBT tag. */
package net.minecraft;

public final class class_1799 {
    private final class_1792 item;
    private final int count;
    private class_2487 nbt;

    public class_1799(class_1792 item, int count) {
        this.item = item;
        this.count = count;
    }

    public class_1792 method_7909() {
        return item;
    }

    public int method_7947() {
        return count;
    }

    public class_2487 method_7969() {
        return nbt;
    }

    public void setNbt(class_2487 nbt) {
        this.nbt = nbt;
    }
}
