// Stand-in for the Bukkit API (not the real Bukkit): an online player. What the player is sent, hears or sees opened is printed as one line.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.audience.Audience;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class Player implements HumanEntity, OfflinePlayer, Audience {
    /** Spigot's extra player methods. */
    public class Spigot {
        public void sendMessage(BaseComponent... components) {
            StringBuilder line = new StringBuilder(BaseComponent.toLegacyText(components));
            for (BaseComponent component : components) appendHovers(component, line);
            print(line.toString());
        }

        public void sendMessage(BaseComponent component) {
            sendMessage(new BaseComponent[]{component});
        }
    }

    private final String name;
    private final UUID uuid;
    private final Set<String> permissions = new HashSet<>();
    private final PlayerInventory inventory = new PlayerInventory();
    private final Spigot spigot = new Spigot();
    private World world;
    private String displayName;
    private InventoryView openView;
    private boolean online = true;

    public Player(String name, World world) {
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.world = world;
        this.displayName = name;
    }

    private void print(String text) {
        Bukkit.getServer().print("[" + name + "] " + text);
    }

    private static void appendHovers(BaseComponent component, StringBuilder line) {
        HoverEvent hover = component.getHoverEvent();
        if (hover != null) {
            for (Content content : hover.getContents()) {
                Object value = content instanceof Text ? ((Text) content).getValue() : content;
                String text = value instanceof BaseComponent[] ? BaseComponent.toLegacyText((BaseComponent[]) value) : String.valueOf(value);
                line.append(" {hover: ").append(text.replace("\n", " | ")).append('}');
            }
        }
        if (component.getExtra() != null) for (BaseComponent extra : component.getExtra()) appendHovers(extra, line);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public World getWorld() {
        return world;
    }

    public Location getLocation() {
        // This is always the same point in the player's world here, whereas Bukkit reports where
        // the player actually stands.
        return new Location(world, 0, 64, 0);
    }

    /** Held directly, through "*", or granted to everyone by a plug-in's declared default. */
    @Override
    public boolean hasPermission(String permission) {
        // Granting everything through a "*" entry is this stub's own rule; Bukkit has no such
        // wildcard and also takes operator status into account.
        return permissions.contains("*") || permissions.contains(permission.toLowerCase()) || Bukkit.getServer().isDefaultPermission(permission);
    }

    public Set<String> getGrantedPermissions() {
        return permissions;
    }

    @Override
    public void sendMessage(String message) {
        print(message);
    }

    public Spigot spigot() {
        return spigot;
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        playSound(location, sound.name(), volume, pitch);
    }

    public void playSound(Location location, String sound, float volume, float pitch) {
        print("hears " + sound + " (" + volume + ", " + pitch + ")");
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    /** Opens a menu; the line lists every filled slot with its item's name. */
    public InventoryView openInventory(Inventory inventory) {
        openView = new InventoryView(this, inventory, inventory.getTitle());
        StringBuilder line = new StringBuilder("opened menu '" + inventory.getTitle() + "':");
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item == null || item.getItemMeta() == null) continue;
            String itemName = item.getItemMeta().hasDisplayName() ? item.getItemMeta().getDisplayName() : item.getType().name();
            if (!itemName.isBlank()) {
                line.append(' ').append(slot).append('=').append(itemName);
                if (item.getItemMeta().hasLore()) line.append(" ").append(item.getItemMeta().getLore());
                line.append("§r;");
            }
        }
        print(line.toString());
        return openView;
    }

    public InventoryView getOpenInventory() {
        return openView;
    }

    @Override
    public void closeInventory() {
        if (openView != null) {
            openView = null;
            print("closed the menu");
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Player && ((Player) other).uuid.equals(uuid);
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }
}
