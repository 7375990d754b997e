// Stand-in for a Bukkit listener (old API).
package org.bukkit.event;

public interface Listener {
}
