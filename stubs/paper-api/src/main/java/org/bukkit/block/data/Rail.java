/*
 * Stand-in of Bukkit's Rail for the stand-in server: rail block data with its track shape.
 */
package org.bukkit.block.data;

public interface Rail extends Waterlogged {

    Shape getShape();

    void setShape(Shape shape);

    enum Shape {
        NORTH_SOUTH,
        EAST_WEST,
        ASCENDING_EAST,
        ASCENDING_WEST,
        ASCENDING_NORTH,
        ASCENDING_SOUTH,
        SOUTH_EAST,
        SOUTH_WEST,
        NORTH_WEST,
        NORTH_EAST
    }
}
