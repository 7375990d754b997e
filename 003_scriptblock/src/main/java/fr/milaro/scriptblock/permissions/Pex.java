/*
 * Implements the permission calls by handing each one to the PermissionsEx user object for the
 * player, so checks and group changes go through that plugin's API instead of console commands.
 */
package fr.milaro.scriptblock.permissions;

import org.bukkit.entity.Player;

import ru.tehkode.permissions.bukkit.PermissionsEx;

public class Pex implements SBlockPerms {

	public boolean hasPerm(Player player, String perm) {
		return PermissionsEx.getUser(player).has(perm);
	}

	public boolean inGroup(Player player, String group) {
		return PermissionsEx.getUser(player).inGroup(group);
	}

	public void addGroup(Player player, String group) {
		PermissionsEx.getUser(player).addGroup(group);
	}

	public void removeGroup(Player player, String group) {
		PermissionsEx.getUser(player).removeGroup(group);
	}
}
