// Stand-in for Minecraft's Items (called members only): the items the mod and the console name.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class Items {
    public static final Item AIR = register("air", 64);
    public static final Item STONE = register("stone", 64);
    public static final Item DIRT = register("dirt", 64);
    public static final Item GRASS_BLOCK = register("grass_block", 64);
    public static final Item COBBLESTONE = register("cobblestone", 64);
    public static final Item OAK_PLANKS = register("oak_planks", 64);
    public static final Item OAK_LOG = register("oak_log", 64);
    public static final Item GLASS = register("glass", 64);
    public static final Item SAND = register("sand", 64);
    public static final Item RED_SAND = register("red_sand", 64);
    public static final Item GRAVEL = register("gravel", 64);
    public static final Item BOOK = register("book", 64);
    public static final Item PAPER = register("paper", 64);
    public static final Item ARROW = register("arrow", 64);
    public static final Item PLAYER_HEAD = register("player_head", 64);
    public static final Item DIAMOND = register("diamond", 64);
    public static final Item EMERALD = register("emerald", 64);
    public static final Item GOLD_INGOT = register("gold_ingot", 64);
    public static final Item IRON_INGOT = register("iron_ingot", 64);
    public static final Item BLACK_STAINED_GLASS_PANE = register("black_stained_glass_pane", 64);
    public static final Item LIME_STAINED_GLASS_PANE = register("lime_stained_glass_pane", 64);
    public static final Item RED_STAINED_GLASS_PANE = register("red_stained_glass_pane", 64);
    public static final Item GRAY_STAINED_GLASS_PANE = register("gray_stained_glass_pane", 64);
    public static final Item WHITE_STAINED_GLASS_PANE = register("white_stained_glass_pane", 64);
    public static final Item BARRIER = register("barrier", 64);
    public static final Item CLOCK = register("clock", 64);
    public static final Item MAP = register("map", 64);
    public static final Item FEATHER = register("feather", 64);
    public static final Item STRING = register("string", 64);
    public static final Item STICK = register("stick", 64);
    public static final Item BREAD = register("bread", 64);
    public static final Item APPLE = register("apple", 64);
    public static final Item PISTON = register("piston", 64);
    public static final Item ANVIL = register("anvil", 64);
    public static final Item CRAFTING_TABLE = register("crafting_table", 64);
    public static final Item CHEST = register("chest", 64);
    public static final Item OBSIDIAN = register("obsidian", 64);
    public static final Item MAGMA_BLOCK = register("magma_block", 64);
    public static final Item CACTUS = register("cactus", 64);
    public static final Item TORCH = register("torch", 64);
    public static final Item WHITE_WOOL = register("white_wool", 64);
    public static final Item BOOKSHELF = register("bookshelf", 64);
    public static final Item WRITTEN_BOOK = register("written_book", 16);
    /**
     * Book and quill stacks to 16 here, but in Minecraft it does not stack at all.
     */
    public static final Item WRITABLE_BOOK = register("writable_book", 16);
    /**
     * Compass here, and lead on the next line, stack to 16, but both stack to 64 in Minecraft.
     */
    public static final Item COMPASS = register("compass", 16);
    public static final Item LEAD = register("lead", 16);
    public static final Item ENDER_PEARL = register("ender_pearl", 16);
    public static final Item OAK_SIGN = register("oak_sign", 16);
    public static final Item SPRUCE_SIGN = register("spruce_sign", 16);
    public static final Item BIRCH_SIGN = register("birch_sign", 16);
    public static final Item EGG = register("egg", 16);
    public static final Item SNOWBALL = register("snowball", 16);
    public static final Item OAK_BOAT = register("oak_boat", 1);
    public static final Item WOODEN_SWORD = register("wooden_sword", 1);
    public static final Item DIAMOND_SWORD = register("diamond_sword", 1);
    public static final Item IRON_PICKAXE = register("iron_pickaxe", 1);

    private Items() {
    }

    private static Item register(String name, int maxStackSize) {
        return Registry.register(BuiltInRegistries.ITEM, Identifier.withDefaultNamespace(name), new Item(maxStackSize));
    }
}
