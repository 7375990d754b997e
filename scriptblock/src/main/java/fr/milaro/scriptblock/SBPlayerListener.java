/*
 * Runs command scripts bound to block coordinates and lets players bind, extend, remove and view
 * them through a chat command followed by a block click. onCommand checks arguments and
 * permissions and sets a pending-action flag for the sender, and onPlayerInteract applies that
 * action to the clicked block, updating both the in-memory map and the YAML config. Clicking a
 * scripted block, or stepping onto a block in the walk map, goes through Read, which checks
 * permission, cooldown and the running list before starting a ReadThread. The flags, the acting
 * player and the last computed coordinates are instance fields shared by all players, so only one
 * player can have an action pending at a time.
 */
package fr.milaro.scriptblock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.milkbowl.vault.permission.Permission;

import org.bukkit.ChatColor;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerListener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.util.config.Configuration;

public class SBPlayerListener extends PlayerListener implements CommandExecutor
{

	private Main main;

	/**
	 * Parts of the last block handled: blockCoords is "x,y,z" and FullBlockCoords adds the world
	 * in front, e.g. "w,1,64,-3"; Read and create read these fields rather than parameters, so
	 * they must be set just before either is called.
	 */
	private String blockCoords;
	private String FullBlockCoords;
	/**
	 * Last walk key per player name, so a walk script fires once when a player enters a block
	 * rather than on every move inside it.
	 */
	private Map<String, String> oldBlockCoords = new Hashtable<String,String>();
	private static List<String> SecurityList = new ArrayList<String>(); //Players currently running an @bypass command; any other command they send meanwhile is blocked
	/**
	 * Click and walk scripts keyed by "world,x,y,z"; neither field has an initializer, so the
	 * setters must run before any event arrives or the containsKey lookups throw.
	 */
	private static Hashtable<String,LinkedList<String>> blocksMap;
	private static Hashtable<String,LinkedList<String>> walkBlocksMap;
	/**
	 * Cooldown entries per block key; Read compares index 2 with the current time in milliseconds
	 * to decide whether the block is still locked.
	 */
	private static Hashtable<String,long[]> cooldownBlockMap;
	/**
	 * Block keys whose ReadThread has been started; while a key stays here, further triggers of
	 * that block are refused.
	 */
	private List<String> delayThreadList = new ArrayList<String>();
	private long[] cooldownParams = new long[3];
	/**
	 * commandList holds the script being built by /sbcreate or /sbcreatewalk; addList collects
	 * lines that /sbadd will append to an existing script on the next click.
	 */
	private LinkedList<String> commandList,addList;
	private final String[] opCommands ={"op", "deop", "save-all", "save-off", "save-on", "stop", "ban-ip", "ban", "pardon-ip", "pardon", "gamemode", "kick", "whitelist", "?"};
	/**
	 * The single player whose pending action the flags below describe; onCommand turns away other
	 * players while any flag is set.
	 */
	private Player commandplayer;
	private Player eventPlayer;
	private String world;
	private Permission perm;
	/**
	 * Pending actions, each set by onCommand and cleared by onPlayerInteract once the clicked
	 * block has been handled.
	 */
	private boolean CommandCreate = false;
	private boolean CommandwalkCreate = false;
	private boolean CommandRemove = false;
	private boolean CommandAdd = false;
	private boolean CommandView = false;
	private ReadThread readThread;

	public SBPlayerListener(Main main)
	{
		this.main=main;
		perm = main.getPermission();
	}

	/**
	 * Cancels every command from a player on the security list and logs it, locking on the same
	 * list object the block listener locks on.
	 */
	public void onPlayerCommandPreprocess(PlayerCommandPreprocessEvent event)
	{
		String playerName = event.getPlayer().getName();

		synchronized(getSecurityList())
		{
			if(SecurityList.contains(playerName))
			{
				event.setCancelled(true);
				main.log.info("****************************************************************");
				main.log.info("[ScriptBlock] While performing an @bypass Command...");
				main.log.info("[ScriptBlock] " + playerName + " has sent a command  !! Hack ?? ");
				main.log.info("[ScriptBlock] Command sent : " + event.getMessage());
				main.log.info("****************************************************************");
			}
		}
	}

