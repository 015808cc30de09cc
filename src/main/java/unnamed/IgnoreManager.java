package unnamed;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.ixlanor.quickchat.Quickchat;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * The ignore lists of online players, saved through the StorageProvider on every change.
 */
public class IgnoreManager {

    private final Quickchat plugin;
    private final Map<UUID, CopyOnWriteArrayList<UUID>> ignored = new ConcurrentHashMap<>();

    public IgnoreManager(Quickchat plugin) {
        this.plugin = plugin;
    }

    /**
     * True when the recipient ignores the sender.
     */
    public boolean isIgnored(Player recipient, Player sender) {
        return getIgnoredPlayers(recipient).contains(sender.getUniqueId());
    }

    /**
     * Adds the target to the player's list; false when it was already there.
     */
    public boolean ignorePlayer(Player player, Player target) {
        CopyOnWriteArrayList<UUID> list = ignored.computeIfAbsent(player.getUniqueId(), k -> new CopyOnWriteArrayList<>());
        if (!list.addIfAbsent(target.getUniqueId())) {
            return false;
        }
        plugin.getStorageProvider().saveIgnored(player.getUniqueId(), list);
        return true;
    }

    /**
     * Removes the target from the player's list; false when it was not there.
     */
    public boolean unignorePlayer(Player player, Player target) {
        List<UUID> list = ignored.get(player.getUniqueId());
        if (list == null || !list.remove(target.getUniqueId())) {
            return false;
        }
        plugin.getStorageProvider().saveIgnored(player.getUniqueId(), list);
        return true;
    }

    public List<UUID> getIgnoredPlayers(Player player) {
        List<UUID> list = ignored.get(player.getUniqueId());
        return list != null ? list : List.of();
    }

    /**
     * Applies the list loaded from storage when the player joins.
     */
    public void internalLoadData(UUID uuid, List<UUID> list) {
        ignored.put(uuid, new CopyOnWriteArrayList<>(list));
    }

    public void internalUnloadData(UUID uuid) {
        ignored.remove(uuid);
    }

    /**
     * Saves every loaded list (called when the plug-in is disabled).
     */
    public void saveIgnoredPlayers() {
        ignored.forEach(plugin.getStorageProvider()::saveIgnored);
    }

    /**
     * Reads the online players' lists from storage again.
     */
    public void reload() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            internalLoadData(player.getUniqueId(), plugin.getStorageProvider().loadAllPlayerData(player.getUniqueId()).getIgnoredPlayers());
        }
    }
}
