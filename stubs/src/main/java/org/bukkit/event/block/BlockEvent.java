// Stand-in for a Bukkit block event (old API): a player's break or place of a block.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerEvent;

/**
 * Bukkit's BlockEvent is no PlayerEvent.
 */
public abstract class BlockEvent extends PlayerEvent {
	private final Block block;

	protected BlockEvent(Type type, Player player, Block block) {
		super(type, player);
		this.block = block;
	}

	public Block getBlock() {
		return block;
	}
}
