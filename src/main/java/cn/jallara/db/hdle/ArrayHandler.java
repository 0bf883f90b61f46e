/*
 * Copies each row of a ResultSet into an Object array in column order and collects the arrays in a
 * list; cancel, callable from another thread, stops the loop and makes handle return null.
 */
package cn.jallara.db.hdle;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ArrayHandler implements ResultSetHandler<List<Object[]>> {

    /**
     * The flag is never set back to true, so a cancelled instance returns null from every later
     * handle call.
     */
    private volatile boolean flag = true;


    public void cancel() {
        flag = false;
    }

    @Override
    public List<Object[]> handle(ResultSet rs) throws SQLException {
        if (rs == null) {
            return null;
        }

        int col = rs.getMetaData().getColumnCount();
        List<Object[]> list = new ArrayList<>();
        while (rs.next()) {
            if (!flag) { // 如果被要求中断，终止
                break;
            }
            Object[] cols = new Object[col];
            for (int i = 1; i <= col; i++) {
                cols[i - 1] = rs.getObject(i);
            }
            list.add(cols);
        }

        if (flag) {
            return list;
        }
        return null;
    }
}
