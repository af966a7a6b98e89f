package com.draberel;

import java.util.UUID;

import net.milkbowl.vault.economy.Economy;

/**
 * Acces a l'economie Vault par UUID de joueur. L'economie est celle que le
 * plugin d'economie a enregistree dans le ServicesManager du serveur ; sans
 * elle, isReady() est faux et les appelants affichent msgVaultUnavailable().
 */
public class EconomyHook {

    private final DrabeRel plugin;
    private Economy economy;

    public EconomyHook(DrabeRel plugin) { this.plugin = plugin; }

    public void setup() {
        economy = plugin.getServer().getServicesManager().load(Economy.class);
        if (economy == null) {
            plugin.getLogger().warning("Aucune economie Vault trouvee : invocations, ameliorations et sauts payants indisponibles.");
        }
    }

    public boolean isReady() { return economy != null; }

    // Callers check isReady() before any of these.
    public double getBalance(UUID player) { return economy.getBalance(plugin.getServer().getOfflinePlayer(player)); }

    public boolean has(UUID player, double amount) { return economy.has(plugin.getServer().getOfflinePlayer(player), amount); }

    public boolean withdraw(UUID player, double amount) {
        return economy.withdrawPlayer(plugin.getServer().getOfflinePlayer(player), amount).transactionSuccess();
    }

    public boolean deposit(UUID player, double amount) {
        return economy.depositPlayer(plugin.getServer().getOfflinePlayer(player), amount).transactionSuccess();
    }

    public String format(double amount) { return economy.format(amount); }
}
