/*
 * Runs two-player trades in a 54-slot chest menu, from the request through escrow, a confirmation
 * countdown and delivery to cancellation or recovery. A request is stored under the receiver;
 * accepting it creates a TradeSession that is indexed under both players and opens a menu for
 * each. Offer, money and confirm calls change the session, persist it and redraw both open menus.
 * When the session becomes LOCKED, a countdown chain runs on the global region scheduler and ends
 * in a commit that saves intents, moves money and then hands over items. Each session ends through
 * completion, cancel (which returns escrow) or recover. Work that touches a player, such as
 * inventories, sounds and messages, is moved from the global region scheduler onto that player's
 * own scheduler.
 */
package dev.dramemex.dusktrade;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.Plugin;

public final class TradeService {
    /**
     * Default own-offer region: columns 0 to 3 of the top five rows of a nine-wide chest, 20 slots
     * in all; row five (slots 45 to 53) holds the default control slots.
     */
    private static final List<Integer> DEFAULT_LEFT = List.of(0,1,2,3,9,10,11,12,18,19,20,21,27,28,29,30,36,37,38,39);
    /**
     * Mirror of DEFAULT_LEFT in columns 5 to 8, so index i on both lists is the same row and
     * relative column.
     */
    private static final List<Integer> DEFAULT_RIGHT = List.of(5,6,7,8,14,15,16,17,23,24,25,26,32,33,34,35,41,42,43,44);
    /**
     * Column 4 of the top five rows, between the two offer regions.
     */
    private static final List<Integer> DEFAULT_SEPARATOR = List.of(4,13,22,31,40);
    private final Plugin plugin; private final Storage storage; private final EssentialsEconomy economy; private final DuskTradeSettings settings;
    /**
     * Every session is stored twice, once under each player's UUID; removals use remove(key,
     * value) so only entries that still point at this session are dropped.
     */
    private final Map<UUID, TradeSession> sessions = new ConcurrentHashMap<>();
    /**
     * Keyed by receiver, so a newer request to the same player overwrites the older one and each
     * player has at most one pending request.
     */
    private final Map<UUID, Request> requests = new ConcurrentHashMap<>();
    private final Set<UUID> disabled = ConcurrentHashMap.newKeySet();
    /**
     * Epoch milliseconds until which the sender may not send another request.
     */
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();
    /**
     * Seconds left on a session's countdown, keyed by session id; a missing entry reads as 0 and
     * draws the unready look.
     */
    private final Map<UUID, Integer> countdowns = new ConcurrentHashMap<>();
    /**
     * Name cache, so the partner's head title still has a name after that player goes offline.
     */
    private final Map<UUID, String> knownNames = new ConcurrentHashMap<>();

    public TradeService(Plugin plugin, Storage storage, EssentialsEconomy economy, DuskTradeSettings settings) {
        this.plugin = plugin;
        this.storage = storage;
        this.economy = economy;
        this.settings = settings;
    }

    /**
     * Slot lists are read from settings on every call, so a settings change applies from the next
     * render or click.
     */
    private List<Integer> left() { return settings.slots("trade.own-offer-slots", DEFAULT_LEFT); }
    private List<Integer> right() { return settings.slots("trade.other-offer-slots", DEFAULT_RIGHT); }
    /**
     * The limit is capped by the shorter region because own slot i pairs with partner slot i.
     * Example: 20 and 20 slots with max-offer-items 50 gives 20; a setting of 0 still gives 1.
     */
    public int offerLimit() {
        return Math.max(1, Math.min(Math.min(left().size(), right().size()), settings.integer("trade.max-offer-items", 20)));
    }
    private List<Integer> separator() { return settings.slots("trade.separator-slots", DEFAULT_SEPARATOR); }
    private int control(String name, int fallback) { return settings.slot("trade.controls." + name + ".slot", fallback); }
    public boolean isOwnOfferSlot(int slot) { return left().contains(slot); }
    public boolean isControlSlot(String name, int slot, int fallback) { return control(name, fallback) == slot; }

    public boolean active(UUID player) { return sessions.containsKey(player); }
    public boolean hasActiveSessions() { return !sessions.isEmpty(); }
    public TradeSession session(UUID player) { return sessions.get(player); }
    /**
     * Each session appears twice in values(), so this linear scan returns on the first of the two
     * entries.
     */
    public TradeSession sessionById(UUID id) {
        for (TradeSession session : sessions.values()) if (session.id().equals(id)) return session;
        return null;
    }
    public TradeSession sessionByShortId(String id) {
        for (TradeSession session : sessions.values()) if (session.shortId().equalsIgnoreCase(id)) return session;
        return null;
    }
    public boolean toggled(UUID player) { return disabled.contains(player); }
    /**
     * Returns whether requests are now disabled for the player.
     */
    public boolean toggle(UUID player) { return disabled.contains(player) ? !disabled.remove(player) : disabled.add(player); }

