/*
 * Base of the protocol messages: a PropertyMap of named values plus a type code. A null map
 * becomes an empty HashMap, so subclasses never get a null backing map.
 */
package cn.jallara.ics;

import cn.jallara.cfg.PropertyMap;

import java.util.HashMap;
import java.util.Map;

/**
 * 消息
 */
public class Message extends PropertyMap {
    protected static final int NOTICE = 0;
    protected static final int COMMAND = 1;
    protected static final int COMMAND_RESULT = 2;
    
    /**
     * Defaults to 0, which equals NOTICE, until a subclass sets it; Command sets COMMAND.
     */
    private int messageType;

    protected Message() {
        this(null);
    }

    protected Message(Map<String, Object> values) {
        super(values != null ? values : new HashMap<String, Object>());
    }
    
    protected int getMessageType() {
        return messageType;
    }
    
    protected void setMessageType(int messageType) {
        this.messageType = messageType;
    }
}
