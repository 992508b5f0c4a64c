/*
 * Stand-in of Bukkit's BossBar for the stand-in server, which implements it: a bar at the top of
 * the screen shown to the players added to it while it is visible.
 */
package org.bukkit.boss;

import java.util.List;

import org.bukkit.entity.Player;

public interface BossBar {

    String getTitle();

    void setTitle(String title);

    BarColor getColor();

    void setColor(BarColor color);

    BarStyle getStyle();

    void setStyle(BarStyle style);

    // Fill from 0.0 to 1.0.
    double getProgress();

    // IllegalArgumentException outside 0.0..1.0.
    void setProgress(double progress);

    void addPlayer(Player player);

    void removePlayer(Player player);

    void removeAll();

    List<Player> getPlayers();

    boolean isVisible();

    void setVisible(boolean visible);
}
