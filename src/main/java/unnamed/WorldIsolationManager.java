package unnamed;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import net.ixlanor.quickchat.Quickchat;

/**
 * Keeps the public chat of isolated worlds apart (world-isolation.* in config.yml).
 */
public class WorldIsolationManager {

    /**
     * ALL: every world is its own chat. LIST: only the listed worlds are.
     */
    public enum Mode { ALL, LIST }

    private final Quickchat plugin;
    private boolean enabled;
    private Mode mode;
    /**
     * Lower-cased with Locale.ROOT, as ChatProcessor passes the names.
     */
    private Set<String> worlds;
    private boolean allowGlobalChat;

    public WorldIsolationManager(Quickchat plugin) {
        this.plugin = plugin;
        reload();
    }

    /**
     * Reads world-isolation.* again; a mode other than LIST counts as ALL.
     */
    public void reload() {
        this.enabled = plugin.getConfig().getBoolean("world-isolation.enabled", false);
        this.mode = "LIST".equalsIgnoreCase(plugin.getConfig().getString("world-isolation.mode", "ALL")) ? Mode.LIST : Mode.ALL;
        Set<String> names = new HashSet<>();
        for (String world : plugin.getConfig().getStringList("world-isolation.worlds")) {
            names.add(world.toLowerCase(Locale.ROOT));
        }
        this.worlds = names;
        this.allowGlobalChat = plugin.getConfig().getBoolean("world-isolation.allow-global-chat", false);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Mode getMode() {
        return mode;
    }

    /**
     * Whether the world (lower-cased name) only talks to itself.
     */
    public boolean isIsolatedWorld(String worldName) {
        return mode == Mode.ALL || worlds.contains(worldName);
    }

    /**
     * Whether senders outside the isolated worlds still reach players inside them.
     */
    public boolean isGlobalChatAllowedInIsolatedWorlds() {
        return allowGlobalChat;
    }
}
