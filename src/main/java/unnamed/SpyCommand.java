/*
 * Lets a player switch the spy mode that the private message manager keeps per player UUID.
 * Non-players and players without quickchat.spy are refused. The new state comes from the
 * argument, or is toggled from membership in the manager's spy set. It is stored through setSpy
 * and then reported. Tab completion offers the two states.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import net.ixlanor.quickchat.Quickchat;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * /spy [on|off]: shows the sender a copy of other players' private messages. Without an argument
 * it toggles.
 */
public class SpyCommand implements CommandExecutor, TabCompleter {

    private final Quickchat plugin;

    public SpyCommand(Quickchat plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getStaffChatManager().getMessage("commands.errors.player-only"));
            return true;
        }
        Player player = (Player) sender;
        if (!player.hasPermission("quickchat.spy")) {
            player.sendMessage(plugin.getStaffChatManager().getMessage("commands.errors.no-permission"));
            return true;
        }

        PrivateMessageManager manager = plugin.getPrivateMessageManager();
        boolean enable;
        if (args.length == 0) {
            // With no argument the state flips, so a UUID already in the spy set turns spying off.
            enable = !manager.getSpySet().contains(player.getUniqueId());
        } else if (args.length == 1 && args[0].equalsIgnoreCase("on")) {
            enable = true;
        } else if (args.length == 1 && args[0].equalsIgnoreCase("off")) {
            enable = false;
        } else {
            // Two or more arguments, or one word other than on or off, reach this usage reply.
            player.sendMessage(plugin.getStaffChatManager().getMessage("commands.usage.spy"));
            return true;
        }

        manager.setSpy(player.getUniqueId(), enable);
        player.sendMessage(plugin.getStaffChatManager().getMessage(enable ? "commands.spy.enabled" : "commands.spy.disabled"));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        List<String> suggestions = new ArrayList<>();
        // Only the first argument gets suggestions; any other position returns an empty list,
        // never null.
        if (args.length == 1) {
            for (String option : new String[] {"on", "off"}) {
                // The typed prefix is lower-cased, so "O" suggests both on and off, and an empty
                // argument matches both.
                if (option.startsWith(args[0].toLowerCase())) {
                    suggestions.add(option);
                }
            }
        }
        return suggestions;
    }
}
