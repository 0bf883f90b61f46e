package cn.jallara.util;

/**
 * 系统环境信息
 */
public class SystemEnv {
	/**
	 * 获取系统行分隔符
	 * @return String 行分隔符
	 */
	public static String getLineSeparator() {
		return System.getProperty("line.separator");
	}
}
