package com.zenviria.util.core;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import lombok.Getter;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SignBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.NonNull;

/**
 * Utility class for evaluating the safety level of player locations.
 * Provides various safety checks including block hazards, environmental factors,
 * proximity dangers, fall damage risks, and collision detection.
 * Uses Caffeine caching with block change detection.
 */
public class SafetyUtils {

    public static final int DEFAULT_MIN_LIGHT_LEVEL = 3;
    public static final double DEFAULT_MIN_HEIGHT_RATIO = 0.1;
    public static final double DEFAULT_MAX_HEIGHT_RATIO = 0.9;

    // Safety cache keyed by dimension and block coordinates
    private static final Cache<String, SafetyCacheEntry> SAFETY_CACHE = Caffeine.newBuilder()
            .expireAfterWrite(5, TimeUnit.SECONDS) // Fallback expiry
            .maximumSize(20000)
            .build();
    private static final Logger LOGGER = Logger.getLogger(SafetyUtils.class.getName());

    /**
     * Lower priority means worse; getWorstLevel relies on this ordering, so new levels must keep
     * priorities consistent with severity.
     */
    public enum SafetyLevel {
        SAFE(4),
        MODERATE(3),
        UNSAFE(2),
        DANGEROUS(1);
        
        @Getter
        private final int priority;
        
        SafetyLevel(int priority) {
            this.priority = priority;
        }
    }

    // Static block sets - initialized once
    private static final Set<Block> DEADLY_BLOCKS = Set.of(
        Blocks.LAVA, Blocks.FIRE, Blocks.SOUL_FIRE, Blocks.MAGMA_BLOCK,
        Blocks.WITHER_ROSE, Blocks.POWDER_SNOW
    );
    private static final Set<Block> HARMFUL_BLOCKS = Set.of(
        Blocks.CACTUS, Blocks.SWEET_BERRY_BUSH, Blocks.CAMPFIRE,
        Blocks.SOUL_CAMPFIRE, Blocks.POINTED_DRIPSTONE, Blocks.COBWEB,
        Blocks.LIGHTNING_ROD, Blocks.BIG_DRIPLEAF, Blocks.SCULK_SENSOR,
        Blocks.SCULK_SHRIEKER
    );
    private static final Set<Block> UNSTABLE_BLOCKS = Set.of(
        Blocks.SAND, Blocks.RED_SAND, Blocks.GRAVEL, Blocks.SOUL_SAND,
        Blocks.WHITE_CONCRETE_POWDER, Blocks.ORANGE_CONCRETE_POWDER, Blocks.MAGENTA_CONCRETE_POWDER,
        Blocks.LIGHT_BLUE_CONCRETE_POWDER, Blocks.YELLOW_CONCRETE_POWDER, Blocks.LIME_CONCRETE_POWDER,
        Blocks.PINK_CONCRETE_POWDER, Blocks.GRAY_CONCRETE_POWDER, Blocks.LIGHT_GRAY_CONCRETE_POWDER,
        Blocks.CYAN_CONCRETE_POWDER, Blocks.PURPLE_CONCRETE_POWDER, Blocks.BLUE_CONCRETE_POWDER,
        Blocks.BROWN_CONCRETE_POWDER, Blocks.GREEN_CONCRETE_POWDER, Blocks.RED_CONCRETE_POWDER,
        Blocks.BLACK_CONCRETE_POWDER
    );
    
    // Special passable blocks that should not be considered collision
    private static final Set<Block> PASSABLE_SPECIAL = Set.of(
        Blocks.SNOW,
        Blocks.REDSTONE_WIRE,
        Blocks.OAK_PRESSURE_PLATE,
        Blocks.SPRUCE_PRESSURE_PLATE, Blocks.BIRCH_PRESSURE_PLATE, Blocks.JUNGLE_PRESSURE_PLATE,
        Blocks.ACACIA_PRESSURE_PLATE, Blocks.DARK_OAK_PRESSURE_PLATE, Blocks.STONE_PRESSURE_PLATE,
        Blocks.POLISHED_BLACKSTONE_PRESSURE_PLATE, Blocks.LIGHT_WEIGHTED_PRESSURE_PLATE, Blocks.HEAVY_WEIGHTED_PRESSURE_PLATE
    );

