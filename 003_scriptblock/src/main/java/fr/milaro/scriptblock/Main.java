/*
 * Bukkit plugin entry point that, on enable, locates its data files under the plugin data folder,
 * creates missing ones, loads block scripts and cooldowns into the player listener, picks an
 * economy and permission backend, and registers listeners and commands. LoadFiles needs
 * sbPlayerListener built first because it writes the block and cooldown maps into it, and the
 * cooldown shift that follows reads the map back from the listener. Block scripts are keyed
 * "world,coords" in memory and stored under world.coords. in BlocksData.yml. A legacy
 * BlocksData.dat is merged once and then renamed. onDisable stamps the shutdown time into the
 * cooldown map so the next enable can push cooldown end times forward by the downtime.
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

public class Main extends JavaPlugin{
	
	/*================================= START VARIABLE DECLARATIONS ================================================*/
	//BlocksData.yml configuration
	private Configuration BlocksDataYML;
	
	//SBPlayerListener variable
	private SBPlayerListener sbPlayerListener;
	
	//ScriptBlock Variables
	private String ScriptBlockDataFolder = "/BlocksData";
	
	//Files
	private File BlocksDataFile;
	/**
	 * Rename target for a loaded BlocksData.dat, so the same file is not merged again on the next
	 * start.
	 */
	private File BlocksDataFileOLD;
	private File CooldownsDataFile;
	private File BlocksDataYMLFile;
	private File OpSecuritFile;
	
	//HashMap Files
	private Hashtable<String,long[]> coolDownMap;
	
	//Payment Variables
	private boolean EconomyPlugin = false;
	
	//Plugin Permission Plugin Variable
	private boolean permissionPlugin = false;
	
	//PluginManager for registering events
	private PluginManager pm;
	
	//Log
	public Logger log = Logger.getLogger("Minecraft");
	
	//Cooldown status variable
	private long [] disabledTime;
	
	//OnBlockListener
	private SBBlockListener sbBlockListener;
	
	/*================================= END VARIABLE DECLARATIONS ==================================================*/
	
	
	public void onEnable(){
		log.info("[ScriptBlock] Enabling...");
		
		
		//Initialization of File object and Check for existence file
		BlocksDataFile = new File(getDataFolder().getPath()+ScriptBlockDataFolder+"/BlocksData.dat");
		CooldownsDataFile = new File(getDataFolder().getPath()+ScriptBlockDataFolder+"/Cooldowns.dat");
		BlocksDataYMLFile = new File(getDataFolder().getPath()+"/BlocksData.yml");
		OpSecuritFile = new File(getDataFolder().getPath()+ScriptBlockDataFolder+"/OpSecurity.dat");
		// Wrapping the file reads nothing yet; contents are read only when BlocksDataYMLtoCache
		// calls load().
		BlocksDataYML = new Configuration(BlocksDataYMLFile);
		
		//Initialization of PluginManager
		pm = this.getServer().getPluginManager();
		
		//Initialization of Listener
		sbPlayerListener = new SBPlayerListener (this);
		sbBlockListener = new SBBlockListener(this);
		
		log.info("[ScriptBlock] Checking Configurations Files...");
		//Check if Cooldowns.dat and BlocksData.yml files exist. 
		if(CooldownsDataFile.exists() && BlocksDataYMLFile.exists()){
			log.info("[ScriptBlock] Configuration Files Found !!!");
		}else {
			// Runs when either file is missing; ConfigFilesCreation creates only the ones that do
			// not exist.
			this.ConfigFilesCreation();
		}
		
		//Import Block Format
		this.LoadFiles();
		
		/* Initial Cooldown Loading */
		disabledTime = new long[1];
		// Reads back the map LoadFiles just set; the null check covers the branch where LoadFiles
		// assigned no cooldown map.
		coolDownMap = sbPlayerListener.getCooldownsBlockMap();
		if(coolDownMap != null && coolDownMap.containsKey("disabledTime")){
			disabledTime = coolDownMap.get("disabledTime"); //Retrieving the stored disabledTime value
					
			for (String key : coolDownMap.keySet() ){
				if (!key.equals("disabledTime")){ //Check for the current key, if its not disabledTime create a timestamp
					long [] cooldownParams = coolDownMap.get(key);
					// Shifts each cooldown end by the time the server was off, so cooldowns pause
					// during downtime. Example: disabled at 1000, end at 5000, enabled at 3000
					// gives 5000 + 3000 - 1000 = 7000.
					cooldownParams[2] = cooldownParams[2] + System.currentTimeMillis() - disabledTime[0];
					coolDownMap.put(key, cooldownParams);
				}
			}			
		}
		
		
		//Payment Initialization
		if(Methods.setMethod(pm)){
			log.info("[ScriptBlock] Economy Plugin found !");
			this.EconomyPlugin = true;
		}else {
			log.info("[ScriptBlock] NO Economy Plugin found !");
		}
		
		//Permission Initialization
		if(pm.getPlugin("PermissionsEx") != null){
			// The same backend type goes to the listener and to the static ReadThread.sbPerm used
			// by every script thread.
			sbPlayerListener.sbPerm = new Pex();
			ReadThread.sbPerm = new Pex();
			log.info("[ScriptBlock] PermissionsEx found !");
			this.permissionPlugin = true;
		}else if(pm.getPlugin("bPermissions") != null){
			sbPlayerListener.sbPerm = new bPerms();
			ReadThread.sbPerm = new bPerms();
			log.info("[ScriptBlock] bPermission found !");
			this.permissionPlugin = true;
		}else if(pm.getPlugin("PermissionsBukkit") != null){
			sbPlayerListener.sbPerm = new PermsBukkit();
			ReadThread.sbPerm = new PermsBukkit();
			log.info("[ScriptBlock] PermissionsBukkit found !");
			this.permissionPlugin = true;
		}else {
			// The fallback still assigns PermsBukkit so sbPerm is not left null; permissionPlugin
			// = false records that no backend plugin is loaded.
			sbPlayerListener.sbPerm = new PermsBukkit();
			ReadThread.sbPerm = new PermsBukkit();
			this.permissionPlugin = false;
			log.info("[ScriptBlock] No Permissions Plugin found !");
			log.info("[ScriptBlock] Do Not use (@bypass:'group') Option !");
		}
		
		//Register PlayerListeners events
		pm.registerEvent(Event.Type.BLOCK_PLACE, sbBlockListener, Event.Priority.Normal, this);
		pm.registerEvent(Event.Type.BLOCK_BREAK, sbBlockListener, Event.Priority.Normal, this);
		// Command preprocessing is registered at Highest priority, unlike the other events, which
		// use Normal.
		pm.registerEvent(Event.Type.PLAYER_COMMAND_PREPROCESS, sbPlayerListener, Event.Priority.Highest, this);
		pm.registerEvent(Event.Type.PLAYER_INTERACT, sbPlayerListener, Event.Priority.Normal, this);
		pm.registerEvent(Event.Type.PLAYER_TOGGLE_SNEAK, sbPlayerListener, Event.Priority.Normal, this);	
		
		// getCommand returns null for a command not declared in plugin.yml, so each name here must
		// be declared there.
		getCommand("sbcreate").setExecutor(sbPlayerListener);
		getCommand("sbremove").setExecutor(sbPlayerListener);
		getCommand("sbadd").setExecutor(sbPlayerListener);
		getCommand("sbview").setExecutor(sbPlayerListener);
		getCommand("sbreload").setExecutor(sbPlayerListener);
		
		log.info("[ScriptBlock] Enabled !!!");
	}
	
	public void onDisable(){
		if( coolDownMap != null ){
			String DisabledTimeKey = "disabledTime";
			disabledTime = new long[1];
			// One-element array, so the timestamp fits the same long[] value type as the block
			// cooldown entries.
			disabledTime[0] = System.currentTimeMillis();
			// Shares the map with block keys, which is why onEnable skips this key when shifting
			// cooldowns.
			coolDownMap.put(DisabledTimeKey, disabledTime); //Store disabledTime as timestamp
			try{
				SLAPI.save(coolDownMap,CooldownsDataFile.getPath());
			}catch (Exception e) {
				log.info("[ScriptBlock] [ERROR] while saving the DisabledTime to CoolDownData.dat !");
				log.info("[ScriptBlock] at " + e.getMessage());
			}	
			log.info("[ScriptBlock] Disabled Time Saved !!!");
		}
		log.info("[ScriptBlock] Disabled !!!");
	}
	
	/* Configuration Files Creation */
	public void ConfigFilesCreation(){
		log.info("[ScriptBlock] Some Files are Missing...");
		log.info("[ScriptBlock] Creation Process Initialized...");
		boolean error = false;
		//Create directory ScriptBlockDataFolder if needed
		(new File(getDataFolder().getPath()+ScriptBlockDataFolder)).mkdirs();
		
		try {
			if(!CooldownsDataFile.exists()){	
				// createNewFile leaves an empty file; LoadFiles treats a zero-length Cooldowns.dat
				// as a new empty map.
				CooldownsDataFile.createNewFile();
				log.info("[ScriptBlock] Cooldowns.dat File Created");
			}		
			if(!BlocksDataYMLFile.exists()){
				BlocksDataYMLFile.createNewFile();
				log.info("[ScriptBlock] BlocksData.yml File Created");
			}
		}catch (IOException e) {
			// Any IOException aborts the remaining creations in the try block and suppresses the
			// success message.
			error = true;
			log.info("[ScriptBlock] [ERROR] Error while creating Files !!! [ERROR]");
			log.info("[ScriptBlock] at "+e.getMessage());
		}
		if(!error){
			log.info("[ScriptBlock] Config Files Successfully created !");
		}
	}
	
	/* Loading Configuration Files */
	public void LoadFiles(){
		
		/* Importing BlocksData.dat */
		if(BlocksDataFile.exists()){
			// A zero-length BlocksData.dat cannot be deserialized, so it is deleted instead.
			if(BlocksDataFile.length() != 0){
				log.info("[ScriptBlock] BlocksData.dat content found !");
				log.info("[ScriptBlock] Merging it to BlockMap...");
				
				try {
					// Replaces the listener's block map wholesale with the deserialized Hashtable;
					// the cast is unchecked.
					sbPlayerListener.setBlocksMap( (Hashtable) SLAPI.load(BlocksDataFile.getPath()));
					
					log.info("[ScriptBlock] Merging Successfull !");
					
					//Keeping the loaded BlocksData.dat as OLD_BlocksData.dat
					BlocksDataFileOLD = new File(getDataFolder().getPath()+ScriptBlockDataFolder+"/OLD_BlocksData.dat");
					if(BlocksDataFile.renameTo(BlocksDataFileOLD)){
						log.info("[ScriptBlock] BlocksData.dat renamed to OLD_BlocksData.dat !");
					}else {
						log.info("[ScriptBlock] [Error] While renaming BlocksData.dat to OLD_BlocksData.dat");
					}
				}catch (Exception e) {
					log.info("[ScriptBlock] [ERROR] while loading BlocksData.dat file ! [Error]");
					log.info("[ScriptBlock] at "+ e.getMessage());
					log.info("[ScriptBlock] [ERROR] File Loading Aborded ! [Error]");
				}
			}else {
				log.info("[ScriptBlock] BlocksData.dat is empty ! Deleting it...");
				if(BlocksDataFile.delete()){
					log.info("[ScriptBlock] BlocksData.dat Successfully deleted !");
				}else {
					log.info("[ScriptBlock] [Error] while deleting BlocksData.dat... [Error]");
				}
			}
		}
		
		/* Importing BlocksData.yml in Cache and merging if needed */
		if(BlocksDataYMLFile.exists()){
			// When the yml has content, it wins: the map is reset and rebuilt from the yml,
			// discarding anything just loaded from BlocksData.dat.
			if(BlocksDataYMLFile.length() != 0){
				sbPlayerListener.setBlocksMap(new Hashtable<String, LinkedList<String>>());
				BlocksDataYMLtoCache();
			}else if(sbPlayerListener.getBlocksMap() != null){ /* Merge BlocksData.dat to BlocksData.yml */
				
				// Reached only when the yml is empty and a block map already exists, so the loaded
				// .dat entries are written into the yml.
				log.info("[ScriptBlock] Merging BlocksData.dat save to BlocksData.yml...");
				
				for (String key : sbPlayerListener.getBlocksMap().keySet()){
					// Splits the key at its first comma. Example: "nether,1,2,3" gives world
					// "nether" and coords "1,2,3".
					String world = key.substring(0, key.indexOf(","));
					String coords = key.replace((world+","), "");
					
					// The trailing dot in the path matches the read side in BlocksDataYMLtoCache
					// and the writes in ReadThread.
					BlocksDataYML.setProperty(world+"."+coords+".", sbPlayerListener.getBlocksMap().get(key));
				}
				
				BlocksDataYML.save();
				
				log.info("[ScriptBlock] Merging Process Done !");
			}else {
				log.info("[ScriptBlock] BlocksData.yml is empty !");
				sbPlayerListener.setBlocksMap(new Hashtable<String, LinkedList<String>>());
				log.info("[ScriptBlock] New BlocksMap Initialized !");
			}
		}else {
			log.info("[ScriptBlock] [ERROR] Failed to initialize BlocksData.yml ! [ERROR]");
			log.info("[ScriptBlock] [ERROR] BlocksData.yml does not exist  !!! [ERROR]");
		}
		
		/* Import Cooldowns.dat */
		if(CooldownsDataFile.exists() && CooldownsDataFile.length() != 0){
			try {
				// On success the listener holds the deserialized map; on failure the catch
				// substitutes an empty one so cooldown lookups still have a map.
				sbPlayerListener.setCooldownBlockMap((Hashtable)SLAPI.load(CooldownsDataFile.getPath()));
				log.info("[ScriptBlock] Cooldowns.dat File Loaded !!!");
			}catch (Exception e) {
				log.info("[ScriptBlock] [ERROR] while loading Cooldowns.dat File !");
				log.info("[ScriptBlock] at "+e.getMessage());
				sbPlayerListener.setCooldownBlockMap(new Hashtable<String, long[]>());
			}			
		}else if(CooldownsDataFile.exists()){
			sbPlayerListener.setCooldownBlockMap(new Hashtable<String, long[]>());
			log.info("[ScriptBlock] Cooldowns.dat File Initialized !");
		}else {
			// In this branch no cooldown map is assigned, which leaves coolDownMap as whatever the
			// listener already held.
			log.info("[ScriptBlock] [ERROR] while Initialize Cooldowns.dat !!! [ERROR]");
		}
		
	}//END LOADING FILES
	
	/* BlocksDataYML to Cache method */
	public void BlocksDataYMLtoCache(){
		// Re-reads the file, then adds each entry into the listener's current map; LoadFiles
		// resets that map first.
		BlocksDataYML.load();		
		// Top-level keys are world names; second-level keys under "world." are block coordinates.
		for(String world: BlocksDataYML.getKeys()){		
			for(String blockCoords: BlocksDataYML.getKeys(world+".")){
				List<Object> macroList = BlocksDataYML.getList(world+"."+blockCoords+".");
				LinkedList<String> commandList = new LinkedList<String>();
				for(int i=0; i<macroList.size(); i++){
					// String.valueOf turns non-string YAML values, such as numbers, into script
					// lines.
					commandList.add(String.valueOf(macroList.get(i)));
				}
				// Rejoins world and coords with a comma, the reverse of the split done in
				// LoadFiles.
				sbPlayerListener.getBlocksMap().put(world+","+blockCoords,commandList);
			}		
		}	
		log.info("[ScriptBlock] BlocksData.yml loaded !");
	}
	
	/* CoolDown Data File Getter */
	public File getCoolDownDataFile(){
		return this.CooldownsDataFile;
	}
	
	/* BlocksData File Getter */
	public File getBlocksDataFile(){
		return this.BlocksDataFile;
	}
	
	/* Permission Plugin Boolean */
	public boolean hasPermissionPlugin(){
		return this.permissionPlugin;
	}
	
	/* Get BlocksDataYML */
	public Configuration getBlocksDataYML(){
		return this.BlocksDataYML;
	}
	
	/* Get PluginManager */
	public PluginManager getPm(){
		return this.pm;
	}
}
