// Stand-in for the Folia API (not the real Folia): Folia's async scheduler; here it hands on to the Bukkit scheduler.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

public class AsyncScheduler {
    public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
        BukkitTask[] handle = new BukkitTask[1];
        ScheduledTask scheduled = () -> handle[0].cancel();
        handle[0] = Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> task.accept(scheduled));
        return scheduled;
    }
}
