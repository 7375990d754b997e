// Stand-in for Bukkit's event of a player moving (old API).
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerMoveEvent extends PlayerEvent {
	public PlayerMoveEvent(Player player) {
		super(Type.PLAYER_MOVE, player);
	}
}
