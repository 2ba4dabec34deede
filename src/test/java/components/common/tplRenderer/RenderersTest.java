/*
 * Tests the template renderers end to end: an HTML document, an HTML table, a CSV file, an XML
 * file with a nested list, an XLSX file and an XLSX template. Each is written to a temporary file
 * or an in-memory stream and checked by reading the output back. Every renderer is driven the same
 * way: fields are added with a display name, a source name and a type, values are set per field,
 * and render calls between open and close write a line or a block. The CSV and XLSX tests read
 * their own output back through the same classes, and the last test drives the subject and
 * file-name helpers of a notification subclass.
 */
package components.common.tplRenderer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.common.notifications.NotificationBase;
import components.common.templates.FieldTypes;
import components.common.templates.RenderField;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RenderersTest {

	/**
	 * JUnit makes a new directory for each test and deletes it afterwards, so the fixed file names
	 * used below cannot clash between tests.
	 */
	@TempDir
	Path dir;

	@Test
	void htmlDocToFileAndStream() throws Exception {
		HTMLDoc doc = new HTMLDoc();
		// addField returns the new RenderField, so its value can be set straight away; the
		// template's ${name} is resolved through the source name "name", not the display name.
		doc.addField("Name", "name", "", FieldTypes.String, null).setValue("Anna");
		doc.setTemplate("<p>Hello ${name}</p>");
		String file = dir.resolve("doc.html").toString();
		doc.open(file);
		doc.render();
		doc.renderLine("<hr/>");
		doc.close();
		// render writes the filled template with no line break, while renderLine writes its text
		// and then CRLF, which gives exactly one "\r\n" at the end.
		assertEquals("<p>Hello Anna</p><hr/>\r\n", Files.readString(Path.of(file)));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The same document is opened again after close, this time on a stream; the field value
		// and the parsed template are still there from the first run.
		doc.open(out);
		// renderParsed writes only the filled template, so the "<hr/>" line written to the file
		// does not appear here.
		doc.renderParsed();
		doc.close();
		assertEquals("<p>Hello Anna</p>", out.toString(StandardCharsets.UTF_8));
	}

	/**
	 * Data rows alternate between the two cell styles, starting with the odd one: the first row
	 * gets "odd;" and the second "even;", as the assertions below expect.
	 */
	private HTMLTable table() throws Exception {
		HTMLTable table = new HTMLTable();
		table.setTdStyle("even;");
		table.setTdStyleOdd("odd;");
		table.addField("Device", "device", "", FieldTypes.String, null);
		// An Integer field is right-aligned in the table, so its cells get "text-align: right;"
		// after the row style.
		table.addField("Pages", "pages", "", FieldTypes.Integer, "0");
		return table;
	}

	@Test
	void htmlTableToFileAndString() throws Exception {
		HTMLTable table = table();
		// With the string writer on, open(null) writes into memory instead of a file, and
		// getString returns what has been rendered so far.
		table.setStringWriter(true);
		table.open(null);
		table.renderTableStart("width:100%");
		table.renderTableHeader();
		table.setFieldValueByName("Device", "P1");
		table.setFieldValueByName("Pages", 12);
		table.renderTableLine();
		table.setFieldValueByName("Device", "P2");
		// The colour argument becomes the row's style attribute, " color:red". Pages is not set
		// again here, so it keeps its value from the row before.
		table.renderTableLine("red");
		table.renderTableEnd();
		String html = table.getString();
		assertTrue(html.contains("<th nowrap style=\"\" >Device</th><th nowrap style=\"\" >Pages</th>"), html);
		assertTrue(html.contains("<td nowrap style=\"odd;\" >P1</td><td nowrap style=\"odd;text-align: right;\" >12</td>"), html);
		assertTrue(html.contains("<tr style=\" color:red\" ><td nowrap style=\"even;\" >P2</td>"), html);

		HTMLTable toFile = table();
		String file = dir.resolve("table.html").toString();
		// Written to a file, this time with no renderTableStart, so the output starts directly
		// with the header row's tr element.
		toFile.open(file);
		toFile.renderTableHeader();
		toFile.close();
		assertTrue(Files.readString(Path.of(file)).startsWith("<tr style=\"\" ><th"));
	}

	@Test
	void csvWrittenAndReadBack() throws Exception {
		CSVFile csv = new CSVFile();
		// The replacement is put in place of the separator inside a value: "P;1" is written as
		// "P,1", so the line still splits into exactly three columns.
		csv.setSeparator(";");
		csv.setReplacement(",");
		csv.setOutputHeader(true);
		csv.addField("Device", "device", "", FieldTypes.String, null);
		csv.addField("Pages", "pages", "", FieldTypes.Integer, "0");
		csv.addField("Note", "note", "", FieldTypes.String, null);
		String file = dir.resolve("out.csv").toString();
		csv.openOut(file);
		csv.setFieldValueByName("Device", "P;1");
		csv.setFieldValueByName("Pages", 42);
		// An empty string gives an empty last column, so the data line ends with the separator:
		// "P,1;42;".
		csv.setFieldValueByName("Note", "");
		csv.renderLine();
		csv.closeOut();
		assertEquals("Device;Pages;Note\r\nP,1;42;\r\n", Files.readString(Path.of(file)));

		csv.openIn(file);
		// readHeader reads the column names of the first line, and readLine then fills the fields
		// from the next line.
		assertTrue(csv.readHeader());
		assertTrue(csv.readLine());
		assertEquals("P,1", csv.get("Device"));
		assertEquals(42, csv.getInt("Pages"));
		// The value comes back as the Integer 42, converted by the field's type, not as the text
		// "42".
		assertEquals(42, csv.getFieldByName("Pages").getValue());
		assertEquals("", csv.get("Note"));
		assertTrue(csv.matchesDefinition());
		// The file holds a header and one data line, so a second readLine reports the end of
		// input.
		assertFalse(csv.readLine());
		// resetIn goes back to the start of the file, so the header has to be read again before
		// the first data line.
		csv.resetIn();
		assertTrue(csv.readHeader());
		assertTrue(csv.readLine());
		csv.closeIn();
	}

	/**
	 * These public fields are the data that fillFieldValues reads; "Report" and "Item", the source
	 * classes set below, are the simple names of these two classes.
	 */
	public static class Item {
		public String name;
		public Item(String name) {
			this.name = name;
		}
	}

	public static class Report {
		public String title = "Fleet";
		public List<Item> items = List.of(new Item("toner"), new Item("drum"));
	}

	@Test
	void xmlFileWithSubList() throws Exception {
		XMLFile xml = new XMLFile();
		// Each rendered line is wrapped in one "reports" element.
		xml.setListElement("reports");
		RenderField title = xml.addField("title", "title", "Report", "", FieldTypes.String, null);
		// The title field opens the "report" element before its own element, and the items field
		// closes it afterwards, so both end up inside one report.
		title.setNodeStart("report");
		RenderField items = xml.addField("items", "items", "Report", "", FieldTypes.List, null);
		items.setListElement("items");
		items.setNodeEnd("report");
		RenderField source = new RenderField("items", "items", "", FieldTypes.List, null);
		source.setSourceClass("Report");
		// The source list gives the path to the list data, here Report.items; the field list gives
		// what is written for each element, here the name of each Item wrapped in an "item"
		// element.
		items.getSourceList().add(source);
		RenderField name = new RenderField("name", "name", "", FieldTypes.String, null);
		name.setSourceClass("Item");
		name.setNodeStart("item");
		name.setNodeEnd("item");
		items.getFieldList().add(name);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		xml.openOut(out);
		xml.fillFieldValues(new Report(), "");
		xml.renderLine();
		xml.closeOut();
		// Whitespace is removed before the compare, so the indentation and line breaks of the XML
		// writer do not matter.
		String text = out.toString(StandardCharsets.UTF_8).replaceAll("\\s+", "");
		assertTrue(text.contains("<reports><report><title>Fleet</title><items><item><name>toner</name></item><item><name>drum</name></item></items></report></reports>"), text);
	}

	@Test
	void xlsxWrittenAndReadBack() throws Exception {
		XLSFile xls = new XLSFile();
		xls.setOutputHeader(true);
		xls.setDateFormat("yyyy-MM-dd");
		xls.addField("Device", "device", "", FieldTypes.String, null);
		// The format string of a numeric or date field becomes the Excel data format of its cells;
		// the assertion on row 1 checks "#,##0".
		xls.addField("Pages", "pages", "", FieldTypes.Integer, "#,##0");
		xls.addField("Level", "level", "", FieldTypes.Double, "0.00");
		xls.addField("Installed", "installed", "", FieldTypes.Date, "yyyy-MM-dd");
		String file = dir.resolve("out.xlsx").toString();
		Date installed = new SimpleDateFormat("yyyy-MM-dd").parse("2026-03-01");
		xls.openOut(file);
		xls.setFieldValueByName("Device", "P1");
		xls.setFieldValueByName("Pages", 1200);
		xls.setFieldValueByName("Level", 0.75);
		xls.setFieldValueByName("Installed", installed);
		xls.renderLine();
		xls.setFieldValueByName("Device", "P2");
		xls.setFieldValueByName("Pages", -99999);
		// P2 keeps the Level and Installed values of the row before, because they are not set
		// again. "RED" sets the font colour of the row's cells, and the -99999 in Pages is written
		// as the text "-", as the assertions below expect.
		xls.renderLine("RED");
		xls.closeOut();

		try (Workbook wb = WorkbookFactory.create(new FileInputStream(file))) {
			Sheet sheet = wb.getSheetAt(0);
			assertEquals("Device", sheet.getRow(0).getCell(0).getStringCellValue());
			// Row 0 is the header, which output header turned on, and its cells have a fill
			// colour.
			assertTrue(((XSSFCellStyle) sheet.getRow(0).getCell(0).getCellStyle()).getFillForegroundXSSFColor() != null);
			assertEquals("#,##0", sheet.getRow(1).getCell(1).getCellStyle().getDataFormatString());
			assertEquals("-", sheet.getRow(2).getCell(1).getStringCellValue());
			assertEquals(org.apache.poi.hssf.util.HSSFColor.RED.index, wb.getFontAt(sheet.getRow(2).getCell(0).getCellStyle().getFontIndex()).getColor());
			// the second row as a person may leave it: pages typed as text, no date
			sheet.getRow(2).getCell(1).setCellValue("1300");
			sheet.getRow(2).getCell(3).setCellType(org.apache.poi.ss.usermodel.CellType.BLANK);
			try (java.io.FileOutputStream edited = new java.io.FileOutputStream(file)) {
				wb.write(edited);
			}
		}

		// A second instance with no formats reads the file by its header, so values are converted
		// by field type alone.
		XLSFile in = new XLSFile();
		in.addField("Device", "device", "", FieldTypes.String, null);
		in.addField("Pages", "pages", "", FieldTypes.Integer, null);
		in.addField("Level", "level", "", FieldTypes.Double, null);
		in.addField("Installed", "installed", "", FieldTypes.Date, null);
		in.openIn(file);
		assertTrue(in.readHeader());
		assertTrue(in.readLine());
		assertEquals("P1", in.getFieldByName("Device").getValue());
		assertEquals(1200, in.getFieldByName("Pages").getValue());
		assertEquals(0.75, in.getFieldByName("Level").getValue());
		// The date comes back equal to the one written, which was parsed at local midnight.
		assertEquals(installed, in.getFieldByName("Installed").getValue());
		assertTrue(in.readLine());
		// Pages was saved as the text "1300" and is still read as the Integer 1300, and the
		// blanked date cell is read as null.
		assertEquals(1300, in.getFieldByName("Pages").getValue());
		assertEquals(null, in.getFieldByName("Installed").getValue());
		in.closeIn();
	}

	@Test
	void xlsxTemplateFilledTwice() throws Exception {
		String tplFile = dir.resolve("tpl.xlsx").toString();
		try (XSSFWorkbook wb = new XSSFWorkbook()) {
			XSSFSheet sheet = wb.createSheet("Device");
			sheet.createRow(0).createCell(0).setCellValue("Serial: ${serial}");
			// A cell with no placeholder, which has to be copied unchanged into each filled block.
			sheet.getRow(0).createCell(1).setCellValue(7);
			sheet.createRow(1).createCell(0).setCellValue("${dev.pages}");
			try (FileOutputStream out = new FileOutputStream(tplFile)) {
				wb.write(out);
			}
		}
		XLSTemplate tpl = new XLSTemplate();
		tpl.setTemplateFile(tplFile);
		tpl.setTplSheetName("Device");
		tpl.addField("Serial", "serial", "", FieldTypes.String, null);
		tpl.addField("Pages", "pages", "dev", FieldTypes.Integer, "0");
		String defFile = dir.resolve("tpl.xml").toString();
		// The definition is saved to XML and loaded into a new instance, which is used from here
		// on, so any setting that the save does not keep would show up as a failure below.
		tpl.saveDefinition(defFile);
		tpl = XLSTemplate.loadDefinition(defFile);

		String report = dir.resolve("report.xlsx").toString();
		tpl.open(report);
		tpl.setFieldValueBySourceName("serial", "SN-1");
		// The value is set through the prefix "dev" and the source name "pages", which together
		// match the placeholder ${dev.pages}; it ends up in the cell as the text "100".
		tpl.setFieldValueBySourceName("dev", "pages", 100);
		// The index selects the block: the template is two rows high, so block 0 fills rows 0–1
		// and block 1 fills rows 2–3, with 7 copied into row 2, cell 1.
		tpl.renderTemplate(0);
		tpl.setFieldValueBySourceName("serial", "SN-2");
		tpl.setFieldValueBySourceName("dev", "pages", 200);
		tpl.renderTemplate(1);
		tpl.close();

		try (Workbook wb = WorkbookFactory.create(new FileInputStream(report))) {
			Sheet sheet = wb.getSheet("Device");
			assertEquals("Serial: SN-1", sheet.getRow(0).getCell(0).getStringCellValue());
			assertEquals("100", sheet.getRow(1).getCell(0).getStringCellValue());
			assertEquals("Serial: SN-2", sheet.getRow(2).getCell(0).getStringCellValue());
			assertEquals(7.0, sheet.getRow(2).getCell(1).getNumericCellValue());
			assertEquals("200", sheet.getRow(3).getCell(0).getStringCellValue());
		}
	}

	/**
	 * A subclass, so the test can set the protected prefix and call parseSubjectTplLine.
	 */
	static class Notification extends NotificationBase {
		Notification() {
			super("agent-1");
			prefix = "supply_";
		}

		void parse(HTMLDoc doc) {
			parseSubjectTplLine(doc);
		}
	}

	@Test
	void notificationSubjectNamesAndFiles() throws Exception {
		Notification n = new Notification();
		HTMLDoc doc = new HTMLDoc();
		doc.setTemplate("<subject> Toner ${serial} </subject>\n<p>body</p>");
		n.parse(doc);
		// The subject line is taken out of the template and trimmed, leaving the rest,
		// "<p>body</p>", as the new template.
		assertEquals("Toner ${serial}", n.subjectTpl);
		assertEquals("<p>body</p>", doc.getTemplate());

		// In the name, "/" and "+" become "_", then come an eight-digit date and a six-digit time;
		// the extension is .csv until the render type is changed to excel below.
		assertTrue(n.getExportFileName("a/b+c").matches("supply_a_b_c_\\d{8}_\\d{6}\\.csv"), n.getExportFileName("a/b+c"));
		n.renderType = RenderType.excel;
		assertTrue(n.getExportFileNameRunId("7").matches("supply_\\d{8}_\\d{4}_7\\.xlsx"), n.getExportFileNameRunId("7"));
		assertTrue(n.getExportNameRunId("x_", "g", "7").matches("x_g_\\d{8}_\\d{4}_7"));

		Path body = dir.resolve("body.txt");
		Files.writeString(body, "Grüße");
		// The body file is read back with its umlauts intact, so it is read in the same encoding
		// that Files.writeString used, UTF-8.
		assertEquals("Grüße", n.getBody(body.toString()));
		n.bodyFile = body.toString();
		assertTrue(n.checkBody());
		n.attachment1 = body.toString();
		assertTrue(n.checkAttachements());
		n.attachment2 = dir.resolve("missing.pdf").toString();
		// One attachment that does not exist is enough to make the check fail.
		assertFalse(n.checkAttachements());
		// The display name is the file name of the path held in the field named by the argument.
		assertEquals("missing.pdf", n.getAttachmentDisplayName("attachment2"));
		n.bodyFile = n.attachment2;
		assertFalse(n.checkBody());
	}
}
