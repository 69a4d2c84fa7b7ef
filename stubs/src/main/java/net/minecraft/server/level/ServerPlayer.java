// Stand-in for Minecraft's ServerPlayer (called members only): what the server sends is printed on standard output.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.OptionalInt;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.NameAndId;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

import org.jspecify.annotations.Nullable;

public class ServerPlayer extends Player {
    public ServerGamePacketListenerImpl connection;
    private final MinecraftServer server;
    private final ClientInformation clientInformation;
    private boolean disconnected;
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation information) {
        super(level, profile);
        this.server = server;
        this.clientInformation = information;
        this.connection = new ServerGamePacketListenerImpl(server, this);
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    public ClientInformation clientInformation() {
        return clientInformation;
    }

    public NameAndId nameAndId() {
        return new NameAndId(getGameProfile());
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, this, getScoreboardName());
    }

    public void sendSystemMessage(Component message) {
        sendSystemMessage(message, false);
    }

    public void sendSystemMessage(Component message, boolean overlay) {
        System.out.println((overlay ? "[actionbar " : "[to ") + getScoreboardName() + "] " + message.getString());
    }

    public void displayClientMessage(Component message, boolean overlay) {
        sendSystemMessage(message, overlay);
    }

    /** A sound for this player alone. */
    public void playNotifySound(SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch) {
        System.out.println("[sound " + getScoreboardName() + "] " + sound.location());
    }

    public boolean hasDisconnected() {
        return disconnected;
    }

    /** Marks the player gone (the host calls this when the player leaves). */
    public void disconnect() {
        this.disconnected = true;
    }

    @Override
    public OptionalInt openMenu(@Nullable MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        // Unlike the real player, no open-screen packet is sent and the new menu is not synced to
        // a client.
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        containerMenu = menu;
        return OptionalInt.of(containerCounter);
    }

    @Override
    public void closeContainer() {
        // The real method sends a close-container packet before closing; here the menu is only
        // closed on the server side.
        doCloseContainer();
    }

    public void doCloseContainer() {
        AbstractContainerMenu menu = containerMenu;
        super.closeContainer();
        menu.removed(this);
    }

    @Override
    public boolean hasPermissions(int level) {
        // The level is ignored: any operator passes, whereas the real check compares the
        // operator's permission level with the level asked for.
        return server.getPlayerList().isOp(nameAndId());
    }

    @Override
    public String toString() {
        return "ServerPlayer['" + getScoreboardName() + "'/" + getId() + ", l='" + level().dimension().identifier()
                + "', x=" + String.format("%.2f", getX()) + ", y=" + String.format("%.2f", getY()) + ", z="
                + String.format("%.2f", getZ()) + "]";
    }
}
