// Stand-in for Vault's API (not the real one): the outcome of a withdrawal or a deposit.
package net.milkbowl.vault.economy;

public class EconomyResponse {

    private final boolean success;

    public EconomyResponse(boolean success) { this.success = success; }

    public boolean transactionSuccess() { return success; }
}
