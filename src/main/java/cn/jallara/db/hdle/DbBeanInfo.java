/*
 * Holds the mapping that DbBeanHolder builds for one bean class. DbBeanHolder, in the same
 * package, fills it through the protected setters, and BeanHandler reads it through the getters.
 * The getters return the stored map objects themselves, so a change made through them reaches
 * every handler that shares the cached instance.
 */
package cn.jallara.db.hdle;

import cn.jallara.db.hdle.key.PrimaryKey;
import cn.jallara.db.hdle.key.UnionKey;

import java.lang.reflect.Method;
import java.util.Map;

public class DbBeanInfo {
    private String tableName;//Table注解的值，无注解时为类名
    private PrimaryKey primaryKey;
    private UnionKey unionKey;//联合主键
    /**
     * <大写的域名,大写的列名>
     * 不包括Exclude的域
     */
    private Map<String, String> fieldNameMap;
    /**
     * 用于存储列名到get方法的映射
     */
    private Map<String, Method> readMethodMap;
    /**
     * Setters keyed by upper-case column name. The value is null for a property with no setter.
     */
    private Map<String, Method> writeMethodMap;
    /**
     * Property types keyed by upper-case column name. BeanHandler uses them to pick the JDBC
     * getter.
     */
    private Map<String, Class<?>> fieldTypeMap;

    protected void setTableName(String tableName) {
        this.tableName = tableName;
    }

    protected void setPrimaryKey(PrimaryKey pk) {
        this.primaryKey = pk;
    }

    protected void setUnionKey(UnionKey unionKey) {
        this.unionKey = unionKey;
    }


    protected void setFieldNameMap(Map<String, String> fieldNameMap) {
        this.fieldNameMap = fieldNameMap;
    }

    protected void setReadMethodMap(Map<String, Method> readMethodMap) {
        this.readMethodMap = readMethodMap;
    }

    protected void setWriteMethodMap(Map<String, Method> writeMethodMap) {
        this.writeMethodMap = writeMethodMap;
    }

    protected void setFieldTypeMap(Map<String, Class<?>> fieldTypeMap) {
        this.fieldTypeMap = fieldTypeMap;
    }


    public String getTableName() {
        return tableName;
    }

    public PrimaryKey getPrimaryKey() {
        return primaryKey;
    }

    public UnionKey getUnionKey() {
        return unionKey;
    }

    public Map<String, String> getFieldNameMap() {
        return fieldNameMap;
    }

    public Map<String, Method> getReadMethodMap() {
        return readMethodMap;
    }

    public Map<String, Method> getWriteMethodMap() {
        return writeMethodMap;
    }

    public Map<String, Class<?>> getFieldTypeMap() {
        return fieldTypeMap;
    }


}
