/*
 * Writes the current values of fieldList as separator-joined text lines in a configurable
 * character encoding, and reads such text back into a column-name map and the matching fields.
 * Output runs openOut, then renderLine for each record, then closeOut. openOut writes the header
 * first when outputHeader is set, so fieldList must already be filled. Input runs openIn, then
 * readHeader to take column names into fieldMap, then readLine until it returns false, then
 * closeIn; resetIn rewinds to the start. copyInput hands the reader objects, fieldMap and line
 * counter to another instance.
 */
package components.common.tplRenderer;

import components.base.utils.StringUtils;
import components.common.templates.FieldReader;
import components.common.templates.RenderField;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.stream.XMLStreamException;

@XmlRootElement
public class CSVFile extends FieldReader implements IORenderer {

	/**
	 * Joins columns on output and splits them on input; reading quotes it with Pattern.quote, so a
	 * value such as "|" is matched literally, not as a regex.
	 */
	private String separator = ";";
	/**
	 * Passed with the separator to each field's render call when a line is written.
	 */
	private String replacement = ",";
	private char newline = '\n';
	/**
	 * Each written line ends with linefeed then newline, giving "\r\n" with these defaults.
	 */
	private char linefeed = '\r';
	private boolean outputHeader = true;
	private boolean headerRendered = false;
	private boolean autoSizeColumns = true;
	private String encoding = "Cp1252";

	/**
	 * Counts non-empty lines read since openIn or resetIn, the header line included.
	 */
	private int line = 0;

	@XmlTransient
	private FileOutputStream outStream;
	@XmlTransient
	private BufferedWriter writer;

	@XmlTransient
	public InputStreamReader inReader;
	@XmlTransient
	private BufferedInputStream inStream;
	@XmlTransient
	private OutputStreamWriter outWriter;
	@XmlTransient
	public BufferedReader reader;
	
	public CSVFile() {
	}
	
	/**
	 * Assigns the same reader, stream and map objects, so both instances advance through one input
	 * together; output state and fieldList stay as they were.
	 */
	public void copyInput(CSVFile csvFile) {
		this.reader=csvFile.reader;
		this.inReader=csvFile.inReader;
		this.inStream=csvFile.inStream;
		this.line=csvFile.line;
		this.fieldMap=csvFile.fieldMap;
	}

	@XmlTransient
	@Override
	public  synchronized int getLine() {
		return line;
	}

	@Override
	public  synchronized void setLine(int line) {
		this.line = line;
	}

	public  synchronized String getSeparator() {
		return separator;
	}

	public  synchronized void setSeparator(String separator) {
		this.separator = separator;
	}

	public  synchronized char getNewline() {
		return newline;
	}

	public  synchronized void setNewline(char newline) {
		this.newline = newline;
	}

	public  synchronized char getLinefeed() {
		return linefeed;
	}

	public  synchronized void setLinefeed(char linefeed) {
		this.linefeed = linefeed;
	}

	@Override
	public  synchronized boolean isOutputHeader() {
		return outputHeader;
	}

	@Override
	public  synchronized void setOutputHeader(boolean outputHeader) {
		this.outputHeader = outputHeader;
	}

	@XmlTransient
	@Override
	public  synchronized boolean isHeaderRendered() {
		return headerRendered;
	}

	@Override
	public  synchronized void setHeaderRendered(boolean headerRendered) {
		this.headerRendered = headerRendered;
	}

	@Override
	public  synchronized boolean isAutoSizeColumns() {
		return autoSizeColumns;
	}

	@Override
	public  synchronized void setAutoSizeColumns(boolean autoSizeColumns) {
		this.autoSizeColumns = autoSizeColumns;
	}

	public  synchronized String getEncoding() {
		return encoding;
	}

	public  synchronized void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public synchronized String getReplacement() {
		return replacement;
	}

	public synchronized void setReplacement(String replacement) {
		this.replacement = replacement;
	}

	/**
	 * @param path
	 *            full path to the xml file
	 * @return CSVFile
	 * @throws XMLStreamException
	 * @throws Exception
	 *             is thrown is there is an issue parsing xml
	 */
	public static CSVFile loadDefinition(String path) throws XMLStreamException, Exception {
		return loadDefinition(path, CSVFile.class);
	}

	@Override
	public void renderLine(String color) throws Exception {
		renderLine();
	}

	@Override
	public void renderLine() throws Exception {
		// Each field is prefixed with the separator, and the leading one is stripped afterwards:
		// fields a and b with ";" build ";a;b" and then "a;b". An empty fieldList writes only the
		// line ending.
		String buffer = "";

		for (RenderField f : fieldList) {
			buffer = buffer + separator;
			buffer = buffer + f.render(separator, replacement);
		}
		if (buffer.startsWith(separator)) {
			buffer = buffer.substring(separator.length());
		}

		writer.write(buffer);
		writer.write(linefeed);
		writer.write(newline);
	}

