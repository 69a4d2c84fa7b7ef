// Stand-in for Minecraft's PathNavigation (called members only): walks the mob straight toward its target.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public class PathNavigation {
    private static final double BLOCKS_PER_TICK = 0.2;

    protected final Mob mob;
    protected final Level level;
    protected NodeEvaluator nodeEvaluator = new NodeEvaluator();
    private @Nullable Vec3 target;
    private double speedModifier;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    /**
     * Always returns true and just stores a straight-line target here, unlike Minecraft, which
     * returns false when it finds no path to the point.
     */
    public boolean moveTo(double x, double y, double z, double speed) {
        this.target = new Vec3(x, y, z);
        this.speedModifier = speed;
        return true;
    }

    public boolean moveTo(Entity entity, double speed) {
        return moveTo(entity.getX(), entity.getY(), entity.getZ(), speed);
    }

    public void setSpeedModifier(double speed) {
        this.speedModifier = speed;
    }

    public void stop() {
        this.target = null;
    }

    public boolean isDone() {
        return target == null;
    }

    public boolean isInProgress() {
        return target != null;
    }

    public @Nullable Vec3 getTargetPos() {
        return target;
    }

    public void tick() {
        if (target == null) return;
        Vec3 pos = mob.position();
        Vec3 delta = target.subtract(pos);
        double distance = delta.length();
        double step = BLOCKS_PER_TICK * Math.max(speedModifier, 0.1);
        if (distance <= step) {
            mob.setPos(target);
            target = null;
            return;
        }
        Vec3 next = pos.add(delta.scale(step / distance));
        mob.setYRot((float) (Math.toDegrees(Math.atan2(delta.z, delta.x)) - 90.0));
        mob.setPos(next);
    }
}
