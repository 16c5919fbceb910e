/*
 * Marks an inventory as a live trade menu by trade id, which lets listeners find the session from
 * an open view. It keeps no inventory reference, so getInventory throws.
 */
package dev.dramemex.dusktrade;

import java.util.UUID;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.jetbrains.annotations.NotNull;

public final class TradeHolder implements InventoryHolder {
  private final UUID tradeId;

  public TradeHolder(UUID tradeId) {
    this.tradeId = tradeId;
  }

  public UUID tradeId() {
    return tradeId;
  }

  @Override
  public @NotNull Inventory getInventory() {
    throw new UnsupportedOperationException("created by Bukkit");
  }
}
