package com.zenviria.signwarpx.fabric.event;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.zenviria.signwarpx.api.SWConfig;
import com.zenviria.signwarpx.fabric.platform.FabricSWPlugin;
import com.zenviria.util.core.MessageUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeMap;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapedRecipePattern;

import org.jspecify.annotations.NonNull;

/**
 * Handles teleportation scroll crafting recipe registration for Fabric.
 * Manually injects a ShapedRecipe into the RecipeManager's internal structures
 * (RecipeMap) via reflection.
 */
public class FabricCraftingHandler {

    /**
     * Both injection paths find the old scroll recipe by this key, so registering again replaces
     * it instead of adding a second copy.
     */
    private static final ResourceKey<Recipe<?>> SCROLL_RECIPE_KEY =
            ResourceKey.create(Registries.RECIPE, Identifier.parse("signwarpx:teleport_scroll"));

    private static final Field recipesField;
    private static final Field byTypeField;
    private static final Field byKeyField;
    private static final Constructor<RecipeMap> recipeMapCtor;

    static {
        // Resolved once at class load. If a field or constructor name does not match the running
        // game, class initialisation fails and no handler can be created.
        try {
            recipesField = RecipeManager.class.getDeclaredField("recipes");
            recipesField.setAccessible(true);
            byTypeField = RecipeMap.class.getDeclaredField("byType");
            byTypeField.setAccessible(true);
            byKeyField = RecipeMap.class.getDeclaredField("byKey");
            byKeyField.setAccessible(true);
            recipeMapCtor = RecipeMap.class.getDeclaredConstructor(Multimap.class, Map.class);
            recipeMapCtor.setAccessible(true);
        } catch (Exception e) {
            throw new RuntimeException("Failed to access RecipeManager/RecipeMap via reflection", e);
        }
    }

    private static Object getField(Field f, Object obj) {
        try {
            return f.get(obj);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Cannot access field " + f.getName(), e);
        }
    }

    private static RecipeMap getRecipeMap(MinecraftServer server) {
        try {
            return (RecipeMap) recipesField.get(server.getRecipeManager());
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Cannot access RecipeManager.recipes", e);
        }
    }

    private static void setRecipeMap(MinecraftServer server, RecipeMap newMap) {
        try {
            recipesField.set(server.getRecipeManager(), newMap);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Cannot set RecipeManager.recipes", e);
        }
    }

    /**
     * Uses the private RecipeMap constructor so the game builds its own lookup structures from the
     * two collections.
     */
    private static RecipeMap createRecipeMap(
            Multimap<RecipeType<?>, RecipeHolder<?>> byType,
            Map<ResourceKey<Recipe<?>>, RecipeHolder<?>> byKey) {
        try {
            return recipeMapCtor.newInstance(byType, byKey);
        } catch (Exception e) {
            throw new RuntimeException("Cannot create RecipeMap", e);
        }
    }

    /** The handler the mod created, reached by the crafting mixin. */
    private static volatile FabricCraftingHandler instance;

    private final FabricSWPlugin plugin;
    private final FabricScrollItemManager scrollItemManager;

    public FabricCraftingHandler(FabricSWPlugin plugin, FabricScrollItemManager scrollItemManager) {
        FabricCraftingHandler.instance = this;
        this.plugin = plugin;
        this.scrollItemManager = scrollItemManager;
    }

