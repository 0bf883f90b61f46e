/*
 * Server-side handler for one client connection: each line is parsed as a message, and commands
 * run one at a time on a pooled thread through CommandHandler. CommandHandler looks up the
 * executor in the server's CommandManager and sends back its Result as one formatted line. A
 * command that arrives while another is running is answered at once with a failure result, a line
 * that fails to parse also gets a failure result, and other message types are ignored. Shutting
 * down the connection cancels the running command.
 */
package cn.jallara.ics;

import cn.jallara.exec.ExecutorPool;

import java.net.Socket;
import java.util.regex.Pattern;
import java.util.concurrent.Future;

public class IClientHandler extends SocketHandler {
    private CommandHandler executorHandler;
    
    public IClientHandler(Socket socket, ServerContext<TcpServer> context) throws Exception {
        super(socket, context);
        // One JSON message per line, so values that hold spaces arrive whole.
        setDelimiter(Pattern.compile("\r?\n"));
        // The server must be an IServer. Its CommandManager is captured once here, so a manager
        // the server replaces later is not seen by this connection.
        IServer server = (IServer)getServer();
        
        this.executorHandler = new CommandHandler(server.getCommandManager());
    }

    @Override
    public void receiveMessage(String line) {
        logger.debug("接收命令：" + line);
        
        String desc = null;
        try {
            Message msg = MessageHelper.parse(line);
            if(msg instanceof Command) {
                // Only one command per connection runs at a time; the busy reply names the running
                // command.
                Message currentCommand = executorHandler.getCurrentCommand();
                if(currentCommand != null)
                    returnResult(new Result(false, "当前正在执行[" + currentCommand + "]，请稍后执行", null));
                else
                    executorHandler.submitCommand((Command)msg);
            }
        } catch(Throwable e) {
            desc = "解析消息出现错误：" + e.getMessage();
            logger.error(desc);
            returnResult(new Result(false, desc, null));
        }
    }
    
    @Override
    public synchronized void shutdown() {
        super.shutdown();
        // Interrupts the command thread, if one is running, after socket handling stops.
        executorHandler.cancel();
    }
    
    /**
     * 向客户端返回执行结果
     * @param result
     */
    private void returnResult(Result result) {
        sendMessage(MessageHelper.format(result) + "\n");
    }
    
    /**
     * Holds this connection's single command and runs it through ExecutorPool; isRunning is the
     * busy flag that receiveMessage reads through getCurrentCommand.
     */
    private class CommandHandler implements Runnable {
        private Command command;
        private Future<?> future;
        private boolean isRunning = false;
        private CommandManager commandManager;
        
        public CommandHandler(CommandManager commandManager) {
            this.commandManager = commandManager;
        }

        @Override
        public void run() {
            Result result = null;
            try {
                isRunning = true;
                result = executeCommand(command);
            } finally {
                isRunning = false;
            }
            // Sent once the handler is free, so the client's next command is not refused as busy.
            returnResult(result);
        }
        
        private Result executeCommand(Command cmd) {
            CommandExecutor executor = commandManager.getCommandExecutor(cmd.getCommandName());
            // Unknown names, matched regardless of case, give a failure result rather than an
            // exception.
            if(executor == null) return new Result(false, "未知命令");
            
            Result result = null;
            try {
                result = executor.executeCommand(cmd);
                if(result == null) result = new Result(false, "无响应结果");
            } catch (Throwable e) {
                // An InterruptMessage ends the command with its message as the failure text and no
                // error log; any other throwable is also logged.
                if(!(e instanceof InterruptMessage)) logger.error("处理命令出现异常", e);
                result = new Result(false, e.getMessage());
            }
            return result;
        }
        
        public void submitCommand(Command cmd) {
            command = cmd;
            // Marked busy before the pooled thread starts, so a command read meanwhile is refused.
            isRunning = true;
            future = ExecutorPool.submit(this);
        }
        
        public void cancel() {
            // Interrupts the pooled thread running the command; nothing happens when no command is
            // marked running.
            if(isRunning && future != null) future.cancel(true);
        }
        
        public Message getCurrentCommand() {
            return isRunning ? command : null;
        }
    }
}
