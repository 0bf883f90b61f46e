package cn.jallara.db.hdle.dialect;

public class MysqlDialect extends AnsiDialect {
    /**
     * pageNo counts from 1. For example, pageSize 10 and pageNo 3 give an offset of 20, producing
     * "LIMIT 20,10".
     */
    public String buildPageSql(String selectSql, int pageSize, int pageNo) {
        int from = pageSize * (pageNo - 1);
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT T.* FROM (").append(selectSql).append(") T LIMIT ").append(from).append(",").append(pageSize);

        return sb.toString();
    }

    public boolean isSupportAutoGenerateKey() {
        return true;
    }
}
