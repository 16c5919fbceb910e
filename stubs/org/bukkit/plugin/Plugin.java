// Stand-in for Paper's org.bukkit.plugin.Plugin (1.20.4 API): only what DuskTrade and the stand-in server call.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;

public interface Plugin {
    String getName();
    Logger getLogger();
    File getDataFolder();
    Server getServer();
    boolean isEnabled();
    void onEnable();
    void onDisable();
}
