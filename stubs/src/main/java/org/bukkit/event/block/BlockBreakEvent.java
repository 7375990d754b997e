// Stand-in for Bukkit's event of a player breaking a block (old API).
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public class BlockBreakEvent extends BlockEvent {
	public BlockBreakEvent(Player player, Block block) {
		super(Type.BLOCK_BREAK, player, block);
	}
}
