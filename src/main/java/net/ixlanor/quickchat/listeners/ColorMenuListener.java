/*
 * Handles clicks in any inventory whose holder is a MenuHolder, the paged chat colour and style
 * menu. Clicks are checked in this order: base permission, reset slot, next and previous page,
 * style option, then colour option. The current page is stored in the holder, so each reopen
 * passes the page explicitly.
 */
package net.ixlanor.quickchat.listeners;

import net.ixlanor.quickchat.Quickchat;
import net.ixlanor.quickchat.utils.ColorUtils;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;

import unnamed.ColorMenuManager;
import unnamed.MenuHolder;

public class ColorMenuListener implements Listener {

    private final Quickchat plugin;

    public ColorMenuListener(Quickchat plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }
        ColorMenuManager manager = plugin.getChatColorsManager();

        if (!(event.getInventory().getHolder() instanceof MenuHolder)) {
            return;
        }

        // Every click in the menu is cancelled, including clicks in empty or unrecognised slots.
        event.setCancelled(true);

        if (event.getCurrentItem() == null) {
            return;
        }

        Player player = (Player) event.getWhoClicked();

        // Without the base permission, any click closes the menu.
        if (!player.hasPermission("quickchat.menucolors")) {
            player.sendMessage(manager.getMessage("no-permission").replace("%permission%", "quickchat.menucolors"));
            manager.playSound(player, "no-permission");
            player.closeInventory();
            return;
        }

        int slot = event.getRawSlot();

        // The reset slot is checked before page lookup, so reset works on every page.
        if (manager.isResetSlot(slot)) {
            manager.resetColor(player);
            player.sendMessage(manager.getMessage("color-reset"));
            manager.playSound(player, "success");
            player.closeInventory();
            return;
        }

        MenuHolder holder = (MenuHolder) event.getInventory().getHolder();
        int currentPage = holder.getPage();

        // Pages start at 1. Example: "previous" on page 2 opens page 1, and on page 1 the click
        // does nothing. "Next" opens a page only when the manager reports one.
        if (manager.isNextPageSlot(slot)) {
            if (manager.hasNextPage(currentPage)) {
                manager.openMenu(player, currentPage + 1);
                manager.playSound(player, "click");
            }
            return;
        }
        if (manager.isPreviousPageSlot(slot)) {
            if (currentPage > 1) {
                manager.openMenu(player, currentPage - 1);
                manager.playSound(player, "click");
            }
            return;
        }

        // Styles are looked up before colours, so a slot that maps to both acts as a style. A
        // style toggle reopens the same page so the menu redraws with the new state and stays
        // open.
        ColorMenuManager.StyleOption styleOption = manager.getStyleOption(currentPage, slot);
        if (styleOption != null) {
            // The wildcard permission, or an option with no permission of its own, lets the toggle
            // through.
            if (!player.hasPermission("quickchat.styles.all") &&
                    styleOption.permission != null && !player.hasPermission(styleOption.permission)) {

                player.sendMessage(manager.getMessage("no-styles-permission")
                        .replace("%permission%", styleOption.permission));
                manager.playSound(player, "no-permission");
                player.closeInventory();
                return;
            }

            manager.toggleStyle(player, styleOption.code);

            manager.playSound(player, "click");
            manager.openMenu(player, currentPage);
            return;
        }

        ColorMenuManager.ColorOption colorOption = manager.getColorOption(currentPage, slot);

        // A colour option with a null code is ignored, and the click has no effect.
        if (colorOption != null && colorOption.code != null) {

            if (!player.hasPermission("quickchat.menucolors.all") &&
                    colorOption.permission != null && !player.hasPermission(colorOption.permission)) {

                player.sendMessage(manager.getMessage("no-colors-permission")
                        .replace("%permission%", colorOption.permission));
                manager.playSound(player, "no-permission");
                player.closeInventory();
                return;
            }

            // Choosing a colour closes the menu, unlike a style toggle. Only this message is
            // colourised here; other messages are sent as the manager returns them.
            manager.setColor(player, colorOption.code);
            player.sendMessage(ColorUtils.colorize(manager.getMessage("color-selected").replace("%color_name%", colorOption.name)));
            manager.playSound(player, "success");
            player.closeInventory();
            return;
        }
    }
}
