/* Stand-in for the Fabric loader's FabricLoader: tells mods where the configuration directory is. */
package net.fabricmc.loader.api;

import java.nio.file.Path;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private Path configDir;

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getConfigDir() {
        return configDir;
    }

    /** Set by the host from its start settings before any entrypoint runs. */
    public void setConfigDir(Path configDir) {
        this.configDir = configDir;
    }
}
