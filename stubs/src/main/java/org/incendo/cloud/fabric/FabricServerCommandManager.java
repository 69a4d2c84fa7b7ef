// Stand-in for cloud-fabric's FabricServerCommandManager: cloud-core's CommandManager fed by the console host.
package org.incendo.cloud.fabric;

import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletionException;

import host.HostState;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;

import org.incendo.cloud.CommandManager;
import org.incendo.cloud.SenderMapper;
import org.incendo.cloud.execution.ExecutionCoordinator;
import org.incendo.cloud.internal.CommandRegistrationHandler;
import org.incendo.cloud.suggestion.Suggestion;

/**
 * Commands typed on the console reach {@link #commandExecutor()} through {@link HostState#commandDispatcher}.
 * The console and operators hold every permission node; another player the nodes granted with `perm`.
 */
public final class FabricServerCommandManager<C> extends CommandManager<C> {

    private final SenderMapper<CommandSourceStack, C> senderMapper;

    public FabricServerCommandManager(ExecutionCoordinator<C> coordinator, SenderMapper<CommandSourceStack, C> senderMapper) {
        // The do-nothing registration handler keeps commands out of the game's Brigadier tree,
        // where cloud-fabric registers them; the hooks below feed console input in instead.
        super(coordinator, CommandRegistrationHandler.nullCommandRegistrationHandler());
        this.senderMapper = senderMapper;
        registerDefaultExceptionHandlers(
                t -> senderMapper.reverse(t.first().sender())
                        .sendSystemMessage(Component.literal(t.first().formatCaption(t.second(), t.third()))),
                p -> {
                    System.err.println(p.first());
                    p.second().printStackTrace();
                });
        // One leading slash is stripped, so "/give" and "give" run alike.
        HostState.commandDispatcher = (source, line) -> commandExecutor()
                .executeCommand(senderMapper.map(source), line.startsWith("/") ? line.substring(1) : line)
                .whenComplete((result, error) -> {
                    // cloud's own exceptions were answered by the exception handlers; others are reported here
                    Throwable cause = error instanceof CompletionException ? error.getCause() : error;
                    if (cause != null && !cause.getClass().getName().startsWith("org.incendo.cloud.")) {
                        cause.printStackTrace();
                    }
                });
        HostState.commandSuggester = (source, input) -> suggestionFactory()
                .suggestImmediately(senderMapper.map(source), input.startsWith("/") ? input.substring(1) : input)
                .list().stream().map(Suggestion::suggestion).toList();
    }

    public static FabricServerCommandManager<CommandSourceStack> createNative(
            ExecutionCoordinator<CommandSourceStack> coordinator) {
        return new FabricServerCommandManager<>(coordinator, SenderMapper.identity());
    }

    public SenderMapper<CommandSourceStack, C> senderMapper() {
        return senderMapper;
    }

    @Override
    public boolean hasPermission(C sender, String permission) {
        if (permission.isEmpty()) {
            return true;
        }
        ServerPlayer player = senderMapper.reverse(sender).getPlayer();
        if (player == null || player.level().getServer().getPlayerList().isOp(new NameAndId(player.getGameProfile()))) {
            return true;
        }
        Set<String> granted = HostState.PERMISSIONS.get(player.getGameProfile().name().toLowerCase(Locale.ROOT));
        return granted != null && granted.contains(permission);
    }
}
