/*
 * Keeps two server-wide switches, one muting global chat and one muting private messages, saves
 * them to chat_settings.yml in the data folder and shows them in a chest menu. Menu texts,
 * materials and slots come from chat-mute/mutechat.yml, which is copied from the plugin jar when
 * it is missing. The constructor loads the menu file first and the switches second. Every toggle
 * or setter writes both switches back to disk at once, while reload rereads only the menu file and
 * leaves the in-memory switches unchanged.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import net.ixlanor.quickchat.Quickchat;
import net.ixlanor.quickchat.utils.ColorUtils;
import com.cryptomorin.xseries.XMaterial;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Manages chat mutes, message toggles, and mute GUI.
 */
public class ChatMuteManager {

    private final Quickchat plugin;
    /**
     * Together with privateMessagesMuted, this field holds the live state. chat_settings.yml only
     * mirrors it after each change.
     */
    private boolean globalChatMuted;
    private boolean privateMessagesMuted;

    private final File settingsFile;
    private FileConfiguration settings;

    private File muteFile;
    private FileConfiguration muteConfig;

    public ChatMuteManager(Quickchat plugin) {
        this.plugin = plugin;
        this.globalChatMuted = false;
        this.privateMessagesMuted = false;

        // Runs before settingsFile is assigned. The menu file has its own path and does not depend
        // on that field.
        loadMuteConfig();

        settingsFile = new File(plugin.getDataFolder(), "chat_settings.yml");

        // An empty file is created so the loadConfiguration call below has a file to read. If
        // creating it fails, the error is logged and the constructor carries on.
        if (!settingsFile.exists()) {
            try {
                if (!plugin.getDataFolder().exists()) {
                    plugin.getDataFolder().mkdirs();
                }
                settingsFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().log(Level.SEVERE, "No se pudo crear el archivo chat_settings.yml", e);
            }
        }

        settings = YamlConfiguration.loadConfiguration(settingsFile);
        loadChatSettings();
    }

    private void loadMuteConfig() {
        // Resolves to <dataFolder>/chat-mute/mutechat.yml. saveResource with replace set to false
        // copies the bundled default only when the file is absent, so a server's edits survive.
        muteFile = new File(plugin.getDataFolder() + "/chat-mute", "mutechat.yml");
        if (!muteFile.exists()) plugin.saveResource("chat-mute/mutechat.yml", false);
        muteConfig = YamlConfiguration.loadConfiguration(muteFile);
    }

    /**
     * Reads any string from the menu file, not only messages. Material names are also read through
     * this method.
     */
    public String getMessage(String path, String def) {
        return muteConfig.getString(path, def);
    }

    private void loadChatSettings() {
        globalChatMuted = settings.getBoolean("global-chat-muted", false);
        privateMessagesMuted = settings.getBoolean("private-messages-muted", false);
    }

