// Stand-in for Minecraft's ItemStackTemplate (called members only): an immutable stack a recipe gives.
package net.minecraft.world.item;

public final class ItemStackTemplate {
    private final ItemStack stack;

    private ItemStackTemplate(ItemStack stack) {
        this.stack = stack.copy();
    }

    public static ItemStackTemplate fromNonEmptyStack(ItemStack stack) {
        if (stack.isEmpty()) throw new IllegalArgumentException("Empty stack");
        return new ItemStackTemplate(stack);
    }

    public ItemStack create() {
        return stack.copy();
    }
}
