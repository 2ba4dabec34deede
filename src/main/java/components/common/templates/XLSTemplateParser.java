package components.common.templates;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;

/**
 * Fills an Excel template: the cells of the sheet tplSheetName in templateFile, whose texts hold
 * ${sourceField} or ${prefix.sourceField} placeholders, are written filled with the rendered values
 * of the fields; each copy of the template goes below the ones before it.
 */
@XmlRootElement
public class XLSTemplateParser extends TemplateParser {

	protected String templateFile;
	protected String tplSheetName;

	private final List<TplCell> tplCells = new ArrayList<TplCell>();
	private int tplRows = 0;

	/** a cell of the template as it was loaded */
	private static class TplCell {
		int row;
		int column;
		CellType type;
		String text;
		double number;
		boolean bool;
	}

	public synchronized String getTemplateFile() {
		return templateFile;
	}

	public synchronized void setTemplateFile(String templateFile) {
		this.templateFile = templateFile;
	}

	public synchronized String getTplSheetName() {
		return tplSheetName;
	}

	public synchronized void setTplSheetName(String tplSheetName) {
		this.tplSheetName = tplSheetName;
	}

	/**
	 * Reads the template cells of the sheet tplSheetName of templateFile.
	 */
	public void loadTemplate() throws IOException, InvalidFormatException {
		tplCells.clear();
		try (InputStream in = new FileInputStream(templateFile); Workbook workbook = WorkbookFactory.create(in)) {
			Sheet tpl = workbook.getSheet(tplSheetName);
			tplRows = tpl.getLastRowNum() + 1;
			for (Row row : tpl) {
				for (Cell cell : row) {
					TplCell c = new TplCell();
					c.row = cell.getRowIndex();
					c.column = cell.getColumnIndex();
					c.type = cell.getCellTypeEnum();
					switch (c.type) {
					case NUMERIC:
						c.number = cell.getNumericCellValue();
						break;
					case BOOLEAN:
						c.bool = cell.getBooleanCellValue();
						break;
					case FORMULA:
						c.text = cell.getCellFormula();
						break;
					default:
						c.text = cell.getStringCellValue();
					}
					tplCells.add(c);
				}
			}
		}
	}

	/**
	 * Writes copy number tplNo (0 is the template's own place) of the template into the sheet,
	 * its placeholders filled with the rendered field values and each cell in the style of its template cell.
	 */
	public void parseTemplate(XSSFSheet sheet, int tplNo) {
		int offset = tplNo * tplRows;
		for (TplCell c : tplCells) {
			XSSFRow row = sheet.getRow(c.row + offset);
			if (row == null) row = sheet.createRow(c.row + offset);
			XSSFCell cell = row.getCell(c.column);
			if (cell == null) cell = row.createCell(c.column);
			cell.setCellStyle(sheet.getRow(c.row).getCell(c.column).getCellStyle());
			switch (c.type) {
			case NUMERIC:
				cell.setCellValue(c.number);
				break;
			case BOOLEAN:
				cell.setCellValue(c.bool);
				break;
			case FORMULA:
				cell.setCellFormula(c.text);
				break;
			default:
				cell.setCellValue(parseTemplate(c.text));
			}
		}
	}
}
