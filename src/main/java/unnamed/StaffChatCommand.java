/*
 * Gates the staff chat command and hands the message to the staff chat manager for delivery. The
 * checks run in a fixed order: the quickchat.staffchat permission, then the staff-chat.enabled
 * flag (on when absent), then at least one argument.
 */
package unnamed;

import net.ixlanor.quickchat.Quickchat;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/**
 * /staffchat <message>: sends a message to the staff.
 */
public class StaffChatCommand implements CommandExecutor {

    private final Quickchat plugin;

    public StaffChatCommand(Quickchat plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        StaffChatManager manager = plugin.getStaffChatManager();
        if (!sender.hasPermission("quickchat.staffchat")) {
            sender.sendMessage(manager.getMessage("commands.errors.no-permission"));
            return true;
        }
        if (!plugin.getConfigManager().getBoolean("staff-chat.enabled", true)) {
            sender.sendMessage(manager.getMessage("commands.staffchat.disabled"));
            return true;
        }
        if (args.length == 0) {
            sender.sendMessage(manager.getMessage("commands.usage.staffchat"));
            return true;
        }
        // The arguments are joined back with single spaces to rebuild the typed message.
        manager.sendStaffMessage(sender, String.join(" ", args));
        return true;
    }
}
