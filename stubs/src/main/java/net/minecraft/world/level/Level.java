// Stand-in for Minecraft's Level (called members only): a flat world in memory, stone at y <= 63, air above.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public abstract class Level implements LevelReader, ScheduledTickAccess {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION,
            net.minecraft.resources.Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION,
            net.minecraft.resources.Identifier.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION,
            net.minecraft.resources.Identifier.withDefaultNamespace("the_end"));

    private static final int GROUND_TOP = 63;

    private final ResourceKey<Level> dimension;
    private final int minY;
    private final int maxY;
    private final Map<BlockPos, BlockState> blocks = new ConcurrentHashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new ConcurrentHashMap<>();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    private final List<ScheduledTick> scheduledTicks = new ArrayList<>();
    protected final RandomSource random = RandomSource.create();

    protected Level(ResourceKey<Level> dimension, int minY, int maxY) {
        this.dimension = dimension;
        this.minY = minY;
        this.maxY = maxY;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    /**
     * Always false here, while Minecraft's Level gives true for a client's world.
     */
    public boolean isClientSide() {
        return false;
    }

    public abstract @Nullable MinecraftServer getServer();

    public RegistryAccess registryAccess() {
        MinecraftServer server = getServer();
        return server != null ? server.registryAccess() : RegistryAccess.EMPTY;
    }

    public RandomSource getRandom() {
        return random;
    }

    @Override
    public int getMinY() {
        return minY;
    }

    @Override
    public int getMaxY() {
        return maxY;
    }

    public boolean isOutsideBuildHeight(int y) {
        return y < minY || y > maxY;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos);
        if (state != null) return state;
        if (isOutsideBuildHeight(pos.getY())) return Blocks.VOID_AIR.defaultBlockState();
        return pos.getY() <= GROUND_TOP ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState();
    }

    @Override
    public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public LevelChunk getChunk(int chunkX, int chunkZ) {
        // Each call builds a new LevelChunk here, so two calls give different objects, unlike
        // Minecraft, which returns the chunk it holds.
        return new LevelChunk(this, chunkX, chunkZ);
    }

    public LevelChunk getChunkAt(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    /**
     * Sets a block; a block entity comes and goes with its block. Unless flag 16 is given, the six neighbours
     * hear of the change (their updateShape runs).
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos.getY())) return false;
        BlockState old = getBlockState(pos);
        if (old.equals(state)) return false;
        blocks.put(pos, state);
        BlockEntity oldEntity = blockEntities.get(pos);
        if (old.getBlock() != state.getBlock() && oldEntity != null) {
            oldEntity.setRemoved();
            blockEntities.remove(pos);
            oldEntity = null;
        }
        if (state.getBlock() instanceof EntityBlock entityBlock) {
            if (oldEntity == null) {
                BlockEntity created = entityBlock.newBlockEntity(pos, state);
                created.setLevel(this);
                blockEntities.put(pos, created);
            } else {
                oldEntity.setBlockState(state);
            }
        }
        if (old.getBlock() != state.getBlock()) {
            state.onPlace(this, pos, old, false);
        }
        // Only flag 16 is read here, while Minecraft also acts on others, such as 1 for neighbour
        // updates and 2 for telling clients.
        if ((flags & 16) == 0) {
            updateNeighbourShapes(pos, state, flags);
        }
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, 3);
    }

    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        // isMoving is ignored and the block becomes air here, while Minecraft puts the fluid's
        // block back, so a waterlogged block leaves water.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        BlockState state = getBlockState(pos);
        // Liquids are refused here, while Minecraft's destroyBlock refuses only air and leaves the
        // fluid's block in the old one's place.
        if (state.isAir() || state.liquid()) return false;
        if (dropBlock) {
            // The drop here is one stack of the block's item, not the loot-table drops Minecraft
            // gives.
            ItemStack drop = new ItemStack(state.getBlock().asItem());
            if (!drop.isEmpty()) {
                addFreshEntity(new ItemEntity(this, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, drop));
            }
        }
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    /** Tells the six neighbours of pos that it changed (vanilla's shape updates). */
    public void updateNeighbourShapes(BlockPos pos, BlockState state, int flags) {
        for (Direction direction : Direction.values()) {
            BlockPos neighbourPos = pos.relative(direction);
            neighborShapeChanged(direction.getOpposite(), neighbourPos, pos, state, flags);
        }
    }

    /** A change at neighbourPos reaches the block at pos. */
    public void neighborShapeChanged(Direction directionToNeighbour, BlockPos pos, BlockPos neighbourPos,
                                     BlockState neighbourState, int flags) {
        BlockState current = getBlockState(pos);
        BlockState updated = current.updateShape(this, this, pos, directionToNeighbour, neighbourPos, neighbourState, random);
        if (!updated.equals(current)) {
            if (updated.isAir()) {
                destroyBlock(pos, true);
            } else {
                setBlock(pos, updated, flags & ~1);
            }
        }
    }

    /**
     * Does nothing here, while a Minecraft server level sends the change on to players' clients.
     */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {
        synchronized (scheduledTicks) {
            scheduledTicks.add(new ScheduledTick(pos, block, delay));
        }
    }

    /** Runs the block ticks whose time has come. */
    protected void tickBlocks() {
        List<ScheduledTick> due = new ArrayList<>();
        synchronized (scheduledTicks) {
            Iterator<ScheduledTick> it = scheduledTicks.iterator();
            while (it.hasNext()) {
                ScheduledTick tick = it.next();
                if (--tick.delay <= 0) {
                    due.add(tick);
                    it.remove();
                }
            }
        }
        for (ScheduledTick tick : due) {
            BlockState state = getBlockState(tick.pos);
            if (state.getBlock() == tick.block && this instanceof net.minecraft.server.level.ServerLevel serverLevel) {
                state.tick(serverLevel, tick.pos, random);
            }
        }
    }

    /** Plays the sound to the players within 16 blocks (scaled by volume), except the given entity. */
    public void playSound(@Nullable Entity except, double x, double y, double z, net.minecraft.sounds.SoundEvent sound,
                          net.minecraft.sounds.SoundSource source, float volume, float pitch) {
        double range = 16.0 * Math.max(1.0f, volume);
        for (Entity entity : entities) {
            if (entity != except && entity instanceof net.minecraft.server.level.ServerPlayer player
                    && player.distanceToSqr(x, y, z) <= range * range) {
                player.playNotifySound(sound, source, volume, pitch);
            }
        }
    }

    public void playSound(@Nullable Entity except, BlockPos pos, net.minecraft.sounds.SoundEvent sound,
                          net.minecraft.sounds.SoundSource source, float volume, float pitch) {
        playSound(except, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }

    public boolean addFreshEntity(Entity entity) {
        if (!entities.contains(entity)) entities.add(entity);
        return true;
    }

    /** Takes the entity out of this level (it was removed or moved to another level). */
    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    public List<Entity> getAllEntities() {
        return List.copyOf(entities);
    }

    public @Nullable Entity getEntity(int id) {
        for (Entity entity : entities) {
            if (entity.getId() == id) return entity;
        }
        return null;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, e -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> predicate) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities) {
            if (type.isInstance(entity) && !entity.isRemoved() && entity.getBoundingBox().intersects(box)) {
                T cast = type.cast(entity);
                if (predicate.test(cast)) found.add(cast);
            }
        }
        return found;
    }

    public List<Entity> getEntities(@Nullable Entity except, AABB box) {
        List<Entity> found = new ArrayList<>(getEntitiesOfClass(Entity.class, box));
        found.remove(except);
        return found;
    }

    /** Walks the ray in small steps; the first block whose collision box holds the point is hit. */
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        Vec3 delta = to.subtract(from);
        double length = delta.length();
        int steps = Math.max(1, (int) Math.ceil(length / 0.05));
        for (int i = 0; i <= steps; i++) {
            Vec3 point = from.add(delta.scale((double) i / steps));
            BlockPos pos = BlockPos.containing(point);
            BlockState state = getBlockState(pos);
            // Any liquid stops the ray here unless fluid is NONE, so SOURCE_ONLY and WATER act as
            // ANY, while Minecraft tells these modes apart.
            boolean hit = context.fluid() != ClipContext.Fluid.NONE && state.liquid();
            if (!hit) {
                // The collision shape is used whatever context.block() says, while Minecraft uses
                // the outline or visual shape for those modes.
                for (AABB box : state.getCollisionShape(this, pos).toAabbs()) {
                    if (box.move(pos.getX(), pos.getY(), pos.getZ()).contains(point)) {
                        hit = true;
                        break;
                    }
                }
            }
            if (hit) {
                // The hit point is the first sample inside the box, up to 0.05 blocks past the
                // surface, and the face follows the ray's main axis, not the face crossed as in
                // Minecraft.
                return new BlockHitResult(point, nearestFace(delta), pos, false);
            }
        }
        return BlockHitResult.miss(to, nearestFace(delta), BlockPos.containing(to));
    }

    private static Direction nearestFace(Vec3 delta) {
        double ax = Math.abs(delta.x);
        double ay = Math.abs(delta.y);
        double az = Math.abs(delta.z);
        if (ay >= ax && ay >= az) return delta.y > 0 ? Direction.DOWN : Direction.UP;
        if (ax >= az) return delta.x > 0 ? Direction.WEST : Direction.EAST;
        return delta.z > 0 ? Direction.NORTH : Direction.SOUTH;
    }

    private static final class ScheduledTick {
        final BlockPos pos;
        final Block block;
        int delay;

        ScheduledTick(BlockPos pos, Block block, int delay) {
            this.pos = pos;
            this.block = block;
            this.delay = delay;
        }
    }
}
