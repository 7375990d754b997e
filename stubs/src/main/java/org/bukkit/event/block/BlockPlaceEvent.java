// Stand-in for Bukkit's event of a player placing a block (old API).
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public class BlockPlaceEvent extends BlockEvent {
	public BlockPlaceEvent(Player player, Block block) {
		super(Type.BLOCK_PLACE, player, block);
	}
}
