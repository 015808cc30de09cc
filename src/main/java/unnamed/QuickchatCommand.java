/*
 * Handles the reload subcommand. It replies with usage unless there is exactly one argument equal
 * to reload, ignoring case. It then checks the admin permission, reloads the plugin and confirms.
 * Every reply text comes from the staff chat manager's message lookup.
 */
package unnamed;

import net.ixlanor.quickchat.Quickchat;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/**
 * /quickchat reload: reloads the configuration and every manager.
 */
public class QuickchatCommand implements CommandExecutor {

    private final Quickchat plugin;

    public QuickchatCommand(Quickchat plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length != 1 || !args[0].equalsIgnoreCase("reload")) {
            sender.sendMessage(plugin.getStaffChatManager().getMessage("commands.usage.quickchat"));
            return true;
        }
        // Checked after the argument test, so a sender without quickchat.admin who mistypes sees
        // the usage text, not the permission error.
        if (!sender.hasPermission("quickchat.admin")) {
            sender.sendMessage(plugin.getStaffChatManager().getMessage("commands.errors.no-permission"));
            return true;
        }
        plugin.reload();
        sender.sendMessage(plugin.getStaffChatManager().getMessage("commands.quickchat.reloaded"));
        return true;
    }
}
