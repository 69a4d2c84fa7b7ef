// Stand-in for Minecraft's SoundEvent (called members only).
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

/**
 * No fixed range here; vanilla's record also carries an optional one.
 */
public record SoundEvent(Identifier location) {
    public static SoundEvent createVariableRangeEvent(Identifier location) {
        return new SoundEvent(location);
    }
}
