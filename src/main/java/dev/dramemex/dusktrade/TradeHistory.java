/*
 * Builds read-only inventory menus for a player's completed trades: a list menu with one chest per
 * trade, and a detail menu that lays out both sides' items and money. openList loads trades from
 * storage asynchronously, then moves to the viewer's scheduler before renderList builds the menu.
 * renderList stores the shown trades and their slots in a HistoryListHolder, which lets a later
 * click be mapped back to a trade. openDetail decodes each side's stored escrow bytes into item
 * stacks. Slots, materials and titles come from settings, with hard-coded fallbacks.
 */
package dev.dramemex.dusktrade;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.Plugin;

public final class TradeHistory {
  /**
   * Fallback grid for the subject's side in the detail menu: the four left columns of rows 0 to 4
   * in a 54-slot chest.
   */
  private static final List<Integer> DEFAULT_LEFT = List.of(
      0, 1, 2, 3, 9, 10, 11, 12, 18, 19, 20, 21, 27, 28, 29, 30, 36, 37, 38, 39);
  /**
   * Mirror of DEFAULT_LEFT on the four right columns, so column 4 between the two sides keeps its
   * filler.
   */
  private static final List<Integer> DEFAULT_RIGHT = List.of(
      5, 6, 7, 8, 14, 15, 16, 17, 23, 24, 25, 26, 32, 33, 34, 35, 41, 42, 43, 44);
  /**
   * Middle row of the default 27-slot list, so at most seven trades show unless settings add
   * slots.
   */
  private static final List<Integer> DEFAULT_HISTORY_SLOTS =
      List.of(10, 11, 12, 13, 14, 15, 16);

  private final Plugin plugin;
  private final Storage storage;
  private final DuskTradeSettings settings;

  public TradeHistory(Plugin plugin, Storage storage, DuskTradeSettings settings) {
    this.plugin = plugin;
    this.storage = storage;
    this.settings = settings;
  }

  /**
   * The click listener calls this too, so the drawn back button and the slot it checks always come
   * from the same setting.
   */
  public int backSlot() {
    return settings.slot("history.detail.back.slot", 49);
  }

  public void openList(Player viewer, UUID subject) {
    // whenComplete may run off the main thread, so rendering and the error message are handed to
    // the viewer's own scheduler before they touch inventories.
    storage.completedHistory(subject, settings.historyLimit()).whenComplete((trades, error) -> viewer.getScheduler().run(plugin, task -> {
      if (error != null) {
        ComponentText.tellKey(viewer, "errors.history-load");
        return;
      }
      renderList(viewer, subject, trades);
    }, null));
  }

  public void renderList(Player viewer, UUID subject, List<CompletedTrade> trades) {
    String playerName = name(subject);
    int size = historySize();
    List<Integer> slots = historySlots(size);
    // The number shown is the smallest of the trade count, the history limit and the usable slots.
    // For example, 12 trades, a limit of 10 and 7 slots show 7 trades.
    List<CompletedTrade> visible = trades.subList(
        0, Math.min(trades.size(), Math.min(settings.historyLimit(), slots.size())));
    // The holder keeps the visible trades and their slots, which the listener uses to turn a
    // clicked slot into a trade.
    Inventory inventory = Bukkit.createInventory(new HistoryListHolder(
        subject, visible, slots), size,
        ComponentText.guiTitle(ComponentText.menu("history.list.title", "player", playerName)));
    // Filler is drawn first, so the head and chests placed later overwrite it.
    if (settings.menuEnabled("history.list.fill-empty", false)) {
      for (int slot = 0; slot < size; slot++) {
        inventory.setItem(slot, pane(settings.material(
            "history.list.filler-material", Material.GRAY_STAINED_GLASS_PANE)));
      }
    }
    int headSlot = settings.slot("history.list.player-head.slot", 4);
    // A configured head slot past the menu's end is skipped, for example slot 30 in a 27-slot
    // menu.
    if (headSlot < size) {
      inventory.setItem(headSlot, head(
          "history.list.player-head.material",
          subject,
          ComponentText.menu("history.list.player-head.title", "player", playerName)));
    }
    for (int index = 0; index < visible.size(); index++) {
      var trade = visible.get(index);
      UUID other = trade.other(subject);
      ItemStack chest = named(
          settings.material("history.list.chest.material", Material.CHEST),
          ComponentText.menu("history.list.chest.title", "player", name(other)));
      var lore = new ArrayList<Component>();
      for (String line : settings.menuStrings("history.list.chest.lore")) {
        lore.add(ComponentText.text(replace(line,
            "player", name(other),
            "date", date(trade.completedAt()),
            "id", trade.shortId())));
      }
      chest.editMeta(meta -> meta.lore(lore));
      inventory.setItem(slots.get(index), chest);
    }
    viewer.openInventory(inventory);
  }