	public void onPlayerMove(PlayerMoveEvent event)
	{

		eventPlayer = event.getPlayer();

		int X = eventPlayer.getLocation().getBlockX();
		// One below the block at the feet, i.e. the block being stood on; when it is air (type id
		// 0) the method returns before recording anything, so jumping does not reset the player's
		// last key.
		int Y = eventPlayer.getLocation().getBlockY()-1;
		int Z = eventPlayer.getLocation().getBlockZ();
		World world =  eventPlayer.getWorld();

		if (world.getBlockAt(X, Y, Z).getTypeId() == 0)
			return;

		String playerName = eventPlayer.getName();

        blockCoords = X + "," + Y + "," + Z;
		this.world = world.getName();
        FullBlockCoords = this.world + "," + blockCoords;

        // Fires only when the key differs from the player's last recorded one; the key is stored
        // before the lookup, so leaving a block and stepping back onto it triggers again.
        if(!oldBlockCoords.containsKey(playerName) || !oldBlockCoords.get(playerName).equals(FullBlockCoords))
        {
            oldBlockCoords.put(playerName, FullBlockCoords);

    		if(walkBlocksMap.containsKey(FullBlockCoords)) {
                Read(eventPlayer, walkBlocksMap, main.getWalkBlocksDataYML());
            }
        }

	}

