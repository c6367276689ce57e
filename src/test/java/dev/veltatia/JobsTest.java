/*
 * Runs each storage job end to end: Host.play writes the settings, feeds Host.WORLD or ROUTING
 * plus command lines to the launcher, and the test checks the printed text. The world lines print
 * nothing, so outputs begin with the first command's reply, and cells listings are printed after
 * the ticks that let queued scans and moves finish. counts turns stats lines into numbers so that
 * two reports from one run can be compared. Each test gets its own temporary config folder, so
 * settings never carry over between tests.
 */
package dev.veltatia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test a job, each through the host with the mixins applied. */
class JobsTest {
    /**
     * Switches automatic defragmentation off, so work starts only from commands, and raises
     * maxProcessingMicrosPerTick to 10000.
     */
    private static final String MANUAL = "{\"automaticDefragmentation\": false, \"maxProcessingMicrosPerTick\": 10000}";
    /**
     * The drive after both moves: all 2900 cobblestone (2000 + 900), the dirt and the 120 stone
     * sit in cell #1, and cells #2 and #3 are left empty.
     */
    private static final String MERGED = "[0, 64, 0] #1: minecraft:cobblestone x 2900, minecraft:dirt x 64, minecraft:stone x 120\n"
            + "[0, 64, 0] #2: \n[0, 64, 0] #3: \n";
    /**
     * The cells listing when nothing has moved: energy still 5000 and each cell as Host.WORLD
     * filled it.
     */
    private static final String UNTOUCHED = "network main energy 5000.00\n[0, 64, 0] #1: minecraft:cobblestone x 2000, minecraft:dirt x 64\n"
            + "[0, 64, 0] #2: minecraft:cobblestone x 900\n[0, 64, 0] #3: minecraft:stone x 120\n";
    /** Cobblestone is inserted before the first scan, sand after it: the 1k cell is the cheaper new home. */
    private static final String ROUTING = """
            network main energy 5000
            drive 0 64 0
            cell 4k minecraft:dirt 20
            cell 1k minecraft:stone 100
            insert minecraft:cobblestone 50
            tick 20
            """;

    /**
     * JUnit gives each test a new folder; with null settings Host.play writes no file there, so
     * the launcher starts from its defaults.
     */
    @TempDir
    Path config;

    /** Every number after label in the output, in order. */
    static List<Long> counts(String output, String label) {
        // The label is used as a regular expression, so a dot in it matches any character; a match
        // needs one space and digits after the label, so "| transfers 2 (1020 items)" yields [2]
        // for "transfers".
        Matcher matcher = Pattern.compile(label + " (\\d+)").matcher(output);
        return matcher.results().map(result -> Long.parseLong(result.group(1))).toList();
    }

    @Test
    void startWritesDefaultSettingsAndBadSettingsDisableTheOptimizer() throws Exception {
        // Starting with no settings file leaves the optimizer running and, as the next line
        // checks, writes a default veltatia.json.
        assertTrue(Host.play(config, null, "/ae2storage stats").endsWith("| running\n"));
        assertTrue(Files.readString(config.resolve("veltatia.json")).contains("\"optimizationIntervalTicks\": 200"));

        // A number where a boolean belongs is rejected (RulesTest lists dryRun 0 among bad files),
        // so the optimizer starts disabled; the same folder is reused and this file overwrites the
        // defaults.
        String output = Host.play(config, "{\"dryRun\": 1}", Host.WORLD + "/ae2storage stats\n/ae2storage inspect 0 64 0\n/ae2storage pause");
        assertTrue(output.contains("| disabled after error\n"));
        // Inspect and pause fail with different messages, and only the pause message points at the
        // server log.
        assertTrue(output.contains("error: Storage optimizer disabled or paused.\nerror: Storage optimizer disabled. Check the server log."));
    }

    @Test
    void statsReportsTheTrackedGrids() throws Exception {
        // Loading the world alone registers its one grid; no command has run, so every counter is
        // still zero.
        assertTrue(Host.play(config, null, Host.WORLD + "/ae2storage stats").startsWith(
                "Grids 1 | scans 0 | order changes incl. simulations 0 | transfers 0 (0 items) | skipped 0 | "));
    }

    @Test
    void pauseBlocksOptimizeUntilResume() throws Exception {
        String output = Host.play(config, MANUAL, Host.WORLD + """
                /ae2storage pause
                /ae2storage stats
                /ae2storage optimize 0 64 0
                /ae2storage resume
                /ae2storage optimize 0 64 0
                tick 40
                cells
                """);
        // The world lines print nothing, so pause's reply comes first and the stats line follows
        // straight after it.
        assertTrue(output.startsWith("Smart storage paused.\nGrids 1"));
        // While paused, optimize is refused; after resume the same command is queued.
        assertTrue(output.contains("| paused\nerror: Storage optimizer disabled or paused.\nSmart storage resumed.\nStorage scan queued.\n"));
        // The 40 ticks let the queued scan and both moves finish.
        assertTrue(output.endsWith(MERGED));
    }

