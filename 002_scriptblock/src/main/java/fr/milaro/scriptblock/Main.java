/*
 * Bukkit plugin entry point that loads block scripts and cooldowns from disk into an
 * SBPlayerListener, and saves cooldown state on shutdown. onEnable creates missing files, then
 * LoadFiles either migrates a serialized BlocksData.dat into BlocksData.yml or reads the YAML into
 * the listener's blocks map keyed "world,coords", and loads Cooldowns.dat. Cooldown expiry times
 * are then pushed forward by the server's downtime, using the "disabledTime" entry that onDisable
 * writes into the same map. Finally it chooses an economy method and a permission adapter, which
 * ReadThread shares through a static field, and registers the listener for events and the five sb
 * commands.
 */
package fr.milaro.scriptblock;

import com.nijikokun.scriptblock.register.payment.Methods;

import fr.milaro.scriptblock.permissions.PermsBukkit;
import fr.milaro.scriptblock.permissions.Pex;
import fr.milaro.scriptblock.permissions.bPerms;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.event.Event;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.config.Configuration;

public class Main extends JavaPlugin {

	/**
	 * YAML store whose top-level keys are worlds, second-level keys are block coordinates and
	 * values are lists of script lines.
	 */
	private Configuration					BlocksDataYML;
	private SBPlayerListener				sbPlayerListener;
	/**
	 * Subfolder of the data folder for the .dat files; BlocksData.yml sits directly in the data
	 * folder.
	 */
	private String							ScriptBlockDataFolder	= "/BlocksData";
	private File							BlocksDataFile;
	private File							BlocksDataFileOLD;
	private File							CooldownsDataFile;
	private File							BlocksDataYMLFile;
	/**
	 * The listener's cooldown map once LoadFiles has run. Values are [start ms, duration ms,
	 * expiry ms] as ReadThread writes them, except the reserved "disabledTime" key, whose array
	 * holds one timestamp.
	 */
	private Hashtable<String, long[]>		coolDownMap;
	private boolean							EconomyPlugin			= false;
	private boolean							permissionPlugin		= false;
	private PluginManager					pm;
	private long[]							disabledTime;

	public Logger							log						= Logger.getLogger("Minecraft");

	// ===== Enabling Function =====
	public void onEnable() {
		log.info("[ScriptBlock] Enabling...");

		// -- Variables Initialization --
		BlocksDataFile = new File(getDataFolder().getPath() + ScriptBlockDataFolder + "/BlocksData.dat");
		CooldownsDataFile = new File(getDataFolder().getPath() + ScriptBlockDataFolder + "/Cooldowns.dat");
		BlocksDataYMLFile = new File(getDataFolder().getPath() + "/BlocksData.yml");
		BlocksDataYML = new Configuration(BlocksDataYMLFile);
		pm = getServer().getPluginManager();
		sbPlayerListener = new SBPlayerListener(this);

		log.info("[ScriptBlock] Checking Configurations Files...");

		// -- Files Initialization --
		if (!(CooldownsDataFile.exists()) || !(BlocksDataYMLFile.exists())) {
			// Only missing files are created; LoadFiles runs in both branches.
			ConfigFilesCreation();
		} else {
			log.info("[ScriptBlock] Configuration Files Found !!!");
		}
		// Must come before the downtime adjustment below, which reads the cooldown map that
		// LoadFiles installs in the listener.
		LoadFiles();

		// -- Shutdown Time Dif --
		disabledTime = new long[1];
		coolDownMap = this.sbPlayerListener.getCooldownsBlockMap();
		// The key exists only if an earlier onDisable saved it.
		if (coolDownMap != null && coolDownMap.containsKey("disabledTime")) {
			disabledTime = coolDownMap.get("disabledTime");
			// Example: shutdown saved at 1,000,000 ms and enabled at 1,300,000 ms, so each expiry
			// moves 300,000 ms later and downtime does not use up cooldowns. The reserved key is
			// skipped and left in the map.
			for (String key : coolDownMap.keySet()) {
				if (!key.equals("disabledTime")) {
					long[] cooldownParams = coolDownMap.get(key);
					// Changes the array in place; only values change, so iterating keySet stays
					// valid.
					cooldownParams[2] = cooldownParams[2] + (System.currentTimeMillis() - disabledTime[0]);
					coolDownMap.put(key, cooldownParams);
				}
			}
		}

		// -- Economy Plugin Detection --
		if (Methods.setMethod(pm)) {
			log.info("[ScriptBlock] Economy Plugin found !");
			EconomyPlugin = true;
		} else {
			log.info("[ScriptBlock] NO Economy Plugin found !");
		}

		// -- Permission Plugin Detection --
		if (pm.getPlugin("PermissionsEx") != null) {
			sbPlayerListener.sbPerm = new Pex();
			// ReadThread gets its own adapter in a static field, shared by every script thread.
			ReadThread.sbPerm = new Pex();
			log.info("[ScriptBlock] PermissionsEx found !");
			permissionPlugin = true;
		} else if (pm.getPlugin("bPermissions") != null) {
			sbPlayerListener.sbPerm = new bPerms();
			ReadThread.sbPerm = new bPerms();
			log.info("[ScriptBlock] bPermission found !");
			permissionPlugin = true;
		} else if (pm.getPlugin("PermissionsBukkit") != null) {
			sbPlayerListener.sbPerm = new PermsBukkit();
			ReadThread.sbPerm = new PermsBukkit();
			log.info("[ScriptBlock] PermissionsBukkit found !");
			permissionPlugin = true;
		} else {
			// Falls back to the Bukkit-permissions adapter so sbPerm is set in every branch; the
			// false flag is what hasPermissionPlugin reports.
			sbPlayerListener.sbPerm = new PermsBukkit();
			ReadThread.sbPerm = new PermsBukkit();
			permissionPlugin = false;
			log.info("[ScriptBlock] No Permissions Plugin found !");
			log.info("[ScriptBlock] Do Not use (@bypass:'group') Option !");
		}

		// -- Event Listener Registering --
		(pm).registerEvent(Event.Type.PLAYER_INTERACT, sbPlayerListener, Event.Priority.Normal, this);
		(pm).registerEvent(Event.Type.PLAYER_TOGGLE_SNEAK, sbPlayerListener, Event.Priority.Normal, this);

		// -- Commands Registering --
		getCommand("sbcreate").setExecutor(sbPlayerListener);
		getCommand("sbremove").setExecutor(sbPlayerListener);
		getCommand("sbadd").setExecutor(sbPlayerListener);
		getCommand("sbview").setExecutor(sbPlayerListener);
		getCommand("sbreload").setExecutor(sbPlayerListener);

		log.info("[ScriptBlock] Enabled !!!");
	}

