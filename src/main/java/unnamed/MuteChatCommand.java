/*
 * Lets a player with the quickchat.admin.mutechat permission open the chat-mute GUI that the chat
 * manager provides. Console is refused and any arguments are ignored.
 */
package unnamed;

import net.ixlanor.quickchat.Quickchat;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Mute Chat Command - opens GUI
 */
public class MuteChatCommand implements CommandExecutor {
    
    private final Quickchat plugin;
    
    public MuteChatCommand(Quickchat plugin) {
        this.plugin = plugin;
    }
    
    /**
     * Always returns true, so failures show only the configured messages and never Bukkit's usage
     * text.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getStaffChatManager().getMessage("commands.errors.player-only"));
            return true;
        }
        
        Player player = (Player) sender;
        
        if (!player.hasPermission("quickchat.admin.mutechat")) {
            player.sendMessage(plugin.getStaffChatManager().getMessage("commands.errors.no-permission"));
            return true;
        }
        
        // Open GUI
        plugin.getChatManager().openMuteGUI(player);
        return true;
    }
}
