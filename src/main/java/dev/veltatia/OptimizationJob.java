/*
 * Carries out one storage-grid task as a resumable state machine that run advances under a shared
 * budget. It first scans drive slots one at a time. Each eligible cell goes into a routing index
 * and, when planning, into a planner keyed by world, chunk and optional priority. After the scan
 * the index is published and metrics are reported. Each planner is then stepped until it yields
 * moves. Each move is checked, charged energy and carried out through Transfer, and a partial
 * result is kept as a remainder for the next run. Move indices refer to the cells list, which is
 * filled in the same order as the planners' addCell calls.
 */
package dev.veltatia;

import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;
import appeng.api.networking.energy.IEnergyService;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKeyType;
import appeng.blockentity.storage.DriveBlockEntity;
import appeng.me.cells.BasicCellInventory;

import dev.veltatia.planner.Move;
import dev.veltatia.planner.Planner;
import dev.veltatia.transfer.Transfer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.fabric.api.transfer.v1.transaction.Transaction;
import net.minecraft.class_3218;

/// Paced scanning, planning and moving for one operation on a storage grid.
final class OptimizationJob {
    /**
     * Record equality lets cells with the same world, chunk value and priority share one planner;
     * priority is 0 when priorities are ignored.
     */
    private record Group(class_3218 world, long chunk, int priority) { }

    private final StorageGrid grid;
    private final StorageCommands.Task task;
    /**
     * Tick at which the job was created, used for the elapsed count and for the cooling check.
     */
    private final long started = SmartStorage.tick;
    private final boolean planning;
    private final boolean preview;
    private final RoutingIndex index = new RoutingIndex();
    private final StorageMetrics metrics;
    /**
     * Planned snapshots, addressed by each move's source and destination indices.
     */
    private final List<CellSlot> cells = new ArrayList<>();
    private final Map<Group, Planner<AEItemKey>> groups = new LinkedHashMap<>();
    /**
     * Taken from grid.drives at construction; together, drive and slot form the scan cursor.
     */
    private final Iterator<DriveBlockEntity> drives;
    private DriveBlockEntity drive;
    private int slot;
    /**
     * A null planners value means the scan is still running.
     */
    private Iterator<Planner<AEItemKey>> planners;
    private Planner<AEItemKey> planner;
    private Iterator<Move<AEItemKey>> pending;
    /**
     * A partly executed move, retried before any further pending move.
     */
    private Move<AEItemKey> remainder;
    private int completed;
    private int rejected;
    /**
     * Counts each move once when it passes the policy checks, even if it is later resumed.
     */
    int proposed;

    OptimizationJob(StorageGrid grid, StorageCommands.Task task) {
        this.grid = grid;
        this.task = task;
        drives = grid.drives.iterator();
        // Planning runs for PREVIEW and OPTIMIZE, and for AUTOMATIC only when automatic
        // defragmentation is enabled. Other tasks, such as FRAGMENTS, only scan and report.
        planning = task == StorageCommands.Task.PREVIEW || task == StorageCommands.Task.OPTIMIZE
                || task == StorageCommands.Task.AUTOMATIC
                && SmartStorage.settings.automaticDefragmentation();
        // Either the dry-run setting or the PREVIEW task makes the job announce moves without
        // executing them.
        preview = SmartStorage.settings.dryRun() || task == StorageCommands.Task.PREVIEW;
        // Automatic runs only collect metrics when debug logging is enabled.
        metrics = task == StorageCommands.Task.AUTOMATIC && !SmartStorage.settings.debugLogging()
                ? null : new StorageMetrics();
    }

