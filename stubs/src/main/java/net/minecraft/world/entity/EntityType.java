// Stand-in for Minecraft's EntityType (called members only): the entity types the mod and the console name.
package net.minecraft.world.entity;

import java.util.Locale;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.boat.Boat;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

public final class EntityType<T extends Entity> {
    public static final EntityType<Player> PLAYER = register("player", Player.class, null, 0.6f, 1.8f);
    public static final EntityType<ItemEntity> ITEM = register("item", ItemEntity.class, ItemEntity::new, 0.25f, 0.25f);
    public static final EntityType<Boat> OAK_BOAT = register("oak_boat", Boat.class, Boat::new, 1.375f, 0.5625f);
    public static final EntityType<Boat> SPRUCE_BOAT = register("spruce_boat", Boat.class, Boat::new, 1.375f, 0.5625f);
    /**
     * Every mob type here builds a plain Mob, so getBaseClass and created objects show only Mob;
     * vanilla gives each type its own class.
     */
    public static final EntityType<Mob> ALLAY = register("allay", Mob.class, Mob::new, 0.35f, 0.6f);
    public static final EntityType<Mob> BEE = register("bee", Mob.class, Mob::new, 0.7f, 0.6f);
    public static final EntityType<Mob> PHANTOM = register("phantom", Mob.class, Mob::new, 0.9f, 0.5f);
    public static final EntityType<Mob> BLAZE = register("blaze", Mob.class, Mob::new, 0.6f, 1.8f);
    public static final EntityType<Mob> GHAST = register("ghast", Mob.class, Mob::new, 4.0f, 4.0f);
    public static final EntityType<Mob> PARROT = register("parrot", Mob.class, Mob::new, 0.5f, 0.9f);
    public static final EntityType<Mob> VEX = register("vex", Mob.class, Mob::new, 0.4f, 0.8f);
    public static final EntityType<Mob> WITHER = register("wither", Mob.class, Mob::new, 0.9f, 3.5f);
    /**
     * Fixed size; vanilla scales slimes and magma cubes by their size.
     */
    public static final EntityType<Mob> SLIME = register("slime", Mob.class, Mob::new, 0.52f, 0.52f);
    public static final EntityType<Mob> MAGMA_CUBE = register("magma_cube", Mob.class, Mob::new, 0.52f, 0.52f);
    public static final EntityType<Mob> BAT = register("bat", Mob.class, Mob::new, 0.5f, 0.9f);
    public static final EntityType<Mob> ENDER_DRAGON = register("ender_dragon", Mob.class, Mob::new, 16.0f, 8.0f);
    public static final EntityType<Mob> SHULKER = register("shulker", Mob.class, Mob::new, 1.0f, 1.0f);
    public static final EntityType<Mob> SQUID = register("squid", Mob.class, Mob::new, 0.8f, 0.8f);
    public static final EntityType<Mob> GLOW_SQUID = register("glow_squid", Mob.class, Mob::new, 0.8f, 0.8f);
    public static final EntityType<Mob> DOLPHIN = register("dolphin", Mob.class, Mob::new, 0.9f, 0.6f);
    public static final EntityType<Mob> RABBIT = register("rabbit", Mob.class, Mob::new, 0.4f, 0.5f);
    public static final EntityType<Mob> FOX = register("fox", Mob.class, Mob::new, 0.6f, 0.7f);
    public static final EntityType<Mob> PIG = register("pig", Mob.class, Mob::new, 0.9f, 0.9f);
    public static final EntityType<Mob> COW = register("cow", Mob.class, Mob::new, 0.9f, 1.4f);
    public static final EntityType<Mob> SHEEP = register("sheep", Mob.class, Mob::new, 0.9f, 1.3f);
    public static final EntityType<Mob> CHICKEN = register("chicken", Mob.class, Mob::new, 0.4f, 0.7f);
    public static final EntityType<Mob> WOLF = register("wolf", Mob.class, Mob::new, 0.6f, 0.85f);
    public static final EntityType<Mob> CAT = register("cat", Mob.class, Mob::new, 0.6f, 0.7f);
    public static final EntityType<Mob> HORSE = register("horse", Mob.class, Mob::new, 1.3964844f, 1.6f);
    public static final EntityType<Mob> DONKEY = register("donkey", Mob.class, Mob::new, 1.4f, 1.5f);
    public static final EntityType<Mob> LLAMA = register("llama", Mob.class, Mob::new, 0.9f, 1.87f);
    public static final EntityType<Mob> VILLAGER = register("villager", Mob.class, Mob::new, 0.6f, 1.95f);
    public static final EntityType<Mob> ZOMBIE = register("zombie", Mob.class, Mob::new, 0.6f, 1.95f);
    public static final EntityType<Mob> SKELETON = register("skeleton", Mob.class, Mob::new, 0.6f, 1.99f);
    public static final EntityType<Mob> CREEPER = register("creeper", Mob.class, Mob::new, 0.6f, 1.7f);
    public static final EntityType<Mob> SPIDER = register("spider", Mob.class, Mob::new, 1.4f, 0.9f);
    public static final EntityType<Mob> ENDERMAN = register("enderman", Mob.class, Mob::new, 0.6f, 2.9f);
    public static final EntityType<Mob> IRON_GOLEM = register("iron_golem", Mob.class, Mob::new, 1.4f, 2.7f);

    private final Class<? extends T> baseClass;
    private final @Nullable EntityFactory<T> factory;
    private final float width;
    private final float height;
    private final String displayName;

    private EntityType(Class<? extends T> baseClass, @Nullable EntityFactory<T> factory, float width, float height, String path) {
        this.baseClass = baseClass;
        this.factory = factory;
        this.width = width;
        this.height = height;
        StringBuilder name = new StringBuilder();
        for (String part : path.split("_")) {
            if (!name.isEmpty()) name.append(' ');
            // Builds the display name by title-casing each underscore-separated part, so
            // "iron_golem" gives "Iron Golem"; vanilla names come from translations of the
            // description id.
            name.append(part.substring(0, 1).toUpperCase(Locale.ROOT)).append(part.substring(1));
        }
        this.displayName = name.toString();
    }

    private static <T extends Entity> EntityType<T> register(String path, Class<? extends T> baseClass,
                                                           @Nullable EntityFactory<T> factory, float width, float height) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, Identifier.withDefaultNamespace(path),
                new EntityType<>(baseClass, factory, width, height, path));
    }

    public static Identifier getKey(EntityType<?> type) {
        return BuiltInRegistries.ENTITY_TYPE.getKey(type);
    }

    public @Nullable T create(Level level, EntitySpawnReason reason) {
        // Vanilla also returns null when the type's feature flags are off in the level; this stub
        // skips that check.
        return factory == null ? null : factory.create(this, level);
    }

    public Class<? extends T> getBaseClass() {
        return baseClass;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public String getDescriptionId() {
        return "entity.minecraft." + getKey(this).getPath();
    }

    String getDisplayName() {
        return displayName;
    }

    @Override
    public String toString() {
        return getKey(this).toString();
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }
}
