// Stand-in for Paper's org.bukkit.event.Cancellable (1.20.4 API): only what DuskTrade and the stand-in server call.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();
    void setCancelled(boolean cancel);
}
