/*
 * Accumulates statistics over scanned cell slots: used and total bytes, empty cells, and the
 * per-type byte cost of every stored key. It also counts how many cells each key appears in.
 * report sends one summary line and, when asked, up to eight example keys found in several cells,
 * through the grid's send.
 */
package dev.veltatia;

import appeng.api.stacks.AEItemKey;
import appeng.me.cells.BasicCellInventory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class StorageMetrics {
    private final Map<AEItemKey, Integer> copies = new HashMap<>();
    /**
     * Maps each key to the highest per-type cost among the cells holding it so far.
     */
    private final Map<AEItemKey, Integer> largestCost = new HashMap<>();
    private final List<AEItemKey> examples = new ArrayList<>();
    private int empty;
    private int fragments;
    private int extra;
    private long used;
    private long total;
    private long overhead;
    private long redundant;
    int ignored;

    void add(CellSlot slot) {
        BasicCellInventory cell = slot.cell();
        used += cell.getUsedBytes();
        total += cell.getTotalBytes();
        if (slot.contents().isEmpty()) {
            empty++;
        }
        for (AEItemKey key : slot.contents().keySet()) {
            // merge returns the new count, so 1 marks a key's first cell and 2 the moment it
            // becomes fragmented.
            int count = copies.merge(key, 1, Integer::sum);
            int cost = cell.getBytesPerType();
            overhead += cost;
            if (count > 1) {
                extra++;
                // Each repeat adds the smaller of this cell's cost and the largest earlier cost.
                // Costs 8 then 16 add 8. largestCost is updated only afterwards, so the lookup
                // sees earlier cells only.
                redundant += Math.min(largestCost.get(key), cost);
                if (count == 2) {
                    fragments++;
                    if (examples.size() < 8) {
                        examples.add(key);
                    }
                }
            }
            largestCost.merge(key, cost, Math::max);
        }
    }

    void report(StorageGrid grid, RoutingIndex index, boolean details) {
        grid.send(String.format(Locale.ROOT,
                "Eligible cells %d (%d empty), excluded mounted cells %d | %d/%d bytes (%.1f%%) | type overhead %d B, duplicate overhead %d B | %d keys, %d fragmented, %d extra entries",
                index.cells.size(), empty, ignored, used, total, 100.0 * used / Math.max(1, total),
                overhead, redundant, copies.size(), fragments, extra));
        if (details) {
            for (AEItemKey key : examples) {
                grid.send(name(key) + " | " + index.totals.get(key) + " items in " + copies.get(key) + " cells");
            }
        }
    }

    static String name(AEItemKey key) {
        // Tagged keys share an id, so the hex hash code tells different variants apart in reports.
        return key.getId() + (key.hasTag() ? " [tagged " + Integer.toHexString(key.hashCode()) + "]" : "");
    }
}
