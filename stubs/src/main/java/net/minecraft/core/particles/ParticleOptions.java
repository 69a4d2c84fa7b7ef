// Stand-in for Minecraft's ParticleOptions (called members only).
package net.minecraft.core.particles;

public interface ParticleOptions {
}
