/* Stand-in for AE2's DriveBlockEntity: an ME drive with ten cell slots, each mounted through a DriveWatcher. */
package appeng.blockentity.storage;

import appeng.api.inventories.InternalInventory;
import appeng.api.networking.security.IActionHost;
import appeng.api.storage.MEStorage;
import appeng.me.GridNode;
import appeng.me.cells.BasicCellInventory;
import appeng.me.storage.DriveWatcher;
import appeng.me.storage.NetworkStorage;

import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2586;

public class DriveBlockEntity extends class_2586 implements IActionHost {
    private final class_1799[] stacks = new class_1799[10];
    private final BasicCellInventory[] cells = new BasicCellInventory[10];
    private final DriveWatcher[] watchers = new DriveWatcher[10];
    private final GridNode node = new GridNode(this);
    private final int priority;

    public DriveBlockEntity(class_2338 pos, int priority) {
        super(pos);
        this.priority = priority;
    }

    public GridNode getMainNode() {
        return node;
    }

    public int getCellCount() {
        return stacks.length;
    }

    public MEStorage getCellInventory(int slot) {
        return watchers[slot];
    }

    public MEStorage getOriginalCellInventory(int slot) {
        return cells[slot];
    }

    public int getPriority() {
        return priority;
    }

    public InternalInventory getInternalInventory() {
        return slot -> stacks[slot];
    }

    /** Puts a cell into the first free slot, mounting it when the drive is on a grid; false when the drive is full. */
    public boolean insertCell(class_1799 stack) {
        for (int slot = 0; slot < stacks.length; slot++) {
            if (stacks[slot] != null) continue;
            stacks[slot] = stack;
            cells[slot] = new BasicCellInventory(stack);
            watchers[slot] = new DriveWatcher(cells[slot]);
            if (node.getGrid() != null) node.getGrid().getInventory().mount(priority, watchers[slot]);
            return true;
        }
        return false;
    }

    public void mountCells(NetworkStorage storage) {
        for (DriveWatcher watcher : watchers) if (watcher != null) storage.mount(priority, watcher);
    }

    public void unmountCells(NetworkStorage storage) {
        for (DriveWatcher watcher : watchers) if (watcher != null) storage.unmount(watcher);
    }
}
