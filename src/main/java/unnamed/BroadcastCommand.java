package unnamed;

import me.clip.placeholderapi.PlaceholderAPI;

import net.ixlanor.quickchat.Quickchat;
import net.ixlanor.quickchat.redis.RedisManager;
import net.ixlanor.quickchat.utils.ColorUtils;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Comando de Broadcast de Servidor
 * Broadcasts messages to all players across the network
 */
public class BroadcastCommand implements CommandExecutor {
    
    private final Quickchat plugin;
    
    public BroadcastCommand(Quickchat plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Si server-broadcast está deshabilitado, no se difunde nada
        if (!plugin.getConfig().getBoolean("server-broadcast.enabled", true)) {
            sender.sendMessage(plugin.getStaffChatManager().getMessage("commands.say.disabled"));
            return true;
        }
        
        // Verificar permiso
        if (!sender.hasPermission("quickchat.say")) {
            sender.sendMessage(plugin.getStaffChatManager().getMessage("commands.errors.no-permission"));
            return true;
        }
        
        // Verificar args
        if (args.length == 0) {
            sender.sendMessage(plugin.getStaffChatManager().getMessage("commands.usage.say"));
            return true;
        }
        
        // Construir mensaje
        String message = String.join(" ", args);
        
        // Obtener configuración del formato del mensaje
        String format = plugin.getConfig().getString("server-broadcast.format", "&c&l[SERVER] &e{message}");
        
        // Reemplazar placeholders
        String senderName = sender.getName();
        if (senderName.equals("CONSOLE")) {
            senderName = "SERVER";
        }
        
        String formatted = format.replace("{sender}", senderName).replace("{message}", message);
        
        // Reemplazar PlaceholderAPI si está disponible
        if (plugin.isPlaceholderApiEnabled() && sender instanceof Player) {
            formatted = PlaceholderAPI.setPlaceholders((Player) sender, formatted);
        }
        
        // Broadcast across network (Redis) or on local server
        broadcast(formatted);
        
        return true;
    }
    
    /**
     * Broadcast message across the network if Redis is enabled,
     * otherwise broadcast only on the local server
     */
    private void broadcast(String message) {
        RedisManager redis = plugin.getRedisManager();
        if (redis != null && redis.isEnabled()) {
            // Send via Redis to all servers
            redis.publishBroadcast(message);
        } else {
            // Fallback: broadcast only on local server
            Bukkit.broadcastMessage(ColorUtils.colorize(message));
        }
    }
}
