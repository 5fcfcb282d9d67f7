package com.zalnoren.util.pcommands;

import java.io.PrintStream;

/*
 * Stand-in for PluggableCommands of the util library, which is not part of this project:
 * a group of commands that a console finds as a service and runs by name.
 */
public interface PluggableCommands {
	public String getGroupName();

	public String getGroupHelpMessage();

	public void executeCommand(String command, String[] params, PrintStream out);

	public CommandInfo[] getCommandsInfo();
}
