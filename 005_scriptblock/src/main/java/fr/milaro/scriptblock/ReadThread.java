/*
 * Runs one block's script on its own thread so that delays can sleep without holding up the
 * caller. The constructor copies the block key, world, player and Vault services once, so later
 * events that change the listener's fields do not reach this thread. run walks the block's command
 * lines in order: lines with a known prefix act as directives (group gate, cost, charges, delay,
 * cooldown, private message, op or permission bypass, group and permission changes), and all other
 * lines are chatted as the player. It writes into the static blocks and cooldown maps shared with
 * SBPlayerListener and into Main's YAML configuration, locking on the YAML configuration and the
 * cooldown map while doing so. Whether it finishes or stops early, it removes its block key from
 * the listener's thread list; an early stop also takes back any temporary group or node.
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

public class ReadThread extends Thread {
	
	// Listener
	private SBPlayerListener sbPlayerListener;
	// Main
	private Main main;
	// Data
	private Player eventPlayer;
	private String playerName;
	private Hashtable<String, LinkedList<String>> blocksMap;
	/**
	 * Layout is [start, delay, end] in milliseconds; Main shifts index 2 on restart.
	 */
	private long[] cooldownParams = new long[3];
	private String blockCoords;
	private String world;
	private String FullBlockCoords;
	// Vault
	private Permission perm;
	private Economy eco;
	// Misc
	private boolean hadperm = true;
	/**
	 * These flags start true and turn false only when a temp directive actually granted something,
	 * which is what removeTempAccess checks before revoking.
	 */
	private boolean wasInGroup = true;
	private String tempGroup;
	private String tempPerm;
	
	public ReadThread(Main main, SBPlayerListener sbPlayerListener) {
		this.main = main;
		this.sbPlayerListener = sbPlayerListener;
		this.blockCoords = sbPlayerListener.getBlockCoords();
		this.eventPlayer = sbPlayerListener.getEventPlayer();
		this.blocksMap = SBPlayerListener.getBlocksMap();
		this.world = sbPlayerListener.getWorld();
		this.FullBlockCoords = sbPlayerListener.getFullBlockCoords();
		this.perm = main.getPermission();
		this.eco = main.getEconomy();
		this.playerName = eventPlayer.getName();
	}
	
	@Override
	public void run() {
		// Any exception that escapes run, such as a NumberFormatException from "$cost:abc" or
		// "@delay:x", still undoes temporary access and unregisters the block.
		setUncaughtExceptionHandler((thread, e) -> {
			main.log.info("[ScriptBlock] Error while performing the Script on : " + this.FullBlockCoords);
			main.log.info("[ScriptBlock] at " + e);
			this.removeTempAccess();
			this.unRegisterThread();
		});
		int i;
		String n = new String(); // command String
		// This is the list object stored in the map, so the "@amount:" update edits the stored
		// script in place.
		LinkedList<String> script = blocksMap.get(FullBlockCoords);
		
		Iterator<String> iter = script.iterator();
		byte index = 0;
		while (iter.hasNext()) {
			n = iter.next();
			// The player name is substituted before prefix matching, so any directive can use
			// "<player>".
			if (n.contains("<player>")) {
				n = n.replace("<player>", this.playerName);
			}
			// A failed group check ends the whole script; lines already run are not undone, apart
			// from temporary access.
			if (n.startsWith("@group:")) {
				n = n.replace("@group:", "");
				if (!perm.playerInGroup(eventPlayer, n)) { // player not in
															// "n" group
					eventPlayer.sendMessage(ChatColor.RED
							+ "[ScriptBlock] Only members of the " + n
							+ " group can use this !!");
					this.removeTempAccess();
					this.unRegisterThread();
					return;
				} // .. player is in "n" group continue...
			} else if (n.startsWith("$cost:")) {// Check for Economy
				if (eco == null) {
					main.log.info("[ScriptBlock] Error while performing the Script on : "
							+ this.FullBlockCoords);
					main.log.info("[ScriptBlock] Reason : No Economy plugin detected !]");
					eventPlayer
							.sendMessage(ChatColor.RED
									+ "[ScriptBlock] Error ! No Economy Plugin Detected !");
					eventPlayer
							.sendMessage(ChatColor.RED
									+ "[ScriptBlock] Please, Contact your Administrator.");
					this.removeTempAccess();
					this.unRegisterThread();
					return;
				}
				n = n.replace("$cost:", "");
				// "$cost:12.5" parses to 12.5. The money is withdrawn only when the balance covers
				// it; otherwise the script stops.
				double cost = Double.parseDouble(n);
				if (eco.getBalance(playerName) >= cost) {// money
															// ok
					eco.withdrawPlayer(playerName, cost);
					eventPlayer
							.sendMessage(ChatColor.RED
									+ "[ScriptBlock] Your Account has been debited of "
									+ ChatColor.WHITE + eco.format(cost));
				} else {// missing money
					eventPlayer
							.sendMessage(ChatColor.RED
									+ "[ScriptBlock] You don't have enough money to use this !");
					this.removeTempAccess();
					this.unRegisterThread();
					return;
				}
			} else if (n.startsWith("@amount:")) {
				String amount = n.replace("@amount:", "");
				// "@amount:3" becomes "@amount:2", is written back and saved to YAML. At
				// "@amount:1" the remaining count reaches 0, so the block is dropped from the map
				// and the YAML, but the rest of this run still executes.
				int remain = (Integer.parseInt(amount) - 1);
				if (remain > 0) { // Still charges remaining
					n = n.replaceFirst(amount, String.valueOf(remain));
					script.set(index, n);// Command updated
					blocksMap.put(blockCoords, script);// replace new Command
															// list in
															// blocksMap
					synchronized (main.getBlocksDataYML()) {
						// Same "world.coords." path shape that Main writes and reads; the lock
						// serializes saves from concurrent script threads.
						main.getBlocksDataYML().removeProperty(
								world + "." + blockCoords + ".");
						main.getBlocksDataYML().setProperty(
								world + "." + blockCoords + ".", script);
						main.getBlocksDataYML().save();
						main.log.info("[ScriptBlock] Block (" + FullBlockCoords
								+ ") Remaining Charge : " + remain);
					}
				} else {// No more Charge
					blocksMap.remove(FullBlockCoords);
					synchronized (main.getBlocksDataYML()) {
						main.getBlocksDataYML().removeProperty(
								world + "." + blockCoords);
						main.getBlocksDataYML().save();
					}
					main.log.info("[ScriptBlock] No More Charge at : "
							+ FullBlockCoords + "...");
					main.log.info("[ScriptBlock] " + FullBlockCoords
							+ " removed from BlocksData.yml !");
				}
			} else if (n.startsWith("@delay:")) {
				n = n.replaceFirst("@delay:", "");
				// The value is in seconds: "@delay:2" sleeps 2000 ms on this thread only. After an
				// interrupt the script carries on with the next line.
				i = Integer.parseInt(n) * 1000;
				try {
					this.sleep(i); // delay is set in seconds
				} catch (InterruptedException e) {
					main.log.info("[ScriptBlock] delay ERROR on "
							+ this.blockCoords);
					main.log.info(e.getMessage());
				}
			} else if (n.startsWith("@cooldown:")) {
				n = n.replaceFirst("@cooldown:", "");
				// The value is in minutes: "@cooldown:5" gives 300000 ms. The entry is saved to
				// Cooldowns.dat right away while holding the map's lock.
				long delay = Long.parseLong(n) * 1000 * 60;
				cooldownParams[0] = System.currentTimeMillis();
				cooldownParams[1] = delay;
				cooldownParams[2] = cooldownParams[0] + cooldownParams[1];
				synchronized (SBPlayerListener.getCooldownsBlockMap()) {
					SBPlayerListener.getCooldownsBlockMap().put(
							this.FullBlockCoords, cooldownParams);
					try {
						SLAPI.save(
								SBPlayerListener.getCooldownsBlockMap(),
								main.getCoolDownDataFile().getPath());
						main.log.info("[ScriptBlock] CoolDown Data saved !");
					} catch (Exception e) {
						main.log.info("[ScriptBlock] [ERROR] while saving CooldownBlockList to CoolDowns.dat ![ERROR]");
						main.log.info("[ScriptBlock] at " + e.getMessage());
					}
				}
			} else if (n.startsWith("@player ")) {
				n = n.replaceFirst("@player ", "");
				eventPlayer.sendMessage(n);
			} else if (n.startsWith("@bypass /")) {
				n = n.replaceFirst("@bypass /", "");
				// The player is on the security list for exactly as long as op is held, and the
				// finally block revokes op even when the command throws. Players who are already
				// op just run the command.
				if (!eventPlayer.isOp()) {
					synchronized (SBPlayerListener.getSecurityList()) {
						SBPlayerListener.getSecurityList().add(this.playerName);
					}
					try {
						eventPlayer.setOp(true);
						eventPlayer.performCommand(n);
					} finally {
						eventPlayer.setOp(false);
						synchronized (SBPlayerListener.getSecurityList()) {
							SBPlayerListener.getSecurityList()
									.remove(this.playerName);
						}
					}
				} else { // already Op
					eventPlayer.performCommand(n);
				}
			} else if (n.startsWith("@bypass:")) {// Special permission
													// management with
													// Vault..
				n = n.replaceFirst("@bypass:", "");
				// For "@bypass:vip /spawn", access is "vip" and n is "spawn". An access value
				// containing a dot is treated as a permission node, otherwise as a group.
				String access = n.substring(0, n.indexOf(" /"));
				n = n.replaceFirst(access + " /", "");
				if (access.contains(".")) {// Perm Node
					boolean hadNode;
					if (!perm.playerHas(eventPlayer, access)) {
						perm.playerAdd(eventPlayer, access);
						hadNode = false;
					} else {
						hadNode = true;
					}
					try {
						eventPlayer.performCommand(n);
					} finally {
						// A node is removed only if this line granted it, so a node the player
						// already had survives.
						if (perm.playerHas(eventPlayer, access) && !hadNode) {
							perm.playerRemove(eventPlayer, access);
						}
					}
				} else {// Group
					if (!perm.playerInGroup(eventPlayer, access)) {
						perm.playerAddGroup(eventPlayer, access);
						try {
							eventPlayer.performCommand(n);
						} finally {
							perm.playerRemoveGroup(eventPlayer, access);
						}
					} else {
						eventPlayer.performCommand(n);
					}
				}
			} else if (n.startsWith("@tempaddgroup:")) {
				// Only groups actually added here are recorded, and tempGroup keeps the latest
				// one.
				String group = n.replaceFirst("@tempaddgroup:", "");
				if (!perm.playerInGroup(eventPlayer, group)) {
					perm.playerAddGroup(eventPlayer, group);
					wasInGroup = false;
					tempGroup = group;
				}
			} else if (n.startsWith("@tempremovegroup:")) {
				String group = n.replaceFirst("@tempremovegroup:", "");
				// Removes the group only once this script has added a temporary group, so groups
				// the player already had are left alone.
				if (perm.playerInGroup(eventPlayer, group) && !wasInGroup) {
					perm.playerRemoveGroup(eventPlayer, group);
				}
			} else if (n.startsWith("@tempaddperm:")) {
				n = n.replace("@tempaddperm:", "");
				if (!perm.has(eventPlayer, n)) {
					perm.playerAdd(eventPlayer, n);
					hadperm = false;
					tempPerm = n;
				}
			} else if (n.startsWith("@tempremoveperm:")) {
				n = n.replace("@tempremoveperm:", "");
				if (perm.has(eventPlayer, n) && !hadperm) {
					perm.playerRemove(eventPlayer, n);
				}
			} else if (n.startsWith("@addgroup:")) {
				// Permanent changes are not recorded, so removeTempAccess never takes them back.
				String group = n.replaceFirst("@addgroup:", "");
				if (!perm.playerInGroup(eventPlayer, group)) {
					perm.playerAddGroup(eventPlayer, group);
				}
			} else if (n.startsWith("@removegroup:")) {
				String group = n.replaceFirst("@removegroup:", "");
				if (perm.playerInGroup(eventPlayer, group)) {
					perm.playerRemoveGroup(eventPlayer, group);
				}
			} else if (n.startsWith("@addperm:")) {
				n = n.replace("@addperm:", "");
				if (!perm.has(eventPlayer, n)) {
					perm.playerAdd(eventPlayer, n);
				}
			} else if (n.startsWith("@removeperm:")) {
				n = n.replace("@removeperm:", "");
				if (perm.has(eventPlayer, n)) {
					perm.playerRemove(eventPlayer, n);
				}
			} else {
				// Player.chat sends a line starting with "/" as a command run with the player's
				// own rights.
				eventPlayer.chat(n);
			}
			index++;
		}
		
		try {
			// The block stays registered for 150 ms after the last line before being freed.
			this.sleep(150);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		this.unRegisterThread();
		
	}
	
	/**
	 * A script that stops early takes back the group and the node its temp lines added.
	 */
	private void removeTempAccess() {
		if (!wasInGroup && perm.playerInGroup(eventPlayer, tempGroup)) {
			perm.playerRemoveGroup(eventPlayer, tempGroup);
		}
		if (!hadperm && perm.has(eventPlayer, tempPerm)) {
			perm.playerRemove(eventPlayer, tempPerm);
		}
	}
	
	/**
	 * The thread list is keyed by the full block key, so this frees that block's entry and passes
	 * the list back through the listener's setter.
	 */
	private void unRegisterThread() {
		List<String> threadList = sbPlayerListener.getThreadList();
		threadList.remove(FullBlockCoords);
		sbPlayerListener.setThreadList(threadList);
	}
}
