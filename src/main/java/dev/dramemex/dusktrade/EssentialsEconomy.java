/*
 * Wraps the Vault economy and insists that the registered provider belongs to the plugin named
 * Essentials, reading EssentialsX's maximum balance once at construction. Amounts arrive as
 * BigDecimal but are passed to Vault as double. Zero withdrawals and deposits skip Vault and
 * return null, which successful treats as success. wouldExceedLimit lets callers test a transfer
 * against the cap before moving any money.
 */
package dev.dramemex.dusktrade;

import com.earth2me.essentials.IEssentials;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.RegisteredServiceProvider;

public final class EssentialsEconomy {
    private final Economy economy;
    private final BigDecimal maxMoney;

    private EssentialsEconomy(Economy economy, BigDecimal maxMoney) {
        this.economy = economy;
        this.maxMoney = maxMoney;
    }

    public static EssentialsEconomy requireProvider() {
        RegisteredServiceProvider<Economy> registration = Bukkit.getServicesManager().getRegistration(Economy.class);
        if (registration == null || registration.getProvider() == null)
            throw new IllegalStateException("Vault does not have an EssentialsX economy provider.");
        // Checked in order: a Vault provider exists, Essentials is loaded as IEssentials, and the
        // provider was registered by a plugin named Essentials, compared without regard to case.
        if (!(Bukkit.getPluginManager().getPlugin("Essentials") instanceof IEssentials essentials))
            throw new IllegalStateException("EssentialsX was not found.");
        if (registration.getPlugin() == null || !registration.getPlugin().getName().equalsIgnoreCase("Essentials"))
            throw new IllegalStateException("Vault is using '"
                    + (registration.getPlugin() == null ? "unknown" : registration.getPlugin().getName())
                    + "' as its economy; DuskTrade requires the EssentialsX provider.");
        return new EssentialsEconomy(registration.getProvider(), essentials.getSettings().getMaxMoney());
    }

    public boolean canAfford(UUID player, BigDecimal amount) {
        // The small tolerance absorbs double rounding, so a balance of 9.999999 still covers 10.
        return economy.getBalance(offline(player)) + 0.00001D >= amount.doubleValue();
    }

    public EconomyResponse withdraw(UUID player, BigDecimal amount) {
        return amount.signum() == 0 ? null : economy.withdrawPlayer(offline(player), amount.doubleValue());
    }

    public EconomyResponse deposit(UUID player, BigDecimal amount) {
        return amount.signum() == 0 ? null : economy.depositPlayer(offline(player), amount.doubleValue());
    }

    public String format(BigDecimal amount) {
        // Rounded to two places half-up before the provider formats it, so 1.005 shows as 1.01.
        return economy.format(amount.setScale(2, RoundingMode.HALF_UP).doubleValue());
    }

    public boolean wouldExceedLimit(UUID player, BigDecimal debit, BigDecimal credit) {
        // A null, zero or negative cap counts as no limit.
        if (maxMoney == null || maxMoney.signum() <= 0) return false;
        // Balance minus debit plus credit. For example, with a cap of 1000, a balance of 900, a
        // debit of 50 and a credit of 200, the projection is 1050, which exceeds the cap.
        BigDecimal projected = BigDecimal.valueOf(economy.getBalance(offline(player))).subtract(debit).add(credit);
        return projected.compareTo(maxMoney) > 0;
    }

    public String maximumText() { return maxMoney == null ? "unlimited" : format(maxMoney); }
    /**
     * A null response comes from a zero amount and counts as success.
     */
    public static boolean successful(EconomyResponse response) { return response == null || response.transactionSuccess(); }
    public static String failure(EconomyResponse response) {
        return response == null ? "no provider response"
                : response.errorMessage == null || response.errorMessage.isBlank()
                ? "Vault response without details" : response.errorMessage;
    }
    private static OfflinePlayer offline(UUID id) { return Bukkit.getOfflinePlayer(id); }
}
