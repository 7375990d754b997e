/*
 * Checks the data files kept under plugins/ScriptBlock across restarts: the serialized cooldown
 * table and its disabledTime entry, the import of a serialized legacy block table into
 * BlocksData.yml, and a reload of hand-edited YAML. Each check stops the server, rewrites or
 * corrupts a file with SLAPI or plain text, then starts it again.
 */
package fr.milaro.scriptblock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedList;

import org.junit.jupiter.api.Test;

class DataFilesTest extends ServerHarness
{
	@Test
	void cooldownIsKeptAcrossRestartAndPushedOnByTheTimeOff() throws Exception
	{
		File data = new File(folder, "plugins/ScriptBlock");
		assertTrue(new File(data, "BlocksData/Cooldowns.dat").exists());
		assertTrue(new File(data, "BlocksData.yml").exists());
		assertTrue(new File(data, "onBlocksWalkData.yml").exists());

		bind("[@cooldown:1][@player Cooled]", "1 63 1");
		assertTrue(run("click Steve 1 63 1").contains("[Steve] Cooled"));
		assertTrue(run("click Steve 1 63 1").contains("You must wait 0 H 0 mins"));

		server.disable();
		String path = new File(data, "BlocksData/Cooldowns.dat").getPath();
		Hashtable<String, long[]> cooldowns = (Hashtable<String, long[]>) SLAPI.load(path);
		long off = cooldowns.get("disabledTime")[0];
		assertTrue(Math.abs(System.currentTimeMillis() - off) < 5000);
		// Moving disabledTime two hours back makes the server seem off for two hours, and the wait
		// after start grows by that much, from 0 H to 2 H.
		cooldowns.put("disabledTime", new long[] {off - 2 * 3600 * 1000});
		SLAPI.save(cooldowns, path);

		start();
		String out = run("click Steve 1 63 1");
		assertTrue(out.contains("You must wait 2 H"), out);

		server.disable();
		cooldowns = (Hashtable<String, long[]>) SLAPI.load(path);
		// Without disabledTime nothing is added, and the wait saved at the last stop still reads 2
		// H.
		cooldowns.remove("disabledTime");
		SLAPI.save(cooldowns, path);
		start();
		assertTrue(run("click Steve 1 63 1").contains("You must wait 2 H"));

		server.disable();
		// An unreadable table leaves no cooldowns, so the script runs again.
		Files.writeString(new File(path).toPath(), "not a saved map");
		start();
		assertTrue(run("click Steve 1 63 1").contains("[Steve] Cooled"));
	}

	@Test
	void legacyBlocksDataIsMergedIntoYml() throws Exception
	{
		server.disable();
		File data = new File(folder, "plugins/ScriptBlock/BlocksData");
		Hashtable<String, LinkedList<String>> legacy = new Hashtable<String, LinkedList<String>>();
		legacy.put("world,2,63,2", new LinkedList<String>(Arrays.asList("@player Old")));
		SLAPI.save(legacy, new File(data, "BlocksData.dat").getPath());

		start();
		assertTrue(file("BlocksData.yml").contains("@player Old"));
		// The legacy file is renamed to OLD_BlocksData.dat once merged.
		assertFalse(new File(data, "BlocksData.dat").exists());
		assertTrue(new File(data, "OLD_BlocksData.dat").exists());
		assertTrue(run("click Steve 2 63 2").contains("[Steve] Old"));

		server.disable();
		// A corrupt legacy file is left where it is, and the YAML entry survives.
		Files.writeString(new File(data, "BlocksData.dat").toPath(), "not a saved map");
		start();
		assertTrue(run("click Steve 2 63 2").contains("[Steve] Old"));
		assertTrue(new File(data, "BlocksData.dat").exists());
	}

	@Test
	void reloadTakesInEditedYml() throws Exception
	{
		Files.writeString(new File(folder, "plugins/ScriptBlock/BlocksData.yml").toPath(), "world:\n  3,63,3:\n  - '@player Edited'\n");
		// An edit to the file counts only after /sbreload.
		assertEquals("", run("click Steve 3 63 3"));
		assertTrue(run("say Admin /sbreload").contains("BlocksData.yml is now reloaded !"));
		assertTrue(run("click Steve 3 63 3").contains("[Steve] Edited"));
	}
}
