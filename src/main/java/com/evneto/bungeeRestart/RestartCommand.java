/*
 * Handles the proxy command "bungeerestart", which requires the permission node "permission". A
 * non-player sender triggers a restart once: the shared static flag KGBbungeeRestart.restart is
 * set, then stop() is called on the instance from getInstance().
 */
package com.evneto.bungeeRestart;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class RestartCommand extends Command {
                public RestartCommand() {
                        super("bungeerestart", "permission");
                }

                public void execute(CommandSender sender, String[] args) {
                        // Only non-player senders (e.g. the console) may trigger a restart
                        if (!(sender instanceof ProxiedPlayer)) {
                                // Players get no reply at all, because this check sits inside the
                                // non-player branch.
                                if(!KGBbungeeRestart.restart){
                                        sender.sendMessage(new TextComponent("Restarting"));
                                        // The flag is set before stop(), so any later call takes
                                        // the "already in progress" branch.
                                        KGBbungeeRestart.restart=true;
                                        KGBbungeeRestart.getInstance().stop();
                                } else {
                                        sender.sendMessage(new TextComponent("Restart already in progress..."));
                                }
                        }
                }
}
