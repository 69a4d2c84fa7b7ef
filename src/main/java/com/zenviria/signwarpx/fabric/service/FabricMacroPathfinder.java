package com.zenviria.signwarpx.fabric.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Coarse A* route for long navigations (navigation.experimental.macro-astar.enabled): the area
 * between start and warp is cut into square cells, each cell gets one standable ground height,
 * and the search runs over the cells. The result is a list of cell centres from the start toward
 * the warp, leaving out the start and the warp themselves.
 */
public class FabricMacroPathfinder {

    private static final Logger LOGGER = LoggerFactory.getLogger("signwarpx");

    /** Cell edge length in blocks. */
    private static final int CELL_SIZE = 8;
    /** Cells added around the start-to-warp rectangle so the route can go around obstacles. */
    private static final int MARGIN_CELLS = 4;
    /** Larger grids are not searched; the guide then walks by its own waypoints. */
    private static final int MAX_CELLS_PER_SIDE = 128;
    /** Ground is looked for this many blocks above and below the expected height. */
    private static final int VERTICAL_SCAN = 12;
    /** Largest height change between neighbouring cells. */
    private static final int MAX_CELL_CLIMB = 6;
    /** Extra cost per block of height change. */
    private static final double CLIMB_COST = 2.0;
    /**
     * Marks a cell without standable ground; a real height never reaches this value.
     */
    private static final int NO_GROUND = Integer.MIN_VALUE;

    /**
     * The ground heights are sampled right away on the calling thread (the server thread), from
     * loaded chunks only; the search itself runs on a background thread. The future always
     * completes normally, with an empty list when there is no route.
     */
    public @NonNull CompletableFuture<List<Vec3>> findPathAsync(@NonNull Vec3 from, @NonNull Vec3 to,
                                                                 @NonNull ServerLevel level) {
        Grid grid;
        try {
            // Sampling reads blocks, so it has to stay on the calling thread. Only the grid is
            // handed to the search.
            grid = sampleGrid(from, to, level);
        } catch (Exception e) {
            LOGGER.warn("Failed to sample macro path area: {}", e.getMessage());
            return CompletableFuture.completedFuture(List.of());
        }
        if (grid == null) {
            return CompletableFuture.completedFuture(List.of());
        }
        // The grid is not touched again on this thread after being handed to the search.
        return CompletableFuture.supplyAsync(() -> search(grid))
                .exceptionally(e -> {
                    LOGGER.warn("Macro path search failed: {}", e.getMessage());
                    return List.of();
                });
    }

