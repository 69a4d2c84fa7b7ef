package com.zenviria.util.minecraft;

import com.zenviria.signwarpx.service.GravityBlocks;

import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

/**
 * Utility class for Minecraft block operations.
 */
public final class BlockUtils {

    // All six faces: up, down, north, east, south, west
    public static final Direction[] BLOCK_FACES = {
        Direction.UP, Direction.DOWN,
        Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST
    };

    /**
     * Static helpers only, not meant to be instantiated.
     */
    private BlockUtils() {
    }

    /**
     * Checks if a block is affected by gravity.
     * @param block The block to check
     * @return true if the block is gravity-affected
     */
    public static boolean isGravityAffected(Block block) {
        // A null block counts as not gravity-affected.
        if (block == null) return false;
        Identifier blockId = BuiltInRegistries.BLOCK.getKey(block);
        // Matched on the full namespaced registry id, in the form namespace:path, such as
        // "minecraft:sand".
        return GravityBlocks.isGravityBlock(blockId.toString());
    }
}
