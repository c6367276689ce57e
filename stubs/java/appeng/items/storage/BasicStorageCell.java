/* Stand-in for AE2's BasicStorageCell: a storage cell item with its byte capacity and per-type cost. */
package appeng.items.storage;

import net.minecraft.class_1792;

public final class BasicStorageCell extends class_1792 {
    public final long totalBytes;
    public final int bytesPerType;

    public BasicStorageCell(String id, long totalBytes, int bytesPerType) {
        super(id);
        this.totalBytes = totalBytes;
        this.bytesPerType = bytesPerType;
    }
}
