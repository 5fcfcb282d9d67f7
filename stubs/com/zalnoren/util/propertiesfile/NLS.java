package com.zalnoren.util.propertiesfile;

/*
 * Stand-in for NLS of the util library, which is not part of this project:
 * formats messages by putting the text of the n-th value in place of {n}.
 */
public class NLS {
	public static String fmt(String pattern, Object... values) {
		StringBuffer sb = new StringBuffer(pattern.length() + 16);
		int i = 0;
		while (i < pattern.length()) {
			int open = pattern.indexOf('{', i);
			int close = (open < 0) ? -1 : pattern.indexOf('}', open);
			if (close < 0) {
				break;
			}
			sb.append(pattern, i, open);
			String index = pattern.substring(open + 1, close);
			try {
				sb.append(values[Integer.parseInt(index)]);
			} catch (RuntimeException notAnIndex) {
				sb.append('{').append(index).append('}');
			}
			i = close + 1;
		}
		return sb.append(pattern.substring(i)).toString();
	}
}
