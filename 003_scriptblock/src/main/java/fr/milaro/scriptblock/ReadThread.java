/*
 * Runs one block's script on its own thread. At construction it snapshots the block key, player,
 * world and block map from SBPlayerListener, so it must be constructed right after the listener
 * records the triggering event. run walks the script lines in order. Prefixed lines act as macros:
 * cost, use charges, delay, cooldown, messages, temporary op or group, and group changes. Every
 * other line is chatted as the player. Every exit from run, including uncaught exceptions, calls
 * unRegisterThread to drop the block key from the listener's thread list.
 */
package fr.milaro.scriptblock;

import com.nijikokun.scriptblock.register.payment.Method;
import com.nijikokun.scriptblock.register.payment.Methods;

import fr.milaro.scriptblock.permissions.SBlockPerms;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

public class ReadThread extends Thread{
	
	private SBPlayerListener sbPlayerListener;
	private Main main;
	private Method method;
	private Method.MethodAccount playerAccount;
	
	private Player eventPlayer;	
	private String playerName;
	private Hashtable <String,LinkedList<String>> blocksMap;
	/**
	 * Layout is [start ms, duration ms, end ms]; the array is stored by reference in the cooldown
	 * map.
	 */
	private long [] cooldownParams = new long [3]; //(initialTime,cooldown,finaltime)
	
	private String blockCoords;
	private String world;
	private String FullBlockCoords;
	
	//Permissions API Variable
	public static SBlockPerms sbPerm;
	
	
	public ReadThread(Main main, SBPlayerListener sbPlayerListener){
		this.main = main;
		this.sbPlayerListener = sbPlayerListener;
		blockCoords = sbPlayerListener.getBlockCoords();
		eventPlayer = sbPlayerListener.getEventPlayer();
		blocksMap = sbPlayerListener.getBlocksMap();
		world = sbPlayerListener.getWorld();
		FullBlockCoords = sbPlayerListener.getFullBlockCoords();
		// Captured once here, so the whole run uses the name the player had when the block fired.
		playerName = eventPlayer.getName();

	}
	
	public ReadThread(Main main) {
		
	}

