package fr.milaro.ScriptBlock;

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

/**
 * Handles block clicks and the /sbcreate, /sbadd and /sbremove commands. blocksMap maps "x,y,z"
 * keys to the commands run on click.
 */
public class SBlockPlayerListener extends PlayerListener implements CommandExecutor {

	private static Main main;
	
	private String blockCoords;
	
	public static Hashtable<String, LinkedList<String>> blocksMap;
	public static LinkedList<String> commandList, addList;
	private static final String[] opCommands = new String[]{"op", "deop", "save-all", "save-off", "save-on", "stop", "ban-ip", "ban", "pardon-ip", "pardon", "gamemode", "kick", "whitelist", "?"};
	
	private Player player, eventPlayer;
	private boolean CommandCreate = false;
	private boolean CommandRemove = false;
	private boolean CommandAdd = false;
	
	public SBlockPlayerListener(Main instance){
    	main = instance;
    }
	
	public void onPlayerInteract(PlayerInteractEvent event) {
		
		eventPlayer = event.getPlayer();
		
		if(event.hasBlock()) {
			// Setting block coords into a String
			String X = String.valueOf(event.getClickedBlock().getX());
			String Y = String.valueOf(event.getClickedBlock().getY());
			String Z = String.valueOf(event.getClickedBlock().getZ());
			// The key format "x,y,z" must match the keys already in the data file.
			blockCoords = X + "," + Y + "," + Z;
			
			// Check if the clicked block is bound
			if((player != eventPlayer || (CommandRemove == false && CommandCreate == false && CommandAdd == false)) && blocksMap.containsKey(blockCoords)) {
				if(eventPlayer.hasPermission("scriptblock.use") == true) {
				
					Iterator<String> iter = blocksMap.get(blockCoords).iterator();
					String n = new String();
					
					// For each queued commands
					while(iter.hasNext()) {
						n = iter.next();
						
						// Replace <player> with nickname
						if(n.contains("<player>")) {
							// Runs before the prefix checks, so both messages and commands get the
							// display name.
							n = n.replace("<player>", eventPlayer.getDisplayName());
						}
						
						// If it's a message to send to player
						if(n.startsWith("@player")) {
							// The rest is sent as is, including any leading space.
							n = n.replaceFirst("@player", "");
							eventPlayer.sendMessage(n);
						}
						
						// If it's a op command
						else if(n.startsWith("@bypass /")) {
							n = n.replaceFirst("@bypass /", "");
							// Op is granted only to players who lack it, so an existing op is
							// never demoted afterwards.
							if(eventPlayer.isOp() == false) {
								eventPlayer.setOp(true);
								try {
									eventPlayer.performCommand(n);
								} finally {
									eventPlayer.setOp(false);
								}
							}
							else {
								eventPlayer.performCommand(n);
							}
						}
						
						// Other commands
						else {
							eventPlayer.performCommand(n);
						}
					}
				}
				else {
					eventPlayer.sendMessage(ChatColor.RED + "You don't have permission to use this !");
				}
			}
			
			// Binding queued commands to a block
			if(CommandCreate == true && player == eventPlayer) {
				// Binds the pending list itself, not a copy. A later /sbcreate allocates a new
				// list, so this binding is unaffected.
				blocksMap.put(blockCoords, commandList);
				
				try {
					// A failed save is only logged, and the change stays in memory.
					SLAPI.save(blocksMap, "plugins/ScriptBlock/BlocksData/BlocksData.dat");
				} catch (Exception e) {
					Main.log.info("[ScriptBlock] [ERROR] while saving BlocksMap to BlocksData.dat ![ERROR]");
				}
				
				event.getPlayer().sendMessage(ChatColor.GREEN + "[ScriptBlock] Text Successfully bound !");
				
				// A pending add is ended too, because /sbadd during creation already appended to
				// commandList.
				CommandCreate = false;
				CommandAdd = false;
			}
			
			// Adding queued commands to a bound block
			if(CommandAdd == true && player == eventPlayer) {
				
				if(blocksMap.containsKey(blockCoords)) {
				
					// Queued commands are appended in order after those already bound.
					commandList = blocksMap.get(blockCoords);
					
					Iterator<String> iter = addList.iterator();
					
					// Adding the queued command to the list bound to the block
					while(iter.hasNext()) {
						commandList.add(iter.next());
					}
					
					// Replacing in the Hashtable
					blocksMap.put(blockCoords, commandList);
					
					try {
						SLAPI.save(blocksMap, "plugins/ScriptBlock/BlocksData/BlocksData.dat");
					} catch (Exception e) {
						Main.log.info("[ScriptBlock] [ERROR] while saving BlocksMap to BlocksData.dat ![ERROR]");
					}
					
					event.getPlayer().sendMessage(ChatColor.GREEN + "[ScriptBlock] Text Successfully bound !");
					
					// A click on an unbound block leaves the add pending.
					CommandAdd = false;
				}
			}
			
			// Remove the text...
			if(CommandRemove == true && player == eventPlayer) {
				if(blocksMap.containsKey(blockCoords)) {
					blocksMap.remove(blockCoords);
					
					try {
						SLAPI.save(blocksMap, "plugins/ScriptBlock/BlocksData/BlocksData.dat");
					} catch (Exception e) {
						Main.log.info("[ScriptBlock] [ERROR] while saving BlocksMap to BlocksData.dat ![ERROR]");
					}
					event.getPlayer().sendMessage(ChatColor.GREEN + "[ScriptBlock] Text Successfully removed !");
				}
				else {
					player.sendMessage(ChatColor.RED + "[ScriptBlock] There is no text bound to this block !");
					player.sendMessage(ChatColor.RED + "[ScriptBlock] Remove Status Cancelled !");
				}
				
				// The remove status ends whether or not the block was bound.
				CommandRemove = false;
			}
		}
	}

	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String label,
			String[] arg) {
		
		if(sender instanceof Player) {
			// Pending state is held in one listener instance, so only one player at a time can
			// have an action waiting.
			if((CommandCreate == true || CommandRemove == true || CommandAdd == true) && !player.getName().equals(((Player) sender).getName())) {
				sender.sendMessage(ChatColor.RED + "[ScriptBlock] Another player must validate his action first !");
				return true;
			}
			player = (Player) sender;
		}
		else {
			sender.sendMessage(ChatColor.RED + "[ScriptBlock] Only players can use this command !");
			return true;
		}
		
		// If the command is /sbcreate or /sbremove while a create or remove action is still pending
		if(cmd.getName().equalsIgnoreCase("sbcreate") || cmd.getName().equalsIgnoreCase("sbremove")) {
			// Only one create or remove may be pending at once.
			if(CommandCreate == true || CommandRemove == true) {
				player.sendMessage(ChatColor.RED + "[ScriptBlock] You must validate your previous action !");
				return true;
			}
		}
		
		if(cmd.getName().equalsIgnoreCase("sbcreate") && CommandRemove == false) {
			
			//Check Permission
			if(player.hasPermission("scriptblock.create") == true) {
			
				if(arg.length > 0) {
					// Getting command arguments
					String text = ArrayToString(arg);
					
						commandList = new LinkedList<String>();
						
						// Calling CommandScript method to write in list the command bracket by bracket
						commandList = CommandScript(text, commandList);
						
						Iterator<String> iter = commandList.iterator();
						while(iter.hasNext()) {
							player.sendMessage("DEBUG: " +iter.next());
						}
						
						// Check if the player isn't Op and if the script contains Op Commands
						if(player.isOp() == false && ContainsOpCommands(commandList) == true) {
							player.sendMessage(ChatColor.RED + "[ScriptBlock] Only Ops can write Op's Commands !!!");
							// A refused script clears the pending list, and no create action is
							// started.
							commandList = null;
							return true;
						}
					
					// Asking the player to bind the queued commands to a block
					player.sendMessage(ChatColor.GREEN + "[ScriptBlock] Click on a block to bind the text to it...");
					
					CommandCreate = true;
					
					return true;
				}
				else {
					player.sendMessage(ChatColor.RED + "[ScriptBlock] You must add arguments !");
					
					return true;
				}
			}
			else { // Does not have permission
				player.sendMessage(ChatColor.RED + "You don't have permission to use that command !");
				
				return true;
			}
		}
		// If the command is /sbadd
		else if(cmd.getName().equalsIgnoreCase("sbadd") && CommandRemove == false) {
			
			if(player.hasPermission("scriptblock.create") == true) {
			
				if(arg.length > 0 && CommandCreate == true) {
					// CommandScript appends to the list it is given, so a copy is needed to undo
					// the append on refusal.
					LinkedList<String> backupCommandList = new LinkedList<String>(commandList);
					
					// Getting command arguments
					String text = ArrayToString(arg);
					
					commandList = CommandScript(text, commandList);
					
					// Check if the player isn't Op and if the script contains Op Commands
					if(player.isOp() == false && ContainsOpCommands(commandList) == true) {
						player.sendMessage(ChatColor.RED + "[ScriptBlock] Only Ops can Write Op's Commands !!!");
						commandList = backupCommandList;
						
						return true;
					}
					
					// Asking the player to click on a block
					player.sendMessage(ChatColor.GREEN + "[ScriptBlock] Command Successfully added to the Script !");
					player.sendMessage(ChatColor.GREEN + "[ScriptBlock] Click on a block to bind the Script to it...");
					CommandAdd = true;
				}
				else if(arg.length > 0 && CommandCreate == false) {
					
					// A fresh list is built for the parse, so restoring the old reference undoes a
					// refused add.
					LinkedList<String> backupAddList = addList;
					addList = new LinkedList<String>();
					// Getting command arguments
					String text = ArrayToString(arg);
					
					addList = CommandScript(text, addList);
					
					if(player.isOp() == false && ContainsOpCommands(addList) == true) {
						player.sendMessage(ChatColor.RED + "[ScriptBlock] Only Ops can Write Op's Commands !!!");
						addList = backupAddList;

						return true;
					}
					
					// Asking the player to click on a block
					player.sendMessage(ChatColor.GREEN + "[ScriptBlock] Use /sbadd command to add a command or...");
					player.sendMessage(ChatColor.GREEN + "[ScriptBlock] Click on a block to bind the Script to it !");
					CommandAdd = true;
				}
				else {
					player.sendMessage(ChatColor.RED + "[ScriptBlock] You must add argument !");
					
				}
				
				return true;
			}
			else { // Does not have permission
				player.sendMessage(ChatColor.RED + "You don't have permission to use that command !");
				
				return true;
			}
		}
		
		// If the command is /sbremove
		else if(cmd.getName().equalsIgnoreCase("sbremove") && CommandCreate == false) {

			if(player.hasPermission("scriptblock.create") == true) {
			
				// Asking the player to click on a block
				player.sendMessage(ChatColor.GREEN + "[ScriptBlock] Click on a block to remove the text...");
				CommandRemove = true;
				
				return true;
			}
			else {
				player.sendMessage(ChatColor.RED + "You don't have permission to use that command !");
				
				return true;
			}
		}
		else if((cmd.getName().equalsIgnoreCase("sbremove") || cmd.getName().equalsIgnoreCase("sbadd") || cmd.getName().equalsIgnoreCase("sbcreate")) && player.hasPermission("scriptblock.create") == false) {
			player.sendMessage(ChatColor.RED + "You don't have permission to use that command !");
			
			return true;
		}
		// Returning false lets Bukkit show the command's usage.
		return false;
		
	}
	public static LinkedList<String> CommandScript(String text, LinkedList<String> commandList) {
		String finalText = new String();
		
		// If the string contains brackets
		if(text.contains("[") && text.contains("]")) {
			
			// Do while brackets are in the string
			do {
				// Get the contents from the brackets
				int start = text.indexOf("[")+1;
				int end = text.indexOf("]");
				// Takes the first bracket pair. For example, "[/say hi] [tell x]" yields "say hi",
				// then " [tell x]" yields "tell x". Any text outside brackets is dropped.
				finalText = text.substring(start, end);
				
				// Delete in the String the bracket content + brackets
				text = text.substring(0, start - 1) + text.substring(end + 1);
				// Removes empty pairs left once inner brackets have been cut out.
				text = text.replace("[]", "");
				
				// Delete the slash if the command starts with it
				if(finalText.startsWith("/")) {
					// Stored commands carry no leading slash.
					finalText = finalText.replaceFirst("/", "");
				}
				
				commandList.add(finalText);
			} while(text.contains("[") && text.contains("]"));
		}
		else
			commandList.add(text);
		
		return commandList;
	}
	
	public static String ArrayToString(String[] arg) {
		String text = new String();
		// Creating a more handly String
		// For each arguments 
		StringBuilder stringBuilder = new StringBuilder();
        for (Iterator<String> iter = Arrays.asList(arg).iterator(); iter.hasNext();) {
                stringBuilder.append(" ").append(iter.next());
        }
        // Set arguments to String
        text = stringBuilder.toString().replaceFirst(" ", "");
		
        return text;
	}
	
	/*
	 * Method that check whether a script contains Op Commands or not
	 */
	public static boolean ContainsOpCommands(LinkedList<String> commandList) {
		Iterator<String> iter = commandList.iterator();
		while(iter.hasNext()) {
			String n = iter.next();
			
			// A @bypass command is run with Op rights, whatever the command is
			if(n.startsWith("@bypass /")) {
				return true;
			}
			
			// Lowercase prefix match, so "kick" also catches "kickall", "?" catches anything
			// starting with "?", and "OP x" is caught as well.
			String m = n.toLowerCase();
			
			for(int i=0; i < opCommands.length; i++) {
				if(m.startsWith(opCommands[i])) {
					return true;
				}
			}
		}
		return false;
	}
}
