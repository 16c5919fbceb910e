// Stand-in for EssentialsX, for the stand-in server: a plugin named Essentials whose settings give
// EssentialsX's default maximum balance, and which registers in Vault an economy of its own.
package standin;

import com.earth2me.essentials.IEssentials;
import com.earth2me.essentials.ISettings;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

final class StandInEssentials extends JavaPlugin implements IEssentials, ISettings, Economy {
    /** EssentialsX's default max-money. */
    private static final BigDecimal MAX_MONEY = new BigDecimal("10000000000000");
    /**
     * Balances live only in memory and are gone when the server stops, unlike EssentialsX, which
     * keeps them in its user files.
     */
    private final Map<UUID, Double> balances = new HashMap<>();

    @Override public void onEnable() { getServer().getServicesManager().register(Economy.class, this, this, ServicePriority.Normal); }
    @Override public ISettings getSettings() { return this; }
    @Override public BigDecimal getMaxMoney() { return MAX_MONEY; }
    @Override public synchronized double getBalance(OfflinePlayer player) { return balances.getOrDefault(player.getUniqueId(), 0D); }
    synchronized void setBalance(OfflinePlayer player, double amount) { balances.put(player.getUniqueId(), amount); }
    @Override public String format(double amount) { return String.format(Locale.ROOT, "$%,.2f", amount); }

    /** Refuses more than the balance. */
    @Override
    public synchronized EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        double balance = getBalance(player);
        if (amount < 0 || amount > balance) return new EconomyResponse(amount, balance, ResponseType.FAILURE, "Not enough money");
        return change(player, balance - amount, amount);
    }

    /** Refuses to pass the maximum balance. */
    @Override
    public synchronized EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        double balance = getBalance(player);
        if (amount < 0 || balance + amount > MAX_MONEY.doubleValue()) return new EconomyResponse(amount, balance, ResponseType.FAILURE, "The balance would pass the maximum");
        return change(player, balance + amount, amount);
    }

    private EconomyResponse change(OfflinePlayer player, double balance, double amount) {
        balances.put(player.getUniqueId(), balance);
        return new EconomyResponse(amount, balance, ResponseType.SUCCESS, null);
    }
}
