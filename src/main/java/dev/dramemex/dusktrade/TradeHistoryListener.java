/*
 * Locks both history menus. Any click or drag whose top inventory belongs to a history holder is
 * cancelled, so items can't be moved. A player's clicks in the top area then navigate: a list slot
 * holding a trade opens its detail view, and the detail view's back slot reloads the list from
 * storage.
 */
package dev.dramemex.dusktrade;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;

public final class TradeHistoryListener implements Listener {
  private final TradeHistory history;

  public TradeHistoryListener(TradeHistory history) {
    this.history = history;
  }

  @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
  public void click(InventoryClickEvent event) {
    var holder = event.getView().getTopInventory().getHolder();
    if (!(holder instanceof HistoryListHolder) && !(holder instanceof HistoryDetailHolder)) {
      return;
    }
    // Cancelling comes before the slot checks, so clicks in the player's own inventory below, such
    // as shift-clicks, are blocked too.
    event.setCancelled(true);
    if (!(event.getWhoClicked() instanceof Player player)
        || event.getRawSlot() >= event.getView().getTopInventory().getSize()) {
      return;
    }
    if (holder instanceof HistoryListHolder list) {
      var trade = list.at(event.getRawSlot());
      if (trade != null) {
        history.openDetail(player, list.subject(), trade);
      }
    } else if (holder instanceof HistoryDetailHolder detail && event.getRawSlot() == history.backSlot()) {
      history.openList(player, detail.subject());
    }
  }

  @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
  public void drag(InventoryDragEvent event) {
    var holder = event.getView().getTopInventory().getHolder();
    if (holder instanceof HistoryListHolder || holder instanceof HistoryDetailHolder) {
      event.setCancelled(true);
    }
  }
}
