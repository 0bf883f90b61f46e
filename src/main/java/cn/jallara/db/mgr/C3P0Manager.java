/*
 * Keeps one pooled manager per URL and username in a static table. getIntance creates a pool
 * lazily under the class lock and reuses it afterwards. destroy closes the pool and removes it
 * from the table, so a later getIntance for the same key builds a fresh pool from the given DB.
 */
package cn.jallara.db.mgr;

import cn.jallara.db.DB;

import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.beans.PropertyVetoException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;

/**
 * C3P0数据库连接池管理实现
 */
public final class C3P0Manager implements ConnectionManager {
    /**
     * Registry of live pools, keyed as url + "_@_" + username.
     */
    private static Hashtable<String, C3P0Manager> pools = new Hashtable<String, C3P0Manager>();
    private ComboPooledDataSource ds;
    private DB db;
    private String poolKey;

    private C3P0Manager(String poolKey, DB db) {
        this.db = db;
        this.poolKey = poolKey;
        ds = new ComboPooledDataSource();

        try {
            ds.setDriverClass(db.getDriver());
        } catch (PropertyVetoException e) {
            // ignore
        }
        ds.setJdbcUrl(db.getUrl());
        ds.setUser(db.getUsername());
        ds.setPassword(db.getPassword());
        // Both values are in seconds: idle connections are dropped after 30 seconds and tested
        // every 30 seconds.
        ds.setMaxIdleTime(30);
        ds.setIdleConnectionTestPeriod(30);

        if (db.getTestQuery() != null) {
            ds.setPreferredTestQuery(db.getTestQuery());
        }
        ds.setInitialPoolSize(db.getInitPoolSize());
        ds.setMaxPoolSize(db.getMaxPoolSize());
        ds.setMinPoolSize(db.getMinPoolSize());
        ds.setAcquireIncrement(db.getAcquireIncrement());
        // Keeps the pool usable after the acquire retries are used up, instead of marking it
        // broken.
        ds.setBreakAfterAcquireFailure(false);
        ds.setAcquireRetryDelay(db.getAcquireRetryDelay());
        ds.setAcquireRetryAttempts(db.getAcquireRetryAttempts());
    }

    /**
     * 获取对应数据库的数据连接池实例
     * 连接池保留的使用规则是<code>Url_@_Username</code>
     *
     * @param db 数据库连接信息
     * @return 连接池
     */
    public synchronized static ConnectionManager getIntance(DB db) {
        if (db == null) {
            throw new NullPointerException();
        }

        // For example, url "jdbc:x" and user "u" give the key "jdbc:x_@_u". The same URL and user
        // with a different password reuse the existing pool and its original settings.
        String key = db.getUrl() + "_@_" + db.getUsername();
        C3P0Manager mgr = pools.get(key);
        if (mgr == null) {
            mgr = new C3P0Manager(key, db);
            pools.put(key, mgr);
        }

        return mgr;
    }

    /**
     * Repeat calls do nothing once ds and db are null.
     */
    public synchronized void destroy() {
        if (ds != null) {
            try {
                ds.close();
            } catch (Exception e) {
                // 这里无法处理异常
            }
            ds = null;
        }

        if (db != null) {
            pools.remove(poolKey);
            db = null;
        }
    }

    public DB getDbInfo() {
        return db;
    }

    public void closeConnection(Connection conn) {
        DB.close(conn);
    }

    public Connection getConnection() throws SQLException {
        // A local copy, since destroy may null the field between the check and the call.
        ComboPooledDataSource ds = this.ds;
        if (ds == null) {
            throw new SQLException("Pool is not available");
        }

        return ds.getConnection();
    }

    /**
     * Becomes false once destroy has closed the pool.
     */
    public boolean isAvailable() {
        return ds != null;
    }
}
