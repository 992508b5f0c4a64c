/*
 * Stand-in of Bukkit's EventPriority for the stand-in server: the order listeners run in, lowest
 * slot first. MONITOR runs last and is meant for observing the outcome only.
 */
package org.bukkit.event;

public enum EventPriority {
    LOWEST(0),
    LOW(1),
    NORMAL(2),
    HIGH(3),
    HIGHEST(4),
    MONITOR(5);

    private final int slot;

    EventPriority(int slot) {
        this.slot = slot;
    }

    public int getSlot() {
        return slot;
    }
}
