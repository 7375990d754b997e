package fr.milaro.scriptblock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CommandsTest extends ServerHarness
{
	@Test
	void createBindsTheScriptOnClick() throws Exception
	{
		assertTrue(bind("[@player Hi <player>][hello]", "1 63 1").contains("[Admin] [ScriptBlock] Text Successfully bound !"));
		assertTrue(file("BlocksData.yml").contains("1,63,1:\n  - '@player Hi <player>'\n  - hello"));
	}

	@Test
	void createIsRefused() throws Exception
	{
		assertTrue(run("say Admin /sbcreate").contains("You must add arguments !"));
		assertTrue(run("say Steve /sbcreate [hi]").contains("You don't have permission to use that command !"));
		run("say Admin /sbcreate [one]");
		assertTrue(run("say Admin /sbcreate [two]").contains("You must validate your previous action !"));
	}

	@Test
	void createWalkWaitsForAPreviousAction() throws Exception
	{
		run("say Admin /sbcreate [one]");
		assertTrue(run("say Admin /sbcreatewalk [two]").contains("You must validate your previous action !"));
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
	}

	@Test
	void createWalkRunsWhenWalkedOn() throws Exception
	{
		run("say Admin /sbcreatewalk [@player Walked]", "click Admin 4 63 4");
		assertTrue(file("onBlocksWalkData.yml").contains("4,63,4"));
		assertFalse(file("BlocksData.yml").contains("4,63,4"));
		assertFalse(run("move Steve 4 70 4").contains("Walked"));
		assertTrue(run("move Steve 4 64 4").contains("[Steve] Walked"));
	}

	@Test
	void walkChargesUsedUpRemoveTheBlock() throws Exception
	{
		run("say Admin /sbcreatewalk [@amount:2][@player Step]", "click Admin 4 63 4");
		restart();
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
