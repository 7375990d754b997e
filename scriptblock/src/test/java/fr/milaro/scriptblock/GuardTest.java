/*
 * Checks that a bound block can't be broken, and that Steve, made op for a @bypass command, can't
 * run chat commands, break or place meanwhile.
 */
package fr.milaro.scriptblock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class GuardTest extends ServerHarness
{
	@Test
	void boundBlockCannotBeBroken() throws Exception
	{
		bind("[@player Hi]", "1 63 1");
		assertEquals("Steve break cancelled\nSteve break done\n", run("break Steve 1 63 1", "break Steve 2 63 2"));
	}

	@Test
	void playerInsideBypassCannotActMeanwhile() throws Exception
	{
		// The hook runs inside the bypass, on the line its op command prints, so these actions
		// happen while Steve is still op.
		hook = line ->
		{
			if(line.equals("Steve (op) ran /time day"))
			{
				server.command("say Steve /op Steve");
				server.command("break Steve 2 63 2");
				server.command("place Steve 2 64 2");
			}
		};
		bind("[@bypass /time day]", "1 63 1");
		String out = run("click Steve 1 63 1");
		assertEquals("Steve (op) ran /time day\nSteve break cancelled\nSteve place cancelled\n", out);
		assertEquals("Steve ran /op Steve\nSteve break done\nSteve place done\n", run("say Steve /op Steve", "break Steve 2 63 2", "place Steve 2 64 2"));
	}
}
