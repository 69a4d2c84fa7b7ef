// Stand-in for Minecraft's BlockStateProperties (called members only).
package net.minecraft.world.level.block.state.properties;

import java.util.List;

import net.minecraft.core.Direction;

public final class BlockStateProperties {
    public static final IntegerProperty ROTATION_16 = IntegerProperty.create("rotation", 0, 15);
    /**
     * Listed north, south, west, east; the game orders them north, east, south, west.
     */
    public static final EnumProperty<Direction> HORIZONTAL_FACING = EnumProperty.create("facing", Direction.class,
            List.of(Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST));
    public static final EnumProperty<Direction> FACING = EnumProperty.create("facing", Direction.class, List.of(Direction.values()));

    private BlockStateProperties() {
    }
}
