// Stand-in for the Bukkit API (not the real Bukkit): the server: players, worlds, plug-ins, services, scheduler and the console.
package org.bukkit;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    protected final File worldContainer;
    protected final Map<String, Player> players = Collections.synchronizedMap(new java.util.LinkedHashMap<>());
    protected final Map<UUID, String> knownNames = new ConcurrentHashMap<>();
    protected final Map<String, World> worlds = new ConcurrentHashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager servicesManager = new ServicesManager();
    private final BukkitScheduler scheduler;
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final List<String> output = Collections.synchronizedList(new ArrayList<>());

    public Server(File worldContainer, BukkitScheduler scheduler) {
        this.worldContainer = worldContainer;
        this.scheduler = scheduler;
        getWorld("world");
    }

    /** Prints one line to the console and keeps it for whoever reads the output. */
    public void print(String line) {
        output.add(line);
        System.out.println(line);
    }

    public List<String> getOutput() {
        return output;
    }

    /** A logger whose records are printed as console lines. */
    public Logger createLogger(String name) {
        Logger log = Logger.getLogger("StandIn." + name + "." + UUID.randomUUID());
        log.setUseParentHandlers(false);
        log.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
                if (record.getThrown() != null && record.getLevel().intValue() >= Level.WARNING.intValue()) record.getThrown().printStackTrace(System.out);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return log;
    }

    /**
     * The name and both versions are fixed strings here rather than those of the running server.
     */
    public String getName() {
        return "StandIn";
    }

    public String getVersion() {
        return "git-StandIn-1 (MC: 1.20.4)";
    }

    public String getBukkitVersion() {
        return "1.20.4-R0.1-SNAPSHOT";
    }

    public boolean getOnlineMode() {
        // This is always false, whereas Bukkit reports the server's configured online mode.
        return false;
    }

    public File getWorldContainer() {
        return worldContainer;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return new GlobalRegionScheduler();
    }

    public AsyncScheduler getAsyncScheduler() {
        return new AsyncScheduler();
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public Collection<Player> getOnlinePlayers() {
        synchronized (players) {
            return Collections.unmodifiableList(new ArrayList<>(players.values()));
        }
    }

    public Player getPlayerExact(String name) {
        return players.get(name.toLowerCase());
    }

    /** The exact name, else the online player whose name starts with it most closely. */
    public Player getPlayer(String name) {
        Player found = getPlayerExact(name);
        if (found != null) return found;
        String prefix = name.toLowerCase();
        int delta = Integer.MAX_VALUE;
        for (Player player : getOnlinePlayers()) {
            if (player.getName().toLowerCase().startsWith(prefix) && player.getName().length() - prefix.length() < delta) {
                found = player;
                delta = player.getName().length() - prefix.length();
            }
        }
        return found;
    }

    public Player getPlayer(UUID uuid) {
        for (Player player : getOnlinePlayers()) if (player.getUniqueId().equals(uuid)) return player;
        return null;
    }

    /** The online player, else one known by the name they last joined with. */
    public OfflinePlayer getOfflinePlayer(UUID uuid) {
        Player online = getPlayer(uuid);
        if (online != null) return online;
        String name = knownNames.get(uuid);
        return new OfflinePlayer() {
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
                return false;
            }
        };
    }

    public World getWorld(String name) {
        // This creates a world for any unknown name, whereas Bukkit's getWorld gives null for a
        // world that is not loaded.
        return worlds.computeIfAbsent(name, World::new);
    }

    public int broadcastMessage(String message) {
        Collection<Player> online = getOnlinePlayers();
        for (Player player : online) player.sendMessage(message);
        console.sendMessage(message);
        return online.size();
    }

    public Inventory createInventory(InventoryHolder holder, int size, String title) {
        return new Inventory(holder, size, title);
    }

    public BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags) {
        // The flags are ignored here, whereas a Bukkit boss bar starts with them set.
        return new BossBar(title, color, style);
    }

    /** True when a loaded plug-in declares this permission with default: true. */
    public boolean isDefaultPermission(String permission) {
        for (Plugin plugin : pluginManager.getPlugins()) {
            if ("true".equalsIgnoreCase(plugin.getDescription().getPermissionDefault(permission))) return true;
        }
        return false;
    }
}
