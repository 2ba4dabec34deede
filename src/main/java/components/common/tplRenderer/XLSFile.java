/*
 * Writes a field list to an XLSX workbook one row per call and reads rows back from the first
 * sheet of a workbook. For output, openOut builds a new workbook and sheet and can write a header
 * row, each renderLine appends a row from fieldList, and closeOut adds a filter and frozen top
 * row, sizes the columns, then writes and closes everything. For input, openIn loads a workbook,
 * readHeader turns one row's cell texts into fieldMap keys, and each readLine fills the matching
 * fields and fieldMap values from the next row. Both directions move through the sheet with the
 * shared line cursor.
 */
package components.common.tplRenderer;

import components.base.utils.RuntimeUtils;
import components.base.utils.StringUtils;
import components.common.templates.FieldReader;
import components.common.templates.RenderField;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.stream.XMLStreamException;

import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

@XmlRootElement(name = "csvFile")
/**
 * Render fields & values to the Excel format
 */
public class XLSFile extends FieldReader implements IORenderer {

	/**
	 * When true, openOut calls renderHeader, so the first row written holds the field names.
	 */
	private boolean outputHeader = true;

	/**
	 * Cleared by openOut and set by renderHeader once a header row has been written.
	 */
	private boolean headerRendered = false;

	/**
	 * Read by closeOut to decide whether columns get sized to their content.
	 */
	private boolean autoSizeColumns = true;

	/**
	 * Zero-based index of the next row to write or read; every rendered or read row advances it,
	 * and resetIn puts it back to 0.
	 */
	private int line = 0;

	@XmlTransient
	public Workbook workbook;

	@XmlTransient
	public XSSFSheet sheet;

	@XmlTransient
	public CreationHelper createHelper;

	@XmlTransient
	private OutputStream outStream;

	/**
	 * Style cache keyed first by font colour index, then by column index, so each colour and
	 * column pair creates one CellStyle and reuses it on every row instead of creating one per
	 * cell.
	 */
	private Map<Short, Map<Integer, CellStyle>> cellStyles = new HashMap<>();

	/**
	 * One Font per colour index, shared by every cached style of that colour.
	 */
	private Map<Short, Font> fonts = new HashMap<>();

	/**
	 * Copy the input fields & values from another file
	 * 
	 * @param xlsFile
	 */
	public void copyInput(XLSFile xlsFile) {
		// The workbook, sheet and fieldMap references are shared, not copied, so both objects then
		// work on the same sheet; line is an int, so after this each cursor moves on its own.
		this.workbook = xlsFile.workbook;
		this.sheet = xlsFile.sheet;
		this.line = xlsFile.line;
		this.fieldMap = xlsFile.fieldMap;
	}

	public int getLine() {
		return line;
	}

	public void setLine(int line) {
		this.line = line;
	}

	public boolean isOutputHeader() {
		return outputHeader;
	}

	public void setOutputHeader(boolean outputHeader) {
		this.outputHeader = outputHeader;
	}

	public boolean isHeaderRendered() {
		return headerRendered;
	}

	public void setHeaderRendered(boolean headerRendered) {
		this.headerRendered = headerRendered;
	}

	public synchronized boolean isAutoSizeColumns() {
		return autoSizeColumns;
	}

	public synchronized void setAutoSizeColumns(boolean autoSizeColumns) {
		this.autoSizeColumns = autoSizeColumns;
	}

	/**
	 * Load definition from the given XML path
	 * 
	 * @param path
	 * @return
	 * @throws XMLStreamException
	 * @throws IOException
	 */
	public static XLSFile loadDefinition(String path)
			throws XMLStreamException, IOException {
		return FieldReader.loadDefinition(path, XLSFile.class);
	}

	/*
	 * @see components.common.tplRenderer.IORenderer#renderLine()
	 */
	@Override
	public void renderLine() throws IOException {
		renderLine("BLACK");
	}

