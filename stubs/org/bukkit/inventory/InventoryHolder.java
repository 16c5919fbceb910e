// Stand-in for Paper's org.bukkit.inventory.InventoryHolder (1.20.4 API): only what DuskTrade and the stand-in server call.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