    /**
     * Sessions are deduplicated by identity because each one sits under two keys. Unfinished ones
     * are moved to recovery and every session is then persisted. Returns false if any write fails
     * or the timeout passes; the maps are cleared in both cases.
     */
    public boolean prepareForDisable(Duration timeout) {
        Set<TradeSession> unique = Collections.newSetFromMap(new IdentityHashMap<>());
        unique.addAll(sessions.values());
        List<CompletableFuture<Void>> writes = new ArrayList<>();
        for (TradeSession session : unique) {
            // Locking the session here, as cancel and recover do, keeps the terminal check and the
            // state change together when another thread is ending the same session.
            synchronized (session) { if (!session.state().terminal()) session.recovery("Plugin disabled or reloaded"); }
            writes.add(persist(session, "PLUGIN_DISABLE"));
        }
        try { CompletableFuture.allOf(writes.toArray(CompletableFuture[]::new)).get(timeout.toMillis(), TimeUnit.MILLISECONDS); }
        catch (Exception ex) { plugin.getLogger().severe("Could not persist all escrow before disable: " + ex.getClass().getSimpleName()); return false; }
        finally { sessions.clear(); requests.clear(); }
        return true;
    }
    /**
     * Loads mailbox entries asynchronously and then works on the player's scheduler, which owns
     * that inventory. Each payload is decoded with slot 0 and added; overflow is written back as
     * new entries before all claimed ids are finished. The reported count is the number of
     * entries, not items.
     */
    public void claim(Player player) {
        storage.claim(player.getUniqueId()).whenComplete((entries, error) -> {
            if (error != null) { player.getScheduler().run(plugin, task -> ComponentText.tellKey(player, "errors.mailbox-load"), null); return; }
            player.getScheduler().run(plugin, task -> {
                try {
                    boolean full = false;
                    for (Storage.MailEntry entry : entries) {
                        Map<Integer, ItemStack> leftover = player.getInventory().addItem(ItemCodec.decode(new EscrowItem(0, entry.payload())));
                        // What does not fit goes back to the mailbox as a new entry, as in
                        // returnEscrow, so a later claim delivers it.
                        for (ItemStack rest : leftover.values()) storage.mailbox(player.getUniqueId(), UUID.randomUUID(), ItemCodec.encode(0, rest).payload());
                        // full stays true once any entry overflowed, which picks the
                        // inventory-full message over the claimed message.
                        full |= !leftover.isEmpty();
                    }
                    // Finishing runs only after every entry was added or re-mailed; an exception
                    // before this point sends delivery-incomplete instead.
                    storage.finishClaim(entries.stream().map(Storage.MailEntry::id).toList());
                    ComponentText.tellKey(player, full ? "errors.inventory-full" : "recovery.claimed", "count", String.valueOf(entries.size()));
                } catch (Throwable ex) { ComponentText.tellKey(player, "errors.delivery-incomplete"); }
            }, null);
        });
    }
    /**
     * Returns null on success or a translated error message. Checks run in this order: same
     * player, either player busy, receiver opted out, different world, world rule, distance,
     * cooldown.
     */
    public String request(Player from, Player to, Duration ttl, Duration cooldown) {
        if (from.getUniqueId().equals(to.getUniqueId())) return ComponentText.message("errors.same-player");
        if (active(from.getUniqueId()) || active(to.getUniqueId())) return ComponentText.message("errors.player-busy");
        if (disabled.contains(to.getUniqueId())) return ComponentText.message("errors.requests-disabled");
        if (!from.getWorld().equals(to.getWorld())) return ComponentText.message("errors.different-world");
        if (!worldAllowed(from.getWorld().getName())) return ComponentText.message("errors.world-not-allowed");
        int maxDistance = settings.integer("trade.max-distance", 32);
        // The squared distance is compared so no root is taken, and the cast keeps the product
        // from overflowing int. Example: 32 allows a squared distance of up to 1024. A value of 0
        // or below turns the check off.
        if (maxDistance > 0 && from.getLocation().distanceSquared(to.getLocation()) > (double) maxDistance * maxDistance) return ComponentText.message("errors.too-far");
        long now = System.currentTimeMillis();
        // A sender with no entry defaults to 0, which is always in the past.
        if (cooldowns.getOrDefault(from.getUniqueId(), 0L) > now) return ComponentText.message("errors.request-cooldown");
        requests.put(to.getUniqueId(), new Request(from.getUniqueId(), Instant.now().plus(ttl)));
        // The cooldown starts only when a request was actually stored.
        cooldowns.put(from.getUniqueId(), now + cooldown.toMillis());
        to.getScheduler().run(plugin, task -> play(to, "request", Sound.BLOCK_NOTE_BLOCK_PLING, 1f), null);
        return null;
    }

    /**
     * A blocked entry wins over an allowed one, names match ignoring case, and an empty allowed
     * list admits every world that is not blocked.
     */
    private boolean worldAllowed(String name) {
        List<String> blocked = settings.strings("trade.blocked-worlds");
        if (blocked.stream().anyMatch(world -> world.equalsIgnoreCase(name))) return false;
        List<String> allowed = settings.strings("trade.allowed-worlds");
        return allowed.isEmpty() || allowed.stream().anyMatch(world -> world.equalsIgnoreCase(name));
    }
    /**
     * The request is removed before it is checked, so a request that has expired, whose sender is
     * offline or busy, or that is accepted twice is used up and gives null. The sender becomes
     * side a and the receiver side b.
     */
    public TradeSession accept(Player receiver) {
        Request req = requests.remove(receiver.getUniqueId());
        if (req == null || req.expires.isBefore(Instant.now())) return null;
        Player sender = Bukkit.getPlayer(req.from);
        if (sender == null || !sender.isOnline() || active(req.from) || active(receiver.getUniqueId())) return null;
        TradeSession session = new TradeSession(sender.getUniqueId(), receiver.getUniqueId());
        sessions.put(session.a(), session); sessions.put(session.b(), session);
        // The CREATED write is not awaited; a failure later moves the session to recovery through
        // persist.
        persist(session, "CREATED"); open(session, sender); open(session, receiver);
        sound(session, "accepted", Sound.ENTITY_PLAYER_LEVELUP, 1f);
        return session;
    }
    /**
     * Returns whether a pending request existed.
     */
    public boolean deny(UUID receiver) { return requests.remove(receiver) != null; }

