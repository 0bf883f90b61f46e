/*
 * Writes styled .xls reports with JXL. The constructor opens a writable workbook on a file and
 * builds the cell formats, each addSheet call lays out one sheet, and generateReport writes and
 * closes the workbook, so it must come last. All addSheet overloads end in the five-argument List
 * version. That version works out the column count and writes an optional merged topic row, an
 * optional merged creation-time row and a frozen title row. It then writes the data rows in
 * alternating styles, and writeRowData spreads nested lists over several sheet rows.
 */
package cn.jallara.report;

import cn.jallara.file.FileUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.format.Alignment;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.CellFormat;
import jxl.format.Colour;
import jxl.format.VerticalAlignment;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

public class SimpleExcelReport {
	protected static String lastFileDirectory = null;
	protected WritableFont TOPIC_FONT_STYLE = null;
	protected WritableFont TITLE_FONT_STYLE = null;
	protected WritableFont NORMAL_FONT_STYLE = null;

	protected WritableCellFormat TOPIC_CELL_STYLE = null;
	protected WritableCellFormat TIME_CELL_STYLE = null;
	protected WritableCellFormat TITLE_CELL_STYLE = null;
	protected WritableCellFormat NORMAL_CELL_STYLE = null;

	protected WritableCellFormat SINGLE_CELL_STYLE = null;
	protected WritableCellFormat DOUBLE_CELL_STYLE = null;

