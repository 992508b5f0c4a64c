/*
 * Stand-in of Bukkit's PersistentDataContainer: typed custom data stored on entities, item metas
 * and block entities, kept across restarts.
 */
package org.bukkit.persistence;

import io.papermc.paper.persistence.PersistentDataContainerView;
import org.bukkit.NamespacedKey;

public interface PersistentDataContainer extends PersistentDataContainerView {

    // Replaces any value under the key; the value must not be null.
    <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value);
}
