/*
 * Stand-in for the host's ServerWorld (intermediary class_3218): one dimension holding block entities by
 * position. Every chunk of this stand-in world stays loaded.
 */
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public final class class_3218 extends class_1937 {
    private final class_5321 key = new class_5321(class_2960.of("minecraft:overworld"));
    private final Map<class_2338, class_2586> blockEntities = new LinkedHashMap<>();

    public class_2586 method_8321(class_2338 pos) {
        return blockEntities.get(pos);
    }

    public boolean method_22340(class_2338 pos) {
        return true;
    }

    public class_5321 method_27983() {
        return key;
    }

    public void place(class_2586 blockEntity) {
        blockEntity.world = this;
        blockEntities.put(blockEntity.method_11016(), blockEntity);
    }

    /** Removes and marks removed the block entity at pos, returning it, or null when there is none. */
    public class_2586 remove(class_2338 pos) {
        class_2586 removed = blockEntities.remove(pos);
        if (removed != null) removed.removed = true;
        return removed;
    }
}
