/*
 * Stores command scripts on clicked blocks and runs them on later clicks. A chat command
 * (/sbcreate, /sbadd, /sbremove, /sbview) arms one of four shared mode flags and records
 * commandplayer. That player's next block click applies the mode to the block keyed "world,x,y,z".
 * Applying it updates the static blocksMap, saves the YAML data through main, and drops the
 * block's cooldown and delay entries. With no mode armed, a click on a bound block checks
 * permission, the cooldown expiry and delayThreadList, then starts a ReadThread given this
 * listener, whose getters expose the latest click's player and coordinates. While a player's name
 * is in SecurityList, every command they send is cancelled and logged.
 */
package fr.milaro.scriptblock;

import fr.milaro.scriptblock.permissions.SBlockPerms;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerListener;

public class SBPlayerListener extends PlayerListener implements CommandExecutor
{
	private Main main;
	private String blockCoords;
	private String FullBlockCoords;
	/**
	 * Static and shared by all instances; the preprocess handler locks on this list object before
	 * reading it.
	 */
	private static List<String> SecurityList = new ArrayList<String>();
	/**
	 * Maps "world,x,y,z" to the ordered command lines bound to that block. It is only assigned
	 * through setBlocksMap and is dereferenced without a null check, so it must be set before the
	 * first click.
	 */
	private static Hashtable<String, LinkedList<String>> blocksMap;
	/**
	 * Per-block cooldown arrays; only index 2 is read here, as an absolute expiry in milliseconds
	 * compared with System.currentTimeMillis().
	 */
	private static Hashtable<String, long[]> cooldownBlockMap;
	/**
	 * Holds the FullBlockCoords of blocks whose ReadThread was started. A listed block is not
	 * started again until its key is removed, here only by a create, add or remove click on it, or
	 * by code holding the list from getThreadList.
	 */
	private	List<String> delayThreadList = new ArrayList<String>();
	/**
	 * Overwritten with the array stored in cooldownBlockMap, so it is the map's own array, not a
	 * copy.
	 */
	private long[] cooldownParams = new long[3];
	/**
	 * Script under construction by /sbcreate (and /sbadd while a create is pending). During an add
	 * click it is pointed at the stored list of the clicked block.
	 */
	private LinkedList<String> commandList;
	/**
	 * Lines gathered by /sbadd with no pending create; appended to an already bound block's script
	 * on the next click.
	 */
	private LinkedList<String> addList;
	private final String[] opCommands = new String[] {"op", "deop", "save-all","save-off","save-on", "stop", "ban-ip", "ban", "pardon-ip","pardon", "gamemode","kick", "whitelist", "?"};
	/**
	 * Owner of the pending action; only this player's clicks apply it, and other players' commands
	 * are refused while any flag is set.
	 */
	private Player commandplayer;
	private Player eventPlayer;
	private String world;
	/**
	 * The four mode flags are single fields on the listener, not per player, so one pending action
	 * blocks every other player.
	 */
	private boolean CommandCreate = false;
	private boolean CommandRemove = false;
	private boolean CommandAdd = false;
	private boolean CommandView = false;
	private ReadThread readThread;
	/**
	 * Dereferenced without a null check in both handlers, so it must be assigned before events or
	 * commands arrive.
	 */
	public SBlockPerms sbPerm;

	public SBPlayerListener(Main main)
	{
		this.main = main;
	}
	
