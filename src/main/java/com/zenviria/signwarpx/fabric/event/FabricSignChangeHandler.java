/*
 * Turns a client's edit of a sign's front text into a warp sign when the lines form one.
 * handleSignUpdate does cheap checks and returns whether it took over the edit, then moves the
 * rest onto the server thread with server.execute. A [Warp] sign needs an existing warp, and any
 * other warp sign (a [WarpTarget]) creates a new one. In both cases the warp is looked up through
 * SchedulingUtils.runAsync, and the result comes back through server.execute before the world is
 * touched. Every rejection sends a configured message, and after the space and permission checks
 * it also breaks the sign with drops; success rewrites the sign, clears its editor and pushes a
 * block update.
 */
package com.zenviria.signwarpx.fabric.event;

import com.zenviria.signwarpx.api.SWConfig;
import com.zenviria.signwarpx.api.SWLocation;
import com.zenviria.signwarpx.data.SignData;
import com.zenviria.signwarpx.data.Warp;
import com.zenviria.signwarpx.data.repository.WarpQueryRepository;
import com.zenviria.signwarpx.data.repository.WarpRepository;
import com.zenviria.signwarpx.fabric.platform.FabricSWPlugin;
import com.zenviria.util.core.ForbiddenWordsUtils;
import com.zenviria.util.core.MessageUtils;
import com.zenviria.util.core.PermissionType;
import com.zenviria.util.core.SchedulingUtils;
import com.zenviria.util.minecraft.BlockUtils;
import com.zenviria.util.minecraft.DiscordWebhookNotifier;
import com.zenviria.util.minecraft.ItemUtils;
import com.zenviria.util.minecraft.PermissionUtils;
import com.zenviria.util.minecraft.WarpPermissionUtils;
import com.zenviria.util.minecraft.WorldUtils;

import java.time.LocalDateTime;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.protocol.game.ServerboundSignUpdatePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SignBlock;
import net.minecraft.world.level.block.StandingSignBlock;
import net.minecraft.world.level.block.WallSignBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;

public final class FabricSignChangeHandler {

    private FabricSignChangeHandler() {}

    /**
     * Returns false for back-side edits and for text that is not a warp sign, leaving them alone.
     * Otherwise it returns true, even when the config is unavailable, in which case nothing is
     * scheduled and no sign text is written here.
     */
    public static boolean handleSignUpdate(MinecraftServer server, ServerPlayer player, ServerboundSignUpdatePacket packet) {
        if (!packet.isFrontText()) return false;

        String[] lines = packet.getLines();
        // The four lines are indexed directly, and each null entry becomes an empty string, so
        // SignData always gets four components.
        Component[] adventureLines = new Component[] {
            Component.text(lines[0] != null ? lines[0] : ""),
            Component.text(lines[1] != null ? lines[1] : ""),
            Component.text(lines[2] != null ? lines[2] : ""),
            Component.text(lines[3] != null ? lines[3] : "")
        };

        SignData signData = new SignData(adventureLines);
        if (!signData.isWarpSign()) return false;

        BlockPos pos = packet.getPos();
        Level level = player.level();
        SWConfig config = getConfig();
        if (config == null) return true;

        // The checks below run later on the server thread, so the block entity is looked up again
        // in case the sign was removed after the packet arrived.
        server.execute(() -> {
            if (!(level.getBlockEntity(pos) instanceof SignBlockEntity)) {
                return;
            }

            // getSupportBlock returns null when the position no longer holds a sign, and that case
            // is rejected the same way as a gravity-affected support.
            Block supportBlock = getSupportBlock(level, pos);
            if (supportBlock == null || BlockUtils.isGravityAffected(supportBlock)) {
                MessageUtils.sendConfigMessage(player, config, "messages.cannot_place_on_gravity_blocks");
                level.destroyBlock(pos, true);
                return;
            }

            // A player without the CREATE permission leaves the sign standing, unlike the other
            // rejections here, which break it.
            if (PermissionUtils.lacksPermission(player, config, PermissionType.CREATE)) {
                return;
            }

            if (!signData.isValidWarpName()) {
                MessageUtils.sendConfigMessage(player, config, "messages.no_warp_name");
                level.destroyBlock(pos, true);
                return;
            }

            // A [Warp] sign must name an existing warp, while a target sign must name a free one,
            // so each branch reads the repository differently.
            if (signData.isWarp()) {
                handleWarpSign(server, level, pos, player, signData, config, packet);
            } else {
                handleWarpTarget(server, level, pos, player, signData, config, packet);
            }
        });

        return true;
    }

