// Stand-in for Paper's org.bukkit.event.EventPriority (1.20.4 API): only what DuskTrade and the stand-in server call.
package org.bukkit.event;

/** Handlers run from LOWEST to MONITOR. */
public enum EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
