/*
 * Writes each rendered line's fields as indented XML elements through a streaming writer; reading
 * is not supported, so the input methods do nothing and readHeader and readLine return false.
 * openOut starts the document and an optional root element, renderLine writes one line's elements
 * and descends into list fields through renderList, and closeOut ends the root and the document,
 * then closes the writer and any stream openOut(path) opened. Header and column-sizing settings
 * are ignored and always read back as false.
 */
package components.common.tplRenderer;

import components.base.utils.BeanUtils;
import components.base.utils.StringUtils;
import components.base.xml.IndentingXMLStreamWriter;
import components.common.templates.FieldReader;
import components.common.templates.RenderField;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

@XmlRootElement(name = "xmlFile")
/**
 * Render fields & values to the XML format
 */
public class XMLFile extends FieldReader implements IORenderer {

	/**
	 * Created by openOut; every render call needs openOut to have run first.
	 */
	@XmlTransient
	XMLStreamWriter writer;
	/**
	 * Set only when openOut(path) opened the stream itself; a stream passed in by the caller stays
	 * the caller's to close, since closing an XMLStreamWriter does not close its underlying
	 * stream.
	 */
	@XmlTransient
	private OutputStream pathStream;

	/**
	 * Counts rendered lines; nothing in the output uses it.
	 */
	private int line = 0;
	/**
	 * Used both for encoding the writer's output and for the XML declaration.
	 */
	private String encoding = "UTF-8";
	/**
	 * Optional element wrapping all lines; left empty, lines are written without a shared root
	 * element.
	 */
	private String listElement = "";

	public synchronized String getEncoding() {
		return encoding;
	}

	public synchronized void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public synchronized String getListElement() {
		return listElement;
	}

	public synchronized void setListElement(String listElement) {
		this.listElement = listElement;
	}

	/*
	 * @see components.common.tplRenderer.IORenderer#getLine()
	 */
	@Override
	public int getLine() {
		return line;
	}

	/*
	 * @see components.common.tplRenderer.IORenderer#setLine(int)
	 */
	@Override
	public void setLine(int line) {
		this.line = line;
	}

	/*
	 * @see components.common.tplRenderer.IORenderer#isOutputHeader()
	 */
	@Override
	public boolean isOutputHeader() {
		return false;
	}

	/*
	 * @see
	 * components.common.tplRenderer.IORenderer#setOutputHeader(boolean)
	 */
	@Override
	public void setOutputHeader(boolean outputHeader) {
	}

	/*
	 * @see components.common.tplRenderer.IORenderer#isHeaderRendered()
	 */
	@Override
	public boolean isHeaderRendered() {
		return false;
	}

	/*
	 * @see
	 * components.common.tplRenderer.IORenderer#setHeaderRendered(boolean)
	 */
	@Override
	public void setHeaderRendered(boolean headerRendered) {
	}

	/*
	 * @see components.common.tplRenderer.IORenderer#isAutoSizeColumns()
	 */
	@Override
	public boolean isAutoSizeColumns() {
		return false;
	}

	/*
	 * @see components.common.tplRenderer.IORenderer#setAutoSizeColumns(boolean)
	 */
	@Override
	public void setAutoSizeColumns(boolean autoSizeColumns) {
	}

	/*
	 * @see components.common.tplRenderer.IORenderer#renderLine(java.lang.
	 * String)
	 */
	@Override
	public void renderLine(String color) throws Exception {
		// The colour is ignored, since plain XML has no text colour.
		renderLine();
	}

	/*
	 * @see components.common.tplRenderer.IORenderer#renderLine()
	 */
	@Override
	public void renderLine() throws Exception {

		for (RenderField f : fieldList) {
			// Placeholders are skipped only at this top level; renderList does not check for them.
			if (f.isPlaceholder())
				continue;

			// nodeStart and nodeEnd open and close a wrapper element independently, so one field
			// can open an element that a later field closes; starts and ends must balance across
			// the list.
			if (!StringUtils.isNullOrEmpty(f.getNodeStart()))
				writer.writeStartElement(f.getNodeStart());

			switch (f.getType()) {
			case Boolean:
			case Date:
			case Double:
			case Integer:
			case Long:
			case Timestamp:
			case String:
				// Fields with a null value or null name are left out. The name is made usable as a
				// tag by replacing spaces with underscores and slashes with hyphens: "Due
				// date/time" becomes "Due_date-time".
				if (f.getValue() != null && f.getName() != null) {
					writer.writeStartElement(f.getName().replace(" ", "_")
							.replace("/", "-"));
					writer.writeCharacters(f.render());
					writer.writeEndElement();
				}
				break;
			// Only the first source entry drives the loop; its value must be a list, and for each
			// item the fields under its prefix are cleared, refilled from that item, then rendered
			// by renderList.
			case List:
				if (!StringUtils.isNullOrEmpty(f.getListElement()))
					writer.writeStartElement(f.getListElement());
				if (f.getSourceList().size() > 0) {
					RenderField s = f.getSourceList().get(0);
					@SuppressWarnings("unchecked")
					List<Object> sdata = (List<Object>) s.getValue();
					for (Object data : sdata) {
						this.clearFieldValues(s.getPrefix(), s.getSourceClass());
						this.fillFieldValues(data, s.getPrefix());
						renderList(s, data, f.getFieldList());
					}
				}
				if (!StringUtils.isNullOrEmpty(f.getListElement()))
					writer.writeEndElement();
				break;
			default:
				break;
			}
			if (!StringUtils.isNullOrEmpty(f.getNodeEnd()))
				writer.writeEndElement();
		}

		// Advanced once per rendered line.
		line++;
	}

