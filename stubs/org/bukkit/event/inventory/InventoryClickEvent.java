// Stand-in for Paper's org.bukkit.event.inventory.InventoryClickEvent (1.20.4 API): only what DuskTrade and the stand-in server call.
package org.bukkit.event.inventory;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryInteractEvent {
    private final int rawSlot;
    private final boolean shift;

    public InventoryClickEvent(InventoryView view, int rawSlot, boolean shift) {
        super(view);
        this.rawSlot = rawSlot;
        this.shift = shift;
    }

    public int getRawSlot() { return rawSlot; }
    /**
     * Paper numbers the bottom player inventory hotbar-first; this stub just subtracts the top
     * size.
     */
    public int getSlot() { return transaction.convertSlot(rawSlot); }
    public boolean isShiftClick() { return shift; }
    public Inventory getClickedInventory() { return transaction.getInventory(rawSlot); }
    public ItemStack getCurrentItem() { return getClickedInventory() == null ? null : getClickedInventory().getItem(getSlot()); }
    public ItemStack getCursor() { return transaction.getCursor(); }
    public void setCursor(ItemStack item) { transaction.setCursor(item); }
}