	@Override
	public void run(){
		// A thrown exception, such as NumberFormatException from a malformed macro number, is
		// logged and still unregisters the block so it can run again.
		setUncaughtExceptionHandler((thread, e) -> {
			main.log.info("[ScriptBlock] Error while performing the Script on : " + FullBlockCoords);
			main.log.info("[ScriptBlock] at " + e);
			unRegisterThread();
		});
		//Retrieving the Command List
		LinkedList<String> script = blocksMap.get(FullBlockCoords);		
		Iterator<String> iter = script.iterator();
		
		String n = new String();
		// Position of the current line, used by script.set to rewrite the @amount line in place.
		byte index = 0;
		

				
		while(iter.hasNext()){			
			n = iter.next();
			
			//Check for <player> macro tag
			if(n.contains("<player>")){
				// Substitution happens before prefix checks, so <player> also works inside macro
				// lines.
				n = n.replace("<player>", playerName);		
			}
			
			//Check for $cost:xxx macro tag
			if(n.startsWith("$cost:")){
				//Check if there is Payment Plugin present
				if(!Methods.hasMethod()){
					main.log.info("[ScriptBlock] Error while performing the Script on : " + FullBlockCoords);
					main.log.info("[ScriptBlock] Reason : No Economy plugin detected !]");
					eventPlayer.sendMessage(ChatColor.RED + "[ScriptBlock] Error ! No Economy Plugin Detected !");
					eventPlayer.sendMessage(ChatColor.RED + "[ScriptBlock] Please, Contact your Administrator.");
					unRegisterThread();
					return;
				}
				n = n.replace("$cost:", "");
				// Example: "$cost:2.5" becomes 2.5; a non-numeric value throws and ends the run
				// through the handler.
				double cost = Double.parseDouble(n);
				method = Methods.getMethod();
				playerAccount = method.getAccount(playerName);
				
				if(!playerAccount.hasEnough(cost)){
					eventPlayer.sendMessage(ChatColor.RED + "[ScriptBlock] You don't have enough money to use this !");
					unRegisterThread();
					return;
				}else {
					playerAccount.subtract(cost);
					eventPlayer.sendMessage(ChatColor.RED + "[ScriptBlock] Your Account has been debited of " +ChatColor.WHITE + method.format(cost));
				}
			}else if(n.startsWith("@amount:")){
				String amount = n.replace("@amount:", "");
				int remain = Integer.parseInt(amount);
				// Each run consumes one charge. Example: "@amount:3" gives remain 2 and is
				// rewritten as "@amount:2"; "@amount:1" gives 0 and removes the block.
				remain = remain - 1;
				if(remain > 0 ){
					n = n.replaceFirst(amount, String.valueOf(remain));
					script.set(index, n);
					blocksMap.put(FullBlockCoords, script);
					sbPlayerListener.setBlocksMap(blocksMap);

					// Removing first clears the old list under the key before the updated script
					// is written and saved.
					main.getBlocksDataYML().removeProperty(world+"."+blockCoords+".");
					main.getBlocksDataYML().setProperty(world+"."+blockCoords+".", script);
					main.getBlocksDataYML().save();
					
					main.log.info("[ScriptBlock] Block ("+ FullBlockCoords + ")" + " Remaining Charge : " + remain);
				}else {
					// The block is dropped from the map and the yml, but the remaining lines of
					// this run still execute.
					blocksMap.remove(FullBlockCoords);
					main.getBlocksDataYML().removeProperty(world+"."+blockCoords);
					
					main.getBlocksDataYML().save();
					main.log.info("[ScriptBlock] No More Charge at : " + FullBlockCoords + "...");
					main.log.info("[ScriptBlock] " + FullBlockCoords + " removed from BlocksData.yml !");
				}
			}else if(n.startsWith("@delay:")){
				n = n.replaceFirst("@delay:", "");
				// The value is in seconds. Example: "@delay:5" sleeps 5000 ms and blocks only this
				// script thread.
				int delay = Integer.parseInt(n)*1000;
				
				try {
					sleep(delay);
				}catch(InterruptedException e) {
					main.log.info("[ScriptBlock] delay ERROR on " +blockCoords );
					main.log.info(e.getMessage());
				}
				
			}else if(n.startsWith("@cooldown:")){	
				n = n.replaceFirst("@cooldown:", "");
				// The value is in minutes. Example: "@cooldown:2" gives 120000 ms, so the end time
				// is now + 120000.
				long delay = Long.parseLong(n)*60*1000;
				 
				cooldownParams[0] = System.currentTimeMillis();
				cooldownParams[1] = delay;
				cooldownParams[2] = cooldownParams[0] + cooldownParams[1];
				
				// Locks the shared cooldown map while the entry is added and the whole map is
				// written to Cooldowns.dat.
				synchronized (sbPlayerListener.getCooldownsBlockMap()) {
					sbPlayerListener.getCooldownsBlockMap().put(FullBlockCoords, cooldownParams);
					try{
						SLAPI.save(SBPlayerListener.getCooldownsBlockMap(), main.getCoolDownDataFile().getPath());
						main.log.info("[ScriptBlock] CoolDown Data saved !");
					}catch(Exception e){
						main.log.info("[ScriptBlock] [ERROR] while saving CooldownBlockList to CoolDowns.dat ![ERROR]");
						main.log.info("[ScriptBlock] at " + e.getMessage());
					}
				}			
			}else if (n.startsWith("@player ")){
				n = n.replaceFirst("@player ", "");
				eventPlayer.sendMessage(n);				
			}else if(n.startsWith("@bypass /")){
				n = n.replaceFirst("@bypass /", "");
				// A non-op player gets op only around this one command; the name stays in the
				// security list exactly while op is held, and finally revokes both even if the
				// command throws.
				if(!eventPlayer.isOp()){
					synchronized (sbPlayerListener.getSecurityList()) {
						sbPlayerListener.getSecurityList().add(playerName);
					}
					eventPlayer.setOp(true);
					try {
						eventPlayer.performCommand(n);
					} finally {
						eventPlayer.setOp(false);
						synchronized (sbPlayerListener.getSecurityList()) {
							sbPlayerListener.getSecurityList().remove(playerName);
						}
					}
				}else {
					// An existing op runs the command unchanged, and op is not revoked afterwards.
					eventPlayer.performCommand(n);
				}
				
			}else if(n.startsWith("@bypass:")){
				n = n.replaceFirst("@bypass:", "");
				// Example: "@bypass:vip /spawn" gives group "vip" and command "spawn"; a line
				// without " /" makes substring throw, which ends the run through the handler.
				String group = n.substring(0,n.indexOf(" /"));
				n = n.replaceFirst(group + " /", "");
				
				eventPlayer.sendMessage("n: " + n);
				eventPlayer.sendMessage("group: " + group);
				
				// The group is added and removed only when the player lacked it, so an existing
				// membership survives the command.
				if(!sbPerm.inGroup(eventPlayer, group)){
					sbPerm.addGroup(eventPlayer, group);
					try {
						eventPlayer.performCommand(n);
					} finally {
						sbPerm.removeGroup(eventPlayer, group);
					}
				}else {
					eventPlayer.performCommand(n);
				}
				
			}else if(n.startsWith("@addgroup:")){
				n = n.replaceFirst("@addgroup:", "");
				// Without " /", the whole remainder is the group name. Example: "@addgroup:vip"
				// gives "vip".
				String group = n.contains(" /") ? n.substring(0,n.indexOf(" /")) : n;
				n = n.replaceFirst(group + " /", "");
				
				eventPlayer.sendMessage("n: " + n);
				eventPlayer.sendMessage("group: " + group);
				
				if(!sbPerm.inGroup(eventPlayer, group)){
					sbPerm.addGroup(eventPlayer, group);
				}
			}else if(n.startsWith("@removegroup:")){
				n = n.replaceFirst("@removegroup:", "");
				String group = n.contains(" /") ? n.substring(0,n.indexOf(" /")) : n;
				n = n.replaceFirst(group + " /", "");

				eventPlayer.sendMessage("n: " + n);
				eventPlayer.sendMessage("group: " + group);
				
				if(sbPerm.inGroup(eventPlayer, group)){
					sbPerm.removeGroup(eventPlayer, group);
				}
			}
			else {
				// Bukkit's Player.chat sends the text as a chat message, or runs it as a command
				// when it starts with "/".
				eventPlayer.chat(n);
			}
			
			index++; 
		} //END WHILE
			try {
				sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			unRegisterThread();
	}
	
	private void unRegisterThread(){
		// Removing the block key from the thread list releases the block for its next trigger.
		List<String> threadList = sbPlayerListener.getThreadList();
		threadList.remove(FullBlockCoords);
		sbPlayerListener.setThreadList(threadList);
	}
}
