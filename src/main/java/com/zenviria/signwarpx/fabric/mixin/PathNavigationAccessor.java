/*
 * Exposes the nodeEvaluator field of PathNavigation through a generated getter; cast a
 * PathNavigation to this interface to read it.
 */
package com.zenviria.signwarpx.fabric.mixin;

import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.pathfinder.NodeEvaluator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(PathNavigation.class)
public interface PathNavigationAccessor {
    @Accessor("nodeEvaluator")
    NodeEvaluator signwarpx$getNodeEvaluator();
}
