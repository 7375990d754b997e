// Stand-in for Vault's permission service: each player's permission nodes and groups, kept in memory.
package net.milkbowl.vault.permission;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

public class Permission {
	private final Map<String, Set<String>> nodes = new ConcurrentHashMap<>();
	private final Map<String, Set<String>> groups = new ConcurrentHashMap<>();

	public String getName() {
		return "Permission stand-in";
	}

	/**
	 * Reads only the nodes stored here, unlike Vault, whose has asks the player's own
	 * hasPermission.
	 */
	public boolean has(Player player, String node) {
		return playerHas(player, node);
	}

	public boolean playerHas(Player player, String node) {
		return of(nodes, player).contains(node);
	}

	public boolean playerAdd(Player player, String node) {
		return of(nodes, player).add(node);
	}

	public boolean playerRemove(Player player, String node) {
		return of(nodes, player).remove(node);
	}

	public boolean playerInGroup(Player player, String group) {
		return of(groups, player).contains(group);
	}

	public boolean playerAddGroup(Player player, String group) {
		return of(groups, player).add(group);
	}

	public boolean playerRemoveGroup(Player player, String group) {
		return of(groups, player).remove(group);
	}

	private static Set<String> of(Map<String, Set<String>> table, Player player) {
		return table.computeIfAbsent(player.getName(), name -> ConcurrentHashMap.newKeySet());
	}
}
