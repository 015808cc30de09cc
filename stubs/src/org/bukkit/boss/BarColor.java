// Stand-in for the Bukkit API (not the real Bukkit): boss bar colors.
package org.bukkit.boss;

public enum BarColor {
    PINK, BLUE, RED, GREEN, YELLOW, PURPLE, WHITE
}
