/*
 * TCP server whose connections are handled by IClientHandler, each of which takes this server's
 * CommandManager when it is created; getCommandManager creates an empty manager if
 * initCommandManager was never called.
 */
package cn.jallara.ics;

import java.util.Properties;

public class IServer extends TcpServer {
    private CommandManager commandManager;
    
    public IServer(int port) {
        super(port, IClientHandler.class);
    }
    
    public IServer(String name, int port) {
        super(port, IClientHandler.class);
        getServerContext().setServerName(name);
    }
    
    public void initCommandManager(Properties prop) {
        synchronized (this) {
            commandManager = new CommandManager(prop);
        }
    }
    
    public CommandManager getCommandManager() {
        synchronized (this) {
            if(commandManager == null) commandManager = new CommandManager();
            return commandManager;
        }
    }
}
