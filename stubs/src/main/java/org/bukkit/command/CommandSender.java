// Stand-in for the Bukkit host's command sender (old API).
package org.bukkit.command;

public interface CommandSender {
	void sendMessage(String message);
}
