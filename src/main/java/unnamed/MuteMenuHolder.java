package unnamed;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Marks the global mute menu opened by ChatMuteManager.openMuteGUI.
 */
public class MuteMenuHolder implements InventoryHolder {

    /**
     * The menu is recognised by its holder only, so no inventory is kept here.
     */
    @Override
    public Inventory getInventory() {
        return null;
    }
}
