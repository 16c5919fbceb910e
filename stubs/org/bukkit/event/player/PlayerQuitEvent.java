// Stand-in for Paper's org.bukkit.event.player.PlayerQuitEvent (1.20.4 API): only what DuskTrade and the stand-in server call.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerQuitEvent extends PlayerEvent {
    public PlayerQuitEvent(Player who) { super(who); }
}