  private int historySize() {
    int size = settings.menuInteger("history.list.size", 27);
    // Chest sizes must be a multiple of 9 from 9 to 54. For example, 45 is kept, while 30 or 63
    // falls back to 27.
    return (size >= 9 && size <= 54 && size % 9 == 0) ? size : 27;
  }

  private List<Integer> historySlots(int size) {
    // Slots beyond the menu size are dropped and the order is kept. For example, configured slots
    // 25, 26 and 27 in a 27-slot menu become 25 and 26.
    return settings.slots("history.list.trade-slots", DEFAULT_HISTORY_SLOTS)
        .stream()
        .filter(slot -> slot < size)
        .toList();
  }

  public void openDetail(Player viewer, UUID subject, CompletedTrade trade) {
    UUID other = trade.other(subject);
    Inventory inventory = Bukkit.createInventory(new HistoryDetailHolder(subject, trade),
        54, ComponentText.guiTitle(ComponentText.menu("history.detail.title", "player", name(other))));
    // The whole menu is filled first, and the offer slots are then cleared, so unused offer
    // positions show as empty slots rather than filler.
    for (int slot = 0; slot < 54; slot++) {
      inventory.setItem(slot, pane(settings.material(
          "history.detail.filler-material", Material.GRAY_STAINED_GLASS_PANE)));
    }
    List<Integer> left = settings.slots("trade.own-offer-slots", DEFAULT_LEFT);
    List<Integer> right = settings.slots("trade.other-offer-slots", DEFAULT_RIGHT);
    for (int slot : left) {
      inventory.setItem(slot, null);
    }
    for (int slot : right) {
      inventory.setItem(slot, null);
    }
    // The subject's items go on the left and the partner's on the right, using the same slot
    // settings as the live trade menu.
    draw(trade.escrowFor(subject), left, inventory);
    draw(trade.escrowFor(other), right, inventory);
    inventory.setItem(settings.slot("history.detail.subject-head.slot", 45), head(
        "history.detail.subject-head.material",
        subject,
        ComponentText.menu("history.detail.subject-head.title", "player", name(subject))));
    inventory.setItem(settings.slot("history.detail.subject-money.slot", 46),
        money(trade, subject, "history.detail.subject-money"));
    inventory.setItem(backSlot(), named(
        settings.material("history.detail.back.material", Material.BARRIER),
        ComponentText.menu("history.detail.back.title")));
    inventory.setItem(settings.slot("history.detail.other-money.slot", 52),
        money(trade, other, "history.detail.other-money"));
    inventory.setItem(settings.slot("history.detail.other-head.slot", 53), head(
        "history.detail.other-head.material",
        other,
        ComponentText.menu("history.detail.other-head.title", "player", name(other))));
    viewer.openInventory(inventory);
  }

