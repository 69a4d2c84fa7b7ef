// Stand-in for Minecraft's Mob (called members only): any non-player creature, with a leash and a navigation.
package net.minecraft.world.entity;

import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

public class Mob extends LivingEntity {
    protected PathNavigation navigation;
    private boolean noAi;
    private @Nullable Entity leashHolder;

    public Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.navigation = new PathNavigation(this, level);
    }

    public PathNavigation getNavigation() {
        return navigation;
    }

    public void setNoAi(boolean noAi) {
        this.noAi = noAi;
    }

    public boolean isNoAi() {
        return noAi;
    }

    public boolean isLeashed() {
        return leashHolder != null;
    }

    public @Nullable Entity getLeashHolder() {
        return leashHolder;
    }

    /**
     * The broadcast flag is ignored here; in Minecraft it makes the server send the new leash link
     * to clients.
     */
    public void setLeashedTo(@Nullable Entity holder, boolean broadcast) {
        this.leashHolder = holder;
    }

    public void dropLeash() {
        this.leashHolder = null;
    }

    public boolean canBeLeashed() {
        return !isLeashed();
    }

    @Override
    public void tick() {
        if (!noAi && isAlive()) {
            navigation.tick();
        }
    }
}
