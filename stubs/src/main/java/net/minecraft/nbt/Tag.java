// Stand-in for Minecraft's Tag (called members only).
package net.minecraft.nbt;

public interface Tag {
    Tag copy();
}
