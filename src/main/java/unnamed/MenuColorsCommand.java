package unnamed;

import net.ixlanor.quickchat.Quickchat;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Comando del Menú de Colores de Chat
 * Abre el menú GUI de colores de chat
 */
public class MenuColorsCommand implements CommandExecutor {
    
    private final Quickchat plugin;
    
    public MenuColorsCommand(Quickchat plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Verificar si el remitente es un jugador
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getStaffChatManager().getMessage("commands.errors.player-only"));
            return true;
        }
        
        Player player = (Player) sender;
        
        // Verificar permiso
        if (!player.hasPermission("quickchat.menucolors")) {
            player.sendMessage(plugin.getStaffChatManager().getMessage("commands.errors.no-permission"));
            return true;
        }
        
        // Abrir el menú de colores y enviar mensaje
        player.sendMessage(plugin.getChatColorsManager().getMessage("menu-opened"));
        plugin.getChatColorsManager().openMenu(player);
        
        return true;
    }
}
