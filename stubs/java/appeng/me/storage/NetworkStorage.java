/*
 * Stand-in for AE2's NetworkStorage: a grid's mounted storages, grouped by priority. An insert offers
 * the amount to the highest priority group first, walking each group's list in mount order; an
 * extract takes from the lowest priority first. While mountsInUse is set, mount changes are queued
 * and applied by flushQueuedOperations once the flag clears.
 */
package appeng.me.storage;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.storage.MEStorage;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.NavigableMap;
import java.util.TreeMap;

public class NetworkStorage implements MEStorage {
    private final NavigableMap<Integer, List<MEStorage>> priorityInventory = new TreeMap<>(Comparator.reverseOrder());
    private final List<Runnable> queuedOperations = new ArrayList<>();
    private boolean mountsInUse;

    public void mount(int priority, MEStorage inventory) {
        if (mountsInUse) {
            queuedOperations.add(() -> mount(priority, inventory));
            return;
        }
        priorityInventory.computeIfAbsent(priority, key -> new ArrayList<>()).add(inventory);
    }

    public void unmount(MEStorage inventory) {
        if (mountsInUse) {
            queuedOperations.add(() -> unmount(inventory));
            return;
        }
        priorityInventory.values().forEach(mounts -> mounts.remove(inventory));
        priorityInventory.values().removeIf(List::isEmpty);
    }

    private void flushQueuedOperations() {
        while (!mountsInUse && !queuedOperations.isEmpty()) {
            queuedOperations.remove(0).run();
        }
    }

    @Override
    public long insert(AEKey what, long amount, Actionable mode, IActionSource source) {
        boolean nested = mountsInUse;
        mountsInUse = true;
        long remaining = amount;
        try {
            // Groups and mounts are tried only in order here, whereas AE2 first offers each
            // priority group's amount to the storages that prefer the key, such as ones already
            // holding it or partitioned to it.
            for (List<MEStorage> mounts : priorityInventory.values()) {
                for (MEStorage storage : mounts) {
                    if (remaining <= 0) break;
                    remaining -= storage.insert(what, remaining, mode, source);
                }
            }
        } finally {
            mountsInUse = nested;
            flushQueuedOperations();
        }
        return amount - remaining;
    }

    @Override
    public long extract(AEKey what, long amount, Actionable mode, IActionSource source) {
        boolean nested = mountsInUse;
        mountsInUse = true;
        long extracted = 0;
        try {
            for (List<MEStorage> mounts : priorityInventory.descendingMap().values()) {
                for (MEStorage storage : mounts) {
                    extracted += storage.extract(what, amount - extracted, mode, source);
                }
            }
        } finally {
            mountsInUse = nested;
            flushQueuedOperations();
        }
        return extracted;
    }
}
