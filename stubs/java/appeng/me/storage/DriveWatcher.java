/* Stand-in for AE2's DriveWatcher: the mounted view of a cell in a drive slot, passing operations on to it. */
package appeng.me.storage;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.storage.MEStorage;
import appeng.me.cells.BasicCellInventory;

import it.unimi.dsi.fastutil.objects.Object2LongMap;
import it.unimi.dsi.fastutil.objects.ObjectSet;

public class DriveWatcher implements MEStorage {
    private final BasicCellInventory cell;

    public DriveWatcher(BasicCellInventory cell) {
        this.cell = cell;
    }

    public MEStorage getCell() {
        return cell;
    }

    public ObjectSet<Object2LongMap.Entry<AEKey>> getAvailableStacks() {
        return cell.getAvailableStacks();
    }

    /**
     * Passes straight through here; AE2's DriveWatcher also compares the cell's status before and
     * after each call so the drive can be told of a change.
     */
    @Override
    public long insert(AEKey what, long amount, Actionable mode, IActionSource source) {
        return cell.insert(what, amount, mode, source);
    }

    @Override
    public long extract(AEKey what, long amount, Actionable mode, IActionSource source) {
        return cell.extract(what, amount, mode, source);
    }
}
