/*
 * Renders the fields of fieldList as rows of an HTML table. Output goes to a file in the
 * configured encoding or, when stringWriter is set, to an in-memory buffer that getString returns.
 * Calls run open, renderTableStart, optionally renderTableHeader, renderTableLine for each record,
 * renderTableEnd, then close. A row counter alternates the cell styles, and numeric fields are
 * right-aligned. Style strings are spliced straight into style attributes, so each should end with
 * a semicolon to keep CSS declarations apart.
 */
package components.common.tplRenderer;

import components.common.templates.FieldRenderer;
import components.common.templates.RenderField;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.stream.XMLStreamException;

/**
 * propOrder fixes the order in which the listed output and styling settings appear in the
 * definition XML.
 */
@XmlRootElement
@XmlType(propOrder = { "newline", "linefeed", "encoding", "tableStyle", "trStyle", "thStyle", "tdStyle",
		"tdStyleOdd" })
public class HTMLTable extends FieldRenderer {

	private FileOutputStream outStream;
	private Writer writer;
	private boolean headerRendered = false;
	// Must be set before open, which chooses between a StringWriter and a file writer from it.
	private boolean stringWriter = false;
	private char newline = '\n';
	private char linefeed = '\r';
	private String encoding = "UTF-8";
	private String tableStyle = "";
	private String trStyle = "";
	private String thStyle = "";
	private String tdStyle = "";
	private String tdStyleOdd = "";
	// Counts data rows written. open does not reset it, so a second table on the same instance
	// continues the odd/even sequence unless setRow(0) is called.
	private int row = 0;

	public HTMLTable() {
	}

	@XmlTransient
	public synchronized boolean isHeaderRendered() {
		return headerRendered;
	}

	public synchronized void setHeaderRendered(boolean headerRendered) {
		this.headerRendered = headerRendered;
	}

	public synchronized char getNewline() {
		return newline;
	}

	public synchronized void setNewline(char newline) {
		this.newline = newline;
	}

	public synchronized char getLinefeed() {
		return linefeed;
	}

	public synchronized void setLinefeed(char linefeed) {
		this.linefeed = linefeed;
	}

	public synchronized String getEncoding() {
		return encoding;
	}

	public synchronized void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public synchronized String getTableStyle() {
		return tableStyle;
	}

	public synchronized void setTableStyle(String tableStyle) {
		this.tableStyle = tableStyle;
	}

	public synchronized String getTrStyle() {
		return trStyle;
	}

	public synchronized void setTrStyle(String trStyle) {
		this.trStyle = trStyle;
	}

	public synchronized String getThStyle() {
		return thStyle;
	}

	public synchronized void setThStyle(String thStyle) {
		this.thStyle = thStyle;
	}

	public synchronized String getTdStyle() {
		return tdStyle;
	}

	public synchronized void setTdStyle(String tdStyle) {
		this.tdStyle = tdStyle;
	}

	public synchronized String getTdStyleOdd() {
		return tdStyleOdd;
	}

	public synchronized void setTdStyleOdd(String tdStyleOdd) {
		this.tdStyleOdd = tdStyleOdd;
	}

	@XmlTransient
	public synchronized int getRow() {
		return row;
	}

	public synchronized void setRow(int row) {
		this.row = row;
	}

	@XmlTransient
	public synchronized boolean isStringWriter() {
		return stringWriter;
	}

	public synchronized void setStringWriter(boolean stringWriter) {
		this.stringWriter = stringWriter;
	}

	// A StringWriter keeps its text after close, so this still works after close; in file mode it
	// returns "".
	public String getString() {
		if (stringWriter) {
			return writer.toString();
		} else {
			return "";
		}
	}

	public void renderTableStart(String style) throws IOException {
		// tableStyle and style are joined with nothing between them: "border:1px;" plus
		// "width:100%" gives "border:1px;width:100%".
		String buffer = "<table style=\"" + tableStyle + style + "\" >";
		writer.write(buffer);
		writer.write(linefeed);
		writer.write(newline);
	}

	public void renderTableEnd() throws IOException {
		String buffer = "</table>";
		writer.write(buffer);
		writer.write(linefeed);
		writer.write(newline);
	}

	public void renderLine(String line) throws IOException {
		writer.write(line);
		writer.write(linefeed);
		writer.write(newline);
	}

	public void renderTableLine() throws IOException {
		String buffer = "<tr style=\"" + trStyle + "\" >";

		// row is incremented before styling, so the first line is row 1 (odd) and takes
		// tdStyleOdd, the second takes tdStyle, and so on.
		row++;
		for (RenderField f : fieldList) {
			String tdAlign = "";
			// The alignment is appended after the row's cell style, adding to it rather than
			// replacing it.
			if (f.isNumber())
				tdAlign = "text-align: right;";

			if ((row % 2) == 0) {
				buffer += "<td nowrap style=\"" + tdStyle + tdAlign + "\" >";
			} else
				buffer += "<td nowrap style=\"" + tdStyleOdd + tdAlign + "\" >";

			buffer = buffer + f.render();
			buffer = buffer + "</td>";
		}

		buffer = buffer + "</tr>";
		writer.write(buffer);
		writer.write(linefeed);
		writer.write(newline);
	}

	public void renderTableLine(String color) throws IOException {
		// Adds a color declaration to the row style: with trStyle "" and color "red" the attribute
		// reads " color:red".
		String buffer = "<tr style=\"" + trStyle + " color:" + color + "\" >";

		row++;
		for (RenderField f : fieldList) {
			String tdAlign = "";
			if (f.isNumber())
				tdAlign = "text-align: right;";

			if ((row % 2) == 0) {
				buffer += "<td nowrap style=\"" + tdStyle + tdAlign + "\" >";
			} else
				buffer += "<td nowrap style=\"" + tdStyleOdd + tdAlign + "\" >";

			buffer = buffer + f.render();
			buffer = buffer + "</td>";
		}

		buffer = buffer + "</tr>";
		writer.write(buffer);
		writer.write(linefeed);
		writer.write(newline);
	}

	public void renderTableHeader() throws IOException {
		// Header cells show field names and do not advance row, so striping begins with the first
		// data line.
		removePlaceHolders();
		String buffer = "<tr style=\"" + trStyle + "\" >";

		for (RenderField f : fieldList) {
			buffer += "<th nowrap style=\"" + thStyle + "\" >";
			buffer = buffer + f.getName();
			buffer = buffer + "</th>";
		}

		buffer = buffer + "</tr>";
		writer.write(buffer);
		writer.write(linefeed);
		writer.write(newline);
		headerRendered = true;
	}

	public void open(String path) throws IOException {
		headerRendered = false;
		// In string mode the path is ignored and no file is created.
		if (stringWriter) {
			writer = new StringWriter();
		} else {
			outStream = new FileOutputStream(path);
			writer = new OutputStreamWriter(outStream, encoding);
		}
	}

	public void close() throws IOException {
		headerRendered = false;
		writer.flush();
		writer.close();
		// In string mode open never created outStream, so only the writer is closed.
		if (!stringWriter) {
			outStream.flush();
			outStream.close();
		}
	}

	/**
	 * Load the definition from xml file
	 * 
	 * @param path
	 *            the full path to the definition xml file
	 * @return the HTMLTable object
	 * @throws XMLStreamException
	 *             is thrown is there is an issue parsing xml
	 * @throws IOException
	 */
	public static HTMLTable loadDefinition(String path) throws XMLStreamException, IOException {
		return loadDefinition(path, HTMLTable.class);
	}

}
