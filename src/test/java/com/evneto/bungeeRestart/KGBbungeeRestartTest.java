package com.evneto.bungeeRestart;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import proxy.StandInProxy;

/**
 * Each test starts the stand-in proxy as stubs/start.sh does, in a process of its own (the plug-in
 * keeps its countdown in static fields): the plug-in's jar in plugins/ of a run folder, commands
 * typed on the console.
 */
class KGBbungeeRestartTest
{
	/**
	 * The jar, test-classes, classpath.txt and classes/config.yml are all read from here. The path
	 * is made absolute so it still resolves after the child process is given the run folder as its
	 * working directory.
	 */
	private static final Path TARGET = Paths.get("target").toAbsolutePath();

	@TempDir
	Path run;
	private Process proxy;
	private final BlockingQueue<String> output = new LinkedBlockingQueue<>();

	@AfterEach
	void kill()
	{
		// Kills any proxy a test left running, such as one still counting down, so it cannot
		// outlive its test.
		if (proxy != null) proxy.destroyForcibly();
	}

	/**
	 * The run folder's plugins/, holding the built jar.
	 */
	private Path plugins() throws IOException
	{
		Path plugins = Files.createDirectories(run.resolve("plugins"));
		// REPLACE_EXISTING lets the config test call start() a second time in the same run folder,
		// where the jar is already present.
		Files.copy(TARGET.resolve("KGBbungeeRestart.jar"), plugins.resolve("KGBbungeeRestart.jar"), StandardCopyOption.REPLACE_EXISTING);
		return plugins;
	}

	private void start() throws Exception
	{
		plugins();
		// test-classes comes first so proxy.StandInProxy is found. The libraries listed in
		// classpath.txt follow it.
		String classpath = TARGET.resolve("test-classes") + File.pathSeparator + Files.readString(TARGET.resolve("classpath.txt"));
		// The run folder becomes the working directory, so plugins/ and the plugin's user.dir both
		// point there. stderr is merged so stack traces reach the queue too.
		proxy = new ProcessBuilder("java", "-cp", classpath, "proxy.StandInProxy").directory(run.toFile()).redirectErrorStream(true).start();
		// The reader captures this local rather than the field, so it keeps reading its own
		// process after a second start() reassigns proxy.
		Process started = proxy;
		Thread reader = new Thread(() -> started.inputReader().lines().forEach(output::add));
		reader.setDaemon(true);
		reader.start();
		// Lines printed before the enable message are consumed here, so later until() calls start
		// after it.
		until("Enabled plugin KGBbungeeRestart");
	}

	private void send(String command) throws IOException
	{
		proxy.getOutputStream().write((command + "\n").getBytes());
		proxy.getOutputStream().flush();
	}

	/**
	 * The lines printed since the last call, up to the first that contains the text.
	 */
	private List<String> until(String text) throws InterruptedException
	{
		List<String> lines = new ArrayList<>();
		// The isEmpty check avoids get(-1) on the first pass. The loop ends at the first line that
		// contains the text.
		while (lines.isEmpty() || !lines.get(lines.size() - 1).contains(text))
		{
			// Each line gets up to 30 seconds. A timeout fails with the lines seen so far.
			String line = output.poll(30, SECONDS);
			assertNotNull(line, "no line with '" + text + "' after " + lines);
			lines.add(line);
		}
		return lines;
	}

	/**
	 * The runfile named in the bundled config: a script that leaves the returned file.
	 */
	private Path runfile() throws IOException
	{
		// onDisable starts the script without setting a directory, so it inherits the proxy's
		// working directory, and "launched" appears in the run folder.
		Path script = Files.writeString(run.resolve("start.sh"), "#!/bin/sh\ntouch launched\n");
		assertTrue(script.toFile().setExecutable(true));
		return run.resolve("launched");
	}

	private void assertStopped(Path launched, boolean launches) throws InterruptedException
	{
		assertTrue(proxy.waitFor(10, SECONDS));
		// The relaunched script is not waited on, so its file is polled for up to 30 × 100 ms = 3
		// seconds after the proxy has exited.
		for (int i = 0; i < 30 && !Files.exists(launched); i++) Thread.sleep(100);
		// Comparing with equals also proves that no file appears when launches is false.
		assertEquals(launches, Files.exists(launched));
	}

	@Test
	void enableCopiesTheBundledConfigOnlyOnFirstRunAndRegistersTheFourCommands() throws Exception
	{
		start();
		Path config = run.resolve("plugins/KGBbungeeRestart/config.yml");
		// The first start must leave an exact copy of the bundled config.yml.
		assertEquals(Files.readString(TARGET.resolve("classes/config.yml")), Files.readString(config));
		for (String command : List.of("bungeerestart", "brestart", "bungeestop", "bstop"))
		{
			// With no countdown running, "cancel" yields the not-in-progress reply, which proves
			// each of the four names is registered.
			send(command + " cancel");
			until("is not in progress to cancel it.");
		}
		proxy.destroy();
		proxy.waitFor();

		// The copied config is edited before the second start, which must keep the edit and
		// broadcast the edited restartmsg.
		String own = Files.readString(config).replace("The proxy will", "Own message:");
		Files.writeString(config, own);
		start();
		assertEquals(own, Files.readString(config));
		send("brestart 30s");
		until("[broadcast] -> Own message: restart in 00:00:30.");
	}

