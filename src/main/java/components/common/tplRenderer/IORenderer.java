/*
 * Contract for a renderer that writes field rows to a file or stream and reads rows back, with a
 * line counter and header flags. Output runs openOut, renderHeader and renderLine calls, then
 * closeOut. Input runs openIn, readHeader, readLine until it returns false, then closeIn; resetIn
 * rewinds to the first line.
 */
package components.common.tplRenderer;

import java.io.InputStream;
import java.io.OutputStream;

public interface IORenderer {

	public int getLine();

	public void setLine(int line);

	public boolean isOutputHeader();

	public void setOutputHeader(boolean outputHeader);

	public boolean isHeaderRendered();

	public void setHeaderRendered(boolean headerRendered);

	public boolean isAutoSizeColumns();

	public void setAutoSizeColumns(boolean autoSizeColumns);

	public void renderLine() throws Exception;

	public void renderLine(String color) throws Exception;

	public void renderTemplate(int xPos) throws Exception;

	public void renderHeader() throws Exception;

	public void openOut(String path) throws Exception;

	public void openOut(OutputStream stream) throws Exception;

	public void closeOut() throws Exception;

	public void openIn(String path) throws Exception;

	public void openIn(InputStream stream) throws Exception;

	public void closeIn() throws Exception;

	public void resetIn() throws Exception;

	public boolean readHeader() throws Exception;

	/**
	 * A false result means no further record was read and ends a read loop.
	 */
	public boolean readLine() throws Exception;

	public void loadTemplateBody(String FileName) throws Exception;

}
