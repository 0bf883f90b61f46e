/*
 * Copies a configuration map into a new String-keyed map: each key goes through String.valueOf and
 * the inherited getConfigKey, and nested map values are converted the same way recursively.
 */
package cn.jallara.cfg;

import java.util.HashMap;
import java.util.Map;

/**
 * 基于映射表的配置加载器，按照键大小写设置转换映射表（包括嵌套的映射表）的键
 */
public class MapConfigLoader extends ConfigLoader {
	/**
	 * 加载配置
	 * @param map 配置映射表
	 * @return Map 键转换后的新配置映射表
	 */
	public Map<String, Object> loadConfig(Map<?, ?> map) {
		Map<String, Object> values = new HashMap<String, Object>();
		for (Map.Entry<?, ?> entry : map.entrySet()) {
			Object value = entry.getValue();
			if (value instanceof Map) value = loadConfig((Map<?, ?>) value);
			values.put(getConfigKey(String.valueOf(entry.getKey())), value);
		}
		return values;
	}
}
