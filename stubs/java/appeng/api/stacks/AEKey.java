/* Stand-in for AE2's AEKey: what a storage holds, saved as a tag that names its kind under "#c". */
package appeng.api.stacks;

import net.minecraft.class_2487;

public abstract class AEKey {
    /** Reads a key saved by toTagGeneric, or returns null when the tag names no known kind. */
    public static AEKey fromTagGeneric(class_2487 tag) {
        return AEItemKey.KIND.equals(tag.getString("#c")) ? AEItemKey.fromTag(tag) : null;
    }

    public abstract class_2487 toTagGeneric();

    public abstract AEKeyType getType();

    public int getAmountPerOperation() {
        return getType().getAmountPerOperation();
    }
}