    /// Dry-run never consumes the attempt budget.
    boolean run(SmartStorage.Budget budget) {
        // Returns true when the job is finished and false when it must be called again. Each call
        // does at most 4096 steps and stops early if time runs out or the grid is not ready,
        // keeping every cursor for the next call.
        for (int steps = 4096; steps-- > 0 && budget.hasTime() && grid.ready(); ) {
            if (planners == null) {
                // Running out of slot budget ends this call without finishing the scan.
                if (budget.slots <= 0) return false;
                if (scanOne(budget)) continue;
                // Reached once scanOne reports that every slot is done. The index is published and
                // counted as a scan even when no planning follows.
                grid.publish(index);
                SmartStorage.scans++;
                if (metrics != null) metrics.report(grid, index, task == StorageCommands.Task.FRAGMENTS);
                if (!planning) return true;
                planners = groups.values().iterator();
            }
            // With nothing left to execute, fetch the next planner or step the current one.
            if (remainder == null && (pending == null || !pending.hasNext())) {
                if (planner == null) {
                    if (!planners.hasNext()) {
                        // The summary is always sent for manual tasks. For AUTOMATIC it is sent
                        // only if something was proposed or debug logging is on. The elapsed count
                        // includes both the start and end ticks, so a job that finishes in its
                        // starting tick reports 1.
                        if (task != StorageCommands.Task.AUTOMATIC || proposed > 0
                                || SmartStorage.settings.debugLogging())
                            grid.send((preview ? "Dry run" : "Optimization") + " | proposed "
                                    + proposed + ", completed " + completed + ", skipped "
                                    + rejected + ", elapsed "
                                    + (SmartStorage.tick - started + 1L) + " ticks");
                        return true;
                    }
                    planner = planners.next();
                }
                // A planner may need several steps. Only when step returns true are its moves
                // taken and the next planner selected.
                if (planner.step()) {
                    pending = planner.moves().iterator();
                    planner = null;
                }
                continue;
            }
            // Only real moves need an attempt, so PREVIEW ignores this limit.
            if (!preview && budget.attempts <= 0) return false;
            boolean continuing = remainder != null;
            // A remainder is resumed before any pending move. It is cleared before consider so
            // that consider can set a new one.
            Move<AEItemKey> move = continuing ? remainder : pending.next();
            remainder = null;
            consider(move, budget, continuing);
            if (remainder != null) {
                // A partial transfer is resumed with the remainder on a later run.
                return false;
            }
        }
        return false;
    }

    /// Returns false once every slot of every drive has been scanned.
    private boolean scanOne(SmartStorage.Budget budget) {
        // Moves to the next drive when none is current or the current one's slots are exhausted.
        // Every call then spends one slot of budget, including a call that only skips an inactive
        // drive.
        if (drive == null || slot == drive.getCellCount()) {
            if (!drives.hasNext()) return false;
            drive = drives.next();
            slot = 0;
        }
        budget.slots--;
        // An inactive drive has the rest of its slots skipped.
        if (!CellSlot.active(drive, grid.network)) {
            slot = drive.getCellCount();
            return true;
        }
        int current = slot++;
        // An empty slot is skipped without counting as ignored.
        if (drive.getCellInventory(current) == null) return true;
        CellSlot snapshot = CellSlot.snapshot(drive, current);
        if (snapshot == null) {
            if (metrics != null) metrics.ignored++;
            return true;
        }
        index.add(snapshot);
        if (metrics != null) metrics.add(snapshot);
        if (planning) {
            // Cells are planned per world, chunk and, if configured, storage priority.
            Group group = new Group(snapshot.world(), snapshot.chunk(),
                    SmartStorage.settings.respectStoragePriorities() ? snapshot.priority() : 0);
            BasicCellInventory cell = snapshot.cell();
            // A group's planner is created on first use with the item amount per byte, the
            // configured minimum improvement and 256.
            Planner<AEItemKey> groupPlanner = groups.computeIfAbsent(group, key -> new Planner<>(
                    AEKeyType.items().getAmountPerByte(),
                    SmartStorage.settings.minimumImprovement(), 256));
            // The planner's cell id is the position this snapshot takes in cells, so move indices
            // map back through cells.get.
            groupPlanner.addCell(cells.size(), cell.getTotalBytes(), cell.getBytesPerType(),
                    cell.getTotalItemTypes(), snapshot.contents());
            cells.add(snapshot);
        }
        return true;
    }

