/*
 * Chooses a logging back end on the first request and caches the choice in logType. The first call
 * tries log4j, then java.util.logging, and finally SimpleLogger, which cannot fail. Every later
 * call builds the cached type directly through newLogger.
 */
package cn.jallara.log.adapter;

import cn.jallara.log.Logger;

public class LoggerFactory {
    
    private final static int SIMPLE = 1;
    private final static int LOG4J = 2;    
    private final static int JDK14 = 3;
    /**
     * 0 means no back end has been chosen yet; the first call of newLoggerAdapter sets it to one
     * of the three constants above.
     */
    private static int logType = 0;
    
    public static Logger newLoggerAdapter(String name) {
    	Logger logger = null;
    	if(logType > 0) {
    		// The chosen back end may refuse a name (log4j once no appender is configured any
    		// more); SimpleLogger then stands in rather than returning null.
    		logger = newLogger(logType,name);
    		return logger != null ? logger : new SimpleLogger(name);
    	} else {
    		logger = newLog4jAdapter(name);
    		if(logger != null) {
    			logType = LOG4J;
    			return logger;
    		}
    		logger = newJDK14Adapter(name);
    		if(logger != null) {
    			logType = JDK14;
    			return logger;
    		}    		
    		logger = new SimpleLogger(name);
    		logType = SIMPLE;
    		return logger;
    	}
    }
    
    private static Logger newLogger(int type, String name) {
    	switch (type) {    	
	        case LOG4J:
	            return newLog4jAdapter(name);
	        case JDK14:
	            return newJDK14Adapter(name);	            
	        // Reached for SIMPLE.
	        default:
	            return new SimpleLogger(name);
	        }    
    }
    
    private static Logger newLog4jAdapter(String name) {
    	try {
    		return new Log4jAdapter(name);
    	} catch (Throwable e) {
    		return null;
    	}
    }
    
    private static Logger newJDK14Adapter(String name) {
    	try {
    		return new JDK14Adapter(name);
    	} catch (Throwable e) {
    		return null;
    	}
    }

}
