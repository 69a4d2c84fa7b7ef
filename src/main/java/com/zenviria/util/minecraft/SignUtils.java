package com.zenviria.util.minecraft;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import com.zenviria.signwarpx.api.SWConfig;
import com.zenviria.signwarpx.data.SignData;
import com.zenviria.signwarpx.service.BlockDirection;
import com.zenviria.signwarpx.service.BlockPosition;
import com.zenviria.signwarpx.service.SignBlockAccessor;
import com.zenviria.signwarpx.service.SignBlockService;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;
import java.util.function.Predicate;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SignBlock;
import net.minecraft.world.level.block.StandingSignBlock;
import net.minecraft.world.level.block.WallSignBlock;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers for finding signs on or attached to blocks, reading their front text as Adventure
 * components, and rewriting legacy §-coded lines.
 */
public class SignUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger("signwarpx");

    /**
     * Returns whether a given block has a warp sign
     * @param blockPos the block position
     * @param level the level
     * @param config the config
     * @return whether a given block has a warp sign
     */
    public static boolean hasWarpBlockSign(BlockPos blockPos, Level level, SWConfig config) {
        SignBlockAccessor accessor = createAccessor(level, config);
        return SignBlockService.hasBlockSign(accessor, toBlockPosition(blockPos), SignData::isWarpSign);
    }

    /**
     * Returns whether any of the given block positions has a warp sign
     * @param blockPositions list of block positions
     * @param level the level
     * @param config the config
     * @return whether any given block has a warp sign or not
     */
    public static boolean hasWarpBlockSign(List<BlockPos> blockPositions, Level level, SWConfig config) {
        // An empty list returns false without building an accessor.
        if (blockPositions.isEmpty()) {
            return false;
        }
        SignBlockAccessor accessor = createAccessor(level, config);
        return SignBlockService.hasAnyBlockSign(accessor, blockPositions.stream().map(SignUtils::toBlockPosition).toList(), SignData::isWarpSign);
    }

    /**
     * Creates a {@link SignBlockAccessor} for the given level and config.
     * This is the adapter that bridges Minecraft-level block access with the platform-agnostic service.
     */
    private static SignBlockAccessor createAccessor(Level level, SWConfig config) {
        // The accessor is bound to this level and config. Every getSignData call through it can
        // migrate legacy text, as described in getSignData.
        return new SignBlockAccessor() {
            @Override
            public SignData getSignData(@NonNull BlockPosition position) {
                BlockPos mcPos = toMcBlockPos(position);
                return internalGetSignData(level, mcPos, config);
            }

            @Override
            public BlockDirection getWallSignFacing(@NonNull BlockPosition position) {
                BlockPos mcPos = toMcBlockPos(position);
                BlockState blockState = level.getBlockState(mcPos);
                if (blockState.getBlock() instanceof WallSignBlock) {
                    Direction facing = blockState.getValue(WallSignBlock.FACING);
                    return toBlockDirection(facing);
                }
                // Null means the position holds no wall sign. Standing signs have no FACING here.
                return null;
            }
        };
    }

    private static BlockPosition toBlockPosition(BlockPos pos) {
        return new BlockPosition(pos.getX(), pos.getY(), pos.getZ());
    }

    private static BlockPos toMcBlockPos(BlockPosition position) {
        return new BlockPos(position.x(), position.y(), position.z());
    }

    private static BlockDirection toBlockDirection(Direction direction) {
        // The switch covers all six Direction constants, so no default branch is needed.
        return switch (direction) {
            case DOWN -> BlockDirection.DOWN;
            case UP -> BlockDirection.UP;
            case NORTH -> BlockDirection.NORTH;
            case SOUTH -> BlockDirection.SOUTH;
            case WEST -> BlockDirection.WEST;
            case EAST -> BlockDirection.EAST;
        };
    }

    private static SignData internalGetSignData(Level level, BlockPos pos, SWConfig swConfig) {
        return getSignData(level, pos, swConfig);
    }

    /**
     * Checks whether any of the given blocks have a sign with text matching the predicate
     * @param blocks list of block positions
     * @param level the current level
     * @param predicate test predicate
     * @return true if has sign with text, false otherwise
     */
    public static boolean hasBlockSign(List<BlockPos> blocks, Level level, Predicate<SignBlockEntity> predicate) {
        for (BlockPos block : blocks) {
            if (hasBlockSign(block, level, predicate)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks whether the given block has a sign with text matching the predicate
     * @param blockPos block position
     * @param level the current level
     * @param predicate used to test which text should be verified if null then we just check if any sign is attached to the block
     * @return true if has sign with text, false otherwise
     */
    public static boolean hasBlockSign(BlockPos blockPos, Level level, Predicate<SignBlockEntity> predicate) {
        BlockState state = level.getBlockState(blockPos);
        // A position that is itself a sign counts directly, and its neighbours are not scanned.
        if (state.getBlock() instanceof SignBlock) {
            if (predicate == null) {
                return true;
            }
            if (level.getBlockEntity(blockPos) instanceof SignBlockEntity signBlock) {
                return predicate.test(signBlock);
            }
            // As with attached signs, a sign block lacking its entity passes regardless of the
            // predicate.
            return true;
        }
        // otherwise look for signs attached to the faces of the block
        for (Direction blockFace : BlockUtils.BLOCK_FACES) {
            if (checkSignAttachedToBlockFace(blockPos, level, blockFace, predicate)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if a given block has a sign attached to one of its faces
     * @param blockPos the block position
     * @param level the level
     * @param blockFace the block face being checked
     * @param predicate predicate used to test the sign if found or nullable to just verify if a sign is attached to the block
     * @return true if there is a sign matching the predicate, false otherwise
     */
    public static boolean checkSignAttachedToBlockFace(BlockPos blockPos, Level level, Direction blockFace, Predicate<SignBlockEntity> predicate) {
        BlockPos blockFacePos = blockPos.relative(blockFace);
        BlockState blockFaceState = level.getBlockState(blockFacePos);
        // A wall sign in the neighbouring cell counts only if its FACING equals the face being
        // checked, meaning it hangs on this block. A wall sign on some other block that merely
        // sits next to this one is ignored.
        if (blockFaceState.getBlock() instanceof WallSignBlock) {
            Direction blockFaceSignDirection = blockFaceState.getValue(WallSignBlock.FACING);
            if (blockFace.equals(blockFaceSignDirection)) {
                if (predicate == null) {
                    return true;
                }
                if (level.getBlockEntity(blockFacePos) instanceof SignBlockEntity signBlock) {
                    return predicate.test(signBlock);
                }
                // A matching sign block without a sign block entity still counts as found, even
                // when a predicate was supplied.
                return true;
            }
        }
        // standing sign above the block; a wall sign there hangs on another block
        if (blockFace.equals(Direction.UP)) {
            if (blockFaceState.getBlock() instanceof StandingSignBlock) {
                if (predicate == null) {
                    return true;
                }
                if (level.getBlockEntity(blockFacePos) instanceof SignBlockEntity signBlock) {
                    return predicate.test(signBlock);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the SignBlockEntity for a given block pos if any
     */
    public static SignBlockEntity getSignFromBlock(Level level, BlockPos warpPos) {
        BlockState blockState = level.getBlockState(warpPos);
        if (!(blockState.getBlock() instanceof SignBlock)) {
            return null;
        }
        // The block state check comes first, so a sign block entity left at a non-sign block is
        // never returned.
        if (level.getBlockEntity(warpPos) instanceof SignBlockEntity signBlock) {
            return signBlock;
        }
        return null;
    }

    /**
     * Returns the list of SignBlockEntity attached to the given block pos
     */
    public static List<SignBlockEntity> getSignsAttachedToBlock(BlockPos blockPos, Level level) {
        return getSignsAttachedToBlock(blockPos, level, null);
    }

    /**
     * Returns the list of SignBlockEntity attached to the given block pos
     */
    public static List<SignBlockEntity> getSignsAttachedToBlock(BlockPos blockPos, Level level, Predicate<SignBlockEntity> predicate) {
        List<SignBlockEntity> signs = new ObjectArrayList<>();
        for (Direction blockFace : BlockUtils.BLOCK_FACES) {
            BlockPos blockFacePos = blockPos.relative(blockFace);
            BlockState blockFaceState = level.getBlockState(blockFacePos);
            // Unlike checkSignAttachedToBlockFace, this collects only wall signs facing away from
            // the block. A standing sign on top is never included, and a sign block without an
            // entity is skipped.
            if (blockFaceState.getBlock() instanceof WallSignBlock) {
                Direction blockFaceSignDirection = blockFaceState.getValue(WallSignBlock.FACING);
                if (blockFace.equals(blockFaceSignDirection)) {
                    if (level.getBlockEntity(blockFacePos) instanceof SignBlockEntity signBlock) {
                        if (predicate == null || predicate.test(signBlock)) {
                            signs.add(signBlock);
                        }
                    }
                }
            }
        }
        return signs;
    }

    // ==================== Legacy § migration ====================

    /**
     * Rewrites front sign lines whose text contains §-legacy color codes as styled
     * {@link Component} content.
     *
     * <p>Parses the legacy codes (§0-§f, §k-§r, §#RRGGBB, §x§R§R§G§G§B§B hex) into an
     * equivalent MiniMessage tag string, converts it via {@link MiniMessage} and writes
     * the result back to the sign.</p>
     *
     * <p>Lines that contain no § codes are left unchanged. Failures are logged.</p>
     *
     * @param signBlock the sign block entity to check and potentially update
     */
    public static void migrateLegacySignIfNeeded(SignBlockEntity signBlock, SWConfig config) {
        // Any failure is logged and swallowed, so a bad line never breaks the sign lookup that
        // called this. Lines written before the failure stay written.
        try {
            boolean needsUpdate = false;
            Component[] updatedLines = new Component[4];

            SignText frontText = signBlock.getFrontText();
            // Only the front side is examined. A line counts as legacy if its plain string
            // contains §, whatever its existing style.
            for (int i = 0; i < 4; i++) {
                net.minecraft.network.chat.Component currentLine = frontText.getMessage(i, false);
                String plainText = currentLine.getString();
                if (plainText.contains("§")) {
                    updatedLines[i] = legacySectionToComponent(plainText);
                    needsUpdate = true;
                } else {
                    // A null entry marks a line to leave untouched. The write loop skips these, so
                    // clean lines keep their current component and style.
                    updatedLines[i] = null; // no update needed
                }
            }

            if (needsUpdate) {
                Level level = signBlock.getLevel();
                // A sign with no level still serializes, using an empty registry context.
                RegistryAccess registryAccess = level != null ? level.registryAccess() : RegistryAccess.EMPTY;

                for (int i = 0; i < 4; i++) {
                    if (updatedLines[i] != null) {
                        // The Adventure component goes through JSON to reach the Minecraft
                        // component type, because the two libraries share no direct conversion.
                        String json = GsonComponentSerializer.gson().serialize(updatedLines[i]);
                        int finalI = i;

                        // Decode MC Component via RegistryOps
                        net.minecraft.network.chat.Component mcComponent = ComponentSerialization.CODEC
                                .parse(registryAccess.createSerializationContext(JsonOps.INSTANCE),
                                       JsonParser.parseString(json))
                                .getOrThrow();

                        // The true argument selects the front text, matching the side read above.
                        // finalI exists because the lambda needs an effectively final index.
                        signBlock.updateText(st -> st.setMessage(finalI, mcComponent), true);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.warn("Failed to migrate legacy sign at {}", signBlock.getBlockPos(), e);
        }
    }

    /** § color codes → named colors / formatting codes */
    private static Component legacySectionToComponent(String text) {
        if (!text.contains("§")) {
            return Component.text(text);
        }

        StringBuilder mm = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            // A § at the very end of the text has no code after it, so it falls to the else branch
            // and is kept as a literal, escaped character.
            if (c == '§' && i + 1 < text.length()) {
                char code = Character.toLowerCase(text.charAt(i + 1));
                // Each recognised code becomes an opening MiniMessage tag. An unknown code maps to
                // null, so it is dropped, but its two characters are still consumed below.
                String tag = switch (code) {
                    case '0' -> "black";
                    case '1' -> "dark_blue";
                    case '2' -> "dark_green";
                    case '3' -> "dark_aqua";
                    case '4' -> "dark_red";
                    case '5' -> "dark_purple";
                    case '6' -> "gold";
                    case '7' -> "gray";
                    case '8' -> "dark_gray";
                    case '9' -> "blue";
                    case 'a' -> "green";
                    case 'b' -> "aqua";
                    case 'c' -> "red";
                    case 'd' -> "light_purple";
                    case 'e' -> "yellow";
                    case 'f' -> "white";
                    case 'k' -> "obfuscated";
                    case 'l' -> "bold";
                    case 'm' -> "strikethrough";
                    case 'n' -> "underlined";
                    case 'o' -> "italic";
                    case 'r' -> "reset";
                    // §#RRGGBB takes 8 characters in all. For "§#FF0000", the 6 added here plus
                    // the 2 added below move i past the whole code and yield "<#FF0000>". If the
                    // hex is malformed, only "§#" is skipped.
                    case '#' -> {
                        if (i + 8 <= text.length()) {
                            String hex = text.substring(i + 2, i + 8);
                            if (hex.matches("[0-9A-Fa-f]{6}")) {
                                i += 6; // skip the 6 hex chars (loop adds 2 more)
                                yield "#" + hex;
                            }
                        }
                        yield null;
                    }
                    // This form takes 14 characters: "§x" followed by six "§h" pairs. The hex
                    // digits are the characters after each inner §, read at offsets 3, 5, 7, 9, 11
                    // and 13 from i.
                    case 'x' -> {
                        // §x§R§R§G§G§B§B → #RRGGBB
                        if (i + 12 <= text.length()) {
                            StringBuilder hex = new StringBuilder("#");
                            boolean valid = true;
                            for (int j = 0; j < 6 && valid; j++) {
                                int pos = i + 2 + j * 2;
                                valid = pos + 1 < text.length()
                                    && text.charAt(pos) == '§'
                                    && isHexChar(text.charAt(pos + 1));
                                if (valid) {
                                    hex.append(text.charAt(pos + 1));
                                }
                            }
                            if (valid) {
                                // The 12 added here plus the 2 added below equal the 14 characters
                                // of the sequence, so none of the inner § pairs are parsed again
                                // as separate codes.
                                i += 12; // consume all §x§R§R§G§G§B§B sequence
                                yield hex.toString();
                            }
                        }
                        yield null;
                    }
                    default -> null;
                };

                if (tag != null) {
                    mm.append('<').append(tag).append('>');
                }
                i += 2;
            } else {
                // Plain characters are escaped so that sign text such as "<b>" stays literal and
                // is not read as a MiniMessage tag. Only the tags this method emits are parsed.
                mm.append(escapeMiniMessage(c));
                i++;
            }
        }

        // If nothing was appended (for example, the text holds only unknown codes), the raw text
        // is deserialized instead, so the result is never an empty-string parse.
        return MiniMessage.miniMessage().deserialize(mm.length() > 0 ? mm.toString() : text);
    }

    private static boolean isHexChar(char c) {
        return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
    }

    /** Escape the characters MiniMessage unescapes in text: '<', which opens a tag, and '\'. */
    private static String escapeMiniMessage(char c) {
        return switch (c) {
            case '<' -> "\\<";
            case '\\' -> "\\\\";
            default -> String.valueOf(c);
        };
    }

    /** Extracts the 4 sign lines as Adventure {@link Component} objects. */
    private static Component[] extractSignLines(SignBlockEntity signBlock) {
        Component[] lines = new Component[4];
        SignText frontText = signBlock.getFrontText();
        Level level = signBlock.getLevel();
        RegistryAccess registryAccess = level != null ? level.registryAccess() : RegistryAccess.EMPTY;
        for (int i = 0; i < 4; i++) {
            // Encode MC Component to JSON string via RegistryOps so styled text serialises correctly
            net.minecraft.network.chat.Component mcComponent = frontText.getMessage(i, false);
            // The registry-aware ops let styled or registry-backed content encode. getOrThrow
            // makes a failure throw out of getSignData, which does not catch it.
            String json = ComponentSerialization.CODEC.encodeStart(registryAccess.createSerializationContext(JsonOps.INSTANCE), mcComponent).getOrThrow().toString();
            // Decode JSON string to Adventure Component
            lines[i] = GsonComponentSerializer.gson().deserialize(json);
        }
        return lines;
    }

    public static SignData getSignData(Level level, BlockPos blockPos, SWConfig config) {
        SignBlockEntity signBlock = getSignFromBlock(level, blockPos);
        if (signBlock == null) {
            // A missing sign, or a sign block without a sign block entity, yields null rather than
            // an empty SignData.
            return null;
        }
        // Migrate any legacy §-colour content before reading the text
        migrateLegacySignIfNeeded(signBlock, config);
        // The SignData always holds exactly 4 front lines.
        return new SignData(extractSignLines(signBlock));
    }

    public static boolean isWarpSign(Level level, BlockPos blockPos, SWConfig config) {
        SignData signData = getSignData(level, blockPos, config);
        return signData != null && signData.isWarpSign();
    }

}
