// Stand-in for Minecraft's SignBlockEntity (called members only): front and back text, waxed flag, allowed editor.
package net.minecraft.world.level.block.entity;

import java.util.List;
import java.util.UUID;
import java.util.function.UnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

public class SignBlockEntity extends BlockEntity {
    private SignText frontText = new SignText();
    private SignText backText = new SignText();
    private boolean isWaxed;
    private @Nullable UUID playerWhoMayEdit;

    public SignBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    public SignText getFrontText() {
        return frontText;
    }

    public SignText getBackText() {
        return backText;
    }

    public SignText getText(boolean front) {
        return front ? frontText : backText;
    }

    public boolean setText(SignText text, boolean front) {
        if (front) {
            frontText = text;
        } else {
            backText = text;
        }
        setChanged();
        return true;
    }

    public boolean updateText(UnaryOperator<SignText> updater, boolean front) {
        return setText(updater.apply(getText(front)), front);
    }

    /** Vanilla's edit from the sign editor: only the allowed editor may write an unwaxed sign. */
    public void updateSignText(Player player, boolean front, List<String> lines) {
        if (isWaxed || !player.getUUID().equals(playerWhoMayEdit) || level == null) {
            // This stub prints the message to standard error, while Minecraft logs it as a
            // warning.
            System.err.println("Player " + player.getName().getString() + " just tried to change non-editable sign");
            return;
        }
        updateText(text -> {
            SignText result = text;
            for (int i = 0; i < lines.size() && i < 4; i++) {
                // The raw and filtered lines get the same text here, while Minecraft receives
                // filtered text and stores the two separately.
                result = result.setMessage(i, Component.literal(lines.get(i)));
            }
            return result;
        }, front);
        setAllowedPlayerEditor(null);
        level.sendBlockUpdated(getBlockPos(), getBlockState(), getBlockState(), 3);
    }

    public boolean isWaxed() {
        return isWaxed;
    }

    public boolean setWaxed(boolean waxed) {
        if (this.isWaxed == waxed) return false;
        this.isWaxed = waxed;
        setChanged();
        return true;
    }

    public void setAllowedPlayerEditor(@Nullable UUID player) {
        this.playerWhoMayEdit = player;
    }

    public @Nullable UUID getPlayerWhoMayEdit() {
        return playerWhoMayEdit;
    }
}
