/*
 * Drives the plugin's commands through the harness console and checks the replies and the YAML
 * files they write. It covers binding a script by a click, for use or for walking, adding to it,
 * and removing and viewing it. It also covers the refusals for missing arguments or permissions, a
 * pending action and a console sender.
 */
package fr.milaro.scriptblock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class CommandsTest extends ServerHarness
{
	@Test
	void createBindsTheScriptOnClick() throws Exception
	{
		// Each bracket becomes one list entry under the block's x,y,z key; YAML quotes the entry
		// that starts with @, since @ can't begin a plain scalar.
		assertTrue(bind("[@player Hi <player>][hello]", "1 63 1").contains("[Admin] [ScriptBlock] Text Successfully bound !"));
		assertTrue(file("BlocksData.yml").contains("1,63,1:\n  - '@player Hi <player>'\n  - hello"));
		bind("[hi][hi there]", "2 63 2");
		assertTrue(file("BlocksData.yml").contains("2,63,2:\n  - hi\n  - hi there"));
	}

	@Test
	void createIsRefused() throws Exception
	{
		assertTrue(run("say Admin /sbcreate").contains("You must add arguments !"));
		assertTrue(run("say Steve /sbcreate [hi]").contains("You don't have permission to use that command !"));
		// This create stays pending until a click, so the next one is refused.
		run("say Admin /sbcreate [one]");
		assertTrue(run("say Admin /sbcreate [two]").contains("You must validate your previous action !"));
	}

	@Test
	void createWalkWaitsForAPreviousAction() throws Exception
	{
		run("say Admin /sbcreate [one]");
		assertTrue(run("say Admin /sbcreatewalk [two]").contains("You must validate your previous action !"));
		// The refused walk create leaves the first one pending, so this click binds it in
		// BlocksData.yml, not in the walk file.
		run("click Admin 1 63 1");
		assertFalse(file("onBlocksWalkData.yml").contains("one"));
	}

	@Test
	void opCommandsUnderBypassAreForOpsOnly() throws Exception
	{
		run("perm Steve scriptblock.create");
		assertTrue(run("say Steve /sbcreate [@bypass /op Bob]").contains("Only Ops can write Op's Commands !!!"));
		run("click Steve 1 63 1");
		assertFalse(file("BlocksData.yml").contains("op Bob"));
		run("say Steve /sbcreate [@player a]", "say Steve /sbadd [@bypass /op Bob]", "click Steve 1 63 1");
		assertFalse(file("BlocksData.yml").contains("op Bob"));
		// A refused add keeps the pending script, so each click still writes only the lines
		// accepted before it: a, then b appended to the bound script.
		run("say Steve /sbadd [@player b]", "say Steve /sbadd [@bypass /op Bob]", "click Steve 1 63 1");
		assertTrue(file("BlocksData.yml").contains("1,63,1:\n  - '@player a'\n  - '@player b'\n"));
	}

	@Test
	void anotherPlayerWaitsForAPendingAction() throws Exception
	{
		run("perm Steve scriptblock.create");
		bind("[@player Bound]", "2 63 2");
		run("say Admin /sbcreate [@player Mine]");
		assertTrue(run("say Steve /sbadd [@player Yours]").contains("[Steve] [ScriptBlock] Another player must validate his action first !"));
		// A pending action blocks only other edits; Steve can still use a bound block.
		assertTrue(run("click Steve 2 63 2").contains("[Steve] Bound"));
		run("click Admin 1 63 1");
		assertTrue(file("BlocksData.yml").contains("1,63,1:\n  - '@player Mine'\n") && !file("BlocksData.yml").contains("Yours"));
		// An add on a block with no script is cancelled, which ends Admin's pending action, so
		// Steve's create is then accepted.
		assertTrue(run("say Admin /sbadd [@player More]", "click Admin 5 63 5").contains("Add Status Cancelled !"));
		assertTrue(run("say Steve /sbcreate [@player Yours]").contains("[Steve] [ScriptBlock] Click on a block to bind the text to it..."));
	}

	@Test
	void consoleIsRefused() throws Exception
	{
		List<String> said = new ArrayList<String>();
		// CommandSender has one method, so a lambda serves as a non-player sender and collects
		// what the plugin tells it.
		server.getPluginCommand("sbreload").execute(said::add, "sbreload", new String[0]);
		assertTrue(said.get(0).endsWith("[ScriptBlock] Only players can use this command !"), said.toString());
	}

	@Test
	void createWalkRunsWhenWalkedOn() throws Exception
	{
		run("say Admin /sbcreatewalk [@player Walked]", "click Admin 4 63 4");
		assertTrue(file("onBlocksWalkData.yml").contains("4,63,4"));
		assertFalse(file("BlocksData.yml").contains("4,63,4"));
		// The script runs with the feet at y 64, in the block just above the bound one; at y 70
		// nothing runs.
		assertFalse(run("move Steve 4 70 4").contains("Walked"));
		assertTrue(run("move Steve 4 64 4").contains("[Steve] Walked"));
	}

	@Test
	void walkChargesUsedUpRemoveTheBlock() throws Exception
	{
		run("say Admin /sbcreatewalk [@amount:2][@player Step]", "click Admin 4 63 4");
		// The restart makes the charge count come back from the file.
		restart();
		// Stepping to 5 64 5 takes Steve off the block before the next check steps him on again.
		run("move Steve 4 64 4", "move Steve 5 64 5");
		assertTrue(file("onBlocksWalkData.yml").contains("@amount:1"));
		assertTrue(run("move Steve 4 64 4").contains("[Steve] Step"));
		assertFalse(file("onBlocksWalkData.yml").contains("4,63,4"));
		assertFalse(file("onBlocksWalkData.yml").contains("null"));
	}

	@Test
	void addExtendsAWaitingOrABoundScript() throws Exception
	{
		run("say Admin /sbcreate [@player One]");
		assertTrue(run("say Admin /sbadd [@player Two]").contains("Command Successfully added to the Script !"));
		run("click Admin 1 63 1");
		run("say Admin /sbadd [@player Three]", "click Admin 1 63 1");
		assertTrue(file("BlocksData.yml").contains("- '@player One'\n  - '@player Two'\n  - '@player Three'"));
		String out = run("click Steve 1 63 1");
		assertTrue(out.contains("[Steve] One\n[Steve] Two\n[Steve] Three"), out);
	}

	@Test
	void removeUnbindsTheScript() throws Exception
	{
		bind("[@player Hi]", "1 63 1");
		assertTrue(run("say Admin /sbremove", "click Admin 1 63 1").contains("Text Successfully removed !"));
		assertFalse(file("BlocksData.yml").contains("1,63,1"));
		// With the binding gone, a click prints nothing at all.
		assertEquals("", run("click Steve 1 63 1"));
		assertTrue(run("say Admin /sbremove", "click Admin 1 63 1").contains("There is no Script bound to this block !"));
	}

	@Test
	void viewListsTheScript() throws Exception
	{
		bind("[@player Hi][/spawn]", "1 63 1");
		String out = run("say Admin /sbview", "click Admin 1 63 1");
		assertTrue(out.contains("[Admin] [ScriptBlock] @player Hi\n[Admin] [ScriptBlock] /spawn"), out);
	}
}
