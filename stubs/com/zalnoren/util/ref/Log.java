package com.zalnoren.util.ref;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;

import org.osgi.framework.BundleContext;

/*
 * Stand-in for Log of the util library, which is not part of this project.
 * Levels: 1 error, 2 warning, 3 info, 4 debug. An entry up to the log level is kept in the file
 * log.txt of the bundle's data area, one up to the print level is printed on the console.
 */
public class Log {
	private static final String[] LEVELS = {"", "ERROR", "WARNING", "INFO", "DEBUG"};

	private int logLevel = 3;
	private int printLevel = 2;
	private PrintStream file;

	public Log(BundleContext bc, boolean append) {
		try {
			file = new PrintStream(new FileOutputStream(bc.getDataFile("log.txt"), append), true);
		} catch (IOException | RuntimeException exc) {
			System.out.println("[WARNING] The log is not kept: " + exc);
		}
	}

	public void setLogLevel(int level) {
		logLevel = level;
	}

	public void setPrintLevel(int level) {
		printLevel = level;
	}

	public void debug(String message, Throwable thr) {
		log(4, message, thr);
	}

	public void warning(String message, Throwable thr) {
		log(2, message, thr);
	}

	public void error(String message, Throwable thr) {
		log(1, message, thr);
	}

	public synchronized void close() {
		if (file != null) {
			file.close();
			file = null;
		}
	}

	private synchronized void log(int level, String message, Throwable thr) {
		String entry = '[' + LEVELS[level] + "] " + message;
		if (level <= logLevel && file != null) {
			file.println(new Date() + " " + entry);
			if (thr != null) {
				thr.printStackTrace(file);
			}
		}
		if (level <= printLevel) {
			System.out.println(entry);
			if (thr != null) {
				thr.printStackTrace(System.out);
			}
		}
	}
}
