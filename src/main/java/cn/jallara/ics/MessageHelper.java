/*
 * Converts between JSON text and Message objects. parse reads the message-type key, removes it and
 * dispatches to a create method that likewise pulls out its own control keys, so the remaining
 * entries become the message's value map. The format methods go the other way, starting from
 * msg.toMap() and adding the type key plus the keys of each subclass. Control keys are thus kept
 * out of application values in both directions.
 */
package cn.jallara.ics;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * 通信消息内部的的工具类
 * 
 */
public class MessageHelper {
	private static final String MESSAGE_TYPE = "@$MessageType$";
	private static final String NOTICE_TYPE = "@$NoticeType$";
	private static final String COMMAND_NAME = "@$CommandName$";
	private static final String RESULT_VALUE = "$ResultValue$@";
	private static final String RESULT_REMARK = "$ResultRemark$@";

	public static Message parse(String line) throws Exception {
		JSONObject json = null;
		try {
			json = JSON.parseObject(line);
		} catch (Exception e) {
			throw new Exception("命令格式错误，不符合JSON格式");
		}
		Integer type = json.getInteger(MESSAGE_TYPE);
		if (type == null) {
			throw new Exception("消息未包含信息类型");
		}
		// Removed before dispatch so the type key does not appear among the values passed to the
		// message constructor.
		json.remove(MESSAGE_TYPE);
		Message msg = null;
		if (type == Message.NOTICE) {
			msg = createNotice(json);
		} else if (type == Message.COMMAND) {
			msg = createCommand(json);
		} else if (type == Message.COMMAND_RESULT) {
			msg = createResult(json);
		} else {
			throw new Exception("未知的消息类型：[" + type + "]");
		}
		msg.setMessageType(type);
		return msg;
	}

	protected static Notice createNotice(JSONObject json) throws Exception {
		Integer noticeType = json.getInteger(NOTICE_TYPE);
		if (noticeType == null) {
			// A missing notice type defaults to 0, the same default the Notice constructors use.
			noticeType = 0;
		} else {
			json.remove(NOTICE_TYPE);
		}
		return new Notice(noticeType, json);
	}

	protected static Command createCommand(JSONObject json) throws Exception {
		String commandName = json.getString(COMMAND_NAME);
		if (commandName == null) {
			throw new IllegalArgumentException("缺少命令名称");
		}
		json.remove(COMMAND_NAME);
		return new Command(commandName, json);
	}

	protected static Result createResult(JSONObject json) throws Exception {
		Boolean result = json.getBoolean(RESULT_VALUE);
		if (result == null) {
			throw new IllegalArgumentException("缺少执行结果");
		}
		json.remove(RESULT_VALUE);
		String remark = json.getString(RESULT_REMARK);
		// A missing remark is passed as null, which the Result constructor turns into an empty
		// string.
		if (remark != null) {
			json.remove(RESULT_REMARK);
		}
		return new Result(result, remark, json);
	}

	private static JSONObject formatAsJson(Message msg) {
		Map<String, Object> values = msg.toMap();
		// The message's values form the base object, and control keys put afterwards overwrite any
		// value entries with the same name.
		JSONObject json = new JSONObject(values);
		json.put(MESSAGE_TYPE, msg.getMessageType());
		return json;
	}

	public static String format(Notice msg) {
		JSONObject json = formatAsJson(msg);
		json.put(NOTICE_TYPE, msg.getNoticeType());
		return json.toJSONString();
	}

	public static String format(Command msg) {
		JSONObject json = formatAsJson(msg);
		json.put(COMMAND_NAME, msg.getCommandName());
		return json.toJSONString();
	}

	public static String format(Result msg) {
		JSONObject json = formatAsJson(msg);
		json.put(RESULT_VALUE, msg.getResult());
		json.put(RESULT_REMARK, msg.getRemark());
		return json.toJSONString();
	}
}
