// Stand-in for EssentialsX's com.earth2me.essentials.IEssentials: only what DuskTrade calls.
package com.earth2me.essentials;

import org.bukkit.plugin.Plugin;

public interface IEssentials extends Plugin {
    ISettings getSettings();
}
