package cn.jallara.db.hdle.key;

import java.sql.Connection;

/**
 * 主键生成策略接口
 */
public interface PrimaryKeyGenerator {
    /**
     * 生成主键值
     * @param conn 数据库连接对象
     * @return 生成的主键值
     */
    Object generatePrimaryKey(Connection conn);
}
