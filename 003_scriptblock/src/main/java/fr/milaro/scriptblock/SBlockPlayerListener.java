/*
 * Binds scripts of chat lines and commands to block positions and runs them when a player clicks
 * the block. onCommand handles /sbcreate, /sbadd, /sbremove and /sbview by recording the issuing
 * player in player and setting a pending-mode flag. The next block click by that same player
 * finishes the action, edits the static blocksMap keyed by "world,x,y,z" and saves it with
 * SLAPI.save to main.BlocksDataFile. Clicks by anyone else, or with no mode pending, run the bound
 * script line by line. blocksMap and sbPerm are dereferenced without checks, so both must be set
 * before any event or command arrives.
 */
package fr.milaro.scriptblock;

import com.nijikokun.scriptblock.register.payment.Method;
import com.nijikokun.scriptblock.register.payment.Methods;

import fr.milaro.scriptblock.permissions.SBlockPerms;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerListener;

public class SBlockPlayerListener extends PlayerListener implements CommandExecutor {
	 private Main main;

	 /**
	  * Key of the last clicked block, for example "world,10,64,-3"; it is rebuilt on every click
	  * that has a block.
	  */
	 private String blockCoords;
	 
	 /**
	  * Block key to ordered script lines, shared by all instances; every create, add or remove
	  * click writes the whole map back to disk.
	  */
	 public static Hashtable<String, LinkedList<String>>blocksMap;
	 /**
	  * Script being built by /sbcreate, and extended by /sbadd while a create is pending; the
	  * whole list is bound on the next click.
	  */
	 public static LinkedList<String> commandList;
	 /**
	  * Lines from /sbadd when no create is pending; a later click appends them to that block's
	  * existing script.
	  */
	 public static LinkedList<String> addList;
	 
	 private static final String[] opCommands = {"op", "deop", "save-all",	"save-off", "save-on",
	         "stop", "ban-ip", "ban", "pardon-ip", "pardon", "gamemode",
	         "kick", "whitelist", "?"};

	 public SBlockPlayerListener(Main main) {
	  this.main = main;
	 }
	 
	 /**
	  * Player whose command was last accepted; only clicks by this exact object complete a pending
	  * mode.
	  */
	 private Player player;
	 private Player eventPlayer;
	 private String playerName;
	 
	 /**
	  * Pending modes set by onCommand and cleared by onPlayerInteract once the click finishes or
	  * cancels them.
	  */
	 private boolean CommandCreate = false;
	 private boolean CommandRemove = false;
	 private boolean CommandAdd = false;
	 private boolean CommandView = false;
	 
	 //Economy
	 private Method method;
	 private Method.MethodAccount playerAccount;
	 
	 //Permissions
	 public SBlockPerms sbPerm;
	 
