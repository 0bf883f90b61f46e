/*
 * Holds a query result as a title array of column labels plus a list of row arrays in the same
 * column order. The filling methods are protected, so only same-package or subclass code, such as
 * ResultDataHandler, populates it.
 */
package cn.jallara.db.hdle;

import java.util.ArrayList;
import java.util.List;

/**
 * 记录二维保存容器
 */
public class ResultData {
    private String[] title;
    private List<Object[]> dataList;

    public ResultData() {
        dataList = new ArrayList<Object[]>();
    }

    public ResultData(int size) {
        dataList = new ArrayList<Object[]>(size);
    }

    public String[] getTitle() {
        return title;
    }

    protected void setTitle(String[] title) {
        this.title = title;
    }

    public List<Object[]> getDataList() {
        return dataList;
    }

    protected void addData(Object[] data) {
        dataList.add(data);
    }

    public int getDataCount() {
        return dataList == null ? -1 : dataList.size();
    }

    /**
     * Returns -1 while no title has been set, which tells it apart from a title with zero columns.
     */
    public int getTitleCount() {
        return title == null ? -1 : title.length;
    }
}
