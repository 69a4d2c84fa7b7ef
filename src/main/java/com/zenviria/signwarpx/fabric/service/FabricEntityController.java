package com.zenviria.signwarpx.fabric.service;

import com.zenviria.signwarpx.fabric.mixin.MobAccessor;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.NonNull;

/**
 * Steers the navigation guide mob along the waypoints chosen by FabricWarpNavigator.
 */
public class FabricEntityController {

    /**
     * Speed multipliers passed to moveTo; the guide moves faster in water.
     */
    private static final double LAND_SPEED = 1.5;
    private static final double WATER_SPEED = 2.5;

    private final FabricWaypointCalculator waypointCalculator;

    public FabricEntityController(@NonNull FabricWaypointCalculator waypointCalculator) {
        this.waypointCalculator = waypointCalculator;
    }

    /**
     * Points the mob's navigation at the target and makes that the session's move action, so the
     * navigator re-issues it every few ticks and an older action (such as walking back to the
     * player) no longer pulls against it. A dead mob is left alone.
     */
    public void updatePath(@NonNull Mob mob, @NonNull Vec3 target, FabricWarpNavigator.@NonNull NavigationSession session) {
        if (!mob.isAlive()) return;

        // The target is captured once. Each re-run picks the speed again from whether the mob is
        // in water at that moment.
        Runnable moveAction = () -> moveToward(mob, target, session);
        session.setMoveAction(moveAction);
        moveAction.run();
    }

    /**
     * When no path reaches the target itself, the mob heads for a nearer step toward it.
     */
    private void moveToward(Mob mob, Vec3 target, FabricWarpNavigator.NavigationSession session) {
        PathNavigation navigation = ((MobAccessor) mob).signwarpx$getNavigation();
        double speed = mob.isInWater() ? WATER_SPEED : LAND_SPEED;
        // moveTo returns true when a path was created, so no fallback step is needed.
        if (navigation.moveTo(target.x, target.y, target.z, speed)) return;

        Vec3 step = waypointCalculator.calculate(mob.position(), target, session.getWaypointInterval(),
                mob.getType(), session.getWaypointHistory(), mob.level());
        // A step equal to the target was already unreachable, so no second request is made.
        if (!step.equals(target)) {
            navigation.moveTo(step.x, step.y, step.z, speed);
        }
    }
}
