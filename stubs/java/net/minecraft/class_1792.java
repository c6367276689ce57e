/* Stand-in for the host's Item (intermediary class_1792) and its registry: one shared instance per id. */
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_1792 {
    private static final Map<class_2960, class_1792> REGISTRY = new HashMap<>();
    public final class_2960 id;

    protected class_1792(String id) {
        this.id = class_2960.of(id);
        REGISTRY.put(this.id, this);
    }

    /** Returns the registered item, registering a plain one on first use of its id. */
    public static class_1792 byId(String id) {
        class_1792 item = REGISTRY.get(class_2960.of(id));
        return item != null ? item : new class_1792(id);
    }
}
