/*
 * Parses line-based config text into nested maps and lists. loadConfig reads the stream into a
 * normalized line buffer. The recursive load, loadValue and setMapValue then consume that buffer
 * from its front. Bracketed headers open root-level sections, 'key = value' lines fill maps, brace
 * blocks recurse, and lines without '=' make their block a list. Results go into the configs
 * field, so repeated loads on one instance add to and return the same root map. A parse failure
 * surfaces as a ConfigException carrying only the message.
 */
package cn.jallara.cfg;

import cn.jallara.validate.Validate;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * 加载公用格式的配置文件信息 <br>
 * 1、以'#'开头的行为注释，空行被忽略 <br>
 * 2、[name]定义根下的一个配置段，配置段不能嵌套 <br>
 * 3、支持key = value形式及多级嵌套的配置信息：<br>
 * key2 = {<br>
 *      level21 = value21 <br>
 * }<br>
 * 4、如果一组数据为列表形式，则每行只有数据，不能再出现=号<br>
 * 如：<br>
 * action = {<br>
 * addA<br>
 * addB<br>
 * addC <br>
 * } <br>
 * 同一组中不能混用key = value形式和列表形式
 */
public class TextConfigLoader extends FileConfigLoader {

	/**
	 * Used when loadConfig is given a null charset.
	 */
	private final static String DEFAULT_CHARACTER = "GB18030";

	private Map<String, Object> configs = new HashMap<String, Object>();// 存储配置的根

	private final static int MAP_VALUE = 1;// 数据为Map
	private final static int LIST_VALUE = 2;// 数据为数组ArrayList

	@Override
	public Map<String, Object> loadConfig(InputStream in, String charset) throws Exception {
		if (charset == null)
			charset = DEFAULT_CHARACTER;
		// The reader is not closed here, so closing the stream stays with the caller.
		@SuppressWarnings("resource")
		LinkedList<String> buf = loadToBuffer(new BufferedReader(new InputStreamReader(in, charset)));
		return load(buf);
	}

	/**
	 * 去除行首尾的空格，如果为注释或为空，则返回null
	 */
	private String trimLine(String line) {
		line = line.trim();
		if (line.startsWith("#") || line.length() == 0)
			return null;
		else
			return line;
	}



	/**
	 * 将读取的配置文件缓存加载到一个LinkedList中，简化后续读取数据 <br>
	 * 以'='结尾且下一行以'{'开头的两行合并为一行，行尾的'}'拆分为单独的行
	 */
	private LinkedList<String> loadToBuffer(BufferedReader reader) throws IOException {
		LinkedList<String> buf = new LinkedList<String>();
		String line = null, nextLine = null;
		while (true) {
			if (nextLine == null)
				line = readNextLine(reader);
			else {
				line = nextLine;
				nextLine = null;
			}
			if (line == null)
				break;
			// A 'key =' line followed by a line starting with '{' is merged into 'key ={'. A
			// look-ahead line that does not start with '{' is kept in nextLine and handled on the
			// next pass.
			if (line.endsWith("=")) {
				nextLine = readNextLine(reader);
				// At end of input the dangling 'key =' line is kept as it is.
				if (nextLine == null) {
					buf.add(line);
					break;
				} else if (nextLine.startsWith("{")) {
					line = line + nextLine;
					nextLine = null;
				}
			}
			// Trailing braces are peeled off, one per buffer entry, so 'a = 1}}' becomes 'a = 1',
			// '}', '}'.
			int count = 0;
			while (line.endsWith("}")) {
				line = line.substring(0, line.length() - 1);
				count++;
			}
			// A line made only of braces adds no entry of its own, just its '}' entries.
			if (line.length() > 0)
				buf.add(line);
			while (count-- > 0)
				buf.add("}");
		}
		return buf;
	}

	/**
	 * 读取配置文件的下一个非空行
	 */
	private String readNextLine(BufferedReader reader) throws IOException {
		String line = null;
		while ((line = reader.readLine()) != null) {
			line = trimLine(line);
			if (line != null) {
				return line;
			}
		}
		return null;
	}

	private Map<String, Object> load(LinkedList<String> buf) {
		try {
			load(buf, configs);
		} catch (Exception e) {
			throw new ConfigException("从文本文件读取配置内容出现错误: " + e.getMessage());
		}
		return configs;
	}

