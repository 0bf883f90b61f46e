package cn.jallara.db.mgr;

import cn.jallara.db.DB;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * 数据库连接管理接口
 */
public interface ConnectionManager {
    /**
     * 获取一个连接
     *
     * @return 数据库连接
     * @throws SQLException
     */
    Connection getConnection() throws SQLException;

    /**
     * 关闭连接
     *
     * @param conn 需要关闭的连接
     */
    void closeConnection(Connection conn);

    /**
     * 销毁连接池
     */
    void destroy();

    /**
     * 判断该管理器是否可用
     *
     * @return 是否可用
     */
    boolean isAvailable();

    /**
     * 获取数据库信息
     *
     * @return 数据库信息
     */
    DB getDbInfo();
}
