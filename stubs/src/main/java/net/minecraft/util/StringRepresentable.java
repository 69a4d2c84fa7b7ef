// Stand-in for Minecraft's StringRepresentable (called members only).
package net.minecraft.util;

public interface StringRepresentable {
    String getSerializedName();
}