	/**
	 * 加载配置文件信息
	 */
	private void load(LinkedList<String> buf, Map<String, Object> parent) throws Exception {
		String line = null;
		// Only bracketed headers are handled here. Every other root line is read as key = value,
		// because MAP_VALUE is passed, so a list-style line or a stray '}' at the root throws.
		while ((line = buf.poll()) != null) {
			if (line.startsWith("[") && line.endsWith("]")) {
				if (parent != configs)
					throw new Exception(line + "的配置不能嵌套，必须包含在根下面");
				String key = getConfigKey(line.substring(1, line.length() - 1));
				if (Validate.isBlank(key) || key.indexOf('[') >= 0 || key.indexOf(']') >= 0)
					throw new Exception("格式错误：[" + line + "]。'['和']'中不能为空，且不能包含这两个符号");
				// The section body runs until the next header or the end of the buffer; loadValue
				// peeks at the header and leaves it for this loop.
				parent.put(key, loadValue(buf, false));
			} else
				setMapValue(buf, parent, line, MAP_VALUE);
		}
	}

	/**
	 * 加载一个配置段或由'{'、'}'包围的值，hasStartFlag表示是否已经出现起始标志'{'
	 * 
	 * @throws Exception
	 */
	private Object loadValue(LinkedList<String> buf,boolean hasStartFlag) throws Exception {
		String line;
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		int valueType = -1;// 该组数据的形式，MAP_VALUE或LIST_VALUE
		// A header ends the group without being consumed, so even an unclosed brace block returns
		// here without error.
		while ((line = buf.peek()) != null) {
			if (line.startsWith("[") && line.endsWith("]"))
				return getReturnValue(map, valueType);
			buf.poll();
			if(hasStartFlag && line.startsWith("{"))
				throw new Exception("格式错误["+line+"]，"
						+ "当前已经出现有一个起始标志，当前行的数据起始不应该再出现起始标志'{'");
			
			// A '}' closes only a brace block; inside a section body it is an error.
			if (line.equals("}")){
				if(hasStartFlag){
					return getReturnValue(map, valueType);
				}else
					throw new Exception("遇到结束标志'}'，但是没有匹配的起始标志'{'");
			}
			valueType = setMapValue(buf, map, line, valueType);
		}
		// Running out of lines returns what was gathered, even inside an unclosed brace block.
		return getReturnValue(map, valueType);
	}

	private int setMapValue(LinkedList<String> buf,Map<String, Object> map, String line, int valueType) throws Exception {
		// Only the first '=' splits the line, so 'url = a=b' gives key 'url' and value 'a=b'.
		int index = line.indexOf('=');// 获取"等式"的位置
		if (index == 0)
			throw new Exception("格式错误：[" + line + "]，'='前面缺少Key值");
		// valueType records the group's form after its first line, and a later line of the other
		// form throws.
		if ((valueType == MAP_VALUE) && (index < 0))
			throw new Exception("格式错误：" + line + "，不能再包含列表形式数据，当前已经包含数据：" + map);
		if ((valueType == LIST_VALUE) && (index > 0))
			throw new Exception("格式错误：" + line + "，不能再包含'key = value'形式数据，当前已经包含数据：" + map.values());
		if (index > 0) {// 把配置内容解析成键值对
			String key = getConfigKey(line.substring(0, index).trim());
			String value = line.substring(index + 1).trim();
			if (value.startsWith("{")) {
				// Text after '{' is pushed back as the block's first line. loadToBuffer turns 'k =
				// {a = 1}' into 'k = {a = 1' and '}', which gives k -> {a=1}.
				value = value.substring(1).trim();
				if(value.length()>0)
					buf.addFirst(value);
				map.put(key, loadValue(buf,true));
			} else
				map.put(key, value);
			return MAP_VALUE;
		} else {
			// List items are stored as values under their position, so they keep file order and
			// repeats.
			map.put(String.valueOf(map.size()), line);
			return LIST_VALUE;
		}
	}

	private Object getReturnValue(Map<String, Object> values, int valueType) {
		// A group with no lines keeps valueType -1 and comes back as an empty map.
		return valueType == LIST_VALUE ? new ArrayList<Object>(values.values()) : values;
	}
}
