/*
 * Serves as the mod entry point and the shared static state read and written by the other classes:
 * current server, tick clock, pause and disable flags, loaded settings and statistics counters.
 * Initialization registers StorageGrid as a grid service, hooks server start, stop and end-of-tick
 * events, and registers the commands. Each server start resets all counters and reloads settings;
 * a load failure disables the optimizer until the next start. At the end of every tick, run gives
 * registered grids turns in rotation under one shared Budget and records how long the work took.
 */
package dev.veltatia;

import appeng.api.networking.GridServices;

import dev.veltatia.transfer.Transfer;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.transfer.v1.transaction.Transaction;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SmartStorage implements ModInitializer {
    static final Logger LOG = LoggerFactory.getLogger("AE2 Smart Storage");
    /**
     * The set's iteration order serves as the rotation queue. StorageGrid adds a grid when it
     * gains a standard drive and removes it when its last drive leaves.
     */
    static final Set<StorageGrid> grids = new LinkedHashSet<>();

    static Settings settings = Settings.DEFAULT;
    static MinecraftServer server;
    /**
     * The tick counter advances on every tick, even idle ones, and is the clock for due times,
     * deadlines and cooldowns.
     */
    static long tick;
    static boolean paused;
    /**
     * Set by a configuration load failure or an integrity failure, and cleared only by start, so
     * recovery needs a restart.
     */
    static boolean fault;
    static boolean committing;

    static long scans;
    static long moved;
    static long operations;
    static long skipped;
    static long rerouted;
    private static long elapsed;
    private static long peak;
    private static long workTicks;
    private static long overruns;

    @Override
    public void onInitialize() {
        GridServices.register(StorageGrid.class, StorageGrid.class);
        ServerLifecycleEvents.SERVER_STARTING.register(SmartStorage::start);
        // Clearing the server early makes mutationsAllowed false and makes run return, because
        // server no longer matches the ticking instance.
        ServerLifecycleEvents.SERVER_STOPPING.register(stopping -> server = null);
        ServerLifecycleEvents.SERVER_STOPPED.register(stopped -> grids.clear());
        ServerTickEvents.END_SERVER_TICK.register(SmartStorage::run);
        CommandRegistrationCallback.EVENT.register((dispatcher, registry, environment) -> StorageCommands.register(dispatcher));
    }

    private static void start(MinecraftServer starting) {
        server = starting;
        committing = fault = paused = false;
        // Static fields outlive a server, so a second start in the same process would otherwise
        // carry over old counts.
        tick = scans = moved = operations = skipped = 0;
        elapsed = peak = rerouted = workTicks = overruns = 0;
        try {
            settings = Settings.load(FabricLoader.getInstance().getConfigDir().resolve("veltatia.json"));
            LOG.info("Storage optimizer ready. Allocation {}, automatic {}, dry run {}",
                    settings.intelligentAllocation(), settings.automaticDefragmentation(), settings.dryRun());
        } catch (IOException failure) {
            fault = true;
            LOG.error("Storage optimizer disabled. Correct the configuration and restart.", failure);
        }
    }

    static boolean mutationsAllowed() {
        return server != null && server.method_18854() && !fault && !paused && !settings.dryRun();
    }

    static String stats() {
        // The mean is total nanoseconds / 1000 / working ticks, for example 3_000_000 ns over
        // 1_500 ticks is 2.0 us. Math.max avoids dividing by zero before the first working tick.
        // The status shows a disabled state first, then paused, then dry run.
        return String.format(Locale.ROOT,
                "Grids %d | scans %d | order changes incl. simulations %d | transfers %d (%d items) | skipped %d | scheduler mean %.1f us, peak %.1f us, budget overruns %d | %s",
                grids.size(), scans, rerouted, operations, moved, skipped,
                elapsed / 1_000D / Math.max(1, workTicks), peak / 1_000D, overruns,
                fault ? "disabled after error" : paused ? "paused" : settings.dryRun() ? "dry run" : "running");
    }

    /**
     * Created once per working tick and shared by every grid's turn. Its fields snapshot the
     * settings at creation, so a reload takes effect on the next tick.
     */
    static final class Budget {
        final long start = System.nanoTime();
        /**
         * Converts microseconds to nanoseconds, for example 1_000 us gives 1_000_000 ns, matching
         * System.nanoTime.
         */
        final long limit = settings.maxProcessingMicrosPerTick() * 1_000L;
        int slots = settings.maxScannedSlotsPerTick();
        int attempts = settings.maxMigrationsPerTick();

        boolean hasTime() {
            return System.nanoTime() - start < limit;
        }
    }

    private static void run(MinecraftServer current) {
        tick++;
        // No work starts while a Fabric transfer transaction is open on this thread.
        if (server != current || fault || grids.isEmpty() || Transaction.isOpen()) {
            return;
        }
        Budget budget = new Budget();
        // Round-robin: move each processed grid to the back of the set
        for (int remaining = grids.size(); remaining-- > 0 && !grids.isEmpty() && budget.hasTime();) {
            var iterator = grids.iterator();
            StorageGrid grid = iterator.next();
            iterator.remove();
            grids.add(grid);
            try {
                grid.process(budget);
            } catch (Transfer.IntegrityException failure) {
                fault = true;
                LOG.error("Optimizer halted. Verify affected cells against a backup before restarting.", failure);
                break;
            } catch (RuntimeException failure) {
                LOG.error("Aborting this grid's current plan and discarding stale state", failure);
                grid.abort("Optimization interrupted by an error. See the server log.");
            }
            // Once either shared allowance is used up, no later grid could scan or migrate, so the
            // loop ends.
            if (budget.slots == 0 || budget.attempts == 0) {
                break;
            }
        }
        long duration = System.nanoTime() - budget.start;
        elapsed += duration;
        workTicks++;
        peak = Math.max(peak, duration);
        if (duration > budget.limit) {
            overruns++;
        }
    }
}