    /**
     * Writes both switches every time, so changing one also rewrites the current value of the
     * other. A failed save is logged, and the in-memory values stay as they are.
     */
    public void saveChatSettings() {
        settings.set("global-chat-muted", globalChatMuted);
        settings.set("private-messages-muted", privateMessagesMuted);
        try {
            settings.save(settingsFile);
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "No se pudo guardar el archivo chat_settings.yml", e);
        }
    }

    /**
     * Does not call loadChatSettings, so mute states edited by hand in chat_settings.yml are not
     * picked up here.
     */
    public void reload() {
        loadMuteConfig();
    }

    /**
     * Flips the flag, saves it and returns the new state, where true means chat is now muted.
     * togglePrivateMessagesMute below follows the same pattern.
     */
    public boolean toggleGlobalChatMute() {
        globalChatMuted = !globalChatMuted;
        saveChatSettings();
        return globalChatMuted;
    }

    public boolean togglePrivateMessagesMute() {
        privateMessagesMuted = !privateMessagesMuted;
        saveChatSettings();
        return privateMessagesMuted;
    }

    public void setGlobalChatMuted(boolean muted) {
        globalChatMuted = muted;
        saveChatSettings();
    }

    public boolean isGlobalChatMuted() {
        return globalChatMuted;
    }

    public boolean isPrivateMessagesMuted() {
        return privateMessagesMuted;
    }

    /**
     * Any name passes while chat is unmuted. While it is muted, the player must be online under
     * that name and hold quickchat.bypass.mutechat; a name that resolves to no online player
     * returns false.
     */
    public boolean canPlayerChat(String playerName) {
        if (!globalChatMuted) return true;

        Player player = plugin.getServer().getPlayer(playerName);
        return player != null && player.hasPermission("quickchat.bypass.mutechat");
    }

    /**
     * Default slots 11 and 15 both fall in the middle row of the default 27-slot menu.
     */
    public int getChatSlot() {
        return muteConfig.getInt("menus.chat.slot", 11);
    }

    public int getPmsSlot() {
        return muteConfig.getInt("menus.pms.slot", 15);
    }

    public void openMuteGUI(Player player) {
        String title = getMessage("menus.title", "&8Chat Mute Control");
        int size = muteConfig.getInt("menus.size", 27);
        // The size must be a whole number of rows from one to six, that is 9, 18 and so on up to
        // 54. Any other value, such as 30, falls back to 27.
        if (size < 9 || size > 54 || size % 9 != 0) size = 27;

        // Tags the inventory with a MuteMenuHolder instance so it can be identified by its holder
        // type rather than by its title.
        Inventory inv = Bukkit.createInventory(new MuteMenuHolder(), size, ColorUtils.colorize(title));

        String fillerMat = getMessage("menus.filler.material", "GRAY_STAINED_GLASS_PANE");
        String fillerName = getMessage("menus.filler.name", " ");

        // If the filler material resolves to nothing, the menu stays empty apart from the two
        // toggles.
        ItemStack filler = createItemFromMaterial(fillerMat);

        if (filler != null) {
            ItemMeta fm = filler.getItemMeta();

            if (fm != null) {
                fm.setDisplayName(ColorUtils.colorize(fillerName));
                filler.setItemMeta(fm);
            }

            // Every slot is filled first, so the two toggle items placed next overwrite the filler
            // at their own slots.
            for (int i = 0; i < size; i++) inv.setItem(i, filler);
        }

        inv.setItem(getChatSlot(), createToggleItem("chat", globalChatMuted));
        inv.setItem(getPmsSlot(), createToggleItem("pms", privateMessagesMuted));

        player.openInventory(inv);
    }

    /**
     * disabled is the current muted state. A muted channel reads the muted-material and muted-name
     * keys and gets red defaults, while an open channel reads enabled-material and unmuted-name
     * and gets green defaults. what is expected to be chat or pms; any other value gets the
     * private-message default names.
     */
    private ItemStack createToggleItem(String what, boolean disabled) {
        String matPath = disabled ? ("menus." + what + ".muted-material") : ("menus." + what + ".enabled-material");
        String matDef = disabled ? "RED_WOOL" : "GREEN_WOOL";

        ItemStack item = createItemFromMaterial(getMessage(matPath, matDef));
        if (item == null) {
            // Falls back to stone when the configured material cannot be resolved, so the toggle
            // slot is never left blank.
            item = new ItemStack(Material.STONE);
        }

        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;

        String namePath = disabled ? ("menus." + what + ".muted-name") : ("menus." + what + ".unmuted-name");

        String nameDef = what.equals("chat") ?
            (disabled ? "&cGlobal Chat: MUTED" : "&aGlobal Chat: ENABLED") :
            (disabled ? "&cPrivate Messages: MUTED" : "&aPrivate Messages: ENABLED");

        meta.setDisplayName(ColorUtils.colorize(getMessage(namePath, nameDef)));

        List<String> lore = new ArrayList<>();
        // Both states share one lore key, menus.<what>.lore, so only the default text changes with
        // the state.
        String loreDef = disabled ? "&7Click to enable" : "&7Click to mute";
        lore.add(ColorUtils.colorize(getMessage("menus." + what + ".lore", loreDef)));
        meta.setLore(lore);

        item.setItemMeta(meta);
        return item;
    }

    /**
     * Tries XMaterial first and Bukkit's Material.matchMaterial second. Exceptions from either are
     * swallowed, and null means neither one recognised the id.
     */
    private ItemStack createItemFromMaterial(String id) {
        try {
            XMaterial xm = XMaterial.matchXMaterial(id).orElse(null);
            if (xm != null) {
                return xm.parseItem();
            }
        } catch (Exception ignored) {
        }

        try {
            Material bm = Material.matchMaterial(id);
            return bm == null ? null : new ItemStack(bm);
        } catch (Exception e) {
            return null;
        }
    }
}
