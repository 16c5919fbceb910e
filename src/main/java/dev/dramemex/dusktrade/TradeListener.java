/*
 * Routes player input from the trade inventory to TradeService, and cancels trades when a player
 * leaves. Every click and drag in a view whose top holder is a TradeHolder is cancelled, so the
 * inventory changes only through service calls. Clicks in the top area map to control slots
 * (cancel, money, confirm, status) or to the player's own offer slots. Shift-clicks in the
 * player's own inventory offer that item. Closing the menu, quitting, dying, changing world or
 * teleporting to another world cancel the player's session when the matching setting is on, which
 * it is by default.
 */
package dev.dramemex.dusktrade;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.InventoryView;

public final class TradeListener implements Listener {
  private final TradeService service;
  private final MoneyChatListener moneyInput;
  private final DuskTradeSettings settings;

  public TradeListener(TradeService service, MoneyChatListener moneyInput, DuskTradeSettings settings) {
    this.service = service;
    this.moneyInput = moneyInput;
    this.settings = settings;
  }

  private boolean tradeView(InventoryView view) {
    return view.getTopInventory().getHolder() instanceof TradeHolder;
  }

  /**
   * Returns null for non-trade views and for ids the service no longer resolves.
   */
  private TradeSession session(InventoryView view) {
    return view.getTopInventory().getHolder() instanceof TradeHolder holder
        ? service.sessionById(holder.tradeId())
        : null;
  }

  @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
  public void click(InventoryClickEvent event) {
    if (!tradeView(event.getView())) {
      return;
    }
    // The click is cancelled before the session lookup, so an unresolved session still can't move
    // items.
    event.setCancelled(true);
    var session = session(event.getView());
    if (session == null || !(event.getWhoClicked() instanceof Player player)) {
      return;
    }
    int raw = event.getRawSlot();
    int topSize = event.getView().getTopInventory().getSize();
    // A raw slot at or past the top size is in the player's own inventory. For example, raw slot
    // 60 under a 54-slot top is in the player's inventory. Only shift-clicks act there, and the
    // callback writes the service's result back into the clicked slot.
    if (raw >= topSize) {
      if (event.isShiftClick()) {
        service.shiftOffer(player, session, event.getCurrentItem(),
            item -> event.getClickedInventory().setItem(event.getSlot(), item));
      }
      return;
    }
    // The third argument is the fallback slot. If settings give two controls the same slot, the
    // earlier check in this chain wins.
    if (service.isControlSlot("cancel", raw, 45)) {
      service.cancel(session, ComponentText.message("cancel-reasons.participant"));
    } else if (service.isControlSlot("money", raw, 46)) {
      moneyInput.request(player, session);
    } else if (service.isControlSlot("self-confirm", raw, 48)) {
      service.toggleConfirm(player, session);
    } else if (service.isControlSlot("status", raw, 49)) {
      ComponentText.tellKey(player, "info", "count", String.valueOf(service.offerLimit()));
    } else if (service.isOwnOfferSlot(raw)) {
      // The cursor setter is passed so the service can replace what the player is holding after
      // placing or taking an offer.
      service.offer(player, session, raw, event.getCursor(), event.getCurrentItem(),
          event.getView().getTopInventory(), event::setCursor);
    }
  }

  @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
  public void drag(InventoryDragEvent event) {
    if (tradeView(event.getView())) {
      event.setCancelled(true);
    }
  }

  @EventHandler
  public void close(InventoryCloseEvent event) {
    var session = session(event.getView());
    // Closing is not treated as a cancel for sessions already in a terminal state, or while
    // moneyInput reports this player editing this session.
    if (settings.enabled("trade.cancel-on-close", true) && session != null
        && !session.state().terminal()
        && !moneyInput.editing((Player) event.getPlayer(), session)) {
      service.cancel(session, ComponentText.message("cancel-reasons.interface-closed"));
    }
  }

  @EventHandler
  public void quit(PlayerQuitEvent event) {
    if (settings.enabled("trade.cancel-on-quit", true)) {
      cancel(event.getPlayer(), "cancel-reasons.disconnected");
    }
  }

  @EventHandler
  public void death(PlayerDeathEvent event) {
    if (settings.enabled("trade.cancel-on-death", true)) {
      cancel(event.getEntity(), "cancel-reasons.death");
    }
  }

  @EventHandler
  public void world(PlayerChangedWorldEvent event) {
    if (settings.enabled("trade.cancel-on-world-change", true)) {
      cancel(event.getPlayer(), "cancel-reasons.world-change");
    }
  }

  @EventHandler
  public void teleport(PlayerTeleportEvent event) {
    if (settings.enabled("trade.cancel-on-teleport", true)
        && event.getTo() != null && !event.getFrom().getWorld().equals(event.getTo().getWorld())) {
      cancel(event.getPlayer(), "cancel-reasons.teleport");
    }
  }

  /**
   * The session is found by player UUID, not by an open view, so this also works when no trade
   * menu is open.
   */
  private void cancel(Player player, String reasonKey) {
    var session = service.session(player.getUniqueId());
    if (session != null) {
      service.cancel(session, ComponentText.message(reasonKey));
    }
  }
}