    /**
     * The warp is looked up off the server thread, and the sign is changed only back on it, after
     * checking that it still exists there.
     */
    private static void handleWarpSign(MinecraftServer server, Level level, BlockPos pos, ServerPlayer player, SignData signData, SWConfig config, ServerboundSignUpdatePacket packet) {
        String warpName = signData.getWarpName();
        SchedulingUtils.runAsync(() -> {
            Warp existingWarp = WarpRepository.getByName(warpName);
            server.execute(() -> {
                BlockEntity blockEntity = level.getBlockEntity(pos);
                if (!(blockEntity instanceof SignBlockEntity signBlock)) {
                    return;
                }

                if (existingWarp == null) {
                    // 沒有此一 warp
                    MessageUtils.sendConfigMessage(player, config, "messages.warp_not_found", 
                            Map.of("{warp-name}", warpName));
                    level.destroyBlock(pos, true);
                    return;
                }

                signBlock.updateText(text -> {
                    SignText newText = applyPacketLines(text, packet, level);
                    // 換掉第一行為 [Warp]
                    newText = newText.setMessage(0, toNative("§9[Warp]", level));
                    
                    // 由設定決定是否在第三行顯示世界資訊
                    boolean showWorldInfo = config.getBoolean("sign-world-info.enabled", true);
                    if (showWorldInfo) {
                        String worldName = existingWarp.location().worldName();
                        String displayWorldName = WorldUtils.getDisplayWorldName(config, worldName);
                        String format = config.getString("sign-world-info.format", "<gray>World: <white>{world-name}");
                        String worldInfo = format.replace("{world-name}", displayWorldName);
                        
                        // Text containing § is kept as one literal component through toNative.
                        // Otherwise MessageUtils.parseMessage reads the tags, as in the default
                        // format.
                        if (worldInfo.contains("§")) {
                            newText = newText.setMessage(2, toNative(worldInfo, level));
                        } else {
                            Component adventure = MessageUtils.parseMessage(worldInfo);
                            newText = newText.setMessage(2, MessageUtils.toNativeComponent(adventure, level.registryAccess()));
                        }
                    }
                    
                    return newText;
                }, true);

                // Clearing the allowed editor and sending the update with flags 3 (neighbour
                // update plus client sync) makes the rewritten text show for nearby clients.
                signBlock.setAllowedPlayerEditor(null);
                level.sendBlockUpdated(pos, signBlock.getBlockState(), signBlock.getBlockState(), 3);
                MessageUtils.sendConfigMessage(player, config, "messages.warp_created");
            });
        });
    }

    /**
     * Checks run in this order: name already taken, forbidden words, per-player warp limit. Only
     * when all pass does createNewWarp run, still on the server thread.
     */
    private static void handleWarpTarget(MinecraftServer server, Level level, BlockPos pos, ServerPlayer player, SignData signData, SWConfig config, ServerboundSignUpdatePacket packet) {
        String warpName = signData.getWarpName();
        SchedulingUtils.runAsync(() -> {
            Warp existingWarp = WarpRepository.getByName(warpName);
            server.execute(() -> {
                if (!(level.getBlockEntity(pos) instanceof SignBlockEntity)) {
                    return;
                }

                if (existingWarp != null) {
                    MessageUtils.sendConfigMessage(player, config, "messages.warp_name_taken");
                    level.destroyBlock(pos, true);
                    return;
                }

                if (ForbiddenWordsUtils.containsForbiddenWords(warpName, config)) {
                    String forbiddenWord = ForbiddenWordsUtils.getFirstForbiddenWord(warpName, config);
                    // Map.of rejects null values, so a null forbidden word becomes an empty
                    // string.
                    MessageUtils.sendConfigMessage(player, config, "messages.forbidden_word_detected",
                            Map.of("{forbidden-word}", forbiddenWord != null ? forbiddenWord : ""));
                    level.destroyBlock(pos, true);
                    return;
                }

                if (!WarpPermissionUtils.canCreateWarp(player, config)) {
                    // The limit and the current count are read here only to fill the message; the
                    // decision came from canCreateWarp. The limit defaults to 10.
                    int maxWarps = config.getInt("max-warps-per-player", 10);
                    int currentWarps = WarpQueryRepository.getPlayerWarpCount(player.getUUID().toString());
                    MessageUtils.sendConfigMessage(player, config, "messages.warp_limit_reached",
                            Map.of("{current}", String.valueOf(currentWarps), "{max}", String.valueOf(maxWarps)));
                    level.destroyBlock(pos, true);
                    return;
                }

                createNewWarp(server, level, pos, player, signData, config, packet);
            });
        });
    }

