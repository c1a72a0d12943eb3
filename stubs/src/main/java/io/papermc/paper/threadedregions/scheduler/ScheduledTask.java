// Stand-in for the Paper API: a task the server has scheduled.
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {
    void cancel();
}
