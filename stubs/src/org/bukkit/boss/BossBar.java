// Stand-in for the Bukkit API (not the real Bukkit): a boss bar; each player it is shown to or hidden from gets a line.
package org.bukkit.boss;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class BossBar {
    private final String title;
    private final BarColor color;
    private final BarStyle style;
    private final List<Player> players = new ArrayList<>();

    public BossBar(String title, BarColor color, BarStyle style) {
        this.title = title;
        this.color = color;
        this.style = style;
    }

    public void addPlayer(Player player) {
        if (!players.contains(player)) {
            players.add(player);
            Bukkit.getServer().print("[" + player.getName() + "] boss bar shown: " + title + " (" + color + ", " + style + ")");
        }
    }

    public void removePlayer(Player player) {
        if (players.remove(player)) {
            Bukkit.getServer().print("[" + player.getName() + "] boss bar removed");
        }
    }

    public void removeAll() {
        for (Player player : new ArrayList<>(players)) removePlayer(player);
    }
}
