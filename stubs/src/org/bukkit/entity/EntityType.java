// Stand-in for the Bukkit API (not the real Bukkit): entity types (only those named by the libraries the plug-in shades).
package org.bukkit.entity;

public enum EntityType {
    PLAYER, PIG, COW, SHEEP, ZOMBIE, SKELETON, CREEPER, UNKNOWN
}