    /**
     * Internal cache entry containing safety information and validation data.
     * This separates cache data from public API results.
     */
    private record SafetyCacheEntry(SafetyLevel safetyLevel, Block feetBlock, Block headBlock, Block groundBlock) {

        /**
         * Validates if this cache entry is still valid by checking if the surrounding blocks have changed.
         * This includes checking neighboring blocks that could create new hazards.
         * 
         * @param level the world
         * @param x the X coordinate
         * @param y the Y coordinate
         * @param z the Z coordinate
         * @return true if the cache entry is still valid, false otherwise
         */
        boolean isValid(@NonNull ServerLevel level, int x, int y, int z) {
            // Any exception while reading the world makes the entry invalid, which forces a fresh
            // evaluation instead of trusting old data.
            try {
                BlockPos pos = new BlockPos(x, y, z);
                BlockState currentFeet = level.getBlockState(pos);
                BlockState currentHead = level.getBlockState(pos.above());
                BlockState currentGround = level.getBlockState(pos.below());
                
                // Check if any of the key blocks have changed
                if (currentFeet.getBlock() != feetBlock || 
                    currentHead.getBlock() != headBlock ||
                    currentGround.getBlock() != groundBlock) {
                    // Comparison is by Block identity, not BlockState, so a state-only change (for
                    // example a block's rotation or power) keeps the entry valid.
                    return false;
                }

                // Only SAFE and MODERATE results are rechecked against neighboring blocks;
                // UNSAFE and DANGEROUS results stay valid without neighbor checks
                if (safetyLevel == SafetyLevel.SAFE || safetyLevel == SafetyLevel.MODERATE) {
                    // Check direct adjacent blocks (horizontal)
                    Block[] horizontalNeighbors = {
                        level.getBlockState(pos.west()).getBlock(),
                        level.getBlockState(pos.east()).getBlock(),
                        level.getBlockState(pos.north()).getBlock(),
                        level.getBlockState(pos.south()).getBlock()
                    };

                    // If any neighbor is a deadly block, invalidate cache
                    for (Block neighbor : horizontalNeighbors) {
                        // A deadly block appearing beside the position downgrades a SAFE or
                        // MODERATE result, so the entry is dropped; lower results cannot get worse
                        // from this and are kept.
                        if (DEADLY_BLOCKS.contains(neighbor)) {
                            return false;
                        }
                    }
                }
                
                // Only the three column blocks and, for SAFE or MODERATE, the four horizontal
                // neighbours are compared; changes elsewhere, such as two blocks below, wait for
                // the expiry.
                return true;
            } catch (Exception e) {
                // If we can't check the blocks, assume cache is invalid
                return false;
            }
        }
    }

