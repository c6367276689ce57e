/*
 * Holds the optimizer's tuning values as an immutable record whose constructor rejects
 * out-of-range numbers. On first use, load writes the defaults as pretty-printed JSON and returns
 * them. Otherwise it starts from the defaults' JSON tree and overlays each entry from the file
 * after checking that its key is known and its JSON type matches. It then converts the merged tree
 * back into a record. Any parse or check failure surfaces as a single IOException naming the file.
 */
package dev.veltatia;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public record Settings(
        boolean intelligentAllocation,
        boolean automaticDefragmentation,
        int optimizationIntervalTicks,
        double minimumImprovement,
        int maxMigrationsPerTick,
        int maxProcessingMicrosPerTick,
        int maxScannedSlotsPerTick,
        int cooldownTicks,
        boolean respectStoragePriorities,
        boolean debugLogging,
        boolean dryRun) {
    private static final Gson JSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Every value here lies inside the ranges the constructor checks, so creating this constant
     * never throws.
     */
    static final Settings DEFAULT = new Settings(true, true, 200, 10D, 2, 1_000, 64, 600, true, false, false);

    public Settings {
        range(optimizationIntervalTicks, 10, 72_000, "optimizationIntervalTicks");
        range(maxMigrationsPerTick, 1, 64, "maxMigrationsPerTick");
        range(maxProcessingMicrosPerTick, 50, 10_000, "maxProcessingMicrosPerTick");
        range(maxScannedSlotsPerTick, 1, 1_024, "maxScannedSlotsPerTick");
        range(cooldownTicks, 1, 72_000, "cooldownTicks");
        // The isFinite check is needed because a NaN comparison is always false, so NaN would
        // otherwise pass both bounds.
        if (!Double.isFinite(minimumImprovement) || minimumImprovement < 0D || minimumImprovement > 1_000_000D) {
            throw new IllegalArgumentException("Invalid minimumImprovement");
        }
    }

    private static void range(int value, int min, int max, String key) {
        if (value < min || value > max) {
            throw new IllegalArgumentException(key + " must be in [" + min + ", " + max + "]");
        }
    }

    static Settings load(Path file) throws IOException {
        if (Files.notExists(file)) {
            Files.createDirectories(file.getParent());
            // CREATE_NEW throws if the file appeared after the existence check, so an existing
            // file is never overwritten.
            Files.writeString(file, JSON.toJson(DEFAULT) + System.lineSeparator(), StandardOpenOption.CREATE_NEW);
            return DEFAULT;
        }
        try {
            // Start from the defaults and apply each override after checking its name and type
            JsonObject defaults = JSON.toJsonTree(DEFAULT).getAsJsonObject();
            // A document that is not a JSON object makes getAsJsonObject throw, and the catch
            // below turns that into an IOException.
            JsonObject overrides = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            for (var entry : overrides.entrySet()) {
                String key = entry.getKey();
                if (!defaults.has(key)) {
                    throw new IllegalArgumentException("Unknown option " + key);
                }
                // Arrays, objects and JSON null make getAsJsonPrimitive throw, so each option must
                // be a plain scalar.
                JsonPrimitive value = entry.getValue().getAsJsonPrimitive();
                JsonPrimitive expected = defaults.getAsJsonPrimitive(key);
                // Comparing both flags also rejects strings: "200" for optimizationIntervalTicks
                // is not a number, while the default is, so it fails here.
                if (expected.isBoolean() != value.isBoolean() || expected.isNumber() != value.isNumber()) {
                    throw new IllegalArgumentException("Wrong type for " + key);
                }
                if (expected.isNumber() && !key.equals("minimumImprovement")) {
                    // The integer fields must be exact ints: 200.0 passes, but 200.5 or 3000000000
                    // throws ArithmeticException, which the catch converts.
                    value.getAsBigDecimal().intValueExact();
                }
                defaults.add(key, value);
            }
            return JSON.fromJson(defaults, Settings.class);
        } catch (RuntimeException error) {
            throw new IOException("Invalid configuration in " + file, error);
        }
    }
}
