// Stand-in for a Bukkit world (old API): flat, stone (type 1) up to y 63 and air (type 0) above.
package org.bukkit;

import org.bukkit.block.Block;

public class World {
	private final String name;

	public World(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public Block getBlockAt(int x, int y, int z) {
		// Unlike Bukkit, blocks come from y alone.
		return new Block(x, y, z, y <= 63 ? 1 : 0);
	}
}
