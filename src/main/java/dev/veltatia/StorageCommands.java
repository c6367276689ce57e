/*
 * Builds the administrator command tree under "ae2storage". It has stats and pause/resume, which
 * act on the shared state in SmartStorage, and four tasks that take a drive position. A task
 * checks that the position holds an active, standard ME drive on a grid. It then queues the task
 * on that grid's StorageGrid service, which later reports progress to the sender. reply returns 1
 * and error returns 0 as the command result.
 */
package dev.veltatia;

import appeng.blockentity.storage.DriveBlockEntity;

import com.mojang.brigadier.CommandDispatcher;

import java.util.Locale;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2262;
import net.minecraft.class_2338;
import net.minecraft.class_2561;

final class StorageCommands {
    enum Task {
        INSPECT,
        FRAGMENTS,
        PREVIEW,
        OPTIMIZE,
        AUTOMATIC
    }

    private StorageCommands() {
    }

    static void register(CommandDispatcher<class_2168> dispatcher) {
        var root = class_2170.method_9247("ae2storage").requires(source -> source.method_9259(2));

        root.then(class_2170.method_9247("stats").executes(context -> reply(context.getSource(), SmartStorage.stats())));
        // One lambda builds both the "pause" and "resume" literals, each capturing its own value
        // of pause.
        for (boolean pause : new boolean[]{true, false}) {
            root.then(class_2170.method_9247(pause ? "pause" : "resume").executes(context -> {
                if (SmartStorage.fault) {
                    return error(context.getSource(), "Storage optimizer disabled. Check the server log.");
                }
                SmartStorage.paused = pause;
                // Pausing or resuming resets every grid, so any queued command is cancelled and
                // its sender told, and the automatic schedule restarts one tick later.
                for (StorageGrid grid : SmartStorage.grids) {
                    grid.reset();
                }
                return reply(context.getSource(), pause ? "Smart storage paused." : "Smart storage resumed.");
            }));
        }

        // AUTOMATIC is left out because it is the scheduler's own task, not a command. The
        // literals become "inspect", "fragments", "preview" and "optimize".
        for (Task task : new Task[]{Task.INSPECT, Task.FRAGMENTS, Task.PREVIEW, Task.OPTIMIZE}) {
            // Locale.ROOT keeps the lowercase names the same under any server locale. Under a
            // Turkish locale, for example, "INSPECT" would otherwise get a dotless i.
            root.then(class_2170.method_9247(task.name().toLowerCase(Locale.ROOT))
                    .then(class_2170.method_9244("drive", class_2262.method_9698()).executes(context -> {
                        class_2168 source = context.getSource();
                        // Pausing blocks only OPTIMIZE; inspect, fragments and preview still run
                        // while paused.
                        if (SmartStorage.fault || (task == Task.OPTIMIZE && SmartStorage.paused)) {
                            return error(source, "Storage optimizer disabled or paused.");
                        }
                        class_2338 pos = class_2262.method_9696(context, "drive");
                        var blockEntity = source.method_9225().method_8321(pos);
                        // The exact class check matches StorageGrid.addNode, which tracks only
                        // drives whose class is exactly DriveBlockEntity, so subclasses are
                        // refused here too.
                        if (!(blockEntity instanceof DriveBlockEntity drive)
                                || drive.getClass() != DriveBlockEntity.class
                                || !drive.getMainNode().isActive()
                                || drive.getMainNode().getGrid() == null) {
                            return error(source, "Select a loaded and active standard ME Drive.");
                        }
                        StorageGrid grid = drive.getMainNode().getGrid().getService(StorageGrid.class);
                        // Each grid takes one outstanding command at a time; request also refuses
                        // when the grid has no tracked drives.
                        if (!grid.request(task, source)) {
                            return error(source, "A command is already running on this grid.");
                        }
                        return reply(source, "Storage scan queued.");
                    })));
        }
        dispatcher.register(root);
    }

    private static int reply(class_2168 source, String message) {
        source.method_9226(() -> class_2561.method_43470(message), false);
        return 1;
    }

    private static int error(class_2168 source, String message) {
        source.method_9213(class_2561.method_43470(message));
        return 0;
    }
}
