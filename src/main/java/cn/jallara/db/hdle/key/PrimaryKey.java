/*
 * Pairs a key column name with the generator that produces its values.
 */
package cn.jallara.db.hdle.key;

/**
 * 主键配置对象
 */
public class PrimaryKey {
    public String columnName;
    public PrimaryKeyGenerator generator;

    public PrimaryKey(String name, PrimaryKeyGenerator generator) {
        this.columnName = name;
        this.generator = generator;
    }
}
