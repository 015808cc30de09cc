// Stand-in for the Folia API (not the real Folia): a task of Folia's schedulers.
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {
    void cancel();
}