	/**
	 * The fonts and formats stay null until this runs, which the constructor does. A
	 * WriteException from any setter is printed, and the setters after it do not run, so later
	 * formats keep their defaults.
	 */
	protected void initCellStyle() {
		try {
			TOPIC_FONT_STYLE = new WritableFont(WritableFont.ARIAL);
			TITLE_FONT_STYLE = new WritableFont(WritableFont.ARIAL);
			NORMAL_FONT_STYLE = new WritableFont(WritableFont.ARIAL);
			TOPIC_CELL_STYLE = new WritableCellFormat();
			TIME_CELL_STYLE = new WritableCellFormat();
			TITLE_CELL_STYLE = new WritableCellFormat();
			NORMAL_CELL_STYLE = new WritableCellFormat();
			SINGLE_CELL_STYLE = new WritableCellFormat();
			DOUBLE_CELL_STYLE = new WritableCellFormat();

			TOPIC_FONT_STYLE.setBoldStyle(WritableFont.BOLD);
			TOPIC_FONT_STYLE.setColour(Colour.BLACK);
			TOPIC_FONT_STYLE.setPointSize(20);
			
			TITLE_FONT_STYLE.setBoldStyle(WritableFont.BOLD);
			TITLE_FONT_STYLE.setColour(Colour.BLACK);
			TITLE_FONT_STYLE.setPointSize(15);
			
			NORMAL_FONT_STYLE.setColour(Colour.BLACK);
			NORMAL_FONT_STYLE.setPointSize(10);

			TOPIC_CELL_STYLE.setFont(TOPIC_FONT_STYLE);
			TOPIC_CELL_STYLE.setBackground(Colour.LIME);
			TOPIC_CELL_STYLE.setAlignment(Alignment.CENTRE);
			TOPIC_CELL_STYLE.setBorder(Border.ALL, BorderLineStyle.THIN);
			TOPIC_CELL_STYLE.setVerticalAlignment(VerticalAlignment.CENTRE);
			
			TIME_CELL_STYLE.setFont(NORMAL_FONT_STYLE);
			TIME_CELL_STYLE.setBackground(Colour.ICE_BLUE);
			TIME_CELL_STYLE.setAlignment(Alignment.LEFT);
			TIME_CELL_STYLE.setBorder(Border.ALL, BorderLineStyle.THIN);
			TIME_CELL_STYLE.setVerticalAlignment(VerticalAlignment.CENTRE);
			
			TITLE_CELL_STYLE.setFont(TITLE_FONT_STYLE);
			TITLE_CELL_STYLE.setBackground(Colour.PALE_BLUE);
			TITLE_CELL_STYLE.setAlignment(Alignment.CENTRE);
			TITLE_CELL_STYLE.setVerticalAlignment(VerticalAlignment.CENTRE);
			TITLE_CELL_STYLE.setBorder(Border.ALL, BorderLineStyle.THIN);

			NORMAL_CELL_STYLE.setFont(NORMAL_FONT_STYLE);
			NORMAL_CELL_STYLE.setBackground(Colour.WHITE);
			NORMAL_CELL_STYLE.setAlignment(Alignment.LEFT);
			NORMAL_CELL_STYLE.setVerticalAlignment(VerticalAlignment.CENTRE);
			NORMAL_CELL_STYLE.setBorder(Border.ALL, BorderLineStyle.THIN);

			// SINGLE and DOUBLE differ only in background, white versus light green, which gives
			// the alternating data row colours.
			SINGLE_CELL_STYLE.setFont(NORMAL_FONT_STYLE);
			SINGLE_CELL_STYLE.setBackground(Colour.WHITE);
			SINGLE_CELL_STYLE.setAlignment(Alignment.LEFT);
			SINGLE_CELL_STYLE.setVerticalAlignment(VerticalAlignment.CENTRE);
			SINGLE_CELL_STYLE.setBorder(Border.ALL, BorderLineStyle.THIN);

			DOUBLE_CELL_STYLE.setFont(NORMAL_FONT_STYLE);
			DOUBLE_CELL_STYLE.setBackground(Colour.LIGHT_GREEN);
			DOUBLE_CELL_STYLE.setAlignment(Alignment.LEFT);
			DOUBLE_CELL_STYLE.setVerticalAlignment(VerticalAlignment.CENTRE);
			DOUBLE_CELL_STYLE.setBorder(Border.ALL, BorderLineStyle.THIN);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Zero-based column x and row y of the top-left cell of every sheet's content; addSheet works
	 * on copies, so writing never advances them.
	 */
	protected int x = 0;
	protected int y = 0;
	protected WritableWorkbook wwb = null;
	/**
	 * Count of sheets added successfully, used both as the insert index and in the default sheet
	 * name.
	 */
	protected int sheetCount = 0;
	/**
	 * Each addSheet call resets isShowTopic and isShowTitle from its arguments; only
	 * isShowCreateTime persists, through its setter.
	 */
	protected boolean isShowTopic = true;
	protected boolean isShowCreateTime = true;
	protected boolean isShowTitle = true;
	/**
	 * Multiplier for row heights: JXL counts row height in twentieths of a point, so a height of
	 * 30 becomes 30 * 20 = 600, which is 30 points.
	 */
	protected int heightBase = 20;
	
	public SimpleExcelReport(File file) throws IOException {
		WorkbookSettings ws = new WorkbookSettings();
		// Workbook buffers start at and grow by 512000 bytes; JXL's own garbage collection calls
		// and drawing support are switched off.
		ws.setArrayGrowSize(512000);
		ws.setInitialFileSize(512000);
		ws.setGCDisabled(true);
		ws.setDrawingsDisabled(true);
		wwb = Workbook.createWorkbook(file, ws);
		initCellStyle();
	}

	public void addSheet(List<List> datas) {
		// Null resolves to the widths overload and then to the List-titles path, so the sheet has
		// no topic, no title row and default widths.
		addSheet(null, datas);
	}

	public void addSheet(int[] widths, List<List> datas) {
		addSheet((List) null, widths, datas);
	}

	public void addSheet(String[] titles, int[] widths, List<List> datas) {
		addSheet(null, titles, widths, datas);
	}

	public void addSheet(String topic, String[] titles, int[] widths,
			List<List> datas) {
		// Default names follow sheetCount; e.g. the third sheet added (sheetCount 2) is named
		// "Sheet2".
		addSheet("Sheet" + sheetCount, topic, titles, widths, datas);
	}

	public void addSheet(String name, String topic, String[] titles,
			int[] widths, List<List> datas) {
		List<String> titleList = null;
		// A null array stays null, so no title row is written. An empty array becomes an empty
		// list, which still turns on an empty title row.
		if (titles != null) {
			titleList = new ArrayList<String>();
			for (String title : titles)
				titleList.add(title);
		}
		addSheet(name, topic, titleList, widths, datas);
	}

	public void addSheet(List titles, int[] widths, List<List> datas) {
		addSheet(null, titles, widths, datas);
	}

	public void addSheet(String topic, List titles, int[] widths, List<List> datas) {
		addSheet("Sheet" + sheetCount, topic, titles, widths, datas);
	}

	public void addSheet(String name, String topic, List titles, int[] widths,
			List<List> datas) {
		// The column count comes from the titles, counting nested lists at their widest. Failing
		// that, it comes from the plain size of the first data row.
		int cols = 0;
		isShowTopic = topic != null;
		if (titles != null) {
			cols = getDataColumnCount(titles);
			isShowTitle = true;
		} else
			isShowTitle = false;

		if (datas != null) {
			// The mismatch check runs only when the titles hold no nested list (cols equals
			// titles.size()), and only against the first data row. E.g. titles {"a","b"} with a
			// first row {"x"} throws.
			if (cols == 0 && datas.size() > 0)
				cols = datas.get(0).size();
			else if (cols > 0 && datas.size() > 0 
					&& cols != getDataColumnCount(datas.get(0))
					&& titles != null 
					&& cols == titles.size() )
					throw new IllegalArgumentException("data rows must equals title rows");
		} else
			datas = new ArrayList<List>();

		if (widths != null) {
			// An empty widths array sets no column widths and leaves cols unchanged. Otherwise the
			// widths must match the column count, or they define it when nothing else did.
			if (widths.length == 0) {
			} else if (cols == 0)
				cols = widths.length;
			else if (cols != widths.length)
				throw new IllegalArgumentException(
						"when set row width,need same rows with others");
		} else {
			widths = new int[cols];
			for (int i = 0; i < cols; i++) {
				widths[i] = 20;
			}
		}

		// Index sheetCount appends the sheet. On failure it is removed at that same index,
		// sheetCount does not advance and the error is thrown to the caller.
		WritableSheet ws = wwb.createSheet(name, sheetCount);
		try {
			for (int i = 0; i < widths.length; i++) {
				// Widths are offset by x, the report's left column. Empty widths keep the
				// default column widths.
				ws.setColumnView(x + i, widths[i]);
			}
			int x = this.x;
			int y = this.y;
			if (isShowTopic) {
				ws.setRowView(y, 30 * heightBase);
				if (cols > 1) {
					// The merge spans cols cells from x; e.g. x 1 and cols 100 merge columns 1 to
					// 100. A single column needs no merge.
					ws.mergeCells(x, y, x + cols - 1, y);
				}
				Label label = new Label(x, y, topic, TOPIC_CELL_STYLE);
				ws.addCell(label);
				y++;
			}
			if (isShowCreateTime) {
				ws.setRowView(y, 20 * heightBase);
				if (cols > 1) {
					ws.mergeCells(x, y, x + cols - 1, y);
				}
				Label label = new Label(x, y, "报表生成时间："
						+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
								.format(new Date()), TIME_CELL_STYLE);
				ws.addCell(label);
				y++;
			}
			if (isShowTitle) {
				y = writeRowData(ws, TITLE_CELL_STYLE, titles, x, y, 25);
				// Freezing at the row after the titles keeps the topic, time and title rows
				// visible while scrolling.
				ws.getSettings().setVerticalFreeze(y);
			}

			for (int i = 0; i < datas.size(); i++) {
				WritableCellFormat style = null;
				if (i % 2 == 0)
					style = SINGLE_CELL_STYLE;
				else
					style = DOUBLE_CELL_STYLE;
				List list = datas.get(i);
				y = writeRowData(ws, style, list, x, y, 20);
			}
			sheetCount++;
		} catch (Exception e) {
			wwb.removeSheet(sheetCount);
			// IllegalArgumentExceptions from the checks above are thrown before createSheet and
			// reach the caller unwrapped; only failures during writing are wrapped here.
			throw new IllegalStateException("failed to write sheet " + name, e);
		}
	}

	public void setShowCreateTime(boolean bool) {
		isShowCreateTime = bool;
	}

	public boolean isShowCreateTime() {
		return isShowCreateTime;
	}

	public void setLocation(int x, int y) {
		this.x = x;
		this.y = y;
	}

	// A nested list occupies as many columns as its widest sub list.
	protected int getDataColumnCount(List<?> row) {
		int count = 0;
		// Iterates over a copy of row. Each element that is not a list counts one column, and a
		// nested list counts at least one; e.g. {"a", {{"b","c"},{"d"}}, "e"} gives 1 + 2 + 1 = 4.
		List<?> list = new ArrayList<Object>(row);
		for (int i = 0; i < list.size(); i++) {
			Object obj = list.get(i);
			if (obj != null && obj instanceof List) {
				@SuppressWarnings("unchecked")
				List<List<?>> subList = (List<List<?>>) obj;
				int max = 1;
				for (Object subObj : subList) {
					if (subObj != null && subObj instanceof List) {
						@SuppressWarnings("unchecked")
						List<List<?>> l = (List<List<?>>) subObj;
						if (max < l.size())
							max = l.size();
					}
				}
				count += max;
			} else
				count++;
		}
		return count;
	}
	
	protected int getDataRowCount(List row) {
		// Sheet rows needed for one logical row: the size of its longest nested list, at least 1.
		// E.g. {"a", {"x","y","z"}} needs 3.
		int max = 1;
		for (Object obj : row) {
			if (obj != null && obj instanceof List) {
				@SuppressWarnings("unchecked")
				List<List<?>> l = (List<List<?>>) obj;
				if (max < l.size())
					max = l.size();
			}
		}
		return max;
	}

	// Writes one logical row; nested lists span several sheet rows and plain
	// values are merged vertically across them. Returns the next free row.
	protected int writeRowData(WritableSheet ws, WritableCellFormat style,
			List list, int x, int y, int height) throws WriteException {

		int rowCount = getDataRowCount(list);
		
		// Every sheet row the logical row spans gets the same height; e.g. height 20 over 3 rows
		// sets rows y to y + 2 to 400 each.
		for (int j = y; j < y + rowCount; j++) {
			ws.setRowView(j, height * heightBase);
		}
		
		int lastX = x;
		for (int j = 0; j < list.size(); j++) {
			Object obj = list.get(j);
			if (obj == null)
				obj = "";

			if (obj instanceof List) {
				@SuppressWarnings("unchecked")
				List<List> subList = (List<List>) obj;
				int max = 1;
				for (Object subObj : subList) {
					if (subObj != null && subObj instanceof List) {
						@SuppressWarnings("unchecked")
						List<List> l = (List<List>) subObj;
						if (max < l.size())
							max = l.size();
					}
				}

				// Item k goes on sheet row y + k; a nested list shorter than rowCount leaves the
				// rows below it empty.
				for (int k = 0; k < subList.size(); k++) {
					Object subObj = subList.get(k);
					if (subObj != null && subObj instanceof List) {
						@SuppressWarnings("unchecked")
						List<List> sl = (List<List>) subObj;
						// A sub list of exactly max items fills one cell per item. A shorter one
						// is merged across max columns and written as its toString; e.g. with max
						// 2, the item {"d"} shows as [d].
						if (sl.size() == max) {
							for (int l = 0; l < sl.size(); l++) {
								Object value = sl.get(l);
								ws.addCell(newLabel(lastX + l, y + k, value,
										style));
							}
						} else {
							ws.mergeCells(lastX, y + k, lastX + max - 1, y + k);
							ws.addCell(newLabel(lastX, y + k, subObj, style));
						}
					} else {
						// A plain item or a null spans all max columns of its row; newLabel turns
						// null into an empty cell.
						ws.mergeCells(lastX, y + k, lastX + max - 1, y + k);
						ws.addCell(newLabel(lastX, y + k, subObj, style));
					}
				}
				lastX += max;
			} else {
				// A plain value spans every sheet row of the logical row, e.g. rows y to y + 2
				// when rowCount is 3.
				if (rowCount > 1)
					ws.mergeCells(lastX, y, lastX, y + rowCount - 1);
				ws.addCell(newLabel(lastX, y, obj, style));
				lastX++;
			}
		}
		y+=rowCount;
		return y;
	}

	private Label newLabel(int x, int y, Object value, CellFormat format) {
		// A null value is written as an empty string; a null format leaves the label with the
		// default format.
		if (format == null)
			return new Label(x, y, value == null ? "" : value.toString());
		else
			return new Label(x, y, value == null ? "" : value.toString(), format);
	}

	public boolean generateReport() {
		try {
			// write must come before close, and after close the workbook takes no more sheets. Any
			// failure is printed and reported as false.
			wwb.write();
			wwb.close();
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	public static void main(String[] args) {
		try {
			// Stops when FileUtil supplies no file. Otherwise it writes one sheet of 100 titled
			// columns and 1000 rows at (1, 1), without the create-time row.
			File dest = FileUtil.newSaveFile("xls");
			if (dest == null)
				return;
			SimpleExcelReport report = new SimpleExcelReport(dest);
			int cols = 100;
			String str = "阿什顿飞撒旦法";
			String[] titles = new String[cols];
			int[] widths = new int[cols];
			for (int i = 0; i < cols; i++) {
				titles[i] = String.valueOf(i);
				widths[i] = 10;
			}
			List<List> datas = new ArrayList<List>();
			for (int i = 0; i < 1000; i++) {
				List<String> row = new ArrayList<String>();
				for (int j = 0; j < cols; j++) {
					row.add(str + String.valueOf(i) + "," + String.valueOf(j));
				}
				datas.add(row);
			}

			report.setLocation(1, 1);
			report.setShowCreateTime(false);
			report.addSheet("CESHI", "测试用的，哈哈", titles, widths, datas);
			report.generateReport();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
}
