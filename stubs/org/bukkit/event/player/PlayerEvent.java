// Stand-in for Paper's org.bukkit.event.player.PlayerEvent (1.20.4 API): only what DuskTrade and the stand-in server call.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public abstract class PlayerEvent extends Event {
    protected final Player player;

    protected PlayerEvent(Player who) { player = who; }

    public final Player getPlayer() { return player; }
}
