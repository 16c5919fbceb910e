// Stand-in for Paper's org.bukkit.Sound (1.20.4 API): the sounds DuskTrade and its menus name.
package org.bukkit;

public enum Sound {
    BLOCK_AMETHYST_BLOCK_PLACE, BLOCK_NOTE_BLOCK_CHIME, BLOCK_NOTE_BLOCK_PLING,
    ENTITY_ITEM_PICKUP, ENTITY_PLAYER_LEVELUP, ENTITY_VILLAGER_NO
}
