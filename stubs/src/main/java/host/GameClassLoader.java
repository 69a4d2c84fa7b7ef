// Stand-in for Fabric Loader's game class loader: defines game and mod classes itself, each passed through Mixin.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.CodeSigner;
import java.security.CodeSource;

import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Classes found on its own URLs (the host stand-ins and the mods) are defined here, child-first, after
 * Mixin's transformer; everything else (JDK, libraries, Mixin, the launcher and FabricLoader) comes from
 * the parent, so the launcher and the game share those.
 */
final class GameClassLoader extends URLClassLoader {

    static {
        registerAsParallelCapable();
    }

    private static final String[] PARENT_ONLY = {
        "host.Launcher", "host.Mods", "host.mixin.", "net.fabricmc.loader.", "net.fabricmc.api.", "org.spongepowered.",
    };

    private volatile IMixinTransformer transformer;

    GameClassLoader(URL[] urls, ClassLoader parent) {
        super("game", urls, parent);
    }

    void setTransformer(IMixinTransformer transformer) {
        this.transformer = transformer;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null && !isParentOnly(name)) {
                c = defineOwn(name);
            }
            if (c == null) {
                c = getParent().loadClass(name);
            }
            if (resolve) {
                resolveClass(c);
            }
            return c;
        }
    }

    private static boolean isParentOnly(String name) {
        for (String prefix : PARENT_ONLY) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    private Class<?> defineOwn(String name) {
        URL url = findResource(name.replace('.', '/') + ".class");
        if (url == null) {
            return null;
        }
        byte[] bytes;
        try (InputStream in = url.openStream()) {
            bytes = in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        IMixinTransformer t = transformer;
        if (t != null) {
            bytes = t.transformClass(MixinEnvironment.getCurrentEnvironment(), name, bytes);
        }
        int dot = name.lastIndexOf('.');
        if (dot > 0 && getDefinedPackage(name.substring(0, dot)) == null) {
            definePackage(name.substring(0, dot), null, null, null, null, null, null, null);
        }
        return defineClass(name, bytes, 0, bytes.length, new CodeSource(url, (CodeSigner[]) null));
    }
}