    /**
     * Checks a move in stages: policy, environment, live cell state, simulation and energy. The
     * first failure counts a skip, and only a move that passes every check is executed.
     */
    private void consider(Move<AEItemKey> move, SmartStorage.Budget budget, boolean continuing) {
        CellSlot from = cells.get(move.source());
        CellSlot to = cells.get(move.destination());
        AEItemKey key = move.key();

        // Cooling keys and moves towards a lower priority (or any other priority, if priorities
        // are respected) are rejected.
        if (grid.cooling(key, started) || from.priority() > to.priority()
                || SmartStorage.settings.respectStoragePriorities()
                && from.priority() != to.priority()) {
            rejected++;
            return;
        }
        // A resumed remainder is neither counted nor announced again.
        if (!continuing) proposed++;
        // In preview or debug mode the first eight proposals are announced; with debug logging,
        // all of them are.
        if (!continuing && (preview || SmartStorage.settings.debugLogging())
                && (proposed <= 8 || SmartStorage.settings.debugLogging()))
            grid.send(String.format(Locale.ROOT, "%s %d x %s | %s -> %s | gain %.2f",
                    preview ? "Proposed" : "Planned", move.amount(), StorageMetrics.name(key),
                    from.label(), to.label(), move.improvement()));
        if (preview) return;

        budget.attempts--;
        long amount = move.amount();
        // Destination amount recorded before the move; the new amount is this value plus what
        // actually transferred.
        long before = to.contents().getOrDefault(key, 0L);
        // No move while mutations are disallowed, while another move is committing, while a Fabric
        // transaction is open, or when both slots share one stack object.
        if (!SmartStorage.mutationsAllowed() || SmartStorage.committing || Transaction.isOpen()
                || from.stack() == to.stack()) {
            skip();
            return;
        }
        // The storage inventory must implement RoutingHost, and both cells must share world and
        // chunk. The source must still record exactly the move amount, and both cells must still
        // match their snapshots.
        if (!(grid.network.getStorageService().getInventory() instanceof RoutingHost host)
                || from.world() != to.world() || from.chunk() != to.chunk()
                || from.contents().getOrDefault(key, 0L) != amount
                || !from.matches(grid.network) || !to.matches(grid.network)) {
            skip();
            return;
        }

        Transfer.Endpoint source = from.endpoint(key);
        Transfer.Endpoint target = to.endpoint(key);
        // Both ends must accept the full amount in simulation before any energy is charged.
        if (source.simulateExtract(amount) != amount || target.simulateInsert(amount) != amount) {
            skip();
            return;
        }

        // The committing flag makes any nested consider skip while energy is drawn and items move.
        // The finally resets it on every exit path.
        SmartStorage.committing = true;
        try {
            // charge may fund fewer items than requested; funded is passed to Transfer.move along
            // with the full amount.
            long funded = charge(key, amount);
            if (funded <= 0L || !host.veltatia$beginMove()) {
                skip();
                return;
            }
            long transferred;
            try {
                // The supplier given to Transfer re-checks mutations, open transactions, grid
                // readiness and that both cells are still attached.
                transferred = Transfer.move(source, target, amount, before, funded,
                        () -> SmartStorage.mutationsAllowed() && !Transaction.isOpen()
                                && grid.ready() && from.attached(grid.network) && to.attached(grid.network));
            } finally {
                // endMove runs even if the transfer throws, so every successful beginMove is
                // paired with an end.
                host.veltatia$endMove();
            }
            if (transferred > 0L) {
                // A full transfer drops the key from the source record. A partial one keeps the
                // rest: 100 planned and 60 moved leaves 40 recorded and queued as a remainder with
                // the same improvement.
                if (transferred == amount) {
                    from.contents().remove(key);
                    completed++;
                } else {
                    from.contents().put(key, amount - transferred);
                    remainder = new Move<>(move.source(), move.destination(), key,
                            amount - transferred, move.improvement());
                }
                to.contents().put(key, before + transferred);
                grid.record(key);
                SmartStorage.operations++;
                SmartStorage.moved += transferred;
            } else {
                skip();
            }
        } catch (RuntimeException failure) {
            SmartStorage.LOG.error("Transfer failed for {} x {} from {} to {}", amount,
                    StorageMetrics.name(key), from.label(), to.label(), failure);
            // Logged with the move details and rethrown, so the failure still reaches the caller.
            throw failure;
        } finally {
            SmartStorage.committing = false;
        }
    }

    private void skip() { rejected++; SmartStorage.skipped++; }

    /**
     * Costs 2 AE per operation unit, so with getAmountPerOperation of 8 each item costs 0.25 AE.
     * The simulated draw asks for the full cost plus a reserve of at least 1 AE or twice the idle
     * usage. The batch is what fits after holding that reserve back: 21 AE available with a
     * reserve of 1 gives floor(20 / 0.25) = 80 items. Returns 0 when nothing fits or the real
     * extraction yields less than the batch cost.
     */
    private long charge(AEItemKey key, long amount) {
        IEnergyService energy = grid.network.getEnergyService();
        double perItem = 2.0D / Math.max(1, key.getAmountPerOperation());
        double reserve = Math.max(1.0D, energy.getIdlePowerUsage() * 2.0D);
        double available = energy.extractAEPower(amount * perItem + reserve,
                Actionable.SIMULATE, PowerMultiplier.CONFIG);
        long batch = Math.min(amount, (long) Math.floor((available - reserve) / perItem));
        if (batch <= 0L) return 0L;
        double cost = batch * perItem;
        return energy.extractAEPower(cost, Actionable.MODULATE, PowerMultiplier.CONFIG) >= cost
                ? batch : 0L;
    }
}
