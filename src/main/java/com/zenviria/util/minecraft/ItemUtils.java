package com.zenviria.util.minecraft;

import com.zenviria.signwarpx.api.SWConfig;
import com.zenviria.util.core.MessageUtils;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.NonNull;

/**
 * The item cost of creating a warp, and recognising the navigation compass.
 */
public final class ItemUtils {

    private static final Logger LOGGER = Logger.getLogger(ItemUtils.class.getName());

    /**
     * Items taken for a warp creation that has not finished yet, by player.
     */
    private static final Map<UUID, Integer> PENDING_CREATE_COSTS = new ConcurrentHashMap<>();

    private ItemUtils() {}

    /**
     * Takes {@code create-cost} of {@code create-item} from the main hand ("none" costs nothing).
     * On failure the player is told why and false is returned; what was taken is kept for
     * {@link #returnPendingItems}.
     */
    public static boolean checkAndConsumeCreateItem(@NonNull ServerPlayer player, @NonNull SWConfig config,
                                                    @NonNull SWConfig messages) {
        // Only this creation's cost may be refunded, never one left by an earlier creation.
        PENDING_CREATE_COSTS.remove(player.getUUID());
        String createItem = config.getString("create-item", "none");
        // A missing value, or "none" in any case, costs nothing and records nothing, so a later
        // refund gives nothing back.
        if (createItem == null || "none".equalsIgnoreCase(createItem)) return true;

        Identifier itemId = Identifier.tryParse(createItem);
        if (itemId == null) {
            LOGGER.warning("Invalid create-item config value: " + createItem);
            return false;
        }

        // A negative create-cost counts as 0. The item must still be held, but none is taken and
        // no refund is recorded.
        int createCost = Math.max(0, config.getInt("create-cost", 0));

        ItemStack handItem = player.getMainHandItem();
        // The shared item messages name their placeholders after the use cost.
        if (!BuiltInRegistries.ITEM.getKey(handItem.getItem()).equals(itemId)) {
            MessageUtils.sendConfigMessage(player, messages, "messages.invalid_item", Map.of("{use-item}", createItem));
            return false;
        }
        if (handItem.getCount() < createCost) {
            MessageUtils.sendConfigMessage(player, messages, "messages.not_enough_item",
                    Map.of("{use-cost}", String.valueOf(createCost), "{use-item}", createItem));
            return false;
        }

        handItem.shrink(createCost);
        player.getInventory().setItem(player.getInventory().getSelectedSlot(), handItem);
        // Only a positive cost is recorded; returnPendingItems also ignores a missing or
        // non-positive entry.
        if (createCost > 0) {
            PENDING_CREATE_COSTS.put(player.getUUID(), createCost);
        }
        return true;
    }

    /**
     * Gives back the items the last {@link #checkAndConsumeCreateItem} took, once; what does not
     * fit in the inventory is dropped at the player.
     */
    public static void returnPendingItems(@NonNull ServerPlayer player, @NonNull SWConfig config) {
        // Removing the entry first makes the refund happen at most once per recorded cost.
        Integer cost = PENDING_CREATE_COSTS.remove(player.getUUID());
        if (cost == null || cost <= 0) return;

        // The refund uses the create-item setting as it is now. If it no longer names a registered
        // item, nothing is given back, and the entry is already gone.
        String createItem = config.getString("create-item", "none");
        if (createItem == null || "none".equalsIgnoreCase(createItem)) return;
        Identifier itemId = Identifier.tryParse(createItem);
        if (itemId == null) return;
        Optional<Holder.Reference<Item>> itemRef = BuiltInRegistries.ITEM.get(itemId);
        if (itemRef.isEmpty()) return;

        ItemStack returnStack = new ItemStack(itemRef.get().value(), cost);
        if (!player.getInventory().add(returnStack)) {
            player.drop(returnStack, false);
        }
    }

    /**
     * A compass whose shown name contains the navigation identifier text.
     */
    public static boolean isNavigationCompass(@NonNull ItemStack stack, @NonNull String identifier) {
        // A case-sensitive substring match on the shown name, so text around the identifier still
        // matches.
        return stack.is(Items.COMPASS) && stack.getHoverName().getString().contains(identifier);
    }
}
