package com.zenviria.util;

import com.mojang.authlib.GameProfile;
import com.zenviria.signwarpx.fabric.platform.FabricSWConfig;

import host.Mods;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;

/** The stand-in server, its players and what they are sent, for the util tests. */
public final class TestHost {

    private TestHost() {}

    /** A server working in {@code dir}, with the mod's settings under {@code dir/config}. */
    public static MinecraftServer server(Path dir) {
        // The mod's directories are pointed at dir first, so settings are read and written there.
        Mods.setDirs(dir, dir.resolve("config"));
        return new MinecraftServer(dir);
    }

    public static FabricSWConfig config() {
        FabricSWConfig config = new FabricSWConfig();
        config.reload();
        return config;
    }

    public static ServerPlayer join(MinecraftServer server, String name, boolean op) {
        // nameUUIDFromBytes gives the same UUID for the same name every time, so a player keeps
        // their id across restarts.
        ServerPlayer player = new ServerPlayer(server, server.overworld(),
                new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name),
                ClientInformation.createDefault());
        server.getPlayerList().placeNewPlayer(player);
        if (op) server.getPlayerList().op(player.nameAndId());
        return player;
    }

    /** What the action printed on standard output, where the stand-in writes what players are sent. */
    public static String output(Runnable action) {
        PrintStream original = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush with UTF-8. The finally restores System.out, so an action that throws does not
        // leave output captured.
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            action.run();
        } finally {
            System.setOut(original);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }
}
