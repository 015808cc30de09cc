// Stand-in for the Bukkit API (not the real Bukkit): whatever owns an inventory, such as a menu.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
