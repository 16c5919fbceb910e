// Stand-in for a Paper player, for the stand-in server: a place, a 36-slot inventory, a cursor, the
// open menu and the player's own scheduler. What the player is sent is printed.
package standin;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;

final class StandInPlayer implements Player, EntityScheduler {
    private final StandInServer server;
    private final UUID id;
    private final String name;
    /**
     * Paper's player inventory has 41 slots, counting armour and off hand; this one has no slots
     * for either.
     */
    private final StandInInventory inventory = new StandInInventory(null, 36, null);
    /** The top of the view a player has with no menu open. */
    private final StandInInventory crafting = new StandInInventory(null, 5, null);
    volatile boolean online;
    private Location location;
    private ItemStack cursor;
    private InventoryView view = new View(crafting);

    StandInPlayer(StandInServer server, UUID id, String name) {
        this.server = server;
        this.id = id;
        this.name = name;
    }

    void join(Location at) { location = at; online = true; }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return id; }
    @Override public boolean isOnline() { return online; }
    @Override public World getWorld() { return location.getWorld(); }
    @Override public Location getLocation() { return location; }
    @Override public EntityScheduler getScheduler() { return this; }
    @Override public PlayerInventory getInventory() { return inventory; }
    @Override public InventoryView getOpenInventory() { return view; }
    @Override public ItemStack getItemOnCursor() { return cursor; }
    @Override public void setItemOnCursor(ItemStack item) { cursor = item == null || item.getType().isAir() ? null : item; }
    /**
     * Any op holds every permission here, even one declared with a default of false, which Bukkit
     * would deny an op.
     */
    @Override public boolean hasPermission(String permission) { return server.ops.contains(id) || server.defaultPermissions.contains(permission); }
    @Override public void sendMessage(Component message) { server.print("[" + name + "] " + StandInServer.plain(message)); }
    @Override public void sendActionBar(Component message) { server.print("[" + name + " actionbar] " + StandInServer.plain(message)); }
    @Override public void playSound(Location at, Sound sound, float volume, float pitch) { server.print("[" + name + " sound] " + sound + " " + volume + " " + pitch); }

    /** Closes the open menu first. */
    @Override
    public InventoryView openInventory(Inventory menu) {
        closeInventory();
        view = new View(menu);
        server.print("[" + name + " menu] " + StandInServer.plain(((StandInInventory) menu).title));
        return view;
    }

    /** Fires InventoryCloseEvent for an open menu, then puts the cursor item back. */
    @Override
    public void closeInventory() {
        if (view.getTopInventory() != crafting) server.callEvent(new InventoryCloseEvent(view));
        view = new View(crafting);
        // Whatever addItem cannot fit is lost here, where the game drops it at the player's feet.
        if (cursor != null) inventory.addItem(cursor);
        cursor = null;
    }

    @Override
    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
        if (!online) return null;
        return server.schedule(plugin, 1, scheduled -> {
            if (online) task.accept(scheduled);
            else if (retired != null) retired.run();
        });
    }

    /** A plain click swaps the cursor with the slot; a shift-click moves the item across. */
    void click(int raw, boolean shift) {
        InventoryView open = view;
        Inventory clicked = open.getInventory(raw);
        if (clicked == null) return;
        InventoryClickEvent event = new InventoryClickEvent(open, raw, shift);
        server.callEvent(event);
        if (event.isCancelled()) return;
        int slot = open.convertSlot(raw);
        ItemStack current = clicked.getItem(slot);
        // A plain click here always swaps, even for similar stacks the game would merge, and it
        // never splits a stack.
        if (!shift) { clicked.setItem(slot, cursor); cursor = current; }
        else if (current != null) clicked.setItem(slot, (clicked == inventory ? open.getTopInventory() : inventory).addItem(current).get(0));
    }

    /** Spreads the cursor evenly over the empty slots dragged across. */
    void drag(int[] raws) {
        if (cursor == null) return;
        InventoryView open = view;
        int each = cursor.getAmount() / raws.length;
        Map<Integer, ItemStack> items = new LinkedHashMap<>();
        for (int raw : raws) {
            Inventory target = open.getInventory(raw);
            if (each == 0 || target == null || target.getItem(open.convertSlot(raw)) != null) continue;
            ItemStack part = cursor.clone();
            part.setAmount(each);
            items.put(raw, part);
        }
        if (items.isEmpty()) return;
        InventoryDragEvent event = new InventoryDragEvent(open, items);
        server.callEvent(event);
        if (event.isCancelled()) return;
        event.getNewItems().forEach((raw, item) -> open.getInventory(raw).setItem(open.convertSlot(raw), item));
        cursor.setAmount(cursor.getAmount() - each * items.size());
        if (cursor.getAmount() == 0) cursor = null;
    }

    void teleport(Location to) {
        Location from = location;
        server.callEvent(new PlayerTeleportEvent(this, from, to));
        location = to;
        // The teleport event's cancellation and any changed destination are not read here, so the
        // player always moves; Paper would honour both.
        if (!from.getWorld().equals(to.getWorld())) server.callEvent(new PlayerChangedWorldEvent(this));
    }

    void view() {
        StandInInventory top = (StandInInventory) view.getTopInventory();
        server.print("[" + name + " view] " + (top == crafting ? "no menu" : StandInServer.plain(top.title) + ": " + top.describe()));
        server.print("[" + name + " view] inventory: " + inventory.describe() + "; cursor: " + StandInInventory.describe(cursor));
    }

    private final class View extends InventoryView {
        private final Inventory top;

        View(Inventory top) { this.top = top; }

        @Override public Inventory getTopInventory() { return top; }
        @Override public Inventory getBottomInventory() { return inventory; }
        @Override public HumanEntity getPlayer() { return StandInPlayer.this; }
    }
}
