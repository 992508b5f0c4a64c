/*
 * Stand-in of Bukkit's BoundingBox for the stand-in server: a mutable axis-aligned box with the
 * overlap, containment, expansion and ray-tracing arithmetic the plugin and server use.
 */
package org.bukkit.util;

import java.util.Objects;

import org.bukkit.block.BlockFace;

public class BoundingBox implements Cloneable {

    private double minX;
    private double minY;
    private double minZ;
    private double maxX;
    private double maxY;
    private double maxZ;

    // The corners may be given in any order.
    public BoundingBox(double x1, double y1, double z1, double x2, double y2, double z2) {
        resize(x1, y1, z1, x2, y2, z2);
    }

    public BoundingBox resize(double x1, double y1, double z1, double x2, double y2, double z2) {
        minX = Math.min(x1, x2);
        minY = Math.min(y1, y2);
        minZ = Math.min(z1, z2);
        maxX = Math.max(x1, x2);
        maxY = Math.max(y1, y2);
        maxZ = Math.max(z1, z2);
        return this;
    }

    public double getMinX() {
        return minX;
    }

    public double getMinY() {
        return minY;
    }

    public double getMinZ() {
        return minZ;
    }

    public double getMaxX() {
        return maxX;
    }

    public double getMaxY() {
        return maxY;
    }

    public double getMaxZ() {
        return maxZ;
    }

    public double getVolume() {
        return (maxX - minX) * (maxY - minY) * (maxZ - minZ);
    }

    // Touching faces do not count as overlapping.
    public boolean overlaps(BoundingBox other) {
        return minX < other.maxX && maxX > other.minX && minY < other.maxY && maxY > other.minY
                && minZ < other.maxZ && maxZ > other.minZ;
    }

    // Min edges inclusive, max edges exclusive.
    public boolean contains(double x, double y, double z) {
        return x >= minX && x < maxX && y >= minY && y < maxY && z >= minZ && z < maxZ;
    }

    public boolean contains(Vector position) {
        return contains(position.getX(), position.getY(), position.getZ());
    }

    // Grows every side by the given amounts (negative shrinks).
    public BoundingBox expand(double x, double y, double z) {
        // Because resize reorders the corners, shrinking past the centre flips into a larger box:
        // an axis of 0..2 with expand(-3) becomes -1..3. Bukkit's expand instead collapses an
        // over-shrunk axis to a single value.
        return resize(minX - x, minY - y, minZ - z, maxX + x, maxY + y, maxZ + z);
    }

    public BoundingBox expand(double amount) {
        return expand(amount, amount, amount);
    }

    public BoundingBox shift(double x, double y, double z) {
        return resize(minX + x, minY + y, minZ + z, maxX + x, maxY + y, maxZ + z);
    }

    /**
     * Where a ray from start along direction first enters the box, within maxDistance, or null.
     * A start inside the box hits at the start itself.
     */
    public RayTraceResult rayTrace(Vector start, Vector direction, double maxDistance) {
        if (direction.lengthSquared() == 0) throw new IllegalArgumentException("Direction's magnitude is 0!");
        if (maxDistance < 0) return null;
        Vector dir = direction.clone().normalize();
        double[] origin = {start.getX(), start.getY(), start.getZ()};
        double[] d = {dir.getX(), dir.getY(), dir.getZ()};
        double[] min = {minX, minY, minZ};
        double[] max = {maxX, maxY, maxZ};
        BlockFace[][] faces = {{BlockFace.WEST, BlockFace.EAST}, {BlockFace.DOWN, BlockFace.UP},
                {BlockFace.NORTH, BlockFace.SOUTH}};
        double entry = Double.NEGATIVE_INFINITY;
        double exit = Double.POSITIVE_INFINITY;
        BlockFace face = null;
        for (int axis = 0; axis < 3; axis++) {
            if (d[axis] == 0) {
                if (origin[axis] < min[axis] || origin[axis] > max[axis]) return null;
                continue;
            }
            double t1 = (min[axis] - origin[axis]) / d[axis];
            double t2 = (max[axis] - origin[axis]) / d[axis];
            // Entering through the min side means the ray travels in the positive direction.
            BlockFace enterFace = d[axis] > 0 ? faces[axis][0] : faces[axis][1];
            double near = Math.min(t1, t2);
            double far = Math.max(t1, t2);
            if (near > entry) {
                entry = near;
                face = enterFace;
            }
            exit = Math.min(exit, far);
        }
        if (entry > exit || exit < 0) return null;
        // With the start inside the box, this reports the start and a null face, whereas Bukkit's
        // rayTrace reports the point and face where the ray leaves the box.
        double t = Math.max(entry, 0);
        if (t > maxDistance) return null;
        Vector hit = start.clone().add(dir.multiply(t));
        return new RayTraceResult(hit, entry < 0 ? null : face);
    }

    @Override
    public BoundingBox clone() {
        try {
            return (BoundingBox) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BoundingBox that && minX == that.minX && minY == that.minY
                && minZ == that.minZ && maxX == that.maxX && maxY == that.maxY && maxZ == that.maxZ;
    }

    @Override
    public int hashCode() {
        return Objects.hash(minX, minY, minZ, maxX, maxY, maxZ);
    }

    @Override
    public String toString() {
        return "BoundingBox [minX=" + minX + ", minY=" + minY + ", minZ=" + minZ + ", maxX=" + maxX
                + ", maxY=" + maxY + ", maxZ=" + maxZ + "]";
    }
}
