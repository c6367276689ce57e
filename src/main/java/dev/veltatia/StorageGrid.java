/*
 * Acts as a per-network service that tracks the network's standard ME drives and runs optimization
 * jobs on them in turns handed out by SmartStorage.run. It also holds the RoutingIndex used to
 * reorder insertion targets. Drive changes invalidate the index and drop the current job. A
 * finished job publishes a new index, which ordered uses until the next change or failure. A
 * single command sender may replace the AUTOMATIC task until the job completes, times out, is
 * reset or aborts. The grid then returns to automatic runs, which back off while they find nothing
 * to do.
 */
package dev.veltatia;

import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.IGridService;
import appeng.api.networking.IGridServiceProvider;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.api.storage.MEStorage;
import appeng.blockentity.storage.DriveBlockEntity;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.class_2168;
import net.minecraft.class_2487;
import net.minecraft.class_2561;

public final class StorageGrid implements IGridService, IGridServiceProvider {
    final IGrid network;
    final Set<DriveBlockEntity> drives = new LinkedHashSet<>();
    /**
     * Maps a key to the tick of its last record call. The map's order runs from least to most
     * recently recorded.
     */
    private final LinkedHashMap<AEItemKey, Long> cooldowns = new LinkedHashMap<>();

    /**
     * due is the earliest tick at which process does any work. idle counts consecutive automatic
     * runs that proposed nothing, from 0 to 3.
     */
    private long due;
    private int idle;
    private boolean bound;
    private boolean invalidated;
    private RoutingIndex routing;
    private OptimizationJob job;
    private StorageCommands.Task task = StorageCommands.Task.AUTOMATIC;
    private class_2168 requester;
    private long deadline;

    public StorageGrid(IGrid grid) {
        network = grid;
    }

    @Override
    public void addNode(IGridNode node, class_2487 savedData) {
        if (node.getOwner() instanceof DriveBlockEntity drive && drive.getClass() == DriveBlockEntity.class) {
            drives.add(drive);
            // The set ignores repeats, so each further drive leaves the grid registered once.
            SmartStorage.grids.add(this);
            mountsChanged();
        }
    }

    @Override
    public void removeNode(IGridNode node) {
        // Only drives that were tracked trigger invalidation. Removing the last one unregisters
        // the grid and clears all command and cooldown state.
        if (node.getOwner() instanceof DriveBlockEntity drive && drives.remove(drive)) {
            mountsChanged();
            if (drives.isEmpty()) {
                SmartStorage.grids.remove(this);
                job = null;
                cooldowns.clear();
                requester = null;
                task = StorageCommands.Task.AUTOMATIC;
            }
        }
    }

    public void mountsChanged() {
        invalidated = true;
        routing = null;
        idle = 0;
        // Waiting two ticks lets a burst of node changes settle before the next scan.
        due = SmartStorage.tick + 2;
    }

    public Iterator<MEStorage> ordered(List<MEStorage> mounts, AEItemKey key, long amount, IActionSource source) {
        // Any of these conditions returns AE2's own mount order unchanged. An index with one cell
        // or none has nothing to reorder.
        if (!SmartStorage.mutationsAllowed() || SmartStorage.committing || !SmartStorage.settings.intelligentAllocation()
                || routing == null || routing.cells.size() <= 1 || !network.getEnergyService().isNetworkPowered()
                || network.getPathingService().isNetworkBooting()) {
            return mounts.iterator();
        }
        try {
            return routing.order(mounts, key, amount, source);
        } catch (RuntimeException failure) {
            // Dropping the index makes later calls take the fallback until a job publishes a new
            // one.
            routing = null;
            SmartStorage.LOG.warn("Falling back to AE2 insertion order for this grid", failure);
            return mounts.iterator();
        }
    }

    boolean request(StorageCommands.Task requested, class_2168 sender) {
        if (requester != null || drives.isEmpty()) {
            return false;
        }
        // Any job already running is discarded, so the command starts its own job from scratch on
        // the next turn.
        job = null;
        task = requested;
        requester = sender;
        // The command gets 2_400 ticks before process aborts it. due set to now means the grid's
        // next turn starts it.
        deadline = SmartStorage.tick + 2_400;
        due = SmartStorage.tick;
        return true;
    }

