// Stand-in for Fabric Loader's Version (called members only).
package net.fabricmc.loader.api;

public interface Version {

    String getFriendlyString();
}