	@Override
	public void renderHeader() throws Exception {
		removePlaceHolders();
		String buffer = "";

		// Uses field names instead of values; headerRendered is set here and cleared again by
		// openOut and closeOut.
		for (RenderField f : fieldList) {
			buffer = buffer + separator;
			buffer = buffer + f.getName();
		}
		if (buffer.startsWith(separator)) {
			buffer = buffer.substring(separator.length());
		}

		writer.write(buffer);
		writer.write(linefeed);
		writer.write(newline);
		headerRendered = true;
	}

	@Override
	public void openOut(String path) throws Exception {
		// Clearing the flag for each new output lets a reused instance write its header again.
		headerRendered = false;
		outStream = new FileOutputStream(path);
		outWriter = new OutputStreamWriter(outStream, encoding);
		writer = new BufferedWriter(outWriter);

		if (outputHeader)
			renderHeader();

	}

	@Override
	public void openOut(OutputStream stream) throws Exception {
		headerRendered = false;
		outWriter = new OutputStreamWriter(stream, encoding);
		writer = new BufferedWriter(outWriter);

		if (outputHeader)
			renderHeader();

	}

	@Override
	public void closeOut() throws Exception {
		headerRendered = false;
		// Flushing pushes out the BufferedWriter's pending text; closing it also closes the
		// wrapped stream, including one passed to openOut(OutputStream).
		writer.flush();
		writer.close();

	}

	@Override
	public String toString() {
		// Null settings are left out, so a definition without a dateFormat shows no dateFormat
		// entry.
		return "CSVFile [" + (separator != null ? "separator=" + separator + ", " : "") + "outputHeader="
				+ outputHeader + ", " + (dateFormat != null ? "dateFormat=" + dateFormat + ", " : "")
				+ (integerFormat != null ? "integerFormat=" + integerFormat + ", " : "")
				+ (decimalFormat != null ? "decimalFormat=" + decimalFormat + ", " : "")
				+ (fieldList != null ? "fieldList=" + fieldList : "") + "]";
	}

	@Override
	public void openIn(String path) throws Exception {
		line = 0;
		// kept from the start, so that resetIn can go back there
		inStream = new BufferedInputStream(new FileInputStream(path));
		// This mark limit lets the buffer grow to hold everything read, so reset can return to the
		// first byte at any point.
		inStream.mark(Integer.MAX_VALUE);
		inReader = new InputStreamReader(inStream, encoding);
		reader = new BufferedReader(inReader);

	}

	@Override
	public void openIn(InputStream stream) throws Exception {
		line = 0;
		// Same setup as openIn(String), but on a caller's stream; the line counter is zeroed in
		// both.
		inStream = new BufferedInputStream(stream);
		inStream.mark(Integer.MAX_VALUE);
		inReader = new InputStreamReader(inStream, encoding);
		reader = new BufferedReader(inReader);
	}

	@Override
	public void closeIn() throws IOException {
		reader.close();
		inReader.close();
	}

	@Override
	public void resetIn() throws IOException {
		line = 0;
		inStream.reset();
		// The previous reader objects have already read ahead of what was consumed, so new ones
		// are built on the rewound stream.
		inReader = new InputStreamReader(inStream, encoding);
		reader = new BufferedReader(inReader);
	}

	@Override
	public boolean readHeader() throws IOException {
		// A null line (end of input) or an empty line returns false and leaves fieldMap unchanged.
		// Header names become keys in file order with empty values; a duplicate name keeps only
		// one key in the LinkedHashMap.
		String buffer = reader.readLine();
		if (!StringUtils.isNullOrEmpty(buffer)) {
			line++;
			String[] fields = buffer.split(Pattern.quote(separator));
			fieldMap = new LinkedHashMap<String, String>();
			for (String f : fields) {
				fieldMap.put(f, "");
			}
			return true;
		}

		return false;
	}

	@Override
	public boolean readLine() throws IOException, ParseException {
		String buffer = reader.readLine();
		if (!StringUtils.isNullOrEmpty(buffer)) {
			line++;
			// String.split drops trailing empty strings, so "a;b;" alone would split into just a
			// and b; "a;b;;d" splits into a, b, "" and d.
			buffer = buffer + separator + "d"; // add extra separator for empty last field
			String[] fields = buffer.split(Pattern.quote(separator));
			int i = 0;
			// Values go to columns by position in header order. Parts beyond the column count,
			// such as the appended sentinel on a full line, are ignored. Columns past the last
			// part get "". A column with no field of that name updates only fieldMap.
			for (Map.Entry<String, String> k : fieldMap.entrySet()) {
				RenderField rF = getFieldByName(k.getKey());
				k.setValue(i < fields.length ? fields[i] : "");
				if (rF != null)
					rF.setValue(k.getValue());
				i++;
			}

			return true;
		}
		return false;
	}

	@Override
	public void loadTemplateBody(String fileName) throws IOException {
	}

	@Override
	public void renderTemplate(int xPos) throws Exception {
	}
}
