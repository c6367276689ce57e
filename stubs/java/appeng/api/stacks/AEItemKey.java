/* Stand-in for AE2's AEItemKey: an item with an optional tag. */
package appeng.api.stacks;

import java.util.Objects;

import net.minecraft.class_1792;
import net.minecraft.class_2487;
import net.minecraft.class_2960;

public final class AEItemKey extends AEKey {
    static final String KIND = "ae2:i";
    private final class_1792 item;
    private final class_2487 tag;

    private AEItemKey(class_1792 item, class_2487 tag) {
        this.item = item;
        this.tag = tag;
    }

    public static AEItemKey of(class_1792 item, class_2487 tag) {
        return new AEItemKey(item, tag);
    }

    static AEItemKey fromTag(class_2487 saved) {
        String id = saved.getString("id");
        return id.isEmpty() ? null : new AEItemKey(class_1792.byId(id), saved.method_10580("tag") instanceof class_2487 tag ? tag : null);
    }

    @Override
    public class_2487 toTagGeneric() {
        class_2487 saved = new class_2487().put("#c", KIND).put("id", item.id.toString());
        return tag == null ? saved : saved.put("tag", tag);
    }

    @Override
    public AEKeyType getType() {
        return AEKeyType.items();
    }

    public class_2960 getId() {
        return item.id;
    }

    public boolean hasTag() {
        return tag != null;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof AEItemKey key && key.item == item && Objects.equals(key.tag, tag);
    }

    @Override
    public int hashCode() {
        return Objects.hash(item.id, tag);
    }

    @Override
    public String toString() {
        return item.id + (tag == null ? "" : tag.toString());
    }
}
