/*
 * Stand-in of a Lands area for the stand-in server: the claimed chunks of one land.
 */
package me.angeschossen.lands.api.land;

public record Area(String land) {
}
