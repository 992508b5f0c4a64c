/*
 * Creates, registers and unregisters the expansion but hands it out only as Object, so callers
 * outside this package never name a PlaceholderAPI type. The value returned by register is the
 * handle that unregister expects.
 */
package com.jaldevik.livingrpg.integration.papi;

import com.jaldevik.livingrpg.LivingRPGPlugin;

/**
 * Keeps every reference to PlaceholderAPI's API inside this package, so the
 * plugin class only ever loads {@code PlaceholderValues} — which has no
 * PlaceholderAPI references and is therefore safe to load unconditionally.
 */
public final class PapiRegistrar {

    private PapiRegistrar() {
    }

    /**
     * @return the registered expansion (pass back to {@link #unregister} on
     *         disable), or {@code null} if PlaceholderAPI rejected registration.
     */
    public static Object register(LivingRPGPlugin plugin, PlaceholderValues values) {
        LivingRpgExpansion expansion = new LivingRpgExpansion(plugin, values);
        return expansion.register() ? expansion : null;
    }

    public static void unregister(Object expansion) {
        // Any other value is ignored, including the null from a rejected registration, so calling
        // unregister after a failed register does nothing.
        if (expansion instanceof LivingRpgExpansion registered) {
            registered.unregister();
        }
    }
}