	public void onPlayerInteract(PlayerInteractEvent event) {

		eventPlayer = event.getPlayer();
		Block block = event.getClickedBlock();
		// Clicks on air carry no block; returning here keeps the null block from being
		// dereferenced below.
		if(!event.hasBlock()) return;
		
		int X = block.getX();
		int Y = block.getY();
		int Z = block.getZ();

		world =  eventPlayer.getWorld().getName();

		blockCoords = X + "," + Y + "," + Z;
        FullBlockCoords = world + "," + blockCoords;

        // Existing Script : RUN
        if(blocksMap.containsKey(FullBlockCoords)) {
            // Runs before the pending actions below; Read ignores the acting player while an
            // action is pending, so the click meant to bind or edit does not also run the old
            // script.
            Read(eventPlayer, blocksMap, main.getBlocksDataYML());
        }

        // New Script : CREATE
		if(CommandCreate && commandplayer == eventPlayer) {
            // The == test compares object identity; create binds commandList to this block and
            // replaces any script already stored there.
            create(blocksMap,main.getBlocksDataYML());
            CommandCreate = false;
		}

        // Walk Script : WALK CREATE
        if((CommandwalkCreate && commandplayer == eventPlayer)){
            create(walkBlocksMap, main.getWalkBlocksDataYML());
            CommandwalkCreate = false;
        }


        // Existing Script : ADD
		if (CommandAdd && commandplayer == eventPlayer)
		{
			if(blocksMap.containsKey(FullBlockCoords))
			{
				// Appends addList onto the stored list in place; the same list object is then
				// written back to the map and to the YAML path "world.x,y,z.".
				commandList = blocksMap.get(FullBlockCoords);
				Iterator<String> iter = addList.iterator();
				while(iter.hasNext()){
					commandList.add(iter.next());

				}
				blocksMap.put(FullBlockCoords, commandList);
				synchronized(main.getBlocksDataYML())
				{        		
                                    main.getBlocksDataYML().setProperty(world + "." + blockCoords + ".", commandList);

                                    main.getBlocksDataYML().save();
				}
				/* Deleting the script corresponding cooldown (if script exists) */
				if(cooldownBlockMap.containsKey(FullBlockCoords))
				{
					cooldownBlockMap.remove(FullBlockCoords);
					try
					{
						SLAPI.save(cooldownBlockMap,main.getCoolDownDataFile().getPath());
						main.log.info("[ScriptBlock] cooldown Saved to CoolDownData.dat!");
					}
					catch (Exception e)
					{
						main.log.info("[ScriptBlock] [ERROR] while saving cooldownBlockMap to CoolDownData.dat ![ERROR]");
						main.log.info("[ScriptBlock] at " + e.getMessage());
					}
				}

				/* Deleting the Block Coords from the ThreadList */

				if(delayThreadList.contains(FullBlockCoords)){
					delayThreadList.remove(FullBlockCoords);
				}

				event.getPlayer().sendMessage(ChatColor.GREEN + "[ScriptBlock] Text Successfully bound !");

				CommandAdd = false;
			}
			else
			{
				// The flag is cleared here as well, so after a miss the player must issue /sbadd
				// again.
				commandplayer.sendMessage(ChatColor.RED + "[ScriptBlock] There is no Script bound to this block !");
				commandplayer.sendMessage(ChatColor.RED + "[ScriptBlock] Add Status Cancelled !");
				CommandAdd = false;
			}
		}

        // Existing Script : REMOVE
        if(CommandRemove && commandplayer == eventPlayer){
            // Only the click map is touched; the cooldown and running entries below are cleared
            // and the flag reset whether or not a script was found.
            if(blocksMap.containsKey(FullBlockCoords)) {
                blocksMap.remove(FullBlockCoords);
                synchronized (main.getBlocksDataYML()) {
                    main.getBlocksDataYML().removeProperty(world + "." + blockCoords + ".");
                    main.getBlocksDataYML().save();
                }

                event.getPlayer().sendMessage(ChatColor.GREEN + "[ScriptBlock] Text Successfully removed !");

            } else {
				commandplayer.sendMessage(ChatColor.RED + "[ScriptBlock] There is no Script bound to this block !");
				commandplayer.sendMessage(ChatColor.RED + "[ScriptBlock] Remove Status Cancelled !");
            }

            if (cooldownBlockMap.containsKey(FullBlockCoords)) {
                cooldownBlockMap.remove(FullBlockCoords);
                try {
                    SLAPI.save(cooldownBlockMap, main.getCoolDownDataFile().getPath());
                    main.log.info("[ScriptBlock] cooldown Saved to CoolDownData.dat!");
                } catch (Exception e) {
                    main.log.info("[ScriptBlock] [ERROR] while saving cooldownBlockMap to CoolDownData.dat ![ERROR]");
                    main.log.info("[ScriptBlock] at " + e.getMessage());
                }
            }

            if (delayThreadList.contains(FullBlockCoords))
                delayThreadList.remove(FullBlockCoords);

            CommandRemove = false;
        }

        // Existing Script : VIEW THE SCRIPT
        if(CommandView && commandplayer == eventPlayer){

            if(blocksMap.containsKey(FullBlockCoords)) {
                LinkedList<String> script = blocksMap.get(FullBlockCoords);
                // Each stored line is sent as its own message, in list order.
                for (String command : script) {
                    eventPlayer.sendMessage("[ScriptBlock] " + command);
                }
                CommandView = false;
            } else {
                commandplayer.sendMessage(ChatColor.RED + "[ScriptBlock] There is no Script bound to this block !");
                commandplayer.sendMessage(ChatColor.RED + "[ScriptBlock] View Status Cancelled !");
                CommandView = false;
            }
        }

	}
    /**
     * Triggers the script at FullBlockCoords for eventPlayer; the acting player is ignored while
     * an action is pending, and use needs scriptblock.use unless no permission plugin is present.
     */
    private void Read(Player eventPlayer, Hashtable<String,LinkedList<String>> blocksMap, Configuration config) {
        if (eventPlayer != commandplayer || !pending()) {
            if (perm.has(eventPlayer, "scriptblock.use") || !main.hasPermissionPlugin()) {
                /* Verifing if the cooldown for this script has expired */
                if(cooldownBlockMap.containsKey(FullBlockCoords)) {
                    cooldownParams = cooldownBlockMap.get(FullBlockCoords);
                    if (cooldownParams[2] > System.currentTimeMillis()) {
                        // Remaining time in whole seconds, split into hours, minutes and seconds:
                        // 3725 s gives 1 H 2 mins 5 secs.
                        int timeRemain = (int) ((cooldownParams[2] - System.currentTimeMillis()) / 1000);
                        short H = (short) (timeRemain / 3600);
                        byte mins = (byte) ((timeRemain % 3600) / 60);
                        byte secs = (byte) ((timeRemain % 3600) % 60);
                        eventPlayer.sendMessage(ChatColor.RED + "[ScriptBlock] You must wait " + H + " H " + mins + " mins " + secs + " secs...");
                        eventPlayer.sendMessage(ChatColor.RED + "[ScriptBlock] to activate this Block again !");
                        return;
                    }
                }
                if (!delayThreadList.contains(FullBlockCoords)) {
                    // The key is added before the thread starts, so a second trigger arriving
                    // meanwhile finds it and is refused.
                    delayThreadList.add(FullBlockCoords);
                    readThread = new ReadThread(main, this,blocksMap,config);
                    readThread.start();
                } else{
                    eventPlayer.sendMessage(ChatColor.RED + "[ScriptBlock] You must wait to activate this Block again...");
                }
            } else {
                eventPlayer.sendMessage(ChatColor.RED + "You don't have permission to use this !");
            }
        }
    }

