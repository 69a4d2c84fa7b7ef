// Stand-in for Fabric Loader's ModContainer (called members only).
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Optional;

import net.fabricmc.loader.api.metadata.ModMetadata;

public interface ModContainer {

    ModMetadata getMetadata();

    /** A file or folder inside the mod's resources, if present. */
    Optional<Path> findPath(String file);
}