	@Override
	public void renderLine(String color) throws IOException {
		// Colour names not listed below, "BLACK" among them, keep the black index; a null name
		// throws NullPointerException from the string switch.
		short iColor = HSSFColor.BLACK.index;
		switch (color) {
		case "BLUE":
			iColor = HSSFColor.BLUE.index;
			break;
		case "RED":
			iColor = HSSFColor.RED.index;
			break;
		case "GREEN":
			iColor = HSSFColor.GREEN.index;
			break;
		case "ORANGE":
			iColor = HSSFColor.ORANGE.index;
			break;
		case "YELLOW":
			iColor = HSSFColor.YELLOW.index;
			break;
		case "YELLOW_GREEN":
			iColor = 50;
			break;
		case "VIOLET":
			iColor = HSSFColor.VIOLET.index;
			break;
		case "LIGHT_GREEN":
			iColor = HSSFColor.LIGHT_GREEN.index;
			break;
		}

		// Row is created at the cursor; all cells of this row use the same colour index.
		XSSFRow row = sheet.createRow(line);
		int c = 0;
		for (RenderField f : fieldList) {
			XSSFCell cell = row.createCell(c);
			CellStyle cellStyle = null;
			// The per-colour map is created on first use of a colour, so the later null check
			// always finds a map.
			Map<Integer, CellStyle> columnStyles = cellStyles.get(iColor);
			if (columnStyles == null) {
				columnStyles = new HashMap<Integer, CellStyle>();
				cellStyles.put(iColor, columnStyles);
			}
			if (columnStyles != null) {
				cellStyle = columnStyles.get(c);
			}
			// The style is built once per colour and column and then shared by every later row of
			// that colour in that column, so the data format set below applies to all of those
			// cells.
			if (cellStyle == null) {
				cellStyle = workbook.createCellStyle();
				Font font = fonts.get(iColor);
				if (font == null) {
					font = workbook.createFont();
					font.setColor(iColor);
					fonts.put(iColor, font);
				}
				cellStyle.setFont(font);
				columnStyles.put(c, cellStyle);
			}

			String cellFormat = f.getFieldFormat(this);

			// A style is attached only when the field has a format or the colour is not black; an
			// unformatted black cell keeps the workbook default style.
			if (!StringUtils.isNullOrEmpty(cellFormat)) {
				cellStyle.setDataFormat(createHelper.createDataFormat()
						.getFormat(cellFormat));
				cell.setCellStyle(cellStyle);
			}
			if (iColor != HSSFColor.BLACK.index)
				cell.setCellStyle(cellStyle);

			// A null value always becomes an empty text cell, whatever the field type.
			if (f.getValue() == null) {
				cell.setCellValue("");
			} else {
				switch (f.getType()) {
				case Boolean:
					cell.setCellValue(f.getBool());
					break;
				case Date:
					cell.setCellValue(f.getDate());
					break;
				case Double:
					cell.setCellValue(f.getDouble());
					break;
				case Integer:
					// With a percent format the stored number is divided by 100, because a percent
					// format shows the cell value times 100: 25 is written as 0.25 and shown as
					// 25%.
					if (cellFormat.contains("%")) {
						// A value equal to the field's empty marker is written as the field's
						// empty text rather than as a number.
						if (f.getInt() == f.getEmptyValue()) {
							cell.setCellValue(f.getEmptyString());
						} else {
							cell.setCellValue(f.getInt() / 100.0);
						}
					} else {
						if (f.getInt() == f.getEmptyValue()) {
							cell.setCellValue(f.getEmptyString());
						} else {
							cell.setCellValue(f.getInt());
						}
					}
					break;
				case Long:
					if (f.getLong() == f.getEmptyValue()) {
						cell.setCellValue(f.getEmptyString());
					} else {
						cell.setCellValue(f.getLong());
					}
					break;
				case String:
					cell.setCellValue(f.get());
					break;
				// Timestamps are written through getDate, the same way as Date fields.
				case Timestamp:
					cell.setCellValue(f.getDate());
					break;
				// Any other type leaves the created cell without a value.
				default:
					break;
				}
			}
			c++;
		}
		line++;
	}

	/*
	 * @see components.common.tplRenderer.IORenderer#renderHeader()
	 */
	@Override
	public void renderHeader() throws IOException {
		// Called before iterating fieldList, so both the header and the later data rows are built
		// from the list as it stands after this call.
		removePlaceHolders();
		int c = 0;
		XSSFRow row = sheet.createRow(line);
		for (RenderField f : fieldList) {

			XSSFCell cell = row.createCell(c);
			cell.setCellValue(f.getName());
			// Each header cell gets a new fill style from the given RGB bytes; these styles are
			// not cached, so the header adds one style per column.
			XSSFCellStyle cellStyle = (XSSFCellStyle) workbook
					.createCellStyle();
			cellStyle.setFillForegroundColor(new XSSFColor(new byte[] { 63,
					-45, 20 }));
			cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
			cell.setCellStyle(cellStyle);

			c++;
		}
		line++;
		headerRendered = true;
	}

	/*
	 * @see components.common.tplRenderer.IORenderer#openOut(java.lang.String)
	 */
	@Override
	public void openOut(String path) throws IOException {
		// The stream is kept so closeOut can write to it and close it.
		this.outStream = new FileOutputStream(path);
		openOut(outStream);
	}

