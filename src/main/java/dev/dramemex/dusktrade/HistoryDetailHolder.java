/*
 * Marks an inventory as the detail view of one CompletedTrade for a subject player, so click
 * handlers reach both through the inventory's holder. getInventory throws because the holder never
 * stores the inventory it labels.
 */
package dev.dramemex.dusktrade;

import java.util.UUID;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.jetbrains.annotations.NotNull;

public final class HistoryDetailHolder implements InventoryHolder {
    private final UUID subject;
    private final CompletedTrade trade;

    public HistoryDetailHolder(UUID subject, CompletedTrade trade) {
        this.subject = subject;
        this.trade = trade;
    }

    public UUID subject() { return subject; }
    public CompletedTrade trade() { return trade; }

    @Override public @NotNull Inventory getInventory() { throw new UnsupportedOperationException("created by Bukkit"); }
}
