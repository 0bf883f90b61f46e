/*
 * Forwards each Logger call to a log4j Logger of the same name after this library's level check.
 * The constructor also decides whether log4j counts as configured. It walks from the named logger
 * up through its parents to the root, and it accepts the logger once any of them has an appender.
 * When none has one, it throws. LoggerFactory turns that exception into a fallback to another back
 * end.
 */
package cn.jallara.log.adapter;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;

public class Log4jAdapter extends LogAdapter {

    private Logger logger = null;
    
    protected Log4jAdapter(String name) {
        super(name);
        
        logger =  Logger.getLogger(name);

        
        // getParent returns a Category, so the walk is typed as the log4j Category superclass
        // rather than Logger.
        Category path = logger;
        boolean hasAppenders = false;

        // The root has no parent, so the loop ends there after checking every ancestor.
        while (path != null) {
            hasAppenders = path.getAllAppenders().hasMoreElements();
            if (hasAppenders) {
                break;
            }
            path = path.getParent();
        }

        
        if (!hasAppenders) {
            throw new IllegalStateException("Log4j is not available");
        }
        
    }

    @Override
    public void debug(Object msg) {
        if(DEBUG < level) return;
        logger.debug(msg);
    }

    @Override
    public void debug(Object msg, Throwable t) {
        if(DEBUG < level) return;
        logger.debug(msg, t);
    }

    @Override
    public void error(Object msg) {
        if(ERROR < level) return;
        logger.error(msg);
    }

    @Override
    public void error(Object msg, Throwable t) {
        if(ERROR < level) return;
        logger.error(msg, t);
    }

    @Override
    public void fatal(Object msg) {
        if(FATAL < level) return;
        logger.fatal(msg);
    }

    @Override
    public void fatal(Object msg, Throwable t) {
        if(FATAL < level) return;
        logger.fatal(msg, t);
    }

    @Override
    public void info(Object msg) {
        if(INFO < level) return;
        logger.info(msg);

    }

    @Override
    public void info(Object msg, Throwable t) {
        if(INFO < level) return;
        logger.info(msg, t);
    }

    @Override
    public void warn(Object msg) {
        if(WARN < level) return;
        logger.warn(msg);
    }

    @Override
    public void warn(Object msg, Throwable t) {
        if(WARN < level) return;
        logger.warn(msg, t);
    }

}
