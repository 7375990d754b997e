/*
 * Runs the plugin's start-up and shut-down work. At enable it builds the data-file paths, creates
 * any missing files, and loads block scripts, walk-block scripts and cooldowns into the static
 * maps held by SBPlayerListener. It then moves saved cooldown expiries forward by the time the
 * server was down, and looks up Vault's economy and permission services. Last, it registers the
 * listeners and command executors. At disable it stamps the current time into the cooldown map and
 * saves that map, so the next enable can work out the downtime. The getters hand the files,
 * configurations and Vault services to the listeners and ReadThread.
 */
package fr.milaro.scriptblock;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.event.Event;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.config.Configuration;

public class Main extends JavaPlugin
{

	/**
	 * Bound to BlocksData.yml in the data folder. It is written when legacy BlocksData.dat content
	 * is merged, and read into the blocks map by BlocksDataYMLtoCache.
	 */
	private Configuration BlocksDataYML;
	private SBPlayerListener sbPlayerListener;
	
	/**
	 * Subfolder for the binary .dat files. BlocksData.yml and onBlocksWalkData.yml sit directly in
	 * the data folder, not here.
	 */
	private String ScriptBlockDataFolder ="/BlocksData";
	private File BlocksDataFile, BlocksDataFileOLD, CooldownsDataFile, BlocksDataYMLFile, OpSecuritFile;
	/**
	 * The same map instance SBPlayerListener holds. Keys are "world,coords" block keys plus the
	 * special key "disabledTime". Per ReadThread, each value is a long[] of {start, duration,
	 * expiry} in milliseconds.
	 */
	private Hashtable<String, long[]> coolDownMap;
	private boolean EconomyPlugin = false, permissionPlugin = false;
	private PluginManager pm;
	/**
	 * A one-element array so it can be stored as a value in the cooldown map and saved with it.
	 * Slot 0 is the millisecond time of the last disable.
	 */
	private long[] disabledTime;
	public Logger log = Logger.getLogger("Minecraft");
	private SBBlockListener sbBlockListener;
	private Economy economy;
	private Permission permission;
	private File WalkBlocksDataFile;
	private Configuration WalkBlocksDataYML;

