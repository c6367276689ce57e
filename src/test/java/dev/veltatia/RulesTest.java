/*
 * Checks the rules the jobs rely on: Settings.load merging a partial file over defaults and
 * refusing malformed ones with IOException, commands refusing blocks that are not active drives,
 * overlapping commands, bad arguments and missing permission, and the per-tick slot and migration
 * limits. The last two tests run through Host.play like JobsTest and compare the exact output or
 * the numbers JobsTest.counts pulls from stats lines.
 */
package dev.veltatia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The settings checks, the command failures and the per-tick budgets that the jobs rest on. */
class RulesTest {
    @TempDir
    Path config;

    @Test
    void settingsMergeOverridesAndRejectBadEntries() throws Exception {
        Path file = config.resolve("veltatia.json");
        // 20.0 is written as a decimal yet is accepted as the whole number 20 for an integer
        // setting, unlike 2.5 below.
        Files.writeString(file, "{\"cooldownTicks\": 5, \"minimumImprovement\": 0.5, \"optimizationIntervalTicks\": 20.0}");
        Settings loaded = Settings.load(file);
        // Settings is compared as a whole, so every key absent from the file must keep its default
        // value.
        assertEquals(new Settings(true, true, 20, 0.5D, 2, 1_000, 64, 5, true, false, false), loaded);
        // Each bad file breaks one rule: an unknown key, a string or a number of the wrong kind, a
        // fraction, a value beyond int range, a zero cooldown, 65 migrations per tick, a negative
        // improvement, null, an array root and cut-off JSON.
        for (String bad : List.of("{\"colour\": 1}", "{\"optimizationIntervalTicks\": \"200\"}", "{\"dryRun\": 0}",
                "{\"cooldownTicks\": 2.5}", "{\"cooldownTicks\": 3000000000}", "{\"cooldownTicks\": 0}",
                "{\"maxMigrationsPerTick\": 65}", "{\"minimumImprovement\": -1}", "{\"debugLogging\": null}", "[]", "{")) {
            Files.writeString(file, bad);
            // The bad text is the failure message, so a failing case names itself.
            assertThrows(IOException.class, () -> Settings.load(file), bad);
        }
    }

    @Test
    void commandsRefuseWhatIsNotAnActiveDriveOrNotAllowed() throws Exception {
        String output = Host.play(config, null, Host.WORLD + """
                node 5 64 0
                /ae2storage inspect 5 64 0
                /ae2storage inspect 9 9 9
                /ae2storage inspect 0 64 0
                /ae2storage optimize 0 64 0
                /ae2storage inspect 0 64 x
                network dark energy 0
                drive 40 64 0
                /ae2storage inspect 40 64 0
                permission 1
                /ae2storage stats
                """);
        String refused = "error: Select a loaded and active standard ME Drive.\n";
        // The exact output also shows that the queued inspect never finishes since no ticks are
        // run, that the drive on the unpowered dark network counts as inactive, and that
        // permission level 1 hides the command entirely.
        assertEquals(refused + refused + "Storage scan queued.\nerror: A command is already running on this grid.\n"
                + "error: Expected integer, found 'x'\n" + refused + "error: Unknown or incomplete command\n", output);
    }

    @Test
    void eachTickStaysWithinTheSlotAndMigrationBudgets() throws Exception {
        String output = Host.play(config, "{\"automaticDefragmentation\": false, \"maxProcessingMicrosPerTick\": 10000, "
                + "\"maxScannedSlotsPerTick\": 1, \"maxMigrationsPerTick\": 1}", Host.WORLD + """
                /ae2storage optimize 0 64 0
                tick 10
                /ae2storage stats
                tick 1
                /ae2storage stats
                tick 1
                /ae2storage stats
                """);
        // One of the drive's ten slots is scanned a tick, then one transfer is made a tick.
        assertEquals(List.of(0L, 1L, 1L), JobsTest.counts(output, "scans"));
        // After ten ticks no scan has been counted yet; the eleventh tick counts it and makes the
        // first transfer, the twelfth makes the second.
        assertEquals(List.of(0L, 1L, 2L), JobsTest.counts(output, "transfers"));
    }
}
