package components.common.tplRenderer;

import components.base.utils.FileUtils;
import components.common.templates.XLSTemplateParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.stream.XMLStreamException;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFSheet;

/**
 * Copies a template workbook to a new path and then fills its named sheet in place.
 */
@XmlRootElement(name = "xlsTemplate")
public class XLSTemplate extends XLSTemplateParser {

	@XmlTransient
	public Workbook workbook;

	@XmlTransient
	public XSSFSheet sheet;

	@XmlTransient
	private File file;

	/**
	 * Open XLS template from path and copy to new name
	 *
	 * @param path
	 * @throws IOException
	 */
	public void open(String path) throws IOException, Exception {
		// close() writes to this copy, not to templateFile.
		FileUtils.copy(templateFile, path, false);
		file = new File(path);
		workbook = WorkbookFactory.create(new FileInputStream(file));
		// getSheet returns null when no sheet has this name.
		sheet = (XSSFSheet) workbook.getSheet(tplSheetName);
		this.loadTemplate();
	}

	/**
	 * Load definition from the given XML path
	 *
	 * @param path
	 * @return
	 * @throws XMLStreamException
	 * @throws IOException
	 */
	public static XLSTemplate loadDefinition(String path)
			throws XMLStreamException, IOException {
		return loadDefinition(path, XLSTemplate.class);
	}

	public void renderTemplate(int tplNo) {
		parseTemplate(sheet, tplNo);
	}

	/**
	 * Close template file
	 *
	 * @throws IOException
	 */
	public void close() throws IOException {
		// Writes the whole workbook back over the copied file.
		OutputStream outStream = new FileOutputStream(file);
		workbook.write(outStream);
		outStream.close();
	}

}
