// Stand-in for Bukkit's JavaPlugin (old API): the server, data folder and plugin.yml commands of a plugin.
package org.bukkit.plugin.java;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
	private Server server;
	private File dataFolder;
	private final Map<String, PluginCommand> commands = new HashMap<>();

	public final void initialize(Server server, File dataFolder, Map<String, Map<String, Object>> commands) {
		this.server = server;
		this.dataFolder = dataFolder;
		// Only each command's usage is kept; Bukkit also reads its description and aliases from
		// plugin.yml.
		commands.forEach((name, command) -> this.commands.put(name, new PluginCommand(name, (String) command.get("usage"))));
	}

	public abstract void onEnable();

	public abstract void onDisable();

	public Server getServer() {
		return server;
	}

	public File getDataFolder() {
		return dataFolder;
	}

	public PluginCommand getCommand(String name) {
		return commands.get(name);
	}
}
