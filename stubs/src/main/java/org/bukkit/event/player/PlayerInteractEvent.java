// Stand-in for Bukkit's event of a player clicking a block (old API).
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public class PlayerInteractEvent extends PlayerEvent {
	private final Block block;

	public PlayerInteractEvent(Player player, Block block) {
		super(Type.PLAYER_INTERACT, player);
		this.block = block;
	}

	public Block getClickedBlock() {
		return block;
	}

	public boolean hasBlock() {
		return block != null;
	}
}
