/*
 * Runs one block's script for one player on its own thread, one line at a time. Lines with a known
 * prefix are handled in place: a group check, a cost, remaining uses, a delay, a cooldown, a
 * private message, a command run with raised rights, or a group or permission change. Any other
 * line is sent through the player's chat. Any path that stops early first undoes the temporary
 * group or permission and then removes the block from the listener's thread list. State changes
 * are written back to the shared blocks map, the YML configuration and the cooldown map, each save
 * being guarded by a lock on that object.
 */
package fr.milaro.scriptblock;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.util.config.Configuration;

public class ReadThread extends Thread
{
	private SBPlayerListener sbPlayerListener ;
	private Main main;
	private Player eventPlayer;
	private String playerName;
	private Hashtable<String, LinkedList<String>> blocksMap;
	/**
	 * A single array per thread: {start ms, duration ms, expiry ms}. It is stored by reference
	 * into the cooldown map.
	 */
	private long[] cooldownParams = new long[3];
	private String blockCoords,world;
	private String FullBlockCoords;
	private Permission perm;
	private Economy eco;
	/**
	 * Both start true. They turn false only when a temp add really grants something, so that
	 * removeTempAccess and the temp-remove lines only undo what this script gave.
	 */
	private boolean hadperm = true;
	private boolean wasInGroup = true;
	private String tempGroup, tempPerm;
	private Configuration config;
	
	/**
	 * Copies the block key, world, player and Vault services from the listener and Main at
	 * construction. The thread keeps these values even if the listener's fields change before or
	 * during the run.
	 */
	public ReadThread(Main main, SBPlayerListener sbPlayerListener, Hashtable<String, LinkedList<String>> blocksMap, Configuration config)
	{
		this.main = main;
		this.config = config;
		this.sbPlayerListener = sbPlayerListener;
		blockCoords = sbPlayerListener.getBlockCoords();
		eventPlayer = sbPlayerListener.getEventPlayer();
		this.blocksMap = blocksMap;
		world = sbPlayerListener.getWorld();
		FullBlockCoords = sbPlayerListener.getFullBlockCoords();
		perm = this.main.getPermission();
		eco = this.main.getEconomy();
		playerName = eventPlayer.getName();
		
	}

