// Stand-in for Minecraft's Item (called members only).
package net.minecraft.world.item;

import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;

public class Item implements ItemLike {
    private final int maxStackSize;

    public Item(int maxStackSize) {
        this.maxStackSize = maxStackSize;
    }

    @Override
    public Item asItem() {
        return this;
    }

    public int getDefaultMaxStackSize() {
        return maxStackSize;
    }

    public String getDescriptionId() {
        return "item.minecraft." + BuiltInRegistries.ITEM.getKey(this).getPath();
    }

    /** The English name, e.g. "Written Book". */
    public Component getName() {
        // Built from the registry path here, where Minecraft returns a translatable component
        // keyed by the description id.
        StringBuilder name = new StringBuilder();
        for (String part : BuiltInRegistries.ITEM.getKey(this).getPath().split("_")) {
            if (!name.isEmpty()) name.append(' ');
            name.append(part.substring(0, 1).toUpperCase(Locale.ROOT)).append(part.substring(1));
        }
        return Component.literal(name.toString());
    }

    @Override
    public String toString() {
        return BuiltInRegistries.ITEM.getKey(this).toString();
    }
}
