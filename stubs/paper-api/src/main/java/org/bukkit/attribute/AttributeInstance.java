/*
 * Stand-in of Bukkit's AttributeInstance for the stand-in server, which implements it: one
 * attribute of an entity with its base value and its value after modifiers.
 */
package org.bukkit.attribute;

public interface AttributeInstance {

    Attribute getAttribute();

    double getBaseValue();

    void setBaseValue(double value);

    // Base value with all modifiers applied.
    double getValue();
}
