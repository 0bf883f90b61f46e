/*
 * A message of type NOTICE that carries an integer notice type next to its value map, defaulting
 * to 0 when none is given.
 */
package cn.jallara.ics;

import java.util.Map;

/**
 * 通知信息
 * 
 */
public class Notice extends Message {
	private int noticeType;

	public Notice() {
		this(0, null);
	}

	public Notice(Map<String, Object> values) {
		this(0, values);
	}

	public Notice(int noticeType, Map<String, Object> values) {
		super(values);
		setMessageType(NOTICE);
		this.noticeType = noticeType;
	}

	public int getNoticeType() {
		return noticeType;
	}
}
