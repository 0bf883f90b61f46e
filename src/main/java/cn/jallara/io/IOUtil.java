package cn.jallara.io;

import java.io.Closeable;

/**
 * IO工具类
 */
public class IOUtil {
	/**
	 * 关闭资源，忽略null和关闭时的异常
	 * @param obj 需要关闭的资源
	 */
	public static void close(Closeable obj) {
		if (obj == null) return;
		try {
			obj.close();
		} catch (Exception e) {
		}
	}
}
