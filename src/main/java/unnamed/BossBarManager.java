package unnamed;

import net.ixlanor.quickchat.Quickchat;
import net.ixlanor.quickchat.utils.ColorUtils;

import org.bukkit.Bukkit;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Shows one boss bar (bossbar.*) to every online player while it is enabled.
 */
public class BossBarManager implements Listener {

    private final Quickchat plugin;
    /** Null while the bar is disabled. */
    private BossBar bossBar;

    public BossBarManager(Quickchat plugin) {
        this.plugin = plugin;
        Bukkit.getPluginManager().registerEvents(this, plugin);
        load();
    }

    /**
     * Creates the bar from the config and shows it to the online players, when enabled.
     */
    private void load() {
        ChatConfig config = plugin.getConfigManager();
        if (!config.getBoolean("bossbar.enabled", false)) {
            return;
        }
        String text = ColorUtils.colorize(config.getString("bossbar.text", "&bWelcome to the server!"));
        BarColor color = readEnum(BarColor.class, "bossbar.color", "BLUE");
        BarStyle style = readEnum(BarStyle.class, "bossbar.style", "SOLID");
        bossBar = Bukkit.createBossBar(text, color, style);
        for (Player player : Bukkit.getOnlinePlayers()) {
            bossBar.addPlayer(player);
        }
    }

    /**
     * The constant named at the path (any case); the default, with a warning, when it is invalid.
     */
    private <E extends Enum<E>> E readEnum(Class<E> type, String path, String def) {
        String value = plugin.getConfigManager().getString(path, def);
        try {
            return Enum.valueOf(type, value.toUpperCase());
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Invalid " + path + ": " + value + ". Using " + def + " instead.");
            return Enum.valueOf(type, def);
        }
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        if (bossBar != null) {
            bossBar.addPlayer(event.getPlayer());
        }
    }

    /**
     * Re-reads bossbar.* and shows the new bar, or none when disabled.
     */
    public void reload() {
        shutdown();
        load();
    }

    /**
     * Removes the bar from every player.
     */
    public void shutdown() {
        if (bossBar != null) {
            bossBar.removeAll();
            bossBar = null;
        }
    }
}
