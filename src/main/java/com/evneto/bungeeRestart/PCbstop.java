/*
 * Registers the bstop command under the permission node "permission" and hands every call to
 * bscommands.
 */
package com.evneto.bungeeRestart;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.plugin.Command;

public class PCbstop extends Command
{
	public PCbstop()
	{
		super("bstop", "permission");
	}
	
	@Override
	public void execute(CommandSender sender, String[] args)
	{
			KGBbungeeRestart.bscommands(sender, args);
	}

}