	/*
	 * @see components.common.tplRenderer.IORenderer#openOut(java.io.OutputStream)
	 */
	@Override
	public void openOut(OutputStream stream) throws IOException {
		// The line cursor is not reset here, so the header and rows start at whatever row it
		// holds; a new instance starts at row 0.
		headerRendered = false;
		workbook = new XSSFWorkbook();
		// createSafeSheetName replaces characters that sheet names may not contain and shortens
		// the name to the allowed length.
		sheet = (XSSFSheet) workbook.createSheet(WorkbookUtil
				.createSafeSheetName(reportName));
		createHelper = workbook.getCreationHelper();

		this.outStream = stream;
		if (outputHeader)
			renderHeader();
	}

	/*
	 * @see components.common.tplRenderer.IORenderer#closeOut()
	 */
	@Override
	public void closeOut() throws IOException {
		// Filter and freeze pane always target row 0, where the header sits when output began on a
		// fresh cursor; with five fields the filter spans columns 0 to 4.
		CellRangeAddress autoFilterRange = new CellRangeAddress(0, 0, 0,
				fieldList.size() - 1);
		sheet.setAutoFilter(autoFilterRange);
		// Freezes the first row so it stays visible while scrolling.
		sheet.createFreezePane(0, 1, 0, 1);

		try {
			// Sizing is skipped when autoSizeColumns is false, or on Unix with a JVM whose vendor
			// string equals the one given; any exception while sizing is swallowed so the file is
			// still written.
			if((!RuntimeUtils.getInstance().isUnix() || !RuntimeUtils.getInstance().javaVendor.equalsIgnoreCase("Azul Systems, Inc.") ) && autoSizeColumns) {
			for (int i = 0; i <= fieldList.size() - 1; i++) {
				sheet.autoSizeColumn(i, true);
			
			}}
		} catch (Exception ex) {
			// ignore the exception when autosizing doesn't work
		}

		try {
			// The finally block closes the stream and the workbook even when writing fails.
			workbook.write(this.outStream);
		} finally {
			this.outStream.close();
			workbook.close();
		}
	}

	/*
	 * @see components.common.tplRenderer.IORenderer#openIn(java.lang.String)
	 */
	@Override
	public void openIn(String path) throws Exception {
		// Only the first sheet is read, and the cast accepts only XLSX sheets; a workbook of the
		// older binary format makes the cast throw ClassCastException.
		workbook = WorkbookFactory.create(new File(path));
		sheet = (XSSFSheet) workbook.getSheetAt(0);
	}

	/*
	 * @see components.common.tplRenderer.IORenderer#openIn(java.io.InputStream)
	 */
	@Override
	public void openIn(InputStream stream) throws Exception {
		workbook = WorkbookFactory.create(stream);
		sheet = (XSSFSheet) workbook.getSheetAt(0);
	}

	/*
	 * @see components.common.tplRenderer.IORenderer#closeIn()
	 */
	@Override
	public void closeIn() throws IOException {
		this.workbook.close();
	}

	/*
	 * @see components.common.tplRenderer.IORenderer#resetIn()
	 */
	@Override
	public void resetIn() throws IOException {
		// Resets only the cursor; call before readHeader to read again from the top.
		line = 0;
	}

	/*
	 * @see components.common.tplRenderer.IORenderer#readHeader()
	 */
	@Override
	public boolean readHeader() throws IOException {
		// A missing row returns false without moving the cursor. A new LinkedHashMap keeps the
		// header's column order, which readLine relies on to pair the nth entry with column n;
		// getLastCellNum is one past the last cell index.
		XSSFRow row = sheet.getRow(line);
		if (row != null) {
			line++;
			fieldMap = new LinkedHashMap<String, String>();
			for (int c = 0; c <= row.getLastCellNum() - 1; c++) {
				XSSFCell cell = row.getCell(c);
				fieldMap.put(cell.getStringCellValue(), "");
			}
			return true;
		} else {
			return false;
		}
	}

