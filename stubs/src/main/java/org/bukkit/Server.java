// Stand-in for the Bukkit host (old API), and its console: one world, the players, Vault's two
// services, and one plugin loaded from its plugin.yml. Run it as
//   java -jar server.jar ScriptBlock.jar
// in the server's folder; each line of standard input is a player's action (see USAGE), until
// "stop" or the end of input.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.block.Block;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {
	private static final String USAGE = "Lines: say <player> <text> | click|move|break|place <player> <x> <y> <z>"
			+ " | op <player> | perm <player> <node> | group <player> <group> | money <player> <amount> | stop";

	private final File folder;
	private final PrintStream out;
	private final World world = new World("world");
	private final Map<String, Player> players = new ConcurrentHashMap<>();
	private final PluginManager pluginManager = new PluginManager();
	private final ServicesManager servicesManager = new ServicesManager();
	private final Economy economy = new Economy();
	private final Permission permission = new Permission();
	private JavaPlugin plugin;

	public Server(File folder, PrintStream out) {
		this.folder = folder;
		this.out = out;
		servicesManager.register(Economy.class, economy);
		servicesManager.register(Permission.class, permission);
		pluginManager.enable("Vault");
	}

	public static void main(String[] args) throws Exception {
		System.setProperty("java.util.logging.SimpleFormatter.format", "%4$s: %5$s%n");
		Server server = new Server(new File("."), System.out);
		server.enable(new File(args[0]).toURI().toURL());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null && !line.equals("stop"); line = in.readLine()) {
			try {
				server.command(line);
			} catch (RuntimeException e) {
				server.print(USAGE);
			}
		}
		server.disable();
	}

	// Each enable loads the plugin's classes anew, as the host does, so its static state starts empty.
	@SuppressWarnings("unchecked")
	public void enable(URL location) throws Exception {
		URLClassLoader loader = new URLClassLoader(new URL[] {location}, Server.class.getClassLoader()) {
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				synchronized (getClassLoadingLock(name)) {
					Class<?> loaded = findLoadedClass(name);
					if (loaded == null && findResource(name.replace('.', '/') + ".class") != null) {
						loaded = findClass(name);
					}
					return loaded != null ? loaded : super.loadClass(name, resolve);
				}
			}
		};
		Map<String, Object> description;
		try (InputStream in = loader.findResource("plugin.yml").openStream()) {
			description = new Yaml().load(in);
		}
		String name = (String) description.get("name");
		plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
		plugin.initialize(this, new File(folder, "plugins/" + name), (Map<String, Map<String, Object>>) description.get("commands"));
		plugin.onEnable();
		pluginManager.enable(name);
	}

	public void disable() {
		// Only calls onDisable; Bukkit's disabling also unregisters the plugin's listeners and
		// cancels its tasks.
		plugin.onDisable();
	}

	public void command(String line) {
		String[] words = line.split(" ", 3);
		Player player = getPlayer(words[1]);
		switch (words[0]) {
		case "say":
			player.chat(words[2]);
			break;
		case "click":
			pluginManager.callEvent(new PlayerInteractEvent(player, block(words[2])));
			break;
		case "move":
			Block feet = block(words[2]);
			player.teleport(new Location(feet.getX(), feet.getY(), feet.getZ()));
			pluginManager.callEvent(new PlayerMoveEvent(player));
			break;
		case "break":
		case "place":
			Block block = block(words[2]);
			Event event = words[0].equals("break") ? new BlockBreakEvent(player, block) : new BlockPlaceEvent(player, block);
			pluginManager.callEvent(event);
			print(player.getName() + " " + words[0] + (event.isCancelled() ? " cancelled" : " done"));
			break;
		case "op":
			player.setOp(true);
			break;
		case "perm":
			permission.playerAdd(player, words[2]);
			break;
		case "group":
			permission.playerAddGroup(player, words[2]);
			break;
		case "money":
			economy.depositPlayer(player.getName(), Double.parseDouble(words[2]));
			break;
		default:
			print(USAGE);
		}
	}

	private Block block(String coordinates) {
		String[] xyz = coordinates.split(" ");
		return world.getBlockAt(Integer.parseInt(xyz[0]), Integer.parseInt(xyz[1]), Integer.parseInt(xyz[2]));
	}

	public void print(String line) {
		out.println(line);
	}

	public Player getPlayer(String name) {
		// Creates a player for any name not yet seen; Bukkit's getPlayer gives null when no online
		// player matches.
		return players.computeIfAbsent(name, key -> new Player(this, key));
	}

	public PluginCommand getPluginCommand(String label) {
		return plugin.getCommand(label);
	}

	public World getWorld() {
		return world;
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public ServicesManager getServicesManager() {
		return servicesManager;
	}
}
