/*
 * Serves the player-facing trade command. Fixed subcommands accept, deny, cancel, toggle and claim
 * go straight to TradeService. Any other first argument is taken as the exact name of an online
 * player to send a trade request to. Request expiry and cooldown come from settings and default to
 * 30 and 10 seconds. After a request succeeds, the prompt is shown to the target on that target's
 * own scheduler.
 */
package dev.dramemex.dusktrade;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class TradeCommand implements CommandExecutor, TabCompleter {
    private final TradeService service;
    private final DuskTradeSettings settings;

    public TradeCommand(TradeService service, DuskTradeSettings settings) {
        this.service = service;
        this.settings = settings;
    }

    /**
     * Console is rejected before any argument is read. accept requires dusktrade.accept, and a
     * null result from the service is shown as an invalid request. deny has no permission check
     * and reports whether there was a request to deny.
     */
    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[]args){if(!(sender instanceof Player player)){sender.sendMessage(ComponentText.text(ComponentText.message("command.player-only")));return true;}if(args.length==0){ComponentText.tellKey(player,"command.usage-trade");return true;}String sub=args[0].toLowerCase(java.util.Locale.ROOT);if(sub.equals("accept")){if(!player.hasPermission("dusktrade.accept")){return noPermission(player);}var s=service.accept(player);ComponentText.tellKey(player,s==null?"errors.invalid-request":"command.accepted");return true;}if(sub.equals("deny")){ComponentText.tellKey(player,service.deny(player.getUniqueId())?"command.denied":"command.no-requests");return true;}
        // The cancel subcommand works only on the sender's own current session and uses the
        // participant reason.
        if(sub.equals("cancel")){var s=service.session(player.getUniqueId());if(s==null){ComponentText.tellKey(player,"command.no-active-trade");}else service.cancel(s,ComponentText.message("cancel-reasons.participant"));return true;}
        // toggle reports the new state: true means requests are now off. Only the player-name
        // branch requires dusktrade.request. A non-null error from request is shown as is;
        // otherwise the sender is told, and the clickable prompt is scheduled on the target's
        // entity scheduler using the sender's name captured beforehand.
        if(sub.equals("toggle")){boolean off=service.toggle(player.getUniqueId());ComponentText.tellKey(player,off?"command.requests-off":"command.requests-on");return true;}if(sub.equals("claim")){service.claim(player);return true;}if(!player.hasPermission("dusktrade.request"))return noPermission(player);Player target=Bukkit.getPlayerExact(args[0]);if(target==null||!target.isOnline()){ComponentText.tellKey(player,"errors.player-unavailable");return true;}var error=service.request(player,target,java.time.Duration.ofSeconds(settings.longValue("trade.request-expiry-seconds",30L)),java.time.Duration.ofSeconds(settings.longValue("trade.cooldown-seconds",10L)));if(error!=null)ComponentText.tell(player,error);else{ComponentText.tellKey(player,"command.request-sent","player",target.getName());String name=player.getName();target.getScheduler().run(Bukkit.getPluginManager().getPlugin("DuskTrade"),task->ComponentText.configuredTradeRequest(target,name),null);}return true;}
    private boolean noPermission(Player player){ComponentText.tellKey(player,"command.no-permission");return true;}
    /**
     * Only the first argument is completed; it offers the five subcommands followed by every
     * online player's name.
     */
    @Override public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args){if(args.length==1){List<String> names=new ArrayList<>(List.of("accept","deny","cancel","toggle","claim"));for(Player p:Bukkit.getOnlinePlayers())names.add(p.getName());return partial(args[0],names);}return List.of();}
    /**
     * Matches choices that start with the typed text, ignoring case.
     */
    private static List<String> partial(String input,List<String>choices){String needle=input.toLowerCase(java.util.Locale.ROOT);return choices.stream().filter(s->s.toLowerCase(java.util.Locale.ROOT).startsWith(needle)).toList();}
}
