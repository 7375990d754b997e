/*
 * Binds scripts of command strings to blocks in a Bukkit plugin and runs them when a player clicks
 * a bound block. A player first issues /sbcreate, /sbadd, /sbremove or /sbview through onCommand,
 * which parses any bracketed commands and raises one pending-mode flag. The next block click by
 * that same player reaches onPlayerInteract, which applies the action to the block keyed as
 * "world,x,y,z" and clears the flag. A click on a bound block with no mode pending checks
 * permission and cooldown, then starts a ReadThread given Main and this listener. blocksMap and
 * cooldownBlockMap are injected through setters and saved through Main's YAML file and SLAPI.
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
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerListener;

	/**
	 * One instance serves every player: the mode flags, commandplayer and the script lists are
	 * single fields, so onCommand lets only one player have an action pending at a time.
	 */
	public class SBPlayerListener extends PlayerListener implements CommandExecutor
	{
		private Main main;
		/**
		 * Coordinates of the last clicked block, rewritten on every click that has a block; for
		 * block 10,64,-3 in world "world" they are "10,64,-3" and "world,10,64,-3".
		 */
		private String blockCoords, FullBlockCoords;
	    /**
	     * Names whose every command is cancelled and broadcast by onPlayerCommandPreprocess; this
	     * class never adds to it.
	     */
	    private List<String> SecurityList = new ArrayList<String>(); 
		private Hashtable<String, LinkedList<String>> blocksMap;
		/**
		 * Keyed by full block coordinates; index 2 is the time in milliseconds until which the
		 * block refuses activation, and no other index is read here.
		 */
		public  Hashtable<String, long[]> cooldownBlockMap;	 
		/**
		 * Full coordinates of blocks whose ReadThread has been started; a click while a block is
		 * listed is refused, and create, add and remove take the block off it.
		 */
		private List<String> delayThreadList = new ArrayList<String>();
		private long[] cooldownParams = new long[3];
		/**
		 * commandList is the script built by /sbcreate and extended by /sbadd while a create is
		 * pending; addList gathers lines that /sbadd appends to an already bound block.
		 */
		private LinkedList<String> commandList, addList;
		/**
		 * Prefixes that ContainsOpCommands compares against lowercased, normalized command text.
		 */
		private final String[] opCommands = {"op","deop","save-all","save-off","save-on","stop","ban-ip","ban","pardon-ip","pardon","gamemode","kick","whitelist","?"};
		/**
		 * commandplayer owns the pending action; eventPlayer is whoever clicked last.
		 */
		private Player commandplayer, eventPlayer;
		private String world;
		/**
		 * Pending-mode flags set by onCommand and cleared by the owner's next matching click.
		 */
		private boolean CommandCreate=false;
		private boolean CommandRemove=false;
		private boolean CommandAdd=false;
		private boolean CommandView=false;
		private ReadThread readThread;
		public SBlockPerms sbPerm;
			
		public SBPlayerListener(Main main)
		{
			this.main = main;
		}

		/**
		 * Cancels any command from a listed player and announces it; the broadcast goes through
		 * eventPlayer, so it needs a player to have clicked since startup.
		 */
		public void onPlayerCommandPreprocess (PlayerCommandPreprocessEvent event)
		{
			String playerName = event.getPlayer().getName();
			if (SecurityList.contains(playerName)) 
			{
	            event.setCancelled(true);
	            eventPlayer.getServer().broadcastMessage(ChatColor.RED + "***************************************************************");
	            eventPlayer.getServer().broadcastMessage(ChatColor.RED + "[ScriptBlock] " + playerName + " has been catch while trying to hack !!!");
	            main.log.info("[ScriptBlock] Command sent : " + event.getMessage());
	            eventPlayer.getServer().broadcastMessage(ChatColor.RED + "***************************************************************");
			}									
		}
		
		public void onPlayerInteract(PlayerInteractEvent event) 
		{
			int timeRemain;
			short H;
			byte mins, secs;
			
			// Stored before the hasBlock test so every interaction, even in the air, updates the
			// player exposed by getEventPlayer.
			eventPlayer = event.getPlayer();	
			if(event.hasBlock())
			{
				String X = String.valueOf(event.getClickedBlock().getX());
				String Y = String.valueOf(event.getClickedBlock().getY());
				String Z = String.valueOf(event.getClickedBlock().getZ());
				world = eventPlayer.getWorld().getName();
				blockCoords = X+","+Y+","+Z;
				FullBlockCoords = world + "," + blockCoords;
				// Scripts run only when no mode is pending, so the owner's binding click does not
				// also run the block's old script.
				if (blocksMap.containsKey(FullBlockCoords) && event.hasBlock() && CommandRemove==false && CommandCreate==false && CommandAdd==false && CommandView==false )
				{
					if(event.hasBlock())
					{
						event.setCancelled(true); // Avoid blocks modification after interaction...
					}
					// The use node is enforced only when Main reports a permission plugin; without
					// one, anyone may activate bound blocks.
					if(!sbPerm.hasPerm(eventPlayer, "scriptblock.use") && main.hasPermissionPlugin())
					{
						eventPlayer.sendMessage(ChatColor.RED +"You don't have permission to use this !");
					}
					else
					{
						
						if(cooldownBlockMap.containsKey(FullBlockCoords))
						{
							cooldownParams = cooldownBlockMap.get(FullBlockCoords);
							if(cooldownParams[2]>System.currentTimeMillis())
							{
								// Example: 3725 s left gives H = 1, mins = 125 / 60 = 2, secs =
								// 125 % 60 = 5, shown as "1 H 2 mins 5 secs"; mins and secs stay
								// below 60, so byte holds them.
								timeRemain = (int) ((cooldownParams[2]-System.currentTimeMillis())/1000);
								H = (short) (timeRemain / 3600);
								mins = (byte) ((timeRemain % 3600) / 60);
								secs = (byte) ((timeRemain % 3600) % 60);
								eventPlayer.sendMessage(ChatColor.RED+ "[ScriptBlock] You must wait " + H + " H " + mins + " mins " + secs + " secs...");
								eventPlayer.sendMessage(ChatColor.RED+ "[ScriptBlock] to activate this Block again !");
								return;
							}
						}
						// The block is marked busy before the thread starts, so a second click
						// arriving meanwhile gets the wait message instead of a second thread.
						if(!delayThreadList.contains(FullBlockCoords))
						{
							delayThreadList.add(FullBlockCoords);
							readThread = new ReadThread(main, this);
							readThread.setPriority(Thread.MAX_PRIORITY);
							readThread.start();
						}
						else
						{
							eventPlayer.sendMessage(ChatColor.RED +"[ScriptBlock] You must wait to activate this Block again...");
						}
					}
				}
				// Only the player who issued the command may bind, compared by reference. Binding
				// replaces any existing script and drops the block's cooldown and busy entries so
				// the new script starts fresh.
				if (CommandCreate && commandplayer == eventPlayer)
				{
					blocksMap.put(FullBlockCoords, commandList);
					// Stored under the path "world.x,y,z.", for example "world.10,64,-3.".
					main.getBlocksDataYML().setProperty(world + "." + blockCoords + ".", commandList);
					main.getBlocksDataYML().save();
					if(cooldownBlockMap.containsKey(FullBlockCoords))
					{
						cooldownBlockMap.remove(FullBlockCoords);
						try
						{
							// The whole cooldown map is written out; a failure is only logged and
							// the in-memory removal still stands.
							SLAPI.save(cooldownBlockMap,main.getCoolDownDataFile().getPath());
							main.log.info("[ScriptBlock] cooldown Saved to CoolDownData.dat!");
						}
						catch(Exception e)
						{
							main.log.info("[ScriptBlock] [ERROR] while saving cooldownBlockMap to CoolDownData.dat ![ERROR]");
							main.log.info("[ScriptBlock] at " + e.getMessage());
						}
					}	
					if(delayThreadList.contains(FullBlockCoords))
					{
						delayThreadList.remove(FullBlockCoords);
					}
					event.getPlayer().sendMessage(ChatColor.GREEN +"[ScriptBlock] Text Successfully bound !");
					CommandCreate=false;
					// Cleared too, since /sbadd during a pending create only extends commandList.
					CommandAdd=false;
				}
				// Needs a bound block; on an unbound block CommandAdd stays set and the next click
				// tries again. The stored list is extended in place with addList, then written
				// back.
				if (CommandAdd && commandplayer == eventPlayer && blocksMap.containsKey(FullBlockCoords))
				{
					commandList = blocksMap.get(FullBlockCoords);
			        Iterator<String> iter = addList.iterator();
			        while (iter.hasNext()) 
			        {
			        	commandList.add(iter.next());
			        }
					blocksMap.put(FullBlockCoords, commandList);
					main.getBlocksDataYML().setProperty(world + "." + blockCoords + ".", commandList);
					main.getBlocksDataYML().save();
					if(cooldownBlockMap.containsKey(FullBlockCoords))
					{
						cooldownBlockMap.remove(FullBlockCoords);
						try
						{
							SLAPI.save(cooldownBlockMap,main.getCoolDownDataFile().getPath());
							main.log.info("[ScriptBlock] cooldown Saved to CoolDownData.dat!");
						}
						catch(Exception e)
						{
							main.log.info("[ScriptBlock] [ERROR] while saving cooldownBlockMap to CoolDownData.dat ![ERROR]");
							main.log.info("[ScriptBlock] at " + e.getMessage());
						}
					}
					if(delayThreadList.contains(FullBlockCoords))
					{
						delayThreadList.remove(FullBlockCoords);
					}
					event.getPlayer().sendMessage(ChatColor.GREEN +"[ScriptBlock] Text Successfully bound !");
					CommandAdd=false;
				}
				// The flag clears whether or not the block had a script, and cooldown and busy
				// entries are dropped in both cases.
				if (CommandRemove && commandplayer == eventPlayer)
				{
					if(blocksMap.containsKey(FullBlockCoords))
					{
						blocksMap.remove(FullBlockCoords);
						main.getBlocksDataYML().removeProperty(world + "." + blockCoords + ".");
						main.getBlocksDataYML().save();
						event.getPlayer().sendMessage(ChatColor.GREEN +"[ScriptBlock] Text Successfully removed !");
					
					}
					else
					{
						commandplayer.sendMessage(ChatColor.RED +"[ScriptBlock] There is no Script bound to this block !");
						commandplayer.sendMessage(ChatColor.RED +"[ScriptBlock] Remove Status Cancelled !");
					}
					if(cooldownBlockMap.containsKey(FullBlockCoords))
					{
						cooldownBlockMap.remove(FullBlockCoords);
						try
						{
							SLAPI.save(cooldownBlockMap,main.getCoolDownDataFile().getPath());
							main.log.info("[ScriptBlock] cooldown Saved to CoolDownData.dat!");
						}
						catch(Exception e)
						{
							main.log.info("[ScriptBlock] [ERROR] while saving cooldownBlockMap to CoolDownData.dat ![ERROR]");
							main.log.info("[ScriptBlock] at " + e.getMessage());
						}
					}
					if(delayThreadList.contains(FullBlockCoords))
					{
						delayThreadList.remove(FullBlockCoords);
					}
					CommandRemove=false;
				}
				// Prints each stored line uncoloured; the flag clears whether or not a script was
				// found.
				if(CommandView && commandplayer == eventPlayer)
				{
					if(blocksMap.containsKey(FullBlockCoords))
					{
						LinkedList<String> script = blocksMap.get(FullBlockCoords);
						for (String command :script)
						{
							eventPlayer.sendMessage("[ScriptBlock] "+ command);
						}
						CommandView=false;
					}
					else
					{
						commandplayer.sendMessage(ChatColor.RED +"[ScriptBlock] There is no Script bound to this block !");
						commandplayer.sendMessage(ChatColor.RED +"[ScriptBlock] View Status Cancelled !");
						CommandView = false;
					}
				}
			}
		}

		/**
		 * Only players are accepted, and while any mode is pending every other player is refused.
		 * Each branch then requires its permission node or op status; returns true once handled.
		 */
		public boolean onCommand(CommandSender sender, Command cmd, String label, String[] arg )
		{
			if ( sender instanceof Player)
			{
				if((CommandCreate || CommandRemove || CommandAdd || CommandView) && !commandplayer.getName().equals(((Player) sender).getName()))
				{
					sender.sendMessage(ChatColor.RED +"[ScriptBlock] Another player must validate his action first !");
					return true;
				}
				commandplayer = (Player) sender;
			}
			else
			{
				sender.sendMessage(ChatColor.RED +"[ScriptBlock] Only players can use this command !");
				return true;
			}
			// sbadd is left out so lines can still be appended to a pending create; a pending add
			// alone blocks none of these.
			if((cmd.getName().equalsIgnoreCase("sbcreate")||cmd.getName().equalsIgnoreCase("sbremove")||cmd.getName().equalsIgnoreCase("sbview")||cmd.getName().equalsIgnoreCase("sbreload")) && ((CommandCreate==true) || (CommandRemove==true) || CommandView==true))
			{
				commandplayer.sendMessage(ChatColor.RED +"[ScriptBlock] You must validate your previous action !");
				return true;
			}
			// Parses the arguments into a fresh list; a non-op whose script holds op commands gets
			// nothing stored and no mode set.
			if(cmd.getName().equalsIgnoreCase("sbcreate") &&(sbPerm.hasPerm(commandplayer, "scriptblock.create") || commandplayer.isOp()))
			{
				if((arg.length > 0))
				{
						String text = ArrayToString(arg);
						commandList = new LinkedList<String>();
						commandList = CommandScript(text, commandList);
						if(!commandplayer.isOp() && ContainsOpCommands(commandList))
						{
							commandplayer.sendMessage(ChatColor.RED +"[ScriptBlock] Only Ops can write Op's Commands !!!");
							commandList = null;
							return true;
						}
						commandplayer.sendMessage(ChatColor.GREEN +"[ScriptBlock] Click on a block to bind the text to it...");
						CommandCreate = true;
				}
				else
				{
					commandplayer.sendMessage(ChatColor.RED +"[ScriptBlock] You must add arguments !");
				}
				return true;
			}
			else if( cmd.getName().equalsIgnoreCase("sbadd") && CommandRemove==false && CommandView==false && (sbPerm.hasPerm(commandplayer, "scriptblock.create") || commandplayer.isOp()))
			{
				// Appends to the pending create script, for example "/sbadd [say hi]" adds "say
				// hi"; the copy restores the list if the op check fails.
				if((arg.length > 0) && CommandCreate==true)
				{ 
					LinkedList<String> backupCommandList = new LinkedList<String>(commandList);
					String text = ArrayToString(arg);
					commandList = CommandScript(text, commandList);
					if(!commandplayer.isOp() && ContainsOpCommands(commandList))
					{
						commandplayer.sendMessage(ChatColor.RED +"[ScriptBlock] Only Ops can Write Op's Commands !!!");
						commandList = backupCommandList;
						return true;
					}
					commandplayer.sendMessage(ChatColor.GREEN +"[ScriptBlock] Command Successfully added to the Script !");
					commandplayer.sendMessage(ChatColor.GREEN +"[ScriptBlock] Click on a block to bind the Script to it...");
					CommandAdd = true;
				}
				else if((arg.length > 0) && CommandCreate==false)
				{ 	
					// addList restarts only when no add is pending, so repeated /sbadd calls
					// accumulate lines.
					if(!CommandAdd)
					{
						addList = new LinkedList<String>();
					}
					LinkedList<String> backupAddList = new LinkedList<String>(addList);
					String text = ArrayToString(arg);
					addList = CommandScript(text, addList);
					if(!commandplayer.isOp() && ContainsOpCommands(addList))
					{
						commandplayer.sendMessage(ChatColor.RED +"[ScriptBlock] Only Ops can Write Op's Commands !!!");
						addList = backupAddList;
						return true;
					}
					commandplayer.sendMessage(ChatColor.GREEN +"[ScriptBlock] Use /sbadd command to add a command or...");
					commandplayer.sendMessage(ChatColor.GREEN +"[ScriptBlock] Click on a block to bind the Script to it !");
					CommandAdd = true;
				}
				else
				{
					commandplayer.sendMessage(ChatColor.RED +"[ScriptBlock] You must add argument !");
				}
				return true;
			}
			else if(cmd.getName().equalsIgnoreCase("sbremove") &&(sbPerm.hasPerm(commandplayer, "scriptblock.create") || commandplayer.isOp()))
			{
				commandplayer.sendMessage(ChatColor.GREEN +"[ScriptBlock] Click on a block to remove the text...");
				CommandRemove = true;
				return true;
			}
			else if(cmd.getName().equalsIgnoreCase("sbview") &&(sbPerm.hasPerm(commandplayer, "scriptblock.view") || commandplayer.isOp()))
			{
				commandplayer.sendMessage(ChatColor.GREEN +"[ScriptBlock] Click on a block to view the Script...");
				CommandView = true;
				return true;
			}
			else if(cmd.getName().equalsIgnoreCase("sbreload") &&(sbPerm.hasPerm(commandplayer, "scriptblock.create") || commandplayer.isOp()) && arg.length == 0)
			{
				// Reloading is delegated to Main.
				main.BlocksDataYMLtoCache();
				commandplayer.sendMessage(ChatColor.GREEN +"[ScriptBlock] BlocksData.yml is now reloaded !");
				return true;
			}
			else if ((cmd.getName().equalsIgnoreCase("sbremove")) || (cmd.getName().equalsIgnoreCase("sbadd")) || (cmd.getName().equalsIgnoreCase("sbcreate")) || (cmd.getName().equalsIgnoreCase("sbreload") && !sbPerm.hasPerm(commandplayer, "scriptblock.create")) || !commandplayer.isOp() || (cmd.getName().equalsIgnoreCase("sbview") && !sbPerm.hasPerm(commandplayer, "scriptblock.view")))
			{
				// Every non-op reaches this message, as do ops naming sbremove, sbadd or sbcreate
				// here; false, which makes Bukkit show the usage text, is returned only to an op
				// whose command matched nothing.
				commandplayer.sendMessage(ChatColor.RED +"You don't have permission to use that command !");
				return true;
			}
			else
			{
				return false;
			}
		}
				
		/**
		 * Each bracketed section becomes one entry in order and text outside brackets is dropped;
		 * "[say hi][tp 0 64 0]" yields "say hi" then "tp 0 64 0". Text lacking either bracket is
		 * added whole. Adds into the given list and returns it.
		 */
		public static LinkedList<String> CommandScript(String text, LinkedList<String> commandList)
		{
			String finalText = new String();
			if(text.contains("[") && text.contains("]"))
			{
				while(text.contains("[") && text.contains("]"))
				{
					int a = text.indexOf("[")+1;
					int b = text.indexOf("]", a);
					finalText = text.substring(a, b);
					text = text.substring(0, a - 1) + text.substring(b + 1);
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
		 * Joins arguments with single spaces: {"[say", "hi]"} builds " [say hi]" and losing the
		 * first space gives "[say hi]"; an empty array gives "".
		 */
		public String ArrayToString(String[] arg)
		{
			String text = new String();
			Iterator<String> iter = Arrays.asList(arg).iterator();
			final StringBuilder stringBuilder = new StringBuilder();
		    while(iter.hasNext())
		    {
		        stringBuilder.append(' ').append(iter.next());
		    }
		    text = stringBuilder.toString().replaceFirst(" ", "");
		    return text;	    		
		}
		
		public boolean ContainsOpCommands(LinkedList<String> commandList)
		{
			String n, m;
			Iterator<String> iter = commandList.iterator();
			while(iter.hasNext())
			{							
				n = iter.next();
				m = new String();
				for(int i=0; i < opCommands.length; i++)
				{
					if (n.trim().regionMatches(true, 0, "@bypass/", 0, "@bypass/".length()))
					{
						m = normalizeCommand(n.trim().substring("@bypass/".length()));
						if (m.startsWith(opCommands[i]))
						{
							return true;
						}
					}
				}
			}
			return false;
		}

		/**
		 * Lowercases, strips leading spaces and slashes, and drops a namespace before the first
		 * colon when that colon precedes the first space: "/Minecraft:Stop now" gives "stop now",
		 * while "say a:b" stays as is.
		 */
		private static String normalizeCommand(String command)
		{
			String m = command.toLowerCase().replaceFirst("^[\\s/]+", "");
			int colon = m.indexOf(':');
			int space = m.indexOf(' ');
			if (colon >= 0 && (space < 0 || colon < space))
			{
				m = m.substring(colon + 1).replaceFirst("^[\\s/]+", "");
			}
			return m;
		}

		/**
		 * Returns the shared map itself, so changes made by callers show here.
		 */
		public Hashtable<String, LinkedList<String>> getBlocksMap() 
		{
			return blocksMap;
		}

		public void setBlocksMap(Hashtable<String, LinkedList<String>> blocksMap) 
		{
			this.blocksMap = blocksMap;
		}
		
		/**
		 * Returns state of the most recent interaction; each later click overwrites it.
		 */
		public Player getEventPlayer() 
		{
			return eventPlayer;
		}

		public String getBlockCoords() 
		{
			return blockCoords;
		}

		public List<String> getThreadList() 
		{
			return delayThreadList;
		}
	
		public void setThreadList(List<String> threadList) 
		{
			this.delayThreadList = threadList;
		}

		public Hashtable<String, long[]> getCooldownsBlockMap() 
		{
			return cooldownBlockMap;
		}

		public void setCooldownBlockMap(Hashtable<String, long[]> hashtable) 
		{
			this.cooldownBlockMap = hashtable;
		}

		public String getWorld() 
		{
			return world;
		}

		public String getFullBlockCoords() 
		{
			return FullBlockCoords;
		}
		
		/**
		 * Synchronized on the listener; it returns the live list itself.
		 */
		synchronized public List<String> getSecurityList() 
		{
			return SecurityList;
		}

	}
