// Stand-in for Minecraft's Blocks (called members only): the blocks the mod and the console name.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class Blocks {
    /**
     * Air is a plain block here, while Minecraft gives air its own block class.
     */
    public static final Block AIR = register("air", new Block(props().air()));
    public static final Block CAVE_AIR = register("cave_air", new Block(props().air()));
    public static final Block VOID_AIR = register("void_air", new Block(props().air()));
    public static final Block WATER = register("water", new LiquidBlock(props()));
    public static final Block LAVA = register("lava", new LiquidBlock(props()));
    public static final Block STONE = register("stone", new Block(props()));
    public static final Block DIRT = register("dirt", new Block(props()));
    public static final Block GRASS_BLOCK = register("grass_block", new Block(props()));
    public static final Block COBBLESTONE = register("cobblestone", new Block(props()));
    public static final Block OAK_PLANKS = register("oak_planks", new Block(props()));
    public static final Block OAK_LOG = register("oak_log", new Block(props()));
    public static final Block GLASS = register("glass", new Block(props()));
    public static final Block BEDROCK = register("bedrock", new Block(props()));
    public static final Block OBSIDIAN = register("obsidian", new Block(props()));
    /**
     * Nothing hurts entities standing on it here, while Minecraft's magma block damages them.
     */
    public static final Block MAGMA_BLOCK = register("magma_block", new Block(props()));
    public static final Block SCULK_SHRIEKER = register("sculk_shrieker", new Block(props()));
    public static final Block NETHERRACK = register("netherrack", new Block(props()));
    public static final Block END_STONE = register("end_stone", new Block(props()));
    public static final Block DEEPSLATE = register("deepslate", new Block(props()));
    public static final Block SANDSTONE = register("sandstone", new Block(props()));
    public static final Block OAK_LEAVES = register("oak_leaves", new Block(props()));
    public static final Block CRAFTING_TABLE = register("crafting_table", new Block(props()));
    /**
     * This chest is a plain block with no block entity or inventory, unlike Minecraft's chest.
     */
    public static final Block CHEST = register("chest", new Block(props()));
    public static final Block WHITE_WOOL = register("white_wool", new Block(props()));
    public static final Block IRON_BLOCK = register("iron_block", new Block(props()));
    public static final Block GOLD_BLOCK = register("gold_block", new Block(props()));
    public static final Block DIAMOND_BLOCK = register("diamond_block", new Block(props()));
    public static final Block BOOKSHELF = register("bookshelf", new Block(props()));
    /**
     * Only the collision is taken away here, while Minecraft's fire also spreads, burns out and
     * damages entities.
     */
    public static final Block FIRE = register("fire", new Block(props().noCollision()));
    public static final Block SOUL_FIRE = register("soul_fire", new Block(props().noCollision()));
    /**
     * This wither rose has no effect on entities, while Minecraft's wither rose withers those that
     * touch it.
     */
    public static final Block WITHER_ROSE = register("wither_rose", new Block(props().noCollision()));
    /**
     * This bush does not slow or damage anything, unlike Minecraft's.
     */
    public static final Block SWEET_BERRY_BUSH = register("sweet_berry_bush", new Block(props().noCollision()));
    /**
     * This cobweb does not slow entities, while Minecraft's cobweb slows those inside it.
     */
    public static final Block COBWEB = register("cobweb", new Block(props().noCollision()));
    public static final Block REDSTONE_WIRE = register("redstone_wire", new Block(props().noCollision()));
    public static final Block POPPY = register("poppy", new Block(props().noCollision()));
    public static final Block DANDELION = register("dandelion", new Block(props().noCollision()));
    public static final Block SHORT_GRASS = register("short_grass", new Block(props().noCollision()));
    public static final Block TALL_GRASS = register("tall_grass", new Block(props().noCollision()));
    public static final Block TORCH = register("torch", new Block(props().noCollision()));
    /**
     * No collision for any entity here, while Minecraft's powder snow can hold some entities up
     * and freezes those inside it.
     */
    public static final Block POWDER_SNOW = register("powder_snow", new Block(props().noCollision()));
    public static final Block SNOW = register("snow", new Block(props().noCollision()));
    public static final Block OAK_PRESSURE_PLATE = register("oak_pressure_plate", new Block(props().noCollision()));
    public static final Block SPRUCE_PRESSURE_PLATE =
            register("spruce_pressure_plate", new Block(props().noCollision()));
    public static final Block BIRCH_PRESSURE_PLATE = register("birch_pressure_plate", new Block(props().noCollision()));
    public static final Block JUNGLE_PRESSURE_PLATE =
            register("jungle_pressure_plate", new Block(props().noCollision()));
    public static final Block ACACIA_PRESSURE_PLATE =
            register("acacia_pressure_plate", new Block(props().noCollision()));
    public static final Block DARK_OAK_PRESSURE_PLATE =
            register("dark_oak_pressure_plate", new Block(props().noCollision()));
    public static final Block STONE_PRESSURE_PLATE = register("stone_pressure_plate", new Block(props().noCollision()));
    public static final Block POLISHED_BLACKSTONE_PRESSURE_PLATE =
            register("polished_blackstone_pressure_plate", new Block(props().noCollision()));
    public static final Block LIGHT_WEIGHTED_PRESSURE_PLATE =
            register("light_weighted_pressure_plate", new Block(props().noCollision()));
    public static final Block HEAVY_WEIGHTED_PRESSURE_PLATE =
            register("heavy_weighted_pressure_plate", new Block(props().noCollision()));
    /**
     * The box is 14/16 wide (0.0625 to 0.9375) and 15/16 tall, but nothing here hurts entities,
     * while Minecraft's cactus does.
     */
    public static final Block CACTUS =
            register("cactus", new Block(props().shape(0.0625, 0, 0.0625, 0.9375, 0.9375, 0.9375)));
    /**
     * Only the lower top (14/16) is modelled here, with no slowing of entities, unlike Minecraft.
     */
    public static final Block SOUL_SAND = register("soul_sand", new Block(props().shape(0, 0, 0, 1, 0.875, 1)));
    /**
     * This campfire is a fixed 7/16-high box that never burns entities, while Minecraft's campfire
     * can burn them.
     */
    public static final Block CAMPFIRE = register("campfire", new Block(props().shape(0, 0, 0, 1, 0.4375, 1)));
    public static final Block SOUL_CAMPFIRE =
            register("soul_campfire", new Block(props().shape(0, 0, 0, 1, 0.4375, 1)));
    /**
     * The shape is fixed here, while in Minecraft it varies with the dripstone's thickness.
     */
    public static final Block POINTED_DRIPSTONE =
            register("pointed_dripstone", new Block(props().shape(0.3125, 0, 0.3125, 0.6875, 1, 0.6875)));
    public static final Block LIGHTNING_ROD =
            register("lightning_rod", new Block(props().shape(0.375, 0, 0.375, 0.625, 1, 0.625)));
    /**
     * The leaf box is fixed here, while Minecraft's leaf changes its collision as it tilts.
     */
    public static final Block BIG_DRIPLEAF =
            register("big_dripleaf", new Block(props().shape(0, 0.6875, 0, 1, 0.9375, 1)));
    public static final Block SCULK_SENSOR = register("sculk_sensor", new Block(props().shape(0, 0, 0, 1, 0.5, 1)));
    public static final Block SAND = register("sand", new FallingBlock(props()));
    public static final Block RED_SAND = register("red_sand", new FallingBlock(props()));
    public static final Block GRAVEL = register("gravel", new FallingBlock(props()));
    public static final Block SUSPICIOUS_SAND = register("suspicious_sand", new FallingBlock(props()));
    public static final Block SUSPICIOUS_GRAVEL = register("suspicious_gravel", new FallingBlock(props()));
    public static final Block WHITE_CONCRETE_POWDER = register("white_concrete_powder", new FallingBlock(props()));
    public static final Block ORANGE_CONCRETE_POWDER = register("orange_concrete_powder", new FallingBlock(props()));
    public static final Block MAGENTA_CONCRETE_POWDER = register("magenta_concrete_powder", new FallingBlock(props()));
    public static final Block LIGHT_BLUE_CONCRETE_POWDER =
            register("light_blue_concrete_powder", new FallingBlock(props()));
    public static final Block YELLOW_CONCRETE_POWDER = register("yellow_concrete_powder", new FallingBlock(props()));
    public static final Block LIME_CONCRETE_POWDER = register("lime_concrete_powder", new FallingBlock(props()));
    public static final Block PINK_CONCRETE_POWDER = register("pink_concrete_powder", new FallingBlock(props()));
    public static final Block GRAY_CONCRETE_POWDER = register("gray_concrete_powder", new FallingBlock(props()));
    public static final Block LIGHT_GRAY_CONCRETE_POWDER =
            register("light_gray_concrete_powder", new FallingBlock(props()));
    public static final Block CYAN_CONCRETE_POWDER = register("cyan_concrete_powder", new FallingBlock(props()));
    public static final Block PURPLE_CONCRETE_POWDER = register("purple_concrete_powder", new FallingBlock(props()));
    public static final Block BLUE_CONCRETE_POWDER = register("blue_concrete_powder", new FallingBlock(props()));
    public static final Block BROWN_CONCRETE_POWDER = register("brown_concrete_powder", new FallingBlock(props()));
    public static final Block GREEN_CONCRETE_POWDER = register("green_concrete_powder", new FallingBlock(props()));
    public static final Block RED_CONCRETE_POWDER = register("red_concrete_powder", new FallingBlock(props()));
    public static final Block BLACK_CONCRETE_POWDER = register("black_concrete_powder", new FallingBlock(props()));
    public static final Block ANVIL = register("anvil", new FallingBlock(props()));
    public static final Block CHIPPED_ANVIL = register("chipped_anvil", new FallingBlock(props()));
    public static final Block DAMAGED_ANVIL = register("damaged_anvil", new FallingBlock(props()));
    public static final Block DRAGON_EGG = register("dragon_egg", new FallingBlock(props()));
    public static final Block OAK_SIGN = register("oak_sign", new StandingSignBlock(props().noCollision()));
    public static final Block OAK_WALL_SIGN = register("oak_wall_sign", new WallSignBlock(props().noCollision()));
    public static final Block SPRUCE_SIGN = register("spruce_sign", new StandingSignBlock(props().noCollision()));
    public static final Block SPRUCE_WALL_SIGN = register("spruce_wall_sign", new WallSignBlock(props().noCollision()));
    public static final Block BIRCH_SIGN = register("birch_sign", new StandingSignBlock(props().noCollision()));
    public static final Block BIRCH_WALL_SIGN = register("birch_wall_sign", new WallSignBlock(props().noCollision()));
    public static final Block PISTON = register("piston", new PistonBaseBlock(props()));

    private Blocks() {
    }

    private static BlockBehaviour.Properties props() {
        return BlockBehaviour.Properties.of();
    }

    private static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, Identifier.withDefaultNamespace(name), block);
    }
}
