// Stand-in for the Bukkit API (not the real Bukkit): a plug-in's plugin.yml.
package org.bukkit.plugin;

import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public class PluginDescriptionFile {
    private final YamlConfiguration yaml;

    /**
     * Unlike Bukkit, which throws InvalidDescriptionException when name, version or main is
     * missing or invalid, this stub accepts any YAML, and missing keys read as null.
     */
    public PluginDescriptionFile(Reader reader) {
        this.yaml = YamlConfiguration.loadConfiguration(reader);
    }

    public PluginDescriptionFile(String name, String version, String main) {
        this.yaml = new YamlConfiguration();
        yaml.set("name", name);
        yaml.set("version", version);
        yaml.set("main", main);
    }

    public String getName() {
        return yaml.getString("name");
    }

    public String getVersion() {
        return yaml.getString("version");
    }

    public String getMain() {
        return yaml.getString("main");
    }

    public String getFullName() {
        return getName() + " v" + getVersion();
    }

    public List<String> getAuthors() {
        List<String> authors = new ArrayList<>(yaml.getStringList("authors"));
        if (yaml.isSet("author")) authors.add(0, yaml.getString("author"));
        return authors;
    }

    public Map<String, Map<String, Object>> getCommands() {
        Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
        ConfigurationSection section = yaml.getConfigurationSection("commands");
        if (section != null) {
            for (String name : section.getKeys(false)) {
                ConfigurationSection command = section.getConfigurationSection(name);
                commands.put(name, command == null ? new LinkedHashMap<>() : command.getValues(false));
            }
        }
        return commands;
    }

    /** The permission's declared default (true, false, op, not op), or null when undeclared. */
    public String getPermissionDefault(String permission) {
        ConfigurationSection section = yaml.getConfigurationSection("permissions");
        Object value = section == null || !section.isConfigurationSection(permission) ? null
                : section.getConfigurationSection(permission).get("default");
        return value == null ? null : String.valueOf(value);
    }
}