    /**
     * Runs on the player's scheduler and does nothing if the player left or the session ended
     * before the task ran. The holder carries the session id that closeMenus and refreshOpen match
     * on.
     */
    public void open(TradeSession session, Player player) { player.getScheduler().run(plugin, task -> {
        if (!player.isOnline() || session.state().terminal()) return;
        Inventory inventory = Bukkit.createInventory(new TradeHolder(session.id()), 54, ComponentText.guiTitle(ComponentText.menu("trade.title", "id", session.shortId())));
        render(session, player, inventory); player.openInventory(inventory);
    }, null); }

    /**
     * Filler goes into every slot first, so the offer, head and control items placed afterwards
     * overwrite it.
     */
    public void render(TradeSession session, Player viewer, Inventory inventory) {
        for (int i = 0; i < inventory.getSize(); i++) inventory.setItem(i, pane(settings.material("trade.filler.material", Material.GRAY_STAINED_GLASS_PANE)));
        renderOfferSlots(session, viewer, inventory);
        UUID self = viewer.getUniqueId(); UUID other = self.equals(session.a()) ? session.b() : session.a();
        inventory.setItem(control("cancel", 45), head("trade.controls.cancel.material", self, ComponentText.menu("trade.controls.cancel.title")));
        inventory.setItem(control("other-head", 53), head("trade.controls.other-head.material", other, ComponentText.menu("trade.controls.other-head.title", "player", name(other))));
        renderControls(session, viewer, inventory, true);
    }

    /**
     * Both regions are cleared before drawing, so an item taken back disappears instead of staying
     * drawn.
     */
    private void renderOfferSlots(TradeSession session, Player viewer, Inventory inventory) {
        for (int slot : left()) inventory.setItem(slot, null);
        for (int slot : right()) inventory.setItem(slot, null);
        UUID self = viewer.getUniqueId(); UUID other = self.equals(session.a()) ? session.b() : session.a();
        drawOffer(session, self, true, inventory); drawOffer(session, other, false, inventory);
    }

    /**
     * money is false when only offers or confirmations changed, which leaves the money icons as
     * they are.
     */
    private void renderControls(TradeSession session, Player viewer, Inventory inventory, boolean money) {
        UUID self = viewer.getUniqueId(); UUID other = self.equals(session.a()) ? session.b() : session.a();
        if (money) {
            inventory.setItem(control("money", 46), moneyIcon(session.moneyFor(self), true));
            inventory.setItem(control("other-money", 52), moneyIcon(session.moneyFor(other), false));
        }
        inventory.setItem(control("self-confirm", 48), confirmIcon(session, self, true));
        inventory.setItem(control("status", 49), separatorIcon(session));
        inventory.setItem(control("other-confirm", 50), confirmIcon(session, other, false));
        drawSeparator(session, inventory);
    }

    /**
     * Escrow is keyed by the owner's canonical slots (left for side a, right for side b) and drawn
     * by index into the viewer's region. Example: side b's item at canonical slot 5 (index 0)
     * shows at slot 0 for b and at slot 5 for a, so each viewer sees their own offer on the left.
     */
    private void drawOffer(TradeSession session, UUID owner, boolean ownSide, Inventory inventory) {
        Map<Integer, EscrowItem> escrow = session.escrowFor(owner);
        List<Integer> source = canonicalSlots(session, owner), target = ownSide ? left() : right();
        for (int index = 0; index < source.size() && index < target.size(); index++) {
            EscrowItem item = escrow.get(source.get(index));
            if (item != null) inventory.setItem(target.get(index), ItemCodec.decode(item));
        }
    }
    private ItemStack pane(Material type) { ItemStack item = new ItemStack(type); item.editMeta(meta -> meta.displayName(Component.empty())); return item; }
    private ItemStack named(Material material, String title) { ItemStack item = new ItemStack(material); item.editMeta(meta -> meta.displayName(ComponentText.text(title))); return item; }
    private ItemStack head(String path, UUID owner, String title) { ItemStack item = named(settings.material(path, Material.PLAYER_HEAD), title); item.editMeta(SkullMeta.class, meta -> meta.setOwningPlayer(offline(owner))); return item; }
    private OfflinePlayer offline(UUID owner) { Player online = Bukkit.getPlayer(owner); return online != null ? online : Bukkit.getOfflinePlayer(owner); }
    /**
     * An online player refreshes the cached name. An offline one is looked up once, cached, and
     * shown as "Player" if the lookup has no name.
     */
    private String name(UUID owner) { Player online = Bukkit.getPlayer(owner); if (online != null) { knownNames.put(owner, online.getName()); return online.getName(); } return knownNames.computeIfAbsent(owner, id -> { String name = Bukkit.getOfflinePlayer(id).getName(); return name == null ? "Player" : name; }); }
    private ItemStack confirmIcon(TradeSession session, UUID owner, boolean self) {
        String path = "trade.controls." + (self ? "self-confirm" : "other-confirm");
        boolean confirmed = session.confirmed(owner);
        return named(settings.material(path + (confirmed ? ".ready-material" : ".unready-material"), confirmed ? Material.LIME_DYE : Material.RED_DYE), ComponentText.menu(path + (confirmed ? ".ready-title" : ".unready-title")));
    }
    private ItemStack moneyIcon(BigDecimal amount, boolean editable) {
        String path = "trade.controls." + (editable ? "money" : "other-money"); boolean hasMoney = amount.signum() > 0;
        // A positive amount selects the filled material and title; zero selects the empty ones.
        ItemStack icon = named(settings.material(path + (hasMoney ? ".filled-material" : ".empty-material"), hasMoney ? Material.EMERALD_BLOCK : Material.EMERALD), ComponentText.menu(path + (hasMoney ? ".filled-title" : ".empty-title"), "amount", economy.format(amount)));
        // The enchantment with hidden enchants only adds the glint to a filled icon.
        if (hasMoney) icon.editMeta(meta -> { meta.addEnchant(Enchantment.LURE, 1, true); meta.addItemFlags(ItemFlag.HIDE_ENCHANTS); }); return icon;
    }

