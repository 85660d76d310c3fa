/*
 * Registers the bungeerestart command under the permission node "permission"; it acts exactly like
 * brestart through brcommands.
 */
package com.evneto.bungeeRestart;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.plugin.Command;

public class PCbungeerestart extends Command
{
	public PCbungeerestart()
	{
		super("bungeerestart", "permission");
	}
	
	@Override
	public void execute(CommandSender sender, String[] args)
	{
		KGBbungeeRestart.brcommands(sender, args);
	}

}
