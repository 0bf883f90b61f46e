package cn.jallara.db.hdle;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * 结果集转换器接口
 * @param <T> 目标数据类型
 */
public interface ResultSetHandler<T> {
    /**
     * 把ResultSet里面的记录转换为需要的数据格式
     * @param rs 结果集
     * @return 目标数据格式
     * @throws java.sql.SQLException
     */
    T handle(ResultSet rs) throws SQLException;

    /**
     * 停止解析
     */
    void cancel();
}