	 public void onPlayerInteract (PlayerInteractEvent event){
		eventPlayer = event.getPlayer();
		playerName = eventPlayer.getName();
		
		// Clicks without a block run nothing and leave any pending mode set.
		if (event.hasBlock())
		{
		//Coordonnées du bloc sur lequel le joueur à cliqué
		int b_x = event.getClickedBlock().getX();
		String X = String.valueOf(b_x);
		int b_y = event.getClickedBlock().getY();
		String Y = String.valueOf(b_y);
		int b_z = event.getClickedBlock().getZ();
		String Z = String.valueOf(b_z);
		String world = eventPlayer.getWorld().getName();
		
		//Coordonnées du bloc sur lequel le joueur à cliqué
		blockCoords = world+","+X+","+Y+","+Z;
		
		//Si le bloc possède des données
		if (blocksMap.containsKey(blockCoords  )&& (player != eventPlayer || (!CommandRemove && !CommandCreate && !CommandAdd && !CommandView)))//If block has datas, do the following
		{
			
			if (sbPerm.hasPerm(eventPlayer, "scriptblock.use")){//If has permission, send messages
			
				//Obtient la liste de commandes
				Iterator<String> iter = blocksMap.get(blockCoords).iterator();//Get the Command List
				String n = new String();
				
				while(iter.hasNext())
				{
					
					n = iter.next();
					
					//nom du joueur
					if (n.contains("<player>"))
					{
					   // replace swaps every occurrence, so "say <player> hi <player>" names the
					   // clicker twice.
					   n = n.replace("<player>", playerName);//Replace "<player>" by the player's name
					}
					
					//Commande payante
					if (n.startsWith("$cost:"))
					{
						if (Methods.hasMethod())
						{
							n = n.replace("$cost:", "");
							double cost = Double.parseDouble(n);
							
							method = Methods.getMethod();
							playerAccount = method.getAccount(playerName);//Get the player's account who has touched the block
							
							if (playerAccount.hasEnough(cost))
							{
								playerAccount.subtract(cost);//Subtract the cost from the player's balance
								eventPlayer.sendMessage(ChatColor.RED + "[ScriptBlock] Your Account has been debited of " + ChatColor.WHITE + method.format(cost));
								// continue keeps the cost line itself from being chatted below.
								continue;
							}
							else
							{
								eventPlayer.sendMessage(ChatColor.RED + "[ScriptBlock] You don't have enough money to perform this action !");
								// Returning here skips every remaining line of the script.
								return;
							}
						}
						
						else
						{
							Main.log.info("[ScriptBlock] Error while performing the Script on : " + blockCoords);
							Main.log.info("[ScriptBlock] Reason : No Economy plugin detected !]");
							return;
						}
					}
					
					
					// "@player " lines become a private message, "@bypass /" lines run as a
					// command, and anything else goes through chat as if the player had typed it.
					if (n.startsWith("@player "))
					{
						n = n.replaceFirst("@player ", "");
						eventPlayer.sendMessage(n);//if the word "@player" precedes the command, the command become a simple message to the player
					}
					else if (n.startsWith("@bypass /"))
					{
						n = n.replaceFirst("@bypass /", "");
						if (!eventPlayer.isOp())
						{
							// Op is granted only to non-ops, and the finally block takes it back
							// even if the command throws.
							eventPlayer.setOp(true);//give op to player
							try
							{
								eventPlayer.performCommand(n);
							}
							finally
							{
								eventPlayer.setOp(false);//deop player
							}
						}
						else
						{
							eventPlayer.performCommand(n);//Perform the command directly
						}
					}
					else
					{
						eventPlayer.chat(n);//Perform the command as a normal message
					}
				}
			}
			else{
				eventPlayer.sendMessage(ChatColor.RED + "You don't have permission to use this !");
			}
		}
		
		//Création de la commande
		if (CommandCreate && player == eventPlayer)//Add block to BlocksMap
		{
			blocksMap.put(blockCoords,commandList);//Finish creating
			
			try 
			{
				// A failed save is only logged; the change stays in memory.
				SLAPI.save(blocksMap, main.BlocksDataFile.getPath());//save the Hashtable	
			}
			catch (Exception e) 
			{
				Main.log.info("[ScriptBlock] [ERROR] while saving BlocksMap to BlocksData.dat ![ERROR]");//error has been occured while saving
			}
	    	
	    	event.getPlayer().sendMessage(ChatColor.GREEN + "[ScriptBlock] Text Successfully bound !");
	    	
	    	CommandCreate = false;
	    	
	    	CommandAdd = false;
		}
		
		//Ajout de commande à la liste
		if (CommandAdd && player == eventPlayer && blocksMap.containsKey(blockCoords))
		{
			// commandList now refers to the stored list, so the lines are appended to it in place.
			commandList = blocksMap.get(blockCoords);//take the current script
			Iterator<String> iter = addList.iterator();
			while(iter.hasNext())
			{
				commandList.add(iter.next());//add the new script to the command list
			}
			
			blocksMap.put(blockCoords,commandList);//Finish adding script
		
			try 
			{
				SLAPI.save(blocksMap, main.BlocksDataFile.getPath());//save the Hashtable
			}
			catch (Exception e) 
			{
	    		Main.log.info("[ScriptBlock] [ERROR] while saving BlocksMap to BlocksData.dat ![ERROR]");//error has been occured while saving
	    	}
	    	
	    	event.getPlayer().sendMessage(ChatColor.GREEN + "[ScriptBlock] Text Successfully bound !");
	    	
	    	CommandAdd = false;
		}
		else if (CommandAdd && player == eventPlayer)
		{
			player.sendMessage(ChatColor.RED + 	"[ScriptBlock] There is no Script bound to this block !");
			player.sendMessage(ChatColor.RED + 	"[ScriptBlock] Add Status Cancelled !");
			CommandAdd = false;
		}
		
	    //Removing
	    if (CommandRemove && player == eventPlayer)
	    {
	    	// The flag is cleared whether or not the block had a script, so a miss cancels the
	    	// remove.
	    	if (blocksMap.containsKey(blockCoords))//If the Command List is not empty, remove it
	    	{
		    	blocksMap.remove(blockCoords);
		    	
		    	try 
		    	{
		    		SLAPI.save(blocksMap, main.BlocksDataFile.getPath());//save the Hashtable
		    	}
		    	catch (Exception e) 
		    	{
		    		Main.log.info("[ScriptBlock] [ERROR] while saving BlocksMap to BlocksData.dat ![ERROR]");
		    	}//error has been occured while saving
		    	event.getPlayer().sendMessage(ChatColor.GREEN + "[ScriptBlock] Text Successfully removed !");
	    	}
	    	else
	    	{
				player.sendMessage(ChatColor.RED + 	"[ScriptBlock] There is no Script bound to this block !");
				player.sendMessage(ChatColor.RED + 	"[ScriptBlock] Remove Status Cancelled !");
	    	}
	    	CommandRemove = false;
	    }
		
		//View
	    if (CommandView && player == eventPlayer)
	    {
	    	if (blocksMap.containsKey(blockCoords))
	    	{
		    	LinkedList<String> script =blocksMap.get(blockCoords);
		    	
		    	for (String command : script)
		    	{
		    		event.getPlayer().sendMessage("[ScriptBlock] "+command);
		    	}
		    	CommandView = false;
	    	}
	    	else
	    	{
				player.sendMessage(ChatColor.RED + 	"[ScriptBlock] There is no Script bound to this block !");
				player.sendMessage(ChatColor.RED + 	"[ScriptBlock] View Status Cancelled !");
				CommandView = false;
	    	}
	    }
		}
	 }

