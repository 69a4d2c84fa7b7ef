/*
 * Exposes the navigation field of Mob through a generated getter; cast any Mob to this interface
 * to read it.
 */
package com.zenviria.signwarpx.fabric.mixin;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.PathNavigation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Mob.class)
public interface MobAccessor {
    @Accessor("navigation")
    PathNavigation signwarpx$getNavigation();
}
