/*
 * Argument checks that throw IllegalArgumentException with the caller's message; hasText rejects
 * null and whitespace-only strings through Validate.isBlank.
 */
package cn.jallara.validate;

/**
 * 断言工具，检查不通过时抛出带有指定信息的IllegalArgumentException
 */
public class Assert {
	public static void hasText(String text, String message) {
		if (Validate.isBlank(text)) throw new IllegalArgumentException(message);
	}

	public static void notNull(Object obj, String message) {
		if (obj == null) throw new IllegalArgumentException(message);
	}

	public static void isNull(Object obj, String message) {
		if (obj != null) throw new IllegalArgumentException(message);
	}
}
