/*
 * Bukkit plugin entry point that loads script-block data, restores cooldowns and wires the
 * listeners and commands. onEnable builds the data file paths, creates the cooldown and YAML files
 * if they are missing, and runs LoadFiles to fill the static block and cooldown maps that
 * SBPlayerListener holds. It then shifts every cooldown's end time by the time the server was down
 * and looks up the Vault economy and permission providers. Only after that does it register the
 * listeners and commands. onDisable stores the stop time in the cooldown map and serializes the
 * map, which is what the next onEnable reads back.
 */
package fr.milaro.scriptblock;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.event.Event;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.config.Configuration;

public class Main extends JavaPlugin {

	// DataStructured
	private Configuration BlocksDataYML;
	// Listeners & EventHandlers
	private SBPlayerListener sbPlayerListener;
	// Files
	private String ScriptBlockDataFolder = "/BlocksData"; // Directory
	private File BlocksDataFile;
	private File BlocksDataFileOLD;
	private File CooldownsDataFile;
	/**
	 * BlocksData.yml sits in the data folder itself, while the .dat files sit in the BlocksData
	 * subfolder.
	 */
	private File BlocksDataYMLFile;
	private File OpSecuritFile;
	// Miscs
	private Hashtable<String, long[]> coolDownMap;
	/**
	 * Set when an economy provider is found, but ReadThread tests the economy field for null
	 * rather than this flag.
	 */
	private boolean EconomyPlugin = false;
	private boolean permissionPlugin = false;
	private PluginManager pm;
	// Delay
	private long[] disabledTime;
	// Log Manager
	public Logger log = Logger.getLogger("Minecraft");
	// Listener
	private SBBlockListener sbBlockListener;
	// Vault
	private Economy economy;
	private Permission permission;

