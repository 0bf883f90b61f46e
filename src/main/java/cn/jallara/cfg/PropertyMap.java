package cn.jallara.cfg;

import cn.jallara.util.SystemEnv;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * 属性映射表对象
 *
 */
public class PropertyMap {
	/**
	 * Never null after construction. Both the protected constructor and Config guard against null.
	 */
	protected Map<String, Object> propsMap = new HashMap<String, Object>();
	protected ConfigLoader loader;
	
	/**
	 * 通过新建一个属性映射表对象
	 * <p>
	 * 配置对象不区分大小写
	 * </p>
	 */
	public PropertyMap() {
		this(true);
	}
	
	/**
	 * 通过新建一个属性映射表对象
	 * 
	 * @param isIgnoreCase
	 *            是否忽略键大小写设置，true则忽略；否则不忽略。
	 */
	public PropertyMap(boolean isIgnoreCase) {
		this(null, isIgnoreCase);
	}
	
	/*
	 * 以一个属性映射表创建一个属性映射表对象
	 * @param propsMap 属性映射表
	 */
	public PropertyMap(Map propsMap) {
		this(propsMap, true);
	}
	
	/*
	 * 用指定的属性表作为属性映射表数据
	 * @param prop 属性映射表
	 */
	public PropertyMap(Properties prop) {
		this((Map)prop);
	}
	
	/**
	 * All keys are normalized by the loader here. PropertyMap(Map) ignores case by default.
	 */
	public PropertyMap(Map propsMap, boolean isIgnoreCase) {
		MapConfigLoader loader = new MapConfigLoader();
		loader.setIgnoreCase(isIgnoreCase);
		if(propsMap != null) setPropsMap(loader.loadConfig(propsMap));
		setLoader(loader);
	}
	
	/**
	 * The map is used as given, not copied or normalized. A null loader leaves keys untouched.
	 */
	protected PropertyMap(ConfigLoader loader, Map<String, Object> propsMap) {
		if(propsMap == null) propsMap = new HashMap<String, Object>();
		this.loader = loader;
		this.propsMap = propsMap;
	}
	
	/**
	 * 获取映射表
	 * @return Map 配置项的映射表
	 */
	protected Map<String, Object> getPropsMap() {
		return propsMap;
	}

	/**
	 * 设置映射表
	 * @param propsMap 配置项的映射表
	 */
	protected void setPropsMap(Map<String, Object> propsMap) {
		this.propsMap = propsMap;
	}

	/**
	 * 获取加载器
	 * @return ConfigLoader 配置加载器
	 */
	protected ConfigLoader getLoader() {
		return loader;
	}

	/**
	 * 设置加载器
	 * @param loader ConfigLoader 配置加载器
	 */
	protected void setLoader(ConfigLoader loader) {
		this.loader = loader;
	}
	
	/**
	 * 添加配置项信息
	 * @param key   键名
	 * @param value 键值
	 * @return PropertyMap 属性映射表对象本身
	 */
	public PropertyMap putValue(String key, Object value) {
		if(loader!=null) key = loader.getConfigKey(key);
		propsMap.put(key, value);
		return this;
	}

	/**
	 * 通过配置项名称获取配置项值。如果不存在该配置键，则返回null。
	 * <p>该方法将尝试以路径方式取子属性的键值，如果找不到对应的路径，则返回null。</p>
	 * @param key 需要获取的配置项名称
	 * @return Object 需要获取的配置项值
	 */
	public Object getValue(String key) {
		if(loader!=null) key = loader.getConfigKey(key);
		Object value = propsMap.get(key);
		// A path lookup is tried only when the direct lookup finds nothing and the key has a '.'
		// after its first character. A key stored with a null value also falls through to the path
		// lookup.
		if(value == null && key.indexOf('.') > 0) {
			value =  getValueByPath(key);
		}
		return value;
	}
	
	/**
	 * 移除指定的键属性值
	 * @param key 需要移除的键名
	 * @return Object 被移除的属性对象
	 */
	public Object removeValue(String key) {
		if(loader!=null) key = loader.getConfigKey(key);
		return propsMap.remove(key);
	}
	
	/*
	 * 用路径的方式获取配置项值。如果不存在该配置键，则返回null。
	 * @param key 以"."为分隔符的配置项名称，如：a.b.c
	 * @return Object 需要获取的配置项值
	 */
	public Object getValueByPath(String key) {
		// For "a.b.c" this reads propsMap "a", then "b" inside it, then "c". When called directly,
		// the key is not normalized, so the segments must match the stored case.
		String[] paths = key.split("\\.");
		Object value = propsMap;
		for (String p : paths) {
			if(value != null && value instanceof Map) {
				value = ((Map)value).get(p);
			}else {
				return null;
			}
		}
		return value;
	}

	/**
	 * 通过配置项名称获取配置项String类型值。如果不存在配置项，则返回null。
	 * @param key 需要获取的配置项名称
	 * @return String 需要获取的配置项值
	 */
	public String getString(String key) {
		return getString(key, null);
	}

