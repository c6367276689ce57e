/*
 * Stand-in for the Fabric loader, the host program that loads this mod. It reads fabric.mod.json,
 * hands its mixin configurations to the real Mixin library (through the small Mixin service below) and
 * starts MixinExtras, then loads the mod, the host's stand-in classes and host.Server in a class loader
 * of their own that passes every class through the mixin transformer. Each run gets a fresh loader, so
 * the mod's static state starts anew. Start: java host.Launcher [world file] [config dir], the config
 * dir defaulting to the system property veltatia.config, else ./config.
 */
package host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IMixinInternal;
import org.spongepowered.asm.service.IPropertyKey;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinServiceAbstract;

public final class Launcher extends ClassLoader {
    private static final ClassLoader PARENT = Launcher.class.getClassLoader();
    /** Classes of the game side: the mod, the stand-ins it runs against, and the host's server. */
    private static final List<String> GAME = List.of("dev.veltatia.", "appeng.", "net.minecraft.", "net.fabricmc.", "com.mojang.", "host.Server");
    private static final Map<String, byte[]> TRANSFORMED = new HashMap<>();
    private static final List<String> ENTRYPOINTS = new ArrayList<>();
    private static IMixinTransformer transformer;

    private Launcher() {
        super(PARENT);
    }

    public static void main(String[] args) throws Exception {
        Path config = Path.of(args.length > 1 ? args[1] : System.getProperty("veltatia.config", "config"));
        run(args.length > 0 ? Path.of(args[0]) : null, config,
                new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)), System.out);
    }

    /** Starts the server with the mod loaded, builds the world file (if any), then takes host lines from in. */
    public static void run(Path world, Path config, BufferedReader in, PrintStream out) throws Exception {
        boot();
        Method server = new Launcher().loadClass("host.Server")
                .getMethod("run", List.class, Path.class, Path.class, BufferedReader.class, PrintStream.class);
        try {
            server.invoke(null, ENTRYPOINTS, world, config, in, out);
        } catch (InvocationTargetException failure) {
            throw failure.getCause() instanceof Exception cause ? cause : failure;
        }
    }

    private static synchronized void boot() throws ReflectiveOperationException, IOException {
        if (transformer != null) return;
        JsonObject mod = JsonParser.parseString(new String(bytes("fabric.mod.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        // Only the main list is read and each entry must be a plain string here, whereas Fabric
        // also runs server entrypoints on a dedicated server and accepts object entries naming a
        // value and a language adapter.
        mod.getAsJsonObject("entrypoints").getAsJsonArray("main").forEach(entry -> ENTRYPOINTS.add(entry.getAsString()));
        MixinBootstrap.init();
        // Each entry must be a string here, whereas Fabric also accepts objects naming a config
        // and the side it applies to.
        for (JsonElement config : mod.getAsJsonArray("mixins")) Mixins.addConfiguration(config.getAsString());
        Method phase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        phase.setAccessible(true);
        phase.invoke(null, MixinEnvironment.Phase.INIT);
        phase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        MixinExtrasBootstrap.init();
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (GAME.stream().noneMatch(name::startsWith)) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                byte[] bytes = transformed(name);
                loaded = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) resolveClass(loaded);
            return loaded;
        }
    }

    private static synchronized byte[] transformed(String name) throws ClassNotFoundException {
        byte[] bytes = TRANSFORMED.get(name);
        if (bytes == null) {
            try {
                bytes = transformer.transformClassBytes(name, name, bytes(name.replace('.', '/') + ".class"));
            } catch (IOException missing) {
                throw new ClassNotFoundException(name, missing);
            }
            TRANSFORMED.put(name, bytes);
        }
        return bytes;
    }

    private static byte[] bytes(String resource) throws IOException {
        try (InputStream in = PARENT.getResourceAsStream(resource)) {
            if (in == null) throw new IOException("Missing " + resource);
            return in.readAllBytes();
        }
    }

    /** The Mixin service of this host: class bytes come from the class path, and the transformer is kept when offered. */
    public static final class Service extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider {
        @Override
        public String getName() {
            return "Veltatia host";
        }

        @Override
        public boolean isValid() {
            return true;
        }

        @Override
        public void offer(IMixinInternal internal) {
            if (internal instanceof IMixinTransformerFactory factory) transformer = factory.createTransformer();
            super.offer(internal);
        }

        @Override
        public IClassProvider getClassProvider() {
            return this;
        }

        @Override
        public IClassBytecodeProvider getBytecodeProvider() {
            return this;
        }

        @Override
        public ITransformerProvider getTransformerProvider() {
            return null;
        }

        @Override
        public IClassTracker getClassTracker() {
            return null;
        }

        @Override
        public IMixinAuditTrail getAuditTrail() {
            return null;
        }

        @Override
        public Collection<String> getPlatformAgents() {
            return List.of();
        }

        @Override
        public IContainerHandle getPrimaryContainer() {
            return new ContainerHandleVirtual(getName());
        }

        @Override
        public InputStream getResourceAsStream(String name) {
            return PARENT.getResourceAsStream(name);
        }

        @Override
        public URL[] getClassPath() {
            return new URL[0];
        }

        @Override
        public Class<?> findClass(String name) throws ClassNotFoundException {
            return Class.forName(name, false, PARENT);
        }

        @Override
        public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException {
            return Class.forName(name, initialize, PARENT);
        }

        @Override
        public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException {
            return Class.forName(name, initialize, PARENT);
        }

        @Override
        public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException {
            return getClassNode(name, true, 0);
        }

        @Override
        public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
            return getClassNode(name, runTransformers, 0);
        }

        @Override
        public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags) throws ClassNotFoundException, IOException {
            ClassNode node = new ClassNode();
            new ClassReader(bytes(name.replace('.', '/') + ".class")).accept(node, readerFlags);
            return node;
        }
    }

    /** Mixin's global properties, kept in a map. */
    public static final class Properties implements IGlobalPropertyService {
        private final Map<IPropertyKey, Object> values = new HashMap<>();

        private record Key(String name) implements IPropertyKey {
        }

        @Override
        public IPropertyKey resolveKey(String name) {
            return new Key(name);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T getProperty(IPropertyKey key) {
            return (T) values.get(key);
        }

        @Override
        public void setProperty(IPropertyKey key, Object value) {
            values.put(key, value);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T getProperty(IPropertyKey key, T defaultValue) {
            return (T) values.getOrDefault(key, defaultValue);
        }

        @Override
        public String getPropertyString(IPropertyKey key, String defaultValue) {
            Object value = values.get(key);
            return value != null ? value.toString() : defaultValue;
        }
    }
}
