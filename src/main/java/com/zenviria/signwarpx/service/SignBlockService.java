package com.zenviria.signwarpx.service;

import com.zenviria.signwarpx.data.SignData;

import java.util.List;
import java.util.function.Predicate;

import org.jspecify.annotations.NonNull;

/**
 * Finds signs on a block or attached to its faces.
 */
public final class SignBlockService {

    private SignBlockService() {}

    /**
     * A sign at the position itself decides alone. Otherwise a neighbour counts when it is a wall
     * sign facing away from this block on that face, or, above the block, any sign but a wall sign,
     * which hangs on another block.
     */
    public static boolean hasBlockSign(@NonNull SignBlockAccessor accessor, @NonNull BlockPosition position,
                                       @NonNull Predicate<SignData> predicate) {
        SignData own = accessor.getSignData(position);
        if (own != null) {
            return predicate.test(own);
        }
        // Faces are tried in enum order; the first attached sign that passes the predicate ends
        // the search.
        for (BlockDirection face : BlockDirection.values()) {
            BlockPosition neighbour = position.relative(face);
            BlockDirection wallFacing = accessor.getWallSignFacing(neighbour);
            // A wall sign on the EAST neighbour counts only if it faces EAST, away from this
            // block. Above, any sign that is not a wall sign counts.
            if ((face == BlockDirection.UP && wallFacing == null) || wallFacing == face) {
                SignData attached = accessor.getSignData(neighbour);
                // A sign that fails the predicate does not stop the search; the other faces are
                // still checked.
                if (attached != null && predicate.test(attached)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean hasAnyBlockSign(@NonNull SignBlockAccessor accessor, @NonNull List<BlockPosition> positions,
                                          @NonNull Predicate<SignData> predicate) {
        // True at the first matching position; an empty list gives false.
        for (BlockPosition position : positions) {
            if (hasBlockSign(accessor, position, predicate)) {
                return true;
            }
        }
        return false;
    }
}
