// Stand-in for Paper's org.bukkit.command.CommandExecutor (1.20.4 API): only what DuskTrade and the stand-in server call.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