    /**
     * Maps remaining seconds to a settings stage. Example: 0 or 3 and above give "unready", 2
     * gives "stage-two", 1 gives "stage-one", so the first second of the default three-second
     * countdown still has the unready look.
     */
    private String stage(int remaining) { return remaining >= 3 || remaining == 0 ? "unready" : remaining == 2 ? "stage-two" : "stage-one"; }
    private void drawSeparator(TradeSession session, Inventory inventory) {
        int remaining = countdowns.getOrDefault(session.id(), 0); String stage = stage(remaining);
        Material fallback = remaining >= 3 || remaining == 0 ? Material.RED_STAINED_GLASS_PANE
            : remaining == 2 ? Material.ORANGE_STAINED_GLASS_PANE : Material.YELLOW_STAINED_GLASS_PANE;
        // Default stack size follows the stage (3, 2, 1); any configured amount is clamped to
        // 1..64, a valid stack size.
        int defaultAmount = remaining >= 3 || remaining == 0 ? 3 : remaining == 2 ? 2 : 1;
        int amount = Math.max(1, Math.min(64, settings.menuInteger("trade.separator." + stage + ".amount", defaultAmount)));
        for (int slot : separator()) {
            ItemStack stack = named(settings.material("trade.separator." + stage + ".material", fallback), ComponentText.menu("trade.separator." + stage + ".title"));
            stack.setAmount(amount);
            inventory.setItem(slot, stack);
        }
    }
    private ItemStack separatorIcon(TradeSession session) {
        int remaining = countdowns.getOrDefault(session.id(), 0); String stage = stage(remaining);
        // The title shows the count whenever a countdown is running, even in the seconds that use
        // the unready material.
        String title = remaining == 0 ? ComponentText.menu("trade.controls.status.unready-title")
            : ComponentText.menu("trade.controls.status.countdown-title", "count", String.valueOf(remaining));
        return named(settings.material("trade.separator." + stage + ".material", Material.RED_STAINED_GLASS_PANE), title);
    }

    private List<Integer> canonicalSlots(TradeSession session, UUID owner) { return owner.equals(session.a()) ? left() : right(); }
    /**
     * Converts a clicked own-side slot into the owner's canonical slot by its index in left().
     * Example: side b clicking slot 1 (index 1) gets right().get(1) = 6 with the defaults; for
     * side a the slot is unchanged. Throws if the slot is not on the own side or has no pair.
     */
    private int canonicalSlot(TradeSession session, UUID owner, int visualSlot) {
        int index = left().indexOf(visualSlot); if (index < 0) throw new IllegalArgumentException("not an own offer slot");
        List<Integer> canonical = canonicalSlots(session, owner); if (index >= canonical.size()) throw new IllegalArgumentException("unpaired offer slot"); return canonical.get(index);
    }

    public void offer(Player player, TradeSession session, int slot, ItemStack cursor, ItemStack old, Inventory inventory, java.util.function.Consumer<ItemStack> cursorSetter) {
        // Offers are frozen once both sides confirmed (LOCKED) or delivery began.
        if (session.state().terminal() || session.state() == TradeState.LOCKED || session.state() == TradeState.COMMITTING || !left().contains(slot)) return;
        int canonical = canonicalSlot(session, player.getUniqueId(), slot);
        if (cursor != null && !cursor.getType().isAir()) {
            // A cursor item is placed only into an empty slot; clicking an occupied slot with an
            // item does nothing, so no swap takes place.
            if (old != null && !old.getType().isAir()) return;
            // The limit counts escrowed entries, not item amounts: one stack of 64 counts as one.
            if (session.escrowFor(player.getUniqueId()).size() >= offerLimit()) { ComponentText.tellKey(player, "errors.max-items", "count", String.valueOf(offerLimit())); return; }
            session.replaceOffer(player.getUniqueId(), canonical, ItemCodec.encode(canonical, cursor));
            // The whole cursor stack is escrowed, the cursor is cleared, and the state is saved
            // before both menus are redrawn.
            inventory.setItem(slot, cursor.clone()); cursorSetter.accept(null); persist(session, "OFFER_PUT"); offersChanged(session); refreshOffers(session);
        } else if (old != null && !old.getType().isAir()) {
            session.replaceOffer(player.getUniqueId(), canonical, null);
            // Taking back removes the escrow entry and puts a copy of the displayed stack on the
            // cursor.
            inventory.setItem(slot, null); cursorSetter.accept(old.clone()); persist(session, "OFFER_TAKE"); offersChanged(session); refreshOffers(session);
        }
    }

