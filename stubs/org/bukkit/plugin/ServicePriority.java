// Stand-in for Paper's org.bukkit.plugin.ServicePriority (1.20.4 API): only what DuskTrade and the stand-in server call.
package org.bukkit.plugin;

public enum ServicePriority { Lowest, Low, Normal, High, Highest }
