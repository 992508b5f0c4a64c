/*
 * Stand-in of Bukkit's PluginBase for the stand-in server: gives a plugin its name from its
 * descriptor and makes two plugins equal when their names are.
 */
package org.bukkit.plugin;

public abstract class PluginBase implements Plugin {

    @Override
    public final String getName() {
        return getDescription().getName();
    }

    @Override
    public final int hashCode() {
        return getName().hashCode();
    }

    @Override
    public final boolean equals(Object obj) {
        return this == obj || obj instanceof Plugin other && getName().equals(other.getName());
    }
}
