/*
 * Reads XML with dom4j and turns it into plain values. Strings and files are parsed by a SAXReader
 * that does not load external entities or DTDs, and parse errors are wrapped in XmlParseException.
 * XPath lookups return trimmed text or a default, and the five XML special characters are escaped.
 * getXmlValues flattens a document into nested maps whose keys can be lower- or uppercased.
 */
package cn.jallara.util;

import cn.jallara.exp.XmlParseException;
import cn.jallara.file.FileUtil;
import cn.jallara.io.IOUtil;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class XmlUtil {

	/**
	 * 将Xml值的key转成小写
	 */
	public static final int LOWERCASE = 1;

	/**
	 * 将Xml值的key转成大写
	 */
	public static final int UPPERCASE = 2;

	/**
	 * 解析Xml字符串
	 * 
	 * @param xml
	 * @return
	 */
	public static Document parseXml(String xml) {
		if (xml == null)
			throw new NullPointerException();
		Document doc = null;
		try {
			int idx = xml.indexOf('<');
			// When exactly one character precedes the first '<', such as a byte order mark, it is
			// dropped; longer prefixes are left as they are.
			if (idx == 1)// 去除BOMs标记
				xml = xml.substring(1);
			doc = createReader().read(new StringReader(xml));
		} catch (DocumentException | SAXException e) {
			throw new XmlParseException("解析Xml字符串出现异常，异常信息：" + e.getMessage(), e);
		}
		return doc;
	}

	/**
	 * 解析Xml文件，采用UTF-8编码
	 * 
	 * @param file
	 *            文件
	 * @return
	 */
	public static Document loadXml(String file) {
		return loadXml(file, "utf-8");
	}

	/**
	 * 解析Xml文件
	 * 
	 * @param file
	 *            Xml路径
	 * @param character
	 *            读取文件字符编码
	 * @return
	 */
	public static Document loadXml(String file, String character) {
		Document doc = null;
		InputStream in = null;
		try {
			in = FileUtil.loadFile(file);
			SAXReader reader = createReader();
			// Any exception while loading or parsing is wrapped in XmlParseException.
			reader.setEncoding(character);
			doc = reader.read(in);
		} catch (Exception e) {
			throw new XmlParseException("解析Xml文件出现异常，异常信息：" + e.getMessage(), e);
		} finally {
			IOUtil.close(in);
		}
		return doc;
	}

	// 禁止加载外部实体和外部DTD
	private static SAXReader createReader() throws SAXException {
		SAXReader reader = new SAXReader();
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return reader;
	}

	/**
	 * 获取Xml指定标签内容
	 * 
	 * @param doc
	 *            Xml文档对象
	 * @param path
	 *            标签路径
	 * @return
	 */
	public static String getValue(Document doc, String path) {
		return getValue(doc, path, null);
	}

	/**
	 * 获取Xml指定节点值
	 * 
	 * @param doc
	 *            Xml文档对象
	 * @param path
	 *            节点路径
	 * @param df
	 *            默认参数，当节点不存在时返回参数值
	 * @return
	 */
	public static String getValue(Document doc, String path, String df) {
		// path is an XPath expression, and only the first matching node counts. Its string value,
		// which for an element includes descendant text, is trimmed; df comes back when nothing
		// matches.
		Node node = doc.selectSingleNode(path);
		return node == null ? df : node.getStringValue().trim();
	}

	/**
	 * 获取Xml节点值
	 * 
	 * @param node
	 * @param path
	 * @return
	 */
	public static String getValue(Node node, String path) {
		return getValue(node, path, null);
	}

	/**
	 * 获取Xml节点值
	 * 
	 * @param node
	 * @param path
	 * @param df
	 *            默认值，当路径不存在时返回默认值
	 * @return
	 */
	public static String getValue(Node node, String path, String df) {
		// Same as the Document form, but a relative path is evaluated from node.
		Node n = node.selectSingleNode(path);
		return n == null ? df : n.getStringValue().trim();
	}

	/**
	 * 替换xml特征字符。例如"<"替换为"&lt;"
	 * 
	 * @param content
	 *            xml内容
	 * @return 转义后的xml内容
	 */
	public static String escapeXmlContent(String content) {
		// null passes through; other characters are copied one by one, so "a<b" becomes "a&lt;b".
		if (content == null)
			return content;
		char[] array = content.toCharArray();
		StringBuilder sb = new StringBuilder();
		for (char c : array) {
			String escape = escapeCharacter(c);
			if (escape == null) {
				sb.append(c);
			} else {
				sb.append(escape);
			}
		}
		return sb.toString();
	}

	private static String escapeCharacter(char c) {
		switch (c) {
		case '<':
			return "&lt;";
		case '>':
			return "&gt;";
		case '&':
			return "&amp;";
		case '\"':
			return "&quot;";
		case '\'':
			return "&apos;";
		default:
			// null tells escapeXmlContent to keep the character unchanged.
			return null;
		}
	}

	/**
	 * 返回xml每个节点及其值，key保持原样
	 * 
	 * @param xml
	 * @return
	 */
	public static Map<String, Object> getXmlValues(String xml) {
		// -1 matches neither key constant, so getXmlKey keeps names as written.
		return getXmlValues(xml, -1);
	}

	/**
	 * 返回xml每个节点及其值
	 * 
	 * @param xml
	 * @param keyType
	 *            key类型{@link #LOWERCASE} {@link #UPPERCASE}
	 * @return 返回xml每个节点及其值，若存在相同名称的值则转化为List对象
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> getXmlValues(String xml, int keyType) {
		Document doc = XmlUtil.parseXml(xml);
		Element root = doc.getRootElement();
		Map<String, Object> values = new HashMap<String, Object>();
		// The root is stored under its own key, then looked up again to unwrap its map. A root
		// with text alone is stored as that text, so the map holding it is returned instead.
		getElementValues(root, values, keyType);
		Object rootValue = values.get(getXmlKey(root.getName(), keyType));
		return rootValue instanceof Map ? (Map<String, Object>) rootValue : values;
	}

	private static String getXmlKey(String key, int keyType) {
		if (keyType == LOWERCASE)
			return key.toLowerCase();
		if (keyType == UPPERCASE)
			return key.toUpperCase();
		return key;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static void getElementValues(Element element, Map<String, Object> map, int keyType) {
		// An element with no children and no attributes is stored as its trimmed text; anything
		// else becomes a nested map under its name.
		if (element.elements().size() <= 0 && element.attributes().size() <= 0) {
			map.put(getXmlKey(element.getName().trim(), keyType), element.getTextTrim());
		} else {
			Map<String, Object> _map = new HashMap<String, Object>();
			for (Object obj : element.attributes()) {
				Attribute attr = (Attribute) obj;
				// Attribute names and values are trimmed, and keys follow the same case rule as
				// element names.
				String name = getXmlKey(attr.getName().trim(), keyType);
				String value = attr.getValue().trim();
				_map.put(name, value);
			}
			String elementText = element.getTextTrim();
			if (elementText.length() > 0) {
				// Own text is stored under the element's own name, so a child with that same name
				// is merged into a list with it.
				_map.put(getXmlKey(element.getName().trim(), keyType), elementText);
			}
			for (Object obj : element.elements()) {
				Element e = (Element) obj;
				String name = getXmlKey(e.getName().trim(), keyType);
				// A repeated name turns into a list: the duplicate is parsed into a scratch map
				// and its value read back by name. For <r><a>1</a><a>2</a><a>3</a></r>, the second
				// a makes ["1","2"] and the third is appended, giving r → {a=[1, 2, 3]}.
				if (_map.containsKey(name)) {
					Map<String, Object> m = new HashMap<String, Object>();
					getElementValues(e, m, keyType);
					Object value = _map.get(name);
					if (value instanceof Map || value instanceof String) {
						List<Object> l = new ArrayList<Object>();
						l.add(value);
						l.add(m.get(name));
						_map.put(name, l);
					} else if (value instanceof List) {
						((List) value).add(m.get(name));
					}
				} else {
					getElementValues(e, _map, keyType);
				}
			}
			// The element's map goes into the parent's map only after all its attributes and
			// children are collected.
			map.put(getXmlKey(element.getName().trim(), keyType), _map);
		}
	}

}
