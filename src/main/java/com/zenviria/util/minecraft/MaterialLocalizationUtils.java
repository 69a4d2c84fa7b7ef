package com.zenviria.util.minecraft;

import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.translation.GlobalTranslator;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Blocks;

/**
 * Resolves item display names through Adventure's GlobalTranslator and falls back to a title-cased
 * registry path.
 */
public class MaterialLocalizationUtils {
    private static final PlainTextComponentSerializer plainTextSerializer = PlainTextComponentSerializer.plainText();

    public static String getLocalizedMaterialName(Item item, ServerPlayer player) {
        if (item == null) {
            return "Unknown Material";
        }
        
        try {
            // Translation key (e.g., "block.minecraft.stone")
            String translationKey = item.getDescriptionId();
            
            // Create a translatable component and try to localize with player's language
            Component translatableComponent = Component.translatable(translationKey);
            
            if (player != null) {
                // Minecraft reports languages like "en_us", while language tags need a hyphen,
                // giving "en-us".
                Locale playerLocale = Locale.forLanguageTag(player.clientInformation().language().replace('_', '-'));
                
                // Try to render the component with the player's locale first
                Component rendered = GlobalTranslator.render(translatableComponent, playerLocale);
                String renderedText = plainTextSerializer.serialize(rendered);
                
                // If the result is different from the key and not empty, it was successfully translated
                if (!renderedText.isEmpty() && !renderedText.equals(translationKey) && !renderedText.startsWith("block.minecraft.") && !renderedText.startsWith("item.minecraft.")) {
                    // Counted as translated only when the result is non-empty and is not the key
                    // echoed back or any vanilla key, which is what an unresolved translatable
                    // renders to.
                    return renderedText;
                }
            }
            
            // If player locale failed, try with default locale
            Component defaultRendered = GlobalTranslator.render(translatableComponent, Locale.getDefault());
            String defaultRenderedText = plainTextSerializer.serialize(defaultRendered);
            
            if (!defaultRenderedText.isEmpty() && !defaultRenderedText.equals(translationKey) && !defaultRenderedText.startsWith("block.minecraft.") && !defaultRenderedText.startsWith("item.minecraft.")) {
                // The JVM default locale is the second attempt, reached also when no player is
                // given.
                return defaultRenderedText;
            }
        } catch (Exception e) {
            // If localization fails for any reason, we'll use the fallback
        }
        
        // Fallback: format the material name (e.g., "stone" -> "Stone")
        String materialKey = BuiltInRegistries.ITEM.getKey(item).getPath();
        // The registry path drops the namespace, e.g. "minecraft:diamond_axe" gives "Diamond Axe".
        return formatMaterialName(materialKey);
    }
    
    /**
     * Null, empty and "none" are returned unchanged, so the "none" placeholder keeps its exact
     * casing.
     */
    public static String getLocalizedMaterialName(String itemName, ServerPlayer player) {
        if (itemName == null || itemName.isEmpty() || "none".equalsIgnoreCase(itemName)) {
            return itemName;
        }
        
        // Try to get the item from the registry; a name that is no valid id has no item
        Identifier id = Identifier.tryParse(itemName.toLowerCase());
        Item item = id == null ? null : BuiltInRegistries.ITEM
                .get(id)
                .map(Holder.Reference::value)
                .orElse(null);
        
        // Air is handled like an unknown id. Unknown ids are formatted from the raw string,
        // namespace included, e.g. "mymod:ruby_block" gives "Mymod:ruby Block".
        if (item != null && item != Blocks.AIR.asItem()) {
            return getLocalizedMaterialName(item, player);
        }
        
        // Fallback: if item not found in registry, just format the name
        return formatMaterialName(itemName);
    }
    
    private static String formatMaterialName(String materialName) {
        if (materialName == null || materialName.isEmpty()) {
            return materialName;
        }
        
        // Convert "stone" -> "Stone", "diamond_axe" -> "Diamond Axe"
        String[] parts = materialName.toLowerCase().split("_");
        StringBuilder result = new StringBuilder();
        
        // Consecutive underscores produce empty parts that still add a space, e.g. "a__b" gives "A
        // B".
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                result.append(" ");
            }
            if (!parts[i].isEmpty()) {
                result.append(Character.toUpperCase(parts[i].charAt(0)));
                if (parts[i].length() > 1) {
                    result.append(parts[i].substring(1));
                }
            }
        }
        
        return result.toString();
    }
}
