// Stand-in for Fabric Loader's mod discovery: the fabric.mod.json files on the class path.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.ModMetadata;

/**
 * Reads every {@code fabric.mod.json} visible to the class loader. The LuckPerms mod counts as loaded:
 * its stand-in is {@link HostLuckPerms}. The folders default to {@code run} and {@code run/config}
 * relative to the working folder; the launcher and tests may set them.
 */
public final class Mods {

    /** One mod: its id, version, main entrypoints, mixin configs and resource root. */
    public record Mod(String id, String version, List<String> mainEntrypoints, List<String> mixinConfigs, Path root)
            implements ModContainer, ModMetadata, Version {

        @Override
        public ModMetadata getMetadata() {
            return this;
        }

        @Override
        public Optional<Path> findPath(String file) {
            Path p = root.resolve(file);
            return Files.exists(p) ? Optional.of(p) : Optional.empty();
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public Version getVersion() {
            return this;
        }

        @Override
        public String getFriendlyString() {
            return version;
        }
    }

    private static volatile Path gameDir = Path.of("run");
    private static volatile Path configDir = Path.of("run", "config");
    private static volatile List<Mod> mods;
    private static volatile ClassLoader gameLoader = Mods.class.getClassLoader();

    private static final FabricLoader LOADER = new FabricLoader() {
        @Override
        public Path getConfigDir() {
            return configDir;
        }

        @Override
        public Path getGameDir() {
            return gameDir;
        }

        @Override
        public Optional<ModContainer> getModContainer(String id) {
            return all().stream().filter(m -> m.id().equals(id)).<ModContainer>map(m -> m).findFirst();
        }

        @Override
        public Collection<ModContainer> getAllMods() {
            return Collections.unmodifiableList(all());
        }

        @Override
        public boolean isModLoaded(String id) {
            if ("luckperms".equals(id)) {
                registerLuckPerms();
                return true;
            }
            return getModContainer(id).isPresent();
        }
    };

    private Mods() {
    }

    /** Registers the LuckPerms stand-in, loaded beside the game classes (the launcher's game loader, else this one's). */
    private static void registerLuckPerms() {
        try {
            Class.forName("host.HostLuckPerms", true, gameLoader)
                    .getMethod("register").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("LuckPerms stand-in not available", e);
        }
    }

    public static FabricLoader loader() {
        return LOADER;
    }

    public static void setGameLoader(ClassLoader loader) {
        gameLoader = loader;
    }

    public static void setDirs(Path game, Path config) {
        gameDir = game;
        configDir = config;
    }

    public static List<Mod> all() {
        List<Mod> found = mods;
        if (found == null) {
            found = discover(Mods.class.getClassLoader());
            mods = found;
        }
        return found;
    }

    /** Reads the fabric.mod.json files the class loader sees. */
    public static synchronized List<Mod> discover(ClassLoader loader) {
        List<Mod> found = new ArrayList<>();
        try {
            // Fabric Loader also finds mods in the mods folder and in nested jars, but this stub
            // reads only the fabric.mod.json files that the given class loader can see, making one
            // Mod per file.
            Enumeration<URL> urls = loader.getResources("fabric.mod.json");
            while (urls.hasMoreElements()) {
                found.add(read(urls.nextElement()));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        mods = List.copyOf(found);
        return mods;
    }

    private static Mod read(URL url) throws IOException {
        JsonObject json;
        try (InputStream in = url.openStream()) {
            json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        List<String> main = new ArrayList<>();
        JsonObject entrypoints = json.getAsJsonObject("entrypoints");
        if (entrypoints != null && entrypoints.has("main")) {
            for (JsonElement e : entrypoints.getAsJsonArray("main")) {
                // Fabric Loader honours the adapter of an entrypoint given as an object, but this
                // stub keeps only its value.
                main.add(e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString());
            }
        }
        List<String> mixins = new ArrayList<>();
        if (json.has("mixins")) {
            for (JsonElement e : json.getAsJsonArray("mixins")) {
                mixins.add(e.isJsonObject() ? e.getAsJsonObject().get("config").getAsString() : e.getAsString());
            }
        }
        // Fabric Loader rejects a fabric.mod.json that has no version, but this stub accepts it
        // and reports the version as unknown.
        String version = json.has("version") ? json.get("version").getAsString() : "unknown";
        return new Mod(json.get("id").getAsString(), version, List.copyOf(main), List.copyOf(mixins), rootOf(url));
    }

    private static Path rootOf(URL url) throws IOException {
        try {
            URI uri = url.toURI();
            if ("jar".equals(uri.getScheme())) {
                try {
                    FileSystems.newFileSystem(uri, Map.of());
                } catch (FileSystemAlreadyExistsException ignored) {
                    // opened by an earlier lookup
                }
            }
            return Path.of(uri).getParent();
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }
}
