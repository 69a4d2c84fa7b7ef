package com.zenviria.signwarpx.fabric.event;

import com.zenviria.signwarpx.api.SWConfig;
import com.zenviria.signwarpx.fabric.platform.FabricSWPlugin;
import com.zenviria.util.core.MessageUtils;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.WrittenBookContent;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Creates, identifies, and manages teleport scroll items using the
 * data-component system.
 *
 * <p>Scroll items are written books ({@code minecraft:written_book}) whose
 * {@code minecraft:custom_data} component contains a compound tag with keys:
 * <ul>
 *   <li>{@code type} – {@code "blank"} or {@code "bound"}</li>
 *   <li>{@code warp} – warp name (only for bound scrolls)</li>
 *   <li>{@code uses_remaining} – remaining uses (only for bound scrolls, default 2)</li>
 * </ul>
 *
 * <p>Blank scrolls: {@code maxStackSize = 16}, no durability.
 * Bound scrolls: {@code maxDamage = 2}, {@code damage = 2 - uses_remaining}.
 * Remaining uses: uses_remaining = maxDamage - damage.
 */
public class FabricScrollItemManager {

    private static final String TYPE_KEY       = "type";
    private static final String WARP_KEY        = "warp";
    private static final String USES_KEY        = "uses_remaining";
    private static final String TYPE_BLANK      = "blank";
    private static final String TYPE_BOUND      = "bound";
    private static final int    DEFAULT_USES    = 2;

    /** Volatile instance reference set during construction. */
    private static volatile FabricScrollItemManager instance;

    /**
     * Writes a minimal {@code DataComponents.WRITTEN_BOOK_CONTENT} (one blank page)
     * onto the given {@code written_book} item.
     */
    private static void setWrittenBookContent( ItemStack book ) {
        String title = "SignWarpX";
        Component lorePage = Component.literal( " " );
        Filterable< Component > page = Filterable.passThrough( lorePage );
        WrittenBookContent content = new WrittenBookContent(
                Filterable.passThrough( title ),
                "SignWarpX",
                0,
                List.of( page ),
                true
        );
        book.set( DataComponents.WRITTEN_BOOK_CONTENT, content );
    }

    private final FabricSWPlugin plugin;

    public FabricScrollItemManager( FabricSWPlugin plugin ) {
        // Published before plugin is assigned, so getInstance may return an object whose plugin
        // field is still null during construction.
        FabricScrollItemManager.instance = this;
        this.plugin = plugin;
    }

    // ==================== Config Accessors ====================

    private SWConfig getConfig() {
        return this.plugin.getPluginConfig();
    }

    public boolean isScrollEnabled() {
        return getConfig().getBoolean( "scroll.enabled", true );
    }

    public boolean isScrollDisabled() {
        return !isScrollEnabled();
    }

    // ==================== Creation ====================

    /**
     * Creates a blank (unbound) teleport scroll.
     *
     * @return a new blank scroll item stack, or {@code null} if scrolls are disabled
     */
    public @Nullable ItemStack createBlankScroll() {
        if ( isScrollDisabled() ) return null;

        ItemStack book = new ItemStack( Items.WRITTEN_BOOK );
        setWrittenBookContent( book );

        String blankName = getConfig().getString(
                "messages.scroll_item.blank_name",
                "<gray>Blank Teleport Scroll</gray>" );
        book.set( DataComponents.CUSTOM_NAME,
                MessageUtils.toNativeComponent( MessageUtils.parseMessage( blankName ) ) );

        // The blank type is written first; createBoundScroll then overwrites it on the same stack.
        setScrollNbt( book, TYPE_BLANK, null );
        // Stack size 16 applies only to blank scrolls; binding sets it back to 1, since a
        // damageable item cannot stack.
        book.set( DataComponents.MAX_STACK_SIZE, 16 );
        // Blank scrolls are unbound — no durability
        return book;
    }

