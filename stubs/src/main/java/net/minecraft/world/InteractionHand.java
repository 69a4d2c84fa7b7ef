// Stand-in for Minecraft's InteractionHand (called members only).
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND, OFF_HAND
}