    /** Escrows one whole item into the first free pairwise offer slot. */
    public boolean shiftOffer(Player player, TradeSession session, ItemStack stack, java.util.function.Consumer<ItemStack> sourceSetter) {
        // Refuses null or air stacks, locked, committing or ended sessions, and offers already at
        // the limit; returns false so the caller leaves the stack where it is.
        if (stack == null || stack.getType().isAir() || session.state().terminal()
            || session.state() == TradeState.LOCKED || session.state() == TradeState.COMMITTING
            || session.escrowFor(player.getUniqueId()).size() >= offerLimit()) return false;
        List<Integer> canonical = canonicalSlots(session, player.getUniqueId());
        int index = -1;
        // Picks the lowest free canonical index. Example: side a with items at slots 0 and 2 gets
        // slot 1.
        for (int i = 0; i < canonical.size(); i++) if (!session.escrowFor(player.getUniqueId()).containsKey(canonical.get(i))) { index = i; break; }
        if (index < 0) return false;
        int slot = canonical.get(index);
        session.replaceOffer(player.getUniqueId(), slot, ItemCodec.encode(slot, stack));
        // The source slot is cleared only after the item is in escrow; both menus are redrawn from
        // escrow by refreshOffers.
        sourceSetter.accept(null);
        persist(session, "OFFER_SHIFT_PUT"); offersChanged(session); refreshOffers(session); return true;
    }
    /**
     * Replaces the player's money offer rather than adding to it.
     */
    public void replaceMoney(Player player, TradeSession session, BigDecimal amount) {
        if (amount.signum() < 0) { ComponentText.tellKey(player, "errors.negative-money"); return; }
        // Amounts with more than two decimals are rejected instead of rounded. Example: 1.5
        // becomes 1.50, while 1.005 throws and is refused.
        try { amount = amount.setScale(2, RoundingMode.UNNECESSARY); }
        catch (ArithmeticException ex) { ComponentText.tellKey(player, "errors.money-precision"); return; }
        // Affordability here is only a check at offer time; settleMoney checks it again before any
        // money moves.
        if (!economy.canAfford(player.getUniqueId(), amount)) { ComponentText.tellKey(player, "errors.insufficient-money"); return; }
        UUID self = player.getUniqueId(); UUID other = self.equals(session.a()) ? session.b() : session.a(); BigDecimal otherOffer = session.moneyFor(other);
        // Each side is checked with its own outgoing amount first and its incoming amount second,
        // the same argument order settleMoney uses.
        if (economy.wouldExceedLimit(self, amount, otherOffer) || economy.wouldExceedLimit(other, otherOffer, amount)) { ComponentText.tellKey(player, "errors.money-limit", "limit", economy.maximumText()); return; }
        try { session.replaceMoney(player.getUniqueId(), amount); }
        catch (IllegalStateException ex) { ComponentText.tellKey(player, "errors.locked"); return; }
        persist(session, "MONEY_CHANGED"); offersChanged(session); refreshControls(session, true); ComponentText.tellKey(player, "money.updated", "amount", economy.format(amount));
    }