    void send(String message) {
        if (requester != null) {
            requester.method_9226(() -> class_2561.method_43470(message), false);
        } else if (SmartStorage.settings.debugLogging() || SmartStorage.settings.dryRun()) {
            SmartStorage.LOG.info("{}", message);
        }
    }

    void reset() {
        if (requester != null) {
            send("Scan cancelled by an administrator.");
        }
        job = null;
        requester = null;
        task = StorageCommands.Task.AUTOMATIC;
        idle = 0;
        due = SmartStorage.tick + 1;
    }

    void abort(String message) {
        send(message);
        job = null;
        requester = null;
        task = StorageCommands.Task.AUTOMATIC;
        routing = null;
        // After an abort the grid waits a full interval, and the index stays cleared until a new
        // job publishes one.
        due = SmartStorage.tick + SmartStorage.settings.optimizationIntervalTicks();
    }

    void publish(RoutingIndex completed) {
        // An index completed after a mount change describes stale mounts, so it is dropped.
        // process clears the flag on the next turn.
        if (!invalidated) {
            routing = completed;
        }
    }

    boolean cooling(AEItemKey key, long started) {
        Long last = cooldowns.get(key);
        // With cooldownTicks 600, a key recorded at tick 1000 for a job started at 1200 is cooling
        // at tick 1500 (500 < 600). A record at or after the start tick does not count, so a job
        // is not blocked by its own moves.
        return last != null && last < started && SmartStorage.tick - last < SmartStorage.settings.cooldownTicks();
    }

    void record(AEItemKey key) {
        // Re-insert to keep insertion order by recency, then evict the oldest entry past the cap
        cooldowns.remove(key);
        cooldowns.put(key, SmartStorage.tick);
        // When the map holds 8_193 entries, the least recently recorded key is evicted.
        if (cooldowns.size() > 8_192) {
            cooldowns.remove(cooldowns.keySet().iterator().next());
        }
    }

    boolean ready() {
        return !invalidated && !drives.isEmpty()
                && network.getEnergyService().isNetworkPowered()
                && !network.getPathingService().isNetworkBooting();
    }

    void process(SmartStorage.Budget budget) {
        // The grid binds itself to the storage inventory once, and only when that inventory is a
        // RoutingHost.
        if (!bound && network.getStorageService().getInventory() instanceof RoutingHost host) {
            host.veltatia$bind(this);
            bound = true;
        }
        if (requester != null && SmartStorage.tick > deadline) {
            abort("Scan timed out. Check network power and topology.");
            return;
        }
        if (invalidated) {
            job = null;
            invalidated = false;
        }
        // Commands ignore pause and the feature switches. Automatic runs are skipped while paused
        // or when both allocation and defragmentation are off.
        if (SmartStorage.tick < due || (task == StorageCommands.Task.AUTOMATIC
                && (SmartStorage.paused || (!SmartStorage.settings.automaticDefragmentation()
                && !SmartStorage.settings.intelligentAllocation())))) {
            return;
        }
        // An unpowered or booting network drops the job and retries ten ticks later.
        if (!ready()) {
            job = null;
            due = SmartStorage.tick + 10;
            return;
        }

        if (job == null) {
            job = new OptimizationJob(this, task);
        }
        OptimizationJob active = job;
        // The job == active check ignores a result from a job that was replaced during its own
        // run.
        if (active.run(budget) && !invalidated && job == active) {
            if (task == StorageCommands.Task.AUTOMATIC) {
                idle = active.proposed == 0 ? Math.min(3, idle + 1) : 0;
            } else {
                idle = 0;
            }
            // Back off exponentially while automatic runs find nothing to do
            due = SmartStorage.tick + SmartStorage.settings.optimizationIntervalTicks() * (1L << Math.max(0, idle - 1));
            job = null;
            task = StorageCommands.Task.AUTOMATIC;
            requester = null;
        }
    }
}
