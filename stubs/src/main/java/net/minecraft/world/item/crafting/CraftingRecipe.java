// Stand-in for Minecraft's CraftingRecipe (called members only).
package net.minecraft.world.item.crafting;

public interface CraftingRecipe extends Recipe<CraftingInput> {
    @Override
    default RecipeType<CraftingRecipe> getType() {
        return RecipeType.CRAFTING;
    }

    record CraftingBookInfo(CraftingBookCategory category, String group) {
    }
}
