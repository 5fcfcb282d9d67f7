package com.zalnoren.util.pcommands;

import java.io.PrintStream;
import java.util.Arrays;

/*
 * Stand-in for PCommandsUtils of the util library, which is not part of this project:
 * helpers that lay out console output in lines of 79 columns.
 */
public class PCommandsUtils {
	public static final int LINE_WIDTH = 79;

	public static void printChars(PrintStream out, char c, int count, boolean newLine) {
		for (int i = 0; i < count; i++) {
			out.print(c);
		}
		if (newLine) {
			out.println();
		}
	}

	/**
	 * Pads a field of the given width after used chars were written into it.
	 * @return how many chars the field ran over its width
	 */
	public static int printSpaces(PrintStream out, int width, int used) {
		printChars(out, ' ', width - used, false);
		return Math.max(used - width, 0);
	}

	/**
	 * Writes text from the current position, which is column + over, and ends the line.
	 * Text that passes the line width is wrapped, at a space where there is one, onto
	 * lines that start at column.
	 */
	public static void fillColumn(PrintStream out, int column, String text, int over) {
		int room = Math.max(LINE_WIDTH - column - over, 1);
		while (text.length() > room) {
			int cut = text.lastIndexOf(' ', room);
			if (cut <= 0) {
				cut = room;
			}
			out.println(text.substring(0, cut));
			text = text.substring(cut).trim();
			printChars(out, ' ', column, false);
			room = Math.max(LINE_WIDTH - column, 1);
		}
		out.println(text);
	}

	public static void sort(String[] array, boolean ascending, boolean ignoreCase) {
		Arrays.sort(array, ignoreCase ? String.CASE_INSENSITIVE_ORDER : null);
		if (!ascending) {
			for (int i = 0, j = array.length - 1; i < j; i++, j--) {
				String s = array[i];
				array[i] = array[j];
				array[j] = s;
			}
		}
	}
}
