// Stand-in for Paper's org.bukkit.command.TabCompleter (1.20.4 API): only what DuskTrade and the stand-in server call.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
