/*
 * Stand-in of Bukkit's Registry for the stand-in server: keyed lookup of the constants of one
 * kind. Only the entity type registry is provided, built from the EntityType enum.
 */
package org.bukkit;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.entity.EntityType;

public interface Registry<T extends Keyed> extends Iterable<T> {

    Registry<EntityType> ENTITY_TYPE = new SimpleRegistry<>(EntityType.class);

    // Null when nothing is registered under the key.
    T get(NamespacedKey key);

    // A registry over the constants of an enum, keyed by each constant's getKey().
    final class SimpleRegistry<T extends Enum<T> & Keyed> implements Registry<T> {

        private final Map<NamespacedKey, T> byKey = new LinkedHashMap<>();

        public SimpleRegistry(Class<T> type) {
            for (T value : type.getEnumConstants()) {
                NamespacedKey key = value.getKey();
                if (key != null) byKey.put(key, value);
            }
        }

        @Override
        public T get(NamespacedKey key) {
            return byKey.get(key);
        }

        @Override
        public Iterator<T> iterator() {
            return Collections.unmodifiableCollection(byKey.values()).iterator();
        }
    }
}
