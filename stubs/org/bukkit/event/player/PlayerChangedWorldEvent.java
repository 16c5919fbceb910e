// Stand-in for Paper's org.bukkit.event.player.PlayerChangedWorldEvent (1.20.4 API): only what DuskTrade and the stand-in server call.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerChangedWorldEvent extends PlayerEvent {
    public PlayerChangedWorldEvent(Player player) { super(player); }
}
