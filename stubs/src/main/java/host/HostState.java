// Stand-in host state shared by the console, the command manager and the LuckPerms stand-in.
package host;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;

import net.minecraft.commands.CommandSourceStack;

import org.jspecify.annotations.Nullable;

/**
 * Note to the console (host.Console): keep the nodes of `perm NAME NODE` in {@link #PERMISSIONS} and the groups of
 * `group NAME GROUP` in {@link #GROUPS}, both keyed by the lower-case player name; run `/COMMAND` lines through
 * {@link #commandDispatcher} with the command text (leading slash optional). Console and operators hold every node.
 */
public final class HostState {

    /** Permission nodes granted with `perm`, by lower-case player name. */
    public static final Map<String, Set<String>> PERMISSIONS = new ConcurrentHashMap<>();

    /** LuckPerms groups given with `group`, by lower-case player name; a player without any is in `default`. */
    public static final Map<String, Set<String>> GROUPS = new ConcurrentHashMap<>();

    /** Runs a command line as the given source; set by FabricServerCommandManager when the mod creates it. */
    public static volatile @Nullable BiConsumer<CommandSourceStack, String> commandDispatcher;

    /** The completions a client is offered for the typed command text; set with {@link #commandDispatcher}. */
    public static volatile @Nullable BiFunction<CommandSourceStack, String, List<String>> commandSuggester;

    private HostState() {
    }

    public static void grant(Map<String, Set<String>> map, String player, String value) {
        map.computeIfAbsent(player.toLowerCase(java.util.Locale.ROOT), k -> ConcurrentHashMap.newKeySet()).add(value);
    }
}
