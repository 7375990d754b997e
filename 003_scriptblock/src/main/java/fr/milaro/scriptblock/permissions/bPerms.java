/*
 * Implements the permission calls over bPermissions. Checks and membership go through one
 * PermissionBridge per instance, while group changes run console commands.
 */
package fr.milaro.scriptblock.permissions;

import de.bananaco.permissions.PermissionBridge;

import org.bukkit.entity.Player;

public class bPerms implements SBlockPerms {
	PermissionBridge bridge = new PermissionBridge(); // Bridge à utiliser
	
	@Override
	public boolean hasPerm(Player player, String string) {
		return bridge.has(player, string);
	}

	@Override
	public boolean inGroup(Player player, String group) {
		// Membership is looked up by player name rather than by the Player object.
		return bridge.inGroup(player.getName(), group);
	}

	@Override
	public void addGroup(Player player, String group) {
		// Argument order is group then player name, as in "addgroup <group> <player>".
		player.getServer().dispatchCommand(player.getServer().getConsoleSender(), "addgroup " + group + " " + player.getName());
	}

	@Override
	public void removeGroup(Player player, String group) {
		player.getServer().dispatchCommand(player.getServer().getConsoleSender(), "removegroup " + group + " " + player.getName());
	}
}
