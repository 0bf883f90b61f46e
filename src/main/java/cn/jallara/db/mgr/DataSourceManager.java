/*
 * Wraps a DataSource supplied from outside and hands out its connections. Returning a connection
 * closes it, and no database settings are available from this manager.
 */
package cn.jallara.db.mgr;

import cn.jallara.db.DB;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * 实现对数据源的管理
 */
public class DataSourceManager implements ConnectionManager {
    private DataSource ds;

    public DataSourceManager(DataSource ds) {
        if (ds == null) {
            throw new NullPointerException();
        }
        this.ds = ds;
    }

    public Connection getConnection() throws SQLException {
        if (ds == null) {
            throw new SQLException("DataSource is not available");
        }

        return ds.getConnection();
    }

    public void closeConnection(Connection conn) {
        DB.close(conn);
    }

    /**
     * Only drops the reference and leaves the DataSource open. Afterwards getConnection throws
     * SQLException and isAvailable returns false.
     */
    public void destroy() {
        ds = null;
    }

    public DB getDbInfo() {
        throw new UnsupportedOperationException("无法从数据源[DataSource]获取数据库连接信息");
    }

    public boolean isAvailable() {
        return ds != null;
    }
}
