/*
 * Registers the brestart command under the permission node "permission" and hands every call to
 * brcommands.
 */
package com.evneto.bungeeRestart;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.plugin.Command;

public class PCbrestart extends Command
{
	public PCbrestart()
	{
		super("brestart", "permission");
	}
	
	@Override
	public void execute(CommandSender sender, String[] args)
	{
		KGBbungeeRestart.brcommands(sender, args);
	}

}