	/**
	 * Render a sublist to XML
	 *
	 * @param source
	 * @param sourcedata
	 * @param fieldList
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private void renderList(RenderField source, Object sourcedata,
			List<RenderField> fieldList) throws Exception {

		// For each nested source, the fields under its prefix are cleared and then filled from
		// only the first element of the item's list property; an empty list leaves them cleared,
		// so a list of three fills from its first element alone.
		for (RenderField s : source.getSourceList()) {
			this.clearFieldValues(s.getPrefix(), s.getSourceClass());
			List<Object> sdata = (List<Object>) BeanUtils
					.getProperty(sourcedata, s.getSourceField());
			if (sdata.size() > 0)
				this.fillFieldValues(sdata.get(0), s.getPrefix());
		}

		// Same element rules as renderLine, recursing through renderList for deeper list fields.
		for (RenderField f : fieldList) {

			if (!StringUtils.isNullOrEmpty(f.getNodeStart()))
				writer.writeStartElement(f.getNodeStart());

			switch (f.getType()) {
			case Boolean:
			case Date:
			case Double:
			case Integer:
			case Long:
			case Timestamp:
			case String:
				if (f.getValue() != null && f.getName() != null) {
					writer.writeStartElement(f.getName().replace(" ", "_")
							.replace("/", "-"));
					writer.writeCharacters(f.render());
					writer.writeEndElement();
				}
				break;
			case List:
				if (!StringUtils.isNullOrEmpty(f.getListElement()))
					writer.writeStartElement(f.getListElement());
				if (f.getSourceList().size() > 0) {
					RenderField s = f.getSourceList().get(0);
					@SuppressWarnings("unchecked")
					List<Object> sdata = (List<Object>) s.getValue();
					for (Object data : sdata) {
						this.clearFieldValues(s.getPrefix(), s.getSourceClass());
						this.fillFieldValues(data, s.getPrefix());
						renderList(s, data, f.getFieldList());
					}
				}
				if (!StringUtils.isNullOrEmpty(f.getListElement()))
					writer.writeEndElement();
				break;
			default:
				break;
			}
			if (!StringUtils.isNullOrEmpty(f.getNodeEnd()))
				writer.writeEndElement();
		}

	}

	/*
	 * @see components.common.tplRenderer.IORenderer#renderHeader()
	 */
	@Override
	public void renderHeader() throws IOException {
	}

	/*
	 * @see components.common.tplRenderer.IORenderer#openOut(java.lang.String)
	 */
	@Override
	public void openOut(String path) throws Exception {

		// The stream is remembered so closeOut can close it.
		this.openOut(pathStream = new FileOutputStream(path));

	}

	/*
	 * @see components.common.tplRenderer.IORenderer#openOut(java.io.
	 * OutputStream)
	 */
	@Override
	public void openOut(OutputStream stream) throws Exception {

		// A new factory is made on each call; the indenting wrapper puts each element on its own
		// indented line.
		XMLOutputFactory output = XMLOutputFactory.newInstance();
		writer = new IndentingXMLStreamWriter(output.createXMLStreamWriter(stream, encoding));
		writer.writeStartDocument(encoding, "1.0");
		if (!StringUtils.isNullOrEmpty(listElement))
			writer.writeStartElement(listElement);

	}

	/*
	 * @see components.common.tplRenderer.IORenderer#closeOut()
	 */
	@Override
	public void closeOut() throws Exception {

		// Order matters: the root element closes before the document ends, and the writer is
		// flushed and closed before the path stream is closed.
		if (!StringUtils.isNullOrEmpty(listElement))
			writer.writeEndElement();
		writer.writeEndDocument();
		writer.flush();
		writer.close();
		// the stream openOut(path) opened
		if (pathStream != null)
			pathStream.close();
		// Cleared so a later openOut with a caller's stream does not close the old file stream
		// again.
		pathStream = null;

	}

	/*
	 * @see components.common.tplRenderer.IORenderer#openIn(java.lang.String)
	 */
	@Override
	public void openIn(String path) throws Exception {
	}

	/*
	 * @see components.common.tplRenderer.IORenderer#openIn(java.io.InputStream)
	 */
	@Override
	public void openIn(InputStream stream) throws Exception {
	}

	/*
	 * @see components.common.tplRenderer.IORenderer#closeIn()
	 */
	@Override
	public void closeIn() throws IOException {
	}

	/*
	 * @see components.common.tplRenderer.IORenderer#resetIn()
	 */
	@Override
	public void resetIn() throws IOException {
	}

	/*
	 * @see components.common.tplRenderer.IORenderer#readHeader()
	 */
	@Override
	public boolean readHeader() throws IOException {
		return false;
	}

	/*
	 * @see components.common.tplRenderer.IORenderer#readLine()
	 */
	@Override
	public boolean readLine() throws IOException, ParseException {
		return false;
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
