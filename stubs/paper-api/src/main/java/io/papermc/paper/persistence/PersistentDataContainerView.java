/*
 * Stand-in of Paper's PersistentDataContainerView: the read side of a persistent data container,
 * values stored under namespaced keys with a PersistentDataType.
 */
package io.papermc.paper.persistence;

import java.util.Set;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataType;

public interface PersistentDataContainerView {

    // True when a value is stored under the key and its stored form matches the type.
    <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type);

    // Null when nothing is stored; IllegalArgumentException when the stored value has another type.
    <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type);

    Set<NamespacedKey> getKeys();

    boolean isEmpty();
}
