// Stand-in for Minecraft's NodeEvaluator (called members only).
package net.minecraft.world.level.pathfinder;

public class NodeEvaluator {
    private boolean canFloat;
    private boolean canOpenDoors;
    private boolean canPassDoors = true;

    public void setCanFloat(boolean canFloat) {
        this.canFloat = canFloat;
    }

    public boolean canFloat() {
        return canFloat;
    }

    public void setCanOpenDoors(boolean canOpenDoors) {
        this.canOpenDoors = canOpenDoors;
    }

    public boolean canOpenDoors() {
        return canOpenDoors;
    }

    public void setCanPassDoors(boolean canPassDoors) {
        this.canPassDoors = canPassDoors;
    }

    public boolean canPassDoors() {
        return canPassDoors;
    }
}
