/*
 * Stand-in of WorldEdit's World for the stand-in server: a Bukkit world known by its name.
 */
package com.sk89q.worldedit.world;

public record World(String name) {
}
