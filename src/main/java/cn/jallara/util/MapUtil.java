/*
 * Reads typed values from raw Maps, reverses a Map, and converts between a Map and text. Each
 * typed getter looks up the key and parses value.toString(). It falls back to the given default
 * when the key is missing, maps to null, or does not parse; the two-argument overloads supply 0,
 * false or null as that default. lineToMap splits a line into terms, then splits each term into a
 * trimmed key and value.
 */
package cn.jallara.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**Map的一些通常处理，如获取指定key的整型值/长整形值/浮点型值/双浮点型值/布尔型值/字符串；
 * 按照指定的分隔符将字符串内容转换为Map。
 *
 */
public class MapUtil {
    /**
     * Values for lineToMap's type argument; any other number leaves keys unchanged, like
     * KEY_UNCHANGE.
     */
    public final static int KEY_UNCHANGE = 0;
    public final static int KEY_UPPERCASE = 1;
    public final static int KEY_LOWERCASE = 2;

    // 反转Map
    public static <K, V> Map<V, K> reverseMap(Map<K, V> map) {
        if (map == null) {
            return null;
        }
        Map<V, K> reverse = null;

        try {
            // The result is built through the source map's own no-arg constructor. A class without
            // one, or a TreeMap whose values cannot be compared, throws; the message is printed
            // and null is returned.
            reverse = (Map<V, K>) map.getClass().newInstance();

            // Duplicate values collapse to one key, and the entry met last in iteration wins:
            // {a=1, b=1} in that order gives {1=b}.
            for (Map.Entry<K, V> entry : map.entrySet()) {
                reverse.put(entry.getValue(), entry.getKey());
            }

        } catch (Exception e) {
            System.err.println("reverse map failed: " + e.getMessage());
            reverse = null;
        }

        return reverse;
    }

    /**
     * 从Map中获取Float型结果
     */
    public static float getFloat(Map map, Object key, float def) {
        // map.get runs outside the try, so a null map throws NullPointerException instead of
        // returning def.
        Object value = map.get(key);
        if (value == null) {
            return def;
        }
        try {
            return Float.valueOf(value.toString());
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * 从Map中获取Float型结果，未取得默认返回0.0f
     */
    public static float getFloat(Map map, Object key) {
        return getFloat(map, key, 0.0f);
    }

    /**
     * 从Map中获取Double型结果
     */
    public static double getDouble(Map map, Object key, double def) {
        Object value = map.get(key);
        if (value == null) {
            return def;
        }
        try {
            return Double.valueOf(value.toString());
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * 从Map中获取Double型结果，未取得默认返回0.0
     */
    public static double getDouble(Map map, Object key) {
        return getDouble(map, key, 0.0d);
    }

    /**
     * 从Map中获取Integer型结果
     */
    public static int getInteger(Map map, Object key, int def) {
        Object value = map.get(key);
        if (value == null) {
            return def;
        }

        try {
            // Integer.valueOf rejects decimals and surrounding spaces, so "5.0" or " 5" returns
            // def; a Long 5L prints as "5" and parses.
            return Integer.valueOf(value.toString());
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * 从Map中获取Integer型结果，未取得默认0
     */
    public static int getInteger(Map map, Object key) {
        return getInteger(map, key, 0);
    }

    /**
     * 从Map中获取Long型结果
     */
    public static long getLong(Map map, Object key, long def) {
        Object value = map.get(key);
        if (value == null) {
            return def;
        }

        try {
            return Long.valueOf(value.toString());
        } catch (Exception e) {
            return def;
        }

    }

    /**
     * 从Map中获取Long型结果，未取得默认0
     */
    public static long getLong(Map map, Object key) {
        return getLong(map, key, 0);
    }

    /**
     * 从Map中获取String类型结果
     */
    public static String getString(Map map, Object key, String def) {
        Object value = map.get(key);
        if (value == null) {
            return def;
        }
        // def applies only when the key is missing or maps to null; any other value is returned
        // through its toString.
        return value.toString();
    }

    /**
     * 从Map中获取String结果，未取得默认返回null
     */
    public static String getString(Map map, Object key) {
        return getString(map, key, null);
    }

    /**
     * 从Map中获取Boolean结果
     */
    public static boolean getBoolean(Map map, Object key, boolean def) {
        Object value = map.get(key);
        if (value == null) {
            return def;
        }
        try {
            // Boolean.valueOf never throws. Only "true", in any case, gives true; any other text,
            // such as "yes" or "1", gives false rather than def.
            return Boolean.valueOf(value.toString());
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * 从Map中获取Boolean结果，未取得默认返回false
     */
    public static boolean getBoolean(Map map, Object key) {
        return getBoolean(map, key, false);
    }

    /**
     * 将Map转换为每行一个key=value的字符串。
     */
    public static String showMap(Map map) {
        if (map == null) {
            return "null";
        }
        StringBuffer buf = new StringBuffer();
        for (Iterator itr = map.entrySet().iterator(); itr.hasNext();) {
            Map.Entry entry = (Map.Entry) itr.next();
            // Every entry, the last one included, ends with "\n", and the order follows the map's
            // iteration; an empty map yields no lines.
            buf.append(entry.getKey()).append("=").append(entry.getValue()).append("\n");
        }

        return buf.toString();
    }

    /**
     * 将字符串转换为Map
     * 
     * @param line
     *            待拆分的字符串内容
     * @param termSplit
     *            多个项之间的分隔符
     * @param kvSplit
     *            KVMap中key和value的分隔符
     * @return
     */
    public static Map<String, String> lineToMap(String line, String termSplit, String kvSplit) {
        return lineToMap(line, termSplit, kvSplit, KEY_UNCHANGE);
    }

    /**
     * 将字符串转换为Map
     * 
     * @param line
     *            待拆分的字符串内容
     * @param termSplit
     *            多个项之间的分隔符
     * @param kvSplit
     *            KVMap中key和value的分隔符
     * @return
     */
    public static Map<String, String> lineToMap(String line, String termSplit, String kvSplit, int type) {
        // Any null argument gives null rather than an empty map.
        if (line == null) {
            return null;
        }
        if (termSplit == null) {
            return null;
        }
        if (kvSplit == null) {
            return null;
        }

        Map<String, String> kvMap = new HashMap<String, String>();
        // termSplit is a regular expression for String.split, while kvSplit is matched literally
        // by indexOf. A "|" or "." term separator must therefore be escaped, e.g. "\\|", and split
        // drops trailing empty terms.
        String[] values = line.split(termSplit);
        for (String term : values) {
            int index = term.indexOf(kvSplit);
            // index > 0 skips terms with no separator or with an empty key. The value starts right
            // after the separator, so "a=>b" split on "=>" gives value "b".
            if (index > 0) {
                String k = term.substring(0, index).trim();
                switch (type) {
                case KEY_UNCHANGE:
                    break;
                case KEY_UPPERCASE:
                    k = k.toUpperCase();
                    break;
                case KEY_LOWERCASE:
                    k = k.toLowerCase();
                    break;
                default:
                    break;
                }
                String v = term.substring(index + kvSplit.length()).trim();
                // A repeated key keeps the later value: "a=1;A=2" with ";", "=" and KEY_LOWERCASE
                // gives {a=2}.
                kvMap.put(k, v);
            }
        }

        return kvMap;
    }
}
