package dev.veltatia;

import host.Launcher;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** Runs host lines through host.Launcher, which loads the mod with its mixins applied, and returns what was printed. */
final class Host {
    /** Three cells in one drive: cobblestone split over two of them. */
    static final String WORLD = """
            network main energy 5000
            drive 0 64 0
            cell 1k minecraft:cobblestone 2000 minecraft:dirt 64
            cell 4k minecraft:cobblestone 900
            cell 1k minecraft:stone 120
            """;

    private Host() {
    }

    static String play(Path config, String settings, String lines) throws Exception {
        if (settings != null) {
            Files.createDirectories(config);
            Files.writeString(config.resolve("veltatia.json"), settings);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Launcher.run(null, config, new BufferedReader(new StringReader(lines)), new PrintStream(bytes, true, StandardCharsets.UTF_8));
        return bytes.toString(StandardCharsets.UTF_8);
    }
}