    /**
     * Binds commandList to FullBlockCoords in the given map and writes it under the YAML path
     * "world.x,y,z.", e.g. "w.1,64,-3."; any cooldown or running mark for that block is cleared so
     * the new script starts fresh.
     */
    private void create(Map<String,LinkedList<String>> blocksMap, Configuration config) {
        blocksMap.put(FullBlockCoords, commandList);
        synchronized (config) {
            config.setProperty(world + "." + blockCoords + ".", commandList);
            config.save();
        }
        if (cooldownBlockMap.containsKey(FullBlockCoords)) {
            cooldownBlockMap.remove(FullBlockCoords);
            try {
                SLAPI.save(cooldownBlockMap, main.getCoolDownDataFile().getPath());
                main.log.info("[ScriptBlock] cooldown Saved to CoolDownData.dat!");
            } catch (Exception e) {
                main.log.info("[ScriptBlock] [ERROR] while saving cooldownBlockMap to CoolDownData.dat ![ERROR]");
                main.log.info("[ScriptBlock] at " + e.getMessage());
            }
        }
        if (delayThreadList.contains(FullBlockCoords)) {
            delayThreadList.remove(FullBlockCoords);
        }
        eventPlayer.sendMessage(ChatColor.GREEN + "[ScriptBlock] Text Successfully bound !");
        CommandAdd = false;
    }

