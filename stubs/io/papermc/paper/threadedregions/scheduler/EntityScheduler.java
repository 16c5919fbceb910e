// Stand-in for Paper's io.papermc.paper.threadedregions.scheduler.EntityScheduler (1.20.4 API): only
// what DuskTrade and the stand-in server call.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.Nullable;

public interface EntityScheduler {
    /**
     * Runs the task on the next tick while the entity exists; retired runs instead once it has
     * left. Returns null when the entity is already gone.
     */
    @Nullable ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, @Nullable Runnable retired);
}
