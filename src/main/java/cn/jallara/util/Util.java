/*
 * Converts dotted IPv4 text to and from a 32-bit value held in a long, plus a one-character XML
 * escape; main prints a round trip.
 */
package cn.jallara.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Util {

	public static long ip32ToLong(String ip) {
		Matcher m = Pattern.compile("(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})").matcher(ip);
		long value = 0;
		if (m.find()) {
			for (int i = 1; i <= m.groupCount(); i++) {
				int t = Integer.valueOf(m.group(i));
				value = value << 8;
				value += t;
			}
		} else {
			value = -1;
		}
		return value;
	}

	public static String longToIp32(long value) {
		String ip = null;
		for (int i = 0; i < 4; i++) {
			// Octet i is bits i*8 to i*8+7; each is prepended, so the lowest octet ends up last.
			long v = (value % (long) Math.pow(2, ((i + 1) * 8))) >> (i * 8);
			ip = ip == null ? (String.valueOf(v)) : (String.valueOf(v) + "." + ip);
		}
		return ip;
	}

	public static String escapeCharacter(String c) {
		if (c.equals("<")) {
			return "&lt;";
		} else if (c.equals(">")) {
			return "&gt;";
		} else if (c.equals("&")) {
			return "&amp;";
		} else if (c.equals("\"")) {
			return "&quot;";
		} else if (c.equals("'")) {
			return "&apos;";
		} else {
			return c;
		}
	}
	
	public static void main(String[] args) {
		long value = ip32ToLong("203.0.113.48");
		System.out.println(value);
		System.out.println(longToIp32(value));
	}
}
