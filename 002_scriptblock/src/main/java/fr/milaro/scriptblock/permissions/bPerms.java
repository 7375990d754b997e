/*
 * Adapts the bPermissions PermissionBridge to the SBlockPerms interface: permission and group
 * checks are delegated to the bridge, while group changes are made by running that plugin's
 * console commands.
 */
package fr.milaro.scriptblock.permissions;

import de.bananaco.permissions.PermissionBridge;

import org.bukkit.entity.Player;

public class bPerms implements SBlockPerms {

	PermissionBridge permissionBridge;

	public bPerms() {
		permissionBridge = new PermissionBridge();
	}

	public boolean hasPerm(Player player, String permission) {
		return permissionBridge.has(player, permission);
	}

	public boolean inGroup(Player player, String group) {
		// The bridge's group lookup is keyed by the player's name, not the Player object.
		return permissionBridge.inGroup(player.getName(), group);
	}

	public void addGroup(Player player, String group) {
		// The command is sent as the console sender, so it does not depend on the player's own
		// permissions.
		player.getServer().dispatchCommand(player.getServer().getConsoleSender(),
				"permissions player addgroup " + player.getName() + " " + group);
	}

	public void removeGroup(Player player, String group) {
		player.getServer().dispatchCommand(player.getServer().getConsoleSender(),
				"permissions player removegroup " + player.getName() + " " + group);
	}
}