	 /**
	  * Only one player at a time may hold pending modes; the console is always refused.
	  */
	 public boolean onCommand(CommandSender sender, Command cmd, String label, String[] arg)
	 {

		 if (sender instanceof Player) 
		 {
			 // player is non-null here because a flag is only set after player has been assigned.
			 if ((CommandCreate || CommandRemove || CommandAdd || CommandView) && !player.getName().equals(((Player) sender).getName()))
			 {
				 sender.sendMessage(ChatColor.RED + "[ScriptBlock] Another player must validate his action first !");
				 return true;
			 }
			 player = (Player) sender;
		 }
		 else
		 {
			 sender.sendMessage(ChatColor.RED + "[ScriptBlock] Only players can use this command !");
			 return true;
		 }
		
	  // A new create, remove or view is refused while one of those is pending, but /sbadd still
	  // passes so it can extend a pending create.
	  if ((cmd.getName().equalsIgnoreCase("sbcreate")||cmd.getName().equalsIgnoreCase("sbremove") || cmd.getName().equalsIgnoreCase("sbview")) && (CommandCreate || CommandRemove || CommandView)){
	     player.sendMessage(ChatColor.RED + 	"[ScriptBlock] You must validate your previous action !");
	     return true;
	   }
	  
	  if ((cmd.getName().equalsIgnoreCase("sbcreate"))&& sbPerm.hasPerm(player, "scriptblock.create"))
	  {
		 // Arguments ["[say","hi][@player","done]"] join to "[say hi][@player done]", which gives
		 // the lines "say hi" and "@player done".
		 if (arg.length > 0)
		 {
			String text = ArrayToString(arg);
			
			commandList = new LinkedList<String>();
			commandList = CommandScript(text, commandList);
			
			// If a non-op's script holds an op command, it is discarded and nothing becomes
			// pending.
			if ((player.isOp())||(!ContainsOpCommands(commandList)))
			{
				player.sendMessage(ChatColor.GREEN + 	"[ScriptBlock] Click on a block to bind the text to it...");
				CommandCreate = true;
			}
			else
			{
				player.sendMessage(ChatColor.RED + 	"[ScriptBlock] Only Ops can write Op's Commands !!!");
				commandList = null;
			}
			
		 }
		 else
		 {
			 player.sendMessage(ChatColor.RED + "[ScriptBlock] You must add arguments !");
		 }
			return true;
	  }

	  if ((cmd.getName().equalsIgnoreCase("sbadd"))&&(CommandRemove==false)&& (CommandView==false)&& sbPerm.hasPerm(player, "scriptblock.create"))
	  {
		  if ((arg.length > 0) && CommandCreate)
		  {
			  // CommandScript appends to the list it is given, so this copy is what lets a
			  // rejected /sbadd restore the earlier lines.
			  LinkedList<String> backupCommandList = new LinkedList<String>(commandList);
			  
			  String text = ArrayToString(arg);
			
			  commandList = CommandScript(text, commandList);
			  if (player.isOp()||(!(player.isOp())&&!(ContainsOpCommands(commandList))))
			  {
					player.sendMessage(ChatColor.GREEN + 	"[ScriptBlock] Command Successfully added to the Script !");
					player.sendMessage(ChatColor.GREEN + 	"[ScriptBlock] Click on a block to bind the Script to it...");
					CommandAdd = true;
			  }
			  else
			  {
					player.sendMessage(ChatColor.RED + 	"[ScriptBlock] Only Ops can Write Op's Commands !!!");
					commandList = backupCommandList;
			  }
		  }
		  
		  else if ((arg.length > 0) && !CommandCreate)
		  {
			  // A fresh list is built so the earlier addList survives if this one is rejected.
			  LinkedList<String> backupAddList = addList;
			  addList = new LinkedList<String>();
			  String text = ArrayToString(arg);
			  addList = CommandScript(text, addList);
			  
			  
			 
			  if (player.isOp()||(!(player.isOp())&&!(ContainsOpCommands(addList))))
			  {
					player.sendMessage(ChatColor.GREEN + "[ScriptBlock] Use /sbadd command to add a command or...");
					player.sendMessage(ChatColor.GREEN + "[ScriptBlock] Click on a block to bind the Script to it !");
					CommandAdd = true;
			  }
			  else
			  {
					player.sendMessage(ChatColor.RED + 	"[ScriptBlock] Only Ops can Write Op's Commands !!!");
					addList = backupAddList;
			  }
		  }
		  
		  else
		  {
			  player.sendMessage(ChatColor.RED + "[ScriptBlock] You must add argument !");
		  }
		  
		  return true;
	  }

	  if ((cmd.getName().equalsIgnoreCase("sbremove")) && sbPerm.hasPerm(player, "scriptblock.create"))
	  {
		 player.sendMessage(ChatColor.GREEN + 	"[ScriptBlock] Click on a block to remove the text...");
		 CommandRemove = true;
			return true;
	  }
	  
	  //View
	  if ((cmd.getName().equalsIgnoreCase("sbview")) && sbPerm.hasPerm(player, "scriptblock.view"))
	  {
		 player.sendMessage(ChatColor.GREEN + 	"[ScriptBlock] Click on a block to view the Script...");
		 CommandView = true;
			return true;
	  }
	  
	     // Reached only by sbremove or sbadd that failed their earlier checks, or by sbcreate or
	     // sbview without permission.
	     if((cmd.getName().equalsIgnoreCase("sbremove"))||cmd.getName().equalsIgnoreCase("sbadd")||(cmd.getName().equalsIgnoreCase("sbcreate")&&!sbPerm.hasPerm(player, "scriptblock.create"))||(cmd.getName().equalsIgnoreCase("sbview")&&!sbPerm.hasPerm(player, "scriptblock.view"))) {
	       player.sendMessage(ChatColor.RED + "You don't have permission to use that command !");
	       return true;
	     }
	     
	 // Returning false makes Bukkit show the command's usage text.
	 return false;
	}
	
