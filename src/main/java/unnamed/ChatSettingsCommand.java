package unnamed;

import java.util.UUID;
import java.util.stream.Collectors;

import net.ixlanor.quickchat.Quickchat;
import net.ixlanor.quickchat.utils.ColorUtils;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * /chatsettings: opens the menu where a player turns global chat and private messages on or off.
 * ChatSettingsMenuListener recognises the menu by its title.
 */
public class ChatSettingsCommand implements CommandExecutor {

    private final Quickchat plugin;

    public ChatSettingsCommand(Quickchat plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getStaffChatManager().getMessage("commands.errors.player-only"));
            return true;
        }
        Player player = (Player) sender;
        FileConfiguration cfg = plugin.getMuteManager().getSettingsConfig();

        Inventory inventory = Bukkit.createInventory(null, cfg.getInt("menu.size", 27),
                ColorUtils.colorize(cfg.getString("menu.title", "&8Ajustes de Chat")));
        updateMenu(player, inventory);
        player.openInventory(inventory);
        return true;
    }

    /**
     * Redraws the global chat and private message items with the player's current states.
     */
    public void updateMenu(Player player, Inventory inventory) {
        UUID uuid = player.getUniqueId();
        setItem(inventory, "menu.global-chat-item", plugin.getMuteManager().isChatDisabled(uuid));
        setItem(inventory, "menu.pms-item", plugin.getMuteManager().isPmsDisabled(uuid));
    }

    /**
     * Places the item configured under path, with %status% in its name and lore filled in. An item
     * without a slot is left out.
     */
    private void setItem(Inventory inventory, String path, boolean disabled) {
        FileConfiguration cfg = plugin.getMuteManager().getSettingsConfig();
        int slot = cfg.getInt(path + ".slot", -1);
        if (slot < 0) {
            return;
        }
        String status = disabled ? cfg.getString("status-disabled", "&cDesactivado") : cfg.getString("status-enabled", "&aActivado");

        Material material = Material.matchMaterial(cfg.getString(path + ".material", "PAPER"));
        ItemStack item = new ItemStack(material != null ? material : Material.STONE);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ColorUtils.colorize(cfg.getString(path + ".name", "").replace("%status%", status)));
            meta.setLore(cfg.getStringList(path + ".lore").stream()
                    .map(line -> ColorUtils.colorize(line.replace("%status%", status)))
                    .collect(Collectors.toList()));
            item.setItemMeta(meta);
        }
        inventory.setItem(slot, item);
    }
}
