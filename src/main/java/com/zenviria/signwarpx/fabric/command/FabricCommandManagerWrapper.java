package com.zenviria.signwarpx.fabric.command;

import com.zenviria.util.core.MessageUtils;

import lombok.Getter;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.minecraft.commands.CommandSourceStack;

import org.incendo.cloud.CommandManager;
import org.incendo.cloud.exception.NoPermissionException;
import org.incendo.cloud.execution.CommandExecutor;
import org.incendo.cloud.execution.ExecutionCoordinator;
import org.incendo.cloud.fabric.FabricServerCommandManager;
import org.incendo.cloud.minecraft.extras.AudienceProvider;
import org.incendo.cloud.minecraft.extras.MinecraftExceptionHandler;
import org.incendo.cloud.minecraft.extras.MinecraftHelp;
import org.incendo.cloud.minecraft.extras.parser.TextColorParser;
import org.jspecify.annotations.NonNull;

/**
 * A wrapper around the Cloud {@link CommandManager} used by SignWarpX
 * for Fabric's command dispatching system.
 * <p>
 * This wrapper provides the following features:
 * <ul>
 *     <li>Registration of {@link TextColorParser} for component color parsing.</li>
 *     <li>{@link AudienceProvider} and {@link MinecraftHelp} for help menus and messages.</li>
 *     <li>Automatic registration of {@link MinecraftExceptionHandler}s for shared handling for exceptions.</li>
 *     <li>Accessors for the underlying {@link CommandExecutor}.</li>
 * </ul>
 */
@Getter
public final class FabricCommandManagerWrapper {

    /**
     * Cloud command manager for the Fabric server command system.
     * <p>
     * This manager registers and executes commands for the mod.
     */
    private final FabricServerCommandManager<CommandSourceStack> commandManager;

    /**
     * Custom handler for Cloud exceptions within the mod.
     */
    private final MinecraftExceptionHandler<CommandSourceStack> exceptionHandler;

    /**
     * Generates Minecraft-friendly command help output for server command sources.
     */
    private final MinecraftHelp<CommandSourceStack> minecraftHelp;

    /**
     * Executes commands using command handlers and the configured {@link CommandManager}.
     */
    private final CommandExecutor<CommandSourceStack> commandExecutor;

    /**
     * Creates a new wrapper instance for handling commands using the Fabric platform.
     * <p>
     * Upon instantiation, the following is configured:
     * <ul>
     *     <li>A Fabric-specific Cloud command manager using the <em>simple</em> execution coordinator.</li>
     *     <li>The {@link TextColorParser}.</li>
     *     <li>A MinecraftExceptionHandler to handle NoPermissionException.</li>
     *     <li>A MinecraftHelp instance for help output.</li>
     * </ul>
     * <p>
     * This constructor does not register any commands.
     */
    public FabricCommandManagerWrapper() {

        // Commands use CommandSourceStack directly. The simple coordinator runs parsing and
        // execution on the thread that dispatches the command.
        commandManager = FabricServerCommandManager.createNative(ExecutionCoordinator.simpleCoordinator());

        // The parser is registered before any command is built, so command arguments can use it.
        commandManager.parserRegistry().registerParser(TextColorParser.textColorParser());

        // AudienceProvider - Provides an audience that forwards messages to the command source
        AudienceProvider<CommandSourceStack> audienceProvider = c -> new Audience() {
            @Override
            public void sendMessage(final net.kyori.adventure.text.@NonNull Component message) {
                c.sendSystemMessage(MessageUtils.toNativeComponent(message));
            }
        };

        // Help output is generated for commands under the "/wp help" prefix.
        minecraftHelp = MinecraftHelp.create("/wp help", commandManager, audienceProvider);

        // Initialize exception handlers
        exceptionHandler = MinecraftExceptionHandler.<CommandSourceStack>create(audienceProvider)
            // Handle NoPermissionException
            .handler(NoPermissionException.class, (formatter, ctx) -> Component.translatable("commands.help.failed").color(NamedTextColor.RED))
            // Handle InvalidCommandSenderException and CommandExecutionException
            .defaultInvalidSenderHandler().defaultCommandExecutionHandler();

        // This must come after all handlers are configured, because it installs them on the
        // manager.
        exceptionHandler.registerTo(commandManager);
        // The executor is captured once, and the Lombok getter returns this same instance.
        commandExecutor = commandManager.commandExecutor();
    }

    /**
     * Returns the underlying {@link CommandManager} responsible for
     * registering and executing commands for the mod.
     *
     * @return the {@link CommandManager}
     */
    public CommandManager<CommandSourceStack> getCommandManager() {
        // This explicit getter returns the wider CommandManager type. Because the method already
        // exists, Lombok does not generate its own getter for this field.
        return commandManager;
    }
}
