// Stand-in for Fabric Loader's FabricLoader (called members only), backed by the fabric.mod.json files on the class path.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Optional;

import host.Mods;

public interface FabricLoader {

    static FabricLoader getInstance() {
        return Mods.loader();
    }

    Path getConfigDir();

    Path getGameDir();

    Optional<ModContainer> getModContainer(String id);

    Collection<ModContainer> getAllMods();

    boolean isModLoaded(String id);
}
