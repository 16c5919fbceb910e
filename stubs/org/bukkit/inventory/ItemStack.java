// Stand-in for Paper's org.bukkit.inventory.ItemStack (1.20.4 API): only what DuskTrade and the
// stand-in server call. Heads get a SkullMeta, other materials a plain ItemMeta.
package org.bukkit.inventory;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class ItemStack implements Cloneable {
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.builder().hexColors().build();
    private final Material type;
    private int amount;
    private Meta meta;

    public ItemStack(Material type) { this(type, 1); }
    public ItemStack(Material type, int amount) { this.type = type; this.amount = amount; }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    /**
     * Fixed at 64 here; Paper reads the limit from the material.
     */
    public int getMaxStackSize() { return 64; }
    /**
     * Air gets a meta here too, so editMeta succeeds; Paper gives null and false for air.
     */
    public ItemMeta getItemMeta() { return meta().copy(); }

    public boolean editMeta(Consumer<? super ItemMeta> consumer) { return editMeta(ItemMeta.class, consumer); }

    public <M extends ItemMeta> boolean editMeta(Class<M> kind, Consumer<? super M> consumer) {
        if (!kind.isInstance(meta())) return false;
        consumer.accept(kind.cast(meta));
        return true;
    }

    /** Same material and meta; the amount may differ. */
    public boolean isSimilar(ItemStack other) { return other != null && type == other.type && meta().equals(other.meta()); }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.meta = meta == null ? null : meta.copy();
        return copy;
    }

    /**
     * Paper nests name and lore under meta as JSON text, adds a data version and leaves out an
     * amount of 1; this stub writes flat legacy text and drops enchantments, flags and head owner.
     */
    public Map<String, Object> serialize() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("type", type.name());
        out.put("amount", amount);
        if (meta != null && meta.name != null) out.put("display-name", LEGACY.serialize(meta.name));
        if (meta != null && meta.lore != null) out.put("lore", meta.lore.stream().map(LEGACY::serialize).toList());
        return out;
    }

    public static ItemStack deserialize(Map<String, Object> map) {
        ItemStack item = new ItemStack(Material.valueOf(String.valueOf(map.get("type"))), map.get("amount") instanceof Number n ? n.intValue() : 1);
        if (map.get("display-name") instanceof String name) item.meta().name = LEGACY.deserialize(name);
        if (map.get("lore") instanceof List<?> lore) item.meta().lore = lore.stream().map(line -> (Component) LEGACY.deserialize(String.valueOf(line))).toList();
        return item;
    }

    private Meta meta() {
        if (meta == null) meta = type == Material.PLAYER_HEAD ? new Skull() : new Meta();
        return meta;
    }

    private static class Meta implements ItemMeta {
        Component name;
        List<Component> lore;
        final Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
        final Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);

        @Override public Component displayName() { return name; }
        @Override public void displayName(Component name) { this.name = name; }
        @Override public List<Component> lore() { return lore; }
        @Override public void lore(List<? extends Component> lore) { this.lore = lore == null ? null : List.copyOf(lore); }
        /**
         * The restriction flag is ignored; Paper refuses out-of-range levels unless it is true.
         */
        @Override public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) { return !Objects.equals(enchants.put(enchantment, level), level); }
        @Override public void addItemFlags(ItemFlag... add) { flags.addAll(List.of(add)); }
        OfflinePlayer owner() { return null; }

        Meta copy() {
            Meta copy = this instanceof Skull skull ? new Skull(skull.owner) : new Meta();
            copy.name = name; copy.lore = lore; copy.enchants.putAll(enchants); copy.flags.addAll(flags);
            return copy;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Meta meta && Objects.equals(name, meta.name) && Objects.equals(lore, meta.lore)
                    && enchants.equals(meta.enchants) && flags.equals(meta.flags) && Objects.equals(owner(), meta.owner());
        }

        @Override public int hashCode() { return Objects.hash(name, lore); }
    }

    private static final class Skull extends Meta implements SkullMeta {
        private OfflinePlayer owner;

        Skull() {}
        Skull(OfflinePlayer owner) { this.owner = owner; }

        @Override public boolean setOwningPlayer(OfflinePlayer owner) { this.owner = owner; return true; }
        @Override OfflinePlayer owner() { return owner; }
    }
}
