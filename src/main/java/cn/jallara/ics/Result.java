/*
 * A message of type COMMAND_RESULT holding a success flag and a remark that is never null, since
 * null becomes an empty string; toString shows only the flag.
 */
package cn.jallara.ics;

import java.util.Map;

/**
 * 执行结果
 * 
 */
public class Result extends Message {
	private boolean result;
	private String remark;

	public Result(boolean result) {
		this(result, "");
	}

	public Result(boolean result, String remark) {
		this(result, remark, null);
	}

	public Result(boolean result, String remark, Map<String, Object> values) {
		super(values);
		setMessageType(COMMAND_RESULT);
		this.result = result;
		this.remark = remark == null ? "" : remark;
	}

	public boolean getResult() {
		return result;
	}

	public String getRemark() {
		return remark;
	}

	@Override
	public String toString() {
		return String.valueOf(result);
	}
}
