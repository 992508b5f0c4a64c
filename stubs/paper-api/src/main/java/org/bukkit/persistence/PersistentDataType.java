/*
 * Stand-in of Bukkit's PersistentDataType: how a complex value C is stored as a primitive P in a
 * persistent data container. The constants cover the primitives the plugin stores, where the
 * stored and the complex form are the same class.
 */
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {

    PersistentDataType<Byte, Byte> BYTE = new Primitive<>(Byte.class);
    PersistentDataType<Integer, Integer> INTEGER = new Primitive<>(Integer.class);
    PersistentDataType<String, String> STRING = new Primitive<>(String.class);

    Class<P> getPrimitiveType();

    Class<C> getComplexType();

    P toPrimitive(C complex);

    C fromPrimitive(P primitive);

    // A type stored as itself.
    final class Primitive<T> implements PersistentDataType<T, T> {
        private final Class<T> type;

        private Primitive(Class<T> type) {
            this.type = type;
        }

        @Override
        public Class<T> getPrimitiveType() {
            return type;
        }

        @Override
        public Class<T> getComplexType() {
            return type;
        }

        @Override
        public T toPrimitive(T complex) {
            return complex;
        }

        @Override
        public T fromPrimitive(T primitive) {
            return primitive;
        }
    }
}
