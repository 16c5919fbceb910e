// Stand-in for Paper's org.bukkit.inventory.InventoryView (1.20.4 API): only what DuskTrade and the stand-in server call.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public abstract class InventoryView {
    public abstract Inventory getTopInventory();
    public abstract Inventory getBottomInventory();
    public abstract HumanEntity getPlayer();

    public ItemStack getCursor() { return getPlayer().getItemOnCursor(); }
    public void setCursor(ItemStack item) { getPlayer().setItemOnCursor(item); }

    /** Raw slots count the top inventory first, then the bottom one. */
    public Inventory getInventory(int rawSlot) {
        int top = getTopInventory().getSize();
        return rawSlot < 0 ? null : rawSlot < top ? getTopInventory() : rawSlot < top + getBottomInventory().getSize() ? getBottomInventory() : null;
    }

    public int convertSlot(int rawSlot) {
        int top = getTopInventory().getSize();
        return rawSlot < top ? rawSlot : rawSlot - top;
    }
}
