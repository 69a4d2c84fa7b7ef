// Stand-in for Minecraft's RecipeType (called members only).
package net.minecraft.world.item.crafting;

public interface RecipeType<T extends Recipe<?>> {
    RecipeType<CraftingRecipe> CRAFTING = simple("crafting");
    /**
     * Typed as any recipe here, while Minecraft's SMELTING holds SmeltingRecipe.
     */
    RecipeType<Recipe<?>> SMELTING = simple("smelting");

    static <T extends Recipe<?>> RecipeType<T> simple(String name) {
        return new RecipeType<>() {
            @Override
            public String toString() {
                return "minecraft:" + name;
            }
        };
    }
}
