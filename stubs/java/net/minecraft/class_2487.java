/*
 * Stand-in for the host's NbtCompound (intermediary class_2487): named values typed as NBT is, with
 * the host's type ids (3 int, 4 long, 8 string, 9 list, 10 compound, 12 long array, 99 any number).
 */
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public final class class_2487 {
    private final Map<String, Object> values = new LinkedHashMap<>();

    /**
     * Returns this and accepts any object, unlike the host's put, which returns the value it
     * replaced.
     */
    public class_2487 put(String key, Object value) {
        values.put(key, value);
        return this;
    }

    public boolean method_10545(String key) {
        return values.containsKey(key);
    }

    /**
     * Type 99 covers only ints and longs here; the host also matches bytes, shorts, floats and
     * doubles.
     */
    public boolean method_10573(String key, int type) {
        int actual = type(values.get(key));
        return actual == type || type == 99 && (actual == 3 || actual == 4);
    }

    public class_2499 method_10554(String key, int type) {
        return values.get(key) instanceof class_2499 list && (list.isEmpty() || type == 10) ? list : new class_2499();
    }

    public long[] method_10565(String key) {
        return values.get(key) instanceof long[] array ? array : new long[0];
    }

    public Object method_10580(String key) {
        return values.get(key);
    }

    public String getString(String key) {
        return values.get(key) instanceof String text ? text : "";
    }

    public long getLong(String key) {
        return values.get(key) instanceof Number number ? number.longValue() : 0L;
    }

    private static int type(Object value) {
        return value instanceof Integer ? 3 : value instanceof Long ? 4 : value instanceof String ? 8
                : value instanceof class_2499 ? 9 : value instanceof class_2487 ? 10 : value instanceof long[] ? 12 : 0;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof class_2487 compound && values.equals(compound.values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
