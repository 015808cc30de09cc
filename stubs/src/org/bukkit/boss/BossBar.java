// Stand-in for the Bukkit API (not the real Bukkit): a boss bar; each player it is shown to or hidden from gets a line.
package org.bukkit.boss;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class BossBar {
    private String title;
    private BarColor color;
    private BarStyle style;
    private double progress = 1.0;
    private boolean visible = true;
    private final List<Player> players = new ArrayList<>();

    public BossBar(String title, BarColor color, BarStyle style) {
        this.title = title;
        this.color = color;
        this.style = style;
    }

    private void show(Player player, boolean shown) {
        Bukkit.getServer().print("[" + player.getName() + "] boss bar " + (shown ? "shown: " + title + " (" + color + ", " + style + ")" : "removed"));
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public BarColor getColor() {
        return color;
    }

    public void setColor(BarColor color) {
        this.color = color;
    }

    public BarStyle getStyle() {
        return style;
    }

    public void setStyle(BarStyle style) {
        this.style = style;
    }

    public double getProgress() {
        return progress;
    }

    public void setProgress(double progress) {
        this.progress = progress;
    }

    public void addPlayer(Player player) {
        if (players.contains(player)) return;
        players.add(player);
        if (visible) show(player, true);
    }

    public void removePlayer(Player player) {
        if (players.remove(player) && visible) show(player, false);
    }

    public void removeAll() {
        for (Player player : new ArrayList<>(players)) removePlayer(player);
    }

    public List<Player> getPlayers() {
        return new ArrayList<>(players);
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        if (this.visible == visible) return;
        this.visible = visible;
        for (Player player : players) show(player, visible);
    }
}
