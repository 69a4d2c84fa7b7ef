// Stand-in for Fabric Loader's launcher: reads the mods, starts Mixin, and runs the server through the game class loader.
package host;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

import host.mixin.HostMixinService;

/**
 * {@code java -cp <stubs, mods, libraries> host.Launcher}: the console reads standard input (see the README, "Start the server console").
 * The server lives in {@code run/}, its config in {@code run/config}.
 */
public final class Launcher {

    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        Path gameDir = Path.of("run");
        Mods.setDirs(gameDir, gameDir.resolve("config"));
        List<Mods.Mod> mods = Mods.discover(Launcher.class.getClassLoader());

        Set<URL> roots = new LinkedHashSet<>();
        roots.add(Launcher.class.getProtectionDomain().getCodeSource().getLocation());
        for (Mods.Mod mod : mods) {
            roots.add(urlOf(mod.root()));
        }
        GameClassLoader loader = new GameClassLoader(roots.toArray(URL[]::new), Launcher.class.getClassLoader());
        Thread.currentThread().setContextClassLoader(loader);
        HostMixinService.setGameLoader(loader);
        Mods.setGameLoader(loader);

        // chosen by name, so Mixin's own services earlier on the class path are not tried
        System.setProperty("mixin.service", HostMixinService.class.getName());
        MixinBootstrap.init();
        for (Mods.Mod mod : mods) {
            for (String config : mod.mixinConfigs()) {
                Mixins.addConfiguration(config);
            }
        }
        gotoPhase(MixinEnvironment.Phase.INIT);
        gotoPhase(MixinEnvironment.Phase.DEFAULT);
        loader.setTransformer(HostMixinService.transformerFactory().createTransformer());

        List<String> entrypoints = new ArrayList<>();
        for (Mods.Mod mod : mods) {
            entrypoints.addAll(mod.mainEntrypoints());
        }
        Class.forName("host.ServerMain", true, loader)
                .getMethod("run", List.class, Path.class)
                .invoke(null, entrypoints, gameDir);
    }

    /** MixinEnvironment moves between phases only through its package-private gotoPhase. */
    private static void gotoPhase(MixinEnvironment.Phase phase) throws ReflectiveOperationException {
        var method = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        method.setAccessible(true);
        method.invoke(null, phase);
    }

    private static URL urlOf(Path root) throws MalformedURLException {
        if (root.getFileSystem() == FileSystems.getDefault()) {
            return root.toUri().toURL();
        }
        // a jar's root: jar:file:/x.jar!/ -> file:/x.jar
        String uri = root.toUri().toString();
        return URI.create(uri.substring("jar:".length(), uri.indexOf("!/"))).toURL();
    }
}
