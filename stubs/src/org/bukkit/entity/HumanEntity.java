// Stand-in for the Bukkit API (not the real Bukkit): a human entity, such as a player.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

public interface HumanEntity extends CommandSender {
    void closeInventory();
}