	// ===== Disabling Function =====
	public void onDisable() {
		
		// -- Disable Time Save --
		if (this.coolDownMap != null){
			// Storing the shutdown time under a reserved key lets Cooldowns.dat hold both it and
			// the cooldowns; onEnable reads it back.
			String DisabledTimeKey = "disabledTime";
			this.disabledTime = new long[1];
			this.disabledTime[0] = System.currentTimeMillis();
			this.coolDownMap.put(DisabledTimeKey, disabledTime);
			try {
				SLAPI.save(coolDownMap, CooldownsDataFile.getPath());
			} catch (Exception e) {
				log.info("[ScriptBlock] [ERROR] while saving the DisabledTime to CoolDownData.dat !");
				log.info("[ScriptBlock] at " + e.getMessage());
			}
			log.info("[ScriptBlock] Disabled Time Saved !!!");
		}
		log.info("[ScriptBlock] Disabled !!!");
	}

	// ===== Files Creation =====
	public void ConfigFilesCreation() {
		log.info("[ScriptBlock] Some Files are Missing...");
		log.info("[ScriptBlock] Creation Process Initialized...");

		// The subfolder must exist first, otherwise createNewFile on Cooldowns.dat throws
		// IOException.
		new File(getDataFolder().getPath() + ScriptBlockDataFolder).mkdir();
		boolean error = false;
		try {
			if (!(CooldownsDataFile.exists())) {
				CooldownsDataFile.createNewFile();
				log.info("[ScriptBlock] Cooldowns.dat File Created");
			}

			if (!(BlocksDataYMLFile.exists())) {
				BlocksDataYMLFile.createNewFile();
				log.info("[ScriptBlock] BlocksData.yml File Created");
			}

		} catch (IOException e) {
			log.info("[ScriptBlock] [ERROR] Error while creating Files !!! [ERROR]");
			log.info("[ScriptBlock] at " + e.getMessage());
			// Returning here skips the success message.
			return;
		}
		if (!error) {
			log.info("[ScriptBlock] Config Files Successfully created !");
		}
	}

