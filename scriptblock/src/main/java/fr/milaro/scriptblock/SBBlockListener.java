/*
 * Cancels block placing and breaking by any player whose name is on SBPlayerListener's shared
 * security list, locking on that list while checking. Breaking also returns early for listed
 * players, and otherwise is cancelled when the block has a click script bound to it.
 */
package fr.milaro.scriptblock;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockListener;
import org.bukkit.event.block.BlockPlaceEvent;

public class SBBlockListener extends BlockListener {

	private Main main;

	public SBBlockListener(Main main) {
		this.main=main;
	}

	@Override
	public void onBlockPlace(BlockPlaceEvent event) {


		Player eventPlayer = event.getPlayer();

		synchronized(SBPlayerListener.getSecurityList())
		{
			if(SBPlayerListener.getSecurityList().contains(eventPlayer.getName()))
				event.setCancelled(true);
		}
	}

	@Override
	public void onBlockBreak(BlockBreakEvent event) {

		Player eventPlayer = event.getPlayer();
        Block block = event.getBlock();
        String world = eventPlayer.getWorld().getName();

		synchronized(SBPlayerListener.getSecurityList())
		{
			if(SBPlayerListener.getSecurityList().contains(eventPlayer.getName()))
			{
				event.setCancelled(true);
				return;
			}
		}

		if(BlocksMapContainCoords(block.getX(),block.getY(),block.getZ(),world))
			event.setCancelled(true);

	}

    /**
     * Builds the same "world,x,y,z" key the click-script map uses, e.g. world "w" at 1,64,-3 gives
     * "w,1,64,-3"; the walk map is not checked.
     */
    private boolean BlocksMapContainCoords(int x, int y, int z, String world)
    {
        String blockCoords = x + "," + y + "," + z;
        String FullBlockCoords = world + "," + blockCoords;
        if (SBPlayerListener.getBlocksMap().containsKey(FullBlockCoords))
            return true;
        else
            return false;
    }
}
