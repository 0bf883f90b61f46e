/*
 * Keeps one connection that is created lazily and shared. getConnection lends it and marks it
 * busy, while closeConnection only marks it free and restarts the idle timer. A CircularExecutor,
 * given this object and a 5000 ms interval, runs checkConnection, which destroys a free connection
 * once it is closed, idle past maxIdleTime, or fails the test query. getConnection starts the
 * executor and destroy shuts it down.
 */
package cn.jallara.db.mgr;

import cn.jallara.db.DB;
import cn.jallara.exec.CircularExecutor;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.TimeUnit;

/**
 * 默认的数据库连接管理器
 * 直接操作单一连接，空闲超过设置的时间后自动断开
 */
public final class DefaultManager implements ConnectionManager, Runnable {
    private CircularExecutor executor;
    private Connection conn = null;
    private DB db = null;
    private boolean isConnFree = true;
    private long lastFreeTime = System.currentTimeMillis();
    private long lastTestTime = System.currentTimeMillis();
    private long maxIdleTime;

    public DefaultManager(DB db) {
        if (db == null) {
            throw new NullPointerException();
        }

        this.db = db;
        // The setting is taken as seconds; a value of zero or less falls back to 60000 ms.
        this.maxIdleTime = db.getMaxIdleTime() * 1000;
        if (maxIdleTime <= 0) {
            maxIdleTime = 60000;
        }
        this.executor = new CircularExecutor(this, "DefaultConnectionManagerChecker", 5000, TimeUnit.MILLISECONDS);
    }

    public void run() {
        checkConnection();
    }

    private synchronized void checkConnection() {
        // A borrowed connection is never checked or closed out from under its caller.
        if (conn == null || !isConnFree) {
            return;
        }

        try {
            // 1.首先判断已经不可用的连接
            // 2.判断连接是否超过设置的时间
            if (conn.isClosed() || (System.currentTimeMillis() - lastFreeTime) > maxIdleTime) {
                destroy();
                return;
            }

            // 3.判断是否设置了测试查询语句
            if (db.getTestQuery() == null) {
                return;
            }

            // 4.若设置了测试语句，并且超过30秒没有测试过，就进行测试
            if ((System.currentTimeMillis() - lastTestTime) >= 30000) {
                Statement stmt = null;
                ResultSet rs = null;
                try {
                    stmt = conn.createStatement();
                    rs = stmt.executeQuery(db.getTestQuery());
                } catch (Exception e) {
                    destroy();
                } finally {
                    DB.close(rs);
                    DB.close(stmt);
                }
                // The time is updated even after a failed test, which has already destroyed the
                // connection.
                lastTestTime = System.currentTimeMillis();
            }
        } catch (Exception e) {
            // 默认调用不应当报错
            destroy();
        }
    }

    /**
     * Also stops the checker, and resets the flag so the next getConnection starts fresh.
     * getConnection reopens the connection and restarts the checker when needed.
     */
    public synchronized void destroy() {
        if (conn != null) {
            DB.close(conn);
            conn = null;
        }

        executor.shutdown();
        isConnFree = true;
    }

    /**
     * The argument is ignored, and the shared connection stays open for reuse.
     */
    public synchronized void closeConnection(Connection conn) {
        lastFreeTime = System.currentTimeMillis();
        isConnFree = true;
    }

    /**
     * Every caller receives the same Connection object. A null or closed connection is reopened
     * from the current DB settings.
     */
    public synchronized Connection getConnection() throws SQLException {
        if (conn == null || conn.isClosed()) {
            conn = DB.createConnection(db);
        }

        isConnFree = false;

        if (!executor.isRunning()) {
            executor.startup();
        }
        return conn;
    }

    /**
     * Replaces the settings and closes the current connection, so the next getConnection opens a
     * connection with the new DB.
     */
    public synchronized void reset(DB db) {
        if (db == null) {
            throw new NullPointerException();
        }
        this.db = db;
        // Closes the connection even while it is lent out, because isConnFree is not checked here.
        DB.close(this.conn);
        this.conn = null;
    }

    public DB getDbInfo() {
        return db;
    }

    public boolean isAvailable() {
        // Always true, since a connection is opened on demand even after destroy.
        return true;
    }
}
