/* Stand-in for AE2's InternalInventory: a block entity's item slots. */
package appeng.api.inventories;

import net.minecraft.class_1799;

public interface InternalInventory {
    class_1799 getStackInSlot(int slot);
}
