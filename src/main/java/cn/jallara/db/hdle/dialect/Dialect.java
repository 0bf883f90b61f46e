package cn.jallara.db.hdle.dialect;

import cn.jallara.db.hdle.ExecuteParam;
import cn.jallara.db.hdle.key.PrimaryKey;

import java.util.Map;
import java.util.Set;

/**
 * SQL生成器抽象类
 */
public abstract class Dialect {
    /**
     * 判断该数据库服务对于自动增加健值操作的支持
     * @return true--支持自动生成键值
     */
    public abstract boolean isSupportAutoGenerateKey();

    /**
     * Joins the names with commas in the set's iteration order. An empty set selects every column
     * with "*".
     */
    public String buildSelectFields(Set<String> fieldNames) {
        StringBuilder sb = new StringBuilder();
        for (String field : fieldNames) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(field);
        }

        if (sb.length() == 0) {
            return "*";
        } else {
            return sb.toString();
        }
    }

    /**
     * 生成对应数据库的查询SQL语句和参数集合
     * @param selectFields 需要查询的字段
     * @param tableName 表名称，包含schema
     * @param fields 字段名称集合
     * @param params 查询参数集合
     * @return SQL和参数
     */
    public abstract ExecuteParam buildSelect(String selectFields, String tableName, String[] fields, Object[] params);

    /**
     * Builds an INSERT statement and its bind values for the given column values.
     */
    public abstract ExecuteParam buildSave(String tableName, PrimaryKey pkInfo, Map<String, Object> values);

    /**
     * setParams supplies the SET clause and keyParams the WHERE clause.
     */
    public abstract ExecuteParam buildUpdate(String tableName, Map<String, Object> setParams, Map<String, Object> keyParams);

    /**
     * fields and params are matched by index and combined into the WHERE clause.
     */
    public abstract ExecuteParam buildDelete(String tableName, String[] fields, Object[] params);

    /**
     * 创建对应数据库支持的分页查询SQL
     * @param originSql 原始的查询SQL
     * @param pageSize 每页大小
     * @param pageNo 需要查询的页码
     * @return 分页查询SQL
     */
    public abstract String buildPageSql(String originSql, int pageSize, int pageNo);
}
