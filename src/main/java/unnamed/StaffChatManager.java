package unnamed;

import java.io.File;

import net.ixlanor.quickchat.Quickchat;
import net.ixlanor.quickchat.redis.RedisManager;
import net.ixlanor.quickchat.utils.ColorUtils;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Holds the command messages (messages.yml) and sends staff chat.
 */
public class StaffChatManager {

    private final Quickchat plugin;
    private FileConfiguration messages;

    public StaffChatManager(Quickchat plugin) {
        this.plugin = plugin;
        reload();
    }

    /**
     * Re-reads messages.yml, copying the bundled one first when the file is absent.
     */
    public void reload() {
        File file = new File(plugin.getDataFolder(), "messages.yml");
        if (!file.exists()) plugin.saveResource("messages.yml", false);
        messages = YamlConfiguration.loadConfiguration(file);
    }

    /**
     * The colorized message at the path in messages.yml; the path itself when it is missing.
     */
    public String getMessage(String path) {
        return ColorUtils.colorize(messages.getString(path, path));
    }

    /**
     * Sends a staff chat line (staff-chat.format) to the console and every holder of
     * quickchat.staffchat, and to the other servers when Redis is on.
     */
    public void sendStaffMessage(CommandSender sender, String message) {
        String formatted = plugin.getConfigManager().getString("staff-chat.format", "&c[Staff] &e{player}&7: &f{message}")
                .replace("{player}", sender.getName())
                .replace("{message}", message);
        String colored = ColorUtils.colorize(formatted);

        Bukkit.getConsoleSender().sendMessage(colored);
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.hasPermission("quickchat.staffchat")) {
                player.sendMessage(colored);
            }
        }

        RedisManager redis = plugin.getRedisManager();
        if (redis != null && redis.isEnabled()) {
            redis.publishStaffChat(sender.getName(), formatted);
        }
    }
}
