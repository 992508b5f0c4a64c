/*
 * Stand-in of Bukkit's Attributable for the stand-in server: something (a living entity) that
 * has attributes.
 */
package org.bukkit.attribute;

public interface Attributable {

    // Null when the entity does not have this attribute.
    AttributeInstance getAttribute(Attribute attribute);
}
