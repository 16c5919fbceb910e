// Stand-in for Paper's org.bukkit.inventory.meta.SkullMeta (1.20.4 API): only what DuskTrade and the stand-in server call.
package org.bukkit.inventory.meta;

import org.bukkit.OfflinePlayer;

public interface SkullMeta extends ItemMeta {
    boolean setOwningPlayer(OfflinePlayer owner);
}
