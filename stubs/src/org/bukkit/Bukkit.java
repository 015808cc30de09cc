// Stand-in for the Bukkit API (not the real Bukkit): the static facade over the one server.
package org.bukkit;

public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    /**
     * This replaces the server on every call, whereas Bukkit's setServer refuses a second server
     * with an UnsupportedOperationException.
     */
    public static void setServer(Server newServer) {
        server = newServer;
    }

    public static Server getServer() {
        return server;
    }

    public static String getName() {
        return server.getName();
    }

    public static String getVersion() {
        return server.getVersion();
    }

    public static String getBukkitVersion() {
        return server.getBukkitVersion();
    }

    public static boolean getOnlineMode() {
        return server.getOnlineMode();
    }

    public static java.io.File getWorldContainer() {
        return server.getWorldContainer();
    }

    public static org.bukkit.plugin.PluginManager getPluginManager() {
        return server.getPluginManager();
    }

    public static org.bukkit.plugin.ServicesManager getServicesManager() {
        return server.getServicesManager();
    }

    public static org.bukkit.scheduler.BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler getGlobalRegionScheduler() {
        return server.getGlobalRegionScheduler();
    }

    public static io.papermc.paper.threadedregions.scheduler.AsyncScheduler getAsyncScheduler() {
        return server.getAsyncScheduler();
    }

    public static org.bukkit.command.ConsoleCommandSender getConsoleSender() {
        return server.getConsoleSender();
    }

    public static java.util.Collection<? extends org.bukkit.entity.Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    public static org.bukkit.entity.Player getPlayer(String name) {
        return server.getPlayer(name);
    }

    public static org.bukkit.entity.Player getPlayerExact(String name) {
        return server.getPlayerExact(name);
    }

    public static org.bukkit.entity.Player getPlayer(java.util.UUID uuid) {
        return server.getPlayer(uuid);
    }

    public static OfflinePlayer getOfflinePlayer(java.util.UUID uuid) {
        return server.getOfflinePlayer(uuid);
    }

    public static int broadcastMessage(String message) {
        return server.broadcastMessage(message);
    }

    public static org.bukkit.inventory.Inventory createInventory(org.bukkit.inventory.InventoryHolder holder, int size, String title) {
        return server.createInventory(holder, size, title);
    }

    public static org.bukkit.boss.BossBar createBossBar(String title, org.bukkit.boss.BarColor color, org.bukkit.boss.BarStyle style, org.bukkit.boss.BarFlag... flags) {
        return server.createBossBar(title, color, style, flags);
    }
}
