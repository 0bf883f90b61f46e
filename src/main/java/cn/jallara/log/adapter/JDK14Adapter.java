/*
 * Forwards each Logger call to a java.util.logging Logger of the same name after this library's
 * level check. The five levels map to four JDK levels: DEBUG to FINE, INFO to INFO, WARN to
 * WARNING, and both ERROR and FATAL to SEVERE. A null message becomes an empty string, because
 * Logger.log takes a String.
 */
package cn.jallara.log.adapter;

import java.util.logging.Level;
import java.util.logging.Logger;

public class JDK14Adapter extends LogAdapter {

    private Logger log = null;
    
    protected JDK14Adapter(String name) {
        super(name);
        // Logger.getLogger returns the logger registered under this name, creating it for a name
        // not seen yet.
        log =  Logger.getLogger(name);
        if(log == null) {
            throw new IllegalStateException("JDK14 logger is not available");
        }        
    }

    @Override
    public void debug(Object msg) {
        // FINE sits below the JDK's usual default threshold of INFO, so a debug call that passes
        // this check can still be discarded unless the JDK logging configuration lowers that
        // threshold.
        if(DEBUG < level) return;
        log.log(Level.FINE, msg == null?"":msg.toString());
    }

    @Override
    public void debug(Object msg, Throwable t) {
        if(DEBUG < level) return;
        log.log(Level.FINE, msg == null?"":msg.toString(), t);        
    }

    @Override
    public void error(Object msg) {
        if(ERROR < level) return;
        log.log(Level.SEVERE, msg == null?"":msg.toString());                
    }

    @Override
    public void error(Object msg, Throwable t) {
        if(ERROR < level) return;
        log.log(Level.SEVERE,  msg == null?"":msg.toString(), t);            
    }

    @Override
    public void fatal(Object msg) {
        // SEVERE is the highest standard JDK level, so fatal entries look the same as error
        // entries in the output.
        if(FATAL < level) return;
        log.log(Level.SEVERE, msg == null?"":msg.toString());            
    }

    @Override
    public void fatal(Object msg, Throwable t) {
        if(FATAL < level) return;
        log.log(Level.SEVERE, msg == null?"":msg.toString(), t);            
    }

    @Override
    public void info(Object msg) {
        if(INFO < level) return;
        log.log(Level.INFO, msg == null?"":msg.toString());        
    }

    @Override
    public void info(Object msg, Throwable t) {
        if(INFO < level) return;
        log.log(Level.INFO, msg == null?"":msg.toString(), t);        
    }

    @Override
    public void warn(Object msg) {
        if(WARN < level) return;
        log.log(Level.WARNING, msg == null?"":msg.toString());            
    }

    @Override
    public void warn(Object msg, Throwable t) {
        if(WARN < level) return;
        log.log(Level.WARNING, msg == null?"":msg.toString(), t);            
    }
    
    
}
