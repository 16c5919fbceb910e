// Stand-in for Paper's org.bukkit.entity.Entity (1.20.4 API): only what DuskTrade and the stand-in server call.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

public interface Entity extends CommandSender {
    UUID getUniqueId();
    World getWorld();
    Location getLocation();
    EntityScheduler getScheduler();
}
