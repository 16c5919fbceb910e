// Stand-in for Paper's org.bukkit.command.CommandSender (1.20.4 API): only what DuskTrade and the stand-in server call.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {
    String getName();
    boolean hasPermission(String permission);
}