	/**
	 * 通过配置项名称获取配置项string类型值。如果配置项不存在，则返回指定的缺省值。
	 * @param key 需要获取的配置项名称
	 * @param def 如果原配置项不存在，需要获取使用的缺省值
	 * @return String 需要获取的配置项值
	 */
	public String getString(String key, String def) {
		Object obj = getValue(key);
		return obj==null?def:obj.toString();
	}

	/**
	 * 通过配置项名称获取配置项boolean类型值。如果不存在配置项，则返回为false，
	 * 无法解析配置值，则返回false。
	 * @param key 需要获取的配置项名称
	 * @return boolean 需要获取的配置项值
	 */
	public boolean getBoolean(String key) {
		return getBoolean(key, false);
	}

	/**
	 * 通过配置项名称获取配置项boolean类型值
	 * @param key 配置键名
	 * @param def 如果原配置项不存在，需要获取使用的缺省值
	 * @return boolean 需要获取的配置项值
	 */
	public boolean getBoolean(String key, boolean def) {
		String str = getString(key);
		if(str == null) return def;
		boolean bool = false;
		try {
			// Boolean.valueOf never throws. Any text other than "true" in any case gives false,
			// not def.
			bool = Boolean.valueOf(str);
		} catch (Exception e) {
			bool = def;
		}
		return bool;
	}
	
	/**
	 * 通过配置项名称获取配置项信息
	 * @param key 需要获取的配置项名称
	 * @param def 如果原配置项不存在, 如其不存在则返回def值
	 * @return float 需要获取的配置项值
	 */
	public float getFloat(String key, float def) {
		Object obj = getValue(key);
		if(obj == null) return def;
		float value = 0F;
		try {
			value = Float.valueOf(obj.toString());
		} catch (Exception e) {
			value = def;
		}
		return value;
	}
	
	/**
	 * 通过配置项名称获取配置项Float类型值。
	 * @param key 需要获取的配置项名称
	 * @return float 需要获取的配置项值
	 */
	public float getFloat(String key) {
		return getFloat(key, 0F);
	}
	
	/**
	 * 通过配置项名称获取配置项Double类型值。
	 * @param key 需要获取的配置项名称
	 * @param def 如果原配置项不存在, 如其不存在则返回def值
	 * @return double 需要获取的配置项值
	 */
	public double getDouble(String key, double def) {
		Object obj = getValue(key);
		if(obj == null) return def;
		double value = 0.0;
		try {
			value = Double.valueOf(obj.toString());
		} catch (Exception e) {
			value = def;
		}
		return value;
	}
	
	/**
	 * 通过配置项名称获取配置项Double类型值。
	 * <p>注意：本方法调用getDouble(key, 0.0)</p>
	 * @param key 需要获取的配置项名称
	 * @return Double 需要获取的配置项值
	 */
	public double getDouble(String key) {
		return getDouble(key, 0.0);
	}

	/**
	 * 通过配置项名称获取配置项int类型值。
	 * <p>注意：本方法调用getInteger(key, 0)</p>
	 * @param key 需要获取的配置项名称
	 * @return int 需要获取的配置项值
	 */
	public int getInteger(String key) {
		return getInteger(key, 0);
	}

	/**
	 * 通过配置项名称获取配置项int类型值。
	 * @param key 需要获取的配置项名称
	 * @param def 如果原配置项不存在, 如其不存在则返回def值
	 * @return int 需要获取的配置项值
	 */
	public int getInteger(String key, int def) {
		Object obj = getValue(key);
		if(obj == null) return def;
		int value = 0;
		try {
			// Unparsable or out-of-range text gives def. For example "1.5" or "3000000000" both
			// return def.
			value = Integer.valueOf(obj.toString());
		} catch (Exception e) {
			value = def;
		}
		return value;
	}
	
	/**
	 * 通过配置项名称获取配置项long类型值，调用getLong(key, 0)
	 * @param key 需要获取的配置项名称
	 * @return long 需要获取的配置项值
	 */
	public long getLong(String key) {
		return getLong(key, 0);
	}
	
	/**
	 * 通过配置项名称获取配置项long类型值
	 * @param key 需要获取的配置项名称
	 * @param def 如果原配置项不存在, 如其不存在则返回def值
	 * @return long 需要获取的配置项值
	 */
	public long getLong(String key, long def) {
		Object obj = getValue(key);
		if(obj == null) return def;
		long value = 0;
		try {
			value = Long.valueOf(obj.toString());
		} catch (Exception e) {
			value = def;
		}
		return value;
	}
	
	/**
	 * 通过配置项名称获取配置项属性映射表类型值
	 * @param key 需要获取的配置项名称
	 * @return Map 需要获取的配置项值
	 */
	public<K, V> Map<K, V> getMap(String key) {
		Object obj = getValue(key);
		return obj==null?null:(Map<K, V>)obj;
	}
	
