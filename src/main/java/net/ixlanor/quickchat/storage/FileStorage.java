/*
 * Stores player data as one YAML file per UUID under the plugin's data folder. init must run
 * first, because it sets the folder that file() resolves against. Loading reads the whole file
 * into a PlayerData. Saving reloads the file, overwrites only the given keys and writes it back,
 * so keys written by other save calls survive.
 */
package net.ixlanor.quickchat.storage;

import java.io.File;
import java.io.IOException;
import java.util.UUID;
import java.util.logging.Level;

import net.ixlanor.quickchat.Quickchat;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Keeps one YAML file per player in the data folder's "data" directory.
 */
public class FileStorage extends StorageProvider {

    private final Quickchat plugin;
    private File folder;

    public FileStorage(Quickchat plugin) {
        this.plugin = plugin;
    }

    @Override
    public void init() {
        folder = new File(plugin.getDataFolder(), "data");
        // Creates the data directory and any missing parents; an existing directory is left as it
        // is.
        folder.mkdirs();
    }

    @Override
    public void close() {
    }

    @Override
    public PlayerData loadAllPlayerData(UUID uuid) {
        File file = file(uuid);
        // A player with no file gets the defaults, and nothing is written.
        if (!file.exists()) {
            return new PlayerData();
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        return new PlayerData(yaml.getString("color"), yaml.getStringList("styles"), yaml.getStringList("ignored"),
                yaml.getBoolean("chat_disabled", false), yaml.getBoolean("pms_disabled", false));
    }

    @Override
    protected void save(UUID uuid, String[] fields, Object... values) {
        File file = file(uuid);
        // A missing file loads as an empty configuration, so the first save creates it.
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        for (int i = 0; i < fields.length; i++) {
            // Fields and values pair by index. A List value is stored as a YAML list.
            yaml.set(fields[i], values[i]);
        }
        try {
            yaml.save(file);
        } catch (IOException e) {
            // A failed write is logged and not rethrown, so callers never see it.
            plugin.getLogger().log(Level.SEVERE, "Could not save the data of " + uuid, e);
        }
    }

    private File file(UUID uuid) {
        // The file name is the UUID's string form plus ".yml", one file per player.
        return new File(folder, uuid + ".yml");
    }
}
