// Stand-in for Minecraft's SignText (called members only): four lines of text, raw and filtered.
package net.minecraft.world.level.block.entity;

import java.util.Arrays;

import net.minecraft.network.chat.Component;

public final class SignText {
    private final Component[] messages;
    private final Component[] filteredMessages;
    private final boolean hasGlowingText;

    public SignText() {
        this(emptyMessages(), emptyMessages(), false);
    }

    /**
     * This stub keeps no dye color, unlike Minecraft's sign text, which stores one alongside the
     * lines.
     */
    public SignText(Component[] messages, Component[] filteredMessages, boolean hasGlowingText) {
        this.messages = messages;
        this.filteredMessages = filteredMessages;
        this.hasGlowingText = hasGlowingText;
    }

    private static Component[] emptyMessages() {
        Component[] lines = new Component[4];
        Arrays.fill(lines, Component.literal(""));
        return lines;
    }

    public Component getMessage(int index, boolean filtered) {
        return (filtered ? filteredMessages : messages)[index];
    }

    public Component[] getMessages(boolean filtered) {
        return (filtered ? filteredMessages : messages).clone();
    }

    public SignText setMessage(int index, Component message) {
        return setMessage(index, message, message);
    }

    public SignText setMessage(int index, Component message, Component filteredMessage) {
        Component[] raw = messages.clone();
        Component[] filtered = filteredMessages.clone();
        raw[index] = message;
        filtered[index] = filteredMessage;
        return new SignText(raw, filtered, hasGlowingText);
    }

    public boolean hasGlowingText() {
        return hasGlowingText;
    }

    public SignText setHasGlowingText(boolean glowing) {
        return new SignText(messages, filteredMessages, glowing);
    }

    public boolean hasAnyMessage() {
        return Arrays.stream(messages).anyMatch(c -> !c.getString().isEmpty());
    }
}