	public void onEnable() {

		// Vars Init
		log.info("[ScriptBlock] Enabling...");
		BlocksDataFile = new File(getDataFolder().getPath()
				+ ScriptBlockDataFolder + "/BlocksData.dat");
		CooldownsDataFile = new File(getDataFolder().getPath()
				+ ScriptBlockDataFolder + "/Cooldowns.dat");
		BlocksDataYMLFile = new File(getDataFolder().getPath()
				+ "/BlocksData.yml");
		OpSecuritFile = new File(getDataFolder().getPath()
				+ ScriptBlockDataFolder + "/OpSecurity.dat");
		BlocksDataYML = new Configuration(BlocksDataYMLFile);

		// Files checker
		log.info("[ScriptBlock] Checking Configurations Files...");
		// Only Cooldowns.dat and BlocksData.yml are checked; BlocksData.dat and OpSecurity.dat are
		// never created here.
		if (!CooldownsDataFile.exists() || !BlocksDataYMLFile.exists()) {
			ConfigFilesCreation();
		} else {
			log.info("[ScriptBlock] Configuration Files Found !!!");
		}

		// Files loading
		LoadFiles();

		// DisabledTime Process
		disabledTime = new long[1];
		// LoadFiles must have run first, since it sets this map. The null check covers the case
		// where Cooldowns.dat was missing and LoadFiles set no map.
		coolDownMap = SBPlayerListener.getCooldownsBlockMap();
		if (coolDownMap != null && coolDownMap.containsKey("disabledTime")) {
			disabledTime = coolDownMap.get("disabledTime");
			long[] cooldownParams;
			for (String str : coolDownMap.keySet()) {
				if (!str.equals("disabledTime")) {
					cooldownParams = coolDownMap.get(str);
					// Index 2 holds the cooldown's end time, so adding the downtime keeps the
					// remaining wait. For example, stopped at 1000 and started at 61000, an entry
					// ending at 31000 becomes 91000 and still has 30 s left. The "disabledTime"
					// entry itself stays in the map.
					cooldownParams[2] += System.currentTimeMillis()
							- disabledTime[0];
					coolDownMap.put(str, cooldownParams);
				}
			}
		}
		// EconomyCheck
		RegisteredServiceProvider<Economy> economyProvider = getServer()
				.getServicesManager().getRegistration(
						net.milkbowl.vault.economy.Economy.class);
		// Without a provider, economy stays null; ReadThread then refuses "$cost:" lines.
		if (economyProvider != null) {
			economy = economyProvider.getProvider();
			log.info("[ScriptBlock] " + economy.getName() + " found !");
			EconomyPlugin = true;
		} else {
			log.info("[ScriptBlock] NO Economy Plugin found ! Do not use '$cost:' Option");
		}
		// Permission Plugin Check
		RegisteredServiceProvider<Permission> permissionProvider = getServer()
				.getServicesManager().getRegistration(
						net.milkbowl.vault.permission.Permission.class);
		// Without a provider, permission stays null, and every permission or group directive in
		// ReadThread depends on it.
		if (permissionProvider != null) {
			permission = permissionProvider.getProvider();
			permissionPlugin = true;
			log.info("[ScriptBlock] " + permission.getName() + " found !");
		} else {
			permissionPlugin = false;
			log.info("[ScriptBlock] No Permissions Plugin found !");
			log.info("[ScriptBlock] Do Not use (@bypass:'group') Option !");
		}
		// EventHandler Init
		pm = getServer().getPluginManager();
		sbPlayerListener = new SBPlayerListener(this);
		sbBlockListener = new SBBlockListener(this);
		// Register Events
		pm.registerEvent(Event.Type.BLOCK_PLACE, sbBlockListener,
				Event.Priority.Normal, this);
		pm.registerEvent(Event.Type.BLOCK_BREAK, sbBlockListener,
				Event.Priority.Normal, this);
		// Command preprocessing is registered at Highest priority, while every other event uses
		// Normal.
		pm.registerEvent(Event.Type.PLAYER_COMMAND_PREPROCESS,
				sbPlayerListener, Event.Priority.Highest, this);
		pm.registerEvent(Event.Type.PLAYER_INTERACT, sbPlayerListener,
				Event.Priority.Normal, this);
		pm.registerEvent(Event.Type.PLAYER_TOGGLE_SNEAK, sbPlayerListener,
				Event.Priority.Normal, this);
		// Register Commands
		getCommand("sbcreate").setExecutor(sbPlayerListener);
		// getCommand returns null for a command not declared in the plugin's description file, so
		// each of these names must be declared there.
		getCommand("sbremove").setExecutor(sbPlayerListener);
		getCommand("sbadd").setExecutor(sbPlayerListener);
		getCommand("sbview").setExecutor(sbPlayerListener);
		getCommand("sbreload").setExecutor(sbPlayerListener);
		// End Msg
		log.info("[ScriptBlock] Enabled !!!");
	}

	/**
	 * The stop time goes into the same map as the cooldown entries under the reserved
	 * "disabledTime" key, so one file restores both. onEnable subtracts it from the start time to
	 * shift each end time.
	 */
	public void onDisable() {
		if (coolDownMap != null) {
			String DisabledTimeKey = "disabledTime";
			disabledTime = new long[1];
			disabledTime[0] = System.currentTimeMillis();
			coolDownMap.put(DisabledTimeKey, disabledTime);

			try {
				SLAPI.save(coolDownMap, CooldownsDataFile.getPath());
			} catch (Exception e) {
				log.info("[ScriptBlock] [ERROR] while saving the DisabledTime to CoolDownData.dat !");
				log.info("[ScriptBlock] at " + e.getMessage());
			}
			log.info("[ScriptBlock] Disabled Time Saved !!!");
		}
		log.info("[ScriptBlock] Disabled !!!"); // End Message
	}