	//Commandes séparés par des crochets []

	public static LinkedList<String>CommandScript(String text, LinkedList<String> commandList){
		
		String finalText = new String();
		
		if (text.contains("[") && text.contains("]"))// if contains multiple commands
		{
			while(text.contains("[") && text.contains("]"))
			{
				int a = text.indexOf("[") + 1;
				int b = text.indexOf("]");
				
				//command to add
				finalText = text.substring(a, b);
				
				//remove what has been added to fortify contains method
				text = text.substring(0, a - 1) + text.substring(b + 1);
				// Empty "[]" pairs left in the remaining text are removed so later passes do not
				// pick them up.
				text = text.replace("[]", "");
				
				if (finalText.startsWith("/"))
				{
					finalText = finalText.replaceFirst("/", "");
				}
				
				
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
	 * Joins the words with single spaces, so ["say","hi"] gives "say hi" and an empty array gives
	 * "".
	 */
	public static String ArrayToString(String[] arg)
	{
		String text = new String();

		Iterator<String> iter;
		StringBuilder stringBuilder = new StringBuilder();
		LinkedList<String> stringlist = new LinkedList<String>(Arrays.asList(arg));//String[] to String List
		
		iter = stringlist.iterator();
		
		while(iter.hasNext()){
		 stringBuilder.append(" ").append(iter.next());//String List To String
		}
		
		// The builder puts a space before every word, so the first one is removed.
		text = stringBuilder.toString().replaceFirst(" ", "");//Suppr the first " " add by stringBuilder
		
		return text;
	}

	public static boolean ContainsOpCommands(LinkedList<String> commandList)
   {
		Iterator<String> iter = commandList.iterator();
		String n;
		String m = new String();
		int i = 0;

		while(iter.hasNext())
		{
			n = iter.next();
			
			for (i = 0; i < opCommands.length; i++)
			{
				if (n.startsWith("@bypass /"))
				{
	            m = n.replaceFirst("@bypass /","");//strip the bypass prefix to get the command name
	            m = m.toLowerCase();
	            
	            if (m.startsWith(opCommands[i]))
					{
						return true;
					}
				}
				
			}
		}
		return false;
   }
	
}
