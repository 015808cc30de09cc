/*
 * Sends private messages with /msg and answers the last sender with /r or /reply. Players on the
 * same server are reached directly, and players on other servers are reached through Redis when
 * the plugin's Redis manager is enabled. The typed label chooses the mode. Delivery, the
 * remembered last sender and cross-server sending are all handed to the private message manager.
 * For /msg a local player is tried before the network, while a reply tries the remembered
 * cross-server sender before the local one.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.ixlanor.quickchat.Quickchat;
import net.ixlanor.quickchat.redis.RedisManager;
import net.ixlanor.quickchat.utils.ColorUtils;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Private Message Commands (msg, r/reply)
 */
public class PrivateMessageCommand implements CommandExecutor, TabCompleter {
    
    private final Quickchat plugin;
    
    public PrivateMessageCommand(Quickchat plugin) {
        this.plugin = plugin;
    }
    
    /**
     * Every path returns true, so Bukkit's usage text never appears and errors come only from the
     * configured messages.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Verify if sender is a player
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getStaffChatManager().getMessage("commands.errors.player-only"));
            return true;
        }
        
        Player player = (Player) sender;
        // Only the labels "r" and "reply" select reply mode. Every other label is handled as /msg.
        boolean isReplyCommand = label.equalsIgnoreCase("r") || label.equalsIgnoreCase("reply");
        
        if (isReplyCommand) {
            // Handle reply command: /r <message>
            if (args.length == 0) {
                player.sendMessage(plugin.getStaffChatManager().getMessage("commands.usage.reply"));
                return true;
            }
            
            // Check if last message sender was a cross-server player
            String crossServerSender = plugin.getPrivateMessageManager().getLastCrossServerSenderName(player.getUniqueId());
            // A remembered cross-server sender takes priority over a remembered local one when
            // Redis reports that name online in the network. If the name is offline on the network
            // or Redis is off, control falls through to the local path.
            if (crossServerSender != null) {
                RedisManager redis = plugin.getRedisManager();
                // This branch checks only that Redis is enabled, not the cross-server PM switch
                // that /msg requires.
                if (redis != null && redis.isEnabled() && redis.isPlayerOnlineNetwork(crossServerSender)) {
                    // Send reply via Redis to the last person who messaged
                    StringBuilder messageBuilder = new StringBuilder();
                    for (String arg : args) {
                        messageBuilder.append(arg).append(' ');
                    }
                    // Each argument is followed by one space and trim drops the last one. For
                    // example, ["hi","there"] builds "hi there " and ends as "hi there". In reply
                    // mode every argument is message text.
                    String message = messageBuilder.toString().trim();
                    
                    plugin.getPrivateMessageManager().sendCrossServerMessage(player, crossServerSender, message);
                    
                    if (plugin.getConfigManager().isDebugEnabled()) {
                        plugin.getLogger().info("[Redis] Reply cross-server de " + player.getName() + " a " + crossServerSender + ": " + message);
                    }
                    return true;
                }
            }
            
            // Fallback to same-server reply
            Player target = null;
            // The last sender is stored as a UUID. A null UUID, a player not found or one no
            // longer online all give the no-reply-target message.
            UUID lastSenderUuid = plugin.getPrivateMessageManager().getLastMessageSender(player.getUniqueId());
            if (lastSenderUuid != null) {
                target = Bukkit.getPlayer(lastSenderUuid);
            }
            
            if (target == null || !target.isOnline()) {
                player.sendMessage(plugin.getStaffChatManager().getMessage("commands.errors.no-reply-target"));
                return true;
            }
            
            // Build the message
            StringBuilder messageBuilder = new StringBuilder();
            for (String arg : args) {
                messageBuilder.append(arg).append(' ');
            }
            String message = messageBuilder.toString().trim();
            
            // Send the private message
            plugin.getPrivateMessageManager().sendPrivateMessage(player, target, message);
            
            if (plugin.getConfigManager().isDebugEnabled()) {
                plugin.getLogger().info("Mensaje privado enviado de " + player.getName() + " a " + target.getName() + ": " + message);
            }
            
            return true;
        } else {
            // Handle msg command: /msg <player> <message>
            if (args.length < 2) {
                // /msg needs a target and at least one word of text, so a name alone shows the
                // usage message.
                player.sendMessage(plugin.getStaffChatManager().getMessage("commands.usage.msg"));
                return true;
            }
            
            String targetName = args[0];
            
            // Check if target is on the same server
            Player target = Bukkit.getPlayer(targetName);
            // A local match wins even if the same name is online elsewhere, so the Redis lookup
            // below runs only when no local player matched.
            if (target != null && target.isOnline()) {
                // Don't allow self-message
                if (target.equals(player)) {
                    // Self-messaging is refused only here. A name resolved through the network
                    // path is not compared with the sender.
                    player.sendMessage(plugin.getStaffChatManager().getMessage("commands.errors.self-message"));
                    return true;
                }
                
                // Build the message
                StringBuilder messageBuilder = new StringBuilder();
                // The loop starts at index 1 because args[0] is the target name. For example,
                // ["Alex","see","you"] gives "see you".
                for (int i = 1; i < args.length; i++) {
                    messageBuilder.append(args[i]).append(' ');
                }
                String message = messageBuilder.toString().trim();
                
                // Send the private message
                plugin.getPrivateMessageManager().sendPrivateMessage(player, target, message);
                
                if (plugin.getConfigManager().isDebugEnabled()) {
                    plugin.getLogger().info("Mensaje privado enviado de " + player.getName() + " a " + target.getName() + ": " + message);
                }
                
                return true;
            }
            
            // Check if cross server pm is enabled
            RedisManager redis = plugin.getRedisManager();
            // Cross-server delivery needs Redis present, enabled and with cross-server PM on, and
            // then the name must be online on the network.
            if (redis != null && redis.isEnabled() && redis.isCrossServerPm()) {
                // Check if target exists on another server in the network
                if (redis.isPlayerOnlineNetwork(targetName)) {
                    // Build the message
                    StringBuilder messageBuilder = new StringBuilder();
                    for (int i = 1; i < args.length; i++) {
                        messageBuilder.append(args[i]).append(' ');
                    }
                    String message = messageBuilder.toString().trim();
                    
                    // Send cross-server private message
                    plugin.getPrivateMessageManager().sendCrossServerMessage(player, targetName, message);
                    
                    if (plugin.getConfigManager().isDebugEnabled()) {
                        plugin.getLogger().info("[Redis] Mensaje cross-server de " + player.getName() + " a " + targetName + ": " + message);
                    }
                    
                    return true;
                }
            }
            
            // Player not found anywhere
            if (redis != null && redis.isEnabled()) {
                // Show network-specific error message
                String networkMsg = redis.getRedisConfig().getString("messages.player-not-found-network",
                        "&cPlayer '&e{player}&c' is not online on any server.");
                // Whenever Redis is enabled, even with cross-server PM off, the not-found text
                // comes from the Redis config, with a built-in English default. Without Redis the
                // standard staff chat message is used.
                player.sendMessage(ColorUtils.colorize(networkMsg.replace("{player}", targetName)));
            } else {
                // Show standard error message
                player.sendMessage(plugin.getStaffChatManager().getMessage("commands.errors.player-not-found")
                        .replace("{player}", targetName));
            }
            return true;
        }
    }
    
    /**
     * Reply mode and console get no suggestions. /msg gets name suggestions for its first argument
     * only.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            return Collections.emptyList();
        }
        
        boolean isReplyCommand = label.equalsIgnoreCase("r") || label.equalsIgnoreCase("reply");
        
        // Only provide tab completion for msg command (first arg)
        if (isReplyCommand) {
            // Reply command doesn't need tab completion
            return Collections.emptyList();
        }
        
        if (args.length == 1) {
            // The prefix and the sender name are lowercased once, so matching of local names is
            // case-insensitive.
            String prefix = args[0].toLowerCase();
            String senderLower = sender.getName().toLowerCase();
            
            // HashSet to track added names (for deduplication - O(1) vs O(n) with contains())
            // Pre-sized to reasonable capacity to avoid rehashing
            List<String> suggestions = new ArrayList<>(32);
            // addedNames holds the lowercase forms of names already suggested, so a network name
            // equal to one of them is skipped.
            Set<String> addedNames = new HashSet<>(64); // Cache lowercase for fast lookups
            
            // Single pass through local players
            for (Player p : Bukkit.getOnlinePlayers()) {
                String name = p.getName();
                String nameLower = name.toLowerCase();
                
                // Fast string comparison first (cheap)
                if (!nameLower.equals(senderLower) && nameLower.startsWith(prefix)) {
                    suggestions.add(name);
                    addedNames.add(nameLower);
                }
            }
            
            // Add network players if cross-server tab complete is enabled
            RedisManager redis = plugin.getRedisManager();
            if (redis != null && redis.isEnabled() && redis.isCrossServerTabComplete()) {
                // Network names are compared as given, with no lowercasing of their own, against
                // the lowercase prefix, the sender name and addedNames.
                for (String networkPlayer : redis.getNetworkPlayerNames()) {
                    // Fast string comparison and O(1) contains check with cached lowercase
                    if (networkPlayer.startsWith(prefix) && !networkPlayer.equals(senderLower)) {
                        if (!addedNames.contains(networkPlayer)) {
                            // Capitalize first letter for display
                            suggestions.add(networkPlayer.substring(0, 1).toUpperCase() + networkPlayer.substring(1));
                            // Only the first character is uppercased for display. For example,
                            // "steve" is shown as "Steve".
                            addedNames.add(networkPlayer);
                        }
                    }
                }
            }
            
            // Local names come first, in the server's order, followed by network names in the
            // order getNetworkPlayerNames yields them.
            return suggestions;
        }
        
        return Collections.emptyList();
    }
}
