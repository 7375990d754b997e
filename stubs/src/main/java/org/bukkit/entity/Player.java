// Stand-in for a Bukkit player (old API): what the console's player says, sends and does.
package org.bukkit.entity;

import java.util.Arrays;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

public class Player implements CommandSender {
	private final Server server;
	private final String name;
	private Location location = new Location(0, 64, 0);
	private volatile boolean op;

	public Player(Server server, String name) {
		this.server = server;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public World getWorld() {
		return server.getWorld();
	}

	public Location getLocation() {
		return location;
	}

	public void teleport(Location location) {
		this.location = location;
	}

	public void sendMessage(String message) {
		// Colour codes are stripped here; Bukkit delivers them to the client.
		server.print("[" + name + "] " + ChatColor.stripColor(message));
	}

	public boolean isOp() {
		return op;
	}

	public void setOp(boolean op) {
		this.op = op;
	}

	public boolean performCommand(String line) {
		String[] words = line.split(" ");
		PluginCommand command = server.getPluginCommand(words[0]);
		if (command == null) {
			server.print(name + (op ? " (op)" : "") + " ran /" + line);
		} else {
			command.execute(this, words[0], Arrays.copyOfRange(words, 1, words.length));
		}
		// Always true here; Bukkit's performCommand returns false when no command matches the
		// line.
		return true;
	}

	public void chat(String text) {
		if (!text.startsWith("/")) {
			server.print("<" + name + "> " + text);
			return;
		}
		PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(this, text);
		server.getPluginManager().callEvent(event);
		if (!event.isCancelled()) {
			performCommand(text.substring(1));
		}
	}
}
