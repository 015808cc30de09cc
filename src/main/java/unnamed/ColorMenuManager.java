package unnamed;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.ixlanor.quickchat.Quickchat;
import net.ixlanor.quickchat.utils.ColorUtils;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The chat color menu (menus/chat-colors.yml): its pages of color and style options, and each
 * online player's chosen color and styles, saved through the StorageProvider.
 */
public class ColorMenuManager {

    private final Quickchat plugin;
    private FileConfiguration config;
    private Map<Integer, Map<Integer, ColorOption>> colorPages = new HashMap<>();
    private Map<Integer, Map<Integer, StyleOption>> stylePages = new HashMap<>();
    private final Map<UUID, String> colors = new ConcurrentHashMap<>();
    private final Map<UUID, Set<String>> styles = new ConcurrentHashMap<>();

    public ColorMenuManager(Quickchat plugin) {
        this.plugin = plugin;
        reload();
    }

    /**
     * A menu entry: its slot, item, display name, code and permission (null: open to everyone).
     */
    public static class Option {
        public final int slot;
        public final Material material;
        public final String name;
        public final String code;
        public final String permission;

        Option(ConfigurationSection section) {
            this.slot = section.getInt("slot");
            this.material = material(section.getString("material", "STONE"));
            this.name = section.getString("name", "");
            this.code = section.getString("code");
            this.permission = section.getString("permission");
        }
    }

    public static class ColorOption extends Option {
        ColorOption(ConfigurationSection section) {
            super(section);
        }
    }

    public static class StyleOption extends Option {
        StyleOption(ConfigurationSection section) {
            super(section);
        }
    }

    /**
     * Rereads the menu file. Players' colors and styles are kept.
     */
    public void reload() {
        File file = new File(plugin.getDataFolder(), "menus/chat-colors.yml");
        if (!file.exists()) plugin.saveResource("menus/chat-colors.yml", false);
        config = YamlConfiguration.loadConfiguration(file);

        Map<Integer, Map<Integer, ColorOption>> newColorPages = new HashMap<>();
        Map<Integer, Map<Integer, StyleOption>> newStylePages = new HashMap<>();
        ConfigurationSection pages = config.getConfigurationSection("pages");
        if (pages != null) {
            for (String key : pages.getKeys(false)) {
                int page = Integer.parseInt(key);
                newColorPages.put(page, readOptions(pages.getConfigurationSection(key + ".colors"), ColorOption::new));
                newStylePages.put(page, readOptions(pages.getConfigurationSection(key + ".styles"), StyleOption::new));
            }
        }
        colorPages = newColorPages;
        stylePages = newStylePages;
    }

    private static <T extends Option> Map<Integer, T> readOptions(ConfigurationSection section, Function<ConfigurationSection, T> factory) {
        Map<Integer, T> options = new HashMap<>();
        if (section != null) {
            for (String key : section.getKeys(false)) {
                T option = factory.apply(section.getConfigurationSection(key));
                options.put(option.slot, option);
            }
        }
        return options;
    }

    public void openMenu(Player player) {
        openMenu(player, 1);
    }

    /**
     * Opens the given page, showing which color is selected and which styles are on.
     */
    public void openMenu(Player player, int page) {
        String title = config.getString("menu.title", "&8Chat Colors").replace("%page%", String.valueOf(page));
        Inventory inventory = Bukkit.createInventory(new MenuHolder(page), config.getInt("menu.size", 54), ColorUtils.colorize(title));

        String color = colors.get(player.getUniqueId());
        for (ColorOption option : colorPages.getOrDefault(page, Map.of()).values()) {
            boolean selected = color != null && color.equals(option.code);
            inventory.setItem(option.slot, item(option.material, option.name,
                    config.getStringList(selected ? "menu.color-selected-lore" : "menu.color-lore"), ""));
        }
        Set<String> enabled = getStyles(player);
        for (StyleOption option : stylePages.getOrDefault(page, Map.of()).values()) {
            String status = enabled.contains(option.code) ? config.getString("menu.style-on", "&aON") : config.getString("menu.style-off", "&cOFF");
            inventory.setItem(option.slot, item(option.material, option.name, config.getStringList("menu.style-lore"), status));
        }

        inventory.setItem(config.getInt("menu.reset-slot", 49), control("reset"));
        if (hasNextPage(page)) inventory.setItem(config.getInt("menu.next-page-slot", 53), control("next-page"));
        if (page > 1) inventory.setItem(config.getInt("menu.previous-page-slot", 45), control("previous-page"));
        player.openInventory(inventory);
    }

    private ItemStack control(String key) {
        String path = "menu.items." + key;
        return item(material(config.getString(path + ".material", "ARROW")), config.getString(path + ".name", ""),
                config.getStringList(path + ".lore"), "");
    }

