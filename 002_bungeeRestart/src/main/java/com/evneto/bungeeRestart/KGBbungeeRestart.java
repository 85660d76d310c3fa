package com.evneto.bungeeRestart;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class KGBbungeeRestart extends Plugin implements Listener {
    HashMap<String, String> hm = new HashMap<String, String>();
    static boolean restart = false;
    public static PreparedStatement sampleQueryStatement;
    public static PreparedStatement sampleQueryStatement2;
    private static ProxyServer instance;
    Configuration config;
    String runfile;

    public static ProxyServer getInstance() {
        return instance;
    }

    public void onEnable() {
        this.getLogger().info("*** Server will continue starting in 2 seconds ***");
        try {
            Thread.sleep(TimeUnit.SECONDS.toMillis(2));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // This is set before the command is registered, so getInstance returns the proxy once
        // commands can run.
        instance = this.getProxy();
        this.getProxy().getPluginManager().registerListener(this, this);
        // This loads runfile before the restart command exists.
        reloadOnCommand();
        this.getProxy().getPluginManager().registerCommand(this, new RestartCommand());
        this.getLogger().info("KGBbungeeRestart v1.1 has been enabled!");
    }

    public void onDisable() {
        // The relaunch happens only when the static restart flag is true; a normal shutdown starts
        // nothing.
        if (restart == true) {
            // Launch the configured run script from the working directory so the proxy starts again
            ProcessBuilder pb = new ProcessBuilder(System.getProperty("user.dir") + "/" + runfile, "", "");
            try {
                // The started process is not waited on, so the proxy keeps shutting down. If it
                // cannot start, the error is only printed.
                pb.start();
            } catch (IOException e) {
                e.printStackTrace();
            }
            this.getLogger().info("KGBbungeeRestart v1.1 has been Disabled!");
        }
    }

    void config() {
        if (!getDataFolder().exists()) {
            getDataFolder().mkdir();
        }

        File cfile = new File(getDataFolder() + "/config.yml");
        try {
            // The bundled default is copied only on first run, so an existing config is never
            // overwritten.
            if (!cfile.exists()) {
                Files.copy(getResourceAsStream("config.yml"), cfile.toPath());
            }
            reloadConfig();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void reloadConfig() {
        try {
            // If loading fails, config keeps its previous value.
            config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(getDataFolder(), "/config.yml"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void reloadOnCommand() {
        config();
        runfile = config.getString("runfile");
        this.getLogger().info(runfile);
    }
}
