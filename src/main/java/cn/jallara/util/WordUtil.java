/*
 * Fills a text-based Word template. The stream overload reads the whole template as UTF-8 and
 * replaces each ${name} placeholder with its mapped value, XML-escaped and with newlines turned
 * into paragraph breaks, then writes the result. The path overload opens the template through
 * FileUtil and a new output file, then closes both. The stream overload flushes but does not close
 * its streams.
 */
package cn.jallara.util;

import cn.jallara.file.FileUtil;
import cn.jallara.io.IOUtil;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WordUtil {
	/**
	 * Closes the current text run and paragraph, then opens a new paragraph and run with fixed
	 * font properties, so a newline in a value starts a new paragraph.
	 */
	private static final String NEW_LINE = "</w:t></w:r></w:p><w:p><w:pPr><w:rPr><w:rFonts w:ascii=\"SimSun\" w:fareast=\"宋体\" w:h-ansi=\"SimSun\" w:hint=\"fareast\"/><wx:font wx:val=\"SimSun\"/><w:sz w:val=\"22\"/></w:rPr></w:pPr><w:r><w:rPr><w:rFonts w:ascii=\"SimSun\" w:fareast=\"宋体\" w:h-ansi=\"SimSun\" w:hint=\"fareast\"/><wx:font wx:val=\"SimSun\"/><w:sz w:val=\"22\"/></w:rPr><w:t>";
	/**
	 * Names are word characters only, so placeholders such as ${a-b} are not matched and stay in
	 * the output.
	 */
	private static Pattern pattern = Pattern.compile("\\$\\{([\\w]+)\\}");

	/**
	 * 用数据填充模板
	 * 
	 * @param templateInput
	 *            模板输入流
	 * @param datas
	 *            数据
	 * @param output
	 *            填充目的输出
	 * @throws Exception
	 */
	public static void fillTemplate(InputStream templateInput, Map<String, String> datas, OutputStream output)
			throws Exception {
		Charset charset = Charset.forName("UTF-8");
		InputStreamReader reader = new InputStreamReader(templateInput, charset);
		OutputStreamWriter writer = new OutputStreamWriter(output, charset);
		// 缓存内容
		char[] buf = new char[1024];
		int length = -1;
		StringBuilder content = new StringBuilder();
		while ((length = reader.read(buf)) >= 0) {
			content.append(buf, 0, length);
		}
		// 填充
		Matcher m = pattern.matcher(content);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String value = datas.get(m.group(1));
			// Missing keys become empty text; quoteReplacement keeps $ and \ in values from being
			// read as group references.
			if (value == null) {
				value = "";
			} else {
				value = transfer(value);
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(value));
		}
		m.appendTail(sb);

		// 输出
		writer.append(sb);
		writer.flush();
	}

	/**
	 * 用数据填充模板
	 * 
	 * @param template
	 *            模板文件
	 * @param datas
	 *            数据
	 * @param outputFile
	 *            填充目的文件
	 * @throws Exception
	 */
	public static void fillTemplate(String template, Map<String, String> datas, String outputFile) throws Exception {
		InputStream input = null;
		OutputStream output = null;
		try {
			input = FileUtil.loadFile(template);
			if (input == null)
				throw new FileNotFoundException(template);
			// The output file is created only after the template has been found.
			output = new FileOutputStream(outputFile);

			fillTemplate(input, datas, output);
		} finally {
			IOUtil.close(input);
			IOUtil.close(output);
		}
	}

	private static String transfer(String str) {
		// Escaping runs before the newline markup is inserted; otherwise that markup would be
		// escaped too.
		str = XmlUtil.escapeXmlContent(str);// Xml内容需要转义
		// 换行符转成Word换行标记
		return str.replaceAll("\n", NEW_LINE);
	}
}
