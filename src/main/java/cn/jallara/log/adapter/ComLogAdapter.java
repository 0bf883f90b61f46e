/*
 * Forwards each Logger call to a Commons Logging Log of the same name after this library's own
 * level check. A call passes only when its level constant is at least the instance level: with
 * level WARN (3), debug and info return early while warn, error and fatal reach the Log, which
 * then applies its own configured threshold as well.
 */
package cn.jallara.log.adapter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ComLogAdapter extends LogAdapter {
    
    private Log log = null;
    
    protected ComLogAdapter(String name) {
        super(name);
        log = LogFactory.getLog(name);
        // A null Log becomes an exception, so no instance exists without a delegate and the
        // methods below never see a null log.
        if (log == null) {
            throw new IllegalStateException("Common logging is not available");
        }
    }

    @Override
    public void debug(Object msg) {
        if(DEBUG < level) return;
        log.debug(msg);
    }

    @Override
    public void debug(Object msg, Throwable t) {
        if(DEBUG < level) return;
        log.debug(msg, t);
    }

    @Override
    public void error(Object msg) {
        if(ERROR < level) return;
        log.error(msg);
    }

    @Override
    public void error(Object msg, Throwable t) {
        if(ERROR < level) return;
        log.error(msg, t);
    }

    @Override
    public void fatal(Object msg) {
        if(FATAL < level) return;
        log.fatal(msg);
    }

    @Override
    public void fatal(Object msg, Throwable t) {
        if(FATAL < level) return;
        log.fatal(msg, t);
    }

    @Override
    public void info(Object msg) {
        if(INFO < level) return;
        log.info(msg);
    }

    @Override
    public void info(Object msg, Throwable t) {
        if(INFO < level) return;
        log.info(msg, t);
    }

    @Override
    public void warn(Object msg) {
        if(WARN < level) return;
        log.warn(msg);
    }

    @Override
    public void warn(Object msg, Throwable t) {
        if(WARN < level) return;
        log.warn(msg, t);
    }
    
}
