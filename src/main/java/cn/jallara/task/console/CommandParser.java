/*
 * Turns one console line into a Command: the leading run of word characters becomes the name, and
 * each dash-prefixed letter group, with an optional value, becomes an option.
 */
package cn.jallara.task.console;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommandParser {

	private Pattern namePattern = Pattern.compile("^(\\w+)");
	/**
	 * A value follows whitespace, must not start with a dash, and runs to the next whitespace:
	 * "count -t 12 -w" gives t=12 and w with no value.
	 */
	private Pattern paramPattern = Pattern.compile("-([a-zA-Z?]+)(\\s*([\\w\\W&&[^-\\s]][\\w\\W&&[^\\s]]*))?");

	public Command parseCommand(String line) {


		Matcher m = namePattern.matcher(line);
		// Returns null when the line does not start with a word character, for example "-t 5".
		if (!m.find()) {
			return null;
		}
		Command cmd = new Command();
		cmd.setName(m.group(1));

		m = paramPattern.matcher(line);
		while (m.find()) {
			String opt = m.group(1);
			String value = m.group(3);
			cmd.putOptionValue(opt, value);
		}

		return cmd;
	}

}