    /**
     * Evaluates the safety level of a location at specific coordinates (feet position).
     * This method considers the player's feet position only and checks:
     * - Block types at feet and head positions
     * - Light levels at feet position
     * - Ground support (must have solid ground, not air)
     * - Surrounding block hazards
     * - Fall damage potential
     * 
     * Uses cache validation to detect when blocks have changed. Only considers player feet position.
     * 
     * @param level the world
     * @param x the X coordinate (feet position)
     * @param y the Y coordinate (feet position)
     * @param z the Z coordinate (feet position)
     * @param minLightLevel the minimum light level required for safety
     * @return the safety level of the location
     */
    public static @NonNull SafetyLevel evaluateLocationSafety(@NonNull ServerLevel level, int x, int y, int z, int minLightLevel) {
        // The key joins dimension, block coordinates and minLightLevel, so the same x/y/z in two
        // dimensions, or under two light thresholds, never share an entry.
        String cacheKey = level.dimension().identifier() + ":" + x + ":" + y + ":" + z + ":" + minLightLevel;
        
        // Check cache first - validate to see if blocks have changed
        SafetyCacheEntry cached = SAFETY_CACHE.getIfPresent(cacheKey);
        // A hit is used only if the feet, head and ground blocks still match; the five-second
        // write expiry bounds staleness for changes the validity check does not look at, such as
        // light or blocks further below.
        if (cached != null && cached.isValid(level, x, y, z)) {
            return cached.safetyLevel; // Cache is still valid, return cached result
        }
        
        // Cache is invalid or doesn't exist, evaluate the location
        SafetyLevel result = evaluateLocationSafetyInternal(level, x, y, z, minLightLevel);

        // Try to cache the result if possible
        try {
            // Block states are read again after evaluation, so the entry records what the world
            // held at caching time rather than what the evaluation saw.
            BlockPos pos = new BlockPos(x, y, z);
            BlockState feetState = level.getBlockState(pos);
            BlockState headState = level.getBlockState(pos.above());
            BlockState groundState = level.getBlockState(pos.below());
            // Failures while caching are swallowed because the computed result is still valid to
            // return.
            SAFETY_CACHE.put(cacheKey, new SafetyCacheEntry(
                result,
                feetState.getBlock(), headState.getBlock(), groundState.getBlock()
            ));
        } catch (Exception ignored) {
            // If we can't cache, that's okay - just return the result
        }

        return result;
    }

    /**
     * Evaluates safety for decimal coordinates (supports fractional positions).
     * 
     * @param level the world
     * @param x the X coordinate (can be fractional)
     * @param y the Y coordinate (can be fractional)
     * @param z the Z coordinate (can be fractional)
     * @param minLightLevel the minimum light level required for safety
     * @return the safety level
     */
    public static @NonNull SafetyLevel evaluateDecimalLocationSafety(@NonNull ServerLevel level, double x, double y, double z, int minLightLevel) {
        // Flooring, not casting, maps negative fractions to the correct block, e.g. x = -0.3 gives
        // block -1 instead of 0.
        int feetX = (int) Math.floor(x);
        int feetY = (int) Math.floor(y);
        int feetZ = (int) Math.floor(z);
        
        // Get the base safety level from the primary block
        SafetyLevel baseLevel = evaluateLocationSafety(level, feetX, feetY, feetZ, minLightLevel);
        
        // If the primary location is already dangerous, don't bother checking more
        if (baseLevel == SafetyLevel.DANGEROUS) {
            // DANGEROUS is already the worst level, so scanning the bounding box cannot change the
            // answer.
            return baseLevel;
        }
        
        // Check for environmental hazards in the player's bounding box
        int minBlockX = (int) Math.floor(x - 0.5);
        // A half-block reach each side covers every block column the player may overlap; at x =
        // 10.7 this spans blocks 10 and 11.
        int maxBlockX = (int) Math.floor(x + 0.5);
        // With y = 64.0 the top block is floor(65.8) = 65, so the loop covers feet and head blocks
        // 64 and 65.
        int maxBlockY = (int) Math.floor(y + 1.8); // Player height
        int minBlockZ = (int) Math.floor(z - 0.5);
        int maxBlockZ = (int) Math.floor(z + 0.5);
        
        SafetyLevel worstLevel = baseLevel;
        
        // Check all blocks the player's AABB overlaps
        for (int checkX = minBlockX; checkX <= maxBlockX; checkX++) {
            for (int checkY = feetY; checkY <= maxBlockY; checkY++) {
                for (int checkZ = minBlockZ; checkZ <= maxBlockZ; checkZ++) {
                    if (checkX == feetX && checkY == feetY && checkZ == feetZ) {
                        // The feet block was already assessed by evaluateLocationSafety, so it is
                        // skipped here.
                        continue; // Already checked this block
                    }
                    
                    Block blockType = level.getBlockState(new BlockPos(checkX, checkY, checkZ)).getBlock();
                    
                    // Check for deadly hazards in the bounding box
                    if (DEADLY_BLOCKS.contains(blockType)) {
                        // Any deadly block anywhere in the box ends the scan at once, as nothing
                        // can be worse.
                        return SafetyLevel.DANGEROUS;
                    }
                    
                    // Check for harmful blocks that might damage the player
                    if (HARMFUL_BLOCKS.contains(blockType)) {
                        // Harmful blocks only lower the running result; the scan continues in case
                        // a deadly block follows.
                        worstLevel = getWorstLevel(worstLevel, SafetyLevel.UNSAFE);
                    }
                }
            }
        }
        
        return worstLevel;
    }
    
