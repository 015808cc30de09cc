package net.ixlanor.quickchat.utils;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Runs tasks through Folia's schedulers on Folia and through the BukkitScheduler elsewhere.
 */
public final class FoliaUtils {

    private static final boolean FOLIA = detectFolia();

    private FoliaUtils() {
    }

    private static boolean detectFolia() {
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * True when the server is Folia, told by the presence of its region server class.
     */
    public static boolean isFolia() {
        return FOLIA;
    }

    /**
     * Runs the task on the main thread, or on Folia's global region.
     */
    public static void runTask(Plugin plugin, Runnable task) {
        if (FOLIA) {
            Bukkit.getGlobalRegionScheduler().run(plugin, scheduled -> task.run());
        } else {
            Bukkit.getScheduler().runTask(plugin, task);
        }
    }

    /**
     * Runs the task off the main thread.
     */
    public static void runTaskAsynchronously(Plugin plugin, Runnable task) {
        if (FOLIA) {
            Bukkit.getAsyncScheduler().runNow(plugin, scheduled -> task.run());
        } else {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, task);
        }
    }

    /**
     * Runs the task on the main thread (or Folia's global region) after the given ticks.
     */
    public static void runTaskLater(Plugin plugin, Runnable task, long ticks) {
        if (FOLIA) {
            Bukkit.getGlobalRegionScheduler().runDelayed(plugin, scheduled -> task.run(), ticks);
        } else {
            Bukkit.getScheduler().runTaskLater(plugin, task, ticks);
        }
    }
}