  private static void draw(byte[] encoded, List<Integer> slots, Inventory inventory) {
    var escrow = decode(encoded);
    int index = 0;
    // The decoded map is sorted by original slot, so items are packed in ascending slot order into
    // the display slots. For example, escrow slots 3 and 20 show at left.get(0) and left.get(1).
    // Items beyond the display slot count are not shown.
    for (EscrowItem item : escrow.values()) {
      if (index >= slots.size()) {
        break;
      }
      inventory.setItem(slots.get(index++), ItemCodec.decode(item));
    }
  }

  // Format: item count, then for each item its slot, byte length and bytes.
  private static Map<Integer, EscrowItem> decode(byte[] input) {
    // A TreeMap keeps entries ordered by slot for draw.
    var out = new TreeMap<Integer, EscrowItem>();
    try (var in = new DataInputStream(new ByteArrayInputStream(input))) {
      int count = in.readInt();
      for (int index = 0; index < count; index++) {
        int slot = in.readInt();
        int size = in.readInt();
        // A negative length, or one over 4,000,000 bytes, is rejected before any buffer is
        // allocated.
        if (size < 0 || size > 4_000_000) {
          throw new IOException("invalid payload");
        }
        // readNBytes returns fewer bytes at end of stream, so a short read is turned into an
        // EOFException here.
        byte[] bytes = in.readNBytes(size);
        if (bytes.length != size) {
          throw new EOFException();
        }
        // If a slot appears twice, the later entry replaces the earlier one.
        out.put(slot, new EscrowItem(slot, bytes));
      }
      return out;
    } catch (IOException bad) {
      // Every read failure, including a truncated header, becomes an unchecked exception.
      // openDetail does not catch it, so corrupt data stops the detail menu from opening.
      throw new IllegalArgumentException("Corrupt historical escrow", bad);
    }
  }

  private ItemStack pane(Material material) {
    ItemStack item = new ItemStack(material);
    // Filler gets an empty name, so hovering shows no item name.
    item.editMeta(meta -> meta.displayName(Component.empty()));
    return item;
  }

  private ItemStack named(Material material, String title) {
    ItemStack item = new ItemStack(material);
    item.editMeta(meta -> meta.displayName(ComponentText.text(title)));
    return item;
  }

  private ItemStack head(String path, UUID owner, String title) {
    ItemStack item = named(settings.material(path, Material.PLAYER_HEAD), title);
    // The owner is only applied when the item's meta is a SkullMeta. A configured non-head
    // material keeps just its title.
    item.editMeta(SkullMeta.class, meta -> meta.setOwningPlayer(Bukkit.getOfflinePlayer(owner)));
    return item;
  }

  private ItemStack money(CompletedTrade trade, UUID player, String path) {
    // Any player other than side a is shown moneyB.
    BigDecimal amount = player.equals(trade.a()) ? trade.moneyA() : trade.moneyB();
    // Zero shows the empty variant and any positive amount shows the filled one. For example, 0.00
    // gives an emerald and 5.00 gives an emerald block.
    boolean offered = amount.signum() > 0;
    return named(settings.material(
            path + (offered ? ".filled-material" : ".empty-material"),
            offered ? Material.EMERALD_BLOCK : Material.EMERALD),
        ComponentText.menu(path + (offered ? ".filled-title" : ".empty-title"), "amount", amount.toPlainString()));
  }

  private static String date(long epoch) {
    // A new formatter is made on each call and uses the JVM's default time zone.
    return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(new Date(epoch));
  }

  private static String name(UUID uuid) {
    var player = Bukkit.getOfflinePlayer(uuid);
    // Players the server has no name for are shown by the first eight characters of their UUID
    // string.
    return player.getName() == null ? uuid.toString().substring(0, 8) : player.getName();
  }

  private static String replace(String value, String... pairs) {
    // Arguments are read as key/value pairs, and a trailing key with no value is ignored. For
    // example, the keys player and id turn "%player% #%id%" into the two values.
    for (int index = 0; index + 1 < pairs.length; index += 2) {
      value = value.replace("%" + pairs[index] + "%", pairs[index + 1]);
    }
    return value;
  }
}
