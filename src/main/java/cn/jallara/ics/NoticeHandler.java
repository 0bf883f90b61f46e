package cn.jallara.ics;

/**
 * 对消息通知进行处理
 * 
 */
public interface NoticeHandler {
	/**
	 * 处理我通知消息
	 * 
	 * @param notice
	 */
	public void handleNotice(Notice notice);
}
