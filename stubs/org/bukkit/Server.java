// Stand-in for Paper's org.bukkit.Server (1.20.4 API): only what DuskTrade and the stand-in server call.
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;

import java.util.Collection;
import java.util.UUID;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;

public interface Server {
    Logger getLogger();
    PluginManager getPluginManager();
    ServicesManager getServicesManager();
    Collection<? extends Player> getOnlinePlayers();
    Player getPlayer(UUID id);
    Player getPlayerExact(String name);
    OfflinePlayer getOfflinePlayer(UUID id);
    OfflinePlayer getOfflinePlayerIfCached(String name);
    Inventory createInventory(InventoryHolder owner, int size, Component title);
    GlobalRegionScheduler getGlobalRegionScheduler();
    PluginCommand getPluginCommand(String name);
}
