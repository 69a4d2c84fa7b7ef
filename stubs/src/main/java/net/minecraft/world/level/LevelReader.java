// Stand-in for Minecraft's LevelReader (called members only).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface LevelReader extends BlockGetter {
    int getMinY();

    int getMaxY();

    default int getHeight() {
        return getMaxY() - getMinY() + 1;
    }

    default boolean isEmptyBlock(BlockPos pos) {
        return getBlockState(pos).isAir();
    }

    /**
     * Always 15 in this stub, while Minecraft reads the light level at the position.
     */
    default int getMaxLocalRawBrightness(BlockPos pos) {
        return 15;
    }

    default int getRawBrightness(BlockPos pos, int skyDarken) {
        return 15;
    }

    default boolean hasChunkAt(BlockPos pos) {
        return true;
    }

    default boolean isLoaded(BlockPos pos) {
        return pos.getY() >= getMinY() && pos.getY() <= getMaxY();
    }
}