    public boolean onCommand(CommandSender sender, Command cmd,
			String label, String[] arg) {


		if (sender instanceof Player)
		{
			// Only one player may have an action pending; the sender becomes commandplayer only
			// after passing this check.
			if(pending() && !commandplayer.getName().equals(((Player) sender).getName()))
			{
				sender.sendMessage(ChatColor.RED + "[ScriptBlock] Another player must validate his action first !");
				return true;
			}
			commandplayer = (Player) sender;
		}
		else
		{
			sender.sendMessage(ChatColor.RED + "[ScriptBlock] Only players can use this command !");
			return true;
		}

		// Create, walk create, remove, view and reload are refused while create, walk create,
		// remove or view is pending; /sbadd is not in this list, so it can be repeated to add more
		// lines.
		if((cmd.getName().equalsIgnoreCase("sbcreate") || cmd.getName().equalsIgnoreCase("sbcreatewalk") || cmd.getName().equalsIgnoreCase("sbremove") || cmd.getName().equalsIgnoreCase("sbview") || cmd.getName().equalsIgnoreCase("sbreload")) && (CommandCreate || CommandwalkCreate || CommandRemove || CommandView))
		{
			commandplayer.sendMessage(ChatColor.RED + "[ScriptBlock] You must validate your previous action !");
			return true;
		}

		// CREATE COMMAND
		if (cmd.getName().equalsIgnoreCase("sbcreate") && (perm.has(commandplayer, "scriptblock.create") || commandplayer.isOp()))
		{
			CommandCreate = commandCreate(arg, commandplayer);
			return true;
		}

        // CREATE SCRIPT THAT WILL BE TRIGGER BY WALKING ON A BLOCK COORDS
        if (cmd.getName().equalsIgnoreCase("sbcreatewalk") && (perm.has(commandplayer, "scriptblock.create") || commandplayer.isOp())){
            CommandwalkCreate = commandCreate(arg,commandplayer);
            return true;
        }
		
        // ADD COMMAND TO A SCRIPT
		if (cmd.getName().equalsIgnoreCase("sbadd") && canAdd())
		{
			if(arg.length > 0 && CommandCreate)
			{
				// While a create is pending, /sbadd appends to commandList, the script not yet
				// bound; the copy lets a rejected op command leave the list as it was.
				LinkedList<String> backupCommandList = new LinkedList<String>(commandList);
				String text = ArrayToString(arg);
				commandList = CommandScript(text, commandList);

				if(!commandplayer.isOp() && ContainsOpCommands(commandList))
				{
					commandplayer.sendMessage(ChatColor.RED + "[ScriptBlock] Only Ops can Write Op's Commands !!!");
					commandList = backupCommandList;
					return true;
				}

				commandplayer.sendMessage(ChatColor.GREEN + "[ScriptBlock] Command Successfully added to the Script !");
				commandplayer.sendMessage(ChatColor.GREEN + "[ScriptBlock] Click on a block to bind the Script to it...");
				CommandAdd = true;
			}
			else if(arg.length > 0 && !CommandCreate)
			{
				// Otherwise lines go to addList, which starts empty on the first /sbadd and keeps
				// growing on later ones until a click binds it.
				if(!CommandAdd) addList = new LinkedList<String>();
				LinkedList<String> backupAddList = new LinkedList<String>(addList);

				String text = ArrayToString(arg);
				addList = CommandScript(text, addList);


				if(!commandplayer.isOp() && ContainsOpCommands(addList))
				{
					commandplayer.sendMessage(ChatColor.RED + "[ScriptBlock] Only Ops can Write Op's Commands !!!");
					addList = backupAddList;
					return true;
				}
				commandplayer.sendMessage(ChatColor.GREEN + "[ScriptBlock] Use /sbadd command to add a command or...");
				commandplayer.sendMessage(ChatColor.GREEN + "[ScriptBlock] Click on a block to bind the Script to it !");
				CommandAdd = true;
			}
			else
				commandplayer.sendMessage(ChatColor.RED + "[ScriptBlock] You must add argument !");

			return true;
		}

        // REMOVE COMMAND
		if(cmd.getName().equalsIgnoreCase("sbremove") && (perm.has(commandplayer, "scriptblock.create") || commandplayer.isOp()))
		{
			commandplayer.sendMessage(ChatColor.GREEN + "[ScriptBlock] Click on a block to remove the text...");
			CommandRemove = true;
			return true;
		}

        // VIEW COMMAND
		if(cmd.getName().equalsIgnoreCase("sbview") && (perm.has(commandplayer, "scriptblock.view") || commandplayer.isOp()))
		{
			commandplayer.sendMessage(ChatColor.GREEN + "[ScriptBlock] Click on a block to view the Script...");
			CommandView = true;
			return true;
		}        

        // RELOAD COMMAND
		if(cmd.getName().equalsIgnoreCase("sbreload") && (perm.has(commandplayer, "scriptblock.create") || commandplayer.isOp()) && arg.length == 0)
		{
            // Refills both caches from their YAML files, so edits made to the files by hand take
            // effect.
            main.BlocksDataYMLtoCache(main.getBlocksDataYML(),blocksMap);
            main.BlocksDataYMLtoCache(main.getWalkBlocksDataYML(),walkBlocksMap);
			commandplayer.sendMessage(ChatColor.GREEN + "[ScriptBlock] BlocksData.yml is now reloaded !");
			return true;
		}		
		
		if(cmd.getName().equalsIgnoreCase("sbremove") || cmd.getName().equalsIgnoreCase("sbadd") || cmd.getName().equalsIgnoreCase("sbcreate") || cmd.getName().equalsIgnoreCase("sbcreatewalk") || (cmd.getName().equalsIgnoreCase("sbreload") && !perm.has(commandplayer, "scriptblock.create")) || !commandplayer.isOp() || (cmd.getName().equalsIgnoreCase("sbview") && !perm.has(commandplayer, "scriptblock.view")) || !commandplayer.isOp())
		{
			commandplayer.sendMessage(ChatColor.RED + "You don't have permission to use that command !");
			return true;
		}

		return false;
	}

	private boolean pending() {
		return CommandCreate || CommandwalkCreate || CommandRemove || CommandAdd || CommandView;
	}

	private boolean canAdd() {
		// Adding is refused while a remove or view is pending, and needs create permission or op
		// status.
		if(!CommandRemove && !CommandView && (perm.has(commandplayer, "scriptblock.create") || commandplayer.isOp())) {
            return true;
        }
		return false;
	}

