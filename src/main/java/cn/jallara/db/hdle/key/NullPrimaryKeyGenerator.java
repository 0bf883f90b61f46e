/*
 * Key strategy that always yields null instead of a generated value.
 */
package cn.jallara.db.hdle.key;

import java.sql.Connection;

/**
 * 不需要主键
 */
public class NullPrimaryKeyGenerator implements PrimaryKeyGenerator {
    @Override
    public Object generatePrimaryKey(Connection conn) {
        return null;
    }
}
