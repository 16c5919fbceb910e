/*
 * Handles the admin subcommands history, cancel and reload for in-game senders holding
 * dusktrade.admin, and suggests completions for them. history resolves a player name to a UUID and
 * opens that player's trade list. cancel finds a live session by its short id and cancels it with
 * the administrator reason. reload re-reads settings only when no trade sessions are active.
 */
package dev.dramemex.dusktrade;

import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class TradeAdminCommand implements CommandExecutor, TabCompleter {
    private final TradeService service; private final TradeHistory history; private final DuskTradeSettings settings;
    public TradeAdminCommand(Plugin plugin, TradeService service, TradeHistory history, DuskTradeSettings settings){this.service=service;this.history=history;this.settings=settings;}
    /**
     * The permission check comes first, so console without dusktrade.admin gets no-permission, not
     * player-only. History looks the target up by name through the offline-player cache, so that
     * player need not be online, and a name not in it is not found.
     */
    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[]args){if(!sender.hasPermission("dusktrade.admin")){sender.sendMessage(ComponentText.text(ComponentText.message("command.no-permission")));return true;}if(!(sender instanceof Player player)){sender.sendMessage(ComponentText.text(ComponentText.message("command.player-only")));return true;}if(args.length==0){ComponentText.tellKey(player,"command.usage-admin");return true;}switch(args[0].toLowerCase(Locale.ROOT)){case "history"->{if(args.length<2){ComponentText.tellKey(player,"command.usage-admin-history");return true;}var target=Bukkit.getOfflinePlayerIfCached(args[1]);if(target==null){ComponentText.tellKey(player,"command.player-not-found");return true;}history.openList(player,target.getUniqueId());}
    // If the short id matches no session, break leaves the switch and the method still returns
    // true, so no usage text is shown.
    case "cancel"->{if(args.length<2){ComponentText.tellKey(player,"command.usage-admin-cancel");return true;}var session=service.sessionByShortId(args[1]);if(session==null){ComponentText.tellKey(player,"command.session-not-found");break;}service.cancel(session,ComponentText.message("cancel-reasons.administrator"));}
    // Refusing to reload while trades are open keeps settings from changing under sessions that
    // are already running.
    case "reload"->{if(service.hasActiveSessions()){ComponentText.tellKey(player,"command.reload-active-trades");return true;}
        settings.reload();ComponentText.tellKey(player,"command.reload-success");}
    // Any unknown subcommand falls back to the general admin usage message.
    default->ComponentText.tellKey(player,"command.usage-admin");}return true;}
    /**
     * The second argument of history is completed only from online players, although the command
     * itself also accepts cached offline names.
     */
    @Override public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args){if(!sender.hasPermission("dusktrade.admin"))return List.of();if(args.length==1)return filter(args[0],List.of("history","reload","cancel"));if(args.length==2&&args[0].equalsIgnoreCase("history"))return filter(args[1],Bukkit.getOnlinePlayers().stream().map(Player::getName).toList());return List.of();}
    /**
     * Case-insensitive prefix match; for example, "Re" keeps "reload".
     */
    private static List<String>filter(String input,List<String>choices){var v=input.toLowerCase(Locale.ROOT);return choices.stream().filter(s->s.toLowerCase(Locale.ROOT).startsWith(v)).toList();}
}
