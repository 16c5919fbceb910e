/*
 * Collects a money amount for a trade through chat. request records which session the player is
 * typing for, closes their inventory and prompts them. The player's next uncancelled chat message
 * is swallowed and handled on the player's scheduler. There it either cancels back to the trade
 * menu or is parsed as a BigDecimal and passed to the service. Each request is used up by one
 * message, and the menu reopens afterwards unless the session is gone or no longer includes the
 * player.
 */
package dev.dramemex.dusktrade;

import java.math.BigDecimal;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.plugin.Plugin;

public final class MoneyChatListener implements Listener {
    private final Plugin plugin;
    private final TradeService service;
    private final DuskTradeSettings settings;
    /**
     * Maps a player's UUID to the trade session UUID that player is typing an amount for; a second
     * request replaces the first.
     */
    private final Map<UUID, UUID> pending = new ConcurrentHashMap<>();

    public MoneyChatListener(Plugin plugin, TradeService service, DuskTradeSettings settings) {
        this.plugin = plugin; this.service = service; this.settings = settings;
    }

    public void request(Player player, TradeSession session) {
        pending.put(player.getUniqueId(), session.id());
        player.closeInventory();
        ComponentText.tellKey(player, "money.prompt", "word", settings.message("money.cancel-word"));
    }

    public boolean editing(Player player, TradeSession session) {
        return session != null && session.id().equals(pending.get(player.getUniqueId()));
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void chat(AsyncPlayerChatEvent event) {
        // Removed rather than read, so a single message always ends the prompt, even when the
        // trade has already closed.
        UUID trade = pending.remove(event.getPlayer().getUniqueId());
        if (trade == null) return;
        // Because ignoreCancelled is set, messages cancelled by earlier handlers never arrive here
        // and leave the prompt pending.
        event.setCancelled(true);
        String entered = event.getMessage().trim();
        Player player = event.getPlayer();
        // The chat event runs off the main thread, so session and inventory work is moved onto the
        // player's scheduler. With a null retired callback, nothing runs if the player is removed
        // before the task does.
        player.getScheduler().run(plugin, t -> {
            TradeSession session = service.sessionById(trade);
            if (session == null || !session.involves(player.getUniqueId())) {
                ComponentText.tellKey(player, "errors.inactive-trade");
                return;
            }
            String cancelWord = settings.message("money.cancel-word");
            // The cancel word comes from messages.yml and is compared without regard to case.
            if (entered.equalsIgnoreCase(cancelWord)) {
                ComponentText.tellKey(player, "money.cancelled");
                service.open(session, player);
                return;
            }
            // new BigDecimal accepts text such as 12.50 or 1E3, while text such as 12,5 throws
            // NumberFormatException.
            try { service.replaceMoney(player, session, new BigDecimal(entered)); }
            catch (NumberFormatException invalid) { ComponentText.tellKey(player, "errors.invalid-number"); }
            catch (ArithmeticException precision) { ComponentText.tellKey(player, "errors.money-precision"); }
            // Reopens the trade menu after a successful update and after either error, so the
            // player returns to the trade either way.
            service.open(session, player);
        }, null);
    }
}
