/*
 * Stand-in of Bukkit's PersistentDataHolder: anything carrying a persistent data container.
 */
package org.bukkit.persistence;

public interface PersistentDataHolder {

    PersistentDataContainer getPersistentDataContainer();
}
