// Stand-in for Paper's org.bukkit.event.Listener (1.20.4 API): only what DuskTrade and the stand-in server call.
package org.bukkit.event;

public interface Listener {}
