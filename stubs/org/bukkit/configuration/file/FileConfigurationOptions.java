// Stand-in for Paper's org.bukkit.configuration.file.FileConfigurationOptions (1.20.4 API): only what DuskTrade and the stand-in server call.
package org.bukkit.configuration.file;

public class FileConfigurationOptions {
    private boolean copyDefaults;

    public boolean copyDefaults() { return copyDefaults; }
    public FileConfigurationOptions copyDefaults(boolean value) { copyDefaults = value; return this; }
}