    /**
     * The creation item is consumed before anything else. If the player cannot pay, the sign
     * breaks and no warp is built.
     */
    private static void createNewWarp(MinecraftServer server, Level level, BlockPos pos, ServerPlayer player, SignData signData, SWConfig config, ServerboundSignUpdatePacket packet) {
        String warpName = signData.getWarpName();
        if (!ItemUtils.checkAndConsumeCreateItem(player, config, config)) {
            level.destroyBlock(pos, true);
            return;
        }

        // LocalDateTime.toString gives an ISO-8601 local time without a zone, stored as the
        // creation time.
        String currentDateTime = LocalDateTime.now().toString();
        boolean defaultVisibility = config.getBoolean("default-visibility", false);
        rotateSignToPlayer(level, pos, player);

        // The player's block position is stored as the warp's standing spot only when every check
        // below passes; otherwise all three stay null.
        Integer pX = null, pY = null, pZ = null;
        BlockPos playerPos = player.blockPosition();
        int dx = playerPos.getX() - pos.getX();
        int dy = playerPos.getY() - pos.getY();
        int dz = playerPos.getZ() - pos.getZ();
        // Integer offsets are squared before widening, so the radius is strict. For example, dx 3,
        // dy 0, dz 4 gives 25 and passes, while standing 6 blocks away on one axis gives 36 and
        // fails.
        double distanceSquared = dx * dx + dy * dy + dz * dz;

        // player must be within 6 blocks, facing the sign and aligned on a straight line with it
        if (distanceSquared < 36) {
            // facing names the side of the sign the player stands on. A player due east (dx +2.5,
            // dz 0.3) gives EAST, and with yaw 90, looking west back at the sign,
            // isPlayerFacingSign is true.
            Direction facing = horizontalFaceFrom(player.getX() - (pos.getX() + 0.5), player.getZ() - (pos.getZ() + 0.5));
            boolean facingSign = isPlayerFacingSign(player, facing);
            boolean onStraightLine = playerPos.getX() == pos.getX() || playerPos.getZ() == pos.getZ();
            
            if (facingSign && onStraightLine) {
                pX = playerPos.getX();
                pY = playerPos.getY();
                pZ = playerPos.getZ();
            }
        }

        // The warp points at the centre of the sign block at its own Y, with yaw and pitch 0, and
        // the world is keyed by dimension id.
        SWLocation swLoc = new SWLocation(
                level.dimension().identifier().toString(),
                pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5,
                0.0f, 0.0f
        );
        Warp warp = new Warp(
                warpName, swLoc, currentDateTime, player.getGameProfile().name(),
                player.getUUID().toString(), defaultVisibility, pX, pY, pZ
        );

        // createIfAbsent decides the race on the name. On failure, the consumed item is handed
        // back and the sign breaks. On success, the webhook fires even if the sign has since
        // vanished, in which case the warp exists but no text is rewritten.
        SchedulingUtils.runAsync(() -> warp.createIfAbsent().thenAccept(success -> server.execute(() -> {
            if (!success) {
                ItemUtils.returnPendingItems(player, config);
                MessageUtils.sendConfigMessage(player, config, "messages.warp_already_exists");
                level.destroyBlock(pos, true);
                return;
            }
            new DiscordWebhookNotifier(FabricSWPlugin.getInstance()).notifyWptCreation(warp);

            BlockEntity blockEntity = level.getBlockEntity(pos);
            if (blockEntity instanceof SignBlockEntity signBlock) {
                signBlock.updateText(text -> {
                    SignText newText = applyPacketLines(text, packet, level);
                    // 換掉第一行為 [WarpTarget]
                    newText = newText.setMessage(0, toNative("§9[WarpTarget]", level));
                    
                    // 由設定決定是否在第三行顯示建立者
                    boolean showCreator = config.getBoolean("show-creator-on-sign", true);
                    if (showCreator) {
                        String format = config.getString("messages.creator-display-format", "<gray>Creator: <white>{creator}");
                        String creatorInfo = format.replace("{creator}", player.getGameProfile().name());
                        
                        if (creatorInfo.contains("§")) {
                            newText = newText.setMessage(2, toNative(creatorInfo, level));
                        } else {
                            Component adventure = MessageUtils.parseMessage(creatorInfo);
                            newText = newText.setMessage(2, MessageUtils.toNativeComponent(adventure, level.registryAccess()));
                        }
                    }
                    
                    return newText;
                }, true);

                signBlock.setAllowedPlayerEditor(null);
                level.sendBlockUpdated(pos, signBlock.getBlockState(), signBlock.getBlockState(), 3);
                MessageUtils.sendConfigMessage(player, config, "messages.target_sign_created");
            }
        })));
    }

