/*
 * Loads a player's stored chat data on join and clears the managers' in-memory state for that
 * player on quit. On join, storage is read in an asynchronous task, then a second scheduled task
 * fills the colour, ignore and mute managers and announces the join over Redis. Quit cleanup runs
 * directly in the event handler. MONITOR priority makes both handlers run after listeners at lower
 * priorities.
 */
package net.ixlanor.quickchat.listeners;

import java.util.UUID;

import net.ixlanor.quickchat.Quickchat;
import net.ixlanor.quickchat.storage.StorageProvider;
import net.ixlanor.quickchat.utils.FoliaUtils;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

import unnamed.ColorMenuManager;
import unnamed.IgnoreManager;

public class PlayerConnectionListener implements Listener {

    private final Quickchat plugin;

    public PlayerConnectionListener(Quickchat plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent event) {
        final UUID uuid = event.getPlayer().getUniqueId();

        FoliaUtils.runTaskAsynchronously(plugin, () -> {
            // A blocking storage read kept off the scheduled task that touches the managers. The
            // result is captured for the inner task.
            final StorageProvider.PlayerData data = plugin.getStorageProvider().loadAllPlayerData(uuid);

            FoliaUtils.runTask(plugin, () -> {
                // The player may leave while the data loads. Stopping here avoids filling the
                // managers after the quit handler has already cleared them.
                if (!event.getPlayer().isOnline()) return;

                ColorMenuManager colorsManager = plugin.getChatColorsManager();
                if (colorsManager != null) {
                    // The player is refreshed after loading so the stored colour and styles take
                    // effect straight away.
                    colorsManager.loadPlayerData(uuid, data.getColor(), data.getStyles());
                    colorsManager.refreshPlayer(event.getPlayer());
                }

                IgnoreManager ignoreManager = plugin.getIgnoreManager();
                if (ignoreManager != null) {
                    ignoreManager.internalLoadData(uuid, data.getIgnoredPlayers());
                }

                if (plugin.getMuteManager() != null) {
                    plugin.getMuteManager().loadPlayerData(uuid, data.isChatDisabled(), data.isPmsDisabled());
                }

                // The join is announced to other servers only after the data has loaded, while a
                // quit is published immediately.
                if (plugin.getRedisManager() != null && plugin.getRedisManager().isEnabled()) {
                    plugin.getRedisManager().publishPlayerJoin(event.getPlayer().getName());
                }
            });
        });
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {

        // The anti-popup manager is keyed by player name, while the other managers here are keyed
        // by UUID.
        final String playerName = event.getPlayer().getName();

        if (plugin.getAntiPopupManager() != null) {
            plugin.getAntiPopupManager().removePlayer(playerName);
        }

        final UUID uuid = event.getPlayer().getUniqueId();

        ColorMenuManager colorsManager = plugin.getChatColorsManager();
        if (colorsManager != null) {
            colorsManager.unloadPlayerData(uuid);
        }

        IgnoreManager ignoreManager = plugin.getIgnoreManager();
        if (ignoreManager != null) {
            ignoreManager.internalUnloadData(uuid);
        }

        if (plugin.getMuteManager() != null) {
            plugin.getMuteManager().unloadPlayerData(uuid);
        }

        if (plugin.getPrivateMessageManager() != null) {
            plugin.getPrivateMessageManager().cleanupPlayer(uuid);
        }

        if (plugin.getMentionsManager() != null) {
            plugin.getMentionsManager().removePlayer(uuid);
        }

        if (plugin.getRedisManager() != null && plugin.getRedisManager().isEnabled()) {
            plugin.getRedisManager().publishPlayerQuit(event.getPlayer().getName());
        }
    }
}
