/*
 * Captures one drive slot's standard item cell as a record that holds a copy of its item amounts,
 * and later re-checks that capture before any items are moved. snapshot rejects anything but a
 * plain DriveWatcher over a plain BasicCellInventory holding a single listed cell item with no
 * upgrades, voiding or preformatting. It reads the amounts from the watcher or, when none are
 * loaded, from the stack's tag, then cross-checks them against the cell's own counters. attached
 * and matches compare the live drive with the captured fields by identity. endpoint wraps the slot
 * for one key so Transfer can use it.
 */
package dev.veltatia;

import appeng.api.config.Actionable;
import appeng.api.networking.IGrid;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.blockentity.storage.DriveBlockEntity;
import appeng.core.definitions.AEItems;
import appeng.me.cells.BasicCellInventory;
import appeng.me.storage.DriveWatcher;

import dev.veltatia.mixin.CellAccess;
import dev.veltatia.transfer.Transfer;

import it.unimi.dsi.fastutil.objects.Object2LongMap;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1923;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_3218;

/// Snapshot of one standard storage cell in a drive slot. Later checks confirm that the
/// drive, cell and recorded contents are still the same before anything is moved.
record CellSlot(DriveBlockEntity drive, int index, int priority, DriveWatcher watcher,
                BasicCellInventory cell, class_1799 stack, class_3218 world,
                Map<AEItemKey, Long> contents) {
    /**
     * True only if method_11015 returns false, the drive's world is a class_3218, the position
     * passes method_22340, the world's method_8321 at that position returns this very drive, and
     * the main node is active on exactly the given grid, compared by identity.
     */
    static boolean active(DriveBlockEntity drive, IGrid grid) {
        if (drive.method_11015() || !(drive.method_10997() instanceof class_3218 world)) return false;
        var position = drive.method_11016();
        if (!world.method_22340(position) || world.method_8321(position) != drive) return false;
        var node = drive.getMainNode();
        if (!node.isActive() || node.getGrid() != grid) return false;
        return true;
    }

    /**
     * Accepts exactly five item identities, compared by reference; any other item is rejected.
     */
    private static boolean standard(class_1792 item) {
        return item == AEItems.ITEM_CELL_1K.method_8389() || item == AEItems.ITEM_CELL_4K.method_8389()
                || item == AEItems.ITEM_CELL_16K.method_8389()
                || item == AEItems.ITEM_CELL_64K.method_8389()
                || item == AEItems.ITEM_CELL_256K.method_8389();
    }

    /**
     * Returns null for any slot that fails a check, and callers treat null as "not a candidate".
     * The exact class comparisons also exclude subclasses of DriveWatcher and BasicCellInventory.
     */
    static CellSlot snapshot(DriveBlockEntity drive, int index) {
        if (!(drive.getCellInventory(index) instanceof DriveWatcher watcher)) return null;

        if (watcher.getClass() != DriveWatcher.class
                || !(watcher.getCell() instanceof BasicCellInventory cell)
                || cell.getClass() != BasicCellInventory.class) return null;
        // The mixin accessor exposes the cell's stack, its overflow-voiding flag and its loaded
        // amounts.
        CellAccess access = (CellAccess) cell;
        class_1799 stack = access.veltatia$stack();
        // Only a stack of count 1 holding a standard cell, with no voiding, no preformatting and
        // no upgrades, is captured.
        if (!standard(stack.method_7909()) || stack.method_7947() != 1
                || access.veltatia$voidsOverflow() || cell.isPreformatted()
                || !cell.getUpgradesInventory().isEmpty()) return null;

        Map<AEItemKey, Long> contents = new LinkedHashMap<>();
        // With no loaded amounts the data is parsed from the stack's tag. Otherwise every
        // available stack must be an item key with a positive amount, or the whole slot is
        // rejected.
        if (access.veltatia$loadedAmounts() == null) {
            if (!readUnloaded(stack, cell, contents)) return null;
        } else for (Object2LongMap.Entry<AEKey> stored : watcher.getAvailableStacks()) {
            if (!(stored.getKey() instanceof AEItemKey key) || stored.getLongValue() <= 0L) return null;
            contents.put(key, stored.getLongValue());
        }

        // Math.addExact throws on overflow instead of wrapping. The sum and the key count must
        // equal the cell's own counters, so entries of 64 and 36 pass only if getStoredItemCount
        // is 100 and getStoredItemTypes is 2.
        long sum = 0L;
        for (long amount : contents.values()) sum = Math.addExact(sum, amount);
        if (sum != cell.getStoredItemCount() || contents.size() != cell.getStoredItemTypes()
                || cell.getFreeBytes() < 0L || contents.size() > cell.getTotalItemTypes()) return null;
        // Priority is captured now so that attached can detect a later change.
        return new CellSlot(drive, index, drive.getPriority(), watcher, cell, stack,
                (class_3218) drive.method_10997(), contents);
    }

    /**
     * Fills target from the tag entries "keys" and "amts". Any malformed or inconsistent entry
     * returns false, and snapshot then discards the partly filled map.
     */
    private static boolean readUnloaded(class_1799 stack, BasicCellInventory cell, Map<AEItemKey, Long> target) {
        class_2487 tag = stack.method_7969();
        // A stack without a tag counts as valid only if the cell reports zero stored types.
        if (tag == null) return cell.getStoredItemTypes() == 0L;
        // Each entry that is present must carry the expected tag type id; an absent entry is not
        // rejected here.
        if (tag.method_10545("keys") && !tag.method_10573("keys", 9)
                || tag.method_10545("amts") && !tag.method_10573("amts", 12)
                || tag.method_10545("ic") && !tag.method_10573("ic", 99)) return false;

        class_2499 keys = tag.method_10554("keys", 10);
        long[] amounts = tag.method_10565("amts");
        // The key and amount lists must have the same length and be no longer than the cell's type
        // limit.
        if (amounts.length != keys.size() || amounts.length > cell.getTotalItemTypes()
                || tag.method_10545("keys") && tag.method_10580("keys") != keys
                && !tag.method_10580("keys").equals(keys)) return false;
        for (int i = 0; i < amounts.length; i++) {
            class_2487 raw = keys.method_10602(i);
            // Each amount must be positive, and each key must decode to an item key that
            // re-encodes to the identical tag. A repeated key makes put return a previous value
            // and fails the read.
            if (amounts[i] <= 0L || !(AEKey.fromTagGeneric(raw) instanceof AEItemKey key)
                    || !key.toTagGeneric().equals(raw) || target.put(key, amounts[i]) != null) return false;
        }
        return true;
    }

    /**
     * Identity checks against the captured world, watcher, cell and priority catch a replaced
     * cell, a moved or unloaded drive, or a priority change since the snapshot.
     */
    boolean attached(IGrid grid) {
        return drive.method_10997() == world && active(drive, grid)
                && drive.getPriority() == priority && drive.getCellInventory(index) == watcher
                && drive.getOriginalCellInventory(index) == cell
                && stack.method_7947() == 1 && !cell.isPreformatted();
    }

    boolean matches(IGrid grid) {
        // The cell must still be attached, without upgrades or a configured filter, and hold
        // the same stack and number of types as when it was captured.
        if (!attached(grid) || !cell.getUpgradesInventory().isEmpty()
                || !cell.getConfigInventory().keySet().isEmpty()
                || drive.getInternalInventory().getStackInSlot(index) != stack
                || cell.getStoredItemTypes() != contents.size()) return false;

        // Simulating extraction of every recorded amount detects changes to the cell's contents.
        IActionSource source = IActionSource.ofMachine(drive);
        for (var expected : contents.entrySet()) {
            // The comparison is made against the cell directly, not through the watcher.
            if (cell.extract(expected.getKey(), Long.MAX_VALUE, Actionable.SIMULATE, source)
                    != expected.getValue()) return false;
        }
        return true;
    }

    /**
     * Derives a long from the drive position with class_1923.method_37232. OptimizationJob groups
     * cells by this value and moves items only between slots that share it.
     */
    long chunk() { return class_1923.method_37232(drive.method_11016()); }
    /**
     * Built from the world's method_27983().method_29177(), the position's method_23854() and the
     * slot index plus one, so index 0 prints as #1.
     */
    String label() {
        return world.method_27983().method_29177() + " [" + drive.method_11016().method_23854()
                + "] #"
                + (index + 1);
    }
    Transfer.Endpoint endpoint(AEItemKey key) {
        return new Endpoint(this, key, IActionSource.ofMachine(drive));
    }

    /// Inserts and extracts go through the drive watcher; the count is read from the cell itself.
    private record Endpoint(CellSlot slot, AEItemKey key, IActionSource action)
            implements Transfer.Endpoint {
        /**
         * Only count reads the cell directly; the other four operations go through the watcher.
         */
        public long count() {
            return slot.cell.extract(key, Long.MAX_VALUE, Actionable.SIMULATE, action);
        }
        public long simulateInsert(long amount) {
            return slot.watcher.insert(key, amount, Actionable.SIMULATE, action);
        }
        public long simulateExtract(long amount) {
            return slot.watcher.extract(key, amount, Actionable.SIMULATE, action);
        }
        public long insert(long amount) {
            return slot.watcher.insert(key, amount, Actionable.MODULATE, action);
        }
        public long extract(long amount) {
            return slot.watcher.extract(key, amount, Actionable.MODULATE, action);
        }
    }
}
