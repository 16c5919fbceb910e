// Stand-in for Paper's org.bukkit.event.inventory.InventoryDragEvent (1.20.4 API): only what DuskTrade and the stand-in server call.
package org.bukkit.event.inventory;

import java.util.Map;

import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryDragEvent extends InventoryInteractEvent {
    private final Map<Integer, ItemStack> newItems;

    public InventoryDragEvent(InventoryView view, Map<Integer, ItemStack> newItems) {
        super(view);
        this.newItems = newItems;
    }

    /** What each dragged raw slot will hold if the drag goes through. */
    public Map<Integer, ItemStack> getNewItems() { return newItems; }
}