	public void ConfigFilesCreation() {
		log.info("[ScriptBlock] Some Files are Missing...");
		log.info("[ScriptBlock] Creation Process Initialized...");

		// mkdirs also creates the plugin data folder, which is where BlocksData.yml is created.
		new File(getDataFolder().getPath() + ScriptBlockDataFolder).mkdirs();
		boolean error = false;

		// Existing files are never overwritten. An IOException on the first file skips the second
		// file too.
		try {
			if (!CooldownsDataFile.exists()) {
				CooldownsDataFile.createNewFile();
				log.info("[ScriptBlock] Cooldowns.dat File Created");
			}

			if (!BlocksDataYMLFile.exists()) {
				BlocksDataYMLFile.createNewFile();
				log.info("[ScriptBlock] BlocksData.yml File Created");
			}
		} catch (IOException e) {
			log.info("[ScriptBlock] [ERROR] Error while creating Files !!! [ERROR]");
			log.info("[ScriptBlock] at " + e.getMessage());
			error = true;
		}

		if (!error) {
			log.info("[ScriptBlock] Config Files Successfully created !");
		} else {
			return;
		}
	}

	/**
	 * Runs in three stages: migrate a legacy BlocksData.dat, load or seed BlocksData.yml, then
	 * load Cooldowns.dat. Each stage hands its map to SBPlayerListener through its static setters.
	 */
	public void LoadFiles() {

		if (BlocksDataFile.exists()) {
			// An empty legacy file cannot be deserialized, so it is deleted instead of loaded.
			if (BlocksDataFile.length() == 0) {
				log.info("[ScriptBlock] BlocksData.dat is empty ! Deleting it...");
				if (BlocksDataFile.delete()) {
					log.info("[ScriptBlock] BlocksData.dat Successfully deleted !");
				} else {
					log.info("[ScriptBlock] [Error] while deleting BlocksData.dat... [Error]");
				}
			} else {
				log.info("[ScriptBlock] BlocksData.dat content found !");
				log.info("[ScriptBlock] Merging it to BlockMap...");
				try {
					// The file must hold a serialized Hashtable of String to LinkedList<String>.
					// On any failure the file is left as it is, and BlocksData.yml and
					// Cooldowns.dat are still loaded.
					Hashtable<String, LinkedList<String>> blocksMap = (Hashtable<String, LinkedList<String>>) SLAPI
							.load(BlocksDataFile.getPath());
					SBPlayerListener.setBlocksMap(blocksMap);
					log.info("[ScriptBlock] Merging Successfull !");
					// Renaming after a successful load means the migration runs only once; a
					// failed rename leaves the file to be merged again on the next start.
					BlocksDataFileOLD = new File(getDataFolder().getPath()
							+ ScriptBlockDataFolder + "/OLD_BlocksData.dat");
					if (BlocksDataFile.renameTo(BlocksDataFileOLD)) {
						log.info("[ScriptBlock] BlocksData.dat renamed to OLD_BlocksData.dat !");
					} else {
						log.info("[ScriptBlock] [Error] While renaming BlocksData.dat to OLD_BlocksData.dat");
					}
				} catch (Exception e) {
					log.info("[ScriptBlock] [ERROR] while loading BlocksData.dat file ! [Error]");
					log.info("[ScriptBlock] at " + e.getMessage());
					log.info("[ScriptBlock] [ERROR] File Loading Aborded ! [Error]");
				}
			}
		}

		// A non-empty YAML file wins. The map is replaced with a fresh one before filling, which
		// discards any map just loaded from BlocksData.dat.
		if (BlocksDataYMLFile.exists()) {
			if (BlocksDataYMLFile.length() != 0) {// Not empty
				SBPlayerListener
						.setBlocksMap(new Hashtable<String, LinkedList<String>>());
				BlocksDataYMLtoCache();
			} else {
				// A map is present here when the legacy merge above set one. Its entries are then
				// written into the empty YAML file.
				if (SBPlayerListener.getBlocksMap() != null) {
					log.info("[ScriptBlock] Merging BlocksData.dat save to BlocksData.yml...");
					String world;
					String coords;
					for (String str : SBPlayerListener.getBlocksMap()
							.keySet()) {
						// Map keys have the form "world,coords". For example, "world,10,64,-3"
						// splits into world "world" and coords "10,64,-3", stored at YAML path
						// "world.10,64,-3.". BlocksDataYMLtoCache reads that same path shape.
						world = str.substring(0, str.indexOf(","));
						coords = str.replace(world + ",", "");
						BlocksDataYML.setProperty(world + "." + coords + ".",
								SBPlayerListener.getBlocksMap().get(str));
					}
					BlocksDataYML.save();
					log.info("[ScriptBlock] Merging Process Done !");
				} else {
					// Blocksdata is empty
					log.info("[ScriptBlock] BlocksData.yml is empty !");
					SBPlayerListener
							.setBlocksMap(new Hashtable<String, LinkedList<String>>());
					log.info("[ScriptBlock] New BlocksMap Initialized !");
				}
			}
		} else {
			// No blocks map is set on this path.
			log.info("[ScriptBlock] [ERROR] Failed to initialize BlocksData.yml ! [ERROR]");
			log.info("[ScriptBlock] [ERROR] BlocksData.yml does not exist  !!! [ERROR]");
		}

		// An empty Cooldowns.dat gets a fresh map, and so does a failed load.
		if (CooldownsDataFile.exists()
				&& CooldownsDataFile.length() != 0) {

			try {
				// This local shadows the coolDownMap field; the field is only filled later in
				// onEnable from SBPlayerListener.
				Hashtable<String, long[]> coolDownMap = (Hashtable<String, long[]>) SLAPI
						.load(CooldownsDataFile.getPath());
				SBPlayerListener.setCooldownBlockMap(coolDownMap);
				log.info("[ScriptBlock] Cooldowns.dat File Loaded !!!");
			} catch (Exception e) {
				log.info("[ScriptBlock] [ERROR] while loading Cooldowns.dat File !");
				log.info("[ScriptBlock] at " + e.getMessage());
				SBPlayerListener.setCooldownBlockMap(new Hashtable<String, long[]>());
			}

		} else {
			if (CooldownsDataFile.exists()) {
				SBPlayerListener
						.setCooldownBlockMap(new Hashtable<String, long[]>());
				log.info("[ScriptBlock] Cooldowns.dat File Initialized !");
			} else {
				// A missing file sets no cooldown map at all, which is why onEnable null-checks
				// it.
				log.info("[ScriptBlock] [ERROR] while Initialize Cooldowns.dat !!! [ERROR]");
			}
		}
	}

