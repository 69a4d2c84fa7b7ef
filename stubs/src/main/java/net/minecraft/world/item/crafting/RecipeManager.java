// Stand-in for Minecraft's RecipeManager (called members only).
package net.minecraft.world.item.crafting;

import java.util.Optional;

import net.minecraft.world.level.Level;

public class RecipeManager {
    /**
     * This map stays empty here, so every lookup finds nothing, unlike Minecraft's data-loaded
     * recipes.
     */
    private RecipeMap recipes = RecipeMap.EMPTY;

    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input,
                                                                                             Level level) {
        return recipes.byType(type).stream().filter(holder -> holder.value().matches(input, level)).findFirst();
    }

    public Optional<RecipeHolder<?>> byKey(net.minecraft.resources.ResourceKey<Recipe<?>> key) {
        return Optional.ofNullable(recipes.byKey(key));
    }
}
