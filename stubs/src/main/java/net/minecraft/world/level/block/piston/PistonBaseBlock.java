// Stand-in for Minecraft's PistonBaseBlock (called members only).
package net.minecraft.world.level.block.piston;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class PistonBaseBlock extends Block {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.FACING;

    public PistonBaseBlock(Properties properties) {
        super(properties);
        registerDefaultState(FACING, Direction.NORTH);
    }

    /** Event 0 extends the piston (vanilla's block event); returns whether it moved. */
    public boolean triggerEvent(BlockState state, Level level, BlockPos pos, int id, int param) {
        Direction direction = state.getValue(FACING);
        // Only event 0 does anything here, while Minecraft's piston also retracts on other event
        // ids and updates its extended state and head.
        if (id == 0) {
            return moveBlocks(level, pos, direction, true);
        }
        return false;
    }

    private boolean moveBlocks(Level level, BlockPos pos, Direction direction, boolean extending) {
        PistonStructureResolver resolver = new PistonStructureResolver(level, pos, direction, extending);
        if (!resolver.resolve()) {
            return false;
        }
        Direction push = resolver.getPushDirection();
        for (BlockPos destroyed : resolver.getToDestroy()) {
            level.destroyBlock(destroyed, true);
        }
        List<BlockPos> toPush = resolver.getToPush();
        List<BlockState> states = new ArrayList<>();
        for (BlockPos moved : toPush) {
            states.add(level.getBlockState(moved));
        }
        for (BlockPos moved : toPush) {
            level.setBlock(moved, Blocks.AIR.defaultBlockState(), 2 | 16);
        }
        for (int i = toPush.size() - 1; i >= 0; i--) {
            // Blocks appear in their new spot at once, while Minecraft moves them over several
            // ticks as moving piston block entities.
            level.setBlock(toPush.get(i).relative(push), states.get(i), 3);
        }
        for (BlockPos moved : toPush) {
            if (level.getBlockState(moved).isAir()) {
                level.updateNeighbourShapes(moved, Blocks.AIR.defaultBlockState(), 3);
            }
        }
        return true;
    }
}
