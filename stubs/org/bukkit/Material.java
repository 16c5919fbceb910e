// Stand-in for Paper's org.bukkit.Material (1.20.4 API): the materials DuskTrade and its menus name,
// and a few plain items to trade with.
package org.bukkit;

public enum Material {
    AIR, BARRIER, CHEST, PLAYER_HEAD, EMERALD, EMERALD_BLOCK, LIME_DYE, RED_DYE,
    GRAY_STAINED_GLASS_PANE, RED_STAINED_GLASS_PANE, ORANGE_STAINED_GLASS_PANE, YELLOW_STAINED_GLASS_PANE,
    DIAMOND, IRON_INGOT, GOLD_INGOT, STONE, DIRT, COBBLESTONE, OAK_LOG, BREAD;

    public boolean isAir() { return this == AIR; }
}
