/*
 * Holds one parsed console command: its name, a map from option letters to values, and the
 * CommandContext that the connection handler attaches. A flag typed without a value is stored with
 * a null value. containsOption reports whether it is present, and getOptionValue returns null or
 * the given default for it.
 */
package cn.jallara.task.console;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Command {

	private String name;
	private Map<String, String> options = new HashMap<String, String>();
	private CommandContext context = null;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns true only when every given option is present, so with no arguments it returns true.
	 */
	public boolean containsOption(String ... opts) {
		boolean result = true;
		for (String opt : opts) {
			if (!options.containsKey(opt)) {
				result = false;
				break;
			}
		}
		return result;
	}

	public void putOptionValue(String option) {
		putOptionValue(option, null);
	}

	public void putOptionValue(String opt, String value) {
		options.put(opt, value);
	}

	public String getOptionValue(String opt) {
		return getOptionValue(opt, null);
	}

	public String getOptionValue(String opt, String def) {
		String value = options.get(opt);
		// A flag stored with a null value also falls back to def, so presence must be tested with
		// containsOption.
		if (value == null) {
			value = def;
		}
		return value;
	}

	public Set<String> getOptionSet() {
		return options.keySet();
	}

	public CommandContext getContext() {
		return context;
	}

	public void setContext(CommandContext context) {
		this.context = context;
	}

}
