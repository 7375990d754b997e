// Stand-in for Vault's economy service: each player's balance, kept in memory.
package net.milkbowl.vault.economy;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Economy {
	private final Map<String, Double> balances = new ConcurrentHashMap<>();

	public String getName() {
		return "Economy stand-in";
	}

	public double getBalance(String playerName) {
		return balances.getOrDefault(playerName, 0.0);
	}

	public void depositPlayer(String playerName, double amount) {
		balances.merge(playerName, amount, Double::sum);
	}

	/**
	 * Returns nothing here, unlike Vault, whose withdrawPlayer gives an EconomyResponse.
	 */
	public void withdrawPlayer(String playerName, double amount) {
		depositPlayer(playerName, -amount);
	}

	public String format(double amount) {
		return String.format(Locale.ROOT, "%.2f $", amount);
	}
}
