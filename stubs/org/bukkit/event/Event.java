// Stand-in for Paper's org.bukkit.event.Event (1.20.4 API): only what DuskTrade and the stand-in server call.
package org.bukkit.event;

public abstract class Event {}
