// Stand-in for Paper's org.bukkit.enchantments.Enchantment (1.20.4 API): only what DuskTrade calls.
package org.bukkit.enchantments;

public abstract class Enchantment {
    public static final Enchantment LURE = new Enchantment() {};
}
