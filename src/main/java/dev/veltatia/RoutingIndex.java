/*
 * Records each scanned cell by its watcher, along with its priority, per-priority cell counts and
 * summed item totals. order uses these to choose which mount an insertion tries first. It samples
 * up to 48 mounts and scores indexed cells with Placement.score. The iterator it returns swaps at
 * most two pairs of positions and leaves the list itself unchanged.
 */
package dev.veltatia;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKeyType;
import appeng.api.storage.MEStorage;
import appeng.me.cells.BasicCellInventory;

import dev.veltatia.planner.Placement;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/// Index of scanned cells, used to reorder the mounts an insertion is offered to.
final class RoutingIndex {
    /// Largest number of mounts scored for one insertion.
    private static final int SAMPLE_SIZE = 48;

    /**
     * Keyed by watcher identity, which is the mount object that order looks up.
     */
    final Map<MEStorage, BasicCellInventory> cells = new IdentityHashMap<>();
    /**
     * Summed amount of each item across all indexed cells.
     */
    final Map<AEItemKey, Long> totals = new HashMap<>();
    private final Map<MEStorage, Integer> priorities = new IdentityHashMap<>();
    /**
     * Number of indexed cells for each priority value.
     */
    private final Map<Integer, Integer> sizes = new HashMap<>();

    void add(CellSlot slot) {
        cells.put(slot.watcher(), slot.cell());
        priorities.put(slot.watcher(), slot.priority());
        sizes.merge(slot.priority(), 1, Integer::sum);
        slot.contents().forEach((key, amount) -> totals.merge(key, amount, Long::sum));
    }

    /// Swaps the first sampled cell with the best-scoring one, separately for cells that already
    /// hold the key and for cells that don't; all other mounts keep their order.
    Iterator<MEStorage> order(List<MEStorage> mounts, AEItemKey key, long amount, IActionSource source) {
        int size = mounts.size();
        int start = 0;
        // When the mount count equals the number of cells indexed for the first mount's priority,
        // the whole list is sampled from index 0.
        if (size != sizes.getOrDefault(priorities.get(mounts.get(0)), 0)) {
            // The mounts are not exactly this priority's indexed cells, so sample only the
            // first run of at least two indexed cells.
            int limit = Math.min(size, SAMPLE_SIZE);
            while (start + 1 < limit && !(cells.containsKey(mounts.get(start))
                    && cells.containsKey(mounts.get(start + 1)))) start++;
            // With no two adjacent indexed cells among the first 48 mounts, the original order is
            // kept.
            if (start + 1 >= limit) return mounts.iterator();
            int end = start + 2;
            while (end < limit && cells.containsKey(mounts.get(end))) end++;
            size = end - start;
        }
        int samples = Math.min(size, SAMPLE_SIZE), perByte = AEKeyType.items().getAmountPerByte();
        long total = totals.getOrDefault(key, 0L);
        int firstNew = -1, firstExisting = -1, bestNew = -1, bestExisting = -1;
        double newScore = Double.NEGATIVE_INFINITY, existingScore = Double.NEGATIVE_INFINITY;

        for (int sample = 0; sample < samples; sample++) {
            // The first 12 samples are consecutive, and any further ones are spread evenly. With
            // size 100 and 48 samples, sample 12 maps to 12 and sample 47 maps to 12 + 35 * 87 /
            // 35 = 99, the last mount.
            int index = start + (samples == size || sample < 12 ? sample
                    : 12 + (int) ((long) (sample - 12) * (size - 13) / (samples - 13)));
            BasicCellInventory cell = cells.get(mounts.get(index));
            // Mounts that are not in the index are not scored.
            if (cell == null) continue;
            long current = cell.extract(key, Long.MAX_VALUE, Actionable.SIMULATE, source);
            // total is raised to at least current, so the score never sees a cell holding more
            // than the grid-wide total.
            double score = Placement.score(current, Math.max(current, total), cell.getFreeBytes(),
                    cell.getBytesPerType(), cell.getTotalBytes(), cell.getStoredItemTypes(),
                    cell.getTotalItemTypes(), amount, perByte);
            // Cells already holding the key and cells without it are ranked separately, keeping
            // the first and the best index of each group.
            if (current > 0L) {
                if (firstExisting < 0) firstExisting = index;
                if (score > existingScore) { bestExisting = index; existingScore = score; }
            } else {
                if (firstNew < 0) firstNew = index;
                if (score > newScore) { bestNew = index; newScore = score; }
            }
        }

        // A swap is needed only when the best cell is not already the first of its group.
        boolean swapNew = bestNew >= 0 && bestNew != firstNew;
        boolean swapExisting = bestExisting >= 0 && bestExisting != firstExisting;
        if (!swapNew && !swapExisting) return mounts.iterator();
        // Counts only the insertions whose order was changed.
        SmartStorage.rerouted++;
        return new Reordered(mounts, swapNew ? firstNew : -1, swapNew ? bestNew : -1,
                swapExisting ? firstExisting : -1, swapExisting ? bestExisting : -1);
    }

    /**
     * Maps each position through up to two swaps as it iterates; the -1 markers never match a
     * valid index.
     */
    private static final class Reordered implements Iterator<MEStorage> {
        private final List<MEStorage> mounts;
        private final int firstNew, bestNew, firstExisting, bestExisting;
        private int cursor;

        Reordered(List<MEStorage> mounts, int firstNew, int bestNew, int firstExisting, int bestExisting) {
            this.mounts = mounts;
            this.firstNew = firstNew;
            this.bestNew = bestNew;
            this.firstExisting = firstExisting;
            this.bestExisting = bestExisting;
        }

        @Override public boolean hasNext() { return cursor < mounts.size(); }

        @Override
        public MEStorage next() {
            if (!hasNext()) throw new NoSuchElementException();
            int index = cursor++;
            // Each sampled index falls into only one group, so the two swaps never touch the same
            // position.
            return mounts.get(index == firstNew ? bestNew : index == bestNew ? firstNew
                    : index == firstExisting ? bestExisting : index == bestExisting ? firstExisting : index);
        }
    }
}
