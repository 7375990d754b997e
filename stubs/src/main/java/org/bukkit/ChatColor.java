// Stand-in for the Bukkit host's chat colours (old API): the colours the plugin sends.
package org.bukkit;

public enum ChatColor {
	/**
	 * Only three colours; Bukkit has many more.
	 */
	GREEN('a'), RED('c'), WHITE('f');

	private final char code;

	ChatColor(char code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return "\u00A7" + code;
	}

	public static String stripColor(String text) {
		return text.replaceAll("\u00A7.", "");
	}
}