    @Test
    void inspectReportsTheCells() throws Exception {
        // 6144 is 1024 + 4096 + 1024 bytes; 442 agrees with each cell's types at its per-type
        // bytes plus its items at eight per byte, rounded up: 16 + 258, 32 + 113 and 8 + 15.
        // Cobblestone is the one key held in two cells, hence 1 fragmented and 1 extra entry.
        assertEquals("Storage scan queued.\nEligible cells 3 (0 empty), excluded mounted cells 0 | 442/6144 bytes (7.2%) | "
                        + "type overhead 56 B, duplicate overhead 8 B | 3 keys, 1 fragmented, 1 extra entries\n",
                Host.play(config, MANUAL, Host.WORLD + "/ae2storage inspect 0 64 0\ntick 40"));
    }

    @Test
    void fragmentsNamesTheSplitKeys() throws Exception {
        // Only cobblestone is split, so it is the one line listed, with its total over both cells.
        assertTrue(Host.play(config, MANUAL, Host.WORLD + "/ae2storage fragments 0 64 0\ntick 40")
                .endsWith("1 extra entries\nminecraft:cobblestone | 2900 items in 2 cells\n"));
    }

    @Test
    void previewProposesWithoutMoving() throws Exception {
        String output = Host.play(config, MANUAL, Host.WORLD + "/ae2storage preview 0 64 0\ntick 40\ncells");
        // The first proposal merges the 900 cobblestone of cell #2 into cell #1, where the other
        // 2000 already are.
        assertTrue(output.contains("Proposed 900 x minecraft:cobblestone | minecraft:overworld [0, 64, 0] #2 -> minecraft:overworld [0, 64, 0] #1 | gain "));
        assertTrue(output.contains("Dry run | proposed 2, completed 0, skipped 0"));
        // A dry run leaves every cell and the energy untouched.
        assertTrue(output.endsWith(UNTOUCHED));
    }

    @Test
    void optimizeMovesItemsAndChargesEnergy() throws Exception {
        String output = Host.play(config, MANUAL, Host.WORLD + "/ae2storage optimize 0 64 0\ntick 40\ncells\n/ae2storage stats");
        assertTrue(output.contains("Optimization | proposed 2, completed 2, skipped 0"));
        // Two AE for each of the 1020 items moved.
        assertTrue(output.contains("network main energy 2960.00\n" + MERGED));
        // The two transfers are the 900 cobblestone and the 120 stone.
        assertTrue(output.contains("| transfers 2 (1020 items) |"));
    }

    @Test
    void ticksDefragmentAutomaticallyAndBackOffWhileIdle() throws Exception {
        String output = Host.play(config, "{\"optimizationIntervalTicks\": 10, \"maxProcessingMicrosPerTick\": 10000}",
                Host.WORLD + "tick 150\n/ae2storage stats\ntick 40\n/ae2storage stats\ncells");
        // Automatic runs every 10 ticks reach the same merged layout as a manual optimize.
        assertTrue(output.endsWith(MERGED));
        // With nothing left to do the interval has grown from 10 to 40 ticks.
        List<Long> scans = counts(output, "scans");
        // scans.get(0) is read after tick 150 and get(1) after the further 40 ticks.
        assertEquals(1, scans.get(1) - scans.get(0));
    }

    @Test
    void insertsGoFirstToTheBestScoredCell() throws Exception {
        String output = Host.play(config, MANUAL, ROUTING + "insert minecraft:sand 50\ncells\n/ae2storage stats");
        // Cobblestone, inserted before any scan, lands in the first cell; sand, inserted after the
        // scan at tick 20, goes to the 1k stone cell instead of the 4k dirt cell.
        assertTrue(output.contains("[0, 64, 0] #1: minecraft:dirt x 20, minecraft:cobblestone x 50\n"
                + "[0, 64, 0] #2: minecraft:stone x 100, minecraft:sand x 50\n"));
        // Exactly one stats line, reporting the single order change from that scan.
        assertEquals(List.of(1L), counts(output, "order changes incl. simulations"));
    }

    @Test
    void driveChangesInvalidateRoutingAndTracking() throws Exception {
        String output = Host.play(config, MANUAL, ROUTING + """
                cell 1k
                insert minecraft:sand 50
                cells
                /ae2storage stats
                remove 0 64 0
                /ae2storage stats
                /ae2storage inspect 0 64 0
                drive 0 64 1
                /ae2storage stats
                """);
        // After the empty cell is added, sand lands in cell #1 beside the cobblestone instead of
        // going to the stone cell.
        assertTrue(output.contains("#1: minecraft:dirt x 20, minecraft:cobblestone x 50, minecraft:sand x 50\n"));
        // Adding the cell dropped the scored order, so no order change has been counted.
        assertEquals(0L, counts(output, "order changes incl. simulations").get(0));
        // One grid before remove, none after it, and one again after drive 0 64 1.
        assertEquals(List.of(1L, 0L, 1L), counts(output, "Grids"));
        // Inspect on the removed drive is refused rather than queued.
        assertFalse(output.contains("queued"));
    }
}
