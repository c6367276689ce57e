/*
 * Stand-in for the dedicated server that hosts this mod, loaded by host.Launcher. It runs the mod's
 * main entrypoints, fires command registration and SERVER_STARTING, then takes host lines, first from
 * the world file and then from the input, until "stop" or the end of input:
 *   network <name> energy <AE>        a new ME network, which later lines add to
 *   drive <x> <y> <z> [priority]      an ME drive joining that network
 *   cell <1k|4k|16k|64k|256k> [<item> <count>]...   a filled item cell in that drive's next slot
 *   node <x> <y> <z>                  another device joining that network
 *   remove <x> <y> <z>                breaks the block there, taking its node off its network
 *   tick <n>                          runs n server ticks
 *   insert|extract <item> <count> [network]   through the network's storage
 *   cells                             each network's energy and each drive's cell contents
 *   permission <level>                the level of later commands (4 at start)
 *   /<command>                        a command typed by the operator; replies are printed
 * and fires SERVER_STOPPING and SERVER_STOPPED at the end. Lines starting with # are comments.
 */
package host;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.api.storage.MEStorage;
import appeng.blockentity.storage.DriveBlockEntity;
import appeng.core.definitions.AEItems;
import appeng.core.definitions.ItemDefinition;
import appeng.me.Grid;
import appeng.me.GridNode;
import appeng.me.cells.BasicCellInventory;
import appeng.me.storage.DriveWatcher;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2338;
import net.minecraft.class_2586;
import net.minecraft.server.MinecraftServer;

public final class Server {
    private static final IActionSource PLAYER = Optional::empty;
    private final MinecraftServer server = new MinecraftServer();
    private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();
    private final Map<String, Grid> networks = new LinkedHashMap<>();
    private final Map<class_2338, GridNode> nodes = new LinkedHashMap<>();
    private final PrintStream out;
    private Grid network;
    private DriveBlockEntity drive;
    private int permission = 4;

    private Server(PrintStream out) {
        this.out = out;
    }

    public static void run(List<String> entrypoints, Path world, Path config, BufferedReader in, PrintStream out) throws Exception {
        FabricLoader.getInstance().setConfigDir(config);
        for (String entrypoint : entrypoints) {
            ((ModInitializer) Class.forName(entrypoint, true, Server.class.getClassLoader()).getConstructor().newInstance()).onInitialize();
        }
        Server host = new Server(out);
        CommandRegistrationCallback.EVENT.invoker().register(host.dispatcher, null, class_2170.class_5364.field_25420);
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(host.server);
        boolean running = true;
        if (world != null) {
            for (Iterator<String> lines = Files.readAllLines(world).iterator(); running && lines.hasNext(); ) running = host.handle(lines.next());
        }
        for (String line; running && (line = in.readLine()) != null; ) running = host.handle(line);
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(host.server);
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(host.server);
    }

    /** Carries out one host line; false once the server is to stop. */
    private boolean handle(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            if (line.isBlank() || line.startsWith("#")) return true;
            if (line.startsWith("/")) {
                dispatcher.execute(line.substring(1).trim(), new class_2168(server.world, permission, out));
                return true;
            }
            switch (words[0]) {
                case "network" -> {
                    network = new Grid(Double.parseDouble(words[3]));
                    networks.put(words[1], network);
                }
                case "drive" -> {
                    drive = new DriveBlockEntity(pos(words), words.length > 4 ? Integer.parseInt(words[4]) : 0);
                    join(drive, drive.getMainNode());
                }
                case "cell" -> cell(words);
                case "node" -> {
                    class_2586 device = new class_2586(pos(words));
                    join(device, new GridNode(device));
                }
                case "remove" -> {
                    class_2338 pos = pos(words);
                    server.world.remove(pos);
                    GridNode node = nodes.remove(pos);
                    if (node != null && node.getGrid() != null) node.getGrid().removeNode(node);
                }
                case "tick" -> {
                    for (int tick = Integer.parseInt(words[1]); tick > 0; tick--) ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
                }
                case "insert", "extract" -> {
                    MEStorage storage = (words.length > 3 ? networks.get(words[3]) : network).getInventory();
                    AEItemKey key = AEItemKey.of(class_1792.byId(words[1]), null);
                    long count = Long.parseLong(words[2]);
                    out.println(words[0] + "ed " + (words[0].equals("insert") ? storage.insert(key, count, Actionable.MODULATE, PLAYER)
                            : storage.extract(key, count, Actionable.MODULATE, PLAYER)));
                }
                case "cells" -> cells();
                case "permission" -> permission = Integer.parseInt(words[1]);
                case "stop" -> {
                    return false;
                }
                default -> out.println("error: unknown host line: " + line);
            }
        } catch (CommandSyntaxException failure) {
            out.println("error: " + failure.getMessage());
        } catch (RuntimeException failure) {
            out.println("error: " + line + ": " + failure);
        }
        return true;
    }

    private static class_2338 pos(String[] words) {
        return new class_2338(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]));
    }

    private void join(class_2586 blockEntity, GridNode node) {
        server.world.place(blockEntity);
        nodes.put(blockEntity.method_11016(), node);
        network.addNode(node);
    }

    /** Fills a new cell through its own inventory, so its tag holds the items, then puts it in the drive. */
    private void cell(String[] words) {
        ItemDefinition size = switch (words[1].toLowerCase(Locale.ROOT)) {
            case "1k" -> AEItems.ITEM_CELL_1K;
            case "4k" -> AEItems.ITEM_CELL_4K;
            case "16k" -> AEItems.ITEM_CELL_16K;
            case "64k" -> AEItems.ITEM_CELL_64K;
            case "256k" -> AEItems.ITEM_CELL_256K;
            default -> throw new IllegalArgumentException("no cell size " + words[1]);
        };
        class_1799 stack = new class_1799(size.method_8389(), 1);
        BasicCellInventory filling = new BasicCellInventory(stack);
        for (int word = 2; word + 1 < words.length; word += 2) {
            long count = Long.parseLong(words[word + 1]);
            if (filling.insert(AEItemKey.of(class_1792.byId(words[word]), null), count, Actionable.MODULATE, PLAYER) != count) {
                throw new IllegalArgumentException(words[word] + " x " + count + " does not fit a " + words[1] + " cell");
            }
        }
        if (!drive.insertCell(stack)) throw new IllegalArgumentException("the drive is full");
    }

    private void cells() {
        networks.forEach((name, grid) -> {
            out.printf(Locale.ROOT, "network %s energy %.2f%n", name, grid.getStoredPower());
            nodes.values().forEach(node -> {
                if (node.getGrid() != grid || !(node.getOwner() instanceof DriveBlockEntity owner)) return;
                for (int slot = 0; slot < owner.getCellCount(); slot++) {
                    if (!(owner.getCellInventory(slot) instanceof DriveWatcher watcher)) continue;
                    List<String> contents = new ArrayList<>();
                    watcher.getAvailableStacks().forEach(entry -> contents.add(entry.getKey() + " x " + entry.getLongValue()));
                    out.println("[" + owner.method_11016().method_23854() + "] #" + (slot + 1) + ": " + String.join(", ", contents));
                }
            });
        });
    }
}
