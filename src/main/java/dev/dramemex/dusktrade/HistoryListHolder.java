/*
 * Tags a history list inventory with its subject and the trades shown. Slots map to trades by
 * position: the trade at index i sits in the i-th entry of tradeSlots. Both lists are copied, so
 * later changes by the caller do not move entries.
 */
package dev.dramemex.dusktrade;

import java.util.List;
import java.util.UUID;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.jetbrains.annotations.NotNull;

public final class HistoryListHolder implements InventoryHolder {
    private final UUID subject;
    private final List<CompletedTrade> trades;
    private final List<Integer> tradeSlots;

    public HistoryListHolder(UUID subject, List<CompletedTrade> trades, List<Integer> tradeSlots) {
        this.subject = subject; this.trades = List.copyOf(trades); this.tradeSlots = List.copyOf(tradeSlots);
    }
    public UUID subject() { return subject; }
    /**
     * Returns null for a slot absent from tradeSlots or past the end of the trade list. For
     * example, slots [10, 11, 12] with two trades map slot 12 to null.
     */
    public CompletedTrade at(int slot) {
        int index = tradeSlots.indexOf(slot);
        return index >= 0 && index < trades.size() ? trades.get(index) : null;
    }
    @Override public @NotNull Inventory getInventory() { throw new UnsupportedOperationException("created by Bukkit"); }
}