	/**
	 * 通过配置项名称获取配置项列表；如果值不是列表，则返回只含该值的列表。
	 * 如果不存在该配置项，返回null.
	 * @param key 需要获取的配置项名称
	 * @return <T> List<T> 需要获取的配置项值
	 */
	public<T> List<T> getList(String key) {
		Object obj = getValue(key);
		if(obj == null) {
			return null;
		}
		if(obj instanceof List) return (List<T>)obj;
		List<T> list = new ArrayList<T>();
		try {
			// The cast is unchecked, so a wrong element type only shows up when the caller reads
			// the list.
			T t = (T)obj;
			list.add(t);
			return list;
		}catch(Exception e) {
			throw new ClassCastException(e.getMessage());
		}
	}
	
	/**
	 * 通过配置项名称获取配置项信息，配置文件值中可以用指定的分隔符隔开多个值。
	 * 如果不存在该配置项，返回null.
	 * @param key 需要获取的配置项名称
	 * @param split 值分隔符
	 * @return Set<String> 需要获取的配置项值
	 */
	public Set<String> getSet(String key, String split) {
		Object obj = getValue(key);
		if(obj == null) return null;
		// split is a regular expression. Splitting "a.b" on "." yields no values and an empty set.
		// Duplicate values collapse into one.
		String[] values = obj.toString().split(split);
		Set<String> set = new HashSet<String>();
		for (String value : values) {
			set.add(value);
		}
		return set;
	}
	
	/**
	 * 将配置转换成Map对象
	 * @return Map 属性映射表
	 */
	public <K, V> Map<K, V> toMap() {
		// Returns the live internal map, so changes affect this object.
		return (Map<K, V>)propsMap;
	}
	
	/**
	 * 获取属性的个数
	 * @return int 属性个数
	 */
	public int getPropertyCount() {
		return propsMap == null ? 0 : propsMap.size();
	}

	/**
	 * 获取所有属性键的集合。
	 * @return Set 所有键属性的集合
	 */
	public synchronized Set<String> getPropertyKeys() {
		// Returns a copy, safe to iterate while the map changes.
		return new HashSet<String>(propsMap.keySet());
	}
	
	/**
	 * 将一个属性映射表对象的属性值并入到当前属性映射表中。
	 * @param prop 另一个属性映射表对象
	 */
	public synchronized void union(PropertyMap prop) {
		if(prop == null) return;
		Map<String, Object> map = prop.propsMap;
		if(map != null) {
			for(Map.Entry<String, Object> entry : map.entrySet()) {
				String key = entry.getKey();
				// Keys are normalized by this map's loader. Existing keys are overwritten.
				if(loader!=null) key = loader.getConfigKey(key);
				propsMap.put(key, entry.getValue());
			}
		}
	}
	
	/**
	 * 从当前属性映射表中移除所有与参数中属性映射表有相同属性名称的属性。<br>
	 * 注意：本方法只比较键名称，不比较属性键的值
	 * @param prop 另一个属性映射表对象
	 */
	public synchronized void remove(PropertyMap prop) {
		if(prop == null) return;
		Set<String> keys = prop.getPropertyKeys();
		for (String key : keys) {
			if(loader!=null) key = loader.getConfigKey(key);
			propsMap.remove(key);
		}
	}
	
	/**
	 * 以字符串的方式描述属性
	 * @return String 属性字符串
	 */
	@Override
	public synchronized String toString() {
		return toString(propsMap, "");
	}
	
	private String toString(Object value, String prefix) {
		String strValue = null;
		if(value == null) {
			strValue = "";
		}else if(value instanceof Collection) {
			strValue = toString((Collection)value, prefix);
		}else if(value instanceof Map) {
			strValue = toString((Map)value, prefix);
		}else {
			strValue = value.toString();
		}
		return strValue;
	}
	
	private String toString(Collection<?> list, String prefix) {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		int count = 0;
		for (Object obj : list) {
			// A comma goes before every element after the first, even after an empty one.
			if(count++ > 0) sb.append(", ");
			sb.append(toString(obj, prefix));
		}
		sb.append("]");
		return sb.toString();
	}
	
	private String toString(Map<String, ?> map, String prefix) {
		int maxLength = 0;
		for (String key : map.keySet()) {
			if(maxLength < key.length()) maxLength = key.length();
		}
		String lineSeparator = SystemEnv.getLineSeparator();
		StringBuilder sb = new StringBuilder();
		sb.append("{").append(lineSeparator);
		StringBuilder next = new StringBuilder(prefix);
		// Nested values are indented past the widest key. With a longest key of 4 characters,
		// children get prefix plus 9 spaces.
		int fillLength = maxLength+5;
		while(fillLength-->0) next.append(' ');
		String nextPrefix = next.toString();
		// The keys must be Strings to sort them. They are sorted so the output order is stable.
		String[] keys = map.keySet().toArray(new String[map.size()]);
		Arrays.sort(keys);
		for (String key : keys) {
			Object value = map.get(key);
			sb.append("  ").append(prefix).append(key);
			fillLength = maxLength - key.length();
			while(fillLength-->0) sb.append(' ');
			sb.append(" = ").append(toString(value, nextPrefix)).append(lineSeparator);
		}
		sb.append(prefix).append("}");
		return sb.toString();
	}
}
