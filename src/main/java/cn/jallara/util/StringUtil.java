/*
 * Static text helpers. Number parsing falls back to a default, hex encoding and decoding use
 * lookup tables built once in the static block, and text can be cut out between delimiters or
 * joined with a separator. The keyword test is handed to StringMatcher. HEX_CHAR_BYTES is derived
 * from HEX_CHARS, so the two must stay in step.
 */
package cn.jallara.util;

public class StringUtil {

	private static char[] HEX_CHARS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f',
			'A', 'B', 'C', 'D', 'E', 'F' };

	/**
	 * Maps each character code below 256 to its hex value, or -1 for anything that is not a hex
	 * digit.
	 */
	private static byte[] HEX_CHAR_BYTES = new byte[256];

	static {
		for (int i = 0; i < HEX_CHAR_BYTES.length; i++)
			HEX_CHAR_BYTES[i] = -1;
		for (int i = 0; i < HEX_CHARS.length; i++) {
			if (i >= 16) {
				// Uppercase letters sit six places after their lowercase twins, so 'A' at index 16
				// maps to 10 and 'F' at 21 maps to 15.
				HEX_CHAR_BYTES[HEX_CHARS[i]] = (byte) (i - 6);
			} else {
				HEX_CHAR_BYTES[HEX_CHARS[i]] = (byte) (i);
			}
		}
	}

	public static float toFloat(String str) {
		return toFloat(str, -1f);
	}

	/**
	 * Any exception, including one from a null or malformed string, yields def.
	 */
	public static float toFloat(String str, float def) {
		try {
			return Float.valueOf(str);
		} catch (Exception e) {
			return def;
		}
	}

	public static double toDouble(String str) {
		return toDouble(str, -1d);
	}

	public static double toDouble(String str, double def) {
		try {
			return Double.valueOf(str);
		} catch (Exception e) {
			return def;
		}
	}

	public static int toInteger(String str) {
		return toInteger(str, -1);
	}

	public static int toInteger(String str, int def) {
		try {
			return Integer.valueOf(str);
		} catch (Exception e) {
			return def;
		}
	}

	public static long toLong(String str) {
		return toLong(str, -1);
	}

	public static long toLong(String str, long def) {
		try {
			return Long.valueOf(str);
		} catch (Exception e) {
			return def;
		}
	}

	public static boolean toBoolean(String str) {
		return toBoolean(str, false);
	}

	public static boolean toBoolean(String str, boolean def) {
		try {
			return Boolean.valueOf(str);
		} catch (Exception e) {
			return def;
		}
	}

	/**
	 * 转16进制字符串
	 * 
	 * @param bytes
	 * @return
	 */
	public static String encodeHex(byte[] bytes) {
		int length = bytes.length;
		char[] buf = new char[length * 2];
		for (int i = 0; i < length; i++) {
			byte b = bytes[i];
			// Only indexes 0-15 are used, so the output is lowercase; the unsigned shift and mask
			// keep negative bytes in range, e.g. -1 gives "ff".
			buf[i * 2] = HEX_CHARS[(b >>> 4) & 0x0f];
			buf[i * 2 + 1] = HEX_CHARS[b & 0x0f];
		}
		return new String(buf);
	}

	/**
	 * 16进制字符串转字节数组
	 * 
	 * @param hex
	 * @return
	 */
	public static byte[] decodeHex(final String hex) {
		char[] chars = hex.toCharArray();
		int start = 0;
		int length = chars.length;
		// An odd digit count rounds up and the last lone digit becomes its own byte, so "abc"
		// gives 0xab, 0x0c. A 0x prefix drops one byte: "0xabc" has length 5, size 3, then 2.
		int bufSize = (length & 0x1) == 1 ? length / 2 + 1 : length / 2;
		if (length >= 2 && chars[0] == '0' && (chars[1] == 'x' || chars[1] == 'X')) {
			start = 2;
			bufSize--;
		}
		byte[] buf = new byte[bufSize];
		int idx = 0;
		for (int i = start; i < length;) {
			// Characters at or above 256 fall outside the table and count as invalid; the reported
			// position i is 1-based.
			byte h = chars[i++] < 256 ? HEX_CHAR_BYTES[chars[i - 1]] : -1;
			if (h == -1)
				throw new IllegalArgumentException("字符串[" + hex + "]第[" + i + "]个字符[" + chars[i - 1] + "]为非法16进制字符");
			if (i < length) {
				byte l = chars[i++] < 256 ? HEX_CHAR_BYTES[chars[i - 1]] : -1;
				if (l == -1)
					throw new IllegalArgumentException("字符串[" + hex + "]第[" + i + "]个字符[" + chars[i - 1] + "]为非法16进制字符");
				h = (byte) (h << 4 | l);
			}
			buf[idx++] = h;
		}
		return buf;
	}

	/**
	 * 获取子串<br>
	 * 例如：str：asd((asd(Binf(num)))cktop)cktop)a<br>
	 * 使用('(',')')获取的结果为：(asd(Binf(num)))cktop
	 * 
	 * @param str
	 *            父串
	 * @param start
	 *            开始符
	 * @param end
	 *            结束符
	 * @return 子串，若子串存在则返回子串，若子串不存在，则返回null
	 */
	public static String getSubstring(String str, int beginIndex, char start, char end) {
		if (str == null)
			return null;
		int length = str.length();
		if (beginIndex < 0 || beginIndex > str.length())
			throw new IndexOutOfBoundsException(beginIndex + " must in [0," + str.length() + "]");
		// top indexes the innermost open start character; -1 means no match has begun, so
		// characters before the first start are ignored.
		int top = -1;
		char[] stack = new char[10];
		char[] ca = str.toCharArray();
		char c;
		StringBuilder sb = null;
		for (int i = beginIndex; i < length; i++) {
			c = ca[i];
			if (c == start) {
				if (sb == null) {
					sb = new StringBuilder();
				}
				if (top > -1)
					sb.append(c);
				if (++top >= stack.length) {
					char[] temp = new char[stack.length * 2];
					System.arraycopy(stack, 0, temp, 0, stack.length);
					stack = temp;
				}
				stack[top] = c;
			} else if (top != -1) {
				if (c == end && stack[top] == start) {// 匹配
					// The outermost start is never appended and its matching end returns before
					// being appended, so the outer pair is stripped. In the javadoc example the
					// ')' after "cktop" brings top to -1 and "(asd(Binf(num)))cktop" is returned;
					// input left unbalanced returns null.
					if (--top < 0) {
						return sb.toString();
					} else {
						sb.append(c);
					}
				} else {
					sb.append(c);
				}
			}
		}
		return null;
	}

	/**
	 * 获取子串<br>
	 * 例如：str：asd((asd(Binf(num)))cktop)cktop)a<br>
	 * 使用('(',')')获取的结果为：(asd(Binf(num)))cktop
	 * 
	 * @param str
	 *            父串
	 * @param start
	 *            开始符
	 * @param end
	 *            结束符
	 * @return 子串，若子串存在则返回子串，若子串不存在，则返回null
	 */
	public static String getSubstring(String str, char start, char end) {
		return getSubstring(str, 0, start, end);
	}

	public static String getSubstring(String str, String start, String end) {
		int startIdx = str.indexOf(start);
		if (startIdx < 0)
			return null;
		// Skipping past start keeps both delimiters out of the result: "a[b]c" with "[" and "]"
		// gives "b". end is searched only after start.
		startIdx += start.length();
		int endIdx = str.indexOf(end, startIdx);
		if (endIdx < 0)
			return null;
		return str.substring(startIdx, endIdx);
	}

	public static String concat(String split, String... strs) {
		if (strs == null)
			return null;
		if (strs.length == 0)
			return "";
		StringBuilder sb = new StringBuilder();
		for (String str : strs) {
			// The separator is added only once something has been written, so empty leading items
			// add none: concat(",", "", "a") gives "a".
			if (sb.length() > 0)
				sb.append(split);
			sb.append(str);
		}
		return sb.toString();
	}

	/**
	 * 字符串关键字匹配
	 * 
	 * @param keywords
	 *            关键字
	 * @param content
	 *            内容
	 * @return
	 */
	public static boolean keywordMatches(String keywords, String content) {
		return new StringMatcher().matches(keywords, content);
	}
}