	@Test
	void restartNowStopsTheProxyAndLaunchesTheRunfile() throws Exception
	{
		Path launched = runfile();
		start();
		send("brestart");
		until("Restarting");
		assertStopped(launched, true);
	}

	@Test
	void timedRestartAnnouncesOnlyTheMarksBelowItsStartThenLaunchesTheRunfile() throws Exception
	{
		Path launched = runfile();
		start();
		send("brestart 20s");
		// Traced: 20s drops the marks 20 and above, leaving only 10. The first run lowers tick to
		// 10, prints the line and announces the 10 mark. The second run finds no marks left and
		// restarts.
		assertEquals(List.of("[broadcast] -> The proxy will restart in 00:00:20.", "Restart in 10 seconds.",
				"[broadcast] -> 00:00:10 left until the restart.", "Restarting"), until("Restarting"));
		assertStopped(launched, true);
	}

	@Test
	void stopNowStopsTheProxyWithoutTheRunfile() throws Exception
	{
		Path launched = runfile();
		start();
		send("bstop");
		until("Stopping");
		assertStopped(launched, false);
	}

	@Test
	void timedStopStopsTheProxyWithoutTheRunfile() throws Exception
	{
		Path launched = runfile();
		start();
		send("bstop 10s");
		// 10s drops every mark, so the first run, 10 seconds in, stops at once and prints no "Stop
		// in" line.
		assertEquals(List.of("[broadcast] -> The proxy will stop in 00:00:10.", "Stopping"), until("Stopping"));
		assertStopped(launched, false);
	}

	@Test
	void aSecondTimedCommandReplacesTheRunningCountdown() throws Exception
	{
		start();
		send("bstop 60s");
		send("brestart 30s");
		until("[broadcast] -> The restart time has been changed to 00:00:30.");
		// The new countdown starts at 30, so its first run prints 20 and nothing from the replaced
		// 60-second stop follows.
		assertEquals("Restart in 20 seconds.", until(" seconds.").get(0));
	}

	@Test
	void cancelEndsTheRunningCountdownOrSaysThatNoneRuns() throws Exception
	{
		start();
		send("brestart cancel");
		until("[broadcast] -> restart is not in progress to cancel it.");
		send("bstop 10s");
		send("bstop cancel");
		until("[broadcast] -> The stop has been canceled.");
		// Waiting 12 seconds outlasts the 10-second countdown. The proxy still running with
		// nothing printed shows the canceled task never ran.
		assertFalse(proxy.waitFor(12, SECONDS));
		assertTrue(output.isEmpty(), output.toString());
	}

	@Test
	void aBadTimeSendsTheUsageToTheSenderOnlyAndStartsNothing() throws Exception
	{
		start();
		send("brestart 61s");
		// 61 fails the at-most-60 check. The usage text goes only to the sender, so it has no
		// "[broadcast]" prefix.
		assertEquals(List.of("Invalid restart/stop format. Aveable format for bungeerestart/brestart 'brestart 60s' ~ 'brestart 60m',  ~ 'brestart cancel'."), until("Invalid"));
		send("bstop abc");
		assertEquals(List.of("Invalid restart/stop format. Aveable format for bungeestop/bstop 'bstop 60s' ~ 'bstop 60m',  ~ 'bstop cancel'."), until("Invalid"));
		send("brestart cancel");
		// The reply proves neither bad command left a countdown running.
		until("[broadcast] -> restart is not in progress to cancel it.");
	}

	@Test
	void timesAreRoundedToTenSecondsAndAtMostSixtyOfTheirUnit() throws Exception
	{
		start();
		// "60m" is the largest accepted value, giving 3600 seconds. "30" has no suffix and counts
		// as seconds.
		String[][] times = { { "44s", "00:00:40" }, { "45s", "00:00:50" }, { "3s", "00:00:10" }, { "60m", "01:00:00" }, { "30", "00:00:30" } };
		for (String[] time : times)
		{
			send("brestart " + time[0]);
			// From the second command on, the announcement is the time-changed message, because
			// each command replaces the previous countdown. Both kinds end with the time and a
			// period.
			List<String> lines = until("00:");
			assertTrue(lines.get(lines.size() - 1).endsWith(" " + time[1] + "."), time[0] + ": " + lines);
		}
	}

	@Test
	void commandsFromAPlayerDoNothing() throws Exception
	{
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Runs in this JVM and prints into the buffer. start() also sets the static ProxyServer
		// instance for this JVM.
		StandInProxy inJvm = new StandInProxy(plugins().toFile(), new PrintStream(printed, true));
		inJvm.start();
		List<String> calls = new ArrayList<>();
		// A dynamic ProxiedPlayer that records any method called on it and returns null, so any
		// contact with the player shows in calls.
		ProxiedPlayer player = (ProxiedPlayer) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ProxiedPlayer.class }, (self, method, args) -> {
					calls.add(method.getName());
					return null;
				});
		for (Map.Entry<String, Command> command : inJvm.getPluginManager().getCommands())
		{
			command.getValue().execute(player, new String[0]);
			command.getValue().execute(player, new String[] { "10s" });
		}
		// A one-second wait with no shutdown shows that neither the immediate form nor the timed
		// form stopped the proxy.
		assertFalse(inJvm.awaitStop(1));
		assertEquals(List.of(), calls);
		// Nothing was broadcast or sent to the console.
		assertEquals("", printed.toString());
	}
}