    /**
     * Internal method that performs the actual safety evaluation.
     * Checks block types at feet/head positions, ground support, light levels, and surrounding hazards.
     */
    private static SafetyLevel evaluateLocationSafetyInternal(@NonNull ServerLevel level, int x, int y, int z, int minLightLevel) {
        try {
            // Early dimension-specific world height check
            if (isOutsideWorldBounds(level, y)) {
                return SafetyLevel.DANGEROUS;
            }
            
            BlockPos pos = new BlockPos(x, y, z);
            BlockState feetState = level.getBlockState(pos);
            BlockState headState = level.getBlockState(pos.above());
            BlockState groundState = level.getBlockState(pos.below());
            Block feetBlock = feetState.getBlock();
            Block headBlock = headState.getBlock();
            Block groundBlock = groundState.getBlock();

            // Check immediate dangers
            if (isDangerous(feetBlock, headBlock, groundBlock)) {
                return SafetyLevel.DANGEROUS;
            }

            // Check if player can actually fit at this position (no collision)
            if (cannotPlayerFit(level, pos, pos.above())) {
                return SafetyLevel.DANGEROUS;
            }

            // Ground support check - must have solid ground beneath
            if (groundState.isAir()) {
                return SafetyLevel.DANGEROUS;
            }

            // Ground support check: prevent standing on signs
            if (isSignBlock(groundBlock)) {
                return SafetyLevel.DANGEROUS;
            }

            // No collision in player bounding box using vanilla physics
            if (!noBlockCollision(level, x, y, z)) {
                return SafetyLevel.DANGEROUS;
            }

            // Evaluate comprehensive safety
            return evaluateOverallSafety(level, x, y, z, feetBlock, headBlock, groundBlock, minLightLevel);

        } catch (Exception e) {
            // If we can't check safely, treat the location as dangerous
            return SafetyLevel.DANGEROUS;
        }
    }

    /**
     * Performs overall safety assessment considering all factors:
     * block types, light levels, fall damage, proximity hazards.
     */
    
    private static SafetyLevel evaluateOverallSafety(@NonNull ServerLevel level, int x, int y, int z, 
                                                   Block feetBlock, Block headBlock, Block groundBlock, int minLightLevel) {
        SafetyLevel currentLevel = SafetyLevel.SAFE;
        
        // Check each safety aspect and track the worst level
        currentLevel = getWorstLevel(currentLevel, assessMaterialRisks(feetBlock, headBlock, groundBlock));
        // Each assessment can only lower the result, so the order of these three calls does not
        // affect the outcome.
        currentLevel = getWorstLevel(currentLevel, assessEnvironmentalRisks(level, x, y, z, minLightLevel));
        currentLevel = getWorstLevel(currentLevel, assessProximityRisks(level, x, y, z));
        
        return currentLevel;
    }
    
    /**
     * Assesses risks from harmful block types (only checks block types, environment handled elsewhere).
     */
    @SuppressWarnings("RedundantIfStatement")
    private static SafetyLevel assessMaterialRisks(Block feetBlock, Block headBlock, Block groundBlock) {
        // Check for deadly blocks at any position
        if (DEADLY_BLOCKS.contains(feetBlock) || DEADLY_BLOCKS.contains(headBlock) || DEADLY_BLOCKS.contains(groundBlock)) {
            return SafetyLevel.DANGEROUS;
        }
        
        // Check for harmful blocks
        if (HARMFUL_BLOCKS.contains(feetBlock) || HARMFUL_BLOCKS.contains(headBlock) || HARMFUL_BLOCKS.contains(groundBlock)) {
            return SafetyLevel.UNSAFE;
        }
        
        // Check for unstable ground
        if (UNSTABLE_BLOCKS.contains(groundBlock)) {
            // Gravity-affected ground is only a moderate concern, checked after deadly and harmful
            // blocks so those take priority.
            return SafetyLevel.MODERATE;
        }
        
        return SafetyLevel.SAFE;
    }
    
