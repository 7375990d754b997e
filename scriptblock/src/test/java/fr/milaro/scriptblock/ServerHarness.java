package fr.milaro.scriptblock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.function.Consumer;

import net.milkbowl.vault.permission.Permission;

import org.bukkit.Server;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Hosts the plugin, built from plugin.yml, in the stand-in server, with a folder of its own. */
abstract class ServerHarness
{
	/**
	 * JUnit gives each test a new folder; restart keeps it, so data files carry over.
	 */
	@TempDir
	File folder;
	Server server;
	Permission permission;
	/** Called with each line the server prints, on the thread that prints it. */
	Consumer<String> hook = line -> {};
	private final ByteArrayOutputStream output = new ByteArrayOutputStream();

	@BeforeEach
	void start() throws Exception
	{
		server = new Server(folder, new PrintStream(output, true))
		{
			@Override
			public void print(String line)
			{
				super.print(line);
				hook.accept(line);
			}
		};
		// The plugin is read from target/classes, so it has to be compiled first.
		server.enable(new File("target/classes").toURI().toURL());
		permission = server.getServicesManager().getRegistration(Permission.class).getProvider();
		// Admin is op; Steve may use scripts but not create them; Bob has neither.
		run("op Admin", "perm Steve scriptblock.use");
	}

	void restart() throws Exception
	{
		server.disable();
		start();
	}

	/** Runs console lines, waits for the scripts they started, and gives what was printed meanwhile. */
	String run(String... lines) throws InterruptedException
	{
		output.reset();
		for(String line : lines)
		{
			server.command(line);
		}
		// Script lines run on ReadThread threads; joining them also waits out delays. Only threads
		// alive at this moment are joined.
		for(Thread thread : Thread.getAllStackTraces().keySet())
		{
			if(thread.getClass().getSimpleName().equals("ReadThread")) thread.join();
		}
		return output.toString();
	}

	/** Binds a script, as Admin, to the block at x y z. */
	String bind(String script, String xyz) throws InterruptedException
	{
		return run("say Admin /sbcreate " + script, "click Admin " + xyz);
	}

	String file(String name) throws IOException
	{
		return Files.readString(new File(folder, "plugins/ScriptBlock/" + name).toPath());
	}
}
