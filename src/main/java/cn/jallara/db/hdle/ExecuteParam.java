/*
 * Mutable holder pairing an SQL statement with its parameter array; toString prints both, and the
 * array is kept by reference, not copied.
 */
package cn.jallara.db.hdle;

import java.util.Arrays;

/**
 * 执行参数，包括SQL语句及其参数
 */
public class ExecuteParam {
	private String sql;
	private Object[] params;

	public ExecuteParam() {
	}

	public String getSql() {
		return sql;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	public Object[] getParams() {
		return params;
	}

	public void setParams(Object[] params) {
		this.params = params;
	}

	@Override
	public String toString() {
		return "sql=" + sql + ", params=" + Arrays.toString(params);
	}
}