    /**
     * Assesses environmental risks like light level and world height.
     */
    private static SafetyLevel assessEnvironmentalRisks(@NonNull ServerLevel level, int x, int y, int z, int minLightLevel) {
        // Light level check
        int lightLevel = level.getMaxLocalRawBrightness(new BlockPos(x, y, z));
        if (lightLevel < minLightLevel) {
            return SafetyLevel.UNSAFE;
        }
        
        // World height check - using proper dimension bounds
        double heightRatio = getHeightRatio(level, y);
        // Relative height below 10% or above 90% of the dimension range is marked MODERATE; in a
        // 384-tall world from -64, y = -30 gives 34 / 384 ≈ 0.089.
        if (heightRatio < DEFAULT_MIN_HEIGHT_RATIO || heightRatio > DEFAULT_MAX_HEIGHT_RATIO) {
            return SafetyLevel.MODERATE;
        }
        
        return SafetyLevel.SAFE;
    }
    
    /**
     * Assesses proximity risks from nearby hazardous blocks and structural integrity.
     */
    private static SafetyLevel assessProximityRisks(@NonNull ServerLevel level, int x, int y, int z) {
        BlockPos center = new BlockPos(x, y, z);
        
        // Check adjacent positions at the same level
        BlockPos[] adjacentPositions = {
            center.west(), center.east(), center.north(), center.south()
        };
        
        for (BlockPos adjPos : adjacentPositions) {
            Block block = level.getBlockState(adjPos).getBlock();
            if (DEADLY_BLOCKS.contains(block)) {
                // The first neighbour that is deadly or harmful decides the result; later
                // neighbours are not inspected.
                return SafetyLevel.DANGEROUS;
            }
            if (HARMFUL_BLOCKS.contains(block)) {
                return SafetyLevel.UNSAFE;
            }
        }
        
        // Check for unstable blocks above
        Block aboveBlock = level.getBlockState(center.above(2)).getBlock();
        // center.above(2) is the block just over the player's head, where a falling block would
        // start.
        if (UNSTABLE_BLOCKS.contains(aboveBlock)) {
            return SafetyLevel.MODERATE;
        }
        
        // Assess fall damage risk
        return assessFallDamageRisk(level, x, y, z);
    }
    