	public void onEnable()
	{
		
		log.info("[ScriptBlock] Enabling...");
		// Three of these files are placed under ScriptBlockDataFolder and two directly under the
		// data folder. The .dat files are read and written through SLAPI, the .yml files through
		// Configuration.
		BlocksDataFile = new File(getDataFolder().getPath() + ScriptBlockDataFolder + "/BlocksData.dat");
		CooldownsDataFile = new File(getDataFolder().getPath() + ScriptBlockDataFolder + "/Cooldowns.dat");	
		WalkBlocksDataFile = new File(getDataFolder().getPath() + "/onBlocksWalkData.yml");
		BlocksDataYMLFile = new File(getDataFolder().getPath() + "/BlocksData.yml");
		OpSecuritFile = new File(getDataFolder().getPath() + ScriptBlockDataFolder +"/OpSecurity.dat");

		BlocksDataYML = new Configuration(BlocksDataYMLFile);
		WalkBlocksDataYML = new Configuration(WalkBlocksDataFile);
		pm = getServer().getPluginManager();

		
		log.info("[ScriptBlock] Checking Configurations Files...");
		// Creation is skipped only when all three of Cooldowns.dat, BlocksData.yml and
		// onBlocksWalkData.yml exist. BlocksData.dat and OpSecurity.dat are not checked here.
		if(CooldownsDataFile.exists() && BlocksDataYMLFile.exists() && WalkBlocksDataFile.exists())
		{
			log.info("[ScriptBlock] Configuration Files Found !!!");
		}
			
		else ConfigFilesCreation();
		
		// LoadFiles must run before the cooldown map is read below, because it is what installs
		// that map into SBPlayerListener.
		LoadFiles(); // Load Everything I just showed upper
		
		
		
		disabledTime = new long[1];
		coolDownMap = SBPlayerListener.getCooldownsBlockMap();
		// Without a saved "disabledTime" entry, for example on a first start or after a failed
		// load, expiries are left untouched.
		if(coolDownMap != null && coolDownMap.containsKey("disabledTime"))
		{
			disabledTime = coolDownMap.get("disabledTime");
			for(String key : coolDownMap.keySet())
			{
				if(!(key.equals("disabledTime")))
				{
					long[] cooldownParams = coolDownMap.get(key);
					// Slot 2 is the expiry. Adding the downtime stops cooldowns from running out
					// while the server is off. Example: disabled at 1,000,000 ms, enabled at
					// 1,600,000 ms, so an expiry of 1,200,000 becomes 1,800,000. The
					// "disabledTime" entry itself is skipped.
					cooldownParams[2] = cooldownParams[2] + (System.currentTimeMillis() - disabledTime[0]);
					coolDownMap.put(key, cooldownParams);
				}		
			}
		}
		
		// Economy and permission are looked up separately, so one can be present without the
		// other. Without Vault, economy and permission stay null, and ReadThread checks only the
		// economy for null.
		if(pm.isPluginEnabled("Vault"))
		{
			RegisteredServiceProvider<Economy> economyProvider = getServer().getServicesManager().getRegistration(net.milkbowl.vault.economy.Economy.class);   
			if(economyProvider != null)
			{
				economy = economyProvider.getProvider();
				log.info("[ScriptBlock] " + economy.getName() + " found !");
				EconomyPlugin = true;
			}
			else
			{
				log.info("[ScriptBlock] NO Economy Plugin found ! Do not use '$cost:' Option");			
			}
			
			RegisteredServiceProvider<Permission> permissionProvider = getServer().getServicesManager().getRegistration(net.milkbowl.vault.permission.Permission.class);
			if(permissionProvider != null)
			{
				permission = permissionProvider.getProvider();
				permissionPlugin = true;
				log.info("[ScriptBlock] " + permission.getName() + " found !");
			}
			else
			{
				permissionPlugin = false;
				log.info("[ScriptBlock] No Permissions Plugin found !");
				log.info("[ScriptBlock] Do Not use (@bypass:'group') Option !");
			}
					
		}
		else
		{
			log.info("[ScriptBlock] Vault is not Installed ! ");
			log.info("[ScriptBlock] Permission, and Economy Options won't work !");		
		}
		

		// The listeners are built only after the maps are loaded and Vault is resolved.
		sbPlayerListener = new SBPlayerListener(this);
		sbBlockListener = new SBBlockListener(this);
		
		pm.registerEvent(Event.Type.BLOCK_PLACE, sbBlockListener, Event.Priority.Normal, this);
		pm.registerEvent(Event.Type.BLOCK_BREAK, sbBlockListener, Event.Priority.Normal, this);
		// The command pre-process handler runs at Highest priority, so it sees the command after
		// Normal-priority handlers from other plugins.
		pm.registerEvent(Event.Type.PLAYER_COMMAND_PREPROCESS, sbPlayerListener, Event.Priority.Highest, this);
		pm.registerEvent(Event.Type.PLAYER_INTERACT, sbPlayerListener, Event.Priority.Normal, this);
		pm.registerEvent(Event.Type.PLAYER_MOVE, sbPlayerListener, Event.Priority.Normal, this);
		
		// All six commands go to the player listener. getCommand returns null for a command not
		// declared in plugin.yml, and the call would then fail here.
		getCommand("sbcreatewalk").setExecutor(sbPlayerListener);
		getCommand("sbcreate").setExecutor(sbPlayerListener);
		getCommand("sbremove").setExecutor(sbPlayerListener);
		getCommand("sbadd").setExecutor(sbPlayerListener);
		getCommand("sbview").setExecutor(sbPlayerListener);
		getCommand("sbreload").setExecutor(sbPlayerListener);
		
		
		log.info("[ScriptBlock] Enabled !!!");

	}

	public void onDisable()
	{

		// Saves the whole cooldown map, not only the timestamp. It is skipped when enable never
		// got as far as fetching the map.
		if(coolDownMap!=null)
		{
			String DisabledTimeKey = "disabledTime";
			disabledTime = new long[1];
			disabledTime[0] = System.currentTimeMillis();
			coolDownMap.put(DisabledTimeKey, disabledTime);
			try
			{
				SLAPI.save(coolDownMap, CooldownsDataFile.getPath());
			}
			catch (Exception e)
			{
				log.info("[ScriptBlock] [ERROR] while saving the DisabledTime to CoolDownData.dat !");
				log.info("[ScriptBlock] at " + e.getMessage());		
			}
			log.info("[ScriptBlock] Disabled Time Saved !!!");
		}
		log.info("[ScriptBlock] Disabled !!!");

	}

