/*
 * Handles player commands to ignore and unignore others, to list who is ignored, and to
 * tab-complete the target name. The typed label picks the action: only "ignorar" or "ignore" means
 * ignore, and every other label routed here unignores. Both actions and the list read and change
 * the ignore data through the plugin's ignore manager. Every reply text comes from the staff chat
 * manager's message keys.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import net.ixlanor.quickchat.Quickchat;
import net.ixlanor.quickchat.utils.ColorUtils;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Comandos de Ignorar y Designorar
 * Los jugadores pueden ignorar/designorar a otros
 */
public class IgnoreCommand implements CommandExecutor, TabCompleter {
    
    private final Quickchat plugin;
    
    public IgnoreCommand(Quickchat plugin) {
        this.plugin = plugin;
    }
    
    /**
     * Checks run in order: player only, list request, online target lookup, self-target, then
     * exempt. Each failure sends one message and returns true, so Bukkit never prints its usage
     * line. Only args[0] is read, and any further arguments are ignored.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Verificar si el remitente es un jugador
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getStaffChatManager().getMessage("commands.errors.player-only"));
            return true;
        }
        
        // The label, not the command object, decides the action, so any alias other than the two
        // ignore labels unignores. onTabComplete repeats the same test.
        Player player = (Player) sender;
        
        // Determinar si esto es ignorar o designorar basado en el comando
        boolean isIgnore = label.equalsIgnoreCase("ignorar") || label.equalsIgnoreCase("ignore");
        
        // Sin argumentos o con "lista": mostrar la lista de ignorados
        if (args.length == 0 || (args.length == 1 && args[0].equalsIgnoreCase("lista"))) {
            // An empty call or a lone "lista" shows the list for both actions. "lista" followed by
            // more words is instead taken as a player name.
            showIgnoreList(player);
            return true;
        }
        
        // Verificar args para ignorar/designorar
        String targetName = args[0];
        // Only online players resolve here, so a player who is offline cannot be ignored or
        // unignored by name with this command.
        Player target = Bukkit.getPlayer(targetName);
        
        if (target == null) {
            String msg = plugin.getStaffChatManager().getMessage("commands.errors.player-not-found")
                    .replace("{player}", targetName);
            player.sendMessage(msg);
            return true;
        }
        
        // No puedes ignorar a ti mismo
        if (player.equals(target)) {
            player.sendMessage(plugin.getStaffChatManager().getMessage("commands.ignore.self-ignore"));
            return true;
        }
        
        // Verificar si el objetivo está exento
        if (target.hasPermission("quickchat.ignore.exempt")) {
            // The exempt permission blocks only ignoring. Unignoring an exempt player still goes
            // through, so an entry added before the permission was granted can still be removed.
            if (isIgnore) {
                player.sendMessage(plugin.getStaffChatManager().getMessage("commands.ignore.exempt"));
                return true;
            }
        }
        
        // Ejecutar acción
        if (isIgnore) {
            // A false result from ignorePlayer is read as the target being already ignored.
            if (plugin.getIgnoreManager().ignorePlayer(player, target)) {
                String msg = plugin.getStaffChatManager().getMessage("commands.ignore.ignored")
                        .replace("{player}", target.getName());
                player.sendMessage(msg);
            } else {
                // Ya estaba ignorado
                String msg = plugin.getStaffChatManager().getMessage("commands.ignore.already-ignored")
                        .replace("{player}", target.getName());
                player.sendMessage(msg);
            }
        } else {
            // A false result from unignorePlayer is read as the target not being on the list.
            if (plugin.getIgnoreManager().unignorePlayer(player, target)) {
                String msg = plugin.getStaffChatManager().getMessage("commands.ignore.unignored")
                        .replace("{player}", target.getName());
                player.sendMessage(msg);
            } else {
                // No estaba ignorado
                String msg = plugin.getStaffChatManager().getMessage("commands.ignore.not-ignored")
                        .replace("{player}", target.getName());
                player.sendMessage(msg);
            }
        }
        
        return true;
    }
    
    /**
     * Mostrar lista de jugadores ignorados del jugador
     */
    private void showIgnoreList(Player player) {
        // Entries are UUIDs and are resolved to names only when shown, so offline players still
        // appear.
        List<UUID> ignoredList = plugin.getIgnoreManager().getIgnoredPlayers(player);
        
        if (ignoredList.isEmpty()) {
            player.sendMessage(plugin.getStaffChatManager().getMessage("commands.ignore.list-empty"));
            return;
        }
        
        player.sendMessage(plugin.getStaffChatManager().getMessage("commands.ignore.list-header"));
        
        // The three templates are fetched once before the loop. Each line then swaps in {player}
        // and {status} and is colorized.
        String formatTemplate = plugin.getStaffChatManager().getMessage("commands.ignore.list-format");
        String onlineStatus = plugin.getStaffChatManager().getMessage("commands.ignore.status-online");
        String offlineStatus = plugin.getStaffChatManager().getMessage("commands.ignore.status-offline");
        
        for (UUID uuid : ignoredList) {
            OfflinePlayer ignoredPlayer = Bukkit.getOfflinePlayer(uuid);
            String name = ignoredPlayer.getName();
            // getOfflinePlayer can return a player the server has never seen, and that player's
            // name is null. Such entries show as "Desconocido".
            if (name == null) {
                name = "Desconocido";
            }
            
            String status = ignoredPlayer.isOnline() ? onlineStatus : offlineStatus;
            String line = ColorUtils.colorize(formatTemplate
                    .replace("{player}", name)
                    .replace("{status}", status));
            player.sendMessage(line);
        }
    }
    
    /**
     * Suggestions are given only to players and only for the first argument. Console and later
     * arguments get an empty list.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            return new ArrayList<>();
        }
        
        Player player = (Player) sender;
        boolean isIgnore = label.equalsIgnoreCase("ignorar") || label.equalsIgnoreCase("ignore");
        
        if (args.length == 1) {
            if (isIgnore) {
                // Para ignorar: mostrar todos los jugadores en línea excepto el remitente y los ya ignorados
                List<UUID> alreadyIgnored = plugin.getIgnoreManager().getIgnoredPlayers(player);
                // Names match by case-insensitive prefix. For example, typing "st" offers "Steve"
                // but not "Ast".
                return Bukkit.getOnlinePlayers().stream()
                        .filter(p -> !p.equals(player))
                        .filter(p -> !alreadyIgnored.contains(p.getUniqueId()))
                        .map(Player::getName)
                        .filter(name -> name.toLowerCase().startsWith(args[0].toLowerCase()))
                        .collect(Collectors.toList());
            } else {
                // Para designorar: mostrar solo jugadores ignorados
                List<UUID> ignoredList = plugin.getIgnoreManager().getIgnoredPlayers(player);
                // Only ignored players who are online are offered, which matches onCommand, since
                // it can resolve only online targets.
                List<String> ignoredNames = new ArrayList<>();
                for (UUID uuid : ignoredList) {
                    Player p = Bukkit.getPlayer(uuid);
                    if (p != null && p.isOnline()) {
                        ignoredNames.add(p.getName());
                    }
                }
                return ignoredNames.stream()
                        .filter(name -> name.toLowerCase().startsWith(args[0].toLowerCase()))
                        .collect(Collectors.toList());
            }
        }
        
        return new ArrayList<>();
    }
}
