/*
 * Abstract logging facade that hands out back-end adapters through LoggerFactory and lets each
 * adapter filter calls by a numeric level. The levels run from DEBUG (1) to FATAL (5). The
 * adapters drop a call whose constant is below the instance level.
 */
package cn.jallara.log;

import cn.jallara.log.adapter.LoggerFactory;

public abstract class Logger {
	
	public final static int DEBUG = 1;
	public final static int INFO = 2;
	public final static int WARN = 3;
	public final static int ERROR = 4;
	public final static int FATAL = 5;
	
	/**
	 * Changing this affects only loggers built afterwards, because each instance copies it once.
	 */
	private static int defaultLevel = INFO;

	public static int getDefaultLevel() {
		return defaultLevel;
	}

	public static void setDefaultLevel(int defaultLevel) {
		Logger.defaultLevel = defaultLevel;
	}

	public static Logger getLogger(String name) {
		return LoggerFactory.newLoggerAdapter(name);
	}
	
	public static Logger getLogger(Class<?> clazz) {		
		return getLogger(clazz.getName());
	}
	
	/**
	 * Copied from defaultLevel at construction and then independent of it.
	 */
	protected int level = defaultLevel;
	
	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public abstract void debug(Object msg) ;
	
	public abstract void debug(Object msg, Throwable t);
	
	public abstract void error(Object msg);
	
	public abstract void error(Object msg, Throwable t);
	
	public abstract void fatal(Object msg);
	
	public abstract void fatal(Object msg, Throwable t);
	
	
	public abstract void info(Object msg);
	
	public abstract void info(Object msg, Throwable t);
	
	public abstract void warn(Object msg);
	
	public abstract void warn(Object msg, Throwable t);
}
