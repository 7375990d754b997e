// Stand-in for a Bukkit plugin (old API).
package org.bukkit.plugin;

public interface Plugin {
}
