/*
 * Stand-in of Bukkit's Metadatable for the stand-in server, which implements it: tells whether
 * some plugin attached metadata under a key (Citizens marks its NPC entities with "NPC").
 */
package org.bukkit.metadata;

public interface Metadatable {

    boolean hasMetadata(String metadataKey);
}
