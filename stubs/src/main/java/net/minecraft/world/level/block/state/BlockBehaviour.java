// Stand-in for Minecraft's BlockBehaviour (called members only).
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    /** The game's reaction to a neighbour's change: the state stays as it is unless a block says otherwise. */
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
                                     Direction directionToNeighbour, BlockPos neighbourPos, BlockState neighbourState,
                                     RandomSource random) {
        return state;
    }

    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
    }

    protected void onPlace(BlockState state, net.minecraft.world.level.Level level, BlockPos pos, BlockState oldState,
                           boolean movedByPiston) {
    }

    /**
     * Collision here is the shape set on Properties; in the game the default collision shape
     * follows the block's outline shape and is empty only when collision is switched off.
     */
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return properties.shape;
    }

    public static class Properties {
        VoxelShape shape = Shapes.block();
        boolean air;
        boolean liquid;

        public static Properties of() {
            return new Properties();
        }

        public Properties noCollision() {
            shape = Shapes.empty();
            return this;
        }

        /** A partial collision box in block coordinates (0..1). */
        public Properties shape(double x1, double y1, double z1, double x2, double y2, double z2) {
            shape = Shapes.create(x1, y1, z1, x2, y2, z2);
            return this;
        }

        /**
         * Here air() and liquid() also remove collision; in the game they only set their flag, and
         * blocks such as air and water call noCollision separately.
         */
        public Properties air() {
            air = true;
            return noCollision();
        }

        public Properties liquid() {
            liquid = true;
            return noCollision();
        }
    }
}
