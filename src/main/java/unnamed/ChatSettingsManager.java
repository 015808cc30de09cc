package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import net.ixlanor.quickchat.Quickchat;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * Applies the chat-settings text replacements and keeps the chat log.
 */
public class ChatSettingsManager {
    private final Quickchat plugin;
    private boolean logChat;
    private File logFile;
    /**
     * Kept in config order, since one replacement may change what a later one finds.
     */
    private Map<String, String> replacements;

    public ChatSettingsManager(Quickchat plugin) {
        this.plugin = plugin;
        reload();
    }

    /**
     * Reads chat-settings.* again.
     */
    public void reload() {
        this.logChat = plugin.getConfig().getBoolean("chat-settings.log-chat", false);
        this.logFile = new File(plugin.getDataFolder(), plugin.getConfig().getString("chat-settings.log-file", "chat.log"));
        Map<String, String> loaded = new LinkedHashMap<>();
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("chat-settings.replacements");
        if (section != null) {
            for (String key : section.getKeys(false)) {
                loaded.put(key, section.getString(key, ""));
            }
        }
        this.replacements = loaded;
    }

    /**
     * Logs the text as the player's chat line and returns it with the replacements applied.
     */
    public String processMessage(Player player, String text) {
        logChat(text, player.getName());
        String result = text;
        for (Map.Entry<String, String> replacement : replacements.entrySet()) {
            result = result.replace(replacement.getKey(), replacement.getValue());
        }
        return result;
    }

    /**
     * Appends "[yyyy-MM-dd HH:mm:ss] sender: raw" to the chat log file when log-chat is on.
     * Chat arrives from several threads, so writes are serialized.
     */
    public synchronized void logChat(String raw, String sender) {
        if (!logChat) {
            return;
        }
        String line = "[" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "] " + sender + ": " + raw + System.lineSeparator();
        try {
            logFile.getParentFile().mkdirs();
            Files.write(logFile.toPath(), line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            plugin.getLogger().warning("Could not write the chat log: " + e.getMessage());
        }
    }
}
