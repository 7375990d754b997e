// Stand-in for Bukkit's plugin manager (old API): the enabled plugins' names, and the listeners
// registered for each event type, called when the server fires an event of that type.
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockListener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerListener;
import org.bukkit.event.player.PlayerMoveEvent;

public class PluginManager {
	private final Set<String> enabled = new HashSet<>();
	private final Map<Event.Type, List<Listener>> listeners = new EnumMap<>(Event.Type.class);

	public void enable(String name) {
		enabled.add(name);
	}

	public boolean isPluginEnabled(String name) {
		return enabled.contains(name);
	}

	/**
	 * Priority and plugin are ignored, so listeners run in registration order, unlike Bukkit's
	 * priority order.
	 */
	public void registerEvent(Event.Type type, Listener listener, Event.Priority priority, Plugin plugin) {
		listeners.computeIfAbsent(type, key -> new ArrayList<>()).add(listener);
	}

	public void callEvent(Event event) {
		for (Listener listener : listeners.getOrDefault(event.getType(), List.of())) {
			// A listener's exception propagates here, whereas Bukkit logs it; events of any other
			// type reach no listener.
			switch (event.getType()) {
			case PLAYER_COMMAND_PREPROCESS:
				((PlayerListener) listener).onPlayerCommandPreprocess((PlayerCommandPreprocessEvent) event);
				break;
			case PLAYER_INTERACT:
				((PlayerListener) listener).onPlayerInteract((PlayerInteractEvent) event);
				break;
			case PLAYER_MOVE:
				((PlayerListener) listener).onPlayerMove((PlayerMoveEvent) event);
				break;
			case BLOCK_BREAK:
				((BlockListener) listener).onBlockBreak((BlockBreakEvent) event);
				break;
			case BLOCK_PLACE:
				((BlockListener) listener).onBlockPlace((BlockPlaceEvent) event);
				break;
			}
		}
	}
}
