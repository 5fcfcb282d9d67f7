package com.zalnoren.util.pcommands;

/*
 * Stand-in for CommandInfo of the util library, which is not part of this project:
 * the names of a command, its description and its parameters as pairs of name and description.
 */
public class CommandInfo {
	private String[] names;
	private String description;
	private String[] params;

	public CommandInfo(String[] names, String description, String[] params) {
		this.names = names;
		this.description = description;
		this.params = params;
	}

	public String[] getNames() {
		return names;
	}

	public String getDescription() {
		return description;
	}

	public String[] getParams() {
		return params;
	}
}