    /**
     * Null when the area is too large for a coarse search.
     */
    private @Nullable Grid sampleGrid(Vec3 from, Vec3 to, ServerLevel level) {
        // Floor, then floorDiv, puts negative coordinates in the right cell: x -0.5 becomes -1,
        // which is cell -1, not 0.
        int minCellX = Math.floorDiv((int) Math.floor(Math.min(from.x, to.x)), CELL_SIZE) - MARGIN_CELLS;
        int minCellZ = Math.floorDiv((int) Math.floor(Math.min(from.z, to.z)), CELL_SIZE) - MARGIN_CELLS;
        int maxCellX = Math.floorDiv((int) Math.floor(Math.max(from.x, to.x)), CELL_SIZE) + MARGIN_CELLS;
        int maxCellZ = Math.floorDiv((int) Math.floor(Math.max(from.z, to.z)), CELL_SIZE) + MARGIN_CELLS;
        // For x from 0 to 100, cells 0-12 plus the margins run from -4 to 16, a width of 21. Start
        // and warp may be at most 119 cells apart on either axis.
        int width = maxCellX - minCellX + 1;
        int depth = maxCellZ - minCellZ + 1;
        if (width > MAX_CELLS_PER_SIDE || depth > MAX_CELLS_PER_SIDE) {
            return null;
        }

        Grid grid = new Grid(minCellX, minCellZ, width, depth);
        // At least 1 avoids a division by zero when start and warp share a column.
        double totalDist = Math.max(1.0, Math.hypot(to.x - from.x, to.z - from.z));
        for (int i = 0; i < width; i++) {
            for (int j = 0; j < depth; j++) {
                // Cell 0 samples block x 4, near the middle of its 8 columns.
                int x = (minCellX + i) * CELL_SIZE + CELL_SIZE / 2;
                int z = (minCellZ + j) * CELL_SIZE + CELL_SIZE / 2;
                // The expected height follows the straight line from start to warp, by how far
                // along that line the cell lies.
                double along = ((x - from.x) * (to.x - from.x) + (z - from.z) * (to.z - from.z)) / (totalDist * totalDist);
                // Cells behind the start or past the warp take the end heights; along 0.5 expects
                // the height halfway between.
                double t = Math.clamp(along, 0.0, 1.0);
                int expectedY = (int) Math.floor(from.y + (to.y - from.y) * t);
                grid.ground[i][j] = findGround(level, x, expectedY, z);
            }
        }

        grid.startI = Math.floorDiv((int) Math.floor(from.x), CELL_SIZE) - minCellX;
        grid.startJ = Math.floorDiv((int) Math.floor(from.z), CELL_SIZE) - minCellZ;
        grid.goalI = Math.floorDiv((int) Math.floor(to.x), CELL_SIZE) - minCellX;
        grid.goalJ = Math.floorDiv((int) Math.floor(to.z), CELL_SIZE) - minCellZ;
        // Start and warp cells are always usable, at the heights of the player and the warp.
        grid.ground[grid.startI][grid.startJ] = (int) Math.floor(from.y);
        grid.ground[grid.goalI][grid.goalJ] = (int) Math.floor(to.y);
        return grid;
    }

