/*
 * Turns every row of a ResultSet into a map from upper-cased column label to value and collects
 * the maps into a list. cancel(), which may be called from another thread through the volatile
 * flag, stops the row loop and makes handle return null instead of a partial list.
 */
package cn.jallara.db.hdle;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * MAP形式的结果转换器
 */
public class MapHandler implements ResultSetHandler<List<Map>> {
    private volatile boolean flag = true;

    public List<Map> handle(ResultSet rs) throws SQLException {
        if (rs == null) {
            return null;
        }

        List<Map> list = new ArrayList<Map>(rs.getFetchSize());
        ResultSetMetaData data = rs.getMetaData();
        int column = data.getColumnCount();
        while (rs.next() && flag) {
            Map<String, Object> values = new HashMap<String, Object>();
            for (int i = 1; i <= column; i++) {
                String name = data.getColumnLabel(i);
                Object value = rs.getObject(i);
                // Keys are upper-cased, so labels that differ only in case collide and the later
                // column wins. For example, columns "id" and "ID" leave a single "ID" entry.
                values.put(name.toUpperCase(), value);
            }

            list.add(values);
        }

        if (flag) {
            return list;
        } else {
            return null;
        }
    }

    public void cancel() {
        this.flag = false;
    }
}
