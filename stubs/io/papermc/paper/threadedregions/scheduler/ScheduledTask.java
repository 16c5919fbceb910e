// Stand-in for Paper's io.papermc.paper.threadedregions.scheduler.ScheduledTask (1.20.4 API): only
// what DuskTrade and the stand-in server call.
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {}
