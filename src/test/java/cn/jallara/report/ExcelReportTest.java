/*
 * Writes .xls reports with SimpleExcelReport and reads them back through ExcelUtil as string
 * grids. The rows helper turns comma-separated strings into one list of cells per row.
 */
package cn.jallara.report;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExcelReportTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@SuppressWarnings("rawtypes")
	private static List<List> rows(String... cells) {
		List<List> r = new ArrayList<List>();
		for (String c : cells)
			r.add(new ArrayList<String>(Arrays.asList(c.split(","))));
		return r;
	}

	@Test
	public void twoSheetReportReadsBack() throws Exception {
		File f = tmp.newFile("report.xls");
		SimpleExcelReport rep = new SimpleExcelReport(f);
		rep.addSheet("员工", "员工名单", new String[] { "姓名", "部门" }, new int[] { 12, 16 }, rows("张三,研发部", "李四,市场部"));
		// These settings apply to sheets added afterwards: the first sheet still starts at 0,0
		// with a time row.
		rep.setLocation(1, 1);
		rep.setShowCreateTime(false);
		rep.addSheet("销售额", new String[] { "月份", "金额" }, null, rows("一月,100"));
		try {
			// Three data cells against two titles are refused, as is a widths array of length 1
			// for two columns.
			rep.addSheet(new String[] { "a", "b" }, null, rows("1,2,3"));
			fail("data wider than titles");
		} catch (IllegalArgumentException expected) {
		}
		try {
			rep.addSheet(new String[] { "a", "b" }, new int[] { 5 }, rows("1,2"));
			fail("widths of another length");
		} catch (IllegalArgumentException expected) {
		}
		assertTrue(rep.generateReport());

		Map<String, String[][]> all = ExcelUtil.getExcelDatas(f);
		assertEquals(2, all.size());
		String[][] first = all.get("员工");
		// Row 0 holds the title, row 1 the creation time, and rows 2 to 4 the header and data.
		assertEquals("[员工名单, ]", Arrays.toString(first[0]));
		assertTrue(first[1][0].startsWith("报表生成时间："));
		assertEquals("[[姓名, 部门], [张三, 研发部], [李四, 市场部]]", Arrays.deepToString(Arrays.copyOfRange(first, 2, 5)));
		// The second sheet starts at column 1, row 1 and has no time row.
		assertEquals("[[, , ], [, 销售额, ], [, 月份, 金额], [, 一月, 100]]",
				Arrays.deepToString(ExcelUtil.getExcelData(f.getPath(), 1)));
		// Sheet index 1 appears in the map under "Sheet1"; "销售额" became its title row rather than
		// its name.
		assertArrayEquals(all.get("Sheet1")[3], ExcelUtil.getExcelData(f, 1)[3]);
		// A missing file yields null.
		assertNull(ExcelUtil.getExcelData(new File(tmp.getRoot(), "none.xls"), 0));
	}

	@Test
	public void emptyWidthsKeepTheSheet() throws Exception {
		File f = tmp.newFile("widths.xls");
		SimpleExcelReport rep = new SimpleExcelReport(f);
		rep.setShowCreateTime(false);
		// An empty widths array is accepted, unlike one of the wrong length.
		rep.addSheet(new String[] { "a", "b" }, new int[0], rows("1,2"));
		assertTrue(rep.generateReport());
		assertEquals("[[a, b], [1, 2]]", Arrays.deepToString(ExcelUtil.getExcelData(f, 0)));
	}
}
