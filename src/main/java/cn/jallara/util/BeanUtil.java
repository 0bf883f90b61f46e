/*
 * Moves property values between beans, and between beans and maps, by reflection. All three public
 * methods take getter and setter maps from ClassUtil, which are cached per class and keyed by
 * upper-cased property name, so names match regardless of case. Only mapToBean converts values,
 * through getFieldValue, to the declared property type.
 */
package cn.jallara.util;

import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import javax.activation.UnsupportedDataTypeException;

public class BeanUtil {
	/**
	 * Copies only properties that have a setter declared on the target's own class and a getter
	 * declared on the source's own class, so inherited accessors are skipped. Values pass
	 * unconverted, so a type mismatch throws from invoke and stops the loop with earlier
	 * properties already set.
	 */
	public static void beanFieldCopy(Object target, Object src) throws Exception {
		try {
			Class<?> targetClass = target.getClass();
			Class<?> srcClass = src.getClass();
			Map<String, Method> writeMethodMap = ClassUtil.getWriteMethodMap(targetClass);
			Map<String, Method> readMethodMap = ClassUtil.getReadMethodMap(srcClass);
			String name;
			Method writeMethod;
			Method readMethod;
			Object value;
			
			for (Entry<String, Method> entry : writeMethodMap.entrySet()) {
				name = entry.getKey();
				writeMethod = entry.getValue();
				readMethod = readMethodMap.get(name);
				if (writeMethod != null && readMethod != null) {
					value = readMethod.invoke(src);
					writeMethod.invoke(target, value);
				}
			}
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * A getter getUserName() yields key USERNAME, and null results are kept as null entries.
	 */
	public static Map<String, Object> beanToMap(Object obj) throws Exception {
		try {
			Class<?> clazz = obj.getClass();
			String name;
			Object value;
			
			Map<String, Method> readMethodMap = ClassUtil.getReadMethodMap(clazz);
			Map<String, Object> valueMap = new HashMap<>();
			
			for (Entry<String, Method> entry : readMethodMap.entrySet()) {
				name = entry.getKey();
				Method readMethod = entry.getValue();
				value = readMethod.invoke(obj);
				valueMap.put(name, value);
			}
			return valueMap;
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * A null map gives null and an empty map gives a default instance; clazz needs a no-argument
	 * constructor.
	 */
	public static <T> T mapToBean(Class<T> clazz, Map<String, Object> map) throws Exception {
		if (map == null) {
			return null;
		}
		try {
			T obj = clazz.newInstance();

			String name;
			Object value;
			Method method;
			Class<?> fieldClass;
			
			Map<String, Method> writeMethodMap = ClassUtil.getWriteMethodMap(clazz);
			Map<String, Class<?>> fieldTypeMap = ClassUtil.getFieldTypeMap(clazz);
			
			for (Entry<String, Object> entry : map.entrySet()) {
				// Keys userName and USERNAME reach the same setter; if both appear, the one
				// iterated last wins.
				name = entry.getKey().toUpperCase();
				value = entry.getValue();
				// Null values, unknown names and conversions that yield null are skipped, leaving
				// whatever the constructor set.
				if (value == null) {
					continue;
				}
				method = writeMethodMap.get(name);
				if (method == null) {
					continue;
				}
				fieldClass = fieldTypeMap.get(name);
				if (fieldClass == null) {
					continue;
				}
				
				value = getFieldValue(fieldClass, value);
				if (value == null) {
					continue;
				}
				method.invoke(obj, value);
			}
			return obj;
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * isInstance is false for a primitive type such as int.class, so wrapper classes are checked
	 * separately. Any other value is converted from its toString text, so a Long 5 for an int
	 * property goes through StringUtil as the text 5. Unsupported pairs throw, aborting mapToBean.
	 */
	private static Object getFieldValue(Class<?> fieldClass, Object value) throws Exception {
		if (value == null) {
			return value;
		}
		if (fieldClass.isInstance(value)) {
			return value;
		}
		Class<?> valueClass = value.getClass();
		if (fieldClass.equals(String.class)) {
			return value.toString();
		} else if (fieldClass.equals(int.class) || fieldClass.equals(Integer.class)) {
			if (valueClass.equals(Integer.class)) {
				return value;
			}
			return StringUtil.toInteger(value.toString(), 0);
		} else if (fieldClass.equals(boolean.class) || fieldClass.equals(Boolean.class)) {
			if (valueClass.equals(Boolean.class)) {
				return value;
			}
			return StringUtil.toBoolean(value.toString(), false);
		} else if (fieldClass.equals(long.class) || fieldClass.equals(Long.class)) {
			if (valueClass.equals(Long.class)) {
				return value;
			}
			return StringUtil.toLong(value.toString(), 0l);
		} else if (fieldClass.equals(double.class) || fieldClass.equals(Double.class)) {
			if (valueClass.equals(Double.class)) {
				return value;
			}
			return StringUtil.toDouble(value.toString(), 0d);
		} else if (fieldClass.equals(float.class) || fieldClass.equals(Float.class)) {
			if (valueClass.equals(Float.class)) {
				return value;
			}
			return StringUtil.toFloat(value.toString(), 0f);
		} else if (fieldClass.equals(Date.class) || fieldClass.equals(Timestamp.class)) {
			if (valueClass.equals(Timestamp.class)) {
				return value;
			}
			// Text must match DateUtil's yyyy-MM-dd HH:mm:ss pattern; otherwise null comes back
			// and mapToBean skips the property.
			Date date = DateUtil.parse(value.toString());
			if (date != null && fieldClass.equals(Timestamp.class)) {
				return new Timestamp(date.getTime());
			}
			return date;
		}
		throw new UnsupportedDataTypeException("不支持将类型[" + valueClass.getName() + "] 自动转换成  [" + fieldClass.getName() + "]");
	}
}
