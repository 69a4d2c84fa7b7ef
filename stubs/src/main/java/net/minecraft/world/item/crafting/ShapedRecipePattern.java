// Stand-in for Minecraft's ShapedRecipePattern (called members only).
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.world.item.ItemStack;

public final class ShapedRecipePattern {
    private final int width;
    private final int height;
    private final List<Optional<Ingredient>> ingredients;

    private ShapedRecipePattern(int width, int height, List<Optional<Ingredient>> ingredients) {
        this.width = width;
        this.height = height;
        this.ingredients = ingredients;
    }

    public static ShapedRecipePattern of(Map<Character, Ingredient> key, String... rows) {
        int width = rows[0].length();
        List<Optional<Ingredient>> ingredients = new ArrayList<>();
        for (String row : rows) {
            if (row.length() != width) throw new IllegalArgumentException("Pattern must be rectangular");
            for (char c : row.toCharArray()) {
                if (c == ' ') {
                    ingredients.add(Optional.empty());
                } else {
                    Ingredient ingredient = key.get(c);
                    if (ingredient == null) throw new IllegalArgumentException("Pattern references symbol '" + c + "' but it's not defined in the key");
                    ingredients.add(Optional.of(ingredient));
                }
            }
        }
        return new ShapedRecipePattern(width, rows.length, ingredients);
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    /** The pattern at any offset in the grid, empty elsewhere. */
    public boolean matches(CraftingInput input) {
        // Only the pattern as written is tried here, while Minecraft also accepts its left-right
        // mirror image.
        for (int ox = 0; ox + width <= input.width(); ox++) {
            for (int oy = 0; oy + height <= input.height(); oy++) {
                if (matchesAt(input, ox, oy)) return true;
            }
        }
        return false;
    }

    private boolean matchesAt(CraftingInput input, int ox, int oy) {
        for (int x = 0; x < input.width(); x++) {
            for (int y = 0; y < input.height(); y++) {
                ItemStack stack = input.getItem(x, y);
                int px = x - ox;
                int py = y - oy;
                Optional<Ingredient> expected = px >= 0 && py >= 0 && px < width && py < height
                        ? ingredients.get(px + py * width) : Optional.empty();
                if (expected.isEmpty() ? !stack.isEmpty() : !expected.get().test(stack)) return false;
            }
        }
        return true;
    }
}
