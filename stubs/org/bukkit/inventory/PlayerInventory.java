// Stand-in for Paper's org.bukkit.inventory.PlayerInventory (1.20.4 API): only what DuskTrade and the stand-in server call.
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {}
