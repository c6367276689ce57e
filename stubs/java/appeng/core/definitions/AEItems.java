/* Stand-in for AE2's AEItems: the five standard item storage cells, from 1k to 256k. */
package appeng.core.definitions;

import appeng.items.storage.BasicStorageCell;

public final class AEItems {
    public static final ItemDefinition ITEM_CELL_1K = cell("1k", 1_024, 8);
    public static final ItemDefinition ITEM_CELL_4K = cell("4k", 4_096, 32);
    public static final ItemDefinition ITEM_CELL_16K = cell("16k", 16_384, 128);
    public static final ItemDefinition ITEM_CELL_64K = cell("64k", 65_536, 512);
    public static final ItemDefinition ITEM_CELL_256K = cell("256k", 262_144, 2_048);

    private AEItems() {
    }

    private static ItemDefinition cell(String size, long bytes, int bytesPerType) {
        return new ItemDefinition(new BasicStorageCell("ae2:item_storage_cell_" + size, bytes, bytesPerType));
    }
}