    public void toggleConfirm(Player player, TradeSession session) {
        // A toggle the session refuses throws IllegalStateException and is ignored without saving
        // or sound.
        try { session.toggleConfirmation(player.getUniqueId()); } catch (IllegalStateException ex) { return; }
        // Unconfirming leaves LOCKED, so the drawn count is cleared; a pending tick stops itself
        // through its state check.
        if (session.state() != TradeState.LOCKED) countdowns.remove(session.id());
        persist(session, "CONFIRM_TOGGLE");
        refreshControls(session, false); sound(session, "confirmation", Sound.BLOCK_NOTE_BLOCK_CHIME, 1f);
        // The revision at lock time is passed along, so a tick can tell whether it belongs to the
        // current lock.
        if (session.state() == TradeState.LOCKED) countdown(session, Math.max(1, settings.integer("trade.countdown-seconds", 3)), session.revision());
    }
    private void countdown(TradeSession session, int seconds, long revision) {
        // The first step (seconds equal to the configured start) runs at once and later steps wait
        // countdown-stage-ticks. Example: with defaults, 3 shows at once, 2 after 30 ticks, 1
        // after 60 and the commit starts after 90.
        if (seconds == Math.max(1, settings.integer("trade.countdown-seconds", 3))) Bukkit.getGlobalRegionScheduler().run(plugin, task -> countdownTick(session, seconds, revision));
        else Bukkit.getGlobalRegionScheduler().runDelayed(plugin, task -> countdownTick(session, seconds, revision), Math.max(1L, settings.longValue("trade.countdown-stage-ticks", 30L)));
    }
    private void countdownTick(TradeSession session, int seconds, long revision) {
        // Leaving LOCKED, for example by unconfirming, ends the chain here without scheduling
        // another tick. revision is the one the session locked at, so a chain from an earlier lock
        // also ends when the session was unconfirmed and locked again.
        if (session.state() != TradeState.LOCKED || session.revision() != revision) return;
        countdowns.put(session.id(), seconds); refreshControls(session, false);
        action(session, ComponentText.message("actionbar.countdown", "count", String.valueOf(seconds)));
        // Default pitch rises as the count falls: 1.0 at three or more, 1.35 at two, 1.7 at one.
        float pitch = settings.soundNumber(seconds >= 3 ? "countdown.stage-three-pitch" : seconds == 2 ? "countdown.stage-two-pitch" : "countdown.stage-one-pitch", seconds >= 3 ? 1f : seconds == 2 ? 1.35f : 1.7f);
        sound(session, "countdown", Sound.BLOCK_AMETHYST_BLOCK_PLACE, pitch);
        if (seconds > 1) countdown(session, seconds - 1, revision);
        else Bukkit.getGlobalRegionScheduler().runDelayed(plugin, task -> beginCommit(session, revision), Math.max(1L, settings.longValue("trade.countdown-stage-ticks", 30L)));
    }
    /**
     * Checks state and revision again because the session may have been unconfirmed during the
     * last delay. Removing the count resets the separator before the switch to committing.
     */
    private void beginCommit(TradeSession session, long revision) {
        if (session.state() != TradeState.LOCKED || session.revision() != revision) return;
        countdowns.remove(session.id()); refreshControls(session, false);
        try { session.committing(); } catch (IllegalStateException ex) { return; }
        // Delivery starts only after the commit intent is saved; a failed save sends the session
        // to recovery with nothing moved.
        persist(session, "COMMIT_INTENT").whenComplete((ignored, error) -> { if (error != null) recover(session, "Could not save delivery intent", error); else deliver(session); });
    }
    /**
     * Saves one delivery intent per direction, plus an economy intent when any money is offered.
     * Money is settled before items, and both item deliveries run in parallel. Any error, or a
     * session moved to RECOVERY along the way, ends in recover instead of completion.
     */
    private void deliver(TradeSession session) {
        byte[] aPayload = encodeEscrow(session.escrowFor(session.a())), bPayload = encodeEscrow(session.escrowFor(session.b()));
        boolean hasMoney = session.moneyFor(session.a()).signum() > 0 || session.moneyFor(session.b()).signum() > 0;
        CompletableFuture<Void> economyIntent = hasMoney ? storage.economyIntent(session) : CompletableFuture.completedFuture(null);
        // The A2B intent names b as recipient with a's payload, and B2A the reverse.
        CompletableFuture.allOf(storage.deliveryIntent(session.id() + ":A2B", session.id(), session.b(), aPayload),
            storage.deliveryIntent(session.id() + ":B2A", session.id(), session.a(), bPayload), economyIntent).whenComplete((ignored, error) -> {
            if (error != null) { recover(session, "Could not save delivery intents", error); return; }
            settleMoney(session).thenCompose(paid -> CompletableFuture.allOf(deliverTo(session, session.b(), session.escrowFor(session.a())),
                deliverTo(session, session.a(), session.escrowFor(session.b())))).whenComplete((done, deliveryError) -> {
                    // The RECOVERY check catches the case where persist or deliverTo marked the
                    // session without failing this chain.
                    if (deliveryError != null || session.state() == TradeState.RECOVERY) recover(session, "Incomplete delivery", deliveryError);
                    else {
                        // Completion is saved before both map entries are removed, then the
                        // players are told.
                        session.complete(); persist(session, "COMPLETED"); closeMenus(session); sessions.remove(session.a(), session); sessions.remove(session.b(), session); completedChat(session); action(session, ComponentText.message("actionbar.completed")); sound(session, "completed", Sound.ENTITY_PLAYER_LEVELUP, 1f);
                    }
                });
        });
    }
    /**
     * Unlike cancel, this returns no escrow; menus are closed and the session is unlinked from
     * both players. The warning is logged only when a Throwable is given.
     */
    private void recover(TradeSession session, String reason, Throwable error) {
        synchronized (session) { if (!session.state().terminal()) session.recovery(reason); }
        if (error != null) plugin.getLogger().log(Level.WARNING, "Trade " + session.shortId() + " moved to recovery: " + reason, error);
        persist(session, "RECOVERY"); closeMenus(session); sessions.remove(session.a(), session); sessions.remove(session.b(), session);
        action(session, ComponentText.message("actionbar.recovery"));
    }
    private void completedChat(TradeSession session) {
        // Computed once, so both players either get the money summary or neither does.
        boolean hasMoney = session.moneyFor(session.a()).signum() > 0 || session.moneyFor(session.b()).signum() > 0;
        Bukkit.getGlobalRegionScheduler().run(plugin, task -> { for (UUID id : List.of(session.a(), session.b())) { Player player = Bukkit.getPlayer(id); if (player == null) continue;
            // lost is this player's own offer and gained is the partner's.
            BigDecimal lost = session.moneyFor(id), gained = session.moneyFor(id.equals(session.a()) ? session.b() : session.a());
            player.getScheduler().run(plugin, scheduled -> { ComponentText.tellKey(player, "completion.chat"); if (hasMoney) {
                String detail = (gained.signum() > 0 ? ComponentText.message("completion.gained", "amount", economy.format(gained)) : ComponentText.message("completion.no-gain"))
                    + (lost.signum() > 0 ? " &8| " + ComponentText.message("completion.lost", "amount", economy.format(lost)) : "");
                ComponentText.tellKey(player, "completion.money-summary", "detail", detail); }
            }, null); } });
    }
    /**
     * Does nothing when both offers are zero. Otherwise it runs on the global region scheduler:
     * limits and balances are checked again, then it withdraws from A and from B, pays A's amount
     * to B and B's amount to A, and records a stage after each step. Example: a offers 10 and b
     * offers 0, so a loses 10 and b gains 10.
     */
    private CompletableFuture<Void> settleMoney(TradeSession session) {
        BigDecimal aMoney = session.moneyFor(session.a()), bMoney = session.moneyFor(session.b());
        if (aMoney.signum() == 0 && bMoney.signum() == 0) return CompletableFuture.completedFuture(null);
        var result = new CompletableFuture<Void>();
        Bukkit.getGlobalRegionScheduler().run(plugin, task -> { try {
            if (economy.wouldExceedLimit(session.a(), aMoney, bMoney) || economy.wouldExceedLimit(session.b(), bMoney, aMoney))
                throw new IllegalStateException("maximum balance changed");
            if (!economy.canAfford(session.a(), aMoney) || !economy.canAfford(session.b(), bMoney))
                throw new IllegalStateException("insufficient balance");
            // Each failed step refunds what was already moved before failing.
            EconomyResponse debitA = economy.withdraw(session.a(), aMoney);
            if (!EssentialsEconomy.successful(debitA)) throw new IllegalStateException("debit A: " + EssentialsEconomy.failure(debitA));
            storage.economyStage(session.id(), "DEBIT_A");
            EconomyResponse debitB = economy.withdraw(session.b(), bMoney);
            if (!EssentialsEconomy.successful(debitB)) { economy.deposit(session.a(), aMoney); throw new IllegalStateException("debit B: " + EssentialsEconomy.failure(debitB)); }
            storage.economyStage(session.id(), "DEBIT_B");
            EconomyResponse creditB = economy.deposit(session.b(), aMoney);
            if (!EssentialsEconomy.successful(creditB)) { economy.deposit(session.a(), aMoney); economy.deposit(session.b(), bMoney); throw new IllegalStateException("credit B: " + EssentialsEconomy.failure(creditB)); }
            storage.economyStage(session.id(), "CREDIT_B");
            EconomyResponse creditA = economy.deposit(session.a(), bMoney);
            // This last failure first takes A's amount back from B, because B was already paid,
            // then restores both original debits.
            if (!EssentialsEconomy.successful(creditA)) { economy.withdraw(session.b(), aMoney); economy.deposit(session.a(), aMoney); economy.deposit(session.b(), bMoney); throw new IllegalStateException("credit A: " + EssentialsEconomy.failure(creditA)); }
            storage.economyStage(session.id(), "COMPLETED");
            result.complete(null);
        } catch (Throwable ex) { result.completeExceptionally(ex); } });
        return result;
    }
    /**
     * Fails delivery and marks the session for recovery if the recipient is offline. Otherwise
     * items are added on the recipient's scheduler, and any overflow is re-encoded with slot 0 and
     * written to the recipient's mailbox.
     */
    private CompletableFuture<Void> deliverTo(TradeSession session, UUID recipient, Map<Integer, EscrowItem> items) {
        var result = new CompletableFuture<Void>();
        Bukkit.getGlobalRegionScheduler().run(plugin, task -> { Player player = Bukkit.getPlayer(recipient); if (player == null || !player.isOnline()) { session.recovery("Recipient disconnected during delivery"); result.completeExceptionally(new IllegalStateException("offline")); return; }
            player.getScheduler().run(plugin, scheduled -> { try { for (EscrowItem item : items.values()) { ItemStack stack = ItemCodec.decode(item); var leftover = player.getInventory().addItem(stack); for (ItemStack rest : leftover.values()) storage.mailbox(recipient, UUID.randomUUID(), ItemCodec.encode(0, rest).payload()); } result.complete(null); } catch (Throwable ex) { result.completeExceptionally(ex); } }, null); });
        return result;
    }
    public void cancel(TradeSession session, String reason) {
        // Under the session lock only the first call gets past the terminal check, so escrow is
        // returned once.
        synchronized (session) { if (session.state().terminal()) return; session.cancel(reason); }
        countdowns.remove(session.id()); persist(session, "CANCEL");
        returnEscrow(session, session.a(), session.escrowFor(session.a())); returnEscrow(session, session.b(), session.escrowFor(session.b()));
        closeMenus(session); sessions.remove(session.a(), session); sessions.remove(session.b(), session);
        action(session, "&c" + ComponentText.message("cancelled", "reason", reason)); sound(session, "cancelled", Sound.ENTITY_VILLAGER_NO, 1f);
    }
    /**
     * Closes a player's menu only if the top inventory is still this trade's, so a player who has
     * moved to another menu keeps it.
     */
    private void closeMenus(TradeSession session) { Bukkit.getGlobalRegionScheduler().run(plugin, task -> { for (UUID id : List.of(session.a(), session.b())) { Player player = Bukkit.getPlayer(id); if (player != null) player.getScheduler().run(plugin, scheduled -> { if (player.getOpenInventory().getTopInventory().getHolder() instanceof TradeHolder holder && holder.tradeId().equals(session.id())) player.closeInventory(); }, null); } }); }
    /**
     * An online recipient receives the items, with overflow going to the mailbox. For an offline
     * recipient the stored payloads go straight to the mailbox without being decoded.
     */
    private void returnEscrow(TradeSession session, UUID recipient, Map<Integer, EscrowItem> items) { Bukkit.getGlobalRegionScheduler().run(plugin, task -> { Player player = Bukkit.getPlayer(recipient); if (player != null && player.isOnline()) player.getScheduler().run(plugin, scheduled -> { for (var item : items.values()) for (ItemStack leftover : player.getInventory().addItem(ItemCodec.decode(item)).values()) storage.mailbox(recipient, UUID.randomUUID(), ItemCodec.encode(0, leftover).payload()); }, null); else for (var item : items.values()) storage.mailbox(recipient, UUID.randomUUID(), item.payload()); }); }
    private void refreshOffers(TradeSession session) { refreshOpen(session, (player, inventory) -> { renderOfferSlots(session, player, inventory); renderControls(session, player, inventory, false); }); }
    private void refreshControls(TradeSession session, boolean money) {
        refreshOpen(session, (player, inventory) -> renderControls(session, player, inventory, money));
    }
    /**
     * Applies the update only to players whose top inventory belongs to this session, and uses
     * that live inventory.
     */
    private void refreshOpen(TradeSession session, java.util.function.BiConsumer<Player, Inventory> update) { Bukkit.getGlobalRegionScheduler().run(plugin, task -> { for (UUID id : List.of(session.a(), session.b())) { Player player = Bukkit.getPlayer(id); if (player != null) player.getScheduler().run(plugin, scheduled -> { if (player.getOpenInventory().getTopInventory().getHolder() instanceof TradeHolder holder && holder.tradeId().equals(session.id())) update.accept(player, player.getOpenInventory().getTopInventory()); }, null); } }); }
    /**
     * Offline players are skipped; each online player's bar is set on that player's scheduler.
     */
    public void action(TradeSession session, String text) { Bukkit.getGlobalRegionScheduler().run(plugin, task -> { for (UUID id : List.of(session.a(), session.b())) { Player player = Bukkit.getPlayer(id); if (player != null) player.getScheduler().run(plugin, scheduled -> player.sendActionBar(ComponentText.text(text)), null); } }); }
    private void offersChanged(TradeSession session) { sound(session, "offer-change", Sound.ENTITY_ITEM_PICKUP, 1.4f); }
    private void sound(TradeSession session, String key, Sound fallback, float pitch) { Bukkit.getGlobalRegionScheduler().run(plugin, task -> { for (UUID id : List.of(session.a(), session.b())) { Player player = Bukkit.getPlayer(id); if (player != null) player.getScheduler().run(plugin, scheduled -> play(player, key, fallback, pitch), null); } }); }