    /**
     * Creates a bound teleport scroll bound to the given warp.
     *
     * @param warpName the warp name to bind
     * @return a new bound scroll item stack, or {@code null} if scrolls are disabled
     */
    public @Nullable ItemStack createBoundScroll( @NonNull String warpName ) {
        if ( isScrollDisabled() ) return null;

        ItemStack scroll = createBlankScroll();
        if ( scroll == null ) return null;
        return setScrollNbt( scroll, TYPE_BOUND, warpName );
    }

    /**
     * Writes scroll NBT data into an existing scroll stack.
     */
    private @NonNull ItemStack setScrollNbt( @NonNull ItemStack item, @NonNull String type, @Nullable String warpName ) {
        // copyTag works on a copy, so the tag must be written back with item.set for changes to
        // persist.
        CustomData customData = item.getOrDefault( DataComponents.CUSTOM_DATA, CustomData.EMPTY );
        CompoundTag tag = customData.copyTag();
        tag.putString( TYPE_KEY, type );
        if ( warpName != null ) {
            tag.putString( WARP_KEY, warpName );
        }
        // Binding always resets uses to the default, so rebinding a used scroll restores full
        // uses.
        if ( TYPE_BOUND.equals( type ) ) {
            tag.putInt( USES_KEY, DEFAULT_USES );
        }
        item.set( DataComponents.CUSTOM_DATA, CustomData.of( tag ) );

        if ( TYPE_BOUND.equals( type ) && warpName != null ) {
            String scrollName = getConfig().getString(
                    "messages.scroll_item.name",
                    "<yellow>Teleport Scroll - {warp}</yellow>" );
            // The warp name is escaped before substitution so markup inside a warp name is not
            // parsed as formatting.
            scrollName = scrollName.replace( "{warp}", MessageUtils.escapeTags( warpName ) );
            item.set( DataComponents.CUSTOM_NAME,
                    MessageUtils.toNativeComponent( MessageUtils.parseMessage( scrollName ) ) );
            // Bound scrolls have durability = uses remaining
            item.set( DataComponents.MAX_STACK_SIZE, 1 );
            item.set( DataComponents.MAX_DAMAGE, DEFAULT_USES );
            // Damage 0 matches uses_remaining of 2: damage = 2 - uses.
            item.set( DataComponents.DAMAGE, 0 );
        }
        return item;
    }

    // ==================== Identification ====================

    /**
     * Returns {@code true} if the given item stack is a scroll item
     * (a written book with a {@code "type"} field in its custom data).
     */
    public boolean isScrollItem( @Nullable ItemStack item ) {
        if ( item == null || !item.is( Items.WRITTEN_BOOK ) ) return false;
        CustomData data = item.getOrDefault( DataComponents.CUSTOM_DATA, CustomData.EMPTY );
        // Only the presence of the type key is checked, not its value, so any written book
        // carrying that key counts.
        return data.copyTag().contains( TYPE_KEY );
    }

    public @Nullable String getScrollType( @Nullable ItemStack item ) {
        return getScrollCustomDataValue( item, TYPE_KEY );
    }

    public @Nullable String getScrollWarpName( @Nullable ItemStack item ) {
        return getScrollCustomDataValue( item, WARP_KEY );
    }

    private @Nullable String getScrollCustomDataValue( @Nullable ItemStack item, String key ) {
        if ( !isScrollItem( item ) ) return null;
        CustomData data = item.getOrDefault( DataComponents.CUSTOM_DATA, CustomData.EMPTY );
        // A missing key and an empty string both become null.
        String value = data.copyTag().getString( key ).orElse( "" );
        return value.isEmpty() ? null : value;
    }

    public boolean isBlankScroll( @Nullable ItemStack item ) {
        return TYPE_BLANK.equals( getScrollType( item ) );
    }

    public boolean isBoundScroll( @Nullable ItemStack item ) {
        return TYPE_BOUND.equals( getScrollType( item ) );
    }

    public boolean isUnboundScroll( @Nullable ItemStack item ) {
        // Also true for null, non-scroll items and blank scrolls, since all of these are "not
        // bound".
        return !isBoundScroll( item );
    }

    // ==================== Binding ====================

