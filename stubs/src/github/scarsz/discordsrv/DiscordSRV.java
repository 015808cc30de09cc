// Stand-in for DiscordSRV (not the real plug-in): prints what it would send to Discord.
package github.scarsz.discordsrv;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public class DiscordSRV extends JavaPlugin {
    public static final PluginDescriptionFile DESCRIPTION = new PluginDescriptionFile("DiscordSRV", "1.28.0", DiscordSRV.class.getName());

    public static DiscordSRV getPlugin() {
        return (DiscordSRV) Bukkit.getPluginManager().getPlugin("DiscordSRV");
    }

    /**
     * Always returns "global" here, whatever channels are configured; DiscordSRV returns the name
     * of its configured main channel.
     */
    public String getMainChatChannel() {
        return "global";
    }

    public void processChatMessage(Player player, String message, String channel, boolean cancelled) {
        if (!cancelled) {
            Bukkit.getServer().print("[DiscordSRV] #" + channel + " <- " + player.getName() + ": " + message);
        }
    }
}
