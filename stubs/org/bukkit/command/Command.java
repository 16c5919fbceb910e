// Stand-in for Paper's org.bukkit.command.Command (1.20.4 API): only what DuskTrade and the stand-in server call.
package org.bukkit.command;

public abstract class Command {
    private final String name;

    protected Command(String name) { this.name = name; }

    public String getName() { return name; }
    public abstract boolean execute(CommandSender sender, String label, String[] args);
}
