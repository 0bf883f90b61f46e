/*
 * Console fallback logger used when no other back end can be built. Debug and info lines go to
 * standard output, and warn, error and fatal lines go to standard error. Each line holds a
 * timestamp in [MM-dd HH:mm:ss] form, the level label and the message.
 */
package cn.jallara.log.adapter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SimpleLogger extends LogAdapter {

	/**
	 * SimpleDateFormat is not thread-safe, which is why formatMessage, the only user of this
	 * field, is synchronized.
	 */
	private DateFormat format = new SimpleDateFormat("[MM-dd HH:mm:ss]");
	
	protected SimpleLogger(String name) {
		super(name);
	}

	@Override
	public void debug(Object msg) {
		if(DEBUG < level) return;
		// print rather than println, because formatMessage already ends the text with a newline.
		System.out.print(formatMessage(msg,"DEBUG"));

	}

	@Override
	public void debug(Object msg, Throwable t) {
		if(DEBUG < level) return;
		System.out.print(formatMessage(msg,"DEBUG"));
		// printStackTrace writes to standard error, so for debug and info the trace appears on a
		// different stream from its message line. A null t throws NullPointerException only after
		// the message has been printed.
		t.printStackTrace();
	}

	@Override
	public void error(Object msg) {
		if(ERROR < level) return;
		System.err.print(formatMessage(msg,"ERROR"));

	}

	@Override
	public void error(Object msg, Throwable t) {
		if(ERROR < level) return;
		System.err.print(formatMessage(msg,"ERROR"));
		t.printStackTrace();
	}

	@Override
	public void fatal(Object msg) {
		if(FATAL < level) return;
		System.err.print(formatMessage(msg,"FATAL"));

	}

	@Override
	public void fatal(Object msg, Throwable t) {
		if(FATAL < level) return;
		System.err.print(formatMessage(msg,"FATAL"));
		t.printStackTrace();

	}

	@Override
	public void info(Object msg) {
		if(INFO < level) return;
		System.out.print(formatMessage(msg,"INFO"));
	}

	@Override
	public void info(Object msg, Throwable t) {
		if(INFO < level) return;
		System.out.print(formatMessage(msg,"INFO"));
		t.printStackTrace();

	}

	@Override
	public void warn(Object msg) {
		if(WARN < level) return;
		// The label is spelled WARNING, not WARN.
		System.err.print(formatMessage(msg,"WARNING"));

	}

	@Override
	public void warn(Object msg, Throwable t) {
		if(WARN < level) return;
		System.err.print(formatMessage(msg,"WARNING"));
		t.printStackTrace();
	}
	
	private synchronized String formatMessage(Object msg, String level) {
		// A null msg is printed as the text null through string concatenation.
		return format.format(new Date()) + " " + level + " - " + msg + "\n";		
	}

}
