/*
 * Boss bar of the stand-in server: implements Bukkit's BossBar. Holds title, colour, style,
 * progress, visibility and the players who see it, and prints to each of them what they would see
 * whenever that changes ("[to Alex] [boss bar] title (40%)", "[boss bar removed] title").
 */
package standin.server;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;

final class StandInBossBar implements BossBar {

    private final StandInServer server;
    private final List<Player> players = new CopyOnWriteArrayList<>();
    private String title;
    private BarColor color;
    private BarStyle style;
    private double progress = 1.0;
    private boolean visible = true;
    private String lastShown;

    StandInBossBar(StandInServer server, String title, BarColor color, BarStyle style) {
        this.server = server;
        this.title = title == null ? "" : title;
        this.color = color;
        this.style = style;
    }

    // What a viewer sees, or null while the bar is hidden or has no title yet.
    private String shown() {
        if (!visible || title.isBlank()) return null;
        return "[boss bar] " + title + " (" + Math.round(progress * 100) + "%)";
    }

    // Prints the bar to every viewer when what they see changed.
    private void refresh() {
        String now = shown();
        if (now != null && !now.equals(lastShown)) {
            for (Player player : players) server.printTo(player.getName(), now);
        }
        lastShown = now;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void setTitle(String title) {
        this.title = title == null ? "" : title;
        refresh();
    }

    @Override
    public BarColor getColor() {
        return color;
    }

    @Override
    public void setColor(BarColor color) {
        this.color = color;
    }

    @Override
    public BarStyle getStyle() {
        return style;
    }

    @Override
    public void setStyle(BarStyle style) {
        this.style = style;
    }

    @Override
    public double getProgress() {
        return progress;
    }

    @Override
    public void setProgress(double progress) {
        if (progress < 0.0 || progress > 1.0) throw new IllegalArgumentException("Progress must be between 0.0 and 1.0 (" + progress + ")");
        this.progress = progress;
        refresh();
    }

    @Override
    public void addPlayer(Player player) {
        if (players.contains(player)) return;
        players.add(player);
        if (shown() != null) server.printTo(player.getName(), shown());
        lastShown = shown();
    }

    @Override
    public void removePlayer(Player player) {
        if (players.remove(player) && visible) server.printTo(player.getName(), "[boss bar removed] " + title);
    }

    @Override
    public void removeAll() {
        for (Player player : new ArrayList<>(players)) removePlayer(player);
    }

    @Override
    public List<Player> getPlayers() {
        return new ArrayList<>(players);
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public void setVisible(boolean visible) {
        if (this.visible == visible) return;
        this.visible = visible;
        if (!visible) {
            for (Player player : players) server.printTo(player.getName(), "[boss bar hidden] " + title);
        }
        refresh();
    }
}