    /**
     * Assesses fall damage risk by analyzing the distance to ground and blocks below.
     */
    private static SafetyLevel assessFallDamageRisk(@NonNull ServerLevel level, int x, int y, int z) {
        BlockPos ground1 = new BlockPos(x, y - 1, z);
        BlockPos ground2 = new BlockPos(x, y - 2, z);
        BlockState blockBelow1State = level.getBlockState(ground1);
        BlockState blockBelow2State = level.getBlockState(ground2);

        // Too much fall damage risk if air beneath two levels
        if (blockBelow1State.isAir() && blockBelow2State.isAir()) {
            // Two air blocks under the feet are rejected outright before the downward scan.
            return SafetyLevel.DANGEROUS;
        }
        
        // Calculate fall distance to find ground
        int fallDistance = 0;
        int maxSafeFallDistance = 3; // Ideally don't spawn if fall is more than this
        int dangerousFallDistance = 10; // definitely don't spawn if fall is more than this
        
        // The scan starts at the ground block, goes at most 20 blocks down and never below the
        // world minimum; if nothing is found, fallDistance stays 0 and the result is SAFE.
        for (int checkY = y - 1; checkY >= Math.max(level.getMinY(), y - 20); checkY--) {
            BlockPos checkPos = new BlockPos(x, checkY, z);
            BlockState blockState = level.getBlockState(checkPos);
            Block blockType = blockState.getBlock();
            
            // Found solid ground
            if (!blockState.isAir() && blockState.isCollisionShapeFullBlock(level, checkPos)) {
                // Check if this solid ground is harmful
                if (DEADLY_BLOCKS.contains(blockType)) {
                    return SafetyLevel.DANGEROUS;
                }
                if (HARMFUL_BLOCKS.contains(blockType)) {
                    return SafetyLevel.UNSAFE;
                }
                // Fall distance counts from the ground block under the feet; solid ground found at
                // y - 5 gives 4, which is MODERATE.
                fallDistance = y - 1 - checkY;
                break;
            }
            
            // Found water (reduces fall damage)
            if (blockType == Blocks.WATER) {
                // Water subtracts five blocks from the fall, never going below zero; water at y -
                // 8 gives 7 - 5 = 2, which is SAFE.
                fallDistance = Math.max(0, (y - 1 - checkY) - 5);
                break;
            }
            
            // Found lava (very dangerous)
            if (blockType == Blocks.LAVA) {
                return SafetyLevel.DANGEROUS;
            }
        }
        
        // Evaluate fall distance
        if (fallDistance <= maxSafeFallDistance) {
            return SafetyLevel.SAFE;
        }
        if (fallDistance <= dangerousFallDistance) {
            return SafetyLevel.MODERATE;
        }
        return SafetyLevel.UNSAFE;
    }
    
    /**
     * Checks immediate dangers at feet, head, and ground level.
     */
    @SuppressWarnings("RedundantIfStatement")
    private static boolean isDangerous(Block feetBlock, Block headBlock, Block groundBlock) {
        return DEADLY_BLOCKS.contains(feetBlock) || DEADLY_BLOCKS.contains(headBlock) ||
               DEADLY_BLOCKS.contains(groundBlock);
    }
    
    /**
     * Checks if player can actually fit at the given positions.
     * A player needs two blocks worth of space (feet and head).
     */
    private static boolean canPlayerFit(@NonNull ServerLevel level, BlockPos feetPos, BlockPos headPos) {
        // Both the feet and head positions must be passable
        return isPassable(level, feetPos) && isPassable(level, headPos);
    }

    /**
     * Checks if player cannot fit at the given positions.
     */
    private static boolean cannotPlayerFit(@NonNull ServerLevel level, BlockPos feetPos, BlockPos headPos) {
        return !canPlayerFit(level, feetPos, headPos);
    }