	/**
	 * Returns the new value for the create flag: true when at least one argument was given and,
	 * for a non-op, the script holds no op command; a rejected script leaves commandList null.
	 */
	private boolean commandCreate(String[] arg, Player commandplayer) {
		if(arg.length > 0)
		{
			String text = ArrayToString(arg);
			commandList = new LinkedList<String>();
			commandList = CommandScript(text, commandList);

			if(!commandplayer.isOp() && ContainsOpCommands(commandList))
			{
				commandplayer.sendMessage(ChatColor.RED + "[ScriptBlock] Only Ops can write Op's Commands !!!");
				commandList = null;
				return false;
			}
			commandplayer.sendMessage(ChatColor.GREEN + "[ScriptBlock] Click on a block to bind the text to it...");
			return true;
		}
		else
			commandplayer.sendMessage(ChatColor.RED + "[ScriptBlock] You must add arguments !");
			return false;
	}

	/**
	 * Each [..] segment becomes one script line, in order, and text outside brackets is dropped
	 * once a pair is present: "[say hi] x [time day]" adds "say hi" then "time day". Without both
	 * brackets the whole text is one line.
	 */
	private LinkedList<String> CommandScript(String text, LinkedList<String> commandList) {
		String finalText = new String();
		if(text.contains("[") && text.contains("]"))
		{
			while(text.contains("[") && text.contains("]"))
			{

				int startIndex = text.indexOf("[") + 1;
				int endIndex = text.indexOf("]");

				finalText = text.substring(startIndex, endIndex);
				text = text.substring(0, startIndex - 1) + text.substring(endIndex + 1);
				// Removing "[]" keeps empty brackets from turning into empty lines.
				text = text.replace("[]", "");

				commandList.add(finalText);
			}
		}
		else
		{
			commandList.add(text); 	
		}
		return commandList;
	}

	/**
	 * Joins the arguments with single spaces: each gets a leading space and the first space is
	 * then removed, so ["say","hi"] becomes "say hi"; no arguments give an empty string.
	 */
	private String ArrayToString(String[] arg) {
		String text = new String();
		StringBuilder stringBuilder=new StringBuilder();
		Iterator<String> iter = Arrays.asList(arg).iterator();
		while(iter.hasNext()){
			stringBuilder.append(" ").append(iter.next());
		}
		text = stringBuilder.toString().replaceFirst(" ", "");
		return text;
	}

	private boolean ContainsOpCommands(LinkedList<String> commandList) {

		Iterator<String> iter = commandList.iterator();
		while(iter.hasNext())
		{
			String command = iter.next();
			String stripped = new String();
			for(int i = 0; i < opCommands.length; i++)
			{
				if(command.startsWith("@bypass /"))
				{
					stripped = command.replaceFirst("@bypass /", "");
					stripped = stripped.toLowerCase();
					if(stripped.startsWith(opCommands[i]))
					{
						return true;
					}
				}
			}
		}
		return false;
	}

	public static Hashtable<String, LinkedList<String>> getBlocksMap() {
		return blocksMap;
	}

	public static void setBlocksMap(
			Hashtable<String, LinkedList<String>> blocksMap) {
		SBPlayerListener.blocksMap = blocksMap;
	}

	public Player getEventPlayer() {
		return eventPlayer;
	}

	public String getBlockCoords() {
		return blockCoords;
	}

	/**
	 * Returns the list itself, so changes the caller makes show up in Read's running check.
	 */
	public List<String> getThreadList() {
		return delayThreadList;
	}

	public void setThreadList(List<String> threadList) {
		this.delayThreadList = threadList;
	}

	public static synchronized Hashtable<String, long[]> getCooldownsBlockMap() {
		return cooldownBlockMap;
	}

	public static synchronized void setCooldownBlockMap(Hashtable<String, long[]> hashtable) {
		SBPlayerListener.cooldownBlockMap = hashtable;
	}

	public String getWorld() {
		return world;
	}

	public String getFullBlockCoords() {
		return FullBlockCoords;
	}

	/**
	 * The method lock covers only reading the field; callers lock on the returned list while using
	 * it.
	 */
	public static synchronized List<String> getSecurityList() {
		return SecurityList;
	}
	
	public static Hashtable<String, LinkedList<String>> getWalkBlocksMap() {
		return walkBlocksMap;
	}
	
	public static void setWalkBlocksMap(
			Hashtable<String, LinkedList<String>> walkBlocksMap) {
		SBPlayerListener.walkBlocksMap = walkBlocksMap;
	}
}
