// Stand-in for Minecraft's CraftingBookCategory (called members only).
package net.minecraft.world.item.crafting;

public enum CraftingBookCategory {
    BUILDING, REDSTONE, EQUIPMENT, MISC
}
