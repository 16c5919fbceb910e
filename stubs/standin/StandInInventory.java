// Stand-in for a Paper inventory, for the stand-in server: a menu, or a player's 36 slots.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * As a player's inventory it has only the slots its size gives, while Paper's player inventory
 * also counts armor and off-hand slots.
 */
final class StandInInventory implements PlayerInventory {
    private final InventoryHolder holder;
    private final ItemStack[] items;
    final Component title;

    StandInInventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title;
    }

    @Override public int getSize() { return items.length; }
    @Override public ItemStack getItem(int index) { return items[index]; }
    @Override public void setItem(int index, ItemStack item) { items[index] = item == null || item.getType().isAir() ? null : item.clone(); }
    @Override public InventoryHolder getHolder() { return holder; }

    /** Tops up similar stacks first, then fills empty slots, each up to its maximum stack size. */
    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... add) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int index = 0; index < add.length; index++) {
            ItemStack item = add[index].clone();
            for (int pass = 0; pass < 2; pass++) {
                for (int slot = 0; slot < items.length && item.getAmount() > 0; slot++) {
                    if (pass == 0 ? !item.isSimilar(items[slot]) : items[slot] != null) continue;
                    if (items[slot] == null) { items[slot] = item.clone(); items[slot].setAmount(0); }
                    int moved = Math.min(item.getAmount(), item.getMaxStackSize() - items[slot].getAmount());
                    items[slot].setAmount(items[slot].getAmount() + moved);
                    item.setAmount(item.getAmount() - moved);
                }
            }
            if (item.getAmount() > 0) left.put(index, item);
        }
        return left;
    }

    String describe() {
        List<String> filled = new ArrayList<>();
        for (int slot = 0; slot < items.length; slot++) if (items[slot] != null) filled.add(slot + "=" + describe(items[slot]));
        return filled.isEmpty() ? "empty" : String.join(" ", filled);
    }

    static String describe(ItemStack item) {
        if (item == null) return "empty";
        String name = StandInServer.plain(item.getItemMeta().displayName());
        return item.getType() + "*" + item.getAmount() + (name.isEmpty() ? "" : "(" + name + ")");
    }
}
