/*
 * Adapts Paper's schedulers to two calls: the fixed-rate task ignores the ScheduledTask it is
 * handed, and that task's cancel method becomes the returned Handle.
 */
package com.tools.fastfill;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/**
 * 基于 Paper/Folia 区域调度器的任务调度：重复任务跑在全局 region，区块工作跑在区块所在 region 线程。
 */
final class Sched {

    /** 可取消的重复任务 */
    interface Handle {
        void cancel();
    }

    Handle runAtFixedRate(Plugin plugin, Runnable task, long delayTicks, long periodTicks) {
        return Bukkit.getGlobalRegionScheduler().runAtFixedRate(plugin, t -> task.run(), delayTicks, periodTicks)::cancel;
    }

    /** blockX / blockZ 为方块坐标，换算成区块坐标交给 RegionScheduler */
    void runAtRegion(Plugin plugin, World world, int blockX, int blockZ, Runnable task) {
        // Shifting right by 4 floor-divides by 16, so block -1 falls in chunk -1 and block 17 in
        // chunk 1.
        Bukkit.getRegionScheduler().execute(plugin, world, blockX >> 4, blockZ >> 4, task);
    }
}
