package cn.jallara.validate;

/**
 * 校验工具
 */
public class Validate {
	/**
	 * 判断字符串是否为空
	 * @param str 字符串
	 * @return null或只含空白字符返回true；否则返回false
	 */
	public static boolean isBlank(String str) {
		return str == null || str.trim().length() == 0;
	}
}
