/*
 * Stand-in of Paper's TextDisplay for the stand-in server: a display entity showing a text
 * component (speech bubbles).
 */
package org.bukkit.entity;

import net.kyori.adventure.text.Component;
import org.bukkit.Color;

public interface TextDisplay extends Display {

    void text(Component text);

    void setLineWidth(int width);

    // The colour includes alpha.
    void setBackgroundColor(Color color);

    void setDefaultBackground(boolean defaultBackground);

    void setSeeThrough(boolean seeThrough);

    void setShadowed(boolean shadowed);
}
