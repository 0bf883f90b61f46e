/*
 * Builds parameterised SQL for select, insert, update and delete, using "?" placeholders. Each
 * builder returns an ExecuteParam whose parameter array lines up one-to-one with the placeholders
 * in its SQL. Paging is not supported at this level, and isSupportAutoGenerateKey reports false;
 * subclasses override both for specific databases.
 */
package cn.jallara.db.hdle.dialect;

import cn.jallara.db.hdle.ExecuteParam;
import cn.jallara.db.hdle.key.PrimaryKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AnsiDialect extends Dialect {
    /**
     * The WHERE keyword is always appended, so fields needs at least one name. params is passed
     * through unchanged and must follow the order of fields. For example, fields {"ID","NAME"}
     * with selectFields "*" gives "SELECT * FROM T WHERE ID=? AND NAME=?".
     */
    public ExecuteParam buildSelect(String selectFields, String tableName, String[] fields, Object[] params) {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ").append(selectFields).append(" FROM ").append(tableName).append(" WHERE ");
        boolean flag = false;
        for (String field : fields) {
            if (flag) {
                sb.append(" AND ");
            } else {
                flag = true;
            }
            sb.append(field).append("=?");
        }

        ExecuteParam param = new ExecuteParam();
        param.setSql(sb.toString());
        param.setParams(params);

        return param;
    }

    /**
     * Column order follows the iteration order of the values map. For example, {A=1, B=null,
     * C="x"} gives "INSERT INTO T (A,C) VALUES (?,?)" with params [1, "x"].
     */
    public ExecuteParam buildSave(String tableName, PrimaryKey pkInfo, Map<String, Object> values) {
        List<Object> list = new ArrayList<Object>();
        StringBuilder fsb = new StringBuilder();
        StringBuilder psb = new StringBuilder();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            // A null value leaves its column out of the INSERT entirely rather than binding null.
            if (value == null) {
                continue;
            }

            if (fsb.length() > 0) {
                fsb.append(",");
                psb.append(",");
            }
            fsb.append(entry.getKey());
            psb.append("?");

            list.add(value);
        }

        StringBuilder sb = new StringBuilder();
        sb.append("INSERT INTO ").append(tableName).append(" (").append(fsb).append(") VALUES (").append(psb).append(")");

        ExecuteParam param = new ExecuteParam();
        param.setSql(sb.toString());
        param.setParams(list.toArray(new Object[list.size()]));

        return param;
    }

    /**
     * SET values are bound first and key values after them, matching the placeholder order. Unlike
     * buildSave, null SET values are kept and bound as null. For example, {A=1} with key {ID=7}
     * gives "UPDATE T SET A=? WHERE ID=?" with params [1, 7].
     */
    public ExecuteParam buildUpdate(String tableName, Map<String, Object> setParams, Map<String, Object> keyParams) {
        boolean flag = false;
        List<Object> list = new ArrayList<Object>();
        StringBuilder sb = new StringBuilder();
        sb.append("UPDATE ").append(tableName).append(" SET ");
        for (Map.Entry<String, Object> entry : setParams.entrySet()) {
            String field = entry.getKey();
            Object value = entry.getValue();

            if (flag) {
                sb.append(",");
            } else {
                flag = true;
            }

            sb.append(field).append("=?");
            list.add(value);
        }

        sb.append(" WHERE ");

        flag = false;
        for (Map.Entry<String, Object> entry : keyParams.entrySet()) {
            String field = entry.getKey();
            Object value = entry.getValue();

            if (flag) {
                sb.append(" AND ");
            } else {
                flag = true;
            }

            sb.append(field).append("=?");
            list.add(value);
        }

        Object[] pa = new Object[list.size()];
        list.toArray(pa);
        ExecuteParam param = new ExecuteParam();
        param.setSql(sb.toString());
        param.setParams(pa);

        return param;
    }

    public ExecuteParam buildDelete(String tableName, String[] fields, Object[] params) {
        StringBuilder sb = new StringBuilder();
        sb.append("DELETE FROM ").append(tableName).append(" WHERE ");

        boolean flag = false;
        List<Object> list = new ArrayList<Object>();

        for (int i = 0; i < fields.length; i++) {
            String field = fields[i];
            // params is read by the same index as fields. A shorter params array throws
            // ArrayIndexOutOfBoundsException, and any extra entries are ignored.
            Object value = params[i];

            if (flag) {
                sb.append(" AND ");
            } else {
                flag = true;
            }

            sb.append(field).append("=?");
            list.add(value);
        }

        ExecuteParam param = new ExecuteParam();
        param.setSql(sb.toString());
        param.setParams(list.toArray(new Object[list.size()]));

        return param;
    }

    public String buildPageSql(String selectSql, int pageSize, int pageNo) {
        throw new UnsupportedOperationException();
    }

    public boolean isSupportAutoGenerateKey() {
        return false;
    }
}
