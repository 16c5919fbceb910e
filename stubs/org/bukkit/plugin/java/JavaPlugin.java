// Stand-in for Paper's org.bukkit.plugin.java.JavaPlugin (1.20.4 API): only what DuskTrade and the
// stand-in server call. Resources come from the class path, as from a plugin's jar.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private String name;
    private File dataFolder;
    private File configFile;
    private Logger logger;
    private FileConfiguration config;

    /** Called once by the host, before onEnable, as Paper's loader does. */
    public final void init(Server server, String name, File dataFolder) {
        this.server = server; this.name = name; this.dataFolder = dataFolder;
        configFile = new File(dataFolder, "config.yml");
        logger = new Logger(name, null) {};
        logger.setParent(server.getLogger());
    }

    @Override public String getName() { return name; }
    @Override public Logger getLogger() { return logger; }
    @Override public File getDataFolder() { return dataFolder; }
    @Override public Server getServer() { return server; }
    @Override public boolean isEnabled() { return server.getPluginManager().isPluginEnabled(this); }
    @Override public void onEnable() {}
    @Override public void onDisable() {}

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /**
     * Unlike Bukkit's JavaPlugin, no defaults from the bundled config.yml are attached to the
     * loaded config.
     */
    public void reloadConfig() { config = YamlConfiguration.loadConfiguration(configFile); }

    public void saveConfig() {
        try { getConfig().save(configFile); }
        catch (IOException error) { logger.log(Level.SEVERE, "Could not save config to " + configFile, error); }
    }

    public void saveDefaultConfig() { if (!configFile.exists()) saveResource("config.yml", false); }

    /** Copies a bundled resource into the data folder; an existing file stays unless replace. */
    public void saveResource(String path, boolean replace) {
        InputStream in = getResource(path);
        if (in == null) throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found");
        File out = new File(dataFolder, path);
        try (in) {
            // An existing file is kept silently here, where Bukkit's JavaPlugin logs a warning
            // that it already exists.
            if (out.exists() && !replace) return;
            out.getParentFile().mkdirs();
            Files.copy(in, out.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException error) { logger.log(Level.SEVERE, "Could not save " + out.getName() + " to " + out, error); }
    }

    public InputStream getResource(String path) { return getClass().getClassLoader().getResourceAsStream(path); }

    /**
     * This stub tries only the name as given, while Bukkit's JavaPlugin falls back to the name
     * prefixed with the plugin's name and a colon.
     */
    public PluginCommand getCommand(String name) {
        PluginCommand command = server.getPluginCommand(name);
        return command != null && command.getPlugin() == this ? command : null;
    }
}
