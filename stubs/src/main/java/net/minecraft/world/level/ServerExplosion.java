// Stand-in for Minecraft's ServerExplosion (called members only): removes the blocks within the radius.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public class ServerExplosion {
    private final ServerLevel level;
    private final @Nullable Entity source;
    private final Vec3 center;
    private final float radius;

    public ServerExplosion(ServerLevel level, @Nullable Entity source, Vec3 center, float radius) {
        this.level = level;
        this.source = source;
        this.center = center;
        this.radius = radius;
    }

    /** Explodes; returns the number of blocks destroyed. */
    public int explode() {
        List<BlockPos> blocks = calculateExplodedPositions();
        interactWithBlocks(blocks);
        return blocks.size();
    }

    private List<BlockPos> calculateExplodedPositions() {
        List<BlockPos> found = new ArrayList<>();
        int r = (int) Math.ceil(radius);
        BlockPos origin = BlockPos.containing(center);
        for (int dx = -r; dx <= r; dx++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dz = -r; dz <= r; dz++) {
                    BlockPos pos = origin.offset(dx, dy, dz);
                    // This stub takes every block in the sphere except air, liquid, bedrock and
                    // obsidian, while Minecraft casts rays that blast resistance and chance
                    // weaken.
                    if (Vec3.atCenterOf(pos).distanceTo(center) > radius) continue;
                    BlockState state = level.getBlockState(pos);
                    if (!state.isAir() && !state.liquid() && !state.is(Blocks.BEDROCK) && !state.is(Blocks.OBSIDIAN)) {
                        found.add(pos);
                    }
                }
            }
        }
        return found;
    }

    private void interactWithBlocks(List<BlockPos> blocks) {
        for (BlockPos pos : blocks) {
            // Blocks become air with no drops and no entity damage, while Minecraft's explosion
            // can drop items and hurt entities.
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        }
    }

    public ServerLevel level() {
        return level;
    }

    public @Nullable Entity getDirectSourceEntity() {
        return source;
    }

    public float radius() {
        return radius;
    }

    public Vec3 center() {
        return center;
    }
}