	// ===== Files Loading =====
	public void LoadFiles() {
		// Older storage format: if found, its map is taken over and the file is renamed so the
		// migration does not run again on the next start.
		if (BlocksDataFile.exists()) {
			if (!(BlocksDataFile.length() == 0)) {
				log.info("[ScriptBlock] BlocksData.dat content found !");
				log.info("[ScriptBlock] Merging it to BlockMap...");
				try {
					// Replaces the listener's blocks map with the deserialized table; on failure
					// the map is left as it was.
					sbPlayerListener.setBlocksMap((Hashtable) SLAPI.load(BlocksDataFile.getPath()));
					log.info("[ScriptBlock] Merging Successfull !");
					BlocksDataFileOLD = new File(getDataFolder().getPath() + ScriptBlockDataFolder + "/OLD_BlocksData.dat");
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
			} else {
				log.info("[ScriptBlock] BlocksData.dat is empty ! Deleting it...");
				if (BlocksDataFile.delete()) {
					log.info("[ScriptBlock] BlocksData.dat Successfully deleted !");
				} else {
					log.info("[ScriptBlock] [Error] while deleting BlocksData.dat... [Error]");
				}
			}
		}
		// Writes the map into the YAML only when the YAML is empty and a map exists, such as one
		// just read from BlocksData.dat; otherwise the YAML is read into the cache.
		if (BlocksDataYMLFile.length() == 0 && sbPlayerListener.getBlocksMap() != null) {
			String world;
			String temp;
			log.info("[ScriptBlock] Merging BlocksData.dat save to BlocksData.yml...");
			for (String key : sbPlayerListener.getBlocksMap().keySet()) {
				// Example: key "world,10,64,-5" gives world "world", temp "10,64,-5" and property
				// path "world.10,64,-5.", the trailing-dot form BlocksDataYMLtoCache reads back.
				world = key.substring(0, key.indexOf(","));
				temp = key.replace(world + ",", "");
				BlocksDataYML.setProperty(world + "." + temp + ".", sbPlayerListener.getBlocksMap().get(key));
			}
			BlocksDataYML.save();
			log.info("[ScriptBlock] Merging Process Done !");
		} else {
			if (sbPlayerListener.getBlocksMap() == null) {
				// Ensures BlocksDataYMLtoCache has a map to put into.
				sbPlayerListener.setBlocksMap(new Hashtable<>());
				log.info("[ScriptBlock] BlocksMap Initialized !");
			}
			BlocksDataYMLtoCache();
		}
		// A freshly created, empty Cooldowns.dat is not deserialized; an empty map is installed
		// instead.
		if (!(CooldownsDataFile.length() == 0)) {
			try {
				sbPlayerListener.setCooldownBlockMap((Hashtable<String, long[]>) SLAPI.load(CooldownsDataFile.getPath()));
				log.info("[ScriptBlock] Cooldowns.dat File Loaded !!!");
			} catch (Exception e) {
				log.info("[ScriptBlock] [ERROR] while loading Cooldowns.dat File !");
				log.info("[ScriptBlock] at " + e.getMessage());
				// Falls back to an empty map so later cooldown writes have a map to put into.
				sbPlayerListener.setCooldownBlockMap(new Hashtable<String, long[]>());
			}
		} else {
			sbPlayerListener.setCooldownBlockMap(new Hashtable<String, long[]>());
			log.info("[ScriptBlock] Cooldowns.dat File Initialized !");
		}

	}

	/**
	 * Reloads the YAML and rebuilds each "world,coords" key, the inverse of the merge in
	 * LoadFiles. Entries are added to the existing map without clearing it, so keys absent from
	 * the YAML are kept.
	 */
	public void BlocksDataYMLtoCache() {
		BlocksDataYML.load();
		for (String world : BlocksDataYML.getKeys()) {
			for (String blockCoords : BlocksDataYML.getKeys(world + ".")) {
				List<Object> macroList = BlocksDataYML.getList(world + "." + blockCoords + ".");
				LinkedList<String> commandList = new LinkedList<String>();
				for (int i = 0; i < macroList.size(); i++) {
					// String.valueOf turns non-string YAML values, such as numbers, into text
					// lines.
					commandList.add(String.valueOf(macroList.get(i)));
				}
				sbPlayerListener.getBlocksMap().put(world + "," + blockCoords, commandList);
			}
		}
		log.info("[ScriptBlock] BlocksData.yml loaded !");
	}

	public File getCoolDownDataFile() {
		return CooldownsDataFile;
	}
	
	public File getBlocksDataFile(){
		return BlocksDataFile;
	}
	
	public boolean hasPermissionPlugin(){
		return permissionPlugin;
	}
	
	public Configuration getBlocksDataYML(){
		return BlocksDataYML;
	}
	
	public PluginManager getPm(){
		return pm;
	}
}
