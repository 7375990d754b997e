// Stand-in for Bukkit's old YAML configuration: a tree of nested maps, addressed by dotted paths,
// kept in its file as YAML through SnakeYAML.
package org.bukkit.util.config;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class Configuration {
	private final File file;
	private Map<Object, Object> root = new LinkedHashMap<>();

	public Configuration(File file) {
		this.file = file;
	}

	@SuppressWarnings("unchecked")
	public void load() {
		root = new LinkedHashMap<>();
		if (!file.exists()) {
			return;
		}
		// FileReader uses the platform charset, whereas Bukkit reads the file as Unicode with
		// byte-order-mark detection.
		try (Reader reader = new FileReader(file)) {
			Object tree = new Yaml().load(reader);
			if (tree instanceof Map) {
				root = (Map<Object, Object>) tree;
			}
		} catch (IOException e) {
			// Bukkit leaves an empty tree on a read failure instead of throwing.
			throw new UncheckedIOException(e);
		}
	}

	public void save() {
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		file.getAbsoluteFile().getParentFile().mkdirs();
		try (Writer writer = new FileWriter(file)) {
			new Yaml(options).dump(root, writer);
		} catch (IOException e) {
			// Bukkit's save returns false on a write failure rather than throwing.
			throw new UncheckedIOException(e);
		}
	}

	public List<String> getKeys() {
		return keys(root);
	}

	public List<String> getKeys(String path) {
		Object node = get(path);
		return node instanceof Map ? keys((Map<?, ?>) node) : null;
	}

	@SuppressWarnings("unchecked")
	public List<Object> getList(String path) {
		Object node = get(path);
		return node instanceof List ? (List<Object>) node : null;
	}

	public void setProperty(String path, Object value) {
		String[] names = path.split("\\.");
		parent(names, true).put(names[names.length - 1], value);
	}

	public void removeProperty(String path) {
		String[] names = path.split("\\.");
		Map<Object, Object> parent = parent(names, false);
		if (parent != null) {
			parent.remove(names[names.length - 1]);
		}
	}

	private Object get(String path) {
		String[] names = path.split("\\.");
		Map<Object, Object> parent = parent(names, false);
		return parent == null ? null : parent.get(names[names.length - 1]);
	}

	@SuppressWarnings("unchecked")
	private Map<Object, Object> parent(String[] names, boolean create) {
		Map<Object, Object> node = root;
		for (int i = 0; i < names.length - 1; i++) {
			Object child = node.get(names[i]);
			if (!(child instanceof Map)) {
				if (!create) {
					return null;
				}
				child = new LinkedHashMap<Object, Object>();
				node.put(names[i], child);
			}
			node = (Map<Object, Object>) child;
		}
		return node;
	}

	private static List<String> keys(Map<?, ?> node) {
		List<String> keys = new ArrayList<>();
		for (Object key : node.keySet()) {
			keys.add(String.valueOf(key));
		}
		return keys;
	}
}
