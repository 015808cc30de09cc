/*
 * Handles clicks in the staff mute menu, identified by a MuteMenuHolder. A click toggles either
 * the server-wide global chat mute or the private message mute through the chat manager, then
 * reopens the GUI so it shows the new state. A global chat toggle is broadcast to all players,
 * while a PM toggle is reported only to the player who clicked.
 */
package net.ixlanor.quickchat.listeners;

import net.ixlanor.quickchat.Quickchat;
import net.ixlanor.quickchat.utils.ColorUtils;

import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;

import unnamed.MuteMenuHolder;

public class MuteMenuListener implements Listener {

    private final Quickchat plugin;

    public MuteMenuListener(Quickchat plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }

        if (!(event.getInventory().getHolder() instanceof MuteMenuHolder)) {
            return;
        }

        // Every click in the menu is cancelled so its items cannot be taken.
        event.setCancelled(true);

        if (event.getCurrentItem() == null) {
            return;
        }

        Player player = (Player) event.getWhoClicked();
        int slot = event.getRawSlot();

        int chatSlot = plugin.getChatManager().getChatSlot();
        int pmsSlot = plugin.getChatManager().getPmsSlot();

        if (slot == chatSlot) {
            // The toggle returns the new state, where true means chat is now muted.
            // ChatProcessor.preProcess reads this flag for every message.
            boolean state = plugin.getChatManager().toggleGlobalChatMute();

            playClickSound(player);
            if (state) {

                String globalMuteMsg = plugin.getChatManager().getMessage("broadcast-muted", "&c&l[CHAT] &cGlobal chat has been muted by an administrator.");
                plugin.getServer().broadcastMessage(ColorUtils.colorize(globalMuteMsg));

            } else {
                String globalUnmuteMsg = plugin.getChatManager().getMessage("broadcast-unmuted", "&a&l[CHAT] &aGlobal chat has been unmuted.");
                plugin.getServer().broadcastMessage(ColorUtils.colorize(globalUnmuteMsg));
            }

            plugin.getChatManager().openMuteGUI(player);

        } else if (slot == pmsSlot) {
            boolean state = plugin.getChatManager().togglePrivateMessagesMute();

            playClickSound(player);

            // Both the message key and its fallback text are chosen from the new state. The
            // fallback is used when the key is missing from config.
            String statusKey = state ? "pms-muted" : "pms-unmuted";
            String defaultMsg = state ? "&cPrivate messages have been disabled." : "&aPrivate messages have been enabled.";
            player.sendMessage(ColorUtils.colorize(plugin.getChatManager().getMessage(statusKey, defaultMsg)));

            plugin.getChatManager().openMuteGUI(player);
        }
    }

    /**
     * If the first sound throws an exception or is missing on an older server, the enum constant
     * named CLICK is tried. If valueOf also fails, no sound plays and the error is ignored.
     */
    private void playClickSound(Player player) {
        // NoSuchFieldError is an Error, not an Exception, so the catch names it separately to
        // cover an enum constant that is missing at runtime.
        try {
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);
        } catch (Exception | NoSuchFieldError e) {
            try {
                player.playSound(player.getLocation(), Sound.valueOf("CLICK"), 1.0f, 1.0f);
            } catch (Exception ignored) {

            }
        }
    }
}
