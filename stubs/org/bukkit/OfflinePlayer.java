// Stand-in for Paper's org.bukkit.OfflinePlayer (1.20.4 API): only what DuskTrade and the stand-in server call.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    String getName();
    UUID getUniqueId();
    boolean isOnline();
}
