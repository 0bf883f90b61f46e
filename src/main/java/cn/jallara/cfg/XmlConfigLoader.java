/*
 * Reads the whole stream as text, in utf-8 when no charset is given, and converts it with
 * XmlUtil.getXmlValues, using a key case chosen to match getConfigKey.
 */
package cn.jallara.cfg;

import cn.jallara.file.FileUtil;
import cn.jallara.util.XmlUtil;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class XmlConfigLoader extends FileConfigLoader {
	private final static String DEFAULT_CHARACTER = "utf-8";

	private Map<String, Object> configs = new HashMap<String, Object>();// 存储配置的根

	@Override
	public Map<String, Object> loadConfig(InputStream in, String charset) throws Exception {
		if (charset == null)
			charset = DEFAULT_CHARACTER;
		String xml = FileUtil.readFileContent(in, charset);

		try {
			// 依据getConfigKey的大小写转换方式确定Xml键的大小写处理：1小写，2大写
			int type = -1;
			// Probes getConfigKey with a mixed-case sample; if it neither lowercases nor
			// uppercases it, type stays -1.
			String key = getConfigKey("aA");
			if (key.equals("aa"))
				type = XmlUtil.LOWERCASE;
			else if (key.equals("AA"))
				type = XmlUtil.UPPERCASE;

			// The result replaces configs rather than merging into it.
			configs = XmlUtil.getXmlValues(xml, type);
		} catch (Exception e) {
			throw new ConfigException("从Xml文件读取配置内容出现错误", e);
		}
		return configs;
	}
}
