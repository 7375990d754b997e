package fr.milaro.scriptblock.permissions;

import org.bukkit.entity.Player;

/**
 * Permission backend that defers checks to Bukkit's built-in permission system; groups go through PermsBukkit.
 */
public class PermissionsBukkit extends PermsBukkit implements SBlockPerms
{
    @Override
    public boolean hasPerm(Player player, String permission)
    {
        return player.hasPermission(permission);
    }
}
