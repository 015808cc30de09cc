package unnamed;

import java.io.File;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.ixlanor.quickchat.Quickchat;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Per-player "chat off" and "PMs off" flags, saved through the StorageProvider, and the
 * chat-settings menu file.
 */
public class MuteManager {

    private final Quickchat plugin;
    private final FileConfiguration settingsConfig;
    private final Set<UUID> chatDisabled = ConcurrentHashMap.newKeySet();
    private final Set<UUID> pmsDisabled = ConcurrentHashMap.newKeySet();

    public MuteManager(Quickchat plugin) {
        this.plugin = plugin;
        File file = new File(plugin.getDataFolder(), "menus/chat-settings.yml");
        if (!file.exists()) plugin.saveResource("menus/chat-settings.yml", false);
        this.settingsConfig = YamlConfiguration.loadConfiguration(file);
    }

    /**
     * The chat-settings menu file (menus/chat-settings.yml).
     */
    public FileConfiguration getSettingsConfig() {
        return settingsConfig;
    }

    /**
     * Turns public chat off for the player, or back on, and saves it.
     */
    public void toggleChat(UUID uuid) {
        if (!chatDisabled.remove(uuid)) chatDisabled.add(uuid);
        save(uuid);
    }

    /**
     * Turns private messages off for the player, or back on, and saves it.
     */
    public void togglePms(UUID uuid) {
        if (!pmsDisabled.remove(uuid)) pmsDisabled.add(uuid);
        save(uuid);
    }

    public boolean isChatDisabled(UUID uuid) {
        return chatDisabled.contains(uuid);
    }

    public boolean isPmsDisabled(UUID uuid) {
        return pmsDisabled.contains(uuid);
    }

    /**
     * Applies the flags loaded from storage when the player joins.
     */
    public void loadPlayerData(UUID uuid, boolean chatOff, boolean pmsOff) {
        if (chatOff) chatDisabled.add(uuid); else chatDisabled.remove(uuid);
        if (pmsOff) pmsDisabled.add(uuid); else pmsDisabled.remove(uuid);
    }

    public void unloadPlayerData(UUID uuid) {
        chatDisabled.remove(uuid);
        pmsDisabled.remove(uuid);
    }

    private void save(UUID uuid) {
        plugin.getStorageProvider().saveSettings(uuid, isChatDisabled(uuid), isPmsDisabled(uuid));
    }
}
