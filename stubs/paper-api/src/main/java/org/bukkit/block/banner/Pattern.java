/*
 * Stand-in of Bukkit's banner Pattern for the stand-in server: one immutable banner layer, a
 * colour and a shape.
 */
package org.bukkit.block.banner;

import java.util.Objects;

import org.bukkit.DyeColor;

public final class Pattern {

    private final DyeColor color;
    private final PatternType pattern;

    public Pattern(DyeColor color, PatternType pattern) {
        this.color = Objects.requireNonNull(color, "color");
        this.pattern = Objects.requireNonNull(pattern, "pattern");
    }

    public DyeColor getColor() {
        return color;
    }

    public PatternType getPattern() {
        return pattern;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Pattern that && color == that.color && pattern == that.pattern;
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, pattern);
    }
}
