// Stand-in for Paper's org.bukkit.World (1.20.4 API): only what DuskTrade and the stand-in server call.
package org.bukkit;

public interface World {
    String getName();
}
