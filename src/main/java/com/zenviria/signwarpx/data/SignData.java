package com.zenviria.signwarpx.data;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/**
 * The four front lines of a sign, read as a warp sign: line 0 is the {@code [Warp]} or
 * {@code [WarpTarget]} marker, line 1 the warp name.
 */
public final class SignData {

    private final String header;
    private final String warpName;

    public SignData(Component[] lines) {
        // Formatting codes (a section sign plus one character) are stripped from the header only,
        // so a coloured [Warp] still matches; the warp name keeps any such codes.
        this.header = plain(lines, 0).replaceAll("§.", "").trim();
        this.warpName = plain(lines, 1).trim();
    }

    /**
     * A missing or null line reads as empty, so a short array gives a non-warp sign with a blank
     * name.
     */
    private static String plain(Component[] lines, int index) {
        return index < lines.length && lines[index] != null
                ? PlainTextComponentSerializer.plainText().serialize(lines[index]) : "";
    }

    public boolean isWarp() {
        return header.equalsIgnoreCase("[Warp]");
    }

    public boolean isWarpTarget() {
        return header.equalsIgnoreCase("[WarpTarget]");
    }

    public boolean isWarpSign() {
        return isWarp() || isWarpTarget();
    }

    public boolean isValidWarpName() {
        return !warpName.isBlank();
    }

    public String getWarpName() {
        return warpName;
    }
}
