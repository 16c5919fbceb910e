/*
 * Bukkit entry point that builds the trade system on enable and shuts it down on disable. The
 * default config and the messages, menus and storage YAML files are written only if absent, then
 * settings load. Storage opens next, and interrupted sessions are marked for recovery before the
 * service exists. A storage failure or the lack of an EssentialsX economy through Vault disables
 * the plugin and stops setup. Listeners and the trade and tradeadmin commands are registered only
 * after the service is built. onDisable gives the service five seconds to wind down before storage
 * closes.
 */
package dev.dramemex.dusktrade;

import java.io.File;
import java.time.Duration;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public final class DuskTradePlugin extends JavaPlugin {
    private Storage storage;
    private TradeService service;
    private DuskTradeSettings settings;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        saveResource("messages.yml", false);
        saveResource("menus.yml", false);
        saveResource("storage.yml", false);
        settings = new DuskTradeSettings(this);

        try {
            // A dusktrade.db file in the data folder is passed along with the JDBC URL and
            // credentials from config, each of which defaults to an empty string.
            storage = new Storage(new File(getDataFolder(), "dusktrade.db").toPath(),
                    getConfig().getString("storage.jdbc-url", ""),
                    getConfig().getString("storage.username", ""),
                    getConfig().getString("storage.password", ""));
            // Runs before TradeService is built, so the service never sees sessions left
            // half-finished by a previous shutdown as live.
            int recovered = storage.recoverUnfinishedTrades();
            if (recovered > 0) getLogger().warning("Se marcaron " + recovered + " sesiones interrumpidas para recovery.");
        } catch (Exception e) {
            getLogger().severe("Could not initialise storage: " + e.getMessage());
            // Disabling the plugin still triggers onDisable, which is why that method checks its
            // fields for null.
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        EssentialsEconomy economy;
        try { economy = EssentialsEconomy.requireProvider(); }
        catch (IllegalStateException missing) {
            getLogger().severe(missing.getMessage());
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        service = new TradeService(this, storage, economy, settings);
        TradeHistory history = new TradeHistory(this, storage, settings);
        // The same MoneyChatListener instance goes to TradeListener and is also registered for
        // chat, so both share one table of pending amount prompts.
        MoneyChatListener moneyInput = new MoneyChatListener(this, service, settings);
        getServer().getPluginManager().registerEvents(new TradeListener(service, moneyInput, settings), this);
        getServer().getPluginManager().registerEvents(moneyInput, this);
        getServer().getPluginManager().registerEvents(new TradeHistoryListener(history), this);
        TradeCommand cmd = new TradeCommand(service, settings);
        PluginCommand root = getCommand("trade");
        // getCommand returns null when the command is not declared in plugin.yml; the command is
        // then simply not wired.
        if (root != null) { root.setExecutor(cmd); root.setTabCompleter(cmd); }
        getLogger().info("DuskTrade habilitado con almacenamiento persistente.");

        PluginCommand admin = getCommand("tradeadmin");
        if (admin != null) {
            TradeAdminCommand command = new TradeAdminCommand(this, service, history, settings);
            admin.setExecutor(command);
            admin.setTabCompleter(command);
        }
    }

    @Override
    public void onDisable() {
        // Both fields may be null if onEnable returned early. The service is stopped before
        // storage is closed, so its final writes can still reach the database.
        if (service != null) service.prepareForDisable(Duration.ofSeconds(5));
        if (storage != null) storage.close();
    }
}