	/*
	 * @see components.common.tplRenderer.IORenderer#readLine()
	 */
	@Override
	public boolean readLine() throws IOException, ParseException {
		// The column index moves once per fieldMap entry, even for entries with no matching field,
		// so entry n always reads column n.
		XSSFRow row = sheet.getRow(line);

		if (row != null) {
			line++;
			int c = 0;

			for (Map.Entry<String, String> entry : fieldMap.entrySet()) {
				RenderField rF = getFieldByName(entry.getKey());
				XSSFCell cell = row.getCell(c);
				try {

					if (rF != null) {
						if (cell != null) {
							switch (rF.getType()) {
							case Boolean:

								// A non-boolean cell makes the getter throw; the fallback sets
								// false unless the text is "true" in any letter case, so "TRUE"
								// gives true and "yes" gives false.
								try {
									rF.setValue(cell.getBooleanCellValue());
									entry.setValue(Boolean.toString(cell
											.getBooleanCellValue()));
								} catch (Exception ex) {
									rF.setValue(false);
									entry.setValue(Boolean.toString(false));

									if (cell.getStringCellValue().matches(
											"(?iu)true")) {
										rF.setValue(true);
										entry.setValue(Boolean.toString(true));
									}

								}

								break;
							case Date:
								// A blank cell yields a null date, which is stored as null with an
								// empty text entry.
								rF.setValue(cell.getDateCellValue());
								entry.setValue(cell.getDateCellValue() == null ? "" : cell.getDateCellValue()
										.toString());
								break;
							case Double:
								rF.setValue(cell.getNumericCellValue());
								entry.setValue(Double.toString(cell
										.getNumericCellValue()));
								break;
							case Integer:

								try {

									// The cast truncates, so 3.9 becomes 3. If the cell is text,
									// text equal to the field's empty string maps to the empty
									// value; any other text is handed to setValue.
									rF.setValue((int) cell.getNumericCellValue());
									entry.setValue(Integer.toString((int) cell
											.getNumericCellValue()));
								} catch (Exception ex) {
									if (cell.getStringCellValue().equals(
											rF.getEmptyString())) {
										rF.setValue((int) rF.getEmptyValue());
										entry.setValue(Integer.toString((int) rF
												.getEmptyValue()));
									} else {
										// a number kept as text, else a ParseException
										rF.setValue(cell.getStringCellValue());
										entry.setValue(rF.getValue().toString());
									}

								}

								break;
							case Long:
								try {

									// Same rules as Integer but for long values.
									rF.setValue((long) cell.getNumericCellValue());
									entry.setValue(Long.toString((long) cell
											.getNumericCellValue()));
								} catch (Exception ex) {
									if (cell.getStringCellValue().equals(
											rF.getEmptyString())) {
										rF.setValue(rF.getEmptyValue());
										entry.setValue(Long.toString(rF
												.getEmptyValue()));
									} else {
										// a number kept as text, else a ParseException
										rF.setValue(cell.getStringCellValue());
										entry.setValue(rF.getValue().toString());
									}

								}
								break;
							case String:
								// For a numeric cell the text is the whole-number part, so 12.7
								// becomes "12".
								try {
									entry.setValue(cell.getStringCellValue());
									rF.setValue(cell.getStringCellValue());
								} catch (Exception ex) {

									entry.setValue(String
											.valueOf((long) cell
													.getNumericCellValue()));
									rF.setValue(String.valueOf((long) cell
											.getNumericCellValue()));
								}
								break;
							case Timestamp:
								try {
									// A non-date or blank cell lands in the catch and sets both
									// field and entry to null.
									rF.setValue(new Timestamp(cell
											.getDateCellValue().getTime()));
									entry.setValue(cell.getDateCellValue()
											.toString());

								} catch (Exception ex) {
									entry.setValue(null);
									rF.setValue(null);
								}
								break;
							default:
								rF.setValue(cell.getRawValue());
								entry.setValue(cell.getRawValue());
								break;
							}
						} else {
							// With no cell at this column, each type gets a default: false, null,
							// 0 or an empty string.
							switch (rF.getType()) {
							case Boolean:
								rF.setValue(false);
								entry.setValue(Boolean.toString(false));
								break;
							case Date:
								rF.setValue(null);
								entry.setValue(null);
								break;
							case Double:
								rF.setValue(0);
								entry.setValue(Double.toString((double) 0));
								break;
							case Integer:
								rF.setValue(0);
								entry.setValue(Integer.toString(0));
								break;
							case Long:
								rF.setValue(0);
								entry.setValue(Long.toString((long) 0));
								break;
							case String:
								entry.setValue("");
								rF.setValue("");
								break;
							case Timestamp:
								rF.setValue(null);
								entry.setValue(null);
								break;
							default:
								rF.setValue("");
								entry.setValue("");
								break;
							}
						}
					}
					c++;
				} catch (Exception e) {
					// line has already been advanced, so the reported number is the one-based row,
					// for example row index 4 is reported as Line: 5. initCause throws
					// IllegalStateException if the exception already has a cause.
					e.initCause(new Exception("Field: " + entry.getKey()
							+ " / Line: " + line + " / Type: "
							+ rF.getType().toString()));
					throw e;
				}
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Template methods do nothing for this renderer.
	 */
	@Override
	public void loadTemplateBody(String fileName) throws IOException {
	}

	@Override
	public void renderTemplate(int xPos) throws Exception {
	}

}