    /**
     * Register the server-started callback to inject the recipe; this is called while
     * SERVER_STARTING is being fired, so a listener on that event would never run.
     */
    public void register() {
        // Runs once the server has started, before players join. When scrolls are disabled, no
        // recipe is injected.
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            if (scrollItemManager.isScrollDisabled()) return;
            registerRecipe(server);
        });
    }

    /**
     * Re-register the scroll crafting recipe.
     */
    public void reregisterRecipe(MinecraftServer server) {
        // Get current RecipeMap via reflection
        RecipeMap existing = getRecipeMap(server);
        @SuppressWarnings("unchecked")
        Multimap<RecipeType<?>, RecipeHolder<?>> existingByType =
                (Multimap<RecipeType<?>, RecipeHolder<?>>) getField(byTypeField, existing);
        @SuppressWarnings("unchecked")
        Map<ResourceKey<Recipe<?>>, RecipeHolder<?>> existingByKey =
                (Map<ResourceKey<Recipe<?>>, RecipeHolder<?>>) getField(byKeyField, existing);

        // Flatten since byType is a Multimap
        Collection<RecipeHolder<?>> flattened = existingByType.values();

        // Build byType multimap without old scroll recipe
        LinkedHashMultimap<RecipeType<?>, RecipeHolder<?>> mutableByType = LinkedHashMultimap.create();
        // Each holder is re-grouped under its own recipe's getType(), so byType is rebuilt from
        // its values rather than copied entry by entry.
        for (RecipeHolder<?> holder : flattened) {
            if (!holder.id().equals(SCROLL_RECIPE_KEY)) {
                mutableByType.put(holder.value().getType(), holder);
            }
        }

        // Build byKey map without old scroll recipe
        Map<ResourceKey<Recipe<?>>, RecipeHolder<?>> mutableByKey = Maps.newLinkedHashMap();
        for (Map.Entry<ResourceKey<Recipe<?>>, RecipeHolder<?>> entry : existingByKey.entrySet()) {
            if (!entry.getKey().equals(SCROLL_RECIPE_KEY)) {
                mutableByKey.put(entry.getKey(), entry.getValue());
            }
        }

        // Add new recipe, unless scrolls are disabled; the old one is left out either way
        if (!scrollItemManager.isScrollDisabled()) {
            RecipeHolder<?> holder = buildScrollRecipe();
            // Added after the copies, so in insertion order the scroll recipe follows the existing
            // crafting recipes. A new RecipeMap then replaces the field; the old map is read only as
            // a source.
            mutableByType.put(RecipeType.CRAFTING, holder);
            mutableByKey.put(holder.id(), holder);
        }

        // Create new RecipeMap and set it back
        setRecipeMap(server, createRecipeMap(mutableByType, mutableByKey));
    }

    /**
     * Inject the teleport scroll recipe into the server's recipe map.
     * Uses reflection to access RecipeManager.recipes (RecipeMap), creates a new
     * RecipeMap with the scroll recipe added, and replaces the field.
     */
    private void registerRecipe(MinecraftServer server) {
        // Get current RecipeMap via reflection
        RecipeMap existing = getRecipeMap(server);
        @SuppressWarnings("unchecked")
        Multimap<RecipeType<?>, RecipeHolder<?>> existingByType =
                (Multimap<RecipeType<?>, RecipeHolder<?>>) getField(byTypeField, existing);
        @SuppressWarnings("unchecked")
        Map<ResourceKey<Recipe<?>>, RecipeHolder<?>> existingByKey =
                (Map<ResourceKey<Recipe<?>>, RecipeHolder<?>>) getField(byKeyField, existing);

        // Create mutable copies
        LinkedHashMultimap<RecipeType<?>, RecipeHolder<?>> mutableByType =
                LinkedHashMultimap.create(existingByType);
        Map<ResourceKey<Recipe<?>>, RecipeHolder<?>> mutableByKey =
                Maps.newLinkedHashMap(existingByKey);

        // If already registered, remove old before adding new
        RecipeHolder<?> holder = buildScrollRecipe();
        // Removing the old holder first keeps byType and byKey pointing at the same holder.
        // Otherwise byType could still hold the old recipe while byKey held the new one.
        if (mutableByKey.containsKey(holder.id())) {
            mutableByType.remove(RecipeType.CRAFTING, mutableByKey.get(holder.id()));
            mutableByKey.remove(holder.id());
        }

        // Add new recipe
        mutableByType.put(RecipeType.CRAFTING, holder);
        mutableByKey.put(holder.id(), holder);

        // Create new RecipeMap and set it back
        setRecipeMap(server, createRecipeMap(mutableByType, mutableByKey));
    }

    /**
     * Build a ShapedRecipe for the teleport scroll:
     * <pre>
     *   .p.
     *   pbp
     *   .p.
     * </pre>
     * p = Ender Pearl, b = Book
     */
    private RecipeHolder<?> buildScrollRecipe() {
        // Result: Blank Scroll (or fallback to Written Book)
        ItemStack scroll = scrollItemManager.createBlankScroll();
        // A null blank scroll falls back to a written book, so the recipe result is never null.
        // fromNonEmptyStack needs a non-empty stack.
        if (scroll == null) {
            scroll = new ItemStack(Items.WRITTEN_BOOK);
        }
        ItemStackTemplate result = ItemStackTemplate.fromNonEmptyStack(scroll);

        // Pattern 3x3:
        // " p "
        // "pbp"
        // " p "
        ShapedRecipePattern pattern = ShapedRecipePattern.of(
            Map.of(
                'p', Ingredient.of(Items.ENDER_PEARL),
                'b', Ingredient.of(Items.BOOK)
            ),
            " p ",
            "pbp",
            " p "
        );

        // The recipe-book group is the empty string and the category is MISC.
        ShapedRecipe recipe = new ShapedRecipe(
            new Recipe.CommonInfo(true),
            new CraftingRecipe.CraftingBookInfo(CraftingBookCategory.MISC, ""),
            pattern,
            result
        );

        // Return holder with key
        return new RecipeHolder<>(SCROLL_RECIPE_KEY, recipe);
    }

    private SWConfig getConfig() {
        return plugin.getPluginConfig();
    }

    public static FabricCraftingHandler getInstance() {
        return instance;
    }

    /**
     * Event handler for craft detection, called by ItemStackMixin.
     */
    public void onCraft(@NonNull ServerPlayer player, @NonNull ItemStack output) {
        // The recipe itself does the crafting; this only sends the success message when the output
        // is a scroll item.
        if (scrollItemManager.isScrollDisabled()) return;
        if (!scrollItemManager.isScrollItem(output)) return;

        MessageUtils.sendConfigMessage(player, getConfig(), "messages.scroll.craft_success");
    }
}
