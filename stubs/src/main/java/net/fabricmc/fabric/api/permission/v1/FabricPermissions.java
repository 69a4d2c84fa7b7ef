// Stand-in for the Fabric permissions check that the mod's PermissionUtils looks up by name (called member only).
package net.fabricmc.fabric.api.permission.v1;

import java.util.Locale;
import java.util.Set;

import host.HostState;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public final class FabricPermissions {

    private FabricPermissions() {
    }

    /** A node granted with the console line `perm` holds; otherwise the source needs the fallback level. */
    public static boolean checkPermission(CommandSourceStack source, int fallbackLevel, String permission) {
        ServerPlayer player = source.getPlayer();
        if (player != null) {
            Set<String> granted = HostState.PERMISSIONS.get(player.getGameProfile().name().toLowerCase(Locale.ROOT));
            if (granted != null && granted.contains(permission)) {
                return true;
            }
        }
        return source.hasPermission(fallbackLevel);
    }
}
