// Stand-in for Minecraft's StandingSignBlock (called members only).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class StandingSignBlock extends SignBlock {
    public static final IntegerProperty ROTATION = BlockStateProperties.ROTATION_16;

    public StandingSignBlock(Properties properties) {
        super(properties);
        // Only rotation is set here, while Minecraft's default state also has waterlogged false.
        registerDefaultState(ROTATION, 0);
    }
}