	///////////////////////////////////////
	//////					  New Security //////
	//////////////////////////////////////	
	@Override
	public void onPlayerCommandPreprocess(PlayerCommandPreprocessEvent event)
	{
		String playerName = event.getPlayer().getName();
		// The static getter is synchronized on the class, but the block itself locks the list
		// object, so other code editing the list should lock it the same way.
		synchronized(getSecurityList())
		{
			if (getSecurityList().contains(playerName))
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

	//////////////////////////////////////////
	///////					 onPlayerInteract ///////
	//////////////////////////////////////////
	@Override
	public void onPlayerInteract(PlayerInteractEvent event)
	{	
		// Set on every interact, even without a clicked block, so getEventPlayer always reflects
		// the latest event.
		eventPlayer = event.getPlayer();
		Block block = event.getClickedBlock();
		
		// getClickedBlock gives nothing for clicks on air, so coordinates are only read when the
		// event has a block.
		if(event.hasBlock())
		{
			int X = block.getX();
			int Y = block.getY();
			int Z = block.getZ();
			world = eventPlayer.getWorld().getName();
			// Example: a player in "world" clicking 10,64,-5 gives blockCoords "10,64,-5" and
			// FullBlockCoords "world,10,64,-5".
			blockCoords = X+","+Y+","+Z;
			FullBlockCoords = world+","+blockCoords;
			
			//////////////////////////////////
			//////////		  Execution Script ////////
			/////////////////////////////////
			if(blocksMap.containsKey(FullBlockCoords))
			{
				// Holding a block while clicking a bound block of type id 63 or 68 cancels the
				// event; the script check below still runs.
				if (event.isBlockInHand() && ((block.getTypeId() == 63) || (block.getTypeId() == 68)))
				{
					event.setCancelled(true);
				}
				
				// Scripts run only while no player has an action armed, since the flags are
				// global.
				if(CommandRemove==false && CommandCreate==false && CommandAdd==false && CommandView==false)
				{
					// Denial needs both a missing permission and a permission plugin; without a
					// plugin anyone may use bound blocks.
					if(!sbPerm.hasPerm(eventPlayer, "scriptblock.use") && main.hasPermissionPlugin())
					{
						eventPlayer.sendMessage(ChatColor.RED + "You don't have permission to use this !");
						return;
					}
					else
					{
						//Verif du cooldown
						if(cooldownBlockMap.containsKey(FullBlockCoords))
						{
							cooldownParams = cooldownBlockMap.get(FullBlockCoords);
							if(cooldownParams[2]>System.currentTimeMillis())
							{
								short H;
								byte mins;
								byte secs;
								// Example: expiry minus now = 3 725 500 ms gives 3725 s, so H = 1,
								// mins = 2, secs = 5. The byte casts are safe because mins and
								// secs stay within 0 to 59.
								int timeRemain =(int) ((cooldownParams[2] - System.currentTimeMillis())/1000);
								H = (short) (timeRemain/3600);
								mins = (byte) ((timeRemain%3600) / 60);
								secs = (byte) ((timeRemain%3600) % 60);

								eventPlayer.sendMessage(ChatColor.RED + "[ScriptBlock] You must wait "+H+" H "+mins+" mins "+secs+" secs...");
								eventPlayer.sendMessage(ChatColor.RED + "[ScriptBlock] to activate this Block again !");
								return;
							}
						}

						//Verif du delay
						if(!delayThreadList.contains(FullBlockCoords))
						{
							delayThreadList.add(FullBlockCoords);
							// Started only after the fields for this click are set, because the
							// thread receives this listener rather than the values.
							readThread = new ReadThread(main,this);
							readThread.start();
						}
						else
						{
							eventPlayer.sendMessage(ChatColor.RED + "[ScriptBlock] You must wait to activate this Block again...");
						}
					}
				}
			}

			//////////////////////////////////
			//////////	  Creation Script ////////
			/////////////////////////////////
			if(CommandCreate==true && (commandplayer==eventPlayer))
			{
				blocksMap.put(FullBlockCoords,commandList);
				// The YAML key is world, a dot, the coordinates, then a trailing dot; removal
				// below builds the same key.
				main.getBlocksDataYML().setProperty(world+"."+blockCoords+".", commandList);
				main.getBlocksDataYML().save();

				//Enlève le cooldown de la map cooldown
				if(cooldownBlockMap.containsKey(FullBlockCoords))
				{
					cooldownBlockMap.remove(FullBlockCoords);
					//Save de la HashMap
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

				//Enlève le Thread de la map delay
				if(delayThreadList.contains(FullBlockCoords))
				{
					delayThreadList.remove(FullBlockCoords);
				}
				event.getPlayer().sendMessage(ChatColor.GREEN + "[ScriptBlock] Text Successfully bound !");
				CommandCreate = false;
				// Clearing CommandAdd here stops the add branch below from also firing on this
				// same click with a stale addList.
				CommandAdd = false;
			}

			//////////////////////////////////
			//////////	Ajout Script ////////
			/////////////////////////////////
			if(CommandAdd==true && commandplayer==eventPlayer)
			{
				if(blocksMap.containsKey(FullBlockCoords))
				{
					// commandList now refers to the stored list itself, so the appends edit the
					// bound script in place before it is saved.
					commandList = blocksMap.get(FullBlockCoords);
					Iterator<String> iter = addList.iterator();
					while(iter.hasNext())
					{
						commandList.add(iter.next());
					}
					blocksMap.put(FullBlockCoords,commandList);
					main.getBlocksDataYML().setProperty(world+"."+blockCoords+".", commandList);
					main.getBlocksDataYML().save();
					
					//Enlève le cooldown de la map cooldown
					if(cooldownBlockMap.containsKey(FullBlockCoords))
					{
						cooldownBlockMap.remove(FullBlockCoords);
						//Save de la HashMap
						try 
						{
							SLAPI.save(cooldownBlockMap,main.getCoolDownDataFile().getPath());
							main.log.info("[ScriptBlock] cooldown Saved to CoolDownData.dat!");
						}
						catch(Exception e)
						{
							main.log.info("[ScriptBlock] [ERROR] while saving cooldownBlockMap to CoolDownData.dat ![ERROR]");
							main.log.info("[ScriptBlock] at "+e.getMessage());
						}
					}
					
					//Enlève le Thread de la map delay
					if(delayThreadList.contains(FullBlockCoords))
					{
						delayThreadList.remove(FullBlockCoords);
					}
					event.getPlayer().sendMessage(ChatColor.GREEN + "[ScriptBlock] Text Successfully bound !");
					CommandAdd = false;
				}
			}
			
			//////////////////////////////////
			//////////		Removing Script ////////
			/////////////////////////////////
			if(CommandRemove==true && commandplayer==eventPlayer)
			{
				if(blocksMap.containsKey(FullBlockCoords))
				{
					blocksMap.remove(FullBlockCoords);
					main.getBlocksDataYML().removeProperty(world+"."+blockCoords+".");
					main.getBlocksDataYML().save();
					event.getPlayer().sendMessage(ChatColor.GREEN + "[ScriptBlock] Text Successfully removed !");
				}
				else
				{
					commandplayer.sendMessage(ChatColor.RED + "[ScriptBlock] There is no Script bound to this block !");
					commandplayer.sendMessage(ChatColor.RED + "[ScriptBlock] Remove Status Cancelled !");
				}
				
				//Enlève le cooldown de la map cooldown
				if(cooldownBlockMap.containsKey(FullBlockCoords))
				{
					cooldownBlockMap.remove(FullBlockCoords);
					//Save de la HashMap
					try
					{
						SLAPI.save(cooldownBlockMap,main.getCoolDownDataFile().getPath());
						main.log.info("[ScriptBlock] cooldown Saved to CoolDownData.dat!");
					}
					catch(Exception e)
					{
						main.log.info("[ScriptBlock] [ERROR] while saving cooldownBlockMap to CoolDownData.dat ![ERROR]");
						main.log.info("[ScriptBlock] at "+e.getMessage());
					}
				}

				//Enlève le Thread de la map delay
				if(delayThreadList.contains(FullBlockCoords))
				{
					delayThreadList.remove(FullBlockCoords);
				}
				CommandRemove = false;
			}
			
			//////////////////////////////////
			/////////		View Script ////////////
			/////////////////////////////////
			
			if(CommandView==true && commandplayer==eventPlayer)
			{
				// CommandView is cleared in both branches, so one click ends the view request
				// either way.
				if(blocksMap.containsKey(FullBlockCoords))
				{
					LinkedList<String> script = blocksMap.get(FullBlockCoords);
					for(String command : script)
					{
						eventPlayer.sendMessage("[ScriptBlock] " + command);
					}	
					CommandView = false;
				}	
				else
				{
					commandplayer.sendMessage(ChatColor.RED + "[ScriptBlock] There is no Script bound to this block !");
					commandplayer.sendMessage(ChatColor.RED + "[ScriptBlock] View Status Cancelled !");
					CommandView = false;
				}
			}
		}
	}	
	
	///////////////////////////////////////////////////////////
	/////////////		    OnCommand			  /////////////
	///////////////////////////////////////////////////////////
	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] arg)
	{
		if (sender instanceof Player)
		{
			// Players are compared by name. Once any flag is set, only the same player may issue
			// commands until the click is made.
			if((CommandCreate || CommandRemove || CommandAdd || CommandView) && !commandplayer.getName().equals(((Player) sender).getName()))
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

		////////////// Blocage tant qu'une action précédente n'est pas validée ///////////////
		if (cmd.getName().equalsIgnoreCase("sbcreate") || cmd.getName().equalsIgnoreCase("sbremove") || cmd.getName().equalsIgnoreCase("sbview") || cmd.getName().equalsIgnoreCase("sbreload"))
		{
			if(CommandCreate ==true || CommandRemove ==true || CommandView ==true)
			{
				commandplayer.sendMessage(ChatColor.RED + "[ScriptBlock] You must validate your previous action !");
				return true;
			}
		}
		//////////////////////////////////////////////////////////////////////

		///////////
		/////////// SCRIPTBLOCK CREATE COMMAND /////////////
		///////////
		if (cmd.getName().equalsIgnoreCase("sbcreate") && (sbPerm.hasPerm(commandplayer, "scriptblock.create") || commandplayer.isOp()))
		{
			if(arg.length > 0)
			{
				// Arguments are joined with spaces and then split into lines by their brackets.
				String text = ArrayToString(arg);
				commandList = new LinkedList<String>();
				commandList = CommandScript(text, commandList);

				//Scan des commandes op
				if(!commandplayer.isOp())
				{
					if(ContainsOpCommands(commandList))
					{
						commandplayer.sendMessage(ChatColor.RED + "[ScriptBlock] Only Ops can write Op's Commands !!!");
						// CommandCreate stays false on refusal, so nothing is armed.
						commandList=null;
						return true;
					}
				}
				commandplayer.sendMessage(ChatColor.GREEN + "[ScriptBlock] Click on a block to bind the text to it...");
				CommandCreate = true;
			}
			else
			{
				commandplayer.sendMessage(ChatColor.RED + "[ScriptBlock] You must add arguments !");
			}
			return true;
		}

		///////////////
		/////////// SCRIPTBLOCK ADD COMMAND /////////////
		///////////////
		if(cmd.getName().equalsIgnoreCase("sbadd") && (CommandRemove == false && CommandView == false) && (sbPerm.hasPerm(commandplayer, "scriptblock.create") || commandplayer.isOp()))
		{	
			// With a create pending, the lines join commandList; the backup restores it if a
			// non-op adds an op command.
			if (arg.length > 0 && CommandCreate==true)
			{
				//Sauvegarde de commandList
				LinkedList<String> backupCommandList = new LinkedList<String>(commandList);
				String text = ArrayToString(arg);
				commandList = CommandScript(text, commandList);

				//Scan des commandes op
				if(!commandplayer.isOp())
				{
					if(ContainsOpCommands(commandList))
					{
						commandplayer.sendMessage(ChatColor.RED + "[ScriptBlock] Only Ops can Write Op's Commands !!!");
						commandList = backupCommandList;
						return true;
					}
				}
				commandplayer.sendMessage(ChatColor.GREEN + "[ScriptBlock] Command Successfully added to the Script !");
				commandplayer.sendMessage(ChatColor.GREEN + "[ScriptBlock] Click on a block to bind the Script to it...");
				CommandAdd = true;
			}
			else if (arg.length > 0 && CommandCreate==false)
			{
				// A fresh addList is made only when no add is pending, so repeated /sbadd calls
				// accumulate lines.
				if(CommandAdd == false)
				{
					addList = new LinkedList<String>();
				}
				LinkedList<String> backupAddList = new LinkedList<String>(addList);
				String text = ArrayToString(arg);
				addList = CommandScript(text, addList);
				//Scan des commandes op
				if(!commandplayer.isOp())
				{
					if(ContainsOpCommands(addList))
					{
						commandplayer.sendMessage(ChatColor.RED + "[ScriptBlock] Only Ops can Write Op's Commands !!!");
						addList = backupAddList;
						return true;
					}
				}
				commandplayer.sendMessage(ChatColor.GREEN + "[ScriptBlock] Use /sbadd command to add a command or...");
				commandplayer.sendMessage(ChatColor.GREEN + "[ScriptBlock] Click on a block to bind the Script to it !");
				CommandAdd = true;
			}
			else
			{
				commandplayer.sendMessage(ChatColor.RED + "[ScriptBlock] You must add argument !");
			}
			return true;
		}

		///////////////
		/////////// SCRIPTBLOCK REMOVE COMMAND ////////////
		///////////////
		if (cmd.getName().equalsIgnoreCase("sbremove") && (sbPerm.hasPerm(commandplayer, "scriptblock.create") || commandplayer.isOp()))
		{
			commandplayer.sendMessage(ChatColor.GREEN + "[ScriptBlock] Click on a block to remove the text...");
			CommandRemove = true;
			return true;
		}

		///////////////
		/////////// SCRIPTBLOCK VIEW COMMAND ////////////
		///////////////
		
		if (cmd.getName().equalsIgnoreCase("sbview") && (sbPerm.hasPerm(commandplayer, "scriptblock.view") || commandplayer.isOp()))
		{
			commandplayer.sendMessage(ChatColor.GREEN + "[ScriptBlock] Click on a block to view the Script...");
			CommandView = true;
			return true;
		}

		///////////////
		/////////// SCRIPTBLOCK RELOAD COMMAND ////////////
		///////////////
		if (cmd.getName().equalsIgnoreCase("sbreload") && (sbPerm.hasPerm(commandplayer, "scriptblock.create") || commandplayer.isOp()))
		{
			// With any arguments this branch falls through to the final checks below.
			if(arg.length == 0)
			{
				main.BlocksDataYMLtoCache();
				commandplayer.sendMessage(ChatColor.GREEN + "[ScriptBlock] BlocksData.yml is now reloaded !");
				return true;
			}
		}
		
		// False, which lets Bukkit show the command's usage, is returned only to an op for a
		// command other than sbremove, sbadd or sbcreate, e.g. /sbreload with arguments plus the
		// create permission. Every other case gets the permission message.
		if(!cmd.getName().equalsIgnoreCase("sbremove") && !cmd.getName().equalsIgnoreCase("sbadd") && !cmd.getName().equalsIgnoreCase("sbcreate") && (!cmd.getName().equalsIgnoreCase("sbreload") || sbPerm.hasPerm(commandplayer, "scriptblock.create")) && commandplayer.isOp() && (!cmd.getName().equalsIgnoreCase("sbview") || sbPerm.hasPerm(commandplayer, "scriptblock.view")) && commandplayer.isOp())
		{
			return false;
		}
		commandplayer.sendMessage(ChatColor.RED + "You don't have permission to use that command !");
		return true;
	}

	///////////////////////////////////////////
	/////////		String to LinkedList<String> ////////
	///////////////////////////////////////////
	private LinkedList<String> CommandScript(String text, LinkedList<String> commandList)
	{
		// Each bracketed part becomes one entry in order, and text outside brackets is dropped.
		// Example: "[say hi][time set 0]" gives a=1, b=7, adds "say hi", leaves "[time set 0]",
		// then adds "time set 0". Text without a bracket pair is added whole. The given list is
		// changed and returned.
		String finalText = new String();
		if(text.contains("[") && text.contains("]"))
		{
			while(text.contains("[") && text.contains("]"))
			{
				int a = text.indexOf("[")+1;
				int b = text.indexOf("]", a);
				finalText = text.substring(a,b);
				text = text.substring(0, a - 1) + text.substring(b + 1);
				// Empty "[]" pairs left in the remaining text are removed so they do not become
				// empty entries.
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
	
	//////////////////////////////
	//////// String Array to String///////
	//////////////////////////////
	private String ArrayToString(String[] arg)
	{
		String text = new String();
		StringBuilder stringBuilder = new StringBuilder();
		Iterator<String> iter = Arrays.asList(arg).iterator();
		while(iter.hasNext())
		{
			stringBuilder.append(" ").append(iter.next());
		}
		// Every element is prefixed with a space, so the first one is removed: {"say","hi"}
		// becomes "say hi"; an empty array gives "".
		text = stringBuilder.toString().replaceFirst(" ", "");
		return text;
	}
	
	////////////////////////////////////
	//////// Scanneur de commandes Op ///////
	////////////////////////////////////
	private boolean ContainsOpCommands(LinkedList<String> commandList)
	{
		Iterator<String> iter = commandList.iterator();
		while(iter.hasNext())
		{
			// Lines are trimmed and lowercased, so "@BYPASS" and "OP" match too; lines without the
			// @bypass prefix are never refused.
			String n = iter.next().trim().toLowerCase();
			String m = new String();
			if(n.startsWith("@bypass"))
			{
				// Leading spaces and slashes after @bypass are stripped: "@bypass /op bob" becomes
				// "op bob", which starts with "op".
				m = n.substring("@bypass".length()).replaceFirst("^[\\s/]+", "");
				for (int i=0;i<opCommands.length;i++)
				{
					if(m.startsWith(opCommands[i]))
					{
						return true;
					}
				}
			}
		}
		return false;
	}

	//////////////////////////
	////////LittleMethods ///////
	//////////////////////////
	public static Hashtable<String, LinkedList<String>> getBlocksMap()
	{
		return blocksMap;
	}

	public static void setBlocksMap(Hashtable<String, LinkedList<String>> blocksMap)
	{
		SBPlayerListener.blocksMap = blocksMap;
	}

	/**
	 * Player of the most recent interact event, overwritten by each click from any player.
	 */
	public Player getEventPlayer()
	{
		return eventPlayer;
	}
	
	/**
	 * Coordinates of the latest click without the world name; getFullBlockCoords includes it.
	 */
	public String getBlockCoords()
	{
		return blockCoords;
	}

	/**
	 * Returns the live list, so changes by callers affect the delay check.
	 */
	public List<String> getThreadList()
	{
		return delayThreadList;
	}

	public void setThreadList(List<String> threadList)
	{
		this.delayThreadList = threadList;
	}

	/**
	 * Locks on the class; the map itself is returned, not a copy.
	 */
	public synchronized static Hashtable<String, long[]> getCooldownsBlockMap()
	{
		return cooldownBlockMap;
	}

	public synchronized static void setCooldownBlockMap(Hashtable<String, long[]> hashtable)
	{
		cooldownBlockMap = hashtable;
	}

	public String getWorld() {
		return world;
	}

	public String getFullBlockCoords() {
		return FullBlockCoords;
	}

	/**
	 * Returns the shared list itself; callers should lock on it as the preprocess handler does.
	 */
	public synchronized static List<String> getSecurityList() {
		return SecurityList;
	}
	
}
