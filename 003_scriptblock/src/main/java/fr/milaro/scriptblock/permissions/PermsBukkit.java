/*
 * Implements the permission calls over PermissionsBukkit. Permission checks use Bukkit's own
 * hasPermission, and group membership scans the groups the plugin has stored for the player. Group
 * changes run the plugin's command as the console.
 */
package fr.milaro.scriptblock.permissions;

import com.platymuus.bukkit.permissions.Group;
import com.platymuus.bukkit.permissions.PermissionsPlugin;

import java.util.List;

import org.bukkit.entity.Player;

public class PermsBukkit implements SBlockPerms {

	public boolean hasPerm(Player player, String perm) {
		return player.hasPermission(perm);

	}

	public boolean inGroup(Player player, String group) {
		PermissionsPlugin pbukkit = (PermissionsPlugin) player.getServer().getPluginManager().getPlugin("PermissionsBukkit");
		List<Group> groups = pbukkit.getPlayerInfo(player.getName()).getGroups();
		// Names must match exactly, with case, and an empty group list yields false.
		for (Group g : groups) {
			if (g.getName().equals(group)) {
				return true;
			}
		}
		return false;
	}

	public void addGroup(Player player, String group) {
		// Argument order is player name then group, the reverse of the bPerms commands.
		player.getServer().dispatchCommand(player.getServer().getConsoleSender(), "permissions player addgroup " + player.getName() + " " + group);
	}

	public void removeGroup(Player player, String group) {
		player.getServer().dispatchCommand(player.getServer().getConsoleSender(), "permissions player removegroup " + player.getName() + " " + group);
	}
}
