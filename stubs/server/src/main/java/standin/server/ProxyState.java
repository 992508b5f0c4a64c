/*
 * Part of the stand-in server: the state behind the server's java.lang.reflect.Proxy objects
 * (entities, players, block states, the console). A subclass answers the methods with behaviour;
 * every other call falls back to generic properties (setX(v) stores X, getX()/isX()/hasX()
 * read it back, Paper's text(v)/text() pairs the same), interface default methods, or a neutral
 * default (false, 0, empty collection, the proxy itself for fluent methods, else null).
 */
package standin.server;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

abstract class ProxyState implements InvocationHandler {

    // Returned by answer() for methods the subclass leaves to the generic fallback.
    static final Object UNHANDLED = new Object();
    private static final Object NULL = new Object();

    private final Map<String, Object> properties = new ConcurrentHashMap<>();
    Object proxy;

    // Creates the proxy for this state, implementing the given interfaces.
    @SuppressWarnings("unchecked")
    <T> T bind(Class<?>... interfaces) {
        proxy = Proxy.newProxyInstance(interfaces[0].getClassLoader(), interfaces, this);
        return (T) proxy;
    }

    // Behaviour of the subclass: a result, or UNHANDLED.
    abstract Object answer(String name, Object[] args, Method method) throws Throwable;

    // Text for toString().
    abstract String describe();

    Object property(String name) {
        Object value = properties.get(name);
        return value == NULL ? null : value;
    }

    void property(String name, Object value) {
        properties.put(name, value == null ? NULL : value);
    }

    boolean flag(String name, boolean otherwise) {
        return property(name) instanceof Boolean value ? value : otherwise;
    }

    @Override
    public final Object invoke(Object self, Method method, Object[] args) throws Throwable {
        Object[] arguments = args == null ? new Object[0] : args;
        String name = method.getName();
        if (method.getDeclaringClass() == Object.class) {
            return switch (name) {
                case "equals" -> self == arguments[0];
                case "hashCode" -> System.identityHashCode(self);
                default -> describe();
            };
        }
        Object result = answer(name, arguments, method);
        if (result != UNHANDLED) return result;
        if (method.isDefault()) return InvocationHandler.invokeDefault(self, method, args);
        return fallback(name, arguments, method);
    }

    private Object fallback(String name, Object[] args, Method method) {
        Class<?> returns = method.getReturnType();
        boolean fluent = returns != void.class && returns.isInstance(proxy);
        if (args.length == 1 && name.startsWith("set") && name.length() > 3) {
            property(name.substring(3), args[0]);
            return fluent ? proxy : neutral(returns);
        }
        if (args.length == 1 && !name.startsWith("add") && !name.startsWith("remove")
                && (returns == void.class || fluent)) {
            property(name, args[0]);
            return fluent ? proxy : null;
        }
        if (args.length == 0 && returns != void.class) {
            String key = name.startsWith("get") ? name.substring(3)
                    : name.startsWith("is") || name.startsWith("has") ? name.substring(name.startsWith("is") ? 2 : 3)
                    : name;
            if (properties.containsKey(key)) {
                Object value = property(key);
                if (name.startsWith("has") && returns == boolean.class) {
                    return value instanceof Boolean bool ? bool : value != null;
                }
                if (value == null || wrap(returns).isInstance(value)) return value;
            }
            if (properties.containsKey(name)) {
                Object value = property(name);
                if (value == null || wrap(returns).isInstance(value)) return value;
            }
            if (Collection.class.isAssignableFrom(returns) || Map.class.isAssignableFrom(returns)) {
                Object empty = List.class.isAssignableFrom(returns) || returns == Collection.class ? new ArrayList<>()
                        : Set.class.isAssignableFrom(returns) ? new LinkedHashSet<>() : new LinkedHashMap<>();
                properties.put(key, empty);
                return empty;
            }
        }
        if (returns == Optional.class) return Optional.empty();
        if (fluent && !name.startsWith("get")) return proxy;
        return neutral(returns);
    }

    static Object neutral(Class<?> type) {
        if (!type.isPrimitive() || type == void.class) return null;
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        if (type == long.class) return 0L;
        if (type == double.class) return 0.0;
        if (type == float.class) return 0f;
        if (type == short.class) return (short) 0;
        if (type == byte.class) return (byte) 0;
        return (char) 0;
    }

    static Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive()) return type;
        if (type == boolean.class) return Boolean.class;
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == double.class) return Double.class;
        if (type == float.class) return Float.class;
        if (type == short.class) return Short.class;
        if (type == byte.class) return Byte.class;
        return Character.class;
    }
}
