/*
 * Runs one block's script on its own thread, reading the block's lines in order and acting on each
 * by prefix: debit a cost, sleep, record a cooldown, message the player, run a command with
 * temporary op or group, or otherwise chat as the player. Every "<player>" is replaced by the
 * triggering player's name first. When the script ends, when payment fails or no economy exists,
 * or when an exception escapes, the thread removes its block from the listener's thread list. The
 * static sbPerm is set by Main.onEnable and is used by group-bypass lines.
 */
package fr.milaro.scriptblock;

import com.nijikokun.scriptblock.register.payment.Method;
import com.nijikokun.scriptblock.register.payment.Methods;

import fr.milaro.scriptblock.permissions.SBlockPerms;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

public class ReadThread extends Thread {

	private SBPlayerListener sbPlayerListener;
	private Main main;
	private Method method;
	private Method.MethodAccount playerAccount;
	private Player eventPlayer;
	private String playerName;
	private Hashtable<String, LinkedList<String>> blocksMap;
	/**
	 * One array per thread, stored by reference into the cooldown map.
	 */
	private long[] cooldownParams = new long[3];
	private String blockCoords;
	public static SBlockPerms sbPerm;

	public ReadThread(Main main) {

	}

	public ReadThread(Main main, SBPlayerListener sbPlayerListener, Player eventPlayer, String blockCoords,
			Hashtable<String, LinkedList<String>> blocksMap) {
		this.main = main;
		this.sbPlayerListener = sbPlayerListener;
		this.blockCoords = blockCoords;
		this.eventPlayer = eventPlayer;
		this.blocksMap = blocksMap;
		playerName = eventPlayer.getName();

	}

	public void run() {
		// Installed first, so a failure such as a NumberFormatException on a bad number still logs
		// and unregisters the block.
		setUncaughtExceptionHandler((thread, e) -> {
			main.log.info("[ScriptBlock] Error while performing the Script on : " + blockCoords);
			main.log.info("[ScriptBlock] at " + e);
			unRegisterThread();
		});
		// blockCoords must be in the map; otherwise get returns null and the exception goes to the
		// handler above.
		Iterator<String> iter = blocksMap.get(blockCoords).iterator();
		String n = new String();
		while (iter.hasNext()) {
			n = iter.next();
			// Replaces all occurrences, e.g. "@player Hi <player>" for player "p1" becomes
			// "@player Hi p1".
			if (n.contains("<player>")) {
				n = n.replace("<player>", playerName);
			}

			// ---- Economy Plugin Interaction ----
			if (n.startsWith("$cost:")) {
				if (Methods.hasMethod()) {
					n = n.replace("$cost:", "");
					// Example: "$cost:12.5" charges 12.5. If funds are short, the script stops
					// there and lines already run are not undone.
					double cost = Double.parseDouble(n);
					method = Methods.getMethod();
					playerAccount = method.getAccount(playerName);
					if (playerAccount.hasEnough(cost)) {
						playerAccount.subtract(cost);
						eventPlayer.sendMessage(ChatColor.RED + "[ScriptBlock] Your Account has been debited of "
								+ ChatColor.WHITE + method.format(cost));
					} else {
						eventPlayer.sendMessage(ChatColor.RED + "[ScriptBlock] You don't have enough money to use this !");
						unRegisterThread();
						return;
					}
				} else {
					main.log.info("[ScriptBlock] Error while performing the Script on : " + blockCoords);
					main.log.info("[ScriptBlock] Reason : No Economy plugin detected !]");
					eventPlayer.sendMessage(ChatColor.RED + "[ScriptBlock] Error ! No Economy Plugin Detected !");
					eventPlayer.sendMessage(ChatColor.RED + "[ScriptBlock] Please, Contact your Administrator.");
					unRegisterThread();
					return;
				}
			}

			// ---- Delay Formula ----
			else if (n.startsWith("@delay:")) {
				n = n.replaceFirst("@delay:", "");
				// Value is in seconds: "@delay:3" sleeps 3000 ms on this thread only. On
				// interruption the error is logged and the script goes on.
				int delay = Integer.parseInt(n) * 1000;
				try {
					sleep(delay);
				} catch (java.lang.InterruptedException e) {
					main.log.info("[ScriptBlock] delay ERROR on " + blockCoords);
					main.log.info(e.getMessage());
				}
			}

			// ---- CoolDown Formula ----
			else if (n.startsWith("@cooldown:")) {
				n = n.replaceFirst("@cooldown:", "");
				// Value is in minutes: "@cooldown:5" gives 300,000 ms, so expiry = now + 300,000.
				long delay = Long.parseLong(n) * 60000;
				cooldownParams[0] = System.currentTimeMillis();
				cooldownParams[1] = delay;
				cooldownParams[2] = cooldownParams[0] + cooldownParams[1];
				sbPlayerListener.getCooldownsBlockMap().put(blockCoords, cooldownParams);
				try {
					// The whole map is saved right away so the cooldown survives a restart; a save
					// failure is only logged.
					SLAPI.save(sbPlayerListener.getCooldownsBlockMap(), main.getCoolDownDataFile().getPath());
					main.log.info("[ScriptBlock] CoolDownData saved !");
				} catch (Exception e) {
					main.log.info("[ScriptBlock] [ERROR] while saving CooldownBlockList to CoolDowns.dat ![ERROR]");
					main.log.info("[ScriptBlock] at " + e.getMessage());
				}
			}

			// ---- Displaying a client side message ----
			else if (n.startsWith("@player ")) {
				n = n.replaceFirst("@player ", "");
				// Sent only to the triggering player.
				eventPlayer.sendMessage(n);
			}

			// ---- Bypass Permission Formula With temporary op ----
			else if (n.startsWith("@bypass /")) {
				n = n.replaceFirst("@bypass /", "");
				// An op runs the command as is; otherwise op is granted, and finally revokes it
				// even if the command throws.
				if (!eventPlayer.isOp()) {
					eventPlayer.setOp(true);
					try {
						eventPlayer.performCommand(n);
					} finally {
						eventPlayer.setOp(false);
					}
				} else {
					eventPlayer.performCommand(n);
				}
			}

			// ---- Bypass Permission Formula With temporary Groups ----
			else if (n.startsWith("@bypass:")) {
				n = n.replaceFirst("@bypass:", "");
				// Example: "@bypass:vip /spawn" gives group "vip" and command "spawn".
				String group = n.substring(0, n.indexOf(" /"));
				n = n.replaceFirst(group + " /", "");
				eventPlayer.sendMessage("n: " + n);
				eventPlayer.sendMessage("group: " + group);
				// The group is added and removed only when the player lacks it, so existing
				// memberships stay unchanged.
				if (!(ReadThread.sbPerm.inGroup(eventPlayer, group))){
					ReadThread.sbPerm.addGroup(eventPlayer, group);
					try {
						eventPlayer.performCommand(n);
					} finally {
						ReadThread.sbPerm.removeGroup(eventPlayer, group);
					}
				} else {
					eventPlayer.performCommand(n);
				}
			}
			// ---- Any other line is sent as the player's chat ----
			else {
				// Lines with no known prefix are sent as the player's chat.
				eventPlayer.chat(n);
			}
		}
		unRegisterThread();
	}

	private void unRegisterThread() {
		// Removing an absent key does nothing, so several paths may call this.
		Hashtable<String, Long> threadList = sbPlayerListener.getThreadList();
		threadList.remove(blockCoords);
		sbPlayerListener.setThreadList(threadList);
	}

	public String getBlockCoords() {
		return blockCoords;
	}
}
