/*
 * Client side of the line-based command protocol: MessageHelper formats each command, which is
 * sent as one line over a TcpClient, and each incoming line is parsed back into a message. Result
 * messages go into a queue that executeCommand waits on, so a call returns the first result that
 * arrives after its command is sent. Notice messages go to NoticeProcessor, which passes them to
 * the NoticeHandler on a pooled thread in arrival order. SSL is switched on or off by replacing
 * the client's socket factory.
 */
package cn.jallara.ics;

import cn.jallara.exec.ExecutorPool;
import cn.jallara.log.Logger;
import cn.jallara.ssl.SSLHelper;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.Future;
import java.util.regex.Pattern;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

public class IClient {
    /**
     * Certificate path used by enableSSL() when called without arguments.
     */
    private static final String DEFAULT_SSL_KEY_FILE = "cn/jallara/ssl/gogant-ssl.cer";
    
    private Logger logger = Logger.getLogger(getClass());
    private Client client;
    private NoticeProcessor noticeProcessor = new NoticeProcessor();
    private NoticeHandler noticeHandler;

    public IClient(String host, int port) {
        this.client = new Client(host, port);
    }
    
    /**
     * 是否启用SSL加密传输数据
     * @return
     */
    public boolean isEnableSSL() {
    	SocketFactory factory = client.getSocketFactory();
    	return factory!=null && factory instanceof SSLSocketFactory;
    }
    
    /**
     * 启动SSL，需要依赖证书文件认证连接
     * @throws Exception
     */
    public void enableSSL() throws Exception {
    	enableSSL(DEFAULT_SSL_KEY_FILE);
    }
    
    /**
     * 启用SSL
     * @param keyFile 证书文件
     * @throws Exception
     */
    public void enableSSL(String keyFile) throws Exception {
        // isEnableSSL checks only the factory's type, so any SSLSocketFactory set here counts as
        // enabled.
        client.setSocketFactory(SSLHelper.initSSLContext(keyFile).getSocketFactory());
    }
    
    /**
     * 禁用SSL
     */
    public void disableSSL() {
    	client.setSocketFactory(SocketFactory.getDefault());
    }
    
    public NoticeHandler getNoticeHandler() {
        return noticeHandler;
    }

    public void setNoticeHandler(NoticeHandler noticeHandler) {
        this.noticeHandler = noticeHandler;
    }

    /**
     * 发送命令
     * @param cmd
     * @return
     */
    public synchronized boolean sendCommand(Command cmd) {
        // Does not wait for a reply; any result the server sends back stays queued until the next
        // executeCommand clears it.
        return client.sendMessage(MessageHelper.format(cmd) + "\n");
    }
    
    /**
     * 执行命令，并返回结果
     * @param cmd
     * @param timeout
     * @return
     */
    public synchronized Result executeCommand(Command cmd, long timeout) {
        // Discards stale results, e.g. a reply to an earlier sendCommand, so the wait below sees
        // only results that arrive after this send.
        client.clearResultQueue();
        if(!client.sendMessage(MessageHelper.format(cmd) + "\n")) return null;
        
        try {
            // A timeout of 0 waits with no time limit; a timeout, an empty wake-up or an interrupt
            // all make the call return null.
            return client.waitForResult(timeout);
        } catch (InterruptedException e) {
            return null;
        }
    }
    
    /**
     * 执行命令，并返回结果
     * @param cmd
     * @return
     */
    public synchronized Result executeCommand(Command cmd) {
        // Waits with no time limit until a result, or a null or unparseable line, arrives.
        return executeCommand(cmd, 0);
    }
    
    public void destroy() {
        client.clearResultQueue();
        client.closeConnection();
        
        // Stops notice delivery and drops queued notices after the connection is closed.
        noticeProcessor.cancel();
    }
    
    private class Client extends TcpClient {
        private Queue<Result> resultQueue = new LinkedList<Result>();
        
        public Client(String host, int port) {
            super(host, port);
            // Results and notices come one JSON message per line.
            setDelimiter(Pattern.compile("\r?\n"));
        }
        
        @Override
        public void receiveMessage(String line) {
            // A null line, or one that fails to parse, still notifies the result queue, so a
            // waiting executeCommand wakes and returns null instead of waiting on.
            Message msg = null;
            
            if(line != null) {
                logger.debug("接收结果：" + line);
                try {
                    msg = MessageHelper.parse(line);
                } catch (Throwable e) {
                    logger.error(e.getMessage());
                }
            }
            if(msg == null || msg instanceof Result) {
                synchronized (resultQueue) {
                    if(msg != null) resultQueue.add((Result)msg);
                    resultQueue.notify();
                }
            } else {
                // Notices that arrive while no handler is set are dropped; any parsed message that
                // is not a Result is treated as a Notice.
                if(noticeHandler!=null) noticeProcessor.submitNotice((Notice)msg);
            }
        }
        
        public void clearResultQueue() {
            synchronized (resultQueue) {
                resultQueue.clear();
            }
        }
        
        public Result waitForResult(long time) throws InterruptedException {
            synchronized (resultQueue) {
                // Waits once only: it takes a result that is already queued, otherwise whatever
                // poll finds after the wake-up or timeout, possibly null.
                if(resultQueue.size() == 0) resultQueue.wait(time);
                return resultQueue.poll();
            }
        }
    }
    
    /**
     * submitNotice starts a pooled task only when none is marked running, and run drains the queue
     * and stops once it is empty.
     */
    private class NoticeProcessor implements Runnable {
        private Queue<Notice> noticeQueue = new LinkedList<Notice>();
        private boolean isRunning = false;
        private Future<?> future;

        public void submitNotice(Notice notice) {
            synchronized (noticeQueue) {
                noticeQueue.add(notice);
                if(isRunning) return;
                
                isRunning = true;
                future = ExecutorPool.submit(this);
            }
        }
        
        public void cancel() {
            // Interrupts a running delivery, then drops pending notices and marks the processor
            // idle, so a later notice starts a new task.
            if(isRunning && future != null) future.cancel(true);
            
            synchronized (noticeQueue) {
                noticeQueue.clear();
                isRunning = false;
            }
        }
        
        @Override
        public void run() {
            while(isRunning) {
                Notice notice = null;
                
                synchronized (noticeQueue) {
                    notice = noticeQueue.poll();
                    // isRunning is cleared under the same lock as submitNotice, so a notice added
                    // at the same moment is either polled by this loop or starts a new task.
                    if(notice == null) {
                        isRunning = false;
                        return;
                    }
                }
                
                if(noticeHandler != null)
                    try {
                        noticeHandler.handleNotice(notice);
                    } catch (Throwable e) {
                        logger.error("处理通知出现异常：" + e.getMessage(), e);
                    }
            }
        }
    }
}
