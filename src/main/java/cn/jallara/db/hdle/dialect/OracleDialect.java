package cn.jallara.db.hdle.dialect;

public class OracleDialect extends AnsiDialect {
    /**
     * Alias of the extra row-number column added by buildPageSql; ResultDataHandler strips this
     * column from paged results.
     */
    public static final String PAGED_ROWNUM = "ROWNUM_XXABC_XX";

    /**
     * ROWNUM is captured in a subquery capped at the end row, then filtered by its lower bound
     * outside. For example, pageSize 10 and pageNo 3 give start 20 and end 30, which returns rows
     * 21 to 30.
     */
    public String buildPageSql(String selectSql, int pageSize, int pageNo) {
        int start = pageSize * (pageNo - 1);
        int end = start + pageSize;

        StringBuilder sb = new StringBuilder();
        sb.append("SELECT T.*");
        sb.append(" FROM (SELECT ROW_DATA.*, ROWNUM ").append(PAGED_ROWNUM);
        sb.append(" FROM (").append(selectSql).append(") ROW_DATA");
        sb.append(" WHERE ROWNUM <= ").append(end).append(") T");
        sb.append(" WHERE ").append(PAGED_ROWNUM).append(" > ").append(start);

        return sb.toString();
    }

    public boolean isSupportAutoGenerateKey() {
        return false;
    }
}
