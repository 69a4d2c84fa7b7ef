// Stand-in for Minecraft's RegistryAccess (called members only).
package net.minecraft.core;

import com.mojang.serialization.DynamicOps;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;

public interface RegistryAccess {
    RegistryAccess EMPTY = new RegistryAccess() {
    };

    /** The stand-in has no registry-aware ops; the given ops serve as they are. */
    default <V> DynamicOps<V> createSerializationContext(DynamicOps<V> ops) {
        return ops;
    }

    /**
     * Only the block, item, entity type and sound event keys resolve in this stub; any other key,
     * such as DATA_COMPONENT_TYPE, gives empty, so lookupOrThrow throws for it.
     */
    @SuppressWarnings("unchecked")
    default <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> key) {
        Registry<?> registry = null;
        if (key.equals(Registries.BLOCK)) registry = BuiltInRegistries.BLOCK;
        else if (key.equals(Registries.ITEM)) registry = BuiltInRegistries.ITEM;
        else if (key.equals(Registries.ENTITY_TYPE)) registry = BuiltInRegistries.ENTITY_TYPE;
        else if (key.equals(Registries.SOUND_EVENT)) registry = BuiltInRegistries.SOUND_EVENT;
        return Optional.ofNullable((Registry<E>) registry);
    }

    default <E> Registry<E> lookupOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>lookup(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }

    interface Frozen extends RegistryAccess {
    }
}
