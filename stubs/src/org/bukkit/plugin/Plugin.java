// Stand-in for the Bukkit API (not the real Bukkit): a plug-in as the server sees it.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;

public interface Plugin {
    File getDataFolder();

    PluginDescriptionFile getDescription();

    FileConfiguration getConfig();

    Logger getLogger();

    String getName();

    boolean isEnabled();

    Server getServer();

    void onLoad();

    void onEnable();

    void onDisable();
}
