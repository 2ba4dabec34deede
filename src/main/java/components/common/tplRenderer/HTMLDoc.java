/*
 * Writes text produced by the inherited TemplateParser to a file or to a caller's stream, in the
 * configured encoding (UTF-8 by default). A caller opens the output, writes with render,
 * renderParsed or renderLine in any mix, then calls close. Every write method needs open to have
 * run first, because writer is created only there.
 */
package components.common.tplRenderer;

import components.common.templates.TemplateParser;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.stream.XMLStreamException;

@XmlRootElement
public class HTMLDoc extends TemplateParser {

	private FileOutputStream outStream;
	private OutputStreamWriter writer;
	private char newline = '\n';
	private char linefeed = '\r';
	private String encoding = "UTF-8";

	public HTMLDoc() {
	}

	@XmlTransient
	public synchronized FileOutputStream getOutStream() {
		return outStream;
	}

	public synchronized void setOutStream(FileOutputStream outStream) {
		this.outStream = outStream;
	}

	@XmlTransient
	public synchronized OutputStreamWriter getWriter() {
		return writer;
	}

	public synchronized void setWriter(OutputStreamWriter writer) {
		this.writer = writer;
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

	/**
	 * Writes the text exactly as given and ends it with linefeed then newline, "\r\n" by default.
	 */
	public void renderLine(String line) throws IOException {
		writer.write(line);
		writer.write(linefeed);
		writer.write(newline);
	}

	/**
	 * Writes whatever parseTemplate returns, with no line ending added; renderParsed does the same
	 * with getParsed.
	 */
	public void render() throws IOException {
		this.writer.write(parseTemplate());
	}

	public void renderParsed() throws IOException {
		this.writer.write(getParsed());
	}

	public void open(String path) throws IOException {
		outStream = new FileOutputStream(path);
		writer = new OutputStreamWriter(outStream, encoding);
	}

	public void open(OutputStream outstream) throws IOException {
		// The caller's stream is closed through this writer when close runs.
		writer = new OutputStreamWriter(outstream, encoding);
	}

	public void close() throws IOException {
		writer.flush();
		writer.close();
		// outStream is set only by open(String) or setOutStream; a stream given to
		// open(OutputStream) is closed through writer alone.
		if (outStream != null) {
			outStream.flush();
			outStream.close();
		}
	}

	/**
	 * Load the definition from xml file
	 * 
	 * @param path
	 *            the full path to the definition xml file
	 * @return the HTMLDoc object
	 * @throws XMLStreamException
	 *             is thrown is there is an issue parsing xml
	 * @throws IOException
	 */
	public static HTMLDoc loadDefinition(String path) throws XMLStreamException, IOException {
		return loadDefinition(path, HTMLDoc.class);
	}

}
