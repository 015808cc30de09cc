/*
 * Wraps the plugin's main YAML configuration and reads chat settings from it: format maps copied
 * from the default-global section and from each subsection of groups, text-filter switches and
 * limits, the console log format, and Bukkit event priorities. The FileConfiguration is fetched
 * once at construction and refreshed only by reloadConfig, so every getter reads whatever was
 * loaded last. A missing key falls back to the default written in that getter.
 */
package unnamed;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ixlanor.quickchat.Quickchat;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.event.EventPriority;

/**
 * Manages configuration settings for QuickChat.
 */
public class ChatConfig {
    private final Quickchat plugin;
    /**
     * Reassigned in reloadConfig, because the plugin's configuration object has to be fetched
     * again after a reload.
     */
    private FileConfiguration config;

    public ChatConfig(Quickchat plugin) {
        this.plugin = plugin;
        this.config = plugin.getConfig();
    }

    public void reloadConfig() {
        // The plugin must reload before getConfig is read again; otherwise the cached field keeps
        // the old values.
        plugin.reloadConfig();
        this.config = plugin.getConfig();
    }

    /**
     * Copies only the direct children of default-global, because getKeys is called with false. A
     * nested section comes back as a ConfigurationSection value rather than as flattened paths.
     * When the section is absent, the method returns an empty, mutable map.
     */
    public Map<String, Object> getGlobalFormat() {
        Map<String, Object> format = new HashMap<>();
        ConfigurationSection globalSection = config.getConfigurationSection("default-global");
        if (globalSection != null) {
            for (String key : globalSection.getKeys(false)) {
                format.put(key, globalSection.get(key));
            }
        }
        return format;
    }

    /**
     * Builds one map for each direct child of groups, keyed by group name. A child that holds a
     * plain value instead of a section is skipped. With groups.admin.prefix and
     * groups.admin.suffix set, the result is {admin={prefix=..., suffix=...}}.
     */
    public Map<String, Map<String, Object>> getGroupFormats() {
        Map<String, Map<String, Object>> groupFormats = new HashMap<>();
        ConfigurationSection groupsSection = config.getConfigurationSection("groups");
        if (groupsSection != null) {
            for (String groupName : groupsSection.getKeys(false)) {
                ConfigurationSection groupSection = groupsSection.getConfigurationSection(groupName);
                if (groupSection != null) {
                    Map<String, Object> groupFormat = new HashMap<>();
                    for (String key : groupSection.getKeys(false)) {
                        groupFormat.put(key, groupSection.get(key));
                    }
                    groupFormats.put(groupName, groupFormat);
                }
            }
        }
        return groupFormats;
    }

    /**
     * Returns true without consulting the configuration. shouldInheritSuffixColor below does the
     * same.
     */
    public boolean shouldInheritGroupColor() {
        return true;
    }

    public boolean shouldInheritSuffixColor() {
        return true;
    }

    public boolean isDebugEnabled() {
        return config.getBoolean("settings.debug", false);
    }

    public String getString(String path, String defaultValue) {
        return config.getString(path, defaultValue);
    }

    public boolean getBoolean(String path, boolean defaultValue) {
        return config.getBoolean(path, defaultValue);
    }

    public List<String> getStringList(String path) {
        return config.getStringList(path);
    }

    /**
     * Reads event-priority.<eventName> and upper-cases it, so a lowercase value such as high
     * resolves to HIGH. When the name matches no EventPriority constant, the method logs a warning
     * and returns NORMAL.
     */
    public EventPriority getEventPriority(String eventName) {
        String priorityStr = config.getString("event-priority." + eventName, "NORMAL");
        try {
            return EventPriority.valueOf(priorityStr.toUpperCase());
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Invalid event priority: " + priorityStr + " for event: " + eventName + ". Using NORMAL instead.");
            return EventPriority.NORMAL;
        }
    }

    /**
     * Does the same lookup as getEventPriority with the key fixed to private-message. Its warning
     * names private messages instead of an event.
     */
    public EventPriority getPrivateMessageEventPriority() {
        String priorityStr = config.getString("event-priority.private-message", "NORMAL");
        try {
            return EventPriority.valueOf(priorityStr.toUpperCase());
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Invalid event priority: " + priorityStr + " for private messages. Using NORMAL instead.");
            return EventPriority.NORMAL;
        }
    }

    public boolean isReduceRepeatedCharactersEnabled() {
        return config.getBoolean("text-filters.reduce-repeated-characters", true);
    }

    /**
     * The defaults are up to 3 repeated characters, an 80 percent uppercase threshold and a
     * minimum length of 4 for the uppercase check.
     */
    public int getMaxRepeatedCharacters() {
        return config.getInt("text-filters.max-repeated-characters", 3);
    }

    public boolean isConvertUppercaseEnabled() {
        return config.getBoolean("text-filters.convert-uppercase", true);
    }

    public int getUppercaseThresholdPercentage() {
        return config.getInt("text-filters.uppercase-threshold-percentage", 80);
    }

    public int getMinUppercaseMessageLength() {
        return config.getInt("text-filters.min-uppercase-message-length", 4);
    }

    /**
     * The default holds percent-delimited placeholders and a {message} token. This getter returns
     * the raw string and substitutes none of them.
     */
    public String getConsoleLogFormat() {
        return config.getString("console-log-format", "[CHATLOG]%luckperms_prefix%%player_name%: {message}");
    }
}