    /**
     * Binds a blank scroll to a warp, modifying the given stack in place.
     *
     * @return the same ItemStack with NBT and name configured, or {@code null} if the item is not a blank scroll
     */
    public @Nullable ItemStack bindScrollToWarp( @Nullable ItemStack item, @NonNull String warpName ) {
        if ( item == null || !isBlankScroll( item ) ) return null;
        return setScrollNbt( item, TYPE_BOUND, warpName );
    }

    // ==================== Uses Remaining ====================

    /**
     * Returns how many uses remain for a bound scroll.
     *
     * @return remaining uses (0 if unbound / blank, the stored value otherwise, 1 if none is stored)
     */
    public int getScrollUsesRemaining( @Nullable ItemStack item ) {
        if ( isUnboundScroll( item ) ) return 0;
        CustomData data = item.getOrDefault( DataComponents.CUSTOM_DATA, CustomData.EMPTY );
        CompoundTag tag = data.copyTag();
        if ( tag.contains( USES_KEY ) ) {
            // A key stored with a non-integer value also falls back to 1.
            return tag.getInt( USES_KEY ).orElse( 1 );
        }
        return 1;
    }

    // ==================== Anvil Combining ====================

    /**
     * Returns {@code true} if two scrolls can be combined in an anvil.
     * Both must be bound, have 1 remaining use each, and target the same warp.
     */
    public boolean canCombineScrolls( @Nullable ItemStack first, @Nullable ItemStack second ) {
        if ( isUnboundScroll( first ) || isUnboundScroll( second ) ) return false;
        // Requiring exactly one use each means two half-used scrolls yield one full scroll,
        // keeping the total number of uses the same (1 + 1 = 2).
        if ( getScrollUsesRemaining( first ) != 1 || getScrollUsesRemaining( second ) != 1 ) return false;
        String warp1 = getScrollWarpName( first );
        String warp2 = getScrollWarpName( second );
        // The null check also rejects bound scrolls that have no warp name.
        return warp1 != null && warp1.equals( warp2 );
    }

    /**
     * Produces the result of combining two scrolls: a new bound scroll for the
     * first scroll's warp, created through {@link #createBoundScroll}.
     *
     * @return a new bound scroll, or a copy of the first scroll if scrolls are disabled
     */
    public @NonNull ItemStack combineScrolls( @NonNull ItemStack first ) {
        String warpName = getScrollWarpName( first );
        // An empty name cannot normally reach here, since canCombineScrolls rejects scrolls
        // without a warp.
        ItemStack combined = createBoundScroll( warpName != null ? warpName : "" );
        return combined != null ? combined : first.copy();
    }

    /**
     * Decrements the uses of a bound scroll by 1.
     * Modifies the ItemStack in-place (caller is responsible for refreshing in hand).
     *
     * @return same ItemStack with updated uses_remaining, or {@code null} if the scroll
     *         was at 1 remaining (should be consumed)
     */
    public @Nullable ItemStack decrementScrollUses( @NonNull ItemStack item ) {
        // Blank or non-scroll items are returned unchanged rather than null, so callers do not
        // consume them.
        if ( isUnboundScroll( item ) ) return item;
        int currentUses = getScrollUsesRemaining( item );
        if ( currentUses <= 1 ) {
            // This was the last use — the caller should consume (remove) it
            return null;
        }
        int newUses = currentUses - 1;
        CustomData customData = item.getOrDefault( DataComponents.CUSTOM_DATA, CustomData.EMPTY );
        CompoundTag tag = customData.copyTag();
        tag.putInt( USES_KEY, newUses );
        item.set( DataComponents.CUSTOM_DATA, CustomData.of( tag ) );
        item.set( DataComponents.MAX_DAMAGE, DEFAULT_USES );
        // E.g. 2 uses dropping to 1 sets damage to 1, which shows as half durability.
        item.set( DataComponents.DAMAGE, DEFAULT_USES - newUses );
        return item;
    }

    // ==================== Static Access ====================

    public static FabricScrollItemManager getInstance() {
        return instance;
    }
}