	/**
	 * Creates the BlocksData folder first, then each missing data file as an empty file. On an
	 * IOException the remaining files are not attempted and the success message is not logged.
	 */
	public void ConfigFilesCreation()
	{
		log.info("[ScriptBlock] Some Files are Missing...");
		log.info("[ScriptBlock] Creation Process Initialized...");
		new File(getDataFolder().getPath() + ScriptBlockDataFolder).mkdirs();
		boolean error = false;

		try
		{
			if(!CooldownsDataFile.exists())
			{
				CooldownsDataFile.createNewFile();
				log.info("[ScriptBlock] Cooldowns.dat File Created");
			}
			if(!BlocksDataYMLFile.exists())
			{
				BlocksDataYMLFile.createNewFile();
				log.info("[ScriptBlock] BlocksData.yml File Created");
			}
			if(!WalkBlocksDataFile.exists())
			{
				WalkBlocksDataFile.createNewFile();
				log.info("[ScriptBlock] WalkBlocksData.yml File Created");
			}
		}

		catch (IOException e)
		{
			log.info("[ScriptBlock] [ERROR] Error while creating Files !!! [ERROR]");
			log.info("[ScriptBlock] at " + e.getMessage());
			return;
		}


		if(error == false)log.info("[ScriptBlock] Config Files Successfully created !");

	}

	/**
	 * The order matters: legacy BlocksData.dat is read first, so an empty BlocksData.yml can be
	 * filled from it. After that come walk blocks, then cooldowns. Each section logs its failures
	 * and carries on.
	 */
	public void LoadFiles()
	{

		
		// Loading Blocks Data
			if(BlocksDataFile.exists())
			{
				// A zero-length BlocksData.dat is deleted instead of being deserialized.
				if(BlocksDataFile.length() != 0)
				{
					log.info("[ScriptBlock] BlocksData.dat content found !");
					log.info("[ScriptBlock] Merging it to BlockMap...");
					try
					{
						// The deserialized object is cast unchecked. A file holding another type
						// fails later, where the map is used, not here.
						SBPlayerListener.setBlocksMap((Hashtable<String,LinkedList<String>>) SLAPI.load(BlocksDataFile.getPath()));

						log.info("[ScriptBlock] Merging Successfull !");
						BlocksDataFileOLD = new File(getDataFolder().getPath() + ScriptBlockDataFolder + "/OLD_BlocksData.dat");

						// Renaming to OLD_BlocksData.dat stops the legacy file from being merged
						// again on the next start. If the rename fails, it will be read again.
						if (BlocksDataFile.renameTo(BlocksDataFileOLD))
						{
							log.info("[ScriptBlock] BlocksData.dat renamed to OLD_BlocksData.dat !");
						}
						else
						{
							log.info("[ScriptBlock] [Error] While renaming BlocksData.dat to OLD_BlocksData.dat");
						}
					}
					catch (Exception e)
					{
						log.info("[ScriptBlock] [ERROR] while loading BlocksData.dat file ! [Error]");
						log.info("[ScriptBlock] at " + e.getMessage());
						log.info("[ScriptBlock] [ERROR] File Loading Aborded ! [Error]");
					}

				}
				else
				{
					log.info("[ScriptBlock] BlocksData.dat is empty ! Deleting it...");
					if (BlocksDataFile.delete())
					{
						log.info("[ScriptBlock] BlocksData.dat Successfully deleted !");
					}
					else
					{
						log.info("[ScriptBlock] [Error] while deleting BlocksData.dat... [Error]");
					}						
				}
			}

			// Loading YML blocks file
			if(BlocksDataYMLFile.exists())
			{
				// Emptiness is judged by file length, so a file holding only whitespace counts as
				// non-empty and is parsed.
				if(BlocksDataYMLFile.length() != 0)
				{
					// A non-empty YML replaces whatever map was loaded from BlocksData.dat just
					// above.
					SBPlayerListener.setBlocksMap(new Hashtable<String,LinkedList<String>>());
					BlocksDataYMLtoCache(BlocksDataYML, SBPlayerListener.getBlocksMap());
					log.info("[ScriptBlock] BlocksData.yml loaded !");
				}
				else
				{
					// This is the merge path: the YML is empty, but a map may exist from
					// BlocksData.dat. Its entries are written into the YML and then saved.
					if(SBPlayerListener.getBlocksMap() != null)
					{
						log.info("[ScriptBlock] Merging BlocksData.dat save to BlocksData.yml...");
						for(String key : SBPlayerListener.getBlocksMap().keySet())
						{
							// The key is split at its first comma. Example: "world,10,64,-3" gives
							// world "world" and coords "10,64,-3", so the property path is
							// "world.10,64,-3.".
							String world = key.substring(0,key.indexOf(","));
							String coords = key.replace(world+",","");
							BlocksDataYML.setProperty(world + "." + coords +".", SBPlayerListener.getBlocksMap().get(key));
						}
						BlocksDataYML.save();log.info("[ScriptBlock] Merging Process Done !");
					}
					else
					{
						log.info("[ScriptBlock] BlocksData.yml is empty !");
						SBPlayerListener.setBlocksMap(new Hashtable<String,LinkedList<String>>());
						log.info("[ScriptBlock] New BlocksMap Initialized !");
					}				
				}
				
			}
			else
			{
				log.info("[ScriptBlock] [ERROR] Failed to initialize BlocksData.yml ! [ERROR]");
				log.info("[ScriptBlock] [ERROR] BlocksData.yml does not exist  !!! [ERROR]");
			}
			
			// Loading Walk Blocks Data YML
			if(WalkBlocksDataFile.exists())
			{
				if(WalkBlocksDataFile.length() != 0)
				{
					SBPlayerListener.setWalkBlocksMap(new Hashtable<String,LinkedList<String>>());
					BlocksDataYMLtoCache(WalkBlocksDataYML, SBPlayerListener.getWalkBlocksMap());
					log.info("[ScriptBlock] WalkBlocksData.yml loaded !");
				}
				else
				{
					// An existing walk map is kept as is when the file is empty. Only a missing
					// one is replaced with an empty map.
					if(SBPlayerListener.getWalkBlocksMap() == null)
					{
						log.info("[ScriptBlock] WalkBlocksData.yml is empty !");
						SBPlayerListener.setWalkBlocksMap(new Hashtable<String,LinkedList<String>>());
						log.info("[ScriptBlock] New WalkBlocksMap Initialized !");				
					}
				}
			}
			else
			{
				log.info("[ScriptBlock] [ERROR] Failed to initialize WalkBlocksData.yml ! [ERROR]");
				log.info("[ScriptBlock] [ERROR] WalkBlocksData.yml does not exist  !!! [ERROR]");
			}
		
		// Loading CoolDowns
			if(CooldownsDataFile.exists() && CooldownsDataFile.length() != 0)
			{
				try
				{
					// On a load error the map is reset to empty, so saved cooldowns are lost but
					// the map is never left unset by this branch.
					SBPlayerListener.setCooldownBlockMap((Hashtable<String, long[]>) SLAPI.load(CooldownsDataFile.getPath()));
					log.info("[ScriptBlock] Cooldowns.dat File Loaded !!!");
				}
				catch (Exception e)
				{
					log.info("[ScriptBlock] [ERROR] while loading Cooldowns.dat File !");
					log.info("[ScriptBlock] at " + e.getMessage());
					SBPlayerListener.setCooldownBlockMap(new Hashtable<String, long[]>());
				}
			
			}
			else if (CooldownsDataFile.exists())
			{
				SBPlayerListener.setCooldownBlockMap(new Hashtable<String, long[]>());
				log.info("[ScriptBlock] Cooldowns.dat File Initialized !");
			}
			else
			{
				log.info("[ScriptBlock] [ERROR] while Initialize Cooldowns.dat !!! [ERROR]");
			}
	
	}
	
