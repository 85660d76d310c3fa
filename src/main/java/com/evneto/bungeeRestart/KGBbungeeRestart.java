/*
 * A BungeeCord plugin that loads config.yml at enable, registers four commands and lets console
 * senders stop or restart the proxy now, cancel, or after a countdown. The restart commands go to
 * brcommands and the stop commands to bscommands, which share static state: the task in
 * timeCancle, the seconds in tick, the pending marks in timers, the action word and the restart
 * flag. A timed command schedules a run every 10 seconds that counts tick down, announces marks
 * and stops the proxy once no marks remain. When the plugin is disabled with restart set,
 * onDisable launches the configured runfile.
 */
package com.evneto.bungeeRestart;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class KGBbungeeRestart extends Plugin implements Listener
{
	HashMap<String, String> hm = new HashMap<String, String>();
	/**
	 * Read by onDisable; the restart paths set it true and the stop paths set it false.
	 */
	static boolean restart = false;
	
	public static PreparedStatement sampleQueryStatement;
	public static PreparedStatement sampleQueryStatement2;
	
	static ProxyServer instance;
	static Plugin plug;
	Configuration config;

	String runfile;
	/**
	 * Message templates filled in by the command handlers through their %time and %action
	 * placeholders.
	 */
	static String restartmsg;
	static String restartmsgtimer;
	static String changerestarttimer;
	static String restartcanceled;
	/**
	 * Static, so a countdown run reads whichever word the latest restart or stop command stored.
	 */
	static String action;

	/**
	 * Seconds left in the active countdown, always a multiple of 10.
	 */
	static Integer tick = 0;
	/**
	 * Handle of the active countdown, or null when none runs; restart and stop commands share it,
	 * so either one replaces or cancels the other's countdown.
	 */
	static ScheduledTask timeCancle;
	/**
	 * Marks not yet announced for the active countdown; timArray rebuilds it for each timed
	 * command.
	 */
	static ArrayList<Integer> timers;

	public static ProxyServer getInstance()
	{
		return instance;
	}
	
	@Override
	public void onEnable()
	{
		// Blocks the enabling thread for two seconds; an interrupt is printed and startup goes on.
		getLogger().info( "*** Server will continue starting in 2 seconds ***");
		try {
			Thread.sleep(TimeUnit.SECONDS.toMillis(2));
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// Must run before the config strings are read below.
		// This loads runfile before the restart command exists.
		reloadOnCommand();

		// Stored statically so the static command handlers can reach the scheduler and plugin.
		// This is set before the command is registered, so getInstance returns the proxy once
		// commands can run.
		instance = this.getProxy();
		plug = this;
		getProxy().getPluginManager().registerCommand( this, new PCbungeerestart() );
		getProxy().getPluginManager().registerCommand( this, new PCbrestart() );
		getProxy().getPluginManager().registerCommand(this, new PCbungeestop() );
		getProxy().getPluginManager().registerCommand(this, new PCbstop() );
		getProxy().getPluginManager().registerListener(this, this);
	
        getLogger().info(System.getProperty("user.dir"));

        // The templates are read only here at enable; reloadOnCommand refreshes runfile but not
        // these.
        restartmsg = config.getString("restartmsg");
        restartmsgtimer = config.getString("restartmsgtimer");
        changerestarttimer = config.getString("changerestarttimer");
        restartcanceled = config.getString("restartcanceled");

		getLogger().info("KGBbungeerestart v1.3 has been succesfully enabled!");
	}

	@Override
	public void onDisable()
	{
		// Only a restart command sets this flag; after a stop command the proxy just shuts down.
		if(restart){
			// Launch the configured run script from the working directory so the proxy starts again
			// The runfile path is resolved against the proxy's working directory.
			ProcessBuilder pb = new ProcessBuilder(System.getProperty("user.dir") + "/" + runfile, "", "");
		    try {
				// start does not wait for the script; an I/O failure is printed and nothing is
				// launched.
				pb.start();
			} catch (IOException e) {
				e.printStackTrace();
			}
			getLogger().info("KGBbungeeRestart v1.3 has been Disabled!");
		}
	}

    /**
     * Copies the bundled config.yml on first run, then loads it. Failures are printed, and the
     * bundled config.yml is used instead.
     */
    void config(){
        if(!this.getDataFolder().exists())
            this.getDataFolder().mkdir();

        File cfile = new File(getDataFolder() + "/config.yml");

        try
        {
            if(!cfile.exists()) {
                // The bundled file is copied only when none exists, so an edited config.yml is
                // kept.
                Files.copy(this.getResourceAsStream("config.yml"), cfile.toPath());
            }

            this.reloadConfig();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        // config stays null here only when the first load fails; on a later failure reloadConfig
        // keeps the previous Configuration.
        if(config == null) config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(this.getResourceAsStream("config.yml"));
    }

    public void reloadConfig()
    {
        try
        {
            // On any exception the field is left unchanged and the error is printed.
            this.config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(getDataFolder(), "/config.yml"));
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    void reloadOnCommand() {
        config();
        // config() ensures config is non-null before it is read here.
        runfile = config.getString("runfile");
        this.getLogger().info(runfile);
    }

	/**
	 * Only non-player senders act. Arguments: none means restart now, "cancel" cancels, "<n>s" or
	 * "<n>m" counts down with n at most 60.
	 * Runs under the class lock, as the countdown runs do.
	 */
	static synchronized void brcommands(final CommandSender sender, String[] args){

		// Set first so that every message from this call and from its countdown says "restart".
		action = "restart";

		// Player senders get no reply at all.
		if (!(sender instanceof ProxiedPlayer)) {
			if (args.length == 0) {
				if(timeCancle != null){
					timeCancle.cancel();
					timeCancle = null;
				}
				getInstance().stop();
				sender.sendMessage(new TextComponent("Restarting"));
				restart = true;
				return;
			} else if (args[0].equalsIgnoreCase("cancel")) {
				if(timeCancle != null){
					timeCancle.cancel();
					timeCancle = null;
					smsg(sender, restartcanceled.replace("%action", action));
					return;
				}
				smsg(sender, "%action is not in progress to cancel it.".replace("%action", action));
				return;
			}

			if (!args[0].contains("m") && !args[0].contains("s") && (args[0].contains("m") || args[0].contains("s"))) {
				smsg(sender, "");
				return;
			}

			Boolean minutes = false;
			// An "m" anywhere selects minutes; both letters are stripped before parsing, so "5m"
			// gives 5 and then 300 seconds.
			if (args[0].contains("m")) minutes = true;

			int restarttimer = 61;

			try
			{
				// Negative numbers parse: "-5s" gives -5, rounds to 0 and is raised to 10 below.
				restarttimer = Integer.parseInt(args[0].replace("m","").replace("s",""));
			}
			catch (NumberFormatException e)
			{
				smsg(sender, "");
				return;
			}

			// The limit is checked before the minutes conversion, so the longest countdown is 60m,
			// or 3600 seconds.
			if (restarttimer > 60) {
				smsg(sender, "");
				return;
			}

			if (minutes) {
				restarttimer = restarttimer * 60;
			}

			// round to the nearest 10 seconds, at least 10
			restarttimer = (restarttimer + 5) / 10 * 10;
			// For example "3s" gives (3 + 5) / 10 * 10 = 0, raised here to 10, and "45s" gives 50.
			if(restarttimer < 10) restarttimer = 10;

			// A new list for each command restores marks that an earlier countdown removed.
			timArray();

			// Marks at or above the start time are never announced; for 300 seconds 120, 60, 30,
			// 20 and 10 remain.
			Iterator<Integer> i = timers.iterator();
			while (i.hasNext()) {
				Integer s = i.next();
				if(s >= restarttimer){
					i.remove();
				}
			}

			tick = restarttimer;

			// Replacing a running countdown announces the changed time instead of a new one.
			if(timeCancle != null){
				timeCancle.cancel();
				timeCancle = null;
				smsg(sender, changerestarttimer.replace("%time", gms(tick)).replace("%action", action));
			}else{
				smsg(sender, restartmsg.replace("%time", gms(tick)).replace("%action", action));
			}

			// Runs first 10 seconds after scheduling, then every 10. For 30s the marks are 20 and
			// 10: the first run sets tick 20, the second tick 10, and the third finds the list
			// empty and stops, 30 seconds in.
			timeCancle = instance.getScheduler().schedule(plug, new Runnable() {

				@Override
				public void run() {
					synchronized (KGBbungeeRestart.class) {
						// A run that waited while a command replaced or canceled this task does nothing.
						if(timeCancle == null || timeCancle.getTask() != this) return;

						// The list empties only when the 10 mark is removed, so the stop comes
						// restarttimer seconds after scheduling; for 10 it is already empty at the
						// first run.
						if(timers.isEmpty()){
							sender.sendMessage(new TextComponent("Restarting"));
							timeCancle.cancel();
							timeCancle = null;
							getInstance().stop();
							restart = true;
							return;
						}

						tick = tick - 10;
						// This countdown line goes only to the issuing sender, while mark
						// announcements are broadcast.
						sender.sendMessage(new TextComponent("Restart in " + tick + " seconds."));

						Iterator<Integer> i = timers.iterator();
						while (i.hasNext()) {
							Integer s = i.next();
							// Marks and tick are both multiples of 10, so a run removes at most
							// one mark.
							if(s >= tick ){
								i.remove();
								smsg(sender, restartmsgtimer.replace("%time", gms(tick)).replace("%action", action));
							}
						}
					}
				}

			}, 10l, 10l, TimeUnit.SECONDS);
			return;
		}
	}

	/**
	 * The same flow as brcommands, with "stop" as the action, smsg2 for messages and restart set
	 * false on every stop path.
	 */
	static synchronized void bscommands(final CommandSender sender, String[] args){

		action = "stop";

		if (!(sender instanceof ProxiedPlayer)) {
			if (args.length == 0) {
				if(timeCancle != null){
					timeCancle.cancel();
					timeCancle = null;
				}
				getInstance().stop();
				sender.sendMessage(new TextComponent("Stopping"));
				// Cleared so that onDisable starts no script, even after an earlier restart
				// command set it.
				restart = false;
				return;
			} else if (args[0].equalsIgnoreCase("cancel")) {
				if(timeCancle != null){
					timeCancle.cancel();
					timeCancle = null;
					smsg2(sender, restartcanceled.replace("%action", action));
					return;
				}
				smsg2(sender, "%action is not in progress to cancel it.".replace("%action", action));
				return;
			}

			if (!args[0].contains("m") && !args[0].contains("s") && (args[0].contains("m") || args[0].contains("s"))) {
				smsg2(sender, "");
				return;
			}

			Boolean minutes = false;
			if (args[0].contains("m")) minutes = true;

			int restarttimer = 61;

			try
			{
				restarttimer = Integer.parseInt(args[0].replace("m","").replace("s",""));
			}
			catch (NumberFormatException e)
			{
				smsg2(sender, "");
				return;
			}

			if (restarttimer > 60) {
				smsg2(sender, "");
				return;
			}

			if (minutes) {
				restarttimer = restarttimer * 60;
			}

			// round to the nearest 10 seconds, at least 10
			restarttimer = (restarttimer + 5) / 10 * 10;
			if(restarttimer < 10) restarttimer = 10;

			timArray();

			Iterator<Integer> i = timers.iterator();
			while (i.hasNext()) {
				Integer s = i.next();
				if(s >= restarttimer){
					i.remove();
				}
			}

			tick = restarttimer;

			if(timeCancle != null){
				timeCancle.cancel();
				timeCancle = null;
				smsg2(sender, changerestarttimer.replace("%time", gms(tick)).replace("%action", action));
			}else{
				smsg2(sender, restartmsg.replace("%time", gms(tick)).replace("%action", action));
			}

			timeCancle = instance.getScheduler().schedule(plug, new Runnable() {

				@Override
				public void run() {
					synchronized (KGBbungeeRestart.class) {
						// A run that waited while a command replaced or canceled this task does nothing.
						if(timeCancle == null || timeCancle.getTask() != this) return;

						if(timers.isEmpty()){
							sender.sendMessage(new TextComponent("Stopping"));
							timeCancle.cancel();
							timeCancle = null;
							getInstance().stop();
							restart = false;
							return;
						}

						// Each run lowers tick by 10, and the sender sees the seconds left.
						tick = tick - 10;
						sender.sendMessage(new TextComponent("Stop in " + tick + " seconds."));

						Iterator<Integer> i = timers.iterator();
						while (i.hasNext()) {
							Integer s = i.next();
							if(s >= tick ){
								i.remove();
								smsg2(sender, restartmsgtimer.replace("%time", gms(tick)).replace("%action", action));
							}
						}
					}
				}

			}, 10l, 10l, TimeUnit.SECONDS);
			return;
		}
	}

	/**
	 * The callers' invalid-format message sends the usage text only to the issuing sender; any
	 * other message is broadcast to everyone with a "-> " prefix.
	 */
	private static void smsg(CommandSender tosender, String msg)
	{
		if(msg == "")
		{
			msg = "Invalid restart/stop format. Aveable format for bungeerestart/brestart 'brestart 60s' ~ 'brestart 60m',  ~ 'brestart cancel'.";
			tosender.sendMessage(new TextComponent(msg));
		}else{
			ProxyServer.getInstance().broadcast(new TextComponent("-> " + msg));
		}
	}

	/**
	 * Same as smsg, but with the usage text for the stop commands.
	 */
	private static void smsg2(CommandSender tosender, String msg)
	{
		if(msg == "")
		{
			msg = "Invalid restart/stop format. Aveable format for bungeestop/bstop 'bstop 60s' ~ 'bstop 60m',  ~ 'bstop cancel'.";
			tosender.sendMessage(new TextComponent(msg));
		}else{
			ProxyServer.getInstance().broadcast(new TextComponent("-> " + msg));
		}
	}

	private static String gms(Integer secs)
	{
		// Hours, minutes and seconds, each two digits: 3600 gives "01:00:00" and 90 gives
		// "00:01:30".
		return String.format("%02d:%02d:%02d", secs/3600, (secs%3600)/60, (secs%60));
	}

	// countdown marks (in seconds) at which the remaining time is announced
	static void timArray(){
		// Pruning and announcing only compare with >=, so order in this list does not matter.
		timers = new ArrayList<Integer>();

		timers.add(3600);
		timers.add(2700);
		timers.add(1800);
		timers.add(1200);
		timers.add(900);
		timers.add(600);
		timers.add(300);
		timers.add(120);
		timers.add(60);
		timers.add(30);
		timers.add(20);
		// The lowest mark; once it is removed the list is empty, and the next run ends the
		// countdown.
		timers.add(10);
	}

}