    /**
     * Checks if a block position is passable (no collision).
     */
    private static boolean isPassable(@NonNull ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) return true;
        if (isSignBlock(state.getBlock())) return true;
        if (state.getBlock() == Blocks.WATER) return true;
        // Any block without a full-cube collision shape counts as passable, so slabs, stairs and
        // fences pass here; noBlockCollision handles them later.
        if (!state.isCollisionShapeFullBlock(level, pos)) return true;
        return PASSABLE_SPECIAL.contains(state.getBlock());
    }

    private static boolean isSignBlock(@NonNull Block block) {
        return block instanceof SignBlock;
    }

    /**
     * Returns the worst (lowest priority) of two safety levels.
     */
    private static SafetyLevel getWorstLevel(SafetyLevel level1, SafetyLevel level2) {
        // On equal priority the second argument is returned, which is the same level.
        return level1.priority < level2.priority ? level1 : level2;
    }

    /**
     * Checks if a block coordinate is within the level's usable height bounds.
     */
    private static boolean isWithinWorldBounds(@NonNull ServerLevel level, int y) {
        // One block is kept above the minimum for the ground block and two below the maximum for
        // the head block above the feet.
        return y >= level.getMinY() + 1 && y <= level.getMaxY() - 2;
    }

    /**
     * Checks if a block coordinate is outside the level's usable height bounds.
     */
    private static boolean isOutsideWorldBounds(@NonNull ServerLevel level, int y) {
        return !isWithinWorldBounds(level, y);
    }
    
    /**
     * Gets the height ratio for the given Y coordinate based on dimension bounds.
     */
    private static double getHeightRatio(@NonNull ServerLevel level, int y) {
        // The divisor is the height span; a dimension with equal min and max would divide by zero
        // and yield a non-finite ratio.
        int worldHeight = level.getMaxY() - level.getMinY();
        int relativeY = y - level.getMinY();
        return (double) relativeY / worldHeight;
    }

    /**
     * Quickly verifies if a specific block position is safe for player teleportation.
     * Performs simplified checks focused on immediate teleportation safety:
     * - Ground support beneath the feet position
     * - Player can physically fit (no collision with blocks)
     * - Immediate dangers at feet, head, and ground level, and immediate surrounding area
     * - Not outside of dimension-specific world bounds
     * 
     * This is less comprehensive than full SafetyUtils evaluation but faster.
     * 
     * @param level the world level
     * @param x the X coordinate to check
     * @param y the Y coordinate to check  
     * @param z the Z coordinate to check
     * @return true if the position is safe for immediate teleportation, false otherwise
     */
    public static boolean quickVerifySafety(@NonNull ServerLevel level, int x, int y, int z) {
        return quickVerifySafetyInternal(level, x, y, z);
    }
    
    /**
     * Quickly evaluates if a position is unsafe for teleportation.
     * Returns true if the position is unsafe (teleporting there would be dangerous),
     * and false if the position is safe for immediate teleportation.
     * 
     * @param level the world level
     * @param x the X coordinate to check
     * @param y the Y coordinate to check  
     * @param z the Z coordinate to check
     * @return true if the position is unsafe for teleportation, false if it's safe
     */
    public static boolean isLocationUnsafe(@NonNull ServerLevel level, int x, int y, int z) {
        return !quickVerifySafety(level, x, y, z);
    }
    
    /**
     * Internal implementation of quick safety verification.
     * Performs simplified safety checks for immediate teleportation.
     */
    @SuppressWarnings("RedundantIfStatement")
    private static boolean quickVerifySafetyInternal(@NonNull ServerLevel level, int x, int y, int z) {
        try {
            // Early dimension-specific world height check
            if (isOutsideWorldBounds(level, y)) {
                return false;
            }
            
            BlockPos pos = new BlockPos(x, y, z);
            BlockState feetState = level.getBlockState(pos);
            BlockState headState = level.getBlockState(pos.above());
            BlockState groundState = level.getBlockState(pos.below());
            Block feetBlock = feetState.getBlock();
            Block headBlock = headState.getBlock();
            Block groundBlock = groundState.getBlock();

            // Check immediate dangers (lava, fire, etc.)
            if (isDangerous(feetBlock, headBlock, groundBlock)) {
                return false;
            }

            // Check if player can actually fit at this position (no collision)
            if (cannotPlayerFit(level, pos, pos.above())) {
                return false;
            }

            // No collision in player bounding box, as partial blocks pass the check above
            if (!noBlockCollision(level, x, y, z)) {
                return false;
            }

            // Ground support check - must have solid ground beneath
            if (groundState.isAir()) {
                return false;
            }

            // Ground support check: prevent standing on signs (signs are not solid ground)
            if (isSignBlock(groundBlock)) {
                return false;
            }

            // Also check if there are ANY immediate dangers that could cause instant death
            if (DEADLY_BLOCKS.contains(level.getBlockState(pos.west()).getBlock()) ||
                DEADLY_BLOCKS.contains(level.getBlockState(pos.east()).getBlock()) ||
                DEADLY_BLOCKS.contains(level.getBlockState(pos.north()).getBlock()) ||
                DEADLY_BLOCKS.contains(level.getBlockState(pos.south()).getBlock())) {
                return false;
            }

            // Check if there's deadly drop within 2 blocks to give a bit of room of safety
            if (!groundState.isAir()) {
                return true;
            }
            
            BlockState blockBelow2State = level.getBlockState(new BlockPos(x, y - 2, z));
            if (!blockBelow2State.isAir()) {
                return true;
            }

            return false;
            
        } catch (Exception e) {
            // Any failure while reading the world reports the position as unsafe.
            return false;
        }
    }

    /**
     * Checks if the player's bounding box (0.6 wide, 1.8 tall) does intersect with any block collision shapes
     * at the given player position.
     *
     * @param level the world/level to check collision in
     * @param x     the block X coordinate (bounding box centred at x + 0.5)
     * @param y     the player feet Y coordinate
     * @param z     the block Z coordinate (bounding box centred at z + 0.5)
     * @return true if there are no collisions (safe to place player), false if any block intersects
     */
    public static boolean noBlockCollision(@NonNull ServerLevel level, int x, int y, int z) {

        final double PLAYER_HEIGHT = 1.8;
        final double HALF_WIDTH = 0.3;

        // The box is centred in the block column, so x and z are block coordinates, not player
        // coordinates.
        double centerX = x + 0.5;
        double centerZ = z + 0.5;

        double minX = centerX - HALF_WIDTH;
        double maxX = centerX + HALF_WIDTH;
        double minY = y;
        double maxY = y + PLAYER_HEIGHT;
        double minZ = centerZ - HALF_WIDTH;
        double maxZ = centerZ + HALF_WIDTH;

        // Use epsilon for edge-case coordinates like 18.9999999
        final double EPSILON = 1e-7;

        // Scan one extra block in each direction
        int blockMinX = (int) Math.floor(minX - EPSILON) - 1;
        // With x = 10 the box spans 10.2 to 10.8, and the scan covers blocks 9 through 11 because
        // of the extra block each way.
        int blockMaxX = (int) Math.floor(maxX + EPSILON) + 1;
        int blockMinY = (int) Math.floor(minY - EPSILON) - 1;
        int blockMaxY = (int) Math.floor(maxY + EPSILON) + 1;
        int blockMinZ = (int) Math.floor(minZ - EPSILON) - 1;
        int blockMaxZ = (int) Math.floor(maxZ + EPSILON) + 1;

        // Player bounding box used for the intersection test
        AABB playerAABB = new AABB(minX, minY, minZ, maxX, maxY, maxZ);

        // Check collision using direct VoxelShape collision detection
        for (int bx = blockMinX; bx <= blockMaxX; bx++) {
            for (int by = blockMinY; by <= blockMaxY; by++) {
                for (int bz = blockMinZ; bz <= blockMaxZ; bz++) {
                    try {
                        BlockPos checkPos = new BlockPos(bx, by, bz);
                        BlockState state = level.getBlockState(checkPos);

                        // Skip air blocks; partial shapes such as slabs and fences are tested below
                        if (state.isAir()) {
                            continue;
                        }

                        // Skip special passable blocks that shouldn't trigger safety warnings
                        if (PASSABLE_SPECIAL.contains(state.getBlock())) {
                            continue;
                        }

                        // Special handling for signs - they don't have usable collision boxes
                        if (isSignBlock(state.getBlock())) {
                            continue;
                        }

                        // The shape is block-local, so it is moved to the block before it meets
                        // the player box in world coordinates.
                        VoxelShape blockShape = state.getCollisionShape(level, checkPos).move(bx, by, bz);

                        if (blockShape.isEmpty()) {
                            continue;
                        }

                        // Use Minecraft's collision detection directly with the player AABB
                        boolean collides = Shapes.joinIsNotEmpty(blockShape, Shapes.create(playerAABB), BooleanOp.AND);

                        if (collides) {
                            return false; // COLLISION DETECTED
                        }

                    } catch (Exception e) {
                        LOGGER.warning("Collision check error at (" + bx + ", " + by + ", " + bz + "): " + e.getMessage());
                        // An error at any single block makes the whole position count as
                        // colliding.
                        return false; // Conservative fallback
                    }
                }
            }
        }
        return true;
    }
}
