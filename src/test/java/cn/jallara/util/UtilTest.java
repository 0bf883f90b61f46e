/*
 * Drives the cn.jallara.util helpers the way callers would and pins down what they return:
 * map-to-bean conversion, runtime compilation and class loading, template filling, IPv4
 * arithmetic, keyword expressions, hex, map and XML parsing, and date arithmetic. Each test builds
 * its inputs in memory or in a JUnit TemporaryFolder, calls a helper and asserts exact outputs, so
 * the expected strings here are the contract. One test starts a child JVM with ExtLibLoader as the
 * system class loader, to check that a jar placed in a lib folder becomes loadable at run time.
 */
package cn.jallara.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Person {
		private String name;
		private int age;
		private Date born;
		private Timestamp seen;
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public int getAge() { return age; }
		public void setAge(int age) { this.age = age; }
		public Date getBorn() { return born; }
		public void setBorn(Date born) { this.born = born; }
		public Timestamp getSeen() { return seen; }
		public void setSeen(Timestamp seen) { this.seen = seen; }
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	private static void write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
	}

	@Test
	public void utilitiesAsCallersUseThem() throws Exception {
		Map<String, Object> in = new HashMap<String, Object>();
		in.put("name", "张三");
		// The key is upper-case and the value is a Long, yet the bean must get age 31, so key
		// matching ignores case and numbers narrow to int. The "unknown" key has no property and
		// must be skipped without error.
		in.put("AGE", 31L);
		in.put("born", "2001-02-03 04:05:06");
		in.put("unknown", 1);
		Person p = BeanUtil.mapToBean(Person.class, in);
		assertEquals("2001-02-03 04:05:06", DateUtil.format(p.getBorn()));
		// The second pass reuses the map: an Integer must become the String property, and a
		// date-time string must become a Timestamp.
		in.put("name", 1001);
		in.put("seen", "2024-05-06 07:08:09");
		Person q = BeanUtil.mapToBean(Person.class, in);
		assertEquals("1001", q.getName());
		assertEquals(Timestamp.valueOf("2024-05-06 07:08:09"), q.getSeen());
		Person copy = new Person();
		BeanUtil.beanFieldCopy(copy, p);
		Map<String, Object> out = BeanUtil.beanToMap(copy);
		// beanToMap returns upper-case keys, which is why NAME and AGE are read here.
		assertEquals("张三/31", out.get("NAME") + "/" + out.get("AGE"));

		Class<?> k = ClassUtil.compile("demo.Hello", "package demo; public class Hello { public String toString() { return \"hello\"; } }");
		assertEquals("hello", k.newInstance().toString());
		// A compile error must yield null rather than an exception.
		assertNull(ClassUtil.compile("demo.Bad", "package demo; class Bad { int x = ; }"));

		List<String> names = new ArrayList<String>();
		// The package path mixes slashes and backslashes and has separators at both ends, yet it
		// must still resolve. Nested and anonymous classes, whose simple names contain $ or are
		// empty, must be left out.
		for (Class<?> c : ClassUtil.loadClassList("/cn\\jallara/cache/"))
			names.add(c.getSimpleName());
		assertTrue(names.toString(), names.contains("CacheManager") && names.contains("CacheEngine"));
		for (String n : names)
			assertFalse(n, n.contains("$") || n.isEmpty());

		File tpl = new File(tmp.getRoot(), "t.xml");
		// ${none} has no value and must vanish. The name value carries XML metacharacters, and the
		// amount has a dollar sign that must be written literally, not read as a regex group
		// reference.
		write(tpl, "<w:t>尊敬的${name}：${amount} 元${none}</w:t>");
		Map<String, String> values = new HashMap<String, String>();
		values.put("name", "李 & <韩>");
		values.put("amount", "$5");
		File doc = new File(tmp.getRoot(), "out.xml");
		WordUtil.fillTemplate(tpl.getPath(), values, doc.getPath());
		assertEquals("<w:t>尊敬的李 &amp; &lt;韩&gt;：$5 元</w:t>", read(doc));
	}

	@Test
	public void classFilesAndExtLibPath() throws Exception {
		File src = new File(tmp.getRoot(), "src/extdemo/Ext.java");
		write(src, "package extdemo; public class Ext { public String toString() { return \"ext loaded\"; } }");
		File bin = tmp.newFolder("bin");
		assertTrue(ClassUtil.compile(new File(tmp.getRoot(), "src"), bin));
		File cls = new File(bin, "extdemo/Ext.class");
		assertEquals("ext loaded", ClassUtil.loadClass(bin, "extdemo.Ext").newInstance().toString());
		// The version string is major.minor, for example 52.0 for a Java 8 class file. A source
		// file is not a class file and must be rejected.
		assertTrue(ClassUtil.getClassVersion(cls).matches("\\d+\\.0"));
		try {
			ClassUtil.getClassVersion(src);
			fail();
		} catch (IllegalArgumentException expected) {
		}

		// The jar sits in a nested folder and has an upper-case extension, so the child run passes
		// only if the lib scan finds it there.
		File jar = new File(tmp.getRoot(), "lib/sub/EXT.JAR");
		jar.getParentFile().mkdirs();
		JarOutputStream jo = new JarOutputStream(new FileOutputStream(jar));
		jo.putNextEntry(new JarEntry("extdemo/Ext.class"));
		jo.write(Files.readAllBytes(cls.toPath()));
		jo.close();
		// The child JVM installs ExtLibLoader as the system class loader and runs its main with
		// the lib folder and a class name. --add-opens lets it reach java.net internals
		// reflectively. It must print before=missing, then after=ext loaded once the jar has been
		// added.
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-Djava.system.class.loader=" + ExtLibLoader.class.getName(), "--add-opens", "java.base/java.net=ALL-UNNAMED",
				"-cp", System.getProperty("java.class.path"), ExtLibLoader.class.getName(),
				new File(tmp.getRoot(), "lib").getPath(), "extdemo.Ext");
		// Merging stderr puts any stack trace into the assertion message. Draining the stream
		// before waitFor keeps the child from blocking on a full pipe.
		pb.redirectErrorStream(true);
		Process proc = pb.start();
		java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = proc.getInputStream().read(b)) > 0;)
			buf.write(b, 0, n);
		String output = buf.toString("UTF-8");
		assertEquals(output, 0, proc.waitFor());
		assertTrue(output, output.contains("before=missing") && output.contains("after=ext loaded"));
	}

	@Test
	public void ipMaskAndSubnetRules() {
		// Worked example: 192*2^24 + 168*2^16 + 1*2^8 + 10 = 3232235786. The dotted quad is found
		// even inside surrounding text.
		assertEquals(3232235786L, IPUtil.ip32ToLong("ip 192.168.1.10 here"));
		assertEquals("192.168.1.10", IPUtil.longToIp32(3232235786L));
		assertEquals("255.255.255.255", Util.longToIp32(Util.ip32ToLong("255.255.255.255")));
		// Fewer than four octets, or no digits at all, give -1 rather than an exception.
		assertEquals(-1, IPUtil.ip32ToLong("1.2.3"));
		assertEquals(-1, Util.ip32ToLong("abc"));
		assertNull(IPUtil.ipToIntArray("x"));

		assertTrue(IPUtil.isValidMask("255.255.240.0") && IPUtil.isValidMask("0.0.0.0"));
		assertFalse(IPUtil.isValidMask("255.0.255.0") || IPUtil.isValidMask("255.255.255.1") || IPUtil.isValidMask("bad"));
		// Prefix 20 is 8+8+4 one-bits, so the third octet is 11110000 = 240. Prefix 30 leaves two
		// zero bits, giving 252.
		assertEquals("255.255.240.0", IPUtil.intArrayToIp(IPUtil.getSubNetworkMask(20)));
		assertEquals("255.255.255.252", IPUtil.intArrayToIp(IPUtil.getSubNetworkMask(30)));
		assertEquals("0.0.0.0", IPUtil.intArrayToIp(IPUtil.getSubNetworkMask(0)));

		assertTrue(IPUtil.isSameNetwork("10.1.2.3", "255.255.0.0", "10.1.200.9"));
		assertFalse(IPUtil.isSameNetwork("10.1.2.3", "255.255.0.0", "10.2.2.3"));
		assertTrue(IPUtil.isValidSubNetworkIp("192.168.1.10", "255.255.255.0"));
		// With a /24 mask, the all-zero host (.0) is the network address and the all-one host
		// (.255) is the broadcast address, so only .10 counts as a usable host.
		assertFalse(IPUtil.isValidSubNetworkIp("192.168.1.0", "255.255.255.0"));
		assertFalse(IPUtil.isValidSubNetworkIp("192.168.1.255", "255.255.255.0"));
		// Each case must throw IllegalArgumentException: prefix 31, a non-numeric mask and a
		// non-contiguous mask are all refused, and int arrays must have four elements.
		for (Runnable bad : new Runnable[] {
				new Runnable() { public void run() { IPUtil.getSubNetworkMask(31); } },
				new Runnable() { public void run() { IPUtil.isSameNetwork("1.2.3.4", "mask", "1.2.3.5"); } },
				new Runnable() { public void run() { IPUtil.isValidSubNetworkIp("1.2.3.4", "255.0.255.0"); } },
				new Runnable() { public void run() { IPUtil.isSameNetwork(new int[3], new int[4], new int[4]); } } }) {
			try {
				bad.run();
				fail();
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	@Test
	public void keywordMatching() {
		String text = "系统警告：用户管理模块 archive 失败";
		// & and | combine substring tests, parentheses group them, and ! negates the following
		// term.
		assertTrue(StringUtil.keywordMatches("(警告|archive)&(系统|(用户&管理))", text));
		assertFalse(StringUtil.keywordMatches("警告&!失败", text));
		assertTrue(StringUtil.keywordMatches("!成功&archive", text));
		// No precedence: a|b&c is (a|b)&c.
		assertFalse(StringUtil.keywordMatches("警告|成功&缺席", text));
		// A backslash escapes an operator, so it is matched as a literal character.
		assertTrue(StringUtil.keywordMatches("a\\|b", "xa|by"));
		assertFalse(StringUtil.keywordMatches("a\\|b", "a b"));
		// An empty expression matches anything, while a keyword tested against whitespace-only
		// text does not match.
		assertTrue(StringUtil.keywordMatches("", "x") && !StringUtil.keywordMatches("x", " "));
		// With true, the test expects terms joined by & to be found in left-to-right order in the
		// text, so swapping them fails.
		assertTrue(new StringMatcher(true).matches("系统&archive", text));
		assertFalse(new StringMatcher(true).matches("archive&系统", text));
		// Each of these is a syntax error: unbalanced parentheses, a group right after a term, a
		// trailing operator, and ! inside a word.
		for (String bad : new String[] { "(警告|archive", "警告(archive)", "警告&", "a!b" }) {
			try {
				StringUtil.keywordMatches(bad, text);
				fail(bad);
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	@Test
	public void hexConversionsAndMaps() {
		assertEquals("00ff1a", StringUtil.encodeHex(new byte[] { 0, -1, 0x1a }));
		assertArrayEquals(new byte[] { 0, -1, 0x1a }, StringUtil.decodeHex("0x00FF1a"));
		// With an odd length, the last digit becomes its own byte, so "abc" gives 0xab and 0x0c. A
		// 0x prefix and upper-case digits are accepted.
		assertArrayEquals(new byte[] { (byte) 0xab, 0x0c }, StringUtil.decodeHex("abc"));
		try {
			StringUtil.decodeHex("0g");
			fail();
		} catch (IllegalArgumentException expected) {
		}
		assertEquals(-1, StringUtil.toInteger("x"));
		assertEquals(2.5, StringUtil.toDouble(null, 2.5), 0);
		// The char overload pairs brackets by depth: it starts at the first '(' and ends at its
		// matching ')', keeping the inner pairs intact.
		assertEquals("(asd(Binf(num)))cktop", StringUtil.getSubstring("asd((asd(Binf(num)))cktop)cktop)a", '(', ')'));
		assertEquals("b", StringUtil.getSubstring("a[b]c", "[", "]"));
		assertEquals("a,b", StringUtil.concat(",", "", "a", "b"));

		// Keys and values are trimmed and keys are upper-cased. "c" has no separator and "=4" has
		// an empty key, so both are dropped.
		Map<String, String> m = MapUtil.lineToMap("a=1; B = 2 ;c;=4; d=x", ";", "=", MapUtil.KEY_UPPERCASE);
		assertEquals("{A=1, B=2, D=x}", new java.util.TreeMap<String, String>(m).toString());
		assertEquals(1, MapUtil.getInteger(m, "A"));
		// D holds "x", which is not a number, so the default 7 is returned.
		assertEquals(7, MapUtil.getInteger(m, "D", 7));
		assertEquals("def", MapUtil.getString(m, "Q", "def"));
		assertEquals("A", MapUtil.reverseMap(m).get("1"));
		assertNull(MapUtil.lineToMap(null, ";", "="));
		// Separators may be longer than one character.
		assertEquals("{a=1, b=2}", new java.util.TreeMap<String, String>(MapUtil.lineToMap("a=>1; b => 2", ";", "=>")).toString());
	}

	@Test
	public void xmlKeysAndDates() {
		// A leading byte-order mark must be tolerated, and text values are trimmed.
		String xml = "\uFEFF<cfg id=\"7\"><Server>a</Server><item>1</item><item>2</item><db Type=\"my\"><Host> h </Host></db></cfg>";
		assertEquals("h", XmlUtil.getValue(XmlUtil.parseXml(xml), "/cfg/db/Host"));
		assertEquals("d", XmlUtil.getValue(XmlUtil.parseXml(xml).getRootElement(), "none", "d"));
		// The root's attributes and children merge into one map, repeated elements become a list,
		// and nested elements become maps. sorted() makes the HashMap order stable.
		assertEquals("{Server=a, db={Host=h, Type=my}, id=7, item=[1, 2]}", sorted(XmlUtil.getXmlValues(xml)));
		assertEquals("{db={host=h, type=my}, id=7, item=[1, 2], server=a}", sorted(XmlUtil.getXmlValues(xml, XmlUtil.LOWERCASE)));
		assertEquals("{DB={HOST=h, TYPE=my}, ID=7, ITEM=[1, 2], SERVER=a}", sorted(XmlUtil.getXmlValues(xml, XmlUtil.UPPERCASE)));
		// A root holding only text is keyed by its own name.
		assertEquals("{cfg=hello}", XmlUtil.getXmlValues("<cfg> hello </cfg>").toString());
		assertEquals("a&lt;b&gt;&amp;&quot;&apos;", XmlUtil.escapeXmlContent("a<b>&\"'"));
		try {
			XmlUtil.parseXml("<a><b></a>");
			fail();
		} catch (cn.jallara.exp.XmlParseException expected) {
		}

		// Months are 1-based: month 2 is February, as the 20240227 result below shows.
		Date a = DateUtil.getDate(2024, 2, 28, 23, 0, 0);
		Date b = DateUtil.getDate(2024, 3, 1, 1, 0, 0);
		// getDayPeriod counts calendar-day boundaries, not 24-hour spans. In leap-year 2024, 28
		// Feb 23:00 to 1 Mar 01:00 crosses midnight twice, giving 2. Adding 59 minutes stays on
		// the 28th (0), while adding one hour reaches the 29th (1).
		assertEquals(2, DateUtil.getDayPeriod(a, b));
		assertEquals(0, DateUtil.getDayPeriod(a, DateUtil.getNextDate(a, 59 * DateUtil.MINUTES)));
		assertEquals(1, DateUtil.getDayPeriod(a, DateUtil.getNextDate(a, DateUtil.HOUR)));
		assertEquals("20240227", DateUtil.format(DateUtil.getLastDate(a, DateUtil.DAY), "yyyyMMdd"));
		// A slash-separated date does not parse and yields null.
		assertNull(DateUtil.parse("2024/01/01"));
		assertEquals(DateUtil.parse("2024-01-01 00:00:00"), DateUtil.getDate(2024, 1, 1));
		assertTrue(DateUtil.isLeapYear(2000) && DateUtil.isLeapYear(2024));
		assertFalse(DateUtil.isLeapYear(1900) || DateUtil.isLeapYear(2023));
	}

	@SuppressWarnings("unchecked")
	private static String sorted(Map<String, Object> map) {
		Map<String, Object> s = new java.util.TreeMap<String, Object>(map);
		for (Map.Entry<String, Object> e : s.entrySet())
			if (e.getValue() instanceof Map)
				e.setValue(sorted((Map<String, Object>) e.getValue()));
		return s.toString();
	}
}
