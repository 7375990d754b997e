/*
 * Declares the per-player permission and group operations that the PermissionsBukkit,
 * PermissionsEx and bPermissions backends implement.
 */
package fr.milaro.scriptblock.permissions;

import org.bukkit.entity.Player;

public interface SBlockPerms {

	public boolean hasPerm(Player player, String perm);
	
	public boolean inGroup(Player player, String group);
	
	public void addGroup(Player player, String group);
		
	public void removeGroup(Player player, String group);
}