    /**
     * Any exception leaves the sign as it was. Flag 2 sends the change to clients without a
     * neighbour update.
     */
    private static void rotateSignToPlayer(Level level, BlockPos pos, ServerPlayer player) {
        try {
            BlockState state = level.getBlockState(pos);
            Block block = state.getBlock();

            double dx = player.getX() - (pos.getX() + 0.5);
            double dz = player.getZ() - (pos.getZ() + 0.5);
            Direction face = horizontalFaceFrom(dx, dz);

            if (block instanceof WallSignBlock) {
                // Only rotate toward the player when a full support block exists behind the new facing.
                Direction attach = face.getOpposite();
                BlockPos supportPos = pos.relative(attach);
                if (level.getBlockState(supportPos).isCollisionShapeFullBlock(level, supportPos)) {
                    level.setBlock(pos, state.setValue(WallSignBlock.FACING, face), 2);
                }
            } else if (block instanceof StandingSignBlock) {
                // The yaw of the side toward the player is mapped to one of 16 standing-sign
                // rotation steps, whose front text faces that way.
                int rotation = RotationSegment.convertToSegment(face.toYRot());
                level.setBlock(pos, state.setValue(StandingSignBlock.ROTATION, rotation), 2);
            }
        } catch (Exception ignored) {}
    }
    
    private static class RotationSegment {
        static int convertToSegment(float degrees) {
            // A yaw becomes one of 16 steps of 22.5 degrees. SOUTH 0 gives 0, WEST 90 gives 4,
            // NORTH 180 gives 8, and EAST 270 gives 12, while floorMod keeps negative angles and
            // the 360 wrap inside 0 to 15.
            return Math.floorMod(Math.round(degrees / 22.5f), 16);
        }
    }

    // Determine if player approximately faces the sign
    private static boolean isPlayerFacingSign(ServerPlayer player, Direction facing) {
        // A null side can never count as facing the sign.
        if (facing == null) return false;

        // Minecraft yaw: 0=South, 90=West, 180=North, 270=East
        float yaw = player.getYRot();
        // Maps any yaw into the range from 0 up to 360, so -90 becomes 270 and 450 becomes 90.
        yaw = ((yaw % 360) + 360) % 360;

        // Each side gets a 90-degree window centred on the yaw that looks back at the sign. A
        // player south of it must look north, with yaw from 135 up to 225.
        switch (facing) {
            case SOUTH -> {
                return yaw >= 135 && yaw < 225;
            }
            case WEST -> {
                return yaw >= 225 && yaw < 315;
            }
            case NORTH -> {
                return yaw >= 315 || yaw < 45;
            }
            case EAST -> {
                return yaw >= 45 && yaw < 135;
            }
            default -> {
                return false;
            }
        }
    }

    /**
     * The larger offset picks the axis. Ties, including both offsets being 0, go to the Z axis, so
     * dx 1 and dz 1 gives SOUTH, and 0 and 0 gives NORTH.
     */
    private static Direction horizontalFaceFrom(double dx, double dz) {
        if (Math.abs(dx) > Math.abs(dz)) {
            return dx > 0 ? Direction.EAST : Direction.WEST;
        }
        return dz > 0 ? Direction.SOUTH : Direction.NORTH;
    }

    /**
     * A wall sign is held by the block behind its facing. Any other SignBlock is checked against
     * the block below it, and a non-sign gives null.
     */
    private static Block getSupportBlock(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        Block block = state.getBlock();
        if (block instanceof WallSignBlock) {
            Direction facing = state.getValue(WallSignBlock.FACING);
            return level.getBlockState(pos.relative(facing.getOpposite())).getBlock();
        }
        if (block instanceof SignBlock) { // This covers StandingSignBlock
            return level.getBlockState(pos.below()).getBlock();
        }
        return null;
    }

    /**
     * The whole string becomes one plain text component, § codes included. A null level falls back
     * to the empty registry access.
     */
    private static net.minecraft.network.chat.Component toNative(String legacyText, Level level) {
        TextComponent adventure = Component.text(legacyText);
        RegistryAccess registryAccess = level != null ? level.registryAccess() : RegistryAccess.EMPTY;
        return MessageUtils.toNativeComponent(adventure, registryAccess);
    }

    /**
     * All four lines are always written: formatting codes are stripped, and a missing or null
     * entry becomes an empty line.
     */
    private static SignText applyPacketLines(SignText text, ServerboundSignUpdatePacket packet, Level level) {
        String[] rawLines = packet.getLines();
        SignText result = text;
        for (int i = 0; i < 4; i++) {
            String lineContent = (i < rawLines.length && rawLines[i] != null) ? ChatFormatting.stripFormatting(rawLines[i]) : "";
            result = result.setMessage(i, toNative(lineContent, level));
        }
        return result;
    }

    /**
     * Returns null when the plugin instance is absent or disabled, which handleSignUpdate treats
     * as consuming the edit without acting on it.
     */
    private static SWConfig getConfig() {
        FabricSWPlugin plugin = FabricSWPlugin.getInstance();
        if (plugin == null || !plugin.isEnabled()) {
            return null;
        }
        return plugin.getPluginConfig();
    }
}
