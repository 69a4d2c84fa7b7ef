// Stand-in for Minecraft's BooleanOp (called members only).
package net.minecraft.world.phys.shapes;

public enum BooleanOp {
    AND, OR, ONLY_FIRST, ONLY_SECOND, NOT_SAME
}
