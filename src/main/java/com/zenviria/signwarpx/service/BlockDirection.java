/*
 * Lists the six block faces with their unit steps on x, y and z, which BlockPosition.relative adds
 * to get the neighbour on that face.
 */
package com.zenviria.signwarpx.service;

/**
 * The six faces of a block, each with its unit offset.
 */
public enum BlockDirection {
    DOWN(0, -1, 0),
    UP(0, 1, 0),
    NORTH(0, 0, -1),
    SOUTH(0, 0, 1),
    WEST(-1, 0, 0),
    EAST(1, 0, 0);

    private final int stepX;
    private final int stepY;
    private final int stepZ;

    BlockDirection(int stepX, int stepY, int stepZ) {
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
    }

    /**
     * Package-private, so only code in this package reads the steps.
     */
    int stepX() {
        return stepX;
    }

    int stepY() {
        return stepY;
    }

    int stepZ() {
        return stepZ;
    }
}