	public void run()
	{
		// Covers exceptions thrown later in run, such as NumberFormatException from a malformed
		// number. It logs the block, then clears the temporary access and the thread-list entry as
		// the early-exit paths do.
		setUncaughtExceptionHandler((thread, e) ->
		{
			main.log.info("[ScriptBlock] Error while performing the Script on : " + FullBlockCoords);
			main.log.info("[ScriptBlock] at " + e);
			removeTempAccess();
			unRegisterThread();
		});
		LinkedList<String> script = blocksMap.get(FullBlockCoords);
		Iterator<String> iter = script.iterator();
		String n = new String();
		// Counts processed lines, so an @amount line can overwrite its own position in the script
		// list.
		byte index = 0;
		
		while(iter.hasNext())
		{
			n = iter.next();
			
			// Placeholder substitution happens before prefix matching, so it applies to every line
			// type.
			if(n.contains("<player>"))n=n.replace("<player>", playerName);

			// A failed group check stops the script, and none of the lines after it run.
			if(n.startsWith("@group:"))
			{
				n = n.replace("@group:", "");
				if(!perm.playerInGroup(eventPlayer, n))
				{
					eventPlayer.sendMessage(ChatColor.RED + "[ScriptBlock] Only members of the " + n + " group can use this !!");
					removeTempAccess();
					unRegisterThread();
					return;		
				}
			}		
			else if(n.startsWith("$cost:"))
			{

				if(eco == null)
				{
					main.log.info("[ScriptBlock] Error while performing the Script on : " + FullBlockCoords);
					main.log.info("[ScriptBlock] Reason : No Economy plugin detected !]");
					eventPlayer.sendMessage(ChatColor.RED + "[ScriptBlock] Error ! No Economy Plugin Detected !");
					eventPlayer.sendMessage(ChatColor.RED + "[ScriptBlock] Please, Contact your Administrator.");
					removeTempAccess();
					unRegisterThread();
					return;		
				}
				
				n = n.replace("$cost:", "");
				// The amount after the prefix is parsed as a double. Example: "$cost:2.5"
				// withdraws 2.5 when the balance is at least 2.5, and otherwise stops the script.
				double cost = Double.parseDouble(n);
				if(eco.getBalance(playerName) >= cost)
				{
					eco.withdrawPlayer(playerName, cost);
					eventPlayer.sendMessage(ChatColor.RED+"[ScriptBlock] Your Account has been debited of " + ChatColor.WHITE + eco.format(cost));
					
				}
				else
				{
					eventPlayer.sendMessage(ChatColor.RED+"[ScriptBlock] You don't have enough money to use this !");
					removeTempAccess();
					unRegisterThread();
					return;
				}	
			}
			else if(n.startsWith("@amount:"))
			{
				String amount = n.replace("@amount:", "");
				// Example: "@amount:3" gives remain 2. The line is rewritten as "@amount:2",
				// stored in the list and saved to the configuration. "@amount:1" gives 0 and takes
				// the else branch.
				int remain = Integer.parseInt(amount)-1;

				if(remain>0)
				{
					n = n.replaceFirst(amount, String.valueOf(remain));
					script.set(index, n);
					blocksMap.put(FullBlockCoords, script);
					
					synchronized(config)
					{
						config.removeProperty(world + "." + blockCoords + ".");
						config.setProperty(world + "." + blockCoords + ".", script);
						config.save();		
						main.log.info("[ScriptBlock] Block (" +FullBlockCoords + ") Remaining Charge : " + remain);
					}
				}
				else
				{
					// On the last charge, the block is dropped from the map and from the
					// configuration, but the rest of this run still carries on.
					blocksMap.remove(FullBlockCoords);
					synchronized(config)
					{
						config.removeProperty(world + "." + blockCoords);
						config.save();
					}
					main.log.info("[ScriptBlock] No More Charge at : " +FullBlockCoords+ "...");
					main.log.info("[ScriptBlock] " + FullBlockCoords + " removed from BlocksData.yml !");
				}
			}
			else if(n.startsWith("@delay:"))
			{
				n = n.replaceFirst("@delay:", "");
				int delay = Integer.parseInt(n);
				
				try
				{
					// The value is in seconds. The sleep holds only this script thread.
					sleep(delay*1000);
				}
				catch (InterruptedException e)
				{
					main.log.info("[ScriptBlock] delay ERROR on " + blockCoords);
					main.log.info(e.getMessage());
				}
			}		
			else if(n.startsWith("@cooldown:"))
			{
				n = n.replaceFirst("@cooldown:", "");
				long delay = Long.parseLong(n);
				// The value is in minutes. Example: "@cooldown:5" gives 300,000 ms, so the expiry
				// is now + 300,000.
				delay = delay*60000;
				cooldownParams[0] = System.currentTimeMillis();

				cooldownParams[1] = delay;
				cooldownParams[2] = cooldownParams[0] + cooldownParams[1];
				// Locking the shared map keeps the put and the file save together against other
				// threads that lock the same map.
				synchronized (SBPlayerListener.getCooldownsBlockMap())
				{
					SBPlayerListener.getCooldownsBlockMap().put(FullBlockCoords, cooldownParams);		
					try
					{
						SLAPI.save(SBPlayerListener.getCooldownsBlockMap(), main.getCoolDownDataFile().getPath());
						main.log.info("[ScriptBlock] CoolDown Data saved !");
					}
					catch (Exception e)
					{
						main.log.info("[ScriptBlock] [ERROR] while saving CooldownBlockList to CoolDowns.dat ![ERROR]");
						main.log.info("[ScriptBlock] at " + e.getMessage());					
					}
				}
			}
			else if(n.startsWith("@player "))
			{
				n = n.replaceFirst("@player ", "");
				eventPlayer.sendMessage(n);
			}
			else if(n.startsWith("@bypass /"))
			{
				
				// The command text follows "@bypass /" without its slash. A non-op is made op only
				// for this one command.
				n = n.replaceFirst("@bypass /", "");
				if(!eventPlayer.isOp())
				{
					// The player's name is in the shared security list for exactly as long as the
					// temporary op lasts.
					synchronized (SBPlayerListener.getSecurityList())
					{
						SBPlayerListener.getSecurityList().add(playerName);			
					}

					eventPlayer.setOp(true);
					try
					{
						eventPlayer.performCommand(n);
					}
					finally
					{
						// The finally block removes op and the list entry even when the command
						// throws.
						eventPlayer.setOp(false);

						synchronized (SBPlayerListener.getSecurityList())
						{
							SBPlayerListener.getSecurityList().remove(playerName);
						}
					}
				}	
				else
				{
					eventPlayer.performCommand(n);
				}
				
			}	
			else if(n.startsWith("@bypass:"))
			{
				n = n.replaceFirst("@bypass:", "");
				// Everything before the first " /" is the access name. Example: "@bypass:admin
				// /say hi" gives access "admin" and command "say hi".
				String access = n.substring(0, n.indexOf(" /"));	
				n = n.replaceFirst(access + " /", "");
				
				// An access name without a dot is treated as a group, and one with a dot as a
				// permission node.
				if(!access.contains("."))
				{
					if(!perm.playerInGroup(eventPlayer, access))
					{
						perm.playerAddGroup(eventPlayer, access);
						try
						{
							eventPlayer.performCommand(n);
						}
						finally
						{
							perm.playerRemoveGroup(eventPlayer, access);
						}
					}
					else
					{
						eventPlayer.performCommand(n);
					}
				}
				else
				{
					boolean hadNode;
					// hadNode records whether the node was already there, so only a node added
					// here is taken away afterwards.
					if(!perm.playerHas(eventPlayer, access))
					{
						perm.playerAdd(eventPlayer, access);
						hadNode = false;
					}
					else
					{
						hadNode = true;
					}
					
					try
					{
						eventPlayer.performCommand(n);
					}
					finally
					{
						if(perm.playerHas(eventPlayer, access) && !hadNode)
						{
							perm.playerRemove(eventPlayer, access);
						}
					}
				}	
			}
			else if(n.startsWith("@tempaddgroup:"))
			{
				String group = n.replaceFirst("@tempaddgroup:", "");
				// The group is recorded as temporary only when it was really added. If the player
				// already had it, a later @tempremovegroup leaves it alone.
				if(!perm.playerInGroup(eventPlayer, group))
				{
					perm.playerAddGroup(eventPlayer, group);
					wasInGroup = false;
					tempGroup = group;
				}
			}
			else if(n.startsWith("@tempremovegroup:"))
			{
				String group = n.replaceFirst("@tempremovegroup:", "");
				// Removes the group only if this script added a temporary group. The check does
				// not compare the name with tempGroup.
				if(perm.playerInGroup(eventPlayer, group) && !wasInGroup)
				{
					perm.playerRemoveGroup(eventPlayer, group);
				}			
			}		
			else if(n.startsWith("@tempaddperm:")) 
			{
				n = n.replace("@tempaddperm:", "");
				if(!perm.has(eventPlayer, n))
				{
					perm.playerAdd(eventPlayer, n);
					hadperm = false;
					tempPerm = n;
				}
			}
			else if(n.startsWith("@tempremoveperm:"))
			{
				n = n.replace("@tempremoveperm:", "");
				// This mirrors @tempremovegroup: a permission node is removed only when this
				// script added a temporary permission.
				if(perm.has(eventPlayer, n) && !hadperm) perm.playerRemove(eventPlayer, n);							
			}	
			else if(n.startsWith("@addgroup:"))
			{
				// The non-temp variants change groups and permissions for good, and nothing tracks
				// them for undoing.
				String group = n.replaceFirst("@addgroup:", "");
				if(!perm.playerInGroup(eventPlayer, group)) perm.playerAddGroup(eventPlayer, group);
			}
			else if(n.startsWith("@removegroup:"))
			{
				String group = n.replaceFirst("@removegroup:", "");
				if(perm.playerInGroup(eventPlayer, group))perm.playerRemoveGroup(eventPlayer, group);		
			}		
			else if(n.startsWith("@addperm:")) 
			{
				n = n.replace("@addperm:", "");
				if(!perm.has(eventPlayer, n)) perm.playerAdd(eventPlayer, n);
			}
			else if(n.startsWith("@removeperm:"))
			{
				n = n.replace("@removeperm:", "");
				if(perm.has(eventPlayer, n)) perm.playerRemove(eventPlayer, n);							
			}
			else eventPlayer.chat(n);		
			// This runs for every line that did not stop the script, including those passed to
			// chat.
			index++;
		}	

		try
		{
			
			// Holds the block's entry in the thread list for 150 ms more after the last line runs.
			sleep(150);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		unRegisterThread();
		
	}

	/**
	 * Undoes only what the temp-add lines granted, and only if the player still has it.
	 */
	private void removeTempAccess()
	{
		if(!wasInGroup && perm.playerInGroup(eventPlayer, tempGroup)) perm.playerRemoveGroup(eventPlayer, tempGroup);
		if(!hadperm && perm.has(eventPlayer, tempPerm)) perm.playerRemove(eventPlayer, tempPerm);
	}

	/**
	 * Removes this block key from the listener's thread list and passes the list back through its
	 * setter.
	 */
	private void unRegisterThread()	
	{	
		List<String> threadList = sbPlayerListener.getThreadList();
		threadList.remove(FullBlockCoords);
		sbPlayerListener.setThreadList(threadList);	
	}

}
