// Stand-in for Minecraft's Block (called members only).
package net.minecraft.world.level.block;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class Block extends BlockBehaviour implements ItemLike {
    private BlockState defaultBlockState;

    public Block(Properties properties) {
        super(properties);
        this.defaultBlockState = new BlockState(this, Map.of());
    }

    /** Sets the default state from property/value pairs (the stand-in's state definition). */
    protected final void registerDefaultState(Object... propertyValuePairs) {
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (int i = 0; i < propertyValuePairs.length; i += 2) {
            values.put((Property<?>) propertyValuePairs[i], (Comparable<?>) propertyValuePairs[i + 1]);
        }
        this.defaultBlockState = new BlockState(this, values);
    }

    public final BlockState defaultBlockState() {
        return defaultBlockState;
    }

    @Override
    public Item asItem() {
        return BuiltInRegistries.ITEM.getValue(BuiltInRegistries.BLOCK.getKey(this));
    }

    public String getDescriptionId() {
        // The namespace is always minecraft, whatever the block's key, while Minecraft builds the
        // id from the key's own namespace.
        return "block.minecraft." + BuiltInRegistries.BLOCK.getKey(this).getPath();
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}";
    }
}