	/**
	 * Reloads the configuration from disk, then walks two levels: top-level keys are worlds, and
	 * their children are block coordinate keys. Each list is turned into strings with
	 * String.valueOf and stored under "world,coords". This is the reverse of the path layout
	 * written by the merge in LoadFiles. Existing map entries with the same key are overwritten,
	 * and others are kept.
	 */
	public void BlocksDataYMLtoCache(Configuration config, Map<String, LinkedList<String>> BlocksMap)
	{
		
		config.load();	
		for(String world : config.getKeys())
		{
			for(String blockCoords : config.getKeys(world + "."))
			{
				// The trailing "." matches the path form used when these lists are written.
				List<Object> macroList = config.getList(world + "." + blockCoords + ".");
				LinkedList<String> commandList = new LinkedList<String>();
				
				for(int i = 0;i<macroList.size();i++)
				{
					commandList.add(String.valueOf(macroList.get(i)));
				}			
				BlocksMap.put(world+","+blockCoords, commandList);
			}		
		}	
	}

//############################################################################
//##	Getters										 					##
//############################################################################

	public File getCoolDownDataFile()
	{
		return this.CooldownsDataFile;
	}

	public File getBlocksDataFile()
	{

		return this.BlocksDataFile;
	}

	public boolean hasPermissionPlugin()
	{
		return permissionPlugin;
	}
	
	public Configuration getBlocksDataYML() {
		return this.BlocksDataYML;
	}

	public PluginManager getPm() {
		return pm;
	}

	public Permission getPermission() {
		return permission;
	}

	public Economy getEconomy() {
		return economy;
	}

	public Configuration getWalkBlocksDataYML() {
		return this.WalkBlocksDataYML;
	}

}
