package console;

import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PCommandsUtils;
import com.zalnoren.util.pcommands.PluggableCommands;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;

/*
 * Stand-in for the console of the host framework that this bundle was written for, which is not
 * part of this project. It starts Apache Felix embedded with the served bundles that the UserAdmin
 * extension runs on and this bundle, then hands typed lines to the PluggableCommands services.
 */
public class Console {
	/** Packages shared by the framework and plain classpath code: a console, a test. */
	static final String SHARED_PACKAGES = "org.osgi.service.useradmin;version=1.1.1,"
			+ "com.zalnoren.util.pcommands;version=1.0.0,"
			+ "com.zalnoren.mbs.services.useradmin;version=1.0.0";

	/**
	 * Starts the framework with the given properties, then installs and starts the jars of
	 * target/bundles in the order of their names, and this bundle, target/security.jar.
	 */
	public static Framework start(Map<String, String> config) throws Exception {
		Map<String, String> props = new HashMap<String, String>();
		props.put(Constants.FRAMEWORK_STORAGE, "target/felix-cache");
		props.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		props.putAll(config);
		props.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, SHARED_PACKAGES);

		Framework framework = new FrameworkFactory().newFramework(props);
		framework.start();
		BundleContext bc = framework.getBundleContext();

		File[] jars = new File("target/bundles").listFiles();
		if (jars == null) {
			throw new IllegalStateException("target/bundles is missing: build the project first");
		}
		Arrays.sort(jars);
		List<File> files = new ArrayList<File>(Arrays.asList(jars));
		files.add(new File("target/security.jar"));
		List<Bundle> bundles = new ArrayList<Bundle>();
		for (File file : files) {
			bundles.add(bc.installBundle(file.toURI().toString()));
		}
		for (Bundle bundle : bundles) {
			bundle.start();
		}
		return framework;
	}

	public static void main(String[] args) throws Exception {
		Framework framework = start(new HashMap<String, String>());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		System.out.println("Type help, <group> <command> [params], or exit.");
		String line;
		while ((line = in.readLine()) != null && !line.trim().equals("exit")) {
			execute(framework.getBundleContext(), line, System.out);
		}
		framework.stop();
		framework.waitForStop(0);
	}

	/**
	 * Runs one typed line: help, help group, or group command [params]. An exception is printed
	 * as one line.
	 */
	public static void execute(BundleContext bc, String line, PrintStream out) {
		try {
			run(bc, line.trim().split("\\s+"), out);
		} catch (Exception exc) {
			out.println(exc);
		}
	}

	static void run(BundleContext bc, String[] words, PrintStream out) throws Exception {
		if (words[0].length() == 0) {
			return;
		}
		if (words[0].equals("help") && words.length == 1) {
			for (PluggableCommands group : groups(bc)) {
				out.print(group.getGroupName());
				out.print(" - ");
				out.println(group.getGroupHelpMessage());
			}
			return;
		}
		String name = words[0].equals("help") ? words[1] : words[0];
		for (PluggableCommands group : groups(bc)) {
			if (group.getGroupName().equals(name)) {
				if (words[0].equals("help")) {
					printHelp(group, out);
				} else if (words.length < 2) {
					out.println("Type a command of group " + name + ", or help " + name);
				} else {
					group.executeCommand(words[1], Arrays.copyOfRange(words, 2, words.length), out);
				}
				return;
			}
		}
		out.println("No such group: " + name);
	}

	static List<PluggableCommands> groups(BundleContext bc) throws Exception {
		List<PluggableCommands> groups = new ArrayList<PluggableCommands>();
		ServiceReference[] refs = bc.getServiceReferences(PluggableCommands.class.getName(), null);
		for (int i = 0; refs != null && i < refs.length; i++) {
			PluggableCommands group = (PluggableCommands) bc.getService(refs[i]);
			if (group != null) {
				groups.add(group);
			}
		}
		return groups;
	}

	static void printHelp(PluggableCommands group, PrintStream out) {
		out.println(group.getGroupName() + " - " + group.getGroupHelpMessage());
		CommandInfo[] commands = group.getCommandsInfo();
		for (int i = 0; i < commands.length; i++) {
			String names = "  " + String.join("|", commands[i].getNames());
			out.print(names);
			int over = PCommandsUtils.printSpaces(out, 24, names.length());
			PCommandsUtils.fillColumn(out, 24, commands[i].getDescription(), over);
			String[] params = commands[i].getParams();
			for (int j = 0; params != null && j + 1 < params.length; j += 2) {
				String param = "    " + params[j];
				out.print(param);
				over = PCommandsUtils.printSpaces(out, 24, param.length());
				PCommandsUtils.fillColumn(out, 24, params[j + 1], over);
			}
		}
	}
}
