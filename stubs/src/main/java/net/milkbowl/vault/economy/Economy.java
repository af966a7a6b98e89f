// Stand-in for Vault's API and an economy plug-in (not the real ones): balances in memory, from 0,
// per player.
package net.milkbowl.vault.economy;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.OfflinePlayer;

public class Economy {

    private final Map<UUID, Double> balances = new HashMap<>();

    public double getBalance(OfflinePlayer player) { return balances.getOrDefault(player.getUniqueId(), 0.0); }

    public boolean has(OfflinePlayer player, double amount) { return getBalance(player) >= amount; }

    /** A negative amount or more than the balance is refused. */
    public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        double balance = getBalance(player);
        if (!(amount >= 0) || balance < amount) return new EconomyResponse(false);
        balances.put(player.getUniqueId(), balance - amount);
        return new EconomyResponse(true);
    }

    /** A negative or not finite amount is refused. */
    public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        double balance = getBalance(player);
        if (!(amount >= 0) || Double.isInfinite(amount)) return new EconomyResponse(false);
        balances.put(player.getUniqueId(), balance + amount);
        return new EconomyResponse(true);
    }

    public String format(double amount) { return String.format(Locale.ROOT, "%.2f $", amount); }
}
