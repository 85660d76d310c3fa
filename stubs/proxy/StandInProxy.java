/*
 * Stand-in for the BungeeCord proxy, which no package registry here serves. It is not a proxy: no
 * player can connect. It loads the plug-in jars in plugins/ through the API's own PluginManager,
 * reads console commands from standard input and gives the plug-ins what this plug-in calls: the
 * console, broadcast, a scheduler and stop. Any other member throws UnsupportedOperationException.
 */
package proxy;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class StandInProxy extends ProxyServer
{
	private final File pluginsFolder;
	private final PrintStream out;
	private final Logger logger = Logger.getLogger("StandInProxy");
	private final PluginManager pluginManager = new PluginManager(this);
	/**
	 * Console commands, scheduled tasks and the shutdown all run on this one thread, so a shutdown
	 * asked for by stop() runs only after the command or task that asked has finished.
	 */
	private final ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor();
	private final CountDownLatch stopped = new CountDownLatch(1);

	public StandInProxy(File pluginsFolder, PrintStream out)
	{
		this.pluginsFolder = pluginsFolder;
		this.out = out;
	}

	/**
	 * Run in the proxy's folder: loads plugins/, then hands each console line to the plug-ins'
	 * commands until a plug-in stops the proxy.
	 */
	public static void main(String[] args) throws InterruptedException
	{
		StandInProxy proxy = new StandInProxy(new File("plugins"), System.out);
		proxy.start();
		Thread console = new Thread(() -> {
			try
			{
				BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
				for (String line; (line = in.readLine()) != null; )
				{
					proxy.command(proxy.getConsole(), line);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		});
		console.setDaemon(true);
		console.start();
		proxy.stopped.await();
		System.exit(0);
	}

	public void start()
	{
		ProxyServer.setInstance(this);
		pluginsFolder.mkdirs();
		pluginManager.detectPlugins(pluginsFolder);
		pluginManager.loadPlugins();
		pluginManager.enablePlugins();
	}

	/**
	 * Runs a command line on the proxy's thread, as the given sender.
	 */
	public void command(CommandSender sender, String line)
	{
		thread.execute(() -> {
			if (!pluginManager.dispatchCommand(sender, line))
			{
				sender.sendMessage(new TextComponent("Unknown command: " + line));
			}
		});
	}

	/**
	 * True once the shutdown has run, waiting at most the given seconds for it.
	 */
	public boolean awaitStop(long seconds) throws InterruptedException
	{
		return stopped.await(seconds, TimeUnit.SECONDS);
	}

	@Override
	public void stop()
	{
		thread.execute(() -> {
			for (Plugin plugin : pluginManager.getPlugins())
			{
				plugin.onDisable();
			}
			thread.shutdownNow();
			stopped.countDown();
		});
	}

	@Override
	public PluginManager getPluginManager()
	{
		return pluginManager;
	}

	@Override
	public File getPluginsFolder()
	{
		return pluginsFolder;
	}

	@Override
	public Logger getLogger()
	{
		return logger;
	}

	@Override
	public void broadcast(BaseComponent message)
	{
		// Prints the plain text with a "[broadcast] " prefix to the stub's stream and reaches no
		// one. BungeeCord sends the message to every connected player.
		out.println("[broadcast] " + message.toPlainText());
	}

	@Override
	public ProxyConfig getConfig()
	{
		return (ProxyConfig) java.lang.reflect.Proxy.newProxyInstance(ProxyConfig.class.getClassLoader(),
				new Class<?>[] { ProxyConfig.class }, (config, method, args) -> {
					// Only isLogCommands is answered here, always with false, whereas BungeeCord's
					// configuration answers every getter.
					if (method.getName().equals("isLogCommands")) return false;
					throw new UnsupportedOperationException(method.getName());
				});
	}

	@Override
	public CommandSender getConsole()
	{
		// A new sender is made on each call, unlike BungeeCord, which keeps one console sender.
		// Here sendMessage(String) throws, whereas BungeeCord's console prints the message.
		return new CommandSender()
		{
			@Override
			public String getName()
			{
				return "CONSOLE";
			}

			@Override
			public void sendMessage(BaseComponent message)
			{
				out.println(message.toPlainText());
			}

			@Override
			public boolean hasPermission(String permission)
			{
				return true;
			}

			@Override public void sendMessage(String message) { throw new UnsupportedOperationException(); }
			@Override public void sendMessages(String... messages) { throw new UnsupportedOperationException(); }
			@Override public void sendMessage(BaseComponent... message) { throw new UnsupportedOperationException(); }
			@Override public Collection<String> getGroups() { throw new UnsupportedOperationException(); }
			@Override public void addGroups(String... groups) { throw new UnsupportedOperationException(); }
			@Override public void removeGroups(String... groups) { throw new UnsupportedOperationException(); }
			@Override public void setPermission(String permission, boolean value) { throw new UnsupportedOperationException(); }
			@Override public Collection<String> getPermissions() { throw new UnsupportedOperationException(); }
		};
	}

	@Override
	public TaskScheduler getScheduler()
	{
		return new TaskScheduler()
		{
			/**
			 * Runs the task after delay, then every period, until the returned task is cancelled.
			 */
			@Override
			public ScheduledTask schedule(Plugin owner, Runnable task, long delay, long period, TimeUnit unit)
			{
				// Tasks run on the stub's single proxy thread, together with commands and the
				// shutdown. BungeeCord's scheduler runs scheduled tasks on pooled threads of their
				// own, apart from the command that scheduled them.
				ScheduledFuture<?> future = thread.scheduleAtFixedRate(task, delay, period, unit);
				return new ScheduledTask()
				{
					@Override
					public void cancel()
					{
						future.cancel(false);
					}

					// getId throws here, whereas BungeeCord's tasks return their id.
					@Override public int getId() { throw new UnsupportedOperationException(); }
					@Override public Plugin getOwner() { throw new UnsupportedOperationException(); }
					@Override public Runnable getTask() { return task; }
				};
			}

			@Override public void cancel(int id) { throw new UnsupportedOperationException(); }
			@Override public void cancel(ScheduledTask task) { throw new UnsupportedOperationException(); }
			@Override public int cancel(Plugin owner) { throw new UnsupportedOperationException(); }
			@Override public ScheduledTask runAsync(Plugin owner, Runnable task) { throw new UnsupportedOperationException(); }
			@Override public ScheduledTask schedule(Plugin owner, Runnable task, long delay, TimeUnit unit) { throw new UnsupportedOperationException(); }
			@Override public Unsafe unsafe() { throw new UnsupportedOperationException(); }
		};
	}

	@Override public String getName() { throw new UnsupportedOperationException(); }
	@Override public String getVersion() { throw new UnsupportedOperationException(); }
	@Override public String getTranslation(String name, Object... args) { throw new UnsupportedOperationException(); }
	@Override public Collection<ProxiedPlayer> getPlayers() { throw new UnsupportedOperationException(); }
	@Override public ProxiedPlayer getPlayer(String name) { throw new UnsupportedOperationException(); }
	@Override public ProxiedPlayer getPlayer(UUID uuid) { throw new UnsupportedOperationException(); }
	@Override public Map<String, ServerInfo> getServers() { throw new UnsupportedOperationException(); }
	@Override public ServerInfo getServerInfo(String name) { throw new UnsupportedOperationException(); }
	@Override public ConfigurationAdapter getConfigurationAdapter() { throw new UnsupportedOperationException(); }
	@Override public void setConfigurationAdapter(ConfigurationAdapter adapter) { throw new UnsupportedOperationException(); }
	@Override public ReconnectHandler getReconnectHandler() { throw new UnsupportedOperationException(); }
	@Override public void setReconnectHandler(ReconnectHandler handler) { throw new UnsupportedOperationException(); }
	@Override public void stop(String reason) { throw new UnsupportedOperationException(); }
	@Override public void registerChannel(String channel) { throw new UnsupportedOperationException(); }
	@Override public void unregisterChannel(String channel) { throw new UnsupportedOperationException(); }
	@Override public Collection<String> getChannels() { throw new UnsupportedOperationException(); }
	@Override public String getGameVersion() { throw new UnsupportedOperationException(); }
	@Override public int getProtocolVersion() { throw new UnsupportedOperationException(); }
	@Override public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { throw new UnsupportedOperationException(); }
	@Override public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { throw new UnsupportedOperationException(); }
	@Override public int getOnlineCount() { throw new UnsupportedOperationException(); }
	@Override public void broadcast(String message) { throw new UnsupportedOperationException(); }
	@Override public void broadcast(BaseComponent... message) { throw new UnsupportedOperationException(); }
	@Override public Collection<String> getDisabledCommands() { throw new UnsupportedOperationException(); }
	@Override public Collection<ProxiedPlayer> matchPlayer(String match) { throw new UnsupportedOperationException(); }
	@Override public Title createTitle() { throw new UnsupportedOperationException(); }
	@Override public Unsafe unsafe() { throw new UnsupportedOperationException(); }
}
