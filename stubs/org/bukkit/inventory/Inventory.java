// Stand-in for Paper's org.bukkit.inventory.Inventory (1.20.4 API): only what DuskTrade and the stand-in server call.
package org.bukkit.inventory;

import java.util.HashMap;

public interface Inventory {
    int getSize();
    ItemStack getItem(int index);
    void setItem(int index, ItemStack item);
    /** Returns what did not fit, keyed by the argument's index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
    InventoryHolder getHolder();
}