    /**
     * The highest feet height in the scan range that stands on a solid, dry block with two open
     * blocks above; NO_GROUND when there is none or the chunk is not loaded.
     */
    private int findGround(ServerLevel level, int x, int expectedY, int z) {
        // Keeps top + 1, the highest block read, below the build limit.
        int top = Math.min(expectedY + VERTICAL_SCAN, level.getMaxY() - 2);
        int bottom = Math.max(expectedY - VERTICAL_SCAN, level.getMinY());
        // All heights share one column and so one chunk, so a single load check covers the scan.
        if (top <= bottom || !level.isLoaded(new BlockPos(x, bottom, z))) {
            return NO_GROUND;
        }

        // Scans downward, keeping the two blocks above the one being checked.
        boolean openAbove2 = isOpen(level, new BlockPos(x, top + 1, z));
        boolean openAbove1 = isOpen(level, new BlockPos(x, top, z));
        for (int y = top - 1; y >= bottom; y--) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockState state = level.getBlockState(pos);
            // Only full-cube collision counts as solid, so a slab is both headroom and never
            // floor.
            boolean open = !state.isCollisionShapeFullBlock(level, pos);
            if (!open && state.getFluidState().isEmpty() && openAbove1 && openAbove2) {
                // Feet height, one above the floor block. Scanning downward makes the first match
                // the highest.
                return y + 1;
            }
            openAbove2 = openAbove1;
            openAbove1 = open;
        }
        return NO_GROUND;
    }

    private boolean isOpen(ServerLevel level, BlockPos pos) {
        return !level.getBlockState(pos).isCollisionShapeFullBlock(level, pos);
    }

    /**
     * A* over the cells with eight neighbours; cost is the horizontal distance plus CLIMB_COST per
     * block of height change, and the straight distance to the warp cell is the estimate.
     */
    private List<Vec3> search(Grid grid) {
        int width = grid.width;
        int depth = grid.depth;
        double[][] cost = new double[width][depth];
        int[][] parent = new int[width][depth];
        boolean[][] closed = new boolean[width][depth];
        // MAX_VALUE marks a cell not yet reached.
        for (double[] row : cost) Arrays.fill(row, Double.MAX_VALUE);

        // Entries are {estimated total, i, j}. Stale duplicates are skipped once their cell is
        // closed.
        PriorityQueue<double[]> open = new PriorityQueue<>((a, b) -> Double.compare(a[0], b[0]));
        cost[grid.startI][grid.startJ] = 0;
        // -1 ends the walk in buildPath.
        parent[grid.startI][grid.startJ] = -1;
        open.add(new double[] {heuristic(grid, grid.startI, grid.startJ), grid.startI, grid.startJ});

        while (!open.isEmpty()) {
            double[] node = open.poll();
            int i = (int) node[1];
            int j = (int) node[2];
            if (closed[i][j]) continue;
            closed[i][j] = true;

            if (i == grid.goalI && j == grid.goalJ) {
                return buildPath(grid, parent);
            }

            for (int di = -1; di <= 1; di++) {
                for (int dj = -1; dj <= 1; dj++) {
                    if (di == 0 && dj == 0) continue;
                    int ni = i + di;
                    int nj = j + dj;
                    if (ni < 0 || nj < 0 || ni >= width || nj >= depth || closed[ni][nj]) continue;
                    int groundY = grid.ground[ni][nj];
                    if (groundY == NO_GROUND) continue;
                    int climb = Math.abs(groundY - grid.ground[i][j]);
                    // For example, ground 64 next to 71 is a climb of 7 and is not passable.
                    if (climb > MAX_CELL_CLIMB) continue;

                    // A diagonal step with a climb of 3 costs 8 × 1.414 + 3 × 2 ≈ 17.3.
                    double step = (di != 0 && dj != 0 ? Math.sqrt(2) : 1.0) * CELL_SIZE + climb * CLIMB_COST;
                    double newCost = cost[i][j] + step;
                    if (newCost < cost[ni][nj]) {
                        cost[ni][nj] = newCost;
                        // The cell is packed as i * depth + j and unpacked the same way in
                        // buildPath.
                        parent[ni][nj] = i * depth + j;
                        open.add(new double[] {newCost + heuristic(grid, ni, nj), ni, nj});
                    }
                }
            }
        }
        // No route left to try: an empty list.
        return List.of();
    }

    private double heuristic(Grid grid, int i, int j) {
        // Every step costs at least its straight distance, so this never overestimates, and the
        // first time the warp cell is taken its route is the cheapest.
        return Math.hypot(i - grid.goalI, j - grid.goalJ) * CELL_SIZE;
    }

    private List<Vec3> buildPath(Grid grid, int[][] parent) {
        List<Vec3> path = new ArrayList<>();
        // Starts from the warp's parent, leaving the warp out. When start and warp share a cell,
        // this is -1 and the list is empty.
        int index = parent[grid.goalI][grid.goalJ];
        while (index >= 0) {
            int i = index / grid.depth;
            int j = index % grid.depth;
            // The start cell is left out of the result.
            if (i == grid.startI && j == grid.startJ) break;
            // The middle of the block column whose ground was sampled.
            double x = (grid.minCellX + i) * CELL_SIZE + CELL_SIZE / 2 + 0.5;
            double z = (grid.minCellZ + j) * CELL_SIZE + CELL_SIZE / 2 + 0.5;
            // The y is the feet height found by findGround.
            path.add(new Vec3(x, grid.ground[i][j], z));
            index = parent[i][j];
        }
        // The route is collected from the warp backward, so it is reversed to run from the start.
        Collections.reverse(path);
        return path;
    }

    private static final class Grid {
        final int minCellX;
        final int minCellZ;
        final int width;
        final int depth;
        final int[][] ground;
        /**
         * Filled in by sampleGrid after the ground is sampled.
         */
        int startI;
        int startJ;
        int goalI;
        int goalJ;

        Grid(int minCellX, int minCellZ, int width, int depth) {
            this.minCellX = minCellX;
            this.minCellZ = minCellZ;
            this.width = width;
            this.depth = depth;
            this.ground = new int[width][depth];
        }
    }
}
