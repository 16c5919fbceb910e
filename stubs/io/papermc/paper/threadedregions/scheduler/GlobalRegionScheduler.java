// Stand-in for Paper's io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler (1.20.4 API):
// only what DuskTrade and the stand-in server call.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

public interface GlobalRegionScheduler {
    ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task);
    ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks);
}