    private void play(Player player, String key, Sound fallback, float pitch) {
        // Reads key.sound, key.volume and key.pitch from settings, with the given sound, volume 1
        // and the caller's pitch as defaults.
        player.playSound(player.getLocation(), settings.sound(key + ".sound", fallback), settings.soundNumber(key + ".volume", 1f), settings.soundNumber(key + ".pitch", pitch));
    }
    /**
     * The snapshot and both escrow encodings are made at call time, before the asynchronous save.
     * A failed save moves an unfinished session to recovery, and the returned future still
     * completes with the error for callers that wait.
     */
    public CompletableFuture<Void> persist(TradeSession session, String action) { TradeSession.Persistence snapshot = session.persistence(); return storage.save(snapshot, encodeEscrow(snapshot.escrowA()), encodeEscrow(snapshot.escrowB()), action).whenComplete((ignored, error) -> { if (error != null && !session.state().terminal()) session.recovery("Storage error: " + error.getClass().getSimpleName()); }); }
    /**
     * Layout: item count, then for each item its slot, the payload length and the payload bytes,
     * with ints written big-endian by DataOutputStream. Example: one item at slot 3 with a 5-byte
     * payload gives 4 + 4 + 4 + 5 = 17 bytes.
     */
    private static byte[] encodeEscrow(Map<Integer, EscrowItem> escrow) { try (ByteArrayOutputStream bytes = new ByteArrayOutputStream(); DataOutputStream output = new DataOutputStream(bytes)) { output.writeInt(escrow.size()); for (EscrowItem item : escrow.values()) { output.writeInt(item.slot()); output.writeInt(item.payload().length); output.write(item.payload()); } return bytes.toByteArray(); } catch (IOException ex) { throw new java.io.UncheckedIOException(ex); } }
    /**
     * Sender UUID and expiry instant of a pending request; accept rejects it once expires is in
     * the past.
     */
    private record Request(UUID from, Instant expires) {}
}
