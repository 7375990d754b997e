/*
 * Binds scripts as Admin and clicks them as Steve to check what each kind of line does: messages,
 * chat and commands, @bypass as op or with a group or node, @group, $cost, @amount and @delay. It
 * also covers the lines that add or remove groups and nodes, for good or for the script's run. The
 * watch helper pairs each printed line with whether Steve holds a group and a node at that moment.
 */
package fr.milaro.scriptblock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class ScriptTest extends ServerHarness
{
	@Test
	void plainLinesAreSentOrChatted() throws Exception
	{
		bind("[@player Hi <player>][hello <player>][/spawn]", "1 63 1");
		String out = run("click Steve 1 63 1");
		// @player messages Steve, a plain line is chatted as him, and a /line runs as his command,
		// each with <player> replaced by his name.
		assertTrue(out.contains("[Steve] Hi Steve\n<Steve> hello Steve\nSteve ran /spawn"), out);
	}

	@Test
	void useNeedsItsPermission() throws Exception
	{
		bind("[@player Hi]", "1 63 1");
		// Bob lacks scriptblock.use, which the harness gives to Steve only.
		assertEquals("[Bob] You don't have permission to use this !\n", run("click Bob 1 63 1"));
	}

	@Test
	void bypassRunsTheCommandAsOpOnce() throws Exception
	{
		bind("[@bypass /give <player> 1][/list]", "1 63 1");
		String out = run("click Steve 1 63 1");
		assertTrue(out.contains("Steve (op) ran /give Steve 1\nSteve ran /list"), out);
		assertFalse(server.getPlayer("Steve").isOp());
	}

	@Test
	void bypassGivesTheGroupOrNodeForTheCommand() throws Exception
	{
		List<String> seen = watch("vip", "warp.use");
		bind("[@bypass:vip /list][@bypass:warp.use /warp]", "1 63 1");
		// Clearing drops the lines bind printed, so only the script's lines are compared.
		seen.clear();
		run("click Steve 1 63 1");
		// Each command runs while Steve holds only what its own @bypass names.
		assertEquals(List.of("Steve ran /list true false", "Steve ran /warp false true"), seen);
	}

	@Test
	void bypassTakesBackWhatItGaveWhenTheCommandFails() throws Exception
	{
		Player steve = server.getPlayer("Steve");
		hook = line ->
		{
			// Throwing from the hook makes each bypassed command fail inside the command call.
			if(line.endsWith(" ran /fail")) throw new IllegalStateException(line);
		};
		bind("[@bypass /fail]", "1 63 1");
		bind("[@bypass:vip /fail]", "2 63 2");
		bind("[@bypass:warp.use /fail]", "3 63 3");
		run("click Steve 1 63 1", "click Steve 2 63 2", "click Steve 3 63 3");
		assertFalse(steve.isOp() || permission.playerInGroup(steve, "vip") || permission.playerHas(steve, "warp.use"));
		hook = line -> {};
		// No (op) and no refusal: Steve isn't left op or stuck in the bypass.
		assertEquals("Steve ran /op Steve\n", run("say Steve /op Steve"));
		assertEquals("Steve (op) ran /fail\n", run("click Steve 1 63 1"));
	}

	@Test
	void groupLineStopsOthers() throws Exception
	{
		bind("[@group:vip][@player In]", "1 63 1");
		assertTrue(run("click Steve 1 63 1").contains("Only members of the vip group can use this !!"));
		assertTrue(run("group Steve vip", "click Steve 1 63 1").contains("[Steve] In"));
	}

	@Test
	void costIsTakenOnlyWhenAffordable() throws Exception
	{
		bind("[$cost:5][@player Paid]", "1 63 1");
		String out = run("money Steve 4", "click Steve 1 63 1");
		assertTrue(out.contains("You don't have enough money to use this !") && !out.contains("Paid"), out);
		// Adding 2 to 4 gives 6, which covers the cost and leaves 1.0 after the debit.
		out = run("money Steve 2", "click Steve 1 63 1");
		assertTrue(out.contains("Your Account has been debited of 5.00 $\n[Steve] Paid"), out);
		assertEquals(1.0, server.getServicesManager().getRegistration(net.milkbowl.vault.economy.Economy.class).getProvider().getBalance("Steve"));
	}

	@Test
	void amountCountsDownThenRemovesTheBlock() throws Exception
	{
		bind("[@amount:2][@player Charge]", "1 63 1");
		assertTrue(run("click Steve 1 63 1").contains("Charge"));
		assertTrue(file("BlocksData.yml").contains("@amount:1"));
		assertTrue(run("click Steve 1 63 1").contains("Charge"));
		assertFalse(file("BlocksData.yml").contains("1,63,1"));
		assertEquals("", run("click Steve 1 63 1"));
	}

	@Test
	void delayWaitsBeforeTheNextLine() throws Exception
	{
		bind("[@delay:1][@player Late]", "1 63 1");
		long start = System.currentTimeMillis();
		// The click is sent before run so the timing starts first; run with no lines then waits
		// for the script threads and returns what they printed.
		server.command("click Steve 1 63 1");
		assertTrue(run().contains("Late"));
		assertTrue(System.currentTimeMillis() - start >= 1000);
	}

	@Test
	void groupAndPermLinesChangeThePlayer() throws Exception
	{
		Player steve = server.getPlayer("Steve");
		List<String> seen = watch("tmp", "t.p");
		bind("[@addgroup:vip][@addperm:a.b][@tempaddgroup:tmp][@tempaddperm:t.p][@player mid][@tempremovegroup:tmp][@tempremoveperm:t.p]", "1 63 1");
		seen.clear();
		run("click Steve 1 63 1");
		// Only mid is seen, and by then both temporary grants hold; the lasting ones are checked
		// below.
		assertEquals(List.of("[Steve] mid true true"), seen);
		assertTrue(permission.playerInGroup(steve, "vip") && permission.playerHas(steve, "a.b"));
		assertFalse(permission.playerInGroup(steve, "tmp") || permission.playerHas(steve, "t.p"));

		bind("[@tempaddgroup:old][@tempremovegroup:old]", "3 63 3");
		// Steve already has old, so the temporary add and remove leave him in it.
		run("group Steve old", "click Steve 3 63 3");
		assertTrue(permission.playerInGroup(steve, "old"));

		bind("[@removegroup:vip][@removeperm:a.b]", "2 63 2");
		run("click Steve 2 63 2");
		assertFalse(permission.playerInGroup(steve, "vip") || permission.playerHas(steve, "a.b"));

		bind("[@tempaddperm:t.p][@bypass:warp.use /warp][@tempremoveperm:t.p]", "4 63 4");
		bind("[@tempaddgroup:tmp][$cost:5][@tempremovegroup:tmp]", "5 63 5");
		// Each temporary grant is taken back even when its script hits a bypass or a cost Steve
		// can't pay, since he has no money.
		run("perm Steve warp.use", "click Steve 4 63 4", "click Steve 5 63 5");
		assertFalse(permission.playerHas(steve, "t.p") || permission.playerInGroup(steve, "tmp"));
	}

	/** Records each line printed, with whether Steve is then in the group and has the node. */
	private List<String> watch(String group, String node)
	{
		Player steve = server.getPlayer("Steve");
		List<String> seen = new CopyOnWriteArrayList<String>();
		hook = line -> seen.add(line + " " + permission.playerInGroup(steve, group) + " " + permission.playerHas(steve, node));
		return seen;
	}
}
