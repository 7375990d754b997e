// Stand-in for a Bukkit event (old API): its type, and whether a listener cancelled it.
package org.bukkit.event;

public abstract class Event {
	public enum Type {
		PLAYER_COMMAND_PREPROCESS, PLAYER_INTERACT, PLAYER_MOVE, BLOCK_BREAK, BLOCK_PLACE
	}

	/**
	 * Only two of Bukkit's six priorities.
	 */
	public enum Priority {
		Normal, Highest
	}

	private final Type type;
	private boolean cancelled;

	protected Event(Type type) {
		this.type = type;
	}

	public Type getType() {
		return type;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}
}
