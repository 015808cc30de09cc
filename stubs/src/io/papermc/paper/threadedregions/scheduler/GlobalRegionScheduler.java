// Stand-in for the Folia API (not the real Folia): Folia's global region scheduler; here it hands on to the Bukkit scheduler.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

public class GlobalRegionScheduler {
    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) {
        return runDelayed(plugin, task, 0);
    }

    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
        BukkitTask[] handle = new BukkitTask[1];
        ScheduledTask scheduled = () -> handle[0].cancel();
        handle[0] = Bukkit.getScheduler().runTaskLater(plugin, () -> task.accept(scheduled), delayTicks);
        return scheduled;
    }
}
