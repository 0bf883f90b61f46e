/*
 * Command message sent to the server: a command name plus an optional map of values, with its type
 * fixed to COMMAND; Message turns a null map into an empty one.
 */
package cn.jallara.ics;

import java.util.Map;

/**
 * 命令消息，该消息发送给服务端
 */
public class Command extends Message {
    private String commandName;

    public Command(String commandName) {
        this(commandName, null);
    }
    
    public Command(String commandName, Map<String, Object> values) {
        super(values);
        setMessageType(COMMAND);
        this.commandName = commandName;
    }
    
    /**
     * 获取命令名
     * @return
     */
    public String getCommandName() {
        return commandName;
    }
}
