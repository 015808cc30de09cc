package unnamed;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Holder of the color menu's inventories; it remembers which page is shown.
 */
public class MenuHolder implements InventoryHolder {

    private final int page;

    public MenuHolder(int page) {
        this.page = page;
    }

    /**
     * The page shown, counted from 1.
     */
    public int getPage() {
        return page;
    }

    /**
     * The menu is recognised by its holder only, so no inventory is kept here.
     */
    @Override
    public Inventory getInventory() {
        return null;
    }
}
