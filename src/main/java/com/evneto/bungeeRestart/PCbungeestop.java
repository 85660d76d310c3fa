/*
 * Registers the bungeestop command under the permission node "permission"; it acts exactly like
 * bstop through bscommands.
 */
package com.evneto.bungeeRestart;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.plugin.Command;

public class PCbungeestop extends Command
{
	public PCbungeestop()
	{
		super("bungeestop", "permission");
	}
	
	@Override
	public void execute(CommandSender sender, String[] args)
	{
				KGBbungeeRestart.bscommands(sender, args);
	}

}
