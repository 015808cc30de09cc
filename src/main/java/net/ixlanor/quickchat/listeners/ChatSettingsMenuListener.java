/*
 * Handles clicks in the chat settings inventory, which it recognises by matching the open view
 * title against the colourised configured title. Every click in that menu is cancelled. A click on
 * the configured global-chat slot or PM slot toggles the player's own setting in the mute manager,
 * reports the new status, and redraws the open menu through the chatsettings command executor.
 */
package net.ixlanor.quickchat.listeners;

import java.util.UUID;

import net.ixlanor.quickchat.Quickchat;
import net.ixlanor.quickchat.utils.ColorUtils;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;

import unnamed.ChatSettingsCommand;

public class ChatSettingsMenuListener implements Listener {

    private final Quickchat plugin;

    public ChatSettingsMenuListener(Quickchat plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {

        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }

        // The settings config is read on every click, so title and slot values always come from
        // the current configuration.
        FileConfiguration cfg = plugin.getMuteManager().getSettingsConfig();

        String title = ColorUtils.colorize(cfg.getString("menu.title", "&8Ajustes de Chat"));

        // The menu is identified by title alone, so any inventory showing the same colourised
        // title is handled as this menu.
        if (!event.getView().getTitle().equals(title)) {
            return;
        }

        // Cancelled before the empty-slot check, so items cannot be moved even by clicks that do
        // nothing else.
        event.setCancelled(true);

        if (event.getCurrentItem() == null || event.getCurrentItem().getType() == Material.AIR) {
            return;
        }

        Player player = (Player) event.getWhoClicked();
        UUID uuid = player.getUniqueId();
        // Raw slots number the top inventory from 0, and the player's own inventory slots follow
        // after it.
        int clickedSlot = event.getRawSlot();

        int globalSlot = cfg.getInt("menu.global-chat-item.slot", -1);
        int pmsSlot = cfg.getInt("menu.pms-item.slot", -1);

        if (clickedSlot == globalSlot) {

            // The toggle happens first and the state is read afterwards, so the reported status is
            // the new value.
            plugin.getMuteManager().toggleChat(uuid);

            String status = plugin.getMuteManager().isChatDisabled(uuid) ?
                    cfg.getString("status-disabled", "&cDesactivado") :
                    cfg.getString("status-enabled", "&aActivado");

            String message = cfg.getString("messages.chat-disabled-broadcast", "&eHas %status% el chat.");
            String prefix = cfg.getString("messages.prefix", "");

            player.sendMessage(ColorUtils.colorize(prefix +
                    message.replace("%status%", status)));

            // The executor is cast to ChatSettingsCommand so the same open inventory can be
            // redrawn in place instead of being reopened.
            ChatSettingsCommand executor = (ChatSettingsCommand) plugin.getCommand("chatsettings").getExecutor();
            if (executor != null) {
                executor.updateMenu(player, event.getInventory());
            }

        } else if (clickedSlot == pmsSlot) {

            plugin.getMuteManager().togglePms(uuid);

            String status = plugin.getMuteManager().isPmsDisabled(uuid) ?
                    cfg.getString("status-disabled", "&cDesactivado") :
                    cfg.getString("status-enabled", "&aActivado");

            String message = cfg.getString("messages.pms-disabled-broadcast", "&eHas %status% los PMs.");
            String prefix = cfg.getString("messages.prefix", "");

            player.sendMessage(ColorUtils.colorize(prefix +
                    message.replace("%status%", status)));

            ChatSettingsCommand executor = (ChatSettingsCommand) plugin.getCommand("chatsettings").getExecutor();
            if (executor != null) {
                executor.updateMenu(player, event.getInventory());
            }
        }
    }
}
