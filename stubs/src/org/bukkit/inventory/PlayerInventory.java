// Stand-in for the Bukkit API (not the real Bukkit): a player's own inventory; only the held item matters here.
package org.bukkit.inventory;

public class PlayerInventory {
    private ItemStack mainHand;

    public ItemStack getItemInMainHand() {
        return mainHand == null ? new ItemStack(org.bukkit.Material.AIR) : mainHand;
    }

    public ItemStack getItemInHand() {
        return getItemInMainHand();
    }

    public void setItemInMainHand(ItemStack item) {
        this.mainHand = item;
    }
}
