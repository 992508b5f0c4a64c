/*
 * Stand-in of Bukkit's Color for the stand-in server: an immutable ARGB colour value.
 */
package org.bukkit;

public final class Color {

    private final int alpha;
    private final int red;
    private final int green;
    private final int blue;

    private Color(int alpha, int red, int green, int blue) {
        this.alpha = channel("alpha", alpha);
        this.red = channel("red", red);
        this.green = channel("green", green);
        this.blue = channel("blue", blue);
    }

    public static Color fromARGB(int alpha, int red, int green, int blue) {
        return new Color(alpha, red, green, blue);
    }

    public static Color fromRGB(int red, int green, int blue) {
        return new Color(255, red, green, blue);
    }

    private static int channel(String name, int value) {
        if (value < 0 || value > 255) {
            throw new IllegalArgumentException(name + " is not between 0-255: " + value);
        }
        return value;
    }

    public int getAlpha() {
        return alpha;
    }

    public int getRed() {
        return red;
    }

    public int getGreen() {
        return green;
    }

    public int getBlue() {
        return blue;
    }

    public int asARGB() {
        return alpha << 24 | red << 16 | green << 8 | blue;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Color color && color.asARGB() == asARGB();
    }

    @Override
    public int hashCode() {
        return asARGB();
    }

    @Override
    public String toString() {
        return "Color:[argb0x" + Integer.toHexString(asARGB()).toUpperCase() + "]";
    }
}
