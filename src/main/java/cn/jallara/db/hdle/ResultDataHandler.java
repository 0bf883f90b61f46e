/*
 * Reads a ResultSet into a ResultData. Column labels become the title, each row becomes an Object
 * array, and cancel() makes handle leave the loop and return null rather than the partly filled
 * container.
 */
package cn.jallara.db.hdle;

import cn.jallara.db.hdle.dialect.OracleDialect;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * 返回二维数组的表格形式数据转换器
 */
public class ResultDataHandler implements ResultSetHandler<ResultData> {
    private volatile boolean flag = true;

    public ResultData handle(ResultSet rs) throws SQLException {
        if (rs == null) {
            return null;
        }

        ResultSetMetaData meta = rs.getMetaData();
        ResultData datas = new ResultData(rs.getFetchSize());

        int column = meta.getColumnCount();

        // Drops the trailing row-number column that OracleDialect paging appends. For example, a
        // paged three-column query reports 4 columns, which are cut to 3, so the row number
        // appears in neither the title nor the rows. The match uses the column name rather than
        // the label, and ignores case.
        if (OracleDialect.PAGED_ROWNUM.equalsIgnoreCase(meta.getColumnName(column))) {
            column--;
        }

        String[] title = new String[column];
        for (int i = 1; i <= column; i++) {
            title[i - 1] = meta.getColumnLabel(i);
        }
        datas.setTitle(title);

        while (rs.next() && flag) {
            Object[] values = new Object[column];
            for (int i = 1; i <= column; i++) {
                values[i - 1] = rs.getObject(i);
            }

            datas.addData(values);
        }

        if (flag) {
            return datas;
        } else {
            return null;
        }
    }

    public void cancel() {
        this.flag = false;
    }
}
