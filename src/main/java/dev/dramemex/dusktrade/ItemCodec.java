/*
 * Turns item stacks into escrow payloads of UTF-8 YAML text stored under the key item, and back
 * again. A weakly keyed cache of decoded stacks lets repeat decodes of the same EscrowItem skip
 * parsing. Callers always receive a clone, so changing a returned stack never alters the cached
 * template.
 */
package dev.dramemex.dusktrade;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

public final class ItemCodec {
    private static final Map<EscrowItem, ItemStack> DECODED = Collections.synchronizedMap(new WeakHashMap<>());

    private ItemCodec() {}

    public static EscrowItem encode(int slot, ItemStack item) {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("item", item.clone());
        EscrowItem encoded = new EscrowItem(slot, yaml.saveToString().getBytes(StandardCharsets.UTF_8));
        // Seeding the cache at encode time lets the first decode return the original stack without
        // parsing the YAML.
        DECODED.put(encoded, item.clone());
        return encoded;
    }

    public static ItemStack decode(EscrowItem item) {
        ItemStack cached = DECODED.get(item);
        if (cached != null) return cached.clone();
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.loadFromString(new String(item.payload(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Unparseable text or a payload without an item both fail as IllegalArgumentException,
            // so callers handle one exception type.
            throw new IllegalArgumentException("Corrupt escrow", e);
        }
        ItemStack stack = yaml.getItemStack("item");
        if (stack == null) throw new IllegalArgumentException("Escrow has no item");
        ItemStack template = stack.clone();
        DECODED.put(item, template);
        return template.clone();
    }
}