	/**
	 * Reverses the merge in LoadFiles. Top-level YAML keys are worlds and second-level keys are
	 * block coordinates, and each list is rebuilt under the key "world,coords". Every element goes
	 * through String.valueOf, so numeric YAML values become strings. The blocks map must already
	 * be set, as LoadFiles does just before calling this.
	 */
	public void BlocksDataYMLtoCache() {
		BlocksDataYML.load();
		int i;
		List<Object> macroList;
		LinkedList<String> commandList;
		for (String world : BlocksDataYML.getKeys()) {
			for (String blockCoords : BlocksDataYML.getKeys(world + ".")) {
				macroList = BlocksDataYML.getList(world + "." + blockCoords
						+ ".");
				commandList = new LinkedList<String>();
				for (i = 0; i < macroList.size(); i++) {
					commandList.add(String.valueOf(macroList.get(i)));
				}
				SBPlayerListener.getBlocksMap().put(
						world + "," + blockCoords, commandList);
			}
		}
		log.info("[ScriptBlock] BlocksData.yml loaded !");
	}

	public File getCoolDownDataFile() {
		return CooldownsDataFile;
	}

	public File getBlocksDataFile() {
		return BlocksDataFile;
	}

	/**
	 * False when no Vault permission provider was registered at enable time.
	 */
	public boolean hasPermissionPlugin() {
		return permissionPlugin;
	}

	public Configuration getBlocksDataYML() {
		return BlocksDataYML;
	}

	public PluginManager getPm() {
		return pm;
	}

	public net.milkbowl.vault.permission.Permission getPermission() {
		return permission;
	}

	/**
	 * Null when no economy provider was registered at enable time; ReadThread checks for this.
	 */
	public net.milkbowl.vault.economy.Economy getEconomy() {
		return economy;
	}
}