    private static ItemStack item(Material material, String name, List<String> lore, String status) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ColorUtils.colorize(name));
            meta.setLore(lore.stream().map(line -> ColorUtils.colorize(line.replace("%status%", status))).collect(Collectors.toList()));
            item.setItemMeta(meta);
        }
        return item;
    }

    private static Material material(String name) {
        Material material = Material.matchMaterial(name);
        return material != null ? material : Material.STONE;
    }

    public boolean isResetSlot(int slot) {
        return slot == config.getInt("menu.reset-slot", 49);
    }

    public boolean isNextPageSlot(int slot) {
        return slot == config.getInt("menu.next-page-slot", 53);
    }

    public boolean isPreviousPageSlot(int slot) {
        return slot == config.getInt("menu.previous-page-slot", 45);
    }

    public boolean hasNextPage(int page) {
        return colorPages.containsKey(page + 1);
    }

    /**
     * The style option at the slot of the page, or null.
     */
    public StyleOption getStyleOption(int page, int slot) {
        return stylePages.getOrDefault(page, Map.of()).get(slot);
    }

    /**
     * The color option at the slot of the page, or null.
     */
    public ColorOption getColorOption(int page, int slot) {
        return colorPages.getOrDefault(page, Map.of()).get(slot);
    }

    public void setColor(Player player, String code) {
        colors.put(player.getUniqueId(), code);
        save(player.getUniqueId());
    }

    /**
     * Turns the style on, or off when it is on. The set is replaced, so chat threads reading the
     * old one are not disturbed.
     */
    public void toggleStyle(Player player, String code) {
        Set<String> updated = new LinkedHashSet<>(getStyles(player));
        if (!updated.remove(code)) updated.add(code);
        styles.put(player.getUniqueId(), updated);
        save(player.getUniqueId());
    }

    /**
     * Clears the player's color and styles.
     */
    public void resetColor(Player player) {
        colors.remove(player.getUniqueId());
        styles.remove(player.getUniqueId());
        save(player.getUniqueId());
    }

    /**
     * The player's color template ("&b" or "&b%message%"); "%message%" when only styles are on, so
     * they still apply; null when neither is chosen.
     */
    public String getColorFormat(Player player) {
        String color = colors.get(player.getUniqueId());
        if (color == null && !getStyles(player).isEmpty()) {
            return "%message%";
        }
        return color;
    }

    /**
     * The player's style codes, in the order they were turned on.
     */
    public Set<String> getStyles(Player player) {
        return styles.getOrDefault(player.getUniqueId(), Collections.emptySet());
    }

    /**
     * The colorized message under messages.key, with messages.prefix in front.
     */
    public String getMessage(String key) {
        return ColorUtils.colorize(config.getString("messages.prefix", "") + config.getString("messages." + key, ""));
    }

    /**
     * Plays the sound set under sounds.key (name, volume, pitch); nothing when it is missing.
     */
    public void playSound(Player player, String key) {
        ConfigurationSection section = config.getConfigurationSection("sounds." + key);
        if (section == null) {
            return;
        }
        try {
            player.playSound(player.getLocation(), Sound.valueOf(section.getString("name", "").toUpperCase()),
                    (float) section.getDouble("volume", 1.0), (float) section.getDouble("pitch", 1.0));
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Unknown sound in chat-colors.yml: " + section.getString("name"));
        }
    }

    /**
     * Applies the color and styles loaded from storage when the player joins.
     */
    public void loadPlayerData(UUID uuid, String color, Set<String> loadedStyles) {
        if (color != null) colors.put(uuid, color); else colors.remove(uuid);
        styles.put(uuid, new LinkedHashSet<>(loadedStyles));
    }

    /**
     * Drops a loaded color or style whose menu option the player may no longer use, and saves the
     * change. The ".all" permissions override per-option ones.
     */
    public void refreshPlayer(Player player) {
        UUID uuid = player.getUniqueId();
        boolean changed = false;

        ColorOption color = find(colorPages, colors.get(uuid));
        if (color != null && !canUse(player, color, "quickchat.menucolors.all")) {
            colors.remove(uuid);
            changed = true;
        }
        Set<String> kept = new LinkedHashSet<>(getStyles(player));
        if (kept.removeIf(code -> {
            StyleOption style = find(stylePages, code);
            return style != null && !canUse(player, style, "quickchat.styles.all");
        })) {
            styles.put(uuid, kept);
            changed = true;
        }
        if (changed) {
            save(uuid);
        }
    }

    private static boolean canUse(Player player, Option option, String allPermission) {
        return player.hasPermission(allPermission) || option.permission == null || player.hasPermission(option.permission);
    }

    /**
     * The first option of any page with the code, or null.
     */
    private static <T extends Option> T find(Map<Integer, Map<Integer, T>> pages, String code) {
        if (code == null) {
            return null;
        }
        for (Map<Integer, T> options : pages.values()) {
            for (T option : options.values()) {
                if (code.equals(option.code)) return option;
            }
        }
        return null;
    }

    public void unloadPlayerData(UUID uuid) {
        colors.remove(uuid);
        styles.remove(uuid);
    }

    private void save(UUID uuid) {
        plugin.getStorageProvider().saveColor(uuid, colors.get(uuid), styles.getOrDefault(uuid, Collections.emptySet()));
    }
}
